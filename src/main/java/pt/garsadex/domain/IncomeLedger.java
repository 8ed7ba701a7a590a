/*
 * Keeps an immutable, insertion-ordered map of income receipts keyed by ID. Each add returns a new
 * ledger, and replaying an identical receipt returns the same ledger unchanged. A receipt may
 * carry zero only when its memo passes one of two policy formats checked by audit; such a receipt
 * must also use CHRONICLES.
 */
package pt.garsadex.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Idempotent income receipts, including validated zero-amount fiscal policy approvals. */
public final class IncomeLedger {
    public static final int MAX_RECEIPTS = 65536;

    public record Receipt(UUID id, Treasury.Currency currency, long amount, UUID payer, String memo) {
        public Receipt {
            Objects.requireNonNull(id, "Receipt ID");
            Objects.requireNonNull(currency, "Currency");
            Objects.requireNonNull(payer, "Payer");
            // The checks run in order, so a zero amount with an unrecognised or null memo fails
            // here as an invalid amount before the memo's own checks.
            if (amount < 0 || amount > MAX_AMOUNT || amount == 0 && !audit(memo))
                throw new IllegalArgumentException("Invalid funded income amount");
            // Example: amount 0 with memo "realmvillagereconomy.policy:2500:42" is accepted only
            // in CHRONICLES, and the same memo with amount 5 is rejected here.
            if (audit(memo) && (amount != 0 || currency != Treasury.Currency.CHRONICLES))
                throw new IllegalArgumentException("Fiscal approvals carry no money and use the Chronicle audit currency");
            if (memo == null || memo.isBlank() || memo.length() > 256 || memo.codePoints().anyMatch(Character::isISOControl))
                throw new IllegalArgumentException("Invalid income description");
        }
    }

    public static final long MAX_AMOUNT = 900_000_000_000_000_000L;

    /**
     * Requires the prefix followed by one to five digits, a colon and one to sixteen digits, with
     * the first number at most 10000; "…:2500:42" passes, "…:20000:1" fails.
     */
    public static boolean validPolicy(String memo) {
        if (memo == null || !memo.startsWith("realmvillagereconomy.policy:")
                || !memo.substring("realmvillagereconomy.policy:".length())
                .matches("[0-9]{1,5}:[0-9]{1,16}")) return false;
        String[] p = memo.split(":");
        try {
            return Integer.parseInt(p[1]) <= 10000
                    && Long.parseLong(p[2]) >= 0;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /** Settlement approvals and economic-policy approvals share one zero-amount audit gate. */
    public static boolean audit(String memo) {
        return validPolicy(memo) || validEconomicPolicy(memo);
    }

    /** Services that an economic-policy approval may name. */
    public static final Set<String> ECONOMIC_SERVICES = Set.of("VILLAGER", "ANVIL_REPAIR",
            "ANVIL_COMBINE", "ANVIL_RENAME", "ENCHANT", "SMITHING", "BREWING", "BEACON");

    public static boolean validEconomicPolicy(String memo) {
        if (memo == null || memo.length() > 256 || !memo.startsWith("realmeconomy.policy:")) return false;
        // The -1 limit keeps trailing empty fields, so extra or empty segments still count toward
        // the five required parts.
        String[] p = memo.split(":", -1);
        if (p.length != 5 || !p[2].matches("[0-9]{1,16}")) return false;
        try {
            if (Long.parseLong(p[2]) < 0) return false;
            if (p[1].equals("BEACON_PERIOD"))
                return validPeriod(p[3]) && validPeriod(p[4]);
            return ECONOMIC_SERVICES.contains(p[1])
                    && validSnapshot(p[3]) && validSnapshot(p[4]);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    private static boolean validPeriod(String p) {
        // Example: "60" passes, while "5" and "90000" fall outside 10 to 86400.
        if (!p.matches("[0-9]{1,5}")) return false;
        int n = Integer.parseInt(p);
        return n >= 10
                && n <= 86400;
    }

    private static boolean validSnapshot(String text) {
        // The sixth field must be 0 or 1 and is not checked further; "50,10,100,250,500,1" passes.
        if (!text.matches("[0-9]+,[0-9]+,[0-9]+,[0-9]+,[0-9]+,[01]")) return false;
        String[] p = text.split(",");
        long value = Long.parseLong(p[0]), min = Long.parseLong(p[1]), max = Long.parseLong(p[2]);
        int tax = Integer.parseInt(p[3]), cap = Integer.parseInt(p[4]);
        // Value must lie within [min, max]; tax must not exceed its cap.
        return value >= min && value <= max
                && min >= 0 && max <= 1_000_000_000_000L
                && tax >= 0 && tax <= cap && cap <= 10000;
    }

    private final Map<UUID, Receipt> receipts;
    public IncomeLedger() { this(Map.of()); }
    /**
     * Checks the size limit, then requires each key to equal its receipt's ID. The entries are
     * copied in the supplied order into a map wrapped as unmodifiable, so later changes to the
     * supplied map do not reach the ledger.
     */
    public IncomeLedger(Map<UUID, Receipt> supplied) {
        Objects.requireNonNull(supplied, "Receipts");
        if (supplied.size() > MAX_RECEIPTS) throw new IllegalArgumentException("Income receipt capacity reached");
        Map<UUID, Receipt> copy = new LinkedHashMap<>();
        supplied.forEach((id, receipt) -> {
            if (id == null || receipt == null || !id.equals(receipt.id())) throw new IllegalArgumentException("Invalid income receipt reference");
            copy.put(id, receipt);
        });
        receipts = Collections.unmodifiableMap(copy);
    }
    public Map<UUID, Receipt> receipts() { return receipts; }

    /** Returns whether the receipt is present. A reused ID with a different payload is rejected. */
    public boolean contains(Receipt receipt) {
        Objects.requireNonNull(receipt, "Receipt");
        Receipt previous = receipts.get(receipt.id());
        if (previous == null) return false;
        // Record equality compares every component, so the same ID with a different amount,
        // currency, payer or memo is a conflict rather than a duplicate.
        if (!previous.equals(receipt)) throw new IllegalArgumentException("Income receipt payload changed");
        return true;
    }

    public IncomeLedger add(Receipt receipt) {
        // The duplicate check comes first, so replaying a stored receipt returns this ledger even
        // at capacity.
        if (contains(receipt)) return this;
        if (receipts.size() >= MAX_RECEIPTS)
            // Existing receipts are kept as idempotency keys, so nothing is evicted.
            throw new IllegalStateException("Income receipts are full; preserve existing idempotency keys");
        Map<UUID, Receipt> next = new LinkedHashMap<>(receipts);
        next.put(receipt.id(), receipt);
        return new IncomeLedger(next);
    }
}
