package com.calrirex.binadepremraporum;

/**
 * The monthly price rules. The standard price is one month at a time, renewing forever. The
 * referral-40 offer is one month at 40% off, then the standard price.
 */
final class BdrReferralPricing {
    private static final int INFINITE_RECURRING = 1;
    private static final int FINITE_RECURRING = 2;
    private static final int NON_RECURRING = 3;

    private BdrReferralPricing() {
    }

    static boolean standardMonthly(Phase p) {
        return p.priceAmountMicros > 0L
                && p.priceCurrencyCode != null && p.priceCurrencyCode.matches("[A-Z]{3}")
                && "P1M".equals(p.billingPeriod)
                && p.recurrenceMode == INFINITE_RECURRING;
    }

    /**
     * The discount is compared as a whole percent of the standard price, so 59.99 against 99.99
     * counts as 40 and 60.99 against 99.99 does not.
     */
    static boolean referral40(Phase intro, Phase renewal, Phase standard) {
        if (!standardMonthly(standard)
                || !standard.priceCurrencyCode.equals(intro.priceCurrencyCode)
                || !standard.priceCurrencyCode.equals(renewal.priceCurrencyCode)
                || !standardMonthly(renewal)
                || renewal.priceAmountMicros != standard.priceAmountMicros
                || !"P1M".equals(intro.billingPeriod)
                || intro.priceAmountMicros <= 0L) return false;
        boolean oneCycle = intro.recurrenceMode == FINITE_RECURRING && intro.billingCycleCount == 1
                || intro.recurrenceMode == NON_RECURRING && intro.billingCycleCount == 0;
        return oneCycle && Math.round(100.0 * (standard.priceAmountMicros - intro.priceAmountMicros)
                / standard.priceAmountMicros) == 40;
    }

    static final class Phase {
        final long priceAmountMicros;
        final String priceCurrencyCode;
        final String billingPeriod;
        final int recurrenceMode;
        final int billingCycleCount;

        Phase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod,
              int recurrenceMode, int billingCycleCount) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode;
            this.billingCycleCount = billingCycleCount;
        }
    }
}
