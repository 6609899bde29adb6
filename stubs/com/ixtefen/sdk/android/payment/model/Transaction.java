// Stand-in for the SDK's payment service (stubs/, see README): the outcome of a purchase.
package com.ixtefen.sdk.android.payment.model;

import com.ixtefen.sdk.android.model.MSDKError;

public class Transaction {
    private final String transactionId;
    private final MSDKError error;

    /** A paid transaction has an id; an unpaid one has the error that stopped it. */
    public Transaction(String transactionId, MSDKError error) {
        this.transactionId = transactionId;
        this.error = error;
    }

    public boolean isSuccess() { return error == null; }

    public MSDKError getErrorInfo() { return error; }

    @Override
    public String toString() { return isSuccess() ? "Transaction(" + transactionId + ")" : "Transaction(" + error + ")"; }
}
