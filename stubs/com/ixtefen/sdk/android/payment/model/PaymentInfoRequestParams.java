// Stand-in for the SDK's payment service (stubs/, see README): what getChannelList and the
// purchase page are asked for.
package com.ixtefen.sdk.android.payment.model;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PaymentInfoRequestParams {
    private Locale locale;
    private int serverId;
    private int roleId;
    private long rebateId = -1L;
    private String region;
    private Integer topupLimit;
    private boolean localizeProductPrice;
    private List<String> itemIds = Collections.emptyList();
    private List<String> appItemIds = Collections.emptyList();

    public Locale getLocale() { return locale; }

    public List<String> getItemIds() { return itemIds; }

    public List<String> getAppItemIds() { return appItemIds; }

    public long getRebateId() { return rebateId; }

    public static class Builder {
        private final PaymentInfoRequestParams p = new PaymentInfoRequestParams();

        public Builder setLocale(Locale locale) { p.locale = locale; return this; }

        public Builder setServerId(int serverId) { p.serverId = serverId; return this; }

        public Builder setRoleId(int roleId) { p.roleId = roleId; return this; }

        public Builder setRebateId(long rebateId) { p.rebateId = rebateId; return this; }

        public Builder setRegion(String region) { p.region = region; return this; }

        public Builder setTopupLimit(Integer topupLimit) { p.topupLimit = topupLimit; return this; }

        public Builder setLocalizeProductPrice(boolean localize) { p.localizeProductPrice = localize; return this; }

        public Builder setItemIds(List<String> itemIds) { p.itemIds = itemIds; return this; }

        public Builder setAppItemIds(List<String> appItemIds) { p.appItemIds = appItemIds; return this; }

        public PaymentInfoRequestParams build() { return p; }
    }
}
