/*
 * Tests the domain rules without a server. Treasury cases cover period cycling, payroll batches
 * that freeze when funds fall short and later settle or cancel, and wallet tax with waiver. They
 * also cover overflow refusal, capped newest-first history and snapshot checks on restore. Other
 * cases cover Policy bounds, OnlineActivity's minute counting, and IncomeLedger's idempotent,
 * bounded receipts and memo checks. Times are plain millisecond longs from 0; opened() gives a
 * treasury whose first period runs from 0 to H. snap() uses the default policy so each restore
 * case varies only one part.
 */
package pt.garsadex.domain;

import static org.junit.jupiter.api.Assertions.*;
import static pt.garsadex.domain.Treasury.Currency.*;
import static pt.garsadex.domain.Treasury.Kind.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import pt.garsadex.domain.IncomeLedger.Receipt;
import pt.garsadex.domain.Policy.TaxMode;
import pt.garsadex.domain.Treasury.*;

class DomainRulesTest {
    /**
     * ACT is the actor passed to policy, fund and cancel calls; H is an hour and MIN a minute in
     * milliseconds.
     */
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), ACT = new UUID(0, 9);
    static final long H = 3_600_000L, MIN = 60_000L;
    static final String VILLAGE = "realmvillagereconomy.policy:1250:7";
    static final String ECON = "realmeconomy.policy:ENCHANT:3:5,1,9,0,100,1:6,1,9,10,100,0";

    /**
     * Fixes minimum reputation at 0, ten active minutes to qualify, emeralds as currency and zero
     * market and casino tax, leaving the tax and salary terms to each test.
     */
    static Policy policy(TaxMode mode, int bp, long fixed, long salary, int hours) {
        return new Policy(0, mode, bp, fixed, salary, hours, 10, EMERALD, 1, 3, 0, 0);
    }

    /** A treasury with a one-hour period opened at time 0. */
    static Treasury opened(long salary, long fixed) {
        Treasury t = new Treasury();
        t.setPolicy(policy(TaxMode.FIXED, 0, fixed, salary, 1), ACT, 0);
        // On a treasury with no period, the first cycle opens one at the given time and returns
        // true.
        assertTrue(t.cycle(0));
        return t;
    }

    static void invalid(Executable... cases) {
        for (Executable c : cases) assertThrows(IllegalArgumentException.class, c);
    }

    static Snapshot snap(Map<Currency, Long> balances, Map<UUID, Map<Currency, Long>> claims,
                         Map<UUID, Activity> activity, PendingBatch pending, long start, long next) {
        return new Snapshot(Policy.DEFAULT, balances, claims, Map.of(), activity, List.of(), pending, start, next, null);
    }

    @Test
    void batchOpensPeriodFreezesWhenShortAndSettlesLater() {
        Treasury t = new Treasury();
        t.setPolicy(policy(TaxMode.FIXED, 0, 10, 50, 1), ACT, 0);
        // The opening cycle at 1000 starts the period at 1000 and sets the next cycle one hour
        // later.
        assertTrue(t.cycle(1000));
        assertEquals(1000, t.periodStartedAt());
        assertEquals(1000 + H, t.nextCycleAt());
        assertNull(t.pendingBatch());
        // Ana's 10 minutes meet the ten-minute threshold; Bia's 9 do not, so only Ana is eligible.
        t.recordActivity(A, "Ana", 10, 2000);
        t.recordActivity(B, "Bia", 9, 2000);
        t.addFunds(EMERALD, 30, DEPOSIT, ACT, "seed", 2000);
        // One millisecond before the deadline the cycle does nothing and returns false.
        assertFalse(t.cycle(1000 + H - 1));
        // At the deadline Ana's net is 50 − 10 = 40, more than the balance of 30, so the batch
        // freezes and no funds move.
        assertTrue(t.cycle(1000 + H));
        PendingBatch batch = t.pendingBatch();
        assertEquals(Set.of(A), batch.eligible().keySet());
        assertEquals(40, batch.totalNet());
        assertEquals(30, t.balance(EMERALD));
        // Activity recorded while a batch is pending is dropped rather than counted toward the
        // next period.
        t.recordActivity(A, "Ana", 20, 1000 + H + 1);
        assertEquals(Map.of(), t.activitySnapshot());
        // The balance is still 30, short of 40, so settling fails.
        assertFalse(t.settlePending(1000 + H + 2));
        t.addFunds(EMERALD, 15, DEPOSIT, ACT, "top up", 1000 + H + 3);
        // After the top-up the balance is 45, so settling pays 40, leaves 5 and opens the next
        // period at the settle time.
        assertTrue(t.settlePending(5000 + H));
        assertNull(t.pendingBatch());
        assertEquals(5, t.balance(EMERALD));
        assertEquals(Map.of(A, Map.of(EMERALD, 40L)), t.claimsSnapshot());
        assertEquals(5000 + H, t.periodStartedAt());
        assertEquals(5000 + 2 * H, t.nextCycleAt());
        assertEquals(PAYROLL_ALLOCATED, t.history().getFirst().kind());
        assertEquals(40, t.history().getFirst().amount());
        // Taking more than the 40 claimed is refused; taking the full claim empties the claims and
        // leaves the treasury balance at 5, since the money was allocated when the batch settled.
        assertThrows(IllegalStateException.class, () -> t.takeSalary(A, EMERALD, 41, "Ana", 6000 + H));
        t.takeSalary(A, EMERALD, 40, "Ana", 6000 + H);
        assertEquals(Map.of(), t.claimsSnapshot());
        assertEquals(5, t.balance(EMERALD));
    }

    @Test
    void fixedTaxAboveSalaryAssessesWalletTaxAndPartialPaymentWaivesRest() {
        // Salary 30 with a fixed tax of 50, so the tax exceeds the salary.
        Treasury t = opened(30, 50);
        t.recordActivity(A, "Ana", 10, 1);
        // Because the tax exceeds the salary, no batch or claim is made; the 20 difference becomes
        // tax due from the wallet.
        assertTrue(t.cycle(H));
        assertNull(t.pendingBatch());
        assertEquals(0, t.claims(A, EMERALD));
        assertEquals(20, t.taxDue(A, EMERALD));
        // Paying more than the 20 due is refused.
        assertThrows(IllegalArgumentException.class, () -> t.settleTax(A, EMERALD, 21, "Ana", H + 1));
        // A partial payment of 5 clears the whole debt and records the remaining 15 as waived.
        t.settleTax(A, EMERALD, 5, "Ana", H + 1);
        assertEquals(0, t.taxDue(A, EMERALD));
        assertEquals(5, t.balance(EMERALD));
        History paid = t.history().getFirst();
        assertEquals(TAX_COLLECTED, paid.kind());
        assertEquals(5, paid.amount());
        assertTrue(paid.details().endsWith("waived 15"), paid.details());
    }

    @Test
    void cancelPendingNeedsAPastBatchAndMovesNoFunds() {
        Treasury t = opened(50, 0);
        // The exact message is asserted, so callers may show it as is.
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> t.cancelPending(ACT, 1));
        assertEquals("No pending payroll batch", none.getMessage());
        t.addFunds(EMERALD, 10, DEPOSIT, ACT, "seed", 1);
        t.recordActivity(A, "Ana", 10, 1);
        // The balance of 10 is short of the 50 salary, so the cycle freezes a batch.
        t.cycle(H);
        assertNotNull(t.pendingBatch());
        // A cancel time before the batch's deadline H is refused.
        assertThrows(IllegalArgumentException.class, () -> t.cancelPending(ACT, H - 1));
        // Cancelling at 2H opens a new period from 2H to 3H and leaves the balance at 10, since
        // frozen batches hold no money.
        t.cancelPending(ACT, 2 * H);
        assertNull(t.pendingBatch());
        assertEquals(10, t.balance(EMERALD));
        assertEquals(Map.of(), t.claimsSnapshot());
        assertEquals(2 * H, t.periodStartedAt());
        assertEquals(3 * H, t.nextCycleAt());
        assertEquals(PAYROLL_CANCELLED, t.history().getFirst().kind());
    }

    @Test
    void overflowsAreRefusedWithoutChangingState() {
        Treasury t = new Treasury();
        // Starts five below Long.MAX_VALUE so that adding 6 would overflow.
        t.addFunds(EMERALD, Long.MAX_VALUE - 5, DEPOSIT, ACT, "big", 1);
        assertThrows(IllegalStateException.class, () -> t.addFunds(EMERALD, 6, DEPOSIT, ACT, "more", 2));
        assertEquals(Long.MAX_VALUE - 5, t.balance(EMERALD));
        // The refused add leaves only the first deposit in history.
        assertEquals(1, t.history().size());
        // A cycle at Long.MAX_VALUE cannot compute its next deadline without overflow, so it
        // throws and leaves periodStartedAt at its unopened -1.
        assertThrows(IllegalStateException.class, () -> t.cycle(Long.MAX_VALUE));
        assertEquals(-1, t.periodStartedAt());
        // Two players each owed Long.MAX_VALUE would overflow the batch total, so the constructor
        // refuses it.
        assertThrows(IllegalArgumentException.class, () -> new PendingBatch(UUID.randomUUID(), 0, EMERALD,
                Long.MAX_VALUE, 0, Map.of(A, "Ana", B, "Bia")));
    }

    @Test
    void historyKeepsNewestFirstUpToTheCap() {
        Treasury t = new Treasury();
        // Deposits 1 through MAX_HISTORY + 44. The expected newest 300 and oldest 45 mean 256
        // entries are kept (300 − 256 + 1 = 45).
        for (int i = 1; i <= Treasury.MAX_HISTORY + 44; i++) t.addFunds(EMERALD, i, DEPOSIT, ACT, "d", i);
        // A zero deposit adds no entry, so the newest entry stays 300.
        t.addFunds(EMERALD, 0, DEPOSIT, ACT, "nothing", 999);
        List<History> history = t.history();
        assertEquals(Treasury.MAX_HISTORY, history.size());
        assertEquals(300, history.getFirst().amount());
        assertEquals(45, history.getLast().amount());
    }

    @Test
    void restoreRefusesStatesLiveOperationsCannotProduce() {
        PendingBatch frozen = new PendingBatch(UUID.randomUUID(), H, EMERALD, 5, 0, Map.of(A, "Ana"));
        Map<UUID, Activity> active = Map.of(A, new Activity("Ana", 5));
        // Valid restores: a frozen batch due at H with next cycle H, and activity inside an open
        // period.
        assertEquals(frozen, new Treasury(snap(Map.of(EMERALD, 1L), Map.of(A, Map.of(EMERALD, 1L)), Map.of(), frozen, 0, H)).pendingBatch());
        assertEquals(active, new Treasury(snap(Map.of(), Map.of(), active, null, 0, H)).activitySnapshot());
        // Each snapshot breaks one rule. The cases are a negative balance, a zero claim, activity
        // with no open period, a period whose start equals its next cycle, a batch whose deadline
        // differs from the next cycle, and activity alongside a pending batch.
        List<Snapshot> bad = List.of(
                snap(Map.of(EMERALD, -1L), Map.of(), Map.of(), null, -1, -1),
                snap(Map.of(), Map.of(A, Map.of(EMERALD, 0L)), Map.of(), null, -1, -1),
                snap(Map.of(), Map.of(), active, null, -1, -1),
                snap(Map.of(), Map.of(), Map.of(), null, 5, 5),
                snap(Map.of(), Map.of(), Map.of(), frozen, 0, H + 1),
                snap(Map.of(), Map.of(), active, frozen, 0, H));
        for (Snapshot s : bad) assertThrows(IllegalArgumentException.class, () -> new Treasury(s), s.toString());
    }

    @Test
    void policyLimitsAndEffectiveTaxes() {
        // 720 hours is the longest allowed period and 10000 basis points the highest tax.
        assertEquals(720 * H, policy(TaxMode.PERCENTAGE, 10000, 0, 0, 720).periodMillis());
        // Bounds checked: tax basis points 0–10000, non-negative fixed tax and salary, period
        // 1–720 hours, non-null mode and currency. Also checked: minimum reputation and the two
        // reputation fields at most 100, at least one active minute, market tax at most 10000 and
        // casino tax not negative.
        invalid(() -> policy(TaxMode.PERCENTAGE, 10001, 0, 0, 1), () -> policy(TaxMode.PERCENTAGE, -1, 0, 0, 1),
                () -> policy(TaxMode.FIXED, 0, -1, 0, 1), () -> policy(TaxMode.FIXED, 0, 0, -1, 1),
                () -> policy(TaxMode.FIXED, 0, 0, 0, 0), () -> policy(TaxMode.FIXED, 0, 0, 0, 721),
                () -> policy(null, 0, 0, 0, 1), () -> new Policy(101, TaxMode.FIXED, 0, 0, 0, 1, 1, EMERALD, 1, 3),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 0, EMERALD, 1, 3),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 1, null, 1, 3),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 1, EMERALD, 101, 3),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 1, EMERALD, 1, 101),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 1, EMERALD, 1, 3, 10001),
                () -> new Policy(0, TaxMode.FIXED, 0, 0, 0, 1, 1, EMERALD, 1, 3, 0, -1));
        // FIXED mode reports zero contract tax and its fixed amount; PERCENTAGE mode reports its
        // basis points and zero fixed tax.
        Policy fixed = policy(TaxMode.FIXED, 500, 7, 0, 1), percent = policy(TaxMode.PERCENTAGE, 500, 7, 0, 1);
        assertEquals(0, fixed.contractTaxBasisPoints());
        assertEquals(7, fixed.effectiveFixedTax());
        assertEquals(500, percent.contractTaxBasisPoints());
        assertEquals(0, percent.effectiveFixedTax());
    }

    @Test
    void activityCountsWholeMinutesAndResetsOnClockGoingBack() {
        // Arguments are nanoTime values. At 150 s it reports 2 minutes and keeps the 30 s
        // remainder, so at 180 s it reports 1. Going back to 100 s gives 0 and restarts from
        // there, so 160 s gives 1.
        OnlineActivity o = new OnlineActivity();
        assertEquals(0, o.elapsedMinutes(A, 0));
        assertEquals(2, o.elapsedMinutes(A, 150 * 1_000_000_000L));
        assertEquals(1, o.elapsedMinutes(A, 180 * 1_000_000_000L));
        assertEquals(0, o.elapsedMinutes(A, 100 * 1_000_000_000L));
        assertEquals(1, o.elapsedMinutes(A, 160 * 1_000_000_000L));
    }

    @Test
    void recordedMinutesAreClampedToThePeriod() {
        Treasury t = new Treasury();
        t.setPolicy(policy(TaxMode.FIXED, 0, 0, 0, 1), ACT, 0);
        // Opens a one-hour period from 10 minutes to 70 minutes.
        t.cycle(10 * MIN);
        OnlineActivity o = new OnlineActivity();
        o.login(A, 0);
        long now = 10 * MIN + 90_000;
        // Although 11.5 minutes have passed since login, counting starts at the period start, so
        // only 90 s count: 1 minute.
        assertEquals(1, o.recordCompletedMinutes(t, A, "Ana", now, now * 1_000_000));
        assertEquals(1, t.activitySnapshot().get(A).minutes());
        long late = t.nextCycleAt() + 5 * MIN;
        // Counting stops at the period end, so Ana reaches 60 minutes in total and this call adds
        // 59.
        assertEquals(59, o.recordCompletedMinutes(t, A, "Ana", late, late * 1_000_000));
        assertNull(t.pendingBatch());
        assertEquals(60, t.activitySnapshot().get(A).minutes());
        // The counter restarts at the recorded time, so 59 s later no whole minute has passed.
        assertEquals(0, o.elapsedMinutes(A, late * 1_000_000 + 59_000_000_000L));
    }

    @Test
    void ledgerReceiptsAreIdempotentAndBounded() {
        Receipt r = new Receipt(A, EMERALD, 5, B, "Market tax");
        IncomeLedger one = new IncomeLedger().add(r);
        // Adding an identical receipt again returns the same ledger unchanged.
        assertSame(one, one.add(new Receipt(A, EMERALD, 5, B, "Market tax")));
        IllegalArgumentException changed = assertThrows(IllegalArgumentException.class,
                () -> one.add(new Receipt(A, EMERALD, 6, B, "Market tax")));
        assertEquals("Income receipt payload changed", changed.getMessage());
        Map<UUID, Receipt> full = new LinkedHashMap<>();
        // Fills the ledger to exactly MAX_RECEIPTS distinct ids.
        for (int i = 0; i < IncomeLedger.MAX_RECEIPTS; i++) full.put(new UUID(1, i), new Receipt(new UUID(1, i), EMERALD, 1, B, "m"));
        IncomeLedger ledger = new IncomeLedger(full);
        // A full ledger refuses a new id but still accepts a repeat of an existing one as a no-op.
        assertThrows(IllegalStateException.class, () -> ledger.add(r));
        assertSame(ledger, ledger.add(new Receipt(new UUID(1, 7), EMERALD, 1, B, "m")));
        full.put(A, r);
        // One receipt over the cap is refused by the constructor as well.
        assertThrows(IllegalArgumentException.class, () -> new IncomeLedger(full));
    }

    @Test
    void auditMemosAreValidatedAndCarryNoMoney() {
        // validPolicy accepts a first number up to 10000 and needs a non-empty second part; the
        // economic policy cases show a trailing colon and out-of-range values are refused.
        assertTrue(IncomeLedger.validPolicy("realmvillagereconomy.policy:10000:0"));
        assertFalse(IncomeLedger.validPolicy("realmvillagereconomy.policy:10001:0"));
        assertFalse(IncomeLedger.validPolicy("realmvillagereconomy.policy:5:"));
        assertTrue(IncomeLedger.validEconomicPolicy(ECON));
        assertTrue(IncomeLedger.validEconomicPolicy("realmeconomy.policy:BEACON_PERIOD:3:10:86400"));
        assertFalse(IncomeLedger.validEconomicPolicy("realmeconomy.policy:BEACON_PERIOD:3:9:20"));
        assertFalse(IncomeLedger.validEconomicPolicy("realmeconomy.policy:BEACON_PERIOD:3:10:86401"));
        assertFalse(IncomeLedger.validEconomicPolicy(ECON + ":"));
        assertFalse(IncomeLedger.validEconomicPolicy("realmeconomy.policy:FISHING:3:5,1,9,0,100,1:5,1,9,0,100,1"));
        assertFalse(IncomeLedger.validEconomicPolicy("realmeconomy.policy:ENCHANT:3:10,1,9,0,100,1:5,1,9,0,100,1"));
        assertFalse(IncomeLedger.validEconomicPolicy("realmeconomy.policy:ENCHANT:3:5,1,9,101,100,1:5,1,9,0,100,1"));
        // Policy memos are valid only on zero-amount CHRONICLES receipts, and a plain memo may not
        // use that form.
        new Receipt(A, CHRONICLES, 0, B, VILLAGE);
        new Receipt(A, CHRONICLES, 0, B, ECON);
        invalid(() -> new Receipt(A, EMERALD, 0, B, VILLAGE), () -> new Receipt(A, CHRONICLES, 1, B, ECON),
                () -> new Receipt(A, CHRONICLES, 0, B, "Market tax"));
    }

    @Test
    void otherIncomeAndPolicyApprovalsAreRecorded() {
        Treasury t = new Treasury();
        // Each income kind is added to the balance of its currency, and history lists the newest
        // first.
        t.addFunds(EMERALD, 4, MARKET_TAX, null, "Market", 1);
        t.addFunds(EMERALD, 6, CASINO_TAX, null, "Casino", 2);
        t.addFunds(CHRONICLES, 3, JUSTICE_INCOME, ACT, "Fine", 3);
        assertEquals(Map.of(EMERALD, 10L, CHRONICLES, 3L), t.balances());
        assertEquals(List.of(JUSTICE_INCOME, CASINO_TAX, MARKET_TAX), t.history().stream().map(History::kind).toList());
        // Refused: a null actor, a memo longer than 256 characters, and villager basis points
        // outside 0–10000.
        invalid(() -> t.recordEconomyPolicy(null, "x", 4), () -> t.recordEconomyPolicy(ACT, "x".repeat(257), 4),
                () -> t.recordVillagerPolicy(ACT, 10001, 5), () -> t.recordVillagerPolicy(ACT, -1, 5));
        t.recordEconomyPolicy(ACT, "x".repeat(256), 4);
        assertEquals(new History(4, ECONOMY_POLICY, ACT, "x".repeat(256), CHRONICLES, 0), t.history().getFirst());
        // Basis points are shown as percentages, so 1250 gives 12.5% and 5 gives 0.05%; history is
        // newest first, so the expected order is reversed.
        for (int bp : new int[] {1250, 10000, 0, 5}) t.recordVillagerPolicy(ACT, bp, 5);
        assertEquals(List.of("0.05%", "0%", "100%", "12.5%"), t.history().subList(0, 4).stream().map(History::details).toList());
        assertEquals(new History(5, VILLAGER_POLICY, ACT, "12.5%", CHRONICLES, 0), t.history().get(3));
    }
}
