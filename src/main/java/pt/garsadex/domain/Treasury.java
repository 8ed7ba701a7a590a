/*
 * Keeps a treasury ledger with per-currency balances, per-player salary claims and tax
 * assessments, per-player activity minutes, a bounded newest-first history and a payroll cycle.
 * Activity is recorded within a period; when a period ends, cycle freezes the players who reached
 * the policy's active minutes into a PendingBatch, and settlePending later pays them by moving the
 * batch's net total from the balance into claims and adding any wallet tax to taxDue. Every public
 * method is synchronized, so all mutable fields are guarded by the instance lock. Snapshot exports
 * the state, and the Snapshot constructor validates it before restoring.
 */
package pt.garsadex.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class Treasury {
    /**
     * Upper bound on retained history entries; append drops the oldest entry beyond this, and a
     * saved snapshot with more is rejected.
     */
    public static final int MAX_HISTORY = 256;

    public enum Currency { EMERALD, CHRONICLES }

    public enum Kind {
        DEPOSIT, CONTRACT_FUNDING, CONTRACT_RETURN, TAX_COLLECTED, PAYROLL_ALLOCATED, SALARY_CLAIM,
        PAYROLL_CANCELLED, POLICY_CHANGED, MANAGER_CHANGED, MARKET_TAX, JUSTICE_INCOME,
        CASINO_TAX, VILLAGER_TAX, VILLAGER_POLICY, ECONOMY_TAX, ECONOMY_POLICY
    }

    public record Activity(String name, int minutes) {
        public Activity { name = text(name, 64); if (minutes < 1) throw new IllegalArgumentException("Activity minutes must be positive"); }
    }
    /**
     * Actor is not null-checked, so system entries such as payroll allocation pass null; details
     * must pass text with a 256-character limit.
     */
    public record History(long time, Kind kind, UUID actor, String details, Currency currency, long amount) {
        public History { Treasury.time(time); Objects.requireNonNull(kind, "History kind"); Objects.requireNonNull(currency, "History currency");
            details = text(details, 256); if (amount < 0) throw new IllegalArgumentException("History amount cannot be negative"); }
    }
    /**
     * Immutable payroll batch frozen when a period closes; eligible maps each paid player to the
     * display name captured at closing time.
     */
    public record PendingBatch(UUID id, long closedAt, Currency currency, long salary, long fixedTax, Map<UUID, String> eligible) {
        public PendingBatch(UUID id, long closedAt, Currency currency, long salary, long fixedTax, Map<UUID, String> eligible) {
            Objects.requireNonNull(id, "Batch ID"); time(closedAt); Objects.requireNonNull(currency, "Batch currency");
            if (salary < 0 || fixedTax < 0) throw new IllegalArgumentException("Batch values cannot be negative");
            Objects.requireNonNull(eligible, "Eligible citizens"); Map<UUID, String> names = new LinkedHashMap<>();
            eligible.forEach((uuid, name) -> names.put(Objects.requireNonNull(uuid, "Citizen UUID"), text(name, 64)));
            // The multiply call discards its result and only proves that net salary times the
            // eligible count fits in a long, so totalNet cannot overflow later.
            eligible = Map.copyOf(names); multiply(Math.max(0, salary - fixedTax), eligible.size());
            this.id = id; this.closedAt = closedAt; this.currency = currency; this.salary = salary; this.fixedTax = fixedTax; this.eligible = eligible;
        }
        /**
         * For salary 100 and fixed tax 30, each player nets 70 and owes no wallet tax; for salary
         * 20 and fixed tax 50, net is 0 and 30 is assessed as wallet tax.
         */
        public long netSalary() { return Math.max(0, salary - fixedTax); }
        public long walletTax() { return Math.max(0, fixedTax - salary); }
        public long totalNet() { return multiply(netSalary(), eligible.size()); }
    }
    /**
     * Carries state without validating it; the Treasury(Snapshot) constructor performs all
     * consistency checks.
     */
    public record Snapshot(Policy policy, Map<Currency, Long> balances, Map<UUID, Map<Currency, Long>> claims,
                           Map<UUID, Map<Currency, Long>> taxDue, Map<UUID, Activity> activity,
                           List<History> history, PendingBatch pending, long periodStartedAt,
                           long nextCycleAt, UUID standaloneManager) {}

    private Policy policy = Policy.DEFAULT;
    private final EnumMap<Currency, Long> balances = new EnumMap<>(Currency.class);
    /**
     * Both per-player maps store only positive amounts, because setAmount removes zero entries and
     * drops players left with no currencies.
     */
    private final Map<UUID, EnumMap<Currency, Long>> claims = new HashMap<>();
    private final Map<UUID, EnumMap<Currency, Long>> taxDue = new HashMap<>();
    private final Map<UUID, Activity> activity = new LinkedHashMap<>();
    private final List<History> history = new ArrayList<>();
    /**
     * Non-null while a closed period awaits settlement; during that time recordActivity ignores
     * new minutes.
     */
    private PendingBatch pending;
    /**
     * A value of -1 in both fields means no period has started yet; the first cycle call starts
     * one.
     */
    private long periodStartedAt = -1, nextCycleAt = -1;
    private UUID standaloneManager;

    public Treasury() {}
    /**
     * Restores state only if it is consistent; on any violation it throws before the object can be
     * used, so callers never see partial state.
     */
    public Treasury(Snapshot saved) {
        Objects.requireNonNull(saved, "Treasury snapshot"); policy = Objects.requireNonNull(saved.policy(), "Policy");
        Objects.requireNonNull(saved.balances(), "Balances").forEach((currency, amount) -> {
            Objects.requireNonNull(currency, "Balance currency"); if (Objects.requireNonNull(amount, "Balance") < 0)
                throw new IllegalArgumentException("Negative balance"); if (amount != 0) balances.put(currency, amount); });
        restoreAmounts(claims, saved.claims()); restoreAmounts(taxDue, saved.taxDue());
        Objects.requireNonNull(saved.activity(), "Activity").forEach((id, record) -> activity.put(Objects.requireNonNull(id, "Active citizen"), Objects.requireNonNull(record, "Activity record")));
        if (Objects.requireNonNull(saved.history(), "History").size() > MAX_HISTORY) throw new IllegalArgumentException("Too much saved history");
        saved.history().forEach(entry -> history.add(Objects.requireNonNull(entry, "History record")));
        periodStartedAt = saved.periodStartedAt(); nextCycleAt = saved.nextCycleAt();
        // Either both fields are unset, or the period has started at a non-negative time with a
        // strictly later deadline.
        if (!((periodStartedAt == -1 && nextCycleAt == -1) || (periodStartedAt >= 0 && nextCycleAt > periodStartedAt))) throw new IllegalArgumentException("Invalid payroll period");
        pending = saved.pending();
        // A frozen batch needs a started period, must close no earlier than the deadline, and
        // requires empty activity, because cycle clears activity when it freezes.
        if (pending != null && (periodStartedAt < 0 || pending.closedAt() < nextCycleAt || !activity.isEmpty()))
            throw new IllegalArgumentException("Invalid frozen payroll batch");
        if (periodStartedAt < 0 && !activity.isEmpty()) throw new IllegalArgumentException("Activity without a period");
        standaloneManager = saved.standaloneManager();
    }

    public synchronized Policy policy() { return policy; }
    public synchronized UUID standaloneManager() { return standaloneManager; }
    public synchronized long periodStartedAt() { return periodStartedAt; }
    public synchronized long nextCycleAt() { return nextCycleAt; }
    public synchronized PendingBatch pendingBatch() { return pending; }
    public synchronized long balance(Currency currency) { return balances.getOrDefault(Objects.requireNonNull(currency), 0L); }
    /**
     * Unlike the internal map, this always lists both currencies, reporting zero for missing ones.
     */
    public synchronized Map<Currency, Long> balances() { return Map.of(Currency.EMERALD, balance(Currency.EMERALD), Currency.CHRONICLES, balance(Currency.CHRONICLES)); }
    public synchronized long claims(UUID player, Currency currency) { return amount(claims, player, currency); }
    public synchronized long taxDue(UUID player, Currency currency) { return amount(taxDue, player, currency); }
    public synchronized Map<UUID, Map<Currency, Long>> claimsSnapshot() { return snapshotAmounts(claims); }
    public synchronized Map<UUID, Map<Currency, Long>> taxDueSnapshot() { return snapshotAmounts(taxDue); }
    public synchronized Map<UUID, Activity> activitySnapshot() { return Map.copyOf(activity); }
    public synchronized List<History> history() { return List.copyOf(history); }

    /**
     * Consistent under the instance lock, since every nested accessor is synchronized and
     * reentrant.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(policy, balances(), claimsSnapshot(), taxDueSnapshot(), activitySnapshot(), history(), pending, periodStartedAt, nextCycleAt, standaloneManager);
    }
    /**
     * Round-trips through the validating constructor, so the copy is subject to the same checks as
     * a restore.
     */
    public synchronized Treasury copy() { return new Treasury(snapshot()); }
    public synchronized void setPolicy(Policy next, UUID actor, long now) {
        Objects.requireNonNull(next, "Policy");
        // The history entry is built before the policy is replaced, so an invalid time or currency
        // throws without changing state.
        History entry = new History(now, Kind.POLICY_CHANGED, actor, "Treasury policy updated", next.currency(), 0L);
        policy = next;
        append(entry);
    }
    public synchronized void setStandaloneManager(UUID manager, UUID actor, long now) {
        History entry = new History(now, Kind.MANAGER_CHANGED, actor,
                manager == null ? "Standalone manager cleared" : "Standalone manager: " + manager, policy.currency(), 0L);
        standaloneManager = manager;
        append(entry);
    }

    public synchronized void addFunds(Currency currency, long amount, Kind kind, UUID actor, String details, long now) {
        if (amount < 0) throw new IllegalArgumentException("Deposit cannot be negative");
        long next = add(balance(currency), amount);
        History entry = new History(now, kind, actor, details, currency, amount);
        // Arguments, overflow and history are still validated for a zero deposit, but no balance
        // change or history entry follows.
        if (amount == 0) return;
        setBalance(currency, next);
        append(entry);
    }
    public synchronized void recordEconomyPolicy(UUID actor, String details, long approvedAt) {
        if (actor == null || details == null || details.length() > 256 || approvedAt < 0)
            throw new IllegalArgumentException("Invalid economic approval");
        append(new History(approvedAt, Kind.ECONOMY_POLICY, actor, details, Currency.CHRONICLES, 0L));
    }
    public synchronized void recordVillagerPolicy(UUID actor, int basisPoints, long approvedAt) {
        Objects.requireNonNull(actor);
        if (basisPoints < 0 || basisPoints > 10_000) throw new IllegalArgumentException("Invalid villager tax");
        // The basis points become a percentage string, for example 1250 gives 12.50, stripped to
        // 12.5%.
        append(new History(approvedAt, Kind.VILLAGER_POLICY, actor,
                BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString()+"%",
                Currency.CHRONICLES, 0));
    }
    public synchronized void removeFunds(Currency currency, long amount, Kind kind, UUID actor, String details, long now) {
        if (amount < 0) throw new IllegalArgumentException("Expense cannot be negative");
        // Rejects any withdrawal larger than the current balance, so balances never go negative.
        if (amount > balance(currency)) throw new IllegalStateException("Insufficient treasury funds");
        History entry = new History(now, kind, actor, details, currency, amount);
        if (amount == 0) return;
        setBalance(currency, balance(currency) - amount); append(entry);
    }

    public synchronized void recordActivity(UUID player, String name, int minutes, long now) {
        Objects.requireNonNull(player, "Player"); name = text(name, 64);
        if (minutes < 1) throw new IllegalArgumentException("Activity increment must be positive");
        // Advancing the cycle first means minutes recorded after a deadline count toward the next
        // period, not the closed one.
        time(now); cycle(now);
        if (pending != null || now < periodStartedAt) return;
        Activity previous = activity.get(player);
        // Accumulates in long and clamps at Integer.MAX_VALUE, so repeated increments saturate
        // instead of wrapping negative.
        int total = (int) Math.min(Integer.MAX_VALUE, (long) minutes + (previous == null ? 0 : previous.minutes()));
        activity.put(player, new Activity(name, total));
    }

    /**
     * Returns true when a period starts, a batch is frozen, or a pending batch settles; returns
     * false when nothing is due or settlement is still blocked.
     */
    public synchronized boolean cycle(long now) {
        time(now);
        // The first call only opens a period; no payroll is computed.
        if (periodStartedAt < 0) { start(now); return true; }
        if (pending != null) return settlePending(now);
        if (now < nextCycleAt) return false;
        Map<UUID, String> eligible = new LinkedHashMap<>();
        // With activeMinutes 60, a player with 75 minutes is eligible and one with 59 is not.
        activity.forEach((id, record) -> { if (record.minutes() >= policy.activeMinutes()) eligible.put(id, record.name()); });
        // Salary and fixed tax are copied from the current policy, so later policy changes do not
        // alter a frozen batch.
        PendingBatch batch = new PendingBatch(UUID.randomUUID(), now, policy.currency(), policy.salary(), policy.effectiveFixedTax(), eligible);
        // Fails early if the next deadline would overflow
        deadline(now);
        // Settlement is tried at once; if the balance cannot cover totalNet, the batch stays
        // pending and later cycle calls retry it.
        pending = batch; activity.clear(); settlePending(now);
        return true;
    }

    public synchronized boolean settlePending(long now) {
        time(now);
        // Settles all or nothing: if funds are short, nothing is paid and false is returned.
        if (pending == null || now < pending.closedAt() || balance(pending.currency()) < pending.totalNet()) return false;
        // New claim and tax totals are computed into temporary maps first, so an overflow throws
        // before any balance or claim changes.
        long nextDeadline = deadline(now); Map<UUID, Long> nextClaims = new HashMap<>(), nextTaxes = new HashMap<>();
        for (UUID player : pending.eligible().keySet()) {
            nextClaims.put(player, add(claims(player, pending.currency()), pending.netSalary()));
            nextTaxes.put(player, add(taxDue(player, pending.currency()), pending.walletTax()));
        }
        History entry = new History(now, Kind.PAYROLL_ALLOCATED, null,
                "Payroll " + pending.id() + ": " + pending.eligible().size() + " eligible; gross "
                + pending.salary() + "; fixed tax " + pending.fixedTax(), pending.currency(), pending.totalNet());
        // The balance drops by the full net total now; takeSalary later reduces only claims, not
        // the balance.
        Currency currency = pending.currency(); setBalance(currency, balance(currency) - pending.totalNet()); nextClaims.forEach((id, amount) -> setAmount(claims, id, currency, amount));
        nextTaxes.forEach((id, amount) -> setAmount(taxDue, id, currency, amount));
        // The next period starts at settlement time, not closing time: a batch closed at 1000 and
        // settled at 5000 with a one-hour period gets a deadline of 3605000.
        pending = null; activity.clear(); periodStartedAt = now; nextCycleAt = nextDeadline;
        append(entry);
        return true;
    }

    /**
     * Discards a due batch without moving funds; the history amount records the net total that was
     * not paid.
     */
    public synchronized void cancelPending(UUID actor, long now) {
        time(now);
        if (pending == null) throw new IllegalStateException("No pending payroll batch");
        if (now < pending.closedAt()) throw new IllegalArgumentException("Cannot cancel a future batch");
        long nextDeadline = deadline(now);
        History entry = new History(now, Kind.PAYROLL_CANCELLED, actor,
                "Cancelled payroll " + pending.id() + ": " + pending.eligible().size() + " eligible", pending.currency(), pending.totalNet());
        pending = null; activity.clear(); periodStartedAt = now; nextCycleAt = nextDeadline;
        append(entry);
    }

    public synchronized void takeSalary(UUID player, Currency currency, long amount, String name, long now) {
        // A withdrawal must be between 1 and the player's outstanding claim.
        if (amount < 1 || amount > claims(player, currency)) throw new IllegalStateException("Insufficient salary claim");
        History entry = new History(now, Kind.SALARY_CLAIM, player, "Salary: " + text(name, 64), currency, amount);
        setAmount(claims, player, currency, claims(player, currency) - amount);
        append(entry);
    }

    public synchronized void settleTax(UUID player, Currency currency, long paid, String name, long now) {
        long due = taxDue(player, currency);
        if (paid < 0 || paid > due) throw new IllegalArgumentException("Tax payment exceeds the pending assessment");
        long next = add(balance(currency), paid);
        // The unpaid remainder is waived: with 30 due and 20 paid, the balance rises by 20,
        // history reports 10 waived, and the assessment is cleared.
        History entry = new History(now, Kind.TAX_COLLECTED, player, "Tax: " + text(name, 64) + "; waived " + (due-paid), currency, paid);
        setAmount(taxDue, player, currency, 0L);
        setBalance(currency, next);
        // When nothing was due, no history entry is written, though the time and name are still
        // validated by the History constructor.
        if (due != 0) append(entry);
    }

    private void start(long now) {
        long next = deadline(now);
        periodStartedAt = now; nextCycleAt = next;
    }
    /**
     * Throws IllegalStateException if adding the policy period to now would overflow.
     */
    private long deadline(long now) { return add(now, policy.periodMillis()); }

    /**
     * Newest entries sit at index 0; the oldest falls off once the list exceeds MAX_HISTORY.
     */
    private void append(History entry) { history.addFirst(entry); if (history.size() > MAX_HISTORY) history.removeLast(); }

    /**
     * Zero balances are removed, so the map only holds non-zero amounts.
     */
    private void setBalance(Currency currency, long amount) { if (amount == 0) balances.remove(currency); else balances.put(currency, amount); }
    private static long amount(Map<UUID, ? extends Map<Currency, Long>> source, UUID player, Currency currency) {
        Objects.requireNonNull(player, "Player"); Objects.requireNonNull(currency, "Currency");
        Map<Currency, Long> amounts = source.get(player); return amounts == null ? 0 : amounts.getOrDefault(currency, 0L);
    }
    /**
     * Zero removes the currency, and the player too once no currencies remain; that keeps every
     * stored amount positive, which restoreAmounts requires.
     */
    private static void setAmount(Map<UUID, EnumMap<Currency, Long>> source, UUID player, Currency currency, long amount) {
        if (amount == 0) { Map<Currency, Long> amounts = source.get(player);
            if (amounts != null) { amounts.remove(currency); if (amounts.isEmpty()) source.remove(player); }
        } else source.computeIfAbsent(player, id -> new EnumMap<>(Currency.class)).put(currency, amount);
    }
    private static Map<UUID, Map<Currency, Long>> snapshotAmounts(Map<UUID, EnumMap<Currency, Long>> source) {
        Map<UUID, Map<Currency, Long>> result = new HashMap<>(); source.forEach((id, amounts) -> result.put(id, Map.copyOf(amounts))); return Map.copyOf(result);
    }
    private static void restoreAmounts(Map<UUID, EnumMap<Currency, Long>> target, Map<UUID, Map<Currency, Long>> source) {
        Objects.requireNonNull(source, "Saved amounts").forEach((id, amounts) -> { Objects.requireNonNull(id, "Recipient");
            Objects.requireNonNull(amounts, "Currency amounts").forEach((currency, amount) -> { Objects.requireNonNull(currency, "Currency");
                // Saved amounts below 1 are rejected because live maps never store zero.
                if (Objects.requireNonNull(amount, "Amount") < 1) throw new IllegalArgumentException("Saved claims and tax assessments must be positive");
                setAmount(target, id, currency, amount); }); });
    }
    private static long add(long a, long b) { try { return Math.addExact(a,b); } catch (ArithmeticException ex) { throw new IllegalStateException("Treasury amount or deadline would overflow", ex); } }
    /**
     * Throws IllegalArgumentException, unlike add, which throws IllegalStateException.
     */
    private static long multiply(long a, int b) { try { return Math.multiplyExact(a,b); } catch (ArithmeticException ex) { throw new IllegalArgumentException("The complete payroll amount exceeds treasury capacity", ex); } }
    private static void time(long now) { if (now < 0) throw new IllegalArgumentException("Invalid treasury time"); }
    private static String text(String value, int limit) {
        Objects.requireNonNull(value, "Text");
        // Rejects null, blank, over-length text, ISO control characters and code point 167.
        if (value.isBlank() || value.length() > limit || value.chars().anyMatch(c -> Character.isISOControl(c) || c == 167))
            throw new IllegalArgumentException("Invalid treasury text");
        return value;
    }
}
