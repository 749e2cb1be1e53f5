/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers that
 * nothing has been bought.
 */
package com.fenvitor.player.stubs;

public class BillingService {

    public boolean hasPremiumPurchase() {
        return false;
    }
}
