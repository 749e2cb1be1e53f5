/* Whether the user has bought premium access, as the billing service says. */
package com.fenvitor.player.library.billing;

import com.fenvitor.player.stubs.BillingService;

public class PlayBillingManager {

    private static final PlayBillingManager instance = new PlayBillingManager();
    private final BillingService billingService = new BillingService();

    public static PlayBillingManager getInstance() {
        return instance;
    }

    public boolean isPremiumUser() {
        return billingService.hasPremiumPurchase();
    }
}
