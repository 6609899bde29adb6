/*
 * Runs one payment for this channel from the channel extras, a query-style string that url2Map
 * turns into a key/value map. pay builds the locale, server, role, rebate, region, limit and price
 * options from that map. When the extras carry a channel id, pay fetches the channel list and buys
 * the first item of the first channel. Otherwise it opens the purchase page. Outcomes are posted
 * through sendMesUIH, with what 3030 for success and 3031 for failure, and the base class's
 * UIHandler receives them. handleActivityResult takes no part in the flow.
 */
package com.vallera.oversea.business.payhub.garena;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vallera.comm.CTILog;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.comm.CTICommMethod;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CTIPay extends CTIPayBaseChannel {
    private static final String TAG = "CTIPay";
    private Activity mActivity;
    public static final int PAYMENT_REQUEST_ID = 4658;

    /**
     * Returning false tells the base channel that this channel does not need an order step.
     */
    @Override
    protected boolean needOrder() {
        return false;
    }

    /**
     * Splits the string on "&" and then on "=", and keeps only the text between the first and
     * second "=" as the value, so "x=a=b" maps x to "a". A pair with an empty key is skipped, a
     * later duplicate key overwrites an earlier one, and an empty or null input gives an empty
     * map.
     */
    public static HashMap<String, String> url2Map(String url) {
        HashMap<String, String> map = new HashMap<>();
        try {
            if (!TextUtils.isEmpty(url)) {
                String[] strings = url.split("\\&");
                String key = "";
                String value = "";
                for (int i = 0; i < strings.length; i++) {
                    try {
                        key = strings[i].split("\\=")[0];
                        value = strings[i].split("\\=")[1];
                    } catch (Exception ignored) {

                    }
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    map.put(key, value);

                }
            } else {
                CTILog.i("url2Map", "url后参数为空");
            }
        } catch (Exception e) {
            CTILog.w("url2Map", e.toString());
        }
        return map;
    }


    @Override
    public void pay(final Activity act, JSONObject json) {
        // The activity is kept in a field, while the payment calls below use the act parameter
        // directly.
        mActivity = act;
        try {
            ApplicationInfo info = act.getPackageManager()
                    .getApplicationInfo(act.getPackageName(),
                            PackageManager.GET_META_DATA);
            PaymentInfoRequestParams.Builder requestParamsBuilder = new PaymentInfoRequestParams.Builder();
            // A typical extras string has the form "serverId=1&roleId=2&local=en_US&rebateId=7".
            String extras = mModel.getRequest().getExtra().getChannelExtras();
            CTILog.i(TAG, "extras:" + extras);
            HashMap<String, String> params = url2Map(extras);
            String local = params.get("local");
            String language = "zh";
            String country = "TW";
            // "en_US" becomes Locale("en","US"). A missing value keeps zh/TW. A value without
            // exactly one "_" is logged and keeps the defaults. "_US" has an empty language part,
            // so language falls back to zh.
            if (!TextUtils.isEmpty(local)) {
                String[] localeInfo = local.split("_");
                if (localeInfo != null && localeInfo.length == 2) {
                    language = localeInfo[0];
                    if (TextUtils.isEmpty(language)) {
                        language = "zh";
                    }
                    CTILog.i(TAG, "language:" + language);
                    country = localeInfo[1];
                    if (TextUtils.isEmpty(country)) {
                        country = "TW";
                    }
                    CTILog.i(TAG, "country:" + country);

                } else {
                    CTILog.e(TAG, "local info is error");
                }
            }
            requestParamsBuilder.setLocale(new Locale(language, country));
            // serverId and roleId are required. If either is missing or not numeric, parseInt
            // throws and the outer catch reports a 3031 failure.
            requestParamsBuilder.setServerId(Integer.parseInt(params.get("serverId")));
            CTILog.i(TAG, "serverId:" + Integer.parseInt(params.get("serverId")));
            requestParamsBuilder.setRoleId(Integer.parseInt(params.get("roleId")));
            CTILog.i(TAG, "roleid:" + Integer.parseInt(params.get("roleId")));
            BillingFlowParams billingParams = mModel.getRequest();
            String type = billingParams.getType();
            String productId = billingParams.getProductID();
            // -1 marks a missing or unparsable rebateId. A bad value is logged and treated as
            // missing rather than aborting the payment.
            long rebateId = -1L;
            try {
                if (!TextUtils.isEmpty(params.get("rebateId")))
                    rebateId = Long.parseLong(params.get("rebateId"));
            } catch (Exception e) {
                CTILog.e(TAG, e.toString());
                rebateId = -1L;
            }
            CTILog.i(TAG, "rebateId:" + rebateId);
            // Without a rebate, only the types "save" and "bg" may continue. Any other type ends
            // here with code 4013.
            if (rebateId != -1L) {
                requestParamsBuilder.setRebateId(rebateId);
            } else if (!type.equals("save") && !type.equals("bg")) {
                CTILog.i(TAG, "rebateId is null");
                sendMesUIH(3031, 4013, "rebateId is null");
                return;
            }
            if (params.containsKey("region"))
                requestParamsBuilder.setRegion(params.get("region"));
            // A non-numeric pupLimit makes Integer.valueOf throw, which ends in the outer catch.
            if (params.containsKey("pupLimit"))
                requestParamsBuilder.setTopupLimit(Integer.valueOf(params.get("pupLimit")));

            // Bundle.getBoolean returns false when the meta-data key is absent.
            boolean isConvertGooglePlayPrices = info.metaData.getBoolean("CENTAURI.CONVERT_GOOGLPLAY_PRICES");
            CTILog.d("isConvertGooglePlayPrices", isConvertGooglePlayPrices + ";" + isConvertGooglePlayPrices);
            requestParamsBuilder.setLocalizeProductPrice(isConvertGooglePlayPrices);

            // The item id goes to setItemIds for "save" and to setAppItemIds for "bg". Any other
            // type sets neither before the channel list request.
            if (params.containsKey("garena_channelid")) {
                if (type.equals("save")) {
                    CTILog.i(TAG, "save_productId:" + productId);
                    requestParamsBuilder.setItemIds(Collections.singletonList(productId));
                } else if (type.equals("bg")) {
                    CTILog.i(TAG, "bg_productId:" + productId);
                    requestParamsBuilder.setAppItemIds(Collections.singletonList(productId));
                }
                // Only the first denomination of the first returned channel is bought. An empty
                // channel or item list gives 4011, and a failed lookup gives 4012.
                PaymentManager.getChannelList(act, requestParamsBuilder.build(), channelListResult -> {
                            if (channelListResult.isSuccess()) {
                                List<PaymentChannel> channels = channelListResult.unwrap().getChannels();
                                if (channels.size() >= 1) {
                                    List<Denomination> items = channels.get(0).getItems();
                                    if (!items.isEmpty()) {
                                        CTILog.i(TAG, "items:" + items.get(0));
                                        Denomination denomination= items.get(0);
                                        PurchaseRequestParams.Builder purchaseRequestParamsBuilder = new PurchaseRequestParams.Builder(denomination);
                                        // The purchase request is a separate builder, so region,
                                        // top-up limit, server and role are copied again from the
                                        // same map, and gameData is added only here.
                                        if (params.containsKey("region")) {
                                            purchaseRequestParamsBuilder.setRegion(params.get("region"));
                                        }
                                        if (params.containsKey("pupLimit")) {
                                            purchaseRequestParamsBuilder.setTopupLimit(Integer.valueOf(params.get("pupLimit")));
                                        }
                                        if (params.containsKey("gameData")){
                                            purchaseRequestParamsBuilder.setGameData(params.get("gameData"));
                                        }
                                        purchaseRequestParamsBuilder.setServerId(Integer.parseInt(params.get("serverId")));
                                        CTILog.i(TAG, "payServerId:" + Integer.parseInt(params.get("serverId")));
                                        purchaseRequestParamsBuilder.setRoleId(Integer.parseInt(params.get("roleId")));
                                        CTILog.i(TAG, "payRoleId:" + Integer.parseInt(params.get("roleId")));
                                        PaymentManager.purchase(act, purchaseRequestParamsBuilder.build(), (transaction, extraInfo) -> {
                                            CTILog.i(TAG, "transaction:" + String.valueOf(transaction));
                                            CTILog.i(TAG, "extra:" + String.valueOf(extraInfo));
                                            // Success posts code 0, and failure forwards the
                                            // transaction's own error code with an empty message.
                                            if (transaction.isSuccess()) {
                                                CTILog.i(TAG, "paySuccess");
                                                sendMesUIH(3030, 0, "");
                                            } else {

                                                CTILog.i(TAG, "payError" + transaction.getErrorInfo().getCode());
                                                sendMesUIH(3031, transaction.getErrorInfo().getCode(), "");
                                            }
                                        });
                                    } else {
                                        /**
                                         * 未获取到对应商品
                                         */
                                        sendMesUIH(3031, 4011, "The item list is empty");

                                    }

                                } else {
                                    /**
                                     * 未获取到对应商品
                                     */
                                    sendMesUIH(3031, 4011, "The item list is empty");

                                }
                            } else {
                                CTILog.i(TAG, "getChannelListError");
                                sendMesUIH(3031, 4012, "PRODUCT_NOT_FOUND");
                            }
                        }
                );
            } else {
                // Without a channel id, the purchase page is shown with virtualCurrencyName, or ""
                // when it is absent. A failure forwards both the error code and the error message.
                PaymentManager.showPurchasePage(act,params.containsKey("virtualCurrencyName")?params.get("virtualCurrencyName"):"",requestParamsBuilder.build(), (transaction, extraInfo) -> {
                    if (transaction.isSuccess()) {
                        sendMesUIH(3030, 0, "");
                    } else {
                        MSDKError error=transaction.getErrorInfo();
                        sendMesUIH(3031, error.getCode(), error.getMessage());
                    }
                });
            }


        } catch (Exception exception) {
            // Any exception thrown while building the request ends here. It reports what 3031 with
            // code 3031, and the extra info is the value CTICommMethod.getStringId gives for the
            // named tip resource.
            CTILog.i(TAG, "GRN Pay Exception:" + exception.getMessage());
            exception.printStackTrace();
            sendMesUIH(3031, 3031, CTICommMethod.getStringId(CTIPayNewAPI.singleton().getApplicationContext(), "unipay_pay_error_tip"));
        }
    }


    /**
     * The call is only logged, and returning false reports that this channel did not handle the
     * result.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        CTILog.d(TAG, "Garena payHelper handleActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        return false;
    }

    /**
     * The code is sent as a string under "msgErrCode" in the message data, and extendInfo travels
     * as msg.obj. Nothing is sent while UIHandler is null.
     */
    private void sendMesUIH(int what, int code, Object extendInfo) {
        if (UIHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = extendInfo;
            Bundle b = new Bundle();
            b.putString("msgErrCode", String.valueOf(code));
            msg.setData(b);
            UIHandler.sendMessage(msg);
        }
    }
}
