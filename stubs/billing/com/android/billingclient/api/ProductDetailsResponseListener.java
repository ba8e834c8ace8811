/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.3.0), see PlayStandIn and the README. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
