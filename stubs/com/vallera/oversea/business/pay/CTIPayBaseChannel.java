// Stand-in for the payment SDK's host side (stubs/, see README): the base of a pay channel
// plug-in. The host gives the channel its model and the handler that gets the result messages.
package com.vallera.oversea.business.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import org.json.JSONObject;

public abstract class CTIPayBaseChannel {
    protected CTIPayModel mModel;
    protected Handler UIHandler;

    public void init(CTIPayModel model, Handler handler) {
        mModel = model;
        UIHandler = handler;
    }

    protected abstract boolean needOrder();

    public abstract void pay(Activity act, JSONObject json);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
