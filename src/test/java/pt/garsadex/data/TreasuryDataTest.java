/*
 * Checks TreasuryData.load and save against hand-built NBT. Each of the six file versions must
 * load to the same policy, nextCycleAt and receipt count, and versions before 6 must be marked
 * dirty. Malformed files must be rejected with IllegalStateException. The item, receipt, list and
 * file helpers build the tags; file(version) adds only the fields that version carries, and
 * refused changes one valid file before expecting load to throw. A round trip from a full Treasury
 * and IncomeLedger must give back equal snapshots and receipts, also when the same tag is saved
 * twice.
 */
package pt.garsadex.data;

import static org.junit.jupiter.api.Assertions.*;
import static pt.garsadex.domain.Treasury.Currency.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;
import pt.garsadex.domain.IncomeLedger;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;

class TreasuryDataTest {
    /**
     * Fixed UUIDs keep tags and expected values repeatable; H is one hour in milliseconds.
     */
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), M = new UUID(0, 3);
    static final long H = 3_600_000L;
    /**
     * Memo strings for zero-amount CHRONICLES receipts. VILLAGE receipts are first allowed in
     * version 5 files and ECON receipts in version 6.
     */
    static final String VILLAGE = "realmvillagereconomy.policy:1250:7";
    static final String ECON = "realmeconomy.policy:BEACON_PERIOD:3:10:20";

    static CompoundTag item(Object... pairs) {
        CompoundTag item = new CompoundTag();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            // The pattern switch picks the NBT type from the Java type, so 2 is stored as an int
            // and 3L as a long; tests rely on this to produce mistyped fields. Any other value is
            // cast to String.
            switch (pairs[i + 1]) {
                case UUID id -> item.putUUID(key, id);
                case Integer n -> item.putInt(key, n);
                case Long n -> item.putLong(key, n);
                default -> item.putString(key, (String) pairs[i + 1]);
            }
        }
        return item;
    }

    static CompoundTag receipt(long id, String currency, long amount, String memo) {
        // Receipt ids carry 5 in their high half and the given number in the low half, so calling
        // receipt(1, ...) twice produces a clashing id on purpose.
        return item("id", new UUID(5, id), "currency", currency, "amount", amount, "payer", B, "memo", memo);
    }

    static ListTag list(CompoundTag... items) {
        ListTag list = new ListTag();
        list.addAll(List.of(items));
        return list;
    }

    /** A minimal valid file: open period, one funded receipt from format 3. */
    static CompoundTag file(int version) {
        CompoundTag p = item("minimumReputation", 2, "taxBasisPoints", 2, "reputationPerPublicContract", 2,
                "dailyReputationLimit", 2, "periodHours", 1, "activeMinutes", 10, "fixedTax", 3L, "salary", 40L,
                "taxMode", "FIXED", "currency", "EMERALD");
        // The market tax field exists from version 2 and the casino tax field from version 4. The
        // load test expects each to read as 0 when its version lacks it.
        if (version >= 2) p.putInt("marketTaxBasisPoints", 250);
        if (version >= 4) p.putInt("casinoTaxBasisPoints", 300);
        CompoundTag t = new CompoundTag();
        t.putInt("version", version);
        t.put("policy", p);
        t.putLong("periodStartedAt", 0);
        t.putLong("nextCycleAt", H);
        // Every list must be present even when empty; removing balances makes load fail.
        for (String key : List.of("balances", "claims", "taxDue", "activity", "history")) t.put(key, new ListTag());
        // Version 3 is the first with income receipts; this one is a 9-emerald market-tax receipt
        // paid by B.
        if (version >= 3) t.put("incomeReceipts", list(receipt(1, "EMERALD", 9, "Market tax")));
        return t;
    }

    static void refused(int version, Consumer<CompoundTag> change) {
        CompoundTag t = file(version);
        change.accept(t);
        assertThrows(IllegalStateException.class, () -> TreasuryData.load(t, null));
    }

    @Test
    void loadsEveryFormatAndMarksOlderOnesDirty() {
        for (int v = 1; v <= 6; v++) {
            CompoundTag t = file(v);
            ListTag receipts = (ListTag) t.get("incomeReceipts");
            if (v >= 5) receipts.add(receipt(2, "CHRONICLES", 0, VILLAGE));
            if (v >= 6) receipts.add(receipt(3, "CHRONICLES", 0, ECON));
            TreasuryData data = TreasuryData.load(t, null);
            // Only version 6 is current; every older file must come back dirty so the next save
            // rewrites it.
            assertEquals(v < 6, data.isDirty(), "version " + v);
            Policy policy = data.treasury.policy();
            // The file's fields map into the constructor as minimumReputation, taxMode,
            // taxBasisPoints, fixedTax, salary, periodHours, activeMinutes, currency and the two
            // reputation fields, then market and casino basis points.
            assertEquals(new Policy(2, Policy.TaxMode.FIXED, 2, 3, 40, 1, 10, EMERALD, 2, 2,
                    v >= 2 ? 250 : 0, v >= 4 ? 300 : 0), policy, "version " + v);
            assertEquals(H, data.treasury.nextCycleAt());
            // Expected receipt counts are 0 for versions 1–2, 1 for 3–4, 2 for version 5 and 3 for
            // version 6.
            assertEquals(v < 3 ? 0 : v < 5 ? 1 : v < 6 ? 2 : 3, data.income.receipts().size(), "version " + v);
        }
    }

    @Test
    void refusesMissingMistypedOrUnknownFields() {
        refused(6, t -> t.remove("nextCycleAt"));
        refused(6, t -> t.remove("balances"));
        refused(6, t -> t.getCompound("policy").remove("salary"));
        refused(2, t -> t.getCompound("policy").remove("marketTaxBasisPoints"));
        refused(4, t -> t.getCompound("policy").remove("casinoTaxBasisPoints"));
        refused(3, t -> t.remove("incomeReceipts"));
        // The version must be an int tag; a string or long holding 6 is refused, as is the unknown
        // version 7 below.
        refused(6, t -> t.putString("version", "6"));
        refused(6, t -> t.putLong("version", 6));
        // Salary must be stored as a long, so an int tag is refused.
        refused(6, t -> t.getCompound("policy").putInt("salary", 40));
        // A standaloneManager stored as a string tag is refused.
        refused(6, t -> t.putString("standaloneManager", M.toString()));
        refused(6, t -> t.put("balances", new CompoundTag()));
        refused(6, t -> t.putInt("version", 7));
        // A casino tax field is refused in a version 3 file, which predates it.
        refused(3, t -> t.getCompound("policy").putInt("casinoTaxBasisPoints", 1));
    }

    @Test
    void refusesDuplicates() {
        // Duplicates are detected per currency in balances, per player in activity, per player and
        // currency in claims, and per receipt id.
        refused(6, t -> t.put("balances", list(item("currency", "EMERALD", "amount", 1L),
                item("currency", "EMERALD", "amount", 2L))));
        refused(6, t -> t.put("activity", list(item("player", A, "name", "Ana", "minutes", 1),
                item("player", A, "name", "Ana", "minutes", 2))));
        refused(6, t -> t.put("claims", list(item("player", A, "currency", "EMERALD", "amount", 1L),
                item("player", A, "currency", "EMERALD", "amount", 2L))));
        // A second receipt reusing id 1 with a different amount is refused as a duplicate.
        refused(6, t -> ((ListTag) t.get("incomeReceipts")).add(receipt(1, "EMERALD", 8, "Other")));
    }

    @Test
    void refusesReceiptsTheirVersionCannotHold() {
        // A version 2 file may not contain incomeReceipts at all, even as an empty list.
        refused(2, t -> t.put("incomeReceipts", new ListTag()));
        refused(4, t -> ((ListTag) t.get("incomeReceipts")).add(receipt(2, "CHRONICLES", 0, VILLAGE)));
        refused(5, t -> ((ListTag) t.get("incomeReceipts")).add(receipt(3, "CHRONICLES", 0, ECON)));
        // An unknown key inside a receipt is refused.
        refused(6, t -> ((CompoundTag) ((ListTag) t.get("incomeReceipts")).getFirst()).putString("note", "x"));
    }

    @Test
    void saveThenLoadGivesBackTheSameTreasury() {
        // Builds state that fills every snapshot part: two currencies, claims, tax due,
        // newest-first history, a pending batch and the manager M.
        TreasuryData data = new TreasuryData();
        Policy policy = new Policy(5, Policy.TaxMode.FIXED, 100, 10, 50, 1, 10, EMERALD, 2, 4, 250, 300);
        data.treasury = new Treasury(new Treasury.Snapshot(policy, Map.of(EMERALD, 40L, CHRONICLES, 7L),
                Map.of(A, Map.of(EMERALD, 5L, CHRONICLES, 2L)), Map.of(B, Map.of(EMERALD, 3L)), Map.of(),
                List.of(new Treasury.History(2, Treasury.Kind.MARKET_TAX, null, "Market", CHRONICLES, 7),
                        new Treasury.History(1, Treasury.Kind.DEPOSIT, A, "Deposit", EMERALD, 40)),
                new Treasury.PendingBatch(M, H, EMERALD, 50, 10, Map.of(A, "Ana", B, "Bia")), 0, H, M));
        data.income = new IncomeLedger()
                .add(new IncomeLedger.Receipt(A, EMERALD, 9, B, "Market tax"))
                .add(new IncomeLedger.Receipt(B, CHRONICLES, 0, A, VILLAGE))
                .add(new IncomeLedger.Receipt(M, CHRONICLES, 0, A, ECON));
        CompoundTag tag = new CompoundTag();
        // Round 0 saves the full state. Round 1 changes the state and saves into the same tag, so
        // keys that are no longer set must not linger in it.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // The reused tag must lose the pending batch and the manager.
                data.treasury.addFunds(EMERALD, 40, Treasury.Kind.DEPOSIT, A, "Top up", H);
                assertTrue(data.treasury.settlePending(H));
                data.treasury.setStandaloneManager(null, A, H);
                data.treasury.recordActivity(A, "Ana", 3, H + 1);
            }
            // A freshly saved file is current, so load must not mark it dirty.
            TreasuryData loaded = TreasuryData.load(data.save(tag, null), null);
            assertFalse(loaded.isDirty());
            assertEquals(data.treasury.snapshot(), loaded.treasury.snapshot(), "round " + round);
            // Receipts are compared as ordered lists, so save and load must keep their insertion
            // order.
            assertEquals(new ArrayList<>(data.income.receipts().values()), new ArrayList<>(loaded.income.receipts().values()));
        }
    }
}
