// Stand-in for the SDK's payment service (stubs/, see README): a billing service with no server.
// The channel list holds one channel with a denomination for each item asked for, or with the
// rebate's item ("rebate-" and its id) when a rebate is asked for without items; a purchase or
// the purchase page answers unpaid (USER_CANCELLED), unless a test's own call to payNext() lets
// the next one pay.
package com.ixtefen.sdk.android.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PaymentManager {
    private static boolean payNext;
    private static PaymentInfoRequestParams lastInfoRequest;

    /** extraInfo is what was bought: the item id, or the page's virtual currency name. */
    public interface PurchaseCallback {
        void onResult(Transaction transaction, String extraInfo);
    }

    /** Lets the next purchase or purchase page pay. */
    public static void payNext() {
        payNext = true;
    }

    /** The last request of getChannelList. */
    public static PaymentInfoRequestParams getLastInfoRequest() {
        return lastInfoRequest;
    }

    /** An empty item id fails with INVALID_PARAMETERS. */
    public static void getChannelList(Activity activity, PaymentInfoRequestParams params, Callback<PaymentChannelInfo> callback) {
        lastInfoRequest = params;
        List<Denomination> items = new ArrayList<>();
        List<String> ids = new ArrayList<>(params.getItemIds());
        ids.addAll(params.getAppItemIds());
        if (ids.isEmpty() && params.getRebateId() != -1L) ids.add("rebate-" + params.getRebateId());
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                callback.onResult(new Result.Failure(CommonError.INVALID_PARAMETERS));
                return;
            }
            items.add(new Denomination(id));
        }
        PaymentChannel channel = new PaymentChannel(items);
        callback.onResult(new Result.Success<>(new PaymentChannelInfo(Collections.singletonList(channel))));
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
        callback.onResult(paid ? new Transaction(UUID.randomUUID().toString(), null)
                : new Transaction(null, CommonError.USER_CANCELLED), bought);
    }
}
