/*
 * Shows a client-side treasury panel built from JSON snapshots sent by the server, and sends the
 * player's actions back as named requests with JSON bodies. `receive` parses each incoming message
 * on the client thread, then either opens a new screen, closes the current one, or hands the
 * snapshot to `accept` on the open screen. The layout is rebuilt by `init` for the selected tab,
 * and text typed into fields is copied into `values` before every rebuild so it survives the
 * switch. `send` allows only one request at a time: `waiting` stays set until a reply arrives or
 * `tick` gives up after five seconds, and most buttons are inactive while it is set. `tick` also
 * asks for a fresh snapshot every 100 ticks on tabs that have no input fields.
 */
package pt.garsadex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pt.garsadex.network.Net;

public final class TreasuryScreen extends Screen {
    private static final int INK = 0xFF36291F;
    private static final int MUTED = 0xFF756249;
    private static final int GOLD = 0xFFAE8542;
    private static final int PAPER = 0xFFE9D7AE;
    private static final int LIGHT = 0xFFF6E9CB;
    private static final int GREEN = 0xFF315E47;
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Last snapshot received from the server; every displayed number, list and flag is read from
     * it on demand, so replacing it in `accept` and rebuilding is enough to refresh the panel.
     */
    private JsonObject state;
    private String tab = "overview";
    /**
     * Holds either a translation key or a message from the server; `render` passes it through
     * `Component.translatable`, so a plain message with no matching key is shown as written.
     */
    private String notice = "";
    /**
     * Action name of the outstanding request; `accept` checks it to tell that a successful reply
     * answers a policy save.
     */
    private String pending = "";
    /**
     * `taxMode` and `editingCurrency` are the policy editor's unsaved choices; `loadPolicy` resets
     * both from the snapshot.
     */
    private String taxMode = "PERCENTAGE";
    private String donationCurrency;
    private String editingCurrency = "EMERALD";
    /**
     * Where requests go, as an action name plus a JSON body; every request built on this screen
     * passes through `send` to reach it.
     */
    private BiConsumer<String, JsonObject> requestSender = Net::send;
    private boolean waiting;
    private boolean publicForm;
    private long sentAt;
    /**
     * `x`, `y`, `w` and `h` describe the panel rectangle, and `top` is where tab content starts.
     * `page` is the list page, `policyPage` is the policy sub-page (0 or 1), and `ticks` counts
     * ticks since the last request.
     */
    private int x, y, w, h, top, page, policyPage, ticks;
    /**
     * `values` keeps field text by key across rebuilds, because `init` clears `fields` and creates
     * new `EditBox` widgets each time.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, EditBox> fields = new LinkedHashMap<>();

    /**
     * Built only by `receive`, which calls it when no treasury screen is open. The donation
     * currency starts as the snapshot's active currency, and any server message becomes the first
     * notice.
     */
    private TreasuryScreen(JsonObject state) {
        super(tr("title"));
        this.state = state;
        this.donationCurrency = activeCurrency();
        this.notice = str(state, "message", "");
    }

    /**
     * Parses on the calling thread and schedules the screen change on the client thread with
     * `execute`. Malformed JSON, or JSON that is not an object, is dropped without changing
     * anything. A null or blank string becomes an empty object, which closes the screen.
     */
    public static void receive(String json) {
        JsonObject next;
        try {
            next = json == null || json.isBlank() ? new JsonObject()
                    : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // Closes the screen on an empty snapshot, on `close: true`, or when `valid` is present
            // and false. If no treasury screen is open, these cases open nothing.
            if (next.size() == 0 || bool(next, "close")
                    || (next.has("valid") && !bool(next, "valid"))) {
                if (minecraft.screen instanceof TreasuryScreen) minecraft.setScreen(null);
                return;
            }
            if (minecraft.screen instanceof TreasuryScreen current) current.accept(next);
            else minecraft.setScreen(new TreasuryScreen(next));
        });
    }

    /**
     * Merges a server reply into an open screen. Order matters here: field text is captured and
     * the focused field's key is noted before the rebuild destroys the widgets, and the
     * policy-save check reads `pending` before it is cleared.
     */
    private void accept(JsonObject response) {
        capture();
        boolean wasWaiting = waiting;
        String focused = "";
        for (var entry : fields.entrySet()) if (entry.getValue().isFocused()) focused = entry.getKey();
        boolean savedPolicy = "policy".equals(pending) && bool(response, "success");
        state = response;
        // If Chronicles stopped being available while it was the chosen donation currency, falls
        // back to emeralds. The amount is also reset, because it was typed in the other currency's
        // units.
        if (!chroniclesLoaded() && "CHRONICLES".equals(donationCurrency)) {
            donationCurrency = "EMERALD";
            value("donation", "0");
        }
        waiting = false;
        pending = "";
        String serverMessage = str(response, "message", "");
        // A reply without a message clears the waiting notice only when it answers this screen's
        // request; an unprompted snapshot leaves the current notice in place.
        if (!serverMessage.isBlank()) notice = serverMessage;
        else if (wasWaiting) notice = "";
        // A player who lost manager rights is moved off the manager-only tabs.
        if (!manager() && ("policy".equals(tab) || "contracts".equals(tab))) tab = "overview";
        // After a successful save, the editor is reloaded from the returned policy so the fields
        // show what the server stored.
        if (savedPolicy) loadPolicy();
        rebuildWidgets();
        // Restores keyboard focus to the field with the same key, since the rebuild created new
        // widgets.
        if (fields.containsKey(focused)) setFocused(fields.get(focused));
    }

    /**
     * Every screen string lives under the `gui.kingdomtreasury.` translation prefix.
     */
    private static Component tr(String key, Object... arguments) {
        return Component.translatable("gui.kingdomtreasury." + key, arguments);
    }

    private String text(String key, Object... arguments) {
        return tr(key, arguments).getString();
    }

    /**
     * Returns the fallback when the key is missing, JSON null, or not convertible to a string (for
     * example, an object). Any exception thrown by the conversion is caught.
     */
    private static String str(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
        } catch (RuntimeException malformed) {
            return fallback;
        }
    }

    /**
     * Missing or non-numeric values read as 0, so amounts and dates degrade to zero or "not
     * scheduled" rather than failing the render.
     */
    private static long number(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : 0L;
        } catch (RuntimeException malformed) {
            return 0L;
        }
    }

    /**
     * Missing values, and values that cannot be read as booleans, count as false.
     */
    private static boolean bool(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).getAsBoolean();
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /**
     * Returns a fresh empty object when the key is missing or not an object, so callers can chain
     * lookups without null checks.
     */
    private static JsonObject object(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Same as above for arrays in the snapshot; a missing list behaves as empty.
     */
    private JsonArray entries(String key) {
        return state.has(key) && state.get(key).isJsonArray() ? state.getAsJsonArray(key) : new JsonArray();
    }

    private boolean manager() {
        return bool(state, "manager");
    }

    private String currency() {
        return str(state, "currency", "EMERALD");
    }

    private boolean chroniclesLoaded() {
        return bool(state, "chroniclesLoaded");
    }

    /**
     * Chronicles counts only when the snapshot says it is loaded and its `activeCurrency` (which
     * defaults to the treasury `currency`) names it; in every other case, emeralds.
     */
    private String activeCurrency() {
        return chroniclesLoaded() && "CHRONICLES".equals(str(state, "activeCurrency", currency()))
                ? "CHRONICLES" : "EMERALD";
    }

    private String contractCurrency() {
        return str(state, "contractCurrency", activeCurrency());
    }

    private String currencyKey(String currency) {
        return "CHRONICLES".equals(currency) ? "currency_chronicles" : "currency_emerald";
    }

    /**
     * Looks up the wallet entry named by the chosen donation currency. A missing entry reads as 0;
     * a negative value is shown as an unavailable wallet.
     */
    private long donationBalance() {
        return number(object(state, "wallets"), donationCurrency);
    }

    private JsonObject policy() {
        return object(state, "policy");
    }

    /**
     * Chronicles amounts are stored in cents and shown with two decimals, so 1250 prints as "12.50
     * €". Emerald amounts are whole numbers inserted into a translated template.
     */
    private String money(long amount, String currency) {
        return "CHRONICLES".equals(currency)
                ? BigDecimal.valueOf(amount, 2).toPlainString() + " €"
                : text("emerald_amount", amount);
    }

    private String money(long amount) {
        return money(amount, currency());
    }

    /**
     * Converts basis points to a percent string without trailing zeros: 1250 gives "12.5", and
     * 1000 gives "10".
     */
    private String percent(long basisPoints) {
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Zero or negative timestamps mean nothing is scheduled. Other values are epoch milliseconds,
     * formatted in the system time zone.
     */
    private String date(long value) {
        return value <= 0L ? text("not_scheduled") : DATE.format(Instant.ofEpochMilli(value));
    }

    /**
     * Copies every live field into `values`; it must run before anything calls `rebuildWidgets`,
     * or the typed text is lost.
     */
    private void capture() {
        fields.forEach((key, field) -> values.put(key, field.getValue()));
    }

    /**
     * Writes to the saved value and to the live field, if one exists, so the change shows up both
     * now and after the next rebuild.
     */
    private void value(String key, String value) {
        values.put(key, value);
        if (fields.containsKey(key)) fields.get(key).setValue(value);
    }

    /**
     * Rebuilds the layout for the current tab. The panel is at most 650 by 422 and keeps an
     * 8-pixel margin on small windows, so a window 600 wide gives `w` = 584.
     */
    @Override
    protected void init() {
        capture();
        fields.clear();
        w = Math.min(650, width - 16);
        h = Math.min(422, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        String[] primary = {"overview", "contribute", "history"};
        // Three tabs share the width minus margins and gaps; with `w` = 650, each is 207 wide.
        int tabW = (w - 28) / 3;
        for (int i = 0; i < primary.length; i++) {
            String target = primary[i];
            button(x + 10 + i * (tabW + 4), y + 32, tabW, target, () -> select(target)).active =
                    !tab.equals(target) && !waiting;
        }
        top = y + 62;
        // Managers get a second row for policy and contracts, which pushes the content down from
        // `y`+62 to `y`+86.
        if (manager()) {
            int half = (w - 24) / 2;
            button(x + 10, y + 56, half, "policy", () -> select("policy")).active = !tab.equals("policy") && !waiting;
            button(x + 14 + half, y + 56, half, "contracts", () -> select("contracts")).active =
                    !tab.equals("contracts") && !waiting;
            top = y + 86;
        }
        switch (tab) {
            case "contribute" -> initContribute();
            case "policy" -> initPolicy();
            case "contracts" -> initContracts();
            // The history tab has only paging buttons; its rows are drawn in `renderHistory` with
            // the same 30-pixel row height.
            case "history" -> initPagination(entries("history").size(), 30);
            default -> initOverview();
        }
    }

    /**
     * Switching tabs resets paging and the notice. Opening policy reloads the editor from the
     * snapshot, which discards any unsaved edits from an earlier visit.
     */
    private void select(String target) {
        capture();
        tab = target;
        page = 0;
        notice = "";
        if (target.equals("policy")) loadPolicy();
        rebuildWidgets();
    }

    private void initOverview() {
        button(x + 12, y + h - 35, 83, "refresh", () -> send("snapshot", new JsonObject()));
        // Cancelling payroll is offered only to managers, and only while the snapshot reports a
        // pending payroll.
        if (manager() && bool(state, "pendingPayroll")) {
            PaperButton cancel = button(x + w - 157, y + h - 35, 145, "cancel_payroll",
                    () -> send("cancelPayroll", new JsonObject()));
            cancel.active = !waiting;
            cancel.setTooltip(Tooltip.create(tr("cancel_payroll_hint")));
        }
    }

    private void initContribute() {
        int half = (w - 34) / 2;
        // Toggles between emeralds and Chronicles. The amount resets to 0 because the units
        // differ: whole emeralds against two-decimal Chronicles.
        PaperButton currency = button(x + 12, top + 23, half, currencyKey(donationCurrency), () -> {
            if (!chroniclesLoaded()) return;
            capture();
            donationCurrency = "EMERALD".equals(donationCurrency) ? "CHRONICLES" : "EMERALD";
            value("donation", "0");
            rebuildWidgets();
        });
        currency.active = !waiting && chroniclesLoaded();
        currency.setTooltip(Tooltip.create(tr(chroniclesLoaded() ? "donation_currency_hint" : "currency_unavailable")));
        field("donation", x + 22 + half, top + 23, half, "donation_amount", "10", false);
        PaperButton donate = button(x + 12, top + 51, w - 24, "donate", this::donate);
        // A negative wallet balance marks the wallet as unavailable and disables donating.
        donate.active = !waiting && donationBalance() >= 0L && (!"CHRONICLES".equals(donationCurrency) || chroniclesLoaded());
        donate.setTooltip(Tooltip.create(tr("donation_hint")));
        // Claim buttons sit 132 below the content top, or higher when the panel is short, leaving
        // at least 59 pixels for the bottom row.
        int claimY = Math.min(top + 132, y + h - 59);
        PaperButton emeralds = button(x + 12, claimY, half, "claim_emeralds", () -> claim("EMERALD"));
        emeralds.active = !waiting && number(object(state, "credits"), "EMERALD") > 0L;
        emeralds.setTooltip(Tooltip.create(tr("credit_hint",
                money(number(object(state, "credits"), "EMERALD"), "EMERALD"))));
        PaperButton coins = button(x + 22 + half, claimY, half, "claim_coins", () -> claim("CHRONICLES"));
        coins.active = !waiting && chroniclesLoaded()
                && number(object(state, "credits"), "CHRONICLES") > 0L;
        coins.setTooltip(Tooltip.create(tr(chroniclesLoaded() ? "credit_hint" : "credit_unavailable",
                money(number(object(state, "credits"), "CHRONICLES"), "CHRONICLES"))));
        button(x + 12, y + h - 35, 83, "refresh", () -> send("snapshot", new JsonObject()));
    }

    /**
     * Claims the credit held in one currency; the server decides how much is paid out.
     */
    private void claim(String currency) {
        JsonObject request = new JsonObject();
        request.addProperty("currency", currency);
        send("claim", request);
    }

    /**
     * Validates before sending. Unavailable Chronicles, a blank or unparsable amount, more than
     * two decimals, an amount too large for a long, or an amount of 0 or less all end in the
     * invalid-amount notice, and nothing is sent.
     */
    private void donate() {
        capture();
        try {
            if ("CHRONICLES".equals(donationCurrency) && !chroniclesLoaded())
                throw new IllegalArgumentException();
            long amount = amount(values.get("donation"), donationCurrency);
            if (amount <= 0L) throw new IllegalArgumentException();
            JsonObject request = new JsonObject();
            request.addProperty("amount", amount);
            request.addProperty("currency", donationCurrency);
            send("donate", request);
        } catch (RuntimeException invalid) {
            notice = "gui.kingdomtreasury.invalid_amount";
        }
    }

    /**
     * Fills the editor from the snapshot's policy. Rates are shown as percents, money is shown in
     * the policy currency's entry format, and the rest are shown as whole numbers.
     */
    private void loadPolicy() {
        JsonObject policy = policy();
        editingCurrency = str(policy, "currency", currency());
        taxMode = str(policy, "taxMode", "PERCENTAGE");
        value("taxPercent", percent(number(policy, "taxBasisPoints")));
        value("marketTaxPercent", percent(number(policy, "marketTaxBasisPoints")));
        value("casinoTaxPercent", percent(number(policy, "casinoTaxBasisPoints")));
        for (String k : new String[] {"fixedTax", "salary"})
            value(k, plainMoney(number(policy, k), editingCurrency));
        for (String k : new String[] {"periodHours", "activeMinutes", "minimumReputation", "reputationReward", "dailyReputationLimit"})
            value(k, Long.toString(number(policy, k)));
    }

    private void initPolicy() {
        int half = (w - 34) / 2, right = x + 22 + half;
        // Page 0 holds the tax and salary settings; page 1 holds the participation limits and the
        // fiscal currency.
        if (policyPage == 0) {
            PaperButton modeButton = button(x + 12, top + 11, half,
                    "PERCENTAGE".equals(taxMode) ? "mode_percentage" : "mode_fixed", () -> {
                        capture();
                        taxMode = "PERCENTAGE".equals(taxMode) ? "FIXED" : "PERCENTAGE";
                        rebuildWidgets();
                    });
            modeButton.setTooltip(Tooltip.create(tr("mode_hint")));
            // Only the rate that matches the tax mode can be edited; the other field stays visible
            // but inactive.
            field("taxPercent", right, top + 11, half, "tax_percent", "0", false).active =
                    "PERCENTAGE".equals(taxMode);
            field("fixedTax", x + 12, top + 43, half, "fixed_tax", "0", false).active =
                    "FIXED".equals(taxMode);
            field("salary", right, top + 43, half, "salary", "0", false);
            field("marketTaxPercent", x + 12, top + 75, half, "market_tax_percent", "0", false);
            field("casinoTaxPercent", right, top + 75, half, "casino_tax_percent", "0", false);
        } else {
            field("periodHours", x + 12, top + 11, half, "period_hours", "168", true);
            field("activeMinutes", right, top + 11, half, "active_minutes", "30", true);
            field("minimumReputation", x + 12, top + 43, half, "minimum_reputation", "0", true);
            field("reputationReward", right, top + 43, half, "reputation_reward", "1", true);
            field("dailyReputationLimit", x + 12, top + 75, half, "daily_limit", "3", true);
            // Switching to Chronicles is refused while it is not loaded. The money fields reset to
            // 0 because they were typed in the other currency's units.
            PaperButton policyCurrency = button(right, top + 75, half, currencyKey(editingCurrency), () -> {
                        if ("EMERALD".equals(editingCurrency) && !chroniclesLoaded()) return;
                        capture();
                        editingCurrency = "EMERALD".equals(editingCurrency) ? "CHRONICLES" : "EMERALD";
                        value("fixedTax", "0");
                        value("salary", "0");
                        rebuildWidgets();
                    });
            // While Chronicles is unavailable but still selected, the button stays active so the
            // manager can switch back to emeralds.
            policyCurrency.active = !waiting && (chroniclesLoaded() || "CHRONICLES".equals(editingCurrency));
            policyCurrency.setTooltip(Tooltip.create(tr(policyCurrency.active ? "policy_currency_hint" : "currency_unavailable")));
        }
        button(x + 12, y + h - 35, 104, policyPage == 0 ? "participation_page" : "economy_page", () -> {
            capture();
            // Flips between pages 0 and 1; typed values are captured first so both pages' text
            // survives.
            policyPage = 1 - policyPage;
            rebuildWidgets();
        });
        PaperButton save = button(x + w - 132, y + h - 35, 120, "save_policy", this::savePolicy);
        save.active = !waiting && (!"CHRONICLES".equals(editingCurrency) || chroniclesLoaded());
        save.setTooltip(Tooltip.create(tr("policy_hint")));
    }

    /**
     * Builds the whole policy request, and any failed check stops it with the invalid-policy
     * notice. Each rate is converted from a percent to whole basis points ("12.5" gives 1250,
     * "12.345" fails) and must be between 0 and 10,000. The shared rate is checked even in fixed
     * mode.
     */
    private void savePolicy() {
        capture();
        try {
            if ("CHRONICLES".equals(editingCurrency) && !chroniclesLoaded())
                throw new IllegalArgumentException();
            JsonObject request = new JsonObject();
            long sharedBps = new BigDecimal(values.get("taxPercent").replace(',', '.'))
                    .movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
            if (sharedBps < 0L || sharedBps > 10_000L) throw new IllegalArgumentException();
            long marketBps = new BigDecimal(values.get("marketTaxPercent").replace(',', '.'))
                    .movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
            if (marketBps < 0L || marketBps > 10_000L) throw new IllegalArgumentException();
            request.addProperty("marketTaxBasisPoints", marketBps);
            long casinoBps = new BigDecimal(values.get("casinoTaxPercent").replace(',', '.'))
                    .movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
            if (casinoBps < 0L || casinoBps > 10_000L) throw new IllegalArgumentException();
            request.addProperty("casinoTaxBasisPoints", casinoBps);
            request.addProperty("taxMode", taxMode);
            request.addProperty("taxBasisPoints", sharedBps);
            request.addProperty("currency", editingCurrency);
            // Fixed tax and salary are parsed in the editing currency's units, so "3.5" in
            // Chronicles is sent as 350.
            request.addProperty("fixedTax", nonnegativeAmount("fixedTax"));
            request.addProperty("salary", nonnegativeAmount("salary"));
            // `periodHours` must be between 1 and 720, and `activeMinutes` between 1 and 1,440.
            // The three reputation settings must each be between 0 and 100.
            addRange(request, "periodHours", 1, 720);
            addRange(request, "activeMinutes", 1, 1_440);
            addRange(request, "minimumReputation", 0, 100);
            addRange(request, "reputationReward", 0, 100);
            addRange(request, "dailyReputationLimit", 0, 100);
            send("policy", request);
        } catch (RuntimeException invalid) {
            notice = "gui.kingdomtreasury.invalid_policy";
        }
    }

    /**
     * An empty or non-numeric value throws `NumberFormatException`, which the caller turns into
     * the invalid-policy notice.
     */
    private void addRange(JsonObject request, String key, int min, int max) {
        long value = Long.parseLong(values.get(key));
        if (value < min || value > max) throw new IllegalArgumentException();
        request.addProperty(key, value);
    }

    private long nonnegativeAmount(String key) {
        long value = amount(values.get(key), editingCurrency);
        if (value < 0L) throw new IllegalArgumentException();
        return value;
    }

    private static String plainMoney(long amount, String currency) {
        return "CHRONICLES".equals(currency)
                ? BigDecimal.valueOf(amount, 2).toPlainString()
                : Long.toString(amount);
    }

    // Chronicles amounts are entered with two decimals and stored in cents.
    private static long amount(String input, String currency) {
        // A comma is treated as a decimal point. "12,5" in Chronicles becomes 1250. For emeralds,
        // "1.5" throws because rounding to a whole number is not allowed. Values beyond the long
        // range throw from `longValueExact`.
        BigDecimal value = new BigDecimal(input.replace(',', '.'));
        return ("CHRONICLES".equals(currency) ? value.movePointRight(2) : value)
                .setScale(0, RoundingMode.UNNECESSARY).longValueExact();
    }

    private void initContracts() {
        // The contracts tab shows either the publishing form or the list of existing contracts,
        // with cancel buttons on that list.
        if (publicForm) {
            int half = (w - 34) / 2;
            field("contractTitle", x + 12, top + 11, w - 24, "contract_title", "", false)
                    .setMaxLength(64);
            field("contractItem", x + 12, top + 43, w - 24, "contract_item", "minecraft:oak_log", false)
                    .setMaxLength(128);
            field("contractQuantity", x + 12, top + 75, half, "contract_quantity", "64", true);
            field("contractReward", x + 22 + half, top + 75, half, "contract_reward", "20", false);
            button(x + 12, y + h - 35, 83, "back", () -> {
                capture();
                publicForm = false;
                rebuildWidgets();
            });
            PaperButton publish = button(x + w - 152, y + h - 35, 140, "publish", this::publish);
            publish.active = !waiting;
        } else {
            button(x + 12, top, (w - 28) / 2, "create_public", () -> {
                // Opening the form keeps any previously typed form values, because `values` still
                // holds them.
                publicForm = true;
                rebuildWidgets();
            });
            PaperButton gather = button(x + 16 + (w - 28) / 2, top, (w - 28) / 2,
                    "collect_materials", () -> send("collect", new JsonObject()));
            gather.active = !waiting;
            gather.setTooltip(Tooltip.create(tr("collect_hint")));
            // Each contract row is 44 pixels high, and the 29-pixel offset leaves room for the
            // create and collect buttons above the list.
            int visible = rows(44, 29);
            JsonArray contracts = entries("contracts");
            page = clampPage(page, contracts.size(), visible);
            for (int i = 0; i < visible && page * visible + i < contracts.size(); i++) {
                JsonObject contract = contracts.get(page * visible + i).getAsJsonObject();
                // Only open contracts get a cancel button, but the row index still advances, so
                // each button lines up with its row in `renderContracts`.
                if (!"OPEN".equals(str(contract, "status", "OPEN"))) continue;
                // Each lambda captures its own contract, so the button cancels the contract it
                // sits beside even after the page changes.
                PaperButton cancel = button(x + w - 88, top + 39 + i * 44, 76, "cancel_contract", () -> {
                    JsonObject request = new JsonObject();
                    request.addProperty("id", str(contract, "id", ""));
                    request.addProperty("contractId", str(contract, "id", ""));
                    send("cancelPublic", request);
                });
                cancel.active = !waiting;
                cancel.setTooltip(Tooltip.create(tr("cancel_contract_hint")));
            }
            initPagination(contracts.size(), 44, 29);
        }
    }

    /**
     * Quantity must be a whole number from 1 to 4,096, and the reward at least 1 in the contract
     * currency's smallest unit (one cent for Chronicles). The title and item must not be blank.
     * Any failure shows the invalid-contract notice, and nothing is sent.
     */
    private void publish() {
        capture();
        try {
            int quantity = Integer.parseInt(values.get("contractQuantity"));
            long reward = amount(values.get("contractReward"), contractCurrency());
            if (quantity < 1 || quantity > 4096 || reward < 1L
                    || values.get("contractTitle").isBlank()
                    || values.get("contractItem").isBlank())
                throw new IllegalArgumentException();
            JsonObject request = new JsonObject();
            request.addProperty("title", values.get("contractTitle"));
            request.addProperty("item", values.get("contractItem"));
            request.addProperty("quantity", quantity);
            request.addProperty("reward", reward);
            request.addProperty("currency", contractCurrency());
            send("publish", request);
        } catch (RuntimeException invalid) {
            notice = "gui.kingdomtreasury.invalid_contract";
        }
    }

    /**
     * Counts how many rows of the given height fit between the content top (plus the offset) and
     * the bottom buttons, with at least one. With a manager's full-size panel, history rows fit
     * (422 − 44 − 86) / 30 = 9, and contract rows fit (292 − 29) / 44 = 5.
     */
    private int rows(int height, int offset) {
        return Math.max(1, (y + h - 44 - top - offset) / height);
    }

    /**
     * Keeps the page between 0 and the last page. With 20 entries and 9 visible, the last page is
     * 19 / 9 = 2. With no entries, (−1) / 9 truncates to 0.
     */
    private int clampPage(int current, int entries, int visible) {
        return Math.max(0, Math.min(current, Math.max(0, (entries - 1) / visible)));
    }

    private void initPagination(int entries, int height) {
        initPagination(entries, height, 0);
    }

    /**
     * Clamps the page before placing the buttons, so a list that shrank after a refresh never
     * leaves the view past its end.
     */
    private void initPagination(int entries, int height, int offset) {
        int visible = rows(height, offset);
        page = clampPage(page, entries, visible);
        PaperButton back = button(x + 12, y + h - 35, 90, "previous", () -> {
            page--; rebuildWidgets();
        });
        back.active = !waiting && page > 0;
        PaperButton forward = button(x + w - 102, y + h - 35, 90, "next", () -> {
            page++; rebuildWidgets();
        });
        // Next is active only while entries remain beyond this page: with 20 entries and 9
        // visible, it is active on pages 0 and 1.
        forward.active = !waiting && (page + 1) * visible < entries;
    }

    /**
     * Creates a 20-pixel-high field and registers it under its key. Its text comes from `values`,
     * or from the fallback the first time it is shown. The tooltip uses the label key with `_hint`
     * added.
     */
    private EditBox field(String key, int fx, int fy, int fw, String label, String fallback, boolean numeric) {
        EditBox field = addRenderableWidget(new EditBox(font, fx, fy, fw, 20, tr(label)));
        field.setMaxLength(128);
        field.setValue(values.getOrDefault(key, fallback));
        field.setTextColor(0xFFF8EBD2);
        // Numeric fields accept digits only. Every field except the contract title and item
        // accepts digits with an optional `.` or `,` and at most two decimals.
        if (numeric) field.setFilter(v -> v.matches("[0-9]*"));
        else if (!key.equals("contractTitle") && !key.equals("contractItem"))
            field.setFilter(v -> v.matches("[0-9]*([.,][0-9]{0,2})?"));
        field.setTooltip(Tooltip.create(tr(label + "_hint")));
        fields.put(key, field);
        return field;
    }

    /**
     * Only one request at a time: later calls are ignored until a response arrives or tick times
     * out the wait. The periodic refresh counts its 100 ticks from the last request, so it does not
     * clear a reply's notice as soon as it is shown.
     */
    private void send(String action, JsonObject request) {
        // `capture` runs before the rebuild so typed text survives the buttons being disabled.
        if (waiting) return;
        capture();
        waiting = true;
        // The time is taken from `System.nanoTime` so the timeout in `tick` does not depend on the
        // tick rate.
        sentAt = System.nanoTime();
        ticks = 0;
        pending = action;
        notice = "gui.kingdomtreasury.waiting";
        requestSender.accept(action, request);
        rebuildWidgets();
    }

    /**
     * Left empty, so the only backdrop is the translucent fill that `render` draws itself.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the dimming fill, the paper panel, the title bar, the tab's own content, and then
        // the widgets, so that buttons and fields sit on top of the panel.
        graphics.fill(0, 0, width, height, 0xB0181814);
        frame(graphics, x, y, w, h, PAPER, GOLD);
        graphics.fill(x + 4, y + 4, x + w - 4, y + 27, 0xFF3B4A3B);
        line(graphics, getTitle().getString(), x + 12, y + 10, w / 2 - 15, 0xFFF4E3B7);
        String role = text(manager() ? "governor" : "public_access");
        line(graphics, role, x + w / 2, y + 10, w / 2 - 12, 0xFFE0C080);
        switch (tab) {
            case "contribute" -> renderContribute(graphics);
            case "history" -> renderHistory(graphics);
            case "policy" -> renderPolicy(graphics);
            case "contracts" -> renderContracts(graphics);
            default -> renderOverview(graphics);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        // The notice is drawn in the bottom strip and cut to the panel width. Hovering the
        // 14-pixel strip shows the whole message wrapped in a tooltip at least 160 pixels wide.
        if (!notice.isBlank()) {
            String message = Component.translatable(notice).getString();
            line(graphics, message, x + 12, y + h - 11, w - 24, GREEN);
            if (mouseX >= x && mouseX < x + w && mouseY >= y + h - 14 && mouseY < y + h)
                graphics.renderTooltip(font, font.split(Component.literal(message), Math.max(160, w - 24)), mouseX, mouseY);
        }
    }

    /**
     * Two boxes show the treasury balance in each currency, followed by up to ten summary lines
     * from the policy and the snapshot. The first line shows the percentage rate or the fixed tax,
     * depending on the tax mode.
     */
    private void renderOverview(GuiGraphics graphics) {
        int half = (w - 34) / 2;
        frame(graphics, x + 10, top, half + 4, 44, LIGHT, GOLD);
        frame(graphics, x + 20 + half, top, half + 4, 44, LIGHT, GOLD);
        line(graphics, text("treasury_emeralds"), x + 16, top + 6, half - 8, MUTED);
        line(graphics, money(number(object(state, "balances"), "EMERALD"), "EMERALD"),
                x + 16, top + 23, half - 8, GREEN);
        line(graphics, text("treasury_coins"), x + 26 + half, top + 6, half - 8, MUTED);
        line(graphics, money(number(object(state, "balances"), "CHRONICLES"), "CHRONICLES"),
                x + 26 + half, top + 23, half - 8, GREEN);
        JsonObject policy = policy();
        int infoY = top + 54;
        String mode = str(policy, "taxMode", "PERCENTAGE");
        String[] info = {
            "PERCENTAGE".equals(mode)
                    ? text("tax_rate", percent(number(policy, "taxBasisPoints")))
                    : text("fixed_tax_summary", money(number(policy, "fixedTax"))),
            text("market_tax_rate", percent(number(policy, "marketTaxBasisPoints"))),
            text("casino_tax_rate", percent(number(policy, "casinoTaxBasisPoints"))),
            text("minimum_summary", number(policy, "minimumReputation")),
            text("salary_summary", money(number(policy, "salary")), number(policy, "periodHours")),
            text("next_cycle", date(number(state, "salaryNext"))),
            text("activity_summary", number(policy, "activeMinutes")),
            text("tax_due", money(number(state, "taxDue"))),
            text("payroll_pending", money(number(state, "pendingPayrollCost"),
                    str(state, "pendingPayrollCurrency", currency()))),
            text("manager_name", str(state, "managerName", "").isEmpty() ? text("no_governor") : str(state, "managerName", ""))
        };
        // With a full-size manager panel, 422 − 44 − 140 = 238 pixels are available. The ten lines
        // need 160 at the wider spacing, so 16 is used.
        int available = y + h - 44 - infoY;
        // Tighten the line spacing when the panel is too short for all lines.
        int step = available >= info.length * 16 ? 16 : 12;
        // Lines that would reach the bottom button row are left out.
        for (int i = 0; i < info.length && infoY + i * step + 9 < y + h - 40; i++)
            line(graphics, info[i], x + 14, infoY + i * step, w - 28, i == 0 ? INK : MUTED);
    }

    private void renderContribute(GuiGraphics graphics) {
        int half = (w - 34) / 2;
        // Wallet balances below 0 are shown as unavailable rather than as a negative amount.
        line(graphics, donationBalance() < 0L ? text("wallet_unavailable")
                : text("your_balance", money(donationBalance(), donationCurrency)),
                x + 12, top, w - 24, INK);
        line(graphics, text("donation_currency"), x + 12, top + 12, half, INK);
        line(graphics, text("donation_amount"), x + 22 + half, top + 12, half, INK);
        int claimY = Math.min(top + 132, y + h - 59);
        // The credit captions are drawn only when the claim row is at least 120 pixels below the
        // content top, so they never overlap the donate button at `top`+51.
        if (claimY - top >= 120) {
            line(graphics, text("available_credit"), x + 12, claimY - 28, w - 24, INK);
            line(graphics, text("credit_stays"), x + 12, claimY - 15, w - 24, MUTED);
        }
        // On panels taller than 300 pixels, up to three lines of the donation hint appear below
        // the claim buttons.
        if (h > 300) wrapped(graphics, text("donation_hint"), x + 12, claimY + 36, w - 24, 3, MUTED);
    }

    private void renderPolicy(GuiGraphics graphics) {
        int half = (w - 34) / 2, right = x + 22 + half;
        if (policyPage == 0) {
            line(graphics, text("tax_mode"), x + 12, top, half, INK);
            line(graphics, text("tax_percent"), right, top, half, INK);
            line(graphics, text("fixed_tax"), x + 12, top + 32, half, INK);
            line(graphics, text("salary"), right, top + 32, half, INK);
            line(graphics, text("market_tax_percent"), x + 12, top + 64, half, INK);
            line(graphics, text("casino_tax_percent"), right, top + 64, half, INK);
            if (h > 300) {
                frame(graphics, x + 10, top + 116, w - 20, 83, LIGHT, GOLD);
                wrapped(graphics, text("policy_hint"), x + 17, top + 124, w - 34, 6, MUTED);
                line(graphics, text("policy_currency", text(currencyKey(editingCurrency))),
                        x + 14, top + 211, w - 28, GREEN);
            }
        } else {
            // Labels alternate left and right columns and move down one 32-pixel row per pair,
            // matching the field positions in `initPolicy`.
            String[] labels = {"period_hours", "active_minutes", "minimum_reputation", "reputation_reward", "daily_limit"};
            for (int i = 0; i < labels.length; i++)
                line(graphics, text(labels[i]), i % 2 == 0 ? x + 12 : right, top + i / 2 * 32, half, INK);
            line(graphics, text("fiscal_currency"), right, top + 64, half, INK);
            if (h > 310) {
                wrapped(graphics, text("policy_currency_hint"), x + 14, top + 108, w - 28, 2, GREEN);
                wrapped(graphics, text("participation_hint"), x + 14, top + 138, w - 28, 5, MUTED);
            }
        }
    }

    /**
     * Uses the same 30-pixel rows as `initPagination` for history, so the drawn rows and the
     * paging buttons agree on the page size.
     */
    private void renderHistory(GuiGraphics graphics) {
        JsonArray history = entries("history");
        int visible = rows(30, 0);
        if (history.isEmpty()) line(graphics, text("history_empty"), x + 14, top + 10, w - 28, MUTED);
        for (int i = 0; i < visible && page * visible + i < history.size(); i++) {
            JsonObject entry = history.get(page * visible + i).getAsJsonObject();
            int entryY = top + i * 30;
            frame(graphics, x + 10, entryY, w - 20, 28, i % 2 == 0 ? LIGHT : 0xFFE0CAA2, 0xFFC0A87E);
            // The entry's `description` is used as a translation key, with `kind` as the fallback.
            // Some keys then get their `details` added or reformatted.
            String key = str(entry, "description", str(entry, "kind", ""));
            String description = Component.translatable(key).getString();
            if ("gui.kingdomtreasury.villager_policy_changed".equals(key))
                description += " " + str(entry, "details", "") + " · " + str(entry, "actorName", "");
            if ("gui.kingdomtreasury.economy_policy_changed".equals(key))
                description = economicApproval(str(entry, "details", "")) + " · "
                        + str(entry, "actorName", "");
            else if ("gui.kingdomtreasury.economy_tax_income".equals(key)) {
                String source = str(entry, "details", "");
                // For service-tax income, the part after the prefix, in lower case, picks the
                // service name, so `realmeconomy.service-tax:ABC` appends the text for
                // `gui.kingdomtreasury.service.abc`.
                if (source.startsWith("realmeconomy.service-tax:"))
                    description += " · " + Component.translatable(
                            "gui.kingdomtreasury.service." + source.substring(
                                    "realmeconomy.service-tax:".length()).toLowerCase(
                                            Locale.ROOT)).getString();
            }
            // These two checks run last, so a matching `details` value replaces whatever
            // description was built above.
            if (str(entry, "details", "").equals("realmmarriage.wedding-fee"))
                description = Component.translatable("gui.kingdomtreasury.marriage_fee").getString();
            if (str(entry, "details", "").equals("contracts.daily-tax"))
                description = Component.translatable("gui.kingdomtreasury.daily_quest_tax").getString();
            line(graphics, description, x + 15, entryY + 3, w - 30, INK);
            line(graphics, date(number(entry, "at")) + " · "
                    + money(number(entry, "amount"), str(entry, "currency", currency())),
                    x + 15, entryY + 16, w - 30, MUTED);
        }
        renderPage(graphics, history.size(), visible);
    }

    // Details have the form "SERVICE:old>new", where old and new are comma-separated values.
    private static String economicApproval(String raw) {
        // `BEACON_PERIOD` shows the old and new values as written. Other services show the first
        // and fourth comma-separated items of each side as two-decimal numbers. For
        // "X:100,a,b,250>150,a,b,500", that gives 1.00 → 1.50 and 2.5 → 5. A missing part or a
        // non-numeric item falls back to the generic change text.
        try {
            String[] split = raw.split(":", 2);
            String[] values = split[1].split(">");
            if (split[0].equals("BEACON_PERIOD"))
                return Component.translatable("gui.kingdomtreasury.period_change",
                        values[0], values[1]).getString();
            String[] before = values[0].split(",");
            String[] after = values[1].split(",");
            return Component.translatable("gui.kingdomtreasury.economy_change",
                    Component.translatable("gui.kingdomtreasury.service."
                            + split[0].toLowerCase(Locale.ROOT)),
                    BigDecimal.valueOf(Long.parseLong(before[0]), 2).toPlainString(),
                    BigDecimal.valueOf(Long.parseLong(after[0]), 2).toPlainString(),
                    BigDecimal.valueOf(Long.parseLong(before[3]), 2).stripTrailingZeros().toPlainString(),
                    BigDecimal.valueOf(Long.parseLong(after[3]), 2).stripTrailingZeros().toPlainString()).getString();
        } catch (RuntimeException invalid) {
            return Component.translatable("gui.kingdomtreasury.economy_policy_changed").getString();
        }
    }

    private void renderContracts(GuiGraphics graphics) {
        // The form view draws only labels and the currency line; the fields themselves are added
        // in `initContracts`.
        if (publicForm) {
            int half = (w - 34) / 2;
            line(graphics, text("contract_title"), x + 12, top, w - 24, INK);
            line(graphics, text("contract_item"), x + 12, top + 32, w - 24, INK);
            line(graphics, text("contract_quantity"), x + 12, top + 64, half, INK);
            line(graphics, text("contract_reward"), x + 22 + half, top + 64, half, INK);
            line(graphics, text("contract_currency", text(currencyKey(contractCurrency()))), x + 14,
                    top + 108, w - 28, GREEN);
            if (h > 310) wrapped(graphics, text("public_contract_hint"), x + 14, top + 126, w - 28, 5, MUTED);
            return;
        }
        JsonArray contracts = entries("contracts");
        int visible = rows(44, 29);
        if (contracts.isEmpty()) line(graphics, text("contracts_empty"), x + 14, top + 39, w - 28, MUTED);
        for (int i = 0; i < visible && page * visible + i < contracts.size(); i++) {
            JsonObject contract = contracts.get(page * visible + i).getAsJsonObject();
            // Rows start 29 pixels below the content top, below the create and collect buttons;
            // each cancel button sits 10 pixels into its row.
            int entryY = top + 29 + i * 44;
            frame(graphics, x + 10, entryY, w - 20, 41, i % 2 == 0 ? LIGHT : 0xFFE0CAA2, 0xFFC0A87E);
            line(graphics, str(contract, "title", ""), x + 15, entryY + 3, w - 110, INK);
            line(graphics, number(contract, "quantity") + " × " + str(contract, "item", ""), x + 15,
                    entryY + 15, w - 110, MUTED);
            line(graphics, text("contract_payment", money(number(contract, "reward"),
                    str(contract, "currency", currency()))), x + 15, entryY + 27, w - 110, GREEN);
        }
        renderPage(graphics, contracts.size(), visible);
    }

    private void renderPage(GuiGraphics graphics, int total, int visible) {
        // Shows the page count rounded up, with a minimum of 1: 20 entries at 9 per page show "of
        // 3", and an empty list shows "of 1".
        line(graphics, text("page", page + 1, Math.max(1, (total + visible - 1) / visible)),
                x + 110, y + h - 29, w - 220, MUTED);
    }

    /**
     * Wraps the text to the given width and draws at most `max` lines, 11 pixels apart. Any extra
     * lines are dropped without a marker.
     */
    private void wrapped(GuiGraphics graphics, String message, int lx, int ly, int width, int max, int color) {
        List<FormattedCharSequence> lines = font.split(Component.literal(message), width);
        for (int i = 0; i < Math.min(max, lines.size()); i++)
            graphics.drawString(font, lines.get(i), lx, ly + i * 11, color, false);
    }

    private void line(GuiGraphics graphics, String message, int lx, int ly, int width, int color) {
        // Cuts the text to the width instead of wrapping it. A width of 0 or less draws nothing.
        if (width > 0) graphics.drawString(font, font.plainSubstrByWidth(message, width), lx, ly, color, false);
    }

    /**
     * Fills the rectangle, then draws a one-pixel border along each of the four edges.
     */
    private static void frame(GuiGraphics g, int fx, int fy, int fw, int fh, int fill, int border) {
        g.fill(fx, fy, fx + fw, fy + fh, fill);
        g.fill(fx, fy, fx + fw, fy + 1, border);
        g.fill(fx, fy + fh - 1, fx + fw, fy + fh, border);
        g.fill(fx, fy, fx + 1, fy + fh, border);
        g.fill(fx + fw - 1, fy, fx + fw, fy + fh, border);
    }

    private PaperButton button(int bx, int by, int bw, String key, Runnable action) {
        return addRenderableWidget(new PaperButton(bx, by, bw, tr(key), action));
    }

    /**
     * Button drawn in the panel's paper style, 20 pixels high, that runs its action when pressed.
     */
    private static final class PaperButton extends AbstractButton {
        private final Runnable action;

        PaperButton(int x, int y, int width, Component message, Runnable action) {
            super(x, y, width, 20, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Active buttons light up with a green border while hovered or focused. Inactive
            // buttons use a duller fill and muted text.
            frame(graphics, getX(), getY(), width, height,
                    active && isHoveredOrFocused() ? LIGHT : active ? 0xFFE0C696 : 0xFFD4C3A2,
                    active && isHoveredOrFocused() ? GREEN : GOLD);
            Font font = Minecraft.getInstance().font;
            // Shrink the label so it fits inside the button.
            float scale = Math.min(1.0F, (width - 8.0F) / Math.max(1, font.width(getMessage())));
            graphics.pose().pushPose();
            // Centres the scaled label horizontally, and vertically within the 20-pixel height,
            // using 9 as the font's line height.
            graphics.pose().translate(getX() + (width - font.width(getMessage()) * scale) / 2.0F,
                    getY() + (20.0F - 9.0F * scale) / 2.0F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, getMessage(), 0, 0, active ? INK : MUTED, false);
            graphics.pose().popPose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling pages through the history list or the contracts list, but not while a request
        // is waiting and not in the publishing form. Scrolling down moves to the next page.
        if (!waiting && deltaY != 0.0D && (tab.equals("history") || tab.equals("contracts") && !publicForm)) {
            int visible = rows(tab.equals("history") ? 30 : 44, tab.equals("history") ? 0 : 29);
            int entries = entries(tab.equals("history") ? "history" : "contracts").size();
            // Uses the same row sizes as the matching `init` and render methods, so scrolling
            // clamps to the same last page that the buttons allow.
            page = clampPage(page + (deltaY < 0 ? 1 : -1), entries, visible);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // Give up on a request after five seconds without a response.
        if (waiting && System.nanoTime() - sentAt >= 5_000_000_000L) {
            // The late reply can still arrive afterwards; `accept` then applies it like any other
            // snapshot.
            waiting = false;
            pending = "";
            notice = "gui.kingdomtreasury.no_response";
            rebuildWidgets();
        }
        // Refresh periodically, but only on tabs without input fields.
        if (ticks % 100 == 0 && !waiting && fields.isEmpty())
            send("snapshot", new JsonObject());
    }

    /**
     * Returning false keeps the game running behind the panel instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
