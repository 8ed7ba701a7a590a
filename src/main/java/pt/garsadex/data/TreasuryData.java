/*
 * Keeps the treasury and income ledger in the overworld's saved-data storage under one key,
 * converting between the domain snapshot records and an NBT compound. Before reading any field,
 * loading checks that it is present and has the right tag type. It also rejects duplicates,
 * unknown versions, and records that only newer formats may hold, throwing IllegalStateException
 * rather than guessing. Saving always writes format 6 from a single Treasury snapshot plus the
 * receipt map, and loads of formats 1 to 5 are marked dirty so the next save upgrades them. get is
 * the entry point, and its factory builds an empty instance only when no file exists.
 */
package pt.garsadex.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import pt.garsadex.domain.IncomeLedger;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;
import pt.garsadex.domain.Treasury.Currency;
import pt.garsadex.domain.Treasury.Kind;

public final class TreasuryData extends SavedData {
    /**
     * Also names the file data/crown_ledger.dat that get checks for before creating an empty
     * instance.
     */
    public static final String STORAGE_KEY = "crown_ledger";

    /**
     * load replaces this with a Treasury rebuilt from the stored snapshot; a newly created
     * instance keeps the default-constructed one.
     */
    public Treasury treasury = new Treasury();
    /**
     * Stays default-constructed when loading formats 1 and 2, since those formats carry no
     * receipts.
     */
    public IncomeLedger income = new IncomeLedger();

    public static TreasuryData get(MinecraftServer server) {
        // A missing file only means that no treasury has been created yet. An
        // existing file that failed to load must never be replaced by an empty
        // saved-data instance.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
            // Resolved against the world root so it points at the same file the data storage reads
            // for this key.
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/" + STORAGE_KEY + ".dat");
            // Files.notExists is true only when absence is confirmed, so an unreadable or
            // undeterminable file also reaches the throw instead of being overwritten.
            if (!Files.notExists(file)) {
                throw new IllegalStateException("Cannot read crown_ledger.dat; preserve the file and recover a world backup.");
            }
            return new TreasuryData();
        }, TreasuryData::load), STORAGE_KEY);
    }

    /**
     * Steps run in order: top-level fields, policy, balances, activity, history, pending batch,
     * claims and tax due, then income receipts. Any failed check throws, so no partly loaded
     * instance is ever returned.
     */
    public static TreasuryData load(CompoundTag tag, HolderLookup.Provider provider) {
        // Checked first because getInt on a missing or mistyped key yields 0, which would pass as
        // no version instead of failing.
        type(tag, "version", Tag.TAG_INT);
        int version = tag.getInt("version");
        // Only formats 1 to 6 are accepted; for example a stored 0 or 7 is rejected here.
        if (version != 1 && version != 2 && version != 3 && version != 4
                && version != 5 && version != 6) {
            throw new IllegalStateException("Unsupported Crown Ledger storage version");
        }
        type(tag, "policy", Tag.TAG_COMPOUND);
        type(tag, "periodStartedAt", Tag.TAG_LONG);
        type(tag, "nextCycleAt", Tag.TAG_LONG);
        // The manager is optional, but when the key exists it must hold a valid UUID.
        if (tag.contains("standaloneManager")) uuid(tag, "standaloneManager");
        CompoundTag policyTag = tag.getCompound("policy");
        Policy loadedPolicy = readPolicy(policyTag, version);
        EnumMap<Currency, Long> loadedBalances = new EnumMap<>(Currency.class);
        for (Tag raw : list(tag, "balances")) {
            // The cast cannot fail because list only returns empty lists or lists whose elements
            // are compounds.
            CompoundTag item = (CompoundTag) raw;
            type(item, "currency", Tag.TAG_STRING);
            type(item, "amount", Tag.TAG_LONG);
            // A corrupt save must not silently choose one of two balances for a
            // currency. put(...) would overwrite earlier entries and the result
            // would depend on NBT list order rather than explicit accounting data.
            if (loadedBalances.putIfAbsent(Currency.valueOf(item.getString("currency")), item.getLong("amount")) != null) {
                throw new IllegalStateException("Duplicate treasury balance");
            }
        }
        // Insertion order follows the NBT list, so a later save writes the records back in the
        // same order.
        Map<UUID, Treasury.Activity> loadedActivity = new LinkedHashMap<>();
        for (Tag raw : list(tag, "activity")) {
            CompoundTag item = (CompoundTag) raw;
            uuid(item, "player");
            type(item, "name", Tag.TAG_STRING);
            type(item, "minutes", Tag.TAG_INT);
            if (loadedActivity.putIfAbsent(item.getUUID("player"),
                    new Treasury.Activity(item.getString("name"), item.getInt("minutes"))) != null) {
                throw new IllegalStateException("Duplicate activity record");
            }
        }
        List<Treasury.History> loadedHistory = new ArrayList<>();
        // Unlike balances and activity, history entries are kept in list order and repeats are
        // allowed.
        for (Tag raw : list(tag, "history")) {
            CompoundTag item = (CompoundTag) raw;
            type(item, "time", Tag.TAG_LONG);
            type(item, "amount", Tag.TAG_LONG);
            for (String key : List.of("kind", "details", "currency")) type(item, key, Tag.TAG_STRING);
            // The actor is optional; when it is absent the record gets a null actor, matching
            // save, which omits the key for null.
            if (item.contains("actor")) uuid(item, "actor");
            loadedHistory.add(new Treasury.History(item.getLong("time"), Kind.valueOf(item.getString("kind")),
                    item.hasUUID("actor") ? item.getUUID("actor") : null, item.getString("details"),
                    Currency.valueOf(item.getString("currency")), item.getLong("amount")));
        }
        // Stays null when the tag has no pending key, meaning no frozen payroll batch.
        Treasury.PendingBatch loadedPending = null;
        if (tag.contains("pending")) {
            type(tag, "pending", Tag.TAG_COMPOUND);
            CompoundTag pending = tag.getCompound("pending");
            uuid(pending, "id");
            type(pending, "closedAt", Tag.TAG_LONG);
            type(pending, "currency", Tag.TAG_STRING);
            type(pending, "salary", Tag.TAG_LONG);
            type(pending, "fixedTax", Tag.TAG_LONG);
            // Recipients keep their stored order, and a player may appear at most once.
            LinkedHashMap<UUID, String> eligible = new LinkedHashMap<>();
            for (Tag raw : list(pending, "eligible")) {
                CompoundTag item = (CompoundTag) raw;
                uuid(item, "player");
                type(item, "name", Tag.TAG_STRING);
                if (eligible.putIfAbsent(item.getUUID("player"), item.getString("name")) != null) {
                    throw new IllegalStateException("Duplicate frozen payroll recipient");
                }
            }
            loadedPending = new Treasury.PendingBatch(pending.getUUID("id"), pending.getLong("closedAt"),
                    Currency.valueOf(pending.getString("currency")), pending.getLong("salary"),
                    pending.getLong("fixedTax"), eligible);
        }
        TreasuryData data = new TreasuryData();
        // Claims and tax due share one per-player, per-currency layout. A missing manager key
        // becomes null.
        data.treasury = new Treasury(new Treasury.Snapshot(loadedPolicy,
                loadedBalances, readAmounts(tag, "claims"), readAmounts(tag, "taxDue"), loadedActivity,
                loadedHistory, loadedPending, tag.getLong("periodStartedAt"),
                tag.getLong("nextCycleAt"), tag.hasUUID("standaloneManager") ? tag.getUUID("standaloneManager") : null));
        // Receipts exist only from format 3; older files must not carry them, which is checked in
        // the else branch.
        if (version >= 3) {
            LinkedHashMap<UUID, IncomeLedger.Receipt> receipts = new LinkedHashMap<>();
            for (Tag raw : list(tag, "incomeReceipts")) {
                CompoundTag item = (CompoundTag) raw;
                // Requires exactly these five keys, so an extra or missing field fails before the
                // per-field type checks.
                if (!item.getAllKeys().equals(Set.of("id", "currency", "amount", "payer", "memo"))) {
                    throw new IllegalStateException("Unknown income receipt field");
                }
                uuid(item, "id");
                uuid(item, "payer");
                type(item, "currency", Tag.TAG_STRING);
                type(item, "amount", Tag.TAG_LONG);
                type(item, "memo", Tag.TAG_STRING);
                // Gated by version: a memo that validEconomicPolicy accepts needs format 6, and a
                // zero amount needs format 5. For example, a format 4 file with a zero-amount
                // receipt throws at the second check.
                if (version < 6
                        && IncomeLedger.validEconomicPolicy(item.getString("memo"))) {
                    throw new IllegalStateException("Economic audit receipts require format 6");
                }
                if (version < 5 && item.getLong("amount") == 0L)
                    throw new IllegalStateException("Fiscal audit receipts require treasury format 5");
                IncomeLedger.Receipt receipt = new IncomeLedger.Receipt(item.getUUID("id"),
                        Currency.valueOf(item.getString("currency")), item.getLong("amount"),
                        item.getUUID("payer"), item.getString("memo"));
                // Size is checked after inserting, so the list fails on the entry that makes the
                // map one larger than MAX_RECEIPTS.
                if (receipts.putIfAbsent(receipt.id(), receipt) != null || receipts.size() > IncomeLedger.MAX_RECEIPTS) {
                    throw new IllegalStateException("Duplicate or excessive income receipts");
                }
            }
            data.income = new IncomeLedger(receipts);
        } else if (tag.contains("incomeReceipts")) {
            throw new IllegalStateException("Income receipts cannot be loaded as an older treasury format");
        }
        // Older formats are marked dirty so the next save rewrites them in the
        // current format.
        if (version < 6) data.setDirty();
        return data;
    }

    /**
     * Every treasury field comes from one snapshot, so the written balances, claims, history and
     * pending batch describe the same moment.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        Treasury.Snapshot snapshot = treasury.snapshot();
        // The version is always 6, matching the newest format load accepts, and the receipt list
        // is always written, even when empty.
        tag.putInt("version", 6);
        ListTag incomeReceipts = new ListTag();
        income.receipts().values().forEach(receipt -> {
            CompoundTag item = new CompoundTag();
            item.putUUID("id", receipt.id()); item.putString("currency", receipt.currency().name());
            item.putLong("amount", receipt.amount()); item.putUUID("payer", receipt.payer());
            item.putString("memo", receipt.memo()); incomeReceipts.add(item);
        });
        tag.put("incomeReceipts", incomeReceipts);
        tag.put("policy", writePolicy(snapshot.policy()));
        tag.putLong("periodStartedAt", snapshot.periodStartedAt());
        tag.putLong("nextCycleAt", snapshot.nextCycleAt());
        // Removing the key rather than just skipping it keeps a null manager absent even if the
        // passed tag already holds one.
        if (snapshot.standaloneManager() == null) tag.remove("standaloneManager");
        else tag.putUUID("standaloneManager", snapshot.standaloneManager());

        ListTag balances = new ListTag();
        snapshot.balances().forEach((currency, amount) -> {
            CompoundTag item = new CompoundTag();
            item.putString("currency", currency.name());
            item.putLong("amount", amount);
            balances.add(item);
        });
        tag.put("balances", balances);
        // Written as flat lists that readAmounts rebuilds into per-player maps.
        tag.put("claims", writeAmounts(snapshot.claims()));
        tag.put("taxDue", writeAmounts(snapshot.taxDue()));

        ListTag activity = new ListTag();
        snapshot.activity().forEach((player, record) -> {
            CompoundTag item = new CompoundTag();
            item.putUUID("player", player);
            item.putString("name", record.name());
            item.putInt("minutes", record.minutes());
            activity.add(item);
        });
        tag.put("activity", activity);

        ListTag history = new ListTag();
        snapshot.history().forEach(record -> {
            CompoundTag item = new CompoundTag();
            item.putLong("time", record.time());
            item.putString("kind", record.kind().name());
            // The actor key is left out for null so load's hasUUID check restores null.
            if (record.actor() != null) item.putUUID("actor", record.actor());
            item.putString("details", record.details());
            item.putString("currency", record.currency().name());
            item.putLong("amount", record.amount());
            history.add(item);
        });
        tag.put("history", history);

        // Same removal pattern as the manager: without a pending batch the key must be absent,
        // since load treats its presence as a batch to validate.
        if (snapshot.pending() == null) tag.remove("pending");
        else {
            Treasury.PendingBatch pending = snapshot.pending();
            CompoundTag pendingTag = new CompoundTag();
            pendingTag.putUUID("id", pending.id());
            pendingTag.putLong("closedAt", pending.closedAt());
            pendingTag.putString("currency", pending.currency().name());
            pendingTag.putLong("salary", pending.salary());
            pendingTag.putLong("fixedTax", pending.fixedTax());
            ListTag eligible = new ListTag();
            pending.eligible().forEach((player, name) -> {
                CompoundTag item = new CompoundTag();
                item.putUUID("player", player);
                item.putString("name", name);
                eligible.add(item);
            });
            pendingTag.put("eligible", eligible);
            tag.put("pending", pendingTag);
        }
        return tag;
    }

    /**
     * Files older than format 4 may carry casinoTaxBasisPoints only as zero; for example a format
     * 3 policy with 250 throws. Market tax is required from format 2 and casino tax from format 4,
     * and earlier formats load them as 0. So a format 1 policy yields 0 for both.
     */
    private static Policy readPolicy(CompoundTag root, int version) {
        if (version < 4 && root.contains("casinoTaxBasisPoints")) {
            type(root, "casinoTaxBasisPoints", Tag.TAG_INT);
            if (root.getInt("casinoTaxBasisPoints") != 0)
                throw new IllegalStateException("Casino taxation cannot be loaded as an older policy format");
        }
        for (String key : List.of("minimumReputation", "taxBasisPoints", "periodHours",
                "activeMinutes", "reputationPerPublicContract", "dailyReputationLimit")) type(root, key, Tag.TAG_INT);
        for (String key : List.of("fixedTax", "salary")) type(root, key, Tag.TAG_LONG);
        for (String key : List.of("taxMode", "currency")) type(root, key, Tag.TAG_STRING);
        if (version >= 2) type(root, "marketTaxBasisPoints", Tag.TAG_INT);
        if (version >= 4) type(root, "casinoTaxBasisPoints", Tag.TAG_INT);
        return new Policy(root.getInt("minimumReputation"), Policy.TaxMode.valueOf(root.getString("taxMode")),
                root.getInt("taxBasisPoints"), root.getLong("fixedTax"), root.getLong("salary"),
                root.getInt("periodHours"), root.getInt("activeMinutes"),
                Currency.valueOf(root.getString("currency")), root.getInt("reputationPerPublicContract"),
                root.getInt("dailyReputationLimit"), version >= 2 ? root.getInt("marketTaxBasisPoints") : 0,
                version >= 4 ? root.getInt("casinoTaxBasisPoints") : 0);
    }

    /**
     * Always writes the market and casino fields, which format 6 loads require.
     */
    private static CompoundTag writePolicy(Policy policy) {
        CompoundTag root = new CompoundTag();
        root.putInt("minimumReputation", policy.minimumReputation());
        root.putString("taxMode", policy.taxMode().name());
        root.putInt("taxBasisPoints", policy.taxBasisPoints());
        root.putLong("fixedTax", policy.fixedTax());
        root.putLong("salary", policy.salary());
        root.putInt("periodHours", policy.periodHours());
        root.putInt("activeMinutes", policy.activeMinutes());
        root.putString("currency", policy.currency().name());
        root.putInt("reputationPerPublicContract", policy.reputationPerPublicContract());
        root.putInt("dailyReputationLimit", policy.dailyReputationLimit());
        root.putInt("marketTaxBasisPoints", policy.marketTaxBasisPoints());
        root.putInt("casinoTaxBasisPoints", policy.casinoTaxBasisPoints());
        return root;
    }

    /**
     * Each list entry holds one player, currency and amount, and a player may have several entries
     * in different currencies. Two entries for the same player and currency throw, naming the list
     * key in the message, instead of letting the later one win.
     */
    private static Map<UUID, Map<Currency, Long>> readAmounts(
            CompoundTag root, String key) {
        Map<UUID, Map<Currency, Long>> loaded = new LinkedHashMap<>();
        for (Tag raw : list(root, key)) {
            CompoundTag item = (CompoundTag) raw;
            uuid(item, "player");
            type(item, "currency", Tag.TAG_STRING);
            type(item, "amount", Tag.TAG_LONG);
            // Per-player maps are created on first sight of a player and keep the order in which
            // players first appear.
            Map<Currency, Long> amounts = loaded.computeIfAbsent(item.getUUID("player"),
                    ignored -> new EnumMap<>(Currency.class));
            if (amounts.putIfAbsent(Currency.valueOf(item.getString("currency")),
                    item.getLong("amount")) != null) {
                throw new IllegalStateException("Duplicate treasury amount in " + key);
            }
        }
        return loaded;
    }

    /**
     * Writes one entry per player and currency pair, so a player whose inner map is empty writes
     * nothing and is absent after reload.
     */
    private static ListTag writeAmounts(Map<UUID, Map<Currency, Long>> source) {
        ListTag list = new ListTag();
        source.forEach((player, amounts) -> amounts.forEach((currency, amount) -> {
            CompoundTag item = new CompoundTag();
            item.putUUID("player", player); item.putString("currency", currency.name());
            item.putLong("amount", amount); list.add(item);
        }));
        return list;
    }

    private static ListTag list(CompoundTag root, String key) {
        // Fails when the key is missing or not a list. An empty list is accepted whatever element
        // type it reports; otherwise its elements must be compounds, which is what lets callers
        // cast each element.
        if (!(root.get(key) instanceof ListTag list) || !(list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND)) {
            throw new IllegalStateException("Invalid treasury list: " + key);
        }
        return list;
    }

    private static void type(CompoundTag root, String key, int type) {
        // The type must match exactly, so a value stored as a different numeric tag, such as an
        // int where a long is expected, is rejected.
        if (!root.contains(key, type)) throw new IllegalStateException("Invalid or missing treasury field: " + key);
    }

    private static void uuid(CompoundTag root, String key) {
        // hasUUID checks for the form that putUUID writes, so a UUID stored any other way fails
        // here before getUUID is called.
        if (!root.hasUUID(key)) throw new IllegalStateException("Invalid treasury UUID: " + key);
    }
}
