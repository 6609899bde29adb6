/*
 * Tests the Garena pay channel CTIPay against the payment service in stubs/. The pay helper
 * performs what the host would do: it initialises the API singleton, builds an activity, gives a
 * new channel a model and a main-looper Handler, pays, then runs the main looper. Each message
 * that reaches the handler is recorded as what/msgErrCode/obj, and all of them are joined with
 * commas. PaymentManager keeps the payNext flag and the last channel-list request in static
 * fields, so a payNext() call affects only the next purchase, and getLastInfoRequest shows whether
 * a payment got as far as asking for the channel list.
 */
package com.vallera.oversea.business.payhub.garena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.vallera.oversea.business.pay.CTIPayModel;
import com.vallera.oversea.comm.CTICommMethod;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CTIPayTest {
    /**
     * Server, role and locale as URL pairs; "local=en_US" becomes Locale("en", "US").
     */
    private static final String IDS = "serverId=3&roleId=7&local=en_US";

    /** The host's part: make the channel, give it the model and a handler, pay, read the message. */
    private static String pay(String type, String productId, String extras) {
        CTIPayNewAPI.singleton().init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        CTIPay channel = new CTIPay();
        // The callback returns the result of got.add, which is true, so the handler treats each
        // message as handled.
        channel.init(new CTIPayModel(new BillingFlowParams(type, productId, extras)), new Handler(Looper.getMainLooper(),
                m -> got.add(m.what + "/" + m.getData().getString("msgErrCode") + "/" + m.obj)));
        channel.pay(activity, new JSONObject());
        // Runs whatever the channel posted to the main looper; without this step the messages
        // would not reach got before it is returned.
        ShadowLooper.idleMainLooper();
        return String.join(",", got);
    }

    @Test
    public void url2MapSplitsPairs() {
        Map<String, String> map = CTIPay.url2Map("serverId=3&roleId=7");
        assertEquals("3", map.get("serverId"));
        assertEquals("7", map.get("roleId"));
        assertEquals(2, map.size());
        // Only the first "=" splits a pair, so "a=b=c" keeps just a to b; an empty key or an empty
        // string gives an empty map.
        assertEquals(Collections.singletonMap("a", "b"), CTIPay.url2Map("a=b=c"));
        assertEquals(0, CTIPay.url2Map("=x").size());
        assertEquals(0, CTIPay.url2Map("").size());
    }

    @Test
    public void payBuysTheItemOfTheChannelList() {
        // Unpaid by default: 3031 with the cancel code and an empty obj, after asking the channel
        // list for gem60 in en_US.
        assertEquals("3031/" + CommonError.USER_CANCELLED.getCode() + "/", pay("save", "gem60", "garena_channelid=1&" + IDS));
        PaymentInfoRequestParams asked = PaymentManager.getLastInfoRequest();
        assertEquals(Collections.singletonList("gem60"), asked.getItemIds());
        assertEquals(new Locale("en", "US"), asked.getLocale());
        // Lets the next purchase pay, which gives 3030 with code 0.
        PaymentManager.payNext();
        assertEquals("3030/0/", pay("save", "gem60", "garena_channelid=1&" + IDS));
    }

    /** Types other than save and bg ask for the rebate's item, with no item filter. */
    @Test
    public void payBuysTheRebateItem() {
        PaymentManager.payNext();
        assertEquals("3030/0/", pay("month", "card", "garena_channelid=1&rebateId=88&" + IDS));
        // The month type sends rebateId 88 and no item ids.
        assertEquals(Collections.emptyList(), PaymentManager.getLastInfoRequest().getItemIds());
    }

    /** Only the purchase page's answer carries the service's message. */
    @Test
    public void payWithoutChannelIdShowsThePurchasePage() {
        MSDKError unpaid = CommonError.USER_CANCELLED;
        assertEquals("3031/" + unpaid.getCode() + "/" + unpaid.getMessage(), pay("save", "gem60", IDS));
    }

    @Test
    public void payReportsItsErrors() {
        PaymentInfoRequestParams before = PaymentManager.getLastInfoRequest();
        // A month payment with no rebateId fails with 4013 before any channel list is asked for,
        // so the last request stays the same object.
        assertEquals("3031/4013/rebateId is null", pay("month", "card", "garena_channelid=1&" + IDS));
        assertSame(before, PaymentManager.getLastInfoRequest());
        assertEquals("3031/4012/PRODUCT_NOT_FOUND", pay("save", "", "garena_channelid=1&" + IDS));
        String tip = CTICommMethod.getStringId(RuntimeEnvironment.getApplication(), "unipay_pay_error_tip");
        // Without serverId and local the payment fails with 3031 and the localised error tip.
        assertEquals("3031/3031/" + tip, pay("save", "gem60", "garena_channelid=1&roleId=7"));
    }
}
