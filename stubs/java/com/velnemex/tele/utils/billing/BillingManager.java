/*
 * Stand-in for the in-app billing service (not rebuilt here): it always answers unpaid.
 */
package com.velnemex.tele.utils.billing;

public class BillingManager {

    private static final BillingManager mInstance = new BillingManager();

    public static BillingManager getInstance() {
        return mInstance;
    }

    public boolean hasInAppPurchased() {
        return false;
    }
}
