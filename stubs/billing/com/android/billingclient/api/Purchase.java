/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.3.0), see PlayStandIn and the README. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    final String productType;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;

    /**
     * Takes fields directly, unlike the library's constructor, which parses purchase JSON, so
     * getProducts here always returns exactly one product ID.
     */
    Purchase(String productId, String productType, String purchaseToken, int purchaseState,
             AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = accountIdentifiers;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
