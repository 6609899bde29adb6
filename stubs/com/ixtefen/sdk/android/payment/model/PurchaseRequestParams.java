// Stand-in for the SDK's payment service (stubs/, see README): what a purchase buys and for whom.
package com.ixtefen.sdk.android.payment.model;

public class PurchaseRequestParams {
    private final Denomination denomination;
    private int serverId;
    private int roleId;
    private String region;
    private Integer topupLimit;
    private String gameData;

    private PurchaseRequestParams(Denomination denomination) { this.denomination = denomination; }

    public Denomination getDenomination() { return denomination; }

    public static class Builder {
        private final PurchaseRequestParams p;

        public Builder(Denomination denomination) { p = new PurchaseRequestParams(denomination); }

        public Builder setServerId(int serverId) { p.serverId = serverId; return this; }

        public Builder setRoleId(int roleId) { p.roleId = roleId; return this; }

        public Builder setRegion(String region) { p.region = region; return this; }

        public Builder setTopupLimit(Integer topupLimit) { p.topupLimit = topupLimit; return this; }

        public Builder setGameData(String gameData) { p.gameData = gameData; return this; }

        public PurchaseRequestParams build() { return p; }
    }
}
