/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.3.0), see PlayStandIn and the README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Talks to PlayStandIn instead of the Play Store app; every answer is posted to the main looper. */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's builder keeps it for the client it builds.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        Integer code = PlayStandIn.connectionAnswer;
        if (code == null) return;
        main.post(() -> {
            ready = code == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result(code));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStandIn.details(product.productId, product.productType);
            if (details != null) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId, product.productType,
                        UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(readyResult(),
                new QueryProductDetailsResult(found, unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
                                    PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : PlayStandIn.owned) {
            if (purchase.productType.equals(params.productType)) owned.add(purchase);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(readyResult(), owned));
    }

    /** The payment sheet: unpaid, the user cancels, unless a test's own call set the outcome. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return readyResult();
        // Only the first product is used and its offer token is ignored, while the library
        // launches the payment sheet for the chosen offer.
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Integer state = PlayStandIn.nextFlowState;
        PlayStandIn.nextFlowState = null;
        main.post(() -> {
            if (state == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(details.getProductId(), details.getProductType(),
                    UUID.randomUUID().toString(), state, new AccountIdentifiers(
                    params.obfuscatedAccountId, params.obfuscatedProfileId));
            PlayStandIn.owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
        });
        return result(BillingResponseCode.OK);
    }

    private BillingResult readyResult() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored here, and build works without this call; the library's build
         * throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Does nothing here, while the library then reconnects to the service by itself after a
         * disconnection.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
