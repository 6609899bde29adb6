// Stand-in for the SDK's payment service (stubs/, see README): the answer of getChannelList.
package com.ixtefen.sdk.android.payment.model;

import java.util.List;

public class PaymentChannelInfo {
    private final List<PaymentChannel> channels;

    public PaymentChannelInfo(List<PaymentChannel> channels) { this.channels = channels; }

    public List<PaymentChannel> getChannels() { return channels; }
}
