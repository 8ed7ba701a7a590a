/*
 * Holds a realm's tax, salary, period, activity and reputation settings as a record, and its
 * compact constructor rejects out-of-range values. Shorter constructors fill the market and casino
 * taxes with zero. Derived accessors return only the tax that applies to the chosen mode and
 * convert the period to milliseconds.
 */
package pt.garsadex.domain;

/**
 * Realm tax, salary, activity and reputation settings.
 */
public record Policy(int minimumReputation, TaxMode taxMode, int taxBasisPoints, long fixedTax,
                     long salary, int periodHours, int activeMinutes,
                     Treasury.Currency currency, int reputationPerPublicContract,
                     int dailyReputationLimit, int marketTaxBasisPoints, int casinoTaxBasisPoints) {
    /** Constructor with a zero casino tax. */
    public Policy(int minimumReputation, TaxMode taxMode, int taxBasisPoints, long fixedTax,
                  long salary, int periodHours, int activeMinutes, Treasury.Currency currency,
                  int reputationPerPublicContract, int dailyReputationLimit,
                  int marketTaxBasisPoints) {
        // Delegates to the canonical constructor, so the same range checks apply.
        this(minimumReputation, taxMode, taxBasisPoints, fixedTax, salary, periodHours,
                activeMinutes, currency, reputationPerPublicContract, dailyReputationLimit,
                marketTaxBasisPoints, 0);
    }

    public enum TaxMode { PERCENTAGE, FIXED }

    /**
     * Built with the eleven-argument constructor: percentage mode at 0 basis points, a 168-hour
     * period, 10 active minutes, and zero market and casino tax.
     */
    public static final Policy DEFAULT = new Policy(0, TaxMode.PERCENTAGE, 0, 0, 0, 168, 10,
            Treasury.Currency.EMERALD, 1, 3, 0);

    /** Constructor with zero market and casino taxes. */
    public Policy(int minimumReputation, TaxMode taxMode, int taxBasisPoints, long fixedTax,
                  long salary, int periodHours, int activeMinutes, Treasury.Currency currency,
                  int reputationPerPublicContract, int dailyReputationLimit) {
        this(minimumReputation, taxMode, taxBasisPoints, fixedTax, salary, periodHours,
                activeMinutes, currency, reputationPerPublicContract, dailyReputationLimit, 0);
    }

    /**
     * Fixed tax, salary and active minutes have no upper bound here, and the basis-point fields
     * are capped at 10000.
     */
    public Policy {
        if (minimumReputation < 0 || minimumReputation > 100 || taxMode == null || currency == null
                || taxBasisPoints < 0 || taxBasisPoints > 10000
                || fixedTax < 0 || salary < 0 || marketTaxBasisPoints < 0
                || marketTaxBasisPoints > 10000 || casinoTaxBasisPoints < 0
                || casinoTaxBasisPoints > 10000 || periodHours < 1 || periodHours > 720
                || activeMinutes < 1 || reputationPerPublicContract < 0
                || reputationPerPublicContract > 100 || dailyReputationLimit < 0
                || dailyReputationLimit > 100) {
            throw new IllegalArgumentException("Policy values are outside their supported limits");
        }
    }

    public int contractTaxBasisPoints() {
        // Under FIXED mode the percentage rate reads as 0, even if taxBasisPoints holds a value.
        return taxMode == TaxMode.PERCENTAGE ? taxBasisPoints : 0;
    }

    /**
     * Example: FIXED with fixedTax 50 gives 50, and PERCENTAGE gives 0.
     */
    public long effectiveFixedTax() { return taxMode == TaxMode.FIXED ? fixedTax : 0; }
    /**
     * The long literal makes the product long: 720 hours is 2,592,000,000 ms, which is above the
     * int range, and 168 hours is 604,800,000 ms.
     */
    public long periodMillis() { return periodHours * 3_600_000L; }
}
