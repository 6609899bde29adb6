// Stand-in for the payment SDK's host side (stubs/, see README): what the game asks to buy.
package com.vallera.oversea.newapi.params;

public class BillingFlowParams {
    private final String type;
    private final String productID;
    private final Extra extra;

    /** type is "save", "bg" or another kind; channelExtras is the channel's "k=v&k=v" string. */
    public BillingFlowParams(String type, String productID, String channelExtras) {
        this.type = type;
        this.productID = productID;
        this.extra = new Extra(channelExtras);
    }

    public String getType() { return type; }

    public String getProductID() { return productID; }

    public Extra getExtra() { return extra; }

    public static class Extra {
        private final String channelExtras;

        Extra(String channelExtras) { this.channelExtras = channelExtras; }

        public String getChannelExtras() { return channelExtras; }
    }
}
