// Stand-in for the SDK's payment service (stubs/, see README): a billing service with no server.
// The channel list holds one channel with a denomination for each item asked for; a purchase or
// the purchase page answers unpaid, unless a test's own call to payNext() lets the next one pay.
package com.ixtefen.sdk.android.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PaymentManager {
    public static final MSDKError NOT_PAID = new MSDKError(4001, "The payment was not made");
    public static final MSDKError ITEM_NOT_FOUND = new MSDKError(4002, "No such item");
    private static boolean payNext;
    private static PaymentInfoRequestParams lastInfoRequest;

    public interface ChannelListCallback {
        void onResult(PaymentResult<PaymentChannelInfo> result);
    }

    /** transaction holds the transaction id when paid; extraInfo is what was bought. */
    public interface PurchaseCallback {
        void onResult(PaymentResult<String> transaction, String extraInfo);
    }

    /** Lets the next purchase or purchase page pay. */
    public static void payNext() {
        payNext = true;
    }

    /** The last request of getChannelList. */
    public static PaymentInfoRequestParams getLastInfoRequest() {
        return lastInfoRequest;
    }

    public static void getChannelList(Activity activity, PaymentInfoRequestParams params, ChannelListCallback callback) {
        lastInfoRequest = params;
        List<Denomination> items = new ArrayList<>();
        List<String> ids = new ArrayList<>(params.getItemIds());
        ids.addAll(params.getAppItemIds());
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                callback.onResult(PaymentResult.failure(ITEM_NOT_FOUND));
                return;
            }
            items.add(new Denomination(id));
        }
        PaymentChannel channel = new PaymentChannel(items);
        callback.onResult(PaymentResult.success(new PaymentChannelInfo(Collections.singletonList(channel))));
    }

    public static void purchase(Activity activity, PurchaseRequestParams params, PurchaseCallback callback) {
        answer(params.getDenomination().getItemId(), callback);
    }

    public static void showPurchasePage(Activity activity, String virtualCurrencyName, PaymentInfoRequestParams params,
                                        PurchaseCallback callback) {
        answer(virtualCurrencyName, callback);
    }

    private static void answer(String bought, PurchaseCallback callback) {
        boolean paid = payNext;
        payNext = false;
        callback.onResult(paid ? PaymentResult.success(UUID.randomUUID().toString()) : PaymentResult.failure(NOT_PAID), bought);
    }
}
