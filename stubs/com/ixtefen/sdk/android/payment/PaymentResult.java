// Stand-in for the SDK's payment service (stubs/, see README): the answer of a payment call.
package com.ixtefen.sdk.android.payment;

import com.ixtefen.sdk.android.model.MSDKError;

public class PaymentResult<T> {
    private final T data;
    private final MSDKError error;

    private PaymentResult(T data, MSDKError error) {
        this.data = data;
        this.error = error;
    }

    public static <T> PaymentResult<T> success(T data) { return new PaymentResult<>(data, null); }

    public static <T> PaymentResult<T> failure(MSDKError error) { return new PaymentResult<>(null, error); }

    public boolean isSuccess() { return error == null; }

    /** The data of a success; a failure throws its error. */
    public T unwrap() {
        if (error != null) throw new IllegalStateException(error.getMessage(), error);
        return data;
    }

    public MSDKError getErrorInfo() { return error; }

    @Override
    public String toString() {
        return isSuccess() ? "Success(" + data + ")" : "Failure(" + error.getCode() + ", " + error.getMessage() + ")";
    }
}
