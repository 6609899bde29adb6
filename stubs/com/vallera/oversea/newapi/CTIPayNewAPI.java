// Stand-in for the payment SDK's entry (stubs/, see README): the host inits it with its context.
package com.vallera.oversea.newapi;

import android.content.Context;

public class CTIPayNewAPI {
    private static final CTIPayNewAPI INSTANCE = new CTIPayNewAPI();
    private Context context;

    public static CTIPayNewAPI singleton() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return context;
    }
}
