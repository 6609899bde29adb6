// Stand-in for the payment SDK's host side (stubs/, see README): the model a channel pays from.
package com.vallera.oversea.business.pay;

import com.vallera.oversea.newapi.params.BillingFlowParams;

public class CTIPayModel {
    private final BillingFlowParams request;

    public CTIPayModel(BillingFlowParams request) {
        this.request = request;
    }

    public BillingFlowParams getRequest() {
        return request;
    }
}
