/*
 * Stand-in for the in-app billing service (not rebuilt here): it always answers unpaid; only a
 * test's own call to setInAppPurchased may set a purchase.
 */
package com.velnemex.tele.utils.billing;

public class BillingManager {

    private static final BillingManager mInstance = new BillingManager();
    private boolean mPurchased;

    public static BillingManager getInstance() {
        return mInstance;
    }

    public boolean hasInAppPurchased() {
        return mPurchased;
    }

    /** For tests only. */
    public void setInAppPurchased(boolean purchased) {
        mPurchased = purchased;
    }
}
