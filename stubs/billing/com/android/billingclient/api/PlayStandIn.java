/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 8.3.0): the Play Store's
 * catalog and purchase store, which BillingClient asks. The catalog is read from the file that the
 * system property play.products names (stubs/play-products.json by default). It answers unpaid:
 * nothing is owned and every payment sheet is cancelled, unless a test's own call says otherwise.
 */
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStandIn {
    static final List<Purchase> owned = new ArrayList<>();
    static Integer nextFlowState;
    static Integer connectionAnswer = BillingClient.BillingResponseCode.OK;
    private static JSONArray products;

    private PlayStandIn() {
    }

    /** Back to the shipped catalog, nothing owned, unpaid, and connections answered OK. */
    public static void reset() {
        products = null;
        owned.clear();
        nextFlowState = null;
        connectionAnswer = BillingClient.BillingResponseCode.OK;
    }

    /** Replaces the catalog with the products of a file of the play-products.json form. */
    public static void useProducts(String json) throws JSONException {
        products = new JSONObject(json).getJSONArray("products");
    }

    /** The next payment sheet ends with a purchase in this Purchase.PurchaseState. */
    public static void nextFlowEnds(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** The response code startConnection answers with; null: it never answers. */
    public static void connectionAnswers(Integer responseCode) {
        connectionAnswer = responseCode;
    }

    static ProductDetails details(String productId, String productType) {
        try {
            if (products == null) {
                useProducts(new String(Files.readAllBytes(Paths.get(
                        System.getProperty("play.products", "stubs/play-products.json"))),
                        StandardCharsets.UTF_8));
            }
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("productId").equals(productId)
                        && product.getString("type").equals(productType)) {
                    return new ProductDetails(product);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("play products: " + e.getMessage(), e);
        }
    }
}
