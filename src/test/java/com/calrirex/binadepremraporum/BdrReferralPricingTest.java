/*
 * Unit tests of BdrReferralPricing's two checks. monthly builds the standard phase: TRY, P1M and
 * recurrence mode 1 at the given price.
 */
package com.calrirex.binadepremraporum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BdrReferralPricingTest {
    private static BdrReferralPricing.Phase phase(long micros, String currency, String period,
                                                  int mode, int cycles) {
        return new BdrReferralPricing.Phase(micros, currency, period, mode, cycles);
    }

    private static BdrReferralPricing.Phase monthly(long micros) {
        return phase(micros, "TRY", "P1M", 1, 0);
    }

    @Test
    public void standardMonthlyNeedsPriceCurrencyPeriodAndInfiniteRecurrence() {
        assertTrue(BdrReferralPricing.standardMonthly(monthly(99_990_000L)));
        assertFalse(BdrReferralPricing.standardMonthly(monthly(0L)));
        // A lower-case currency fails the three-capital-letter pattern; a null currency fails
        // before the pattern is tried.
        assertFalse(BdrReferralPricing.standardMonthly(phase(99_990_000L, "try", "P1M", 1, 0)));
        assertFalse(BdrReferralPricing.standardMonthly(phase(99_990_000L, null, "P1M", 1, 0)));
        assertFalse(BdrReferralPricing.standardMonthly(phase(99_990_000L, "TRY", "P1Y", 1, 0)));
        // Mode 2 is finite recurring, but a standard monthly phase must renew without end.
        assertFalse(BdrReferralPricing.standardMonthly(phase(99_990_000L, "TRY", "P1M", 2, 1)));
    }

    @Test
    public void referral40IsOneMonthAtFortyPercentOffThenTheStandardPrice() {
        BdrReferralPricing.Phase standard = monthly(99_990_000L);
        // 59.99 against 99.99 is 40.004 percent off, which rounds to 40. Both one-cycle forms
        // pass: finite recurring with one cycle, and non-recurring with zero.
        assertTrue(BdrReferralPricing.referral40(
                phase(59_990_000L, "TRY", "P1M", 2, 1), standard, standard));
        assertTrue(BdrReferralPricing.referral40(
                phase(59_990_000L, "TRY", "P1M", 3, 0), standard, standard));
        // 60.99 is 39.004 percent off, which rounds to 39. A different currency, two cycles, or a
        // renewal price that differs from the standard price also fail.
        assertFalse(BdrReferralPricing.referral40(
                phase(60_990_000L, "TRY", "P1M", 2, 1), standard, standard));
        assertFalse(BdrReferralPricing.referral40(
                phase(59_990_000L, "EUR", "P1M", 2, 1), standard, standard));
        assertFalse(BdrReferralPricing.referral40(
                phase(59_990_000L, "TRY", "P1M", 2, 2), standard, standard));
        assertFalse(BdrReferralPricing.referral40(
                phase(59_990_000L, "TRY", "P1M", 2, 1), monthly(89_990_000L), standard));
    }
}
