// Stand-in for the SDK's payment service (stubs/, see README): an item on sale.
package com.ixtefen.sdk.android.payment.model;

public class Denomination {
    private final String itemId;

    public Denomination(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }

    @Override
    public String toString() { return "Denomination(" + itemId + ")"; }
}
