// Stand-in for the SDK's payment service (stubs/, see README): a channel and its items.
package com.ixtefen.sdk.android.payment.model;

import java.util.List;

public class PaymentChannel {
    private final List<Denomination> items;

    public PaymentChannel(List<Denomination> items) { this.items = items; }

    public List<Denomination> getItems() { return items; }
}
