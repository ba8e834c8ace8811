/* Stand-in for Google Play Billing (com.android.billingclient:billing 8.3.0), see PlayStandIn and the README. */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from a product as the Play Console holds it (see stubs/play-products.json). A subscription
 * lists each base plan, then each of its offers: the offer's own phases followed by the base
 * plan's, as Play returns them.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private List<OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetails;

    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("productId");
        productType = product.getString("type");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            subscriptionOfferDetails = new ArrayList<>();
            JSONArray basePlans = product.getJSONArray("basePlans");
            for (int b = 0; b < basePlans.length(); b++) {
                JSONObject basePlan = basePlans.getJSONObject(b);
                String basePlanId = basePlan.getString("basePlanId");
                List<PricingPhase> base = phases(basePlan.getJSONArray("phases"));
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(basePlanId, null, base));
                JSONArray offers = basePlan.optJSONArray("offers");
                for (int o = 0; offers != null && o < offers.length(); o++) {
                    List<PricingPhase> phases = phases(offers.getJSONObject(o).getJSONArray("phases"));
                    phases.addAll(base);
                    subscriptionOfferDetails.add(new SubscriptionOfferDetails(basePlanId,
                            offers.getJSONObject(o).getString("offerId"), phases));
                }
            }
        } else {
            oneTimePurchaseOfferDetails = new ArrayList<>();
            JSONArray options = product.getJSONArray("purchaseOptions");
            for (int i = 0; i < options.length(); i++) {
                oneTimePurchaseOfferDetails.add(new OneTimePurchaseOfferDetails(options.getJSONObject(i)));
            }
        }
    }

    private static List<PricingPhase> phases(JSONArray array) throws JSONException {
        List<PricingPhase> phases = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) phases.add(new PricingPhase(array.getJSONObject(i)));
        return phases;
    }

    /**
     * Formats in the default locale of the machine running the code, whereas the library's
     * formatted prices come from Play.
     */
    private static String format(long micros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        return format.format(micros / 1_000_000.0);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimePurchaseOfferDetails;
    }

    public @interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int FINITE_RECURRING = 2;
        int NON_RECURRING = 3;
    }

    /**
     * Has no offer tags, which the library's offer details also give.
     */
    public final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerId, List<PricingPhase> phases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.pricingPhases = new PricingPhases(phases);
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        /**
         * A readable token built from ids, such as com.deprem.month/1-month/referral-40; the
         * library's token is an opaque string from Play.
         */
        public String getOfferToken() {
            return productId + "/" + basePlanId + (offerId == null ? "" : "/" + offerId);
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;
        private final int recurrenceMode;
        private final int billingCycleCount;

        PricingPhase(JSONObject phase) throws JSONException {
            priceAmountMicros = phase.getLong("priceAmountMicros");
            priceCurrencyCode = phase.getString("priceCurrencyCode");
            billingPeriod = phase.getString("billingPeriod");
            recurrenceMode = phase.getInt("recurrenceMode");
            billingCycleCount = phase.optInt("billingCycleCount");
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, priceCurrencyCode);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }

    /** A purchase option, or a rental or preorder one where the Console marks it so. */
    public final class OneTimePurchaseOfferDetails {
        private final String purchaseOptionId;
        private final String offerId;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final RentalDetails rentalDetails;
        private final PreorderDetails preorderDetails;

        OneTimePurchaseOfferDetails(JSONObject option) throws JSONException {
            purchaseOptionId = option.getString("purchaseOptionId");
            offerId = option.has("offerId") ? option.getString("offerId") : null;
            priceAmountMicros = option.getLong("priceAmountMicros");
            priceCurrencyCode = option.getString("priceCurrencyCode");
            // Rental and preorder details are empty markers here, while the library's classes
            // carry the rental and preorder terms.
            rentalDetails = option.optBoolean("rental") ? new RentalDetails() : null;
            preorderDetails = option.optBoolean("preorder") ? new PreorderDetails() : null;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }

        public String getOfferId() {
            return offerId;
        }

        /**
         * A readable token built from ids as product/purchase option, with /offer added when there
         * is one; the library's token is an opaque string from Play.
         */
        public String getOfferToken() {
            return productId + "/" + purchaseOptionId + (offerId == null ? "" : "/" + offerId);
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, priceCurrencyCode);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public RentalDetails getRentalDetails() {
            return rentalDetails;
        }

        public PreorderDetails getPreorderDetails() {
            return preorderDetails;
        }

        public static final class RentalDetails {
        }

        public static final class PreorderDetails {
        }
    }
}
