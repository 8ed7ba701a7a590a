/*
 * Runs a shared server treasury. Donations, salary claims, fixed-tax settlement, payroll cycles,
 * publicly funded contracts and market tax income all pass through it, and a chest-bound screen
 * reads and drives it through JSON requests and snapshots. Each treasury change copies the stored
 * Treasury, changes the copy, performs any wallet or bridge transfer, and only then commits, so a
 * failure before commit leaves the saved treasury as it was. Per-server maps hold tick and
 * nanosecond deadlines, online-activity trackers and queued income notices for the governor; start
 * fills them and stop discards them. Most entry points reject calls made outside the server
 * thread.
 */
package pt.garsadex.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import pt.garsadex.block.BlockRegistry;
import pt.garsadex.compat.ChroniclesBridge;
import pt.garsadex.compat.ContractsBridge;
import pt.garsadex.compat.MarketsBridge;
import pt.garsadex.compat.NotificationsBridge;
import pt.garsadex.compat.RealmBridge;
import pt.garsadex.compat.WalletBridge;
import pt.garsadex.data.TreasuryData;
import pt.garsadex.domain.IncomeLedger;
import pt.garsadex.domain.OnlineActivity;
import pt.garsadex.domain.Policy;
import pt.garsadex.domain.Treasury;
import pt.garsadex.network.CrownNetwork;

public final class CrownService {
    /**
     * Most of this state is keyed by MinecraftServer and is removed in stop. SESSIONS is keyed
     * only by player UUID, and stop clears it completely.
     */
    private static final Logger LOG=LogUtils.getLogger(); private static final Gson JSON=new Gson(); private static final Map<UUID,Session> SESSIONS=new HashMap<>(); private static final Map<MinecraftServer,Long> NEXT_MINUTE=new HashMap<>(); private static final Map<MinecraftServer,OnlineActivity> ONLINE_ACTIVITY=new HashMap<>(); private static final Map<MinecraftServer,Integer> NEXT_MARKET_SWEEP=new HashMap<>(); private static final Map<MinecraftServer,Long> NEXT_MARKET_WARNING=new HashMap<>();
    /**
     * Key used to add up income notices that share a message key and currency, so that one summed
     * notice replaces many small ones.
     */
    private record IncomeNotice(String key,Treasury.Currency currency) {}
    private static final Map<MinecraftServer,Map<IncomeNotice,Long>> INCOME_NOTICES=new HashMap<>(); private static final Map<MinecraftServer,Integer> NEXT_INCOME_NOTICE=new HashMap<>();
    /**
     * A session lasts 300 seconds, since 300_000_000_000 nanoseconds is 300 s, and the minute
     * length comes from OnlineActivity so both use the same clock unit.
     */
    private static final long SESSION_NANOS=300_000_000_000L,MINUTE_NANOS=OnlineActivity.MINUTE_NANOS;
    private CrownService() {}

    /**
     * Setup runs in this order: adopt a currency for a first period if needed, start the
     * integrations, schedule the first market sweep 20 ticks ahead, then register the players
     * already online before the first minute deadline is set. A failure in either integration is
     * only logged, so the treasury still loads.
     */
    public static void start(MinecraftServer server) {
        requireThread(server); TreasuryData data=TreasuryData.get(server); Treasury next=data.treasury.copy();
        // A treasury that has never started a period adopts the active currency and begins its first cycle.
        if(next.periodStartedAt()<0L) { Policy previous=next.policy(); Treasury.Currency currency=WalletBridge.activeCurrency(); if(previous.currency()!=currency) next.setPolicy(new Policy(previous.minimumReputation(),previous.taxMode(),previous.taxBasisPoints(),previous.fixedTax(),previous.salary(),previous.periodHours(),previous.activeMinutes(),currency,previous.reputationPerPublicContract(),previous.dailyReputationLimit(),previous.marketTaxBasisPoints(),previous.casinoTaxBasisPoints()),null,System.currentTimeMillis()); next.cycle(System.currentTimeMillis()); commit(server,data,next);}
        try{ContractsBridge.start(server);}catch(RuntimeException|LinkageError exception){LOG.error("Contracts integration could not start; treasury funds are retained",exception);}
        try{MarketsBridge.start(server);}catch(RuntimeException|LinkageError exception){LOG.error("Markets integration could not start; market purchases remain unavailable",exception);}
        NEXT_MARKET_SWEEP.put(server,server.getTickCount()+20);
        ONLINE_ACTIVITY.put(server,new OnlineActivity());
        for(ServerPlayer player:server.getPlayerList().getPlayers()) login(player); NEXT_MINUTE.put(server,System.nanoTime()+MINUTE_NANOS);
    }

    /**
     * Each unregister failure is caught on its own, so a failing Contracts bridge still lets the
     * Markets bridge stop.
     */
    public static void stop(MinecraftServer server) { NEXT_MINUTE.remove(server); ONLINE_ACTIVITY.remove(server); NEXT_MARKET_SWEEP.remove(server); NEXT_MARKET_WARNING.remove(server); INCOME_NOTICES.remove(server); NEXT_INCOME_NOTICE.remove(server); SESSIONS.clear(); try{ContractsBridge.stop();}catch(RuntimeException|LinkageError exception){LOG.warn("Contracts integration could not unregister cleanly",exception);} try{MarketsBridge.stop();}catch(RuntimeException|LinkageError exception){LOG.warn("Markets integration could not unregister cleanly",exception);}}

    /**
     * The logout call runs first so a repeated login restarts the player's activity record instead
     * of keeping an old one. Spectators get no activity record and no salary notices. One notice
     * is sent for each currency with a positive pending claim.
     */
    public static void login(ServerPlayer player) {
        if(player==null) throw new IllegalStateException("gui.kingdomtreasury.invalid_request");
        requireThread(player.getServer()); OnlineActivity activity=ONLINE_ACTIVITY.computeIfAbsent(player.getServer(),ignored->new OnlineActivity()); activity.logout(player.getUUID()); if(!player.isSpectator()){ activity.login(player.getUUID(),System.nanoTime()); Treasury treasury=TreasuryData.get(player.getServer()).treasury; for(Treasury.Currency currency:Treasury.Currency.values()){long pending=treasury.claims(player.getUUID(),currency); if(pending>0) NotificationsBridge.notify(player,"salary",Component.translatable("message.kingdomtreasury.salary_waiting",money(pending,currency)));}}
    }

    /**
     * Not tied to one server, so the player is removed from the activity tracker of every server
     * currently running.
     */
    public static void logout(UUID player) { SESSIONS.remove(player); ONLINE_ACTIVITY.values().forEach(activity->activity.logout(player)); }

    /**
     * Runs once per server tick. Income notices and the market sweep, every 20 ticks, run every
     * time. The minute work of recording activity minutes, running the cycle and settling taxes
     * runs only once the nanoTime deadline passes. Comparing with now - next >= 0 instead of now
     * >= next stays correct if nanoTime wraps.
     */
    public static void tick(MinecraftServer server) {
        // If no minute deadline exists yet, one is scheduled and this tick does no minute work,
        // because minuteDue is false.
        requireThread(server); long nowNanos=System.nanoTime(); int tick=server.getTickCount(); flushGovernorIncome(server,tick); Integer nextSweep=NEXT_MARKET_SWEEP.get(server); if(nextSweep==null||tick-nextSweep>=0){ NEXT_MARKET_SWEEP.put(server,tick+20); sweepMarketsSafely(server);} Long next=NEXT_MINUTE.get(server); boolean minuteDue=next!=null&&nowNanos-next>=0L; if(next==null) NEXT_MINUTE.put(server,nowNanos+MINUTE_NANOS);
        OnlineActivity activity=ONLINE_ACTIVITY.computeIfAbsent(server,ignored->new OnlineActivity()); List<ServerPlayer> active=new ArrayList<>();
        // Spectators, and players whose Chronicles profile is unavailable while Chronicles is
        // loaded, are logged out of activity tracking so they stop earning minutes. A profile read
        // failure is logged only on minute ticks, which keeps the log to about one warning per
        // minute.
        for(ServerPlayer player:server.getPlayerList().getPlayers()) { if(player.isSpectator()){activity.logout(player.getUUID());continue;} try{ if(ChroniclesBridge.loaded()&&!ChroniclesBridge.available(player)){activity.logout(player.getUUID());continue;} activity.observe(player.getUUID(),nowNanos); active.add(player);}catch(RuntimeException|LinkageError exception){activity.logout(player.getUUID()); if(minuteDue)LOG.warn("Treasury activity could not read the profile for {}",player.getUUID(),exception);} }
        // The next deadline is measured from now, not from the old deadline, so a late tick never
        // triggers several minute passes in a row.
        if(!minuteDue) return; NEXT_MINUTE.put(server,nowNanos+MINUTE_NANOS); long now=System.currentTimeMillis();
        // Each player is settled against a fresh copy. A commit happens only when at least one
        // completed minute was recorded, and one player's failure does not stop the others.
        for(ServerPlayer player:active){ try{ TreasuryData data=TreasuryData.get(server); Treasury treasury=data.treasury.copy(); if(activity.recordCompletedMinutes(treasury,player.getUUID(),player.getGameProfile().getName(),now,nowNanos)>0) commit(server,data,treasury);}catch(RuntimeException|LinkageError exception){LOG.warn("Treasury activity could not settle for {}",player.getUUID(),exception);} }
        // The cycle runs after activity is recorded, so the minutes from this pass count toward
        // it.
        try{cycle(server,now);}catch(RuntimeException|LinkageError exception){LOG.error("Treasury cycle retained its previous state",exception);}
        // Taxes are settled after the cycle, so any tax due that the cycle creates is collected in
        // the same pass.
        for(ServerPlayer player:active){try{settlePlayer(player);}catch(RuntimeException|LinkageError exception){LOG.warn("Treasury tax could not settle for {}",player.getUUID(),exception);}}
    }

    /**
     * The sweep first pulls contract and market escrow into the treasury, so the cycle sees those
     * funds. The result is committed only when Treasury.cycle reports a change.
     */
    public static void cycle(MinecraftServer server,long now){requireThread(server);sweep(server);TreasuryData data=TreasuryData.get(server);Treasury next=data.treasury.copy();if(next.cycle(now))commit(server,data,next);}
    /**
     * The session is stored before requireSession checks it, so an invalid chest or a wrong
     * distance closes the screen with the range error and removes the new session.
     */
    public static void openBoard(ServerPlayer player, BlockPos chest){requirePlayer(player);SESSIONS.put(player.getUUID(),new Session(player,chest));try{requireSession(player);sweep(player.getServer());settlePlayer(player);send(player,"");}catch(RuntimeException exception){close(player,error(exception));}}
    /**
     * The session fails once 300 seconds have passed, when the player is in another dimension, is
     * more than 8 blocks from the chest centre (squared distance over 64), or when the chest chunk
     * is unloaded or the block is no longer a crown chest.
     */
    public static void requireSession(ServerPlayer player){requirePlayer(player);Session session=SESSIONS.get(player.getUUID());if(session==null||session.chest==null||System.nanoTime()-session.expires>=0)throw new IllegalStateException("gui.kingdomtreasury.session_missing");if(!session.dimension.equals(player.level().dimension())||player.distanceToSqr(Vec3.atCenterOf(session.chest))>64.0||!player.level().hasChunkAt(session.chest)||!player.level().getBlockState(session.chest).is(BlockRegistry.CROWN_CHEST.get()))throw new IllegalStateException("gui.kingdomtreasury.chest_range");}

    /**
     * Handles one screen request. The operation names the action and the payload is a JSON object
     * of its fields; the reply is always a fresh snapshot carrying a result message key.
     */
    public static void action(ServerPlayer player,String operation,String payload) {
        // The payload is capped at 8,192 characters before parsing. Requests less than 50 ms after
        // the previous one (50_000_000 ns) only get a resend of the snapshot and change nothing.
        try{ requireSession(player); if(payload==null||payload.length()>8_192) throw new IllegalArgumentException("gui.kingdomtreasury.invalid_request"); Session session=SESSIONS.get(player.getUUID()); long now=System.nanoTime(); if(now-session.lastAction<50_000_000L){send(player,"");return;} session.lastAction=now; JsonElement value=JsonParser.parseString(payload); if(!value.isJsonObject()) throw new IllegalArgumentException("gui.kingdomtreasury.invalid_request"); JsonObject request=value.getAsJsonObject(); String message;
            switch(operation){case "snapshot","refresh"->{sweep(player.getServer());settlePlayer(player);message="";}
                case "donate"->{donate(player,number(request,"amount",0),currency(request,"currency",WalletBridge.activeCurrency()));message="gui.kingdomtreasury.donated";}
                case "claim"->{long amount=claim(player,currency(request,"currency",WalletBridge.activeCurrency()));message=amount>0?"gui.kingdomtreasury.claimed":"gui.kingdomtreasury.nothing_claimable";}
                // Every policy field that is left out keeps its current value, so the screen can
                // send only the fields it changed. An unknown tax mode or currency name makes
                // valueOf throw, and that becomes an invalid_request reply.
                case "policy"->{Policy old=TreasuryData.get(player.getServer()).treasury.policy();setPolicy(player,new Policy(integer(request,"minimumReputation",old.minimumReputation()),Policy.TaxMode.valueOf(text(request,"taxMode",old.taxMode().name(),16)),integer(request,"taxBasisPoints",old.taxBasisPoints()),number(request,"fixedTax",old.fixedTax()),number(request,"salary",old.salary()),integer(request,"periodHours",old.periodHours()),integer(request,"activeMinutes",old.activeMinutes()),currency(request,"currency",old.currency()),integer(request,"reputationReward",old.reputationPerPublicContract()),integer(request,"dailyReputationLimit",old.dailyReputationLimit()),numericInteger(request,"marketTaxBasisPoints",old.marketTaxBasisPoints()),numericInteger(request,"casinoTaxBasisPoints",old.casinoTaxBasisPoints())));message="gui.kingdomtreasury.policy_saved";}
                case "publish"->{publishPublic(player,text(request,"title","",64),text(request,"item","",128),integer(request,"quantity",0),number(request,"reward",0));message="gui.kingdomtreasury.published";}
                // contractId is used first, with id as the fallback, each at most 36 characters,
                // which is the length of a UUID string.
                case "cancelPublic","cancel"->{cancelPublic(player,UUID.fromString(text(request,"contractId",text(request,"id","",36),36)));message="gui.kingdomtreasury.cancelled";}
                case "collect","collect_items"->{message=collect(player)>0?"gui.kingdomtreasury.collected":"gui.kingdomtreasury.nothing_materials";}
                case "cancelPayroll"->{cancelPayroll(player);message="gui.kingdomtreasury.payroll_cancelled";}
                default->throw new IllegalArgumentException("gui.kingdomtreasury.invalid_request");}
            send(player,message);
        }catch(RuntimeException exception){
            // If the session itself has become invalid, the screen is closed with that reason
            // instead of being sent an error snapshot that would fail again.
            try{requireSession(player);}catch(RuntimeException sessionFailure){close(player,error(sessionFailure));return;}
            // snapshot calls requireSession again, so a send can still fail here. In that case the
            // screen is closed as a last resort.
            try{send(player,error(exception));}catch(RuntimeException sendFailure){close(player,error(sendFailure));}
        }
    }

    /**
     * Appointing a standalone manager needs permission level 2 on the same server and is refused
     * while Realm is loaded, because the Realm governor is then the authority. A console source
     * has no entity, so the actor is recorded as null.
     */
    public static void appoint(CommandSourceStack source,ServerPlayer target){requirePlayer(target);if(source==null||source.getServer()!=target.getServer()||!source.hasPermission(2))throw new IllegalStateException("gui.kingdomtreasury.not_manager");if(RealmBridge.loaded())throw new IllegalStateException("gui.kingdomtreasury.realm_authority");TreasuryData data=TreasuryData.get(target.getServer());Treasury next=data.treasury.copy();UUID actor=source.getEntity()==null?null:source.getEntity().getUUID();next.setStandaloneManager(target.getUUID(),actor,System.currentTimeMillis());commit(target.getServer(),data,next);}
    /**
     * Answers false instead of throwing for off-thread calls, spectators or bridge failures. With
     * Realm loaded only the current governor qualifies; otherwise the stored standalone manager
     * does.
     */
    public static boolean mayManage(ServerPlayer player){if(player==null||player.getServer()==null||!player.getServer().isSameThread()||player.isSpectator())return false;try{if(RealmBridge.loaded()){RealmBridge.Governor governor=RealmBridge.governor(player.getServer(),System.currentTimeMillis());return governor!=null&&governor.id().equals(player.getUUID());}return player.getUUID().equals(TreasuryData.get(player.getServer()).treasury.standaloneManager());}catch(RuntimeException|LinkageError exception){return false;}}
    public static void requireManager(ServerPlayer player){requirePlayer(player);if(!mayManage(player))throw new IllegalStateException("gui.kingdomtreasury.not_manager");}

    /**
     * The Chronicles currency can only be chosen while Chronicles is loaded.
     */
    public static void setPolicy(ServerPlayer manager,Policy policy){requireManager(manager);if(policy.currency()==Treasury.Currency.CHRONICLES&&!ChroniclesBridge.loaded())throw new IllegalStateException("gui.kingdomtreasury.profile_required");TreasuryData data=TreasuryData.get(manager.getServer());Treasury next=data.treasury.copy();next.setPolicy(policy,manager.getUUID(),System.currentTimeMillis());commit(manager.getServer(),data,next);}

    /**
     * The amount must be between 1 and IncomeLedger.MAX_AMOUNT. The wallet debit happens after the
     * funds are added to the copy but before commit, so if the debit throws the treasury is not
     * credited. The governor notice skips the donor.
     */
    public static void donate(ServerPlayer player,long amount,Treasury.Currency currency){requirePlayer(player);if(amount<1||amount>IncomeLedger.MAX_AMOUNT)throw new IllegalArgumentException("gui.kingdomtreasury.invalid_amount");TreasuryData data=TreasuryData.get(player.getServer());Treasury next=data.treasury.copy();long now=System.currentTimeMillis();next.addFunds(currency,amount,Treasury.Kind.DEPOSIT,player.getUUID(),"Donation: "+player.getGameProfile().getName(),now);next.settlePending(now);WalletBridge.debit(player,currency,amount);commit(player.getServer(),data,next);sync(player);NotificationsBridge.notify(player,"treasury",Component.translatable("message.kingdomtreasury.donated",money(amount,currency)));notifyGovernor(player.getServer(),"message.kingdomtreasury.donation_received",amount,currency,player.getUUID());}

    /**
     * The payout is limited by how much the wallet can hold. For example, 500 pending with room
     * for 200 pays 200 and leaves 300 claimable. Nothing pending returns 0; a wallet with no room
     * is refused as full.
     */
    public static long claim(ServerPlayer player,Treasury.Currency currency){requirePlayer(player);TreasuryData data=TreasuryData.get(player.getServer());long pending=data.treasury.claims(player.getUUID(),currency);if(pending==0)return 0;long amount=Math.min(pending,WalletBridge.capacity(player,currency));if(amount==0)throw new IllegalStateException("gui.kingdomtreasury.wallet_full");Treasury next=data.treasury.copy();next.takeSalary(player.getUUID(),currency,amount,player.getGameProfile().getName(),System.currentTimeMillis());WalletBridge.credit(player,currency,amount);commit(player.getServer(),data,next);sync(player);NotificationsBridge.notify(player,"salary",Component.translatable("message.kingdomtreasury.salary_paid",money(amount,currency)));return amount;}

    /**
     * Each currency is settled against a freshly read treasury because the previous pass may have
     * committed. The payment is the smaller of the tax due and the wallet balance. For example, 30
     * due with 20 in the wallet pays 20. settleTax is called even when nothing is paid. Chronicles
     * tax is skipped while its profile cannot be reached.
     */
    public static void settlePlayer(ServerPlayer player){requirePlayer(player);for(Treasury.Currency currency:Treasury.Currency.values()){TreasuryData data=TreasuryData.get(player.getServer());long due=data.treasury.taxDue(player.getUUID(),currency);if(due==0||currency==Treasury.Currency.CHRONICLES&&(!ChroniclesBridge.loaded()||!ChroniclesBridge.available(player)))continue;long available=currency==Treasury.Currency.CHRONICLES&&!ChroniclesBridge.loaded()?0:WalletBridge.balance(player,currency);long paid=Math.min(due,available);Treasury next=data.treasury.copy();next.settleTax(player.getUUID(),currency,paid,player.getGameProfile().getName(),System.currentTimeMillis());if(paid>0)WalletBridge.debit(player,currency,paid);commit(player.getServer(),data,next);sync(player);if(paid>0)NotificationsBridge.notify(player,"treasury",Component.translatable("message.kingdomtreasury.fixed_tax_paid",money(paid,currency)));}}

    /**
     * Moves contract escrow into the treasury, at most MAX_AMOUNT per currency per pass; any rest
     * is left for a later sweep. If the bridge debit moves less than the full amount, the method
     * throws before commit, so the treasury is not credited. Unlike market sweeps, that failure
     * reaches the caller.
     */
    public static void sweep(MinecraftServer server){requireThread(server);sweepMarketsSafely(server);if(!ContractsBridge.available())return;for(Treasury.Currency currency:Treasury.Currency.values()){long amount=Math.min(ContractsBridge.balance(server,currency),IncomeLedger.MAX_AMOUNT);if(amount==0)continue;TreasuryData data=TreasuryData.get(server);Treasury next=data.treasury.copy();long now=System.currentTimeMillis();next.addFunds(currency,amount,Treasury.Kind.CONTRACT_RETURN,null,"Contract tax and refunds",now);next.settlePending(now);if(ContractsBridge.debit(server,currency,amount)!=amount)throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable");commit(server,data,next);queueGovernorIncome(server,"message.kingdomtreasury.contract_income",amount,currency);}}

    public static void sweepMarkets(MinecraftServer server){
        requireThread(server);
        if(!MarketsBridge.available())return;
        Throwable failure=null;
        // Each currency is tried on its own, so a failure in one still lets the others transfer.
        for(Treasury.Currency currency:Treasury.Currency.values()){
            try{
                long amount=Math.min(MarketsBridge.balance(server,currency),IncomeLedger.MAX_AMOUNT);
                if(amount==0)continue;
                TreasuryData data=TreasuryData.get(server);
                Treasury next=data.treasury.copy();
                long now=System.currentTimeMillis();
                next.addFunds(currency,amount,Treasury.Kind.MARKET_TAX,null,"gui.kingdomtreasury.market_tax_income",now);
                next.settlePending(now);
                // A partial debit throws before commit, which leaves the market tax in escrow
                // instead of counting it twice.
                if(MarketsBridge.debit(server,currency,amount)!=amount){
                    throw new IllegalStateException("gui.kingdomtreasury.markets_unavailable");
                }
                commit(server,data,next);
                queueGovernorIncome(server,"message.kingdomtreasury.market_income",amount,currency);
            }catch(RuntimeException|LinkageError exception){
                // The first failure is kept and later ones are attached as suppressed, so one
                // rethrow reports them all.
                if(failure==null)failure=exception;
                else failure.addSuppressed(exception);
            }
        }
        if(failure instanceof RuntimeException runtime)throw runtime;
        if(failure instanceof LinkageError linkage)throw linkage;
    }

    /**
     * Used where a market failure must not interrupt the caller, such as a tick, a board sweep or
     * a snapshot.
     */
    private static void sweepMarketsSafely(MinecraftServer server){
        try{sweepMarkets(server);}catch(RuntimeException|LinkageError exception){
            long now=System.nanoTime();Long nextWarning=NEXT_MARKET_WARNING.get(server);
            // The warning is logged at most once per minute for each server, even if sweeps fail
            // every 20 ticks.
            if(nextWarning==null||now-nextWarning>=0){NEXT_MARKET_WARNING.put(server,now+MINUTE_NANOS);LOG.warn("Market tax remains in Markets escrow; treasury transfer could not complete",exception);}
        }
    }

    /**
     * The reward must be between 1 and 1,000,000,000 and is paid in the active wallet currency,
     * not the policy currency. The sweep runs first so returned escrow counts toward the balance.
     * Escrow is credited before publishing; if publishing fails it is debited back and the
     * treasury copy is dropped without commit.
     */
    public static UUID publishPublic(ServerPlayer manager,String title,String item,int quantity,long reward){requireManager(manager);if(!ContractsBridge.available())throw new IllegalStateException("gui.kingdomtreasury.contracts_unavailable");if(reward<1||reward>1_000_000_000L)throw new IllegalArgumentException("gui.kingdomtreasury.invalid_amount");sweep(manager.getServer());TreasuryData data=TreasuryData.get(manager.getServer());Treasury next=data.treasury.copy();Treasury.Currency currency=WalletBridge.activeCurrency();next.removeFunds(currency,reward,Treasury.Kind.CONTRACT_FUNDING,manager.getUUID(),"Public contract: "+title,System.currentTimeMillis());ContractsBridge.credit(manager.getServer(),currency,reward);UUID id;try{id=ContractsBridge.publish(manager,title,item,quantity,reward);}catch(RuntimeException|LinkageError exception){try{ContractsBridge.debit(manager.getServer(),currency,reward);}catch(RuntimeException|LinkageError restore){exception.addSuppressed(restore);}throw exception;}commit(manager.getServer(),data,next);return id;}
    /**
     * The sweep after cancelling pulls any refunded escrow back into the treasury at once.
     */
    public static void cancelPublic(ServerPlayer manager,UUID id){requireManager(manager);ContractsBridge.cancel(manager,id);sweep(manager.getServer());}
    public static int collect(ServerPlayer manager){requireManager(manager);return ContractsBridge.collect(manager);}
    /**
     * Removes the pending payroll batch. The error mapper turns a "No pending payroll batch"
     * failure into its own message key.
     */
    public static void cancelPayroll(ServerPlayer manager){requireManager(manager);TreasuryData data=TreasuryData.get(manager.getServer());Treasury next=data.treasury.copy();next.cancelPending(manager.getUUID(),System.currentTimeMillis());commit(manager.getServer(),data,next);}

    public static String snapshot(ServerPlayer player){return snapshot(player,"");}
    /**
     * Builds the JSON screen state. Realm or wallet read failures replace the message only when it
     * is blank, so the result of an action takes priority. An unreadable wallet is sent as -1.
     * success is true only for the result keys of actions that succeeded. In history, some entry
     * kinds are shown with a fixed message key instead of their details. An actor who is offline
     * is shown by the first 8 characters of their UUID.
     */
    public static String snapshot(ServerPlayer player,String message){requireSession(player);sweepMarketsSafely(player.getServer());Treasury treasury=TreasuryData.get(player.getServer()).treasury;Policy policy=treasury.policy();Map<String,Object> view=new LinkedHashMap<>();boolean manager=mayManage(player);String managerName="";try{if(RealmBridge.loaded()){RealmBridge.Governor governor=RealmBridge.governor(player.getServer(),System.currentTimeMillis());if(governor!=null)managerName=governor.name();}else if(treasury.standaloneManager()!=null){ServerPlayer online=player.getServer().getPlayerList().getPlayer(treasury.standaloneManager());managerName=online==null?treasury.standaloneManager().toString():online.getGameProfile().getName();}}catch(RuntimeException|LinkageError exception){if(message.isBlank())message="gui.kingdomtreasury.realm_unavailable";}long wallet=-1;try{wallet=WalletBridge.balance(player,policy.currency());}catch(RuntimeException|LinkageError exception){if(message.isBlank())message="gui.kingdomtreasury.profile_required";}view.put("manager",manager);view.put("managerName",managerName);view.put("message",message);view.put("currency",policy.currency().name());view.put("contractCurrency",WalletBridge.activeCurrency().name());view.put("playerBalance",wallet);view.put("activeCurrency",WalletBridge.activeCurrency().name());view.put("chroniclesLoaded",ChroniclesBridge.loaded());Map<String,Long> wallets=new LinkedHashMap<>();wallets.put("EMERALD",WalletBridge.balance(player,Treasury.Currency.EMERALD));long digitalWallet=-1;if(ChroniclesBridge.loaded())try{digitalWallet=WalletBridge.balance(player,Treasury.Currency.CHRONICLES);}catch(RuntimeException|LinkageError ignored){}wallets.put("CHRONICLES",digitalWallet);view.put("wallets",wallets);view.put("success",Set.of("gui.kingdomtreasury.donated","gui.kingdomtreasury.claimed","gui.kingdomtreasury.policy_saved","gui.kingdomtreasury.published","gui.kingdomtreasury.cancelled","gui.kingdomtreasury.collected","gui.kingdomtreasury.payroll_cancelled").contains(message));view.put("balances",treasury.balances());view.put("credits",Map.of(Treasury.Currency.EMERALD.name(),treasury.claims(player.getUUID(),Treasury.Currency.EMERALD),Treasury.Currency.CHRONICLES.name(),treasury.claims(player.getUUID(),Treasury.Currency.CHRONICLES)));Map<String,Object> rules=new LinkedHashMap<>();rules.put("taxMode",policy.taxMode());rules.put("taxBasisPoints",policy.taxBasisPoints());rules.put("marketTaxBasisPoints",policy.marketTaxBasisPoints());rules.put("casinoTaxBasisPoints",policy.casinoTaxBasisPoints());rules.put("fixedTax",policy.fixedTax());rules.put("salary",policy.salary());rules.put("periodHours",policy.periodHours());rules.put("activeMinutes",policy.activeMinutes());rules.put("minimumReputation",policy.minimumReputation());rules.put("currency",policy.currency());rules.put("reputationReward",policy.reputationPerPublicContract());rules.put("dailyReputationLimit",policy.dailyReputationLimit());view.put("policy",rules);view.put("salaryNext",treasury.nextCycleAt());Treasury.PendingBatch pending=treasury.pendingBatch();view.put("pendingPayroll",pending!=null);view.put("pendingPayrollCost",pending==null?0L:pending.totalNet());view.put("pendingPayrollCurrency",pending==null?policy.currency().name():pending.currency().name());view.put("taxDue",treasury.taxDue(player.getUUID(),policy.currency()));view.put("contractsAvailable",ContractsBridge.available());view.put("realmAvailable",RealmBridge.loaded());view.put("marketsAvailable",MarketsBridge.available());List<Map<String,Object>> contracts=List.of();if(ContractsBridge.available())try{contracts=ContractsBridge.contracts(player.getServer());}catch(RuntimeException|LinkageError exception){view.put("contractsAvailable",false);}view.put("contracts",contracts);view.put("history",treasury.history().stream().map(entry->{Map<String,Object> record=new LinkedHashMap<>();record.put("description",entry.kind()==Treasury.Kind.ECONOMY_TAX?"gui.kingdomtreasury.economy_tax_income":entry.kind()==Treasury.Kind.ECONOMY_POLICY?"gui.kingdomtreasury.economy_policy_changed":entry.kind()==Treasury.Kind.JUSTICE_INCOME?"gui.kingdomtreasury.justice_income":entry.kind()==Treasury.Kind.CASINO_TAX?"gui.kingdomtreasury.casino_tax_income":entry.kind()==Treasury.Kind.VILLAGER_TAX?"gui.kingdomtreasury.villager_tax_income":entry.kind()==Treasury.Kind.VILLAGER_POLICY?"gui.kingdomtreasury.villager_policy_changed":entry.details());record.put("kind",entry.kind());record.put("actor",entry.actor()==null?"":entry.actor().toString());record.put("details",entry.details());record.put("actorName",entry.actor()==null?"":player.getServer().getPlayerList().getPlayer(entry.actor())!=null?ChroniclesBridge.publicName(player.getServer().getPlayerList().getPlayer(entry.actor())):entry.actor().toString().substring(0,8));record.put("amount",entry.amount());record.put("currency",entry.currency());record.put("at",entry.time());return record;}).toList());return JSON.toJson(view);}

    /**
     * Stores the new treasury and marks it for saving before sending notices. Each online player
     * whose claim grew in a currency is told the difference. For example, a claim going from 100
     * to 250 reports 250 - 100 = 150. Notice failures are ignored so they never undo a commit.
     */
    private static void commit(MinecraftServer server,TreasuryData data,Treasury next){Treasury previous=data.treasury;data.treasury=next;data.setDirty();try{for(ServerPlayer player:server.getPlayerList().getPlayers())for(Treasury.Currency currency:Treasury.Currency.values()){long increase=next.claims(player.getUUID(),currency)-previous.claims(player.getUUID(),currency);if(increase>0)NotificationsBridge.notify(player,"salary",Component.translatable("message.kingdomtreasury.salary_available",money(increase,currency)));}}catch(RuntimeException|LinkageError ignored){}}
    /**
     * Emeralds are shown as a whole number. Other currencies are stored in hundredths: 1234
     * becomes 12.34, also given as 12,34 for locales that use a decimal comma.
     */
    private static Component money(long amount,Treasury.Currency currency){return currency==Treasury.Currency.EMERALD?Component.translatable("gui.kingdomtreasury.emerald_amount",Long.toString(amount)):Component.translatable("message.kingdomtreasury.euro_amount",BigDecimal.valueOf(amount,2).toPlainString(),BigDecimal.valueOf(amount,2).toPlainString().replace('.',','));}

    /**
     * Adds income into a single notice for each key and currency. The flush is scheduled 200 ticks
     * after the first queued amount, and later amounts do not move that deadline.
     */
    private static void queueGovernorIncome(MinecraftServer server,String key,long amount,Treasury.Currency currency){
        Map<IncomeNotice,Long> pending=INCOME_NOTICES.computeIfAbsent(server,ignored->new HashMap<>());
        IncomeNotice notice=new IncomeNotice(key,currency);
        long previous=pending.getOrDefault(notice,0L),total;
        // If the sum would overflow a long, the total so far is sent at once and the new amount
        // starts a fresh total.
        try{total=Math.addExact(previous,amount);}catch(ArithmeticException overflow){notifyGovernor(server,key,previous,currency,null);total=amount;}
        pending.put(notice,total);
        NEXT_INCOME_NOTICE.putIfAbsent(server,server.getTickCount()+200);
    }
    /**
     * The tick - next < 0 test stays correct if the tick counter wraps. Both maps are removed so
     * the next income starts a new 200-tick window.
     */
    private static void flushGovernorIncome(MinecraftServer server,int tick){
        Integer next=NEXT_INCOME_NOTICE.get(server);
        if(next==null||tick-next<0)return;
        NEXT_INCOME_NOTICE.remove(server);
        Map<IncomeNotice,Long> pending=INCOME_NOTICES.remove(server);
        if(pending!=null)pending.forEach((notice,amount)->notifyGovernor(server,notice.key(),amount,notice.currency(),null));
    }
    /**
     * Every online player who may manage is notified except exclude; with a null exclude, all of
     * them are. A failure is ignored because notices are informational.
     */
    private static void notifyGovernor(MinecraftServer server,String key,long amount,Treasury.Currency currency,UUID exclude){try{for(ServerPlayer player:server.getPlayerList().getPlayers())if(!player.getUUID().equals(exclude)&&mayManage(player))NotificationsBridge.notify(player,"treasury",Component.translatable(key,money(amount,currency)));}catch(RuntimeException|LinkageError ignored){}}
    /**
     * Pushes the wallet item changes to the client. A failure is only logged because the treasury
     * has already been committed.
     */
    private static void sync(ServerPlayer player){try{player.containerMenu.broadcastChanges();}catch(RuntimeException exception){LOG.warn("Treasury settled but inventory synchronization failed for {}",player.getUUID(),exception);}}
    private static void send(ServerPlayer player,String message){CrownNetwork.send(player,snapshot(player,message));}
    /**
     * The session is removed before sending, so later actions fail the session check. A chat
     * message is shown as well, since the close packet may not arrive.
     */
    private static void close(ServerPlayer player,String message){SESSIONS.remove(player.getUUID());try{CrownNetwork.send(player,JSON.toJson(Map.of("close",true,"message",message)));}catch(RuntimeException exception){LOG.debug("Could not close Crown Ledger screen for {}",player.getUUID(),exception);}player.displayClientMessage(Component.translatable(message),false);}
    /**
     * The value is read through its string form, so both "12" and 12 parse. longValueExact accepts
     * "12.0" as 12 but throws on "12.5" or on values outside the long range.
     */
    private static long number(JsonObject request,String key,long fallback){if(!request.has(key))return fallback;return new BigDecimal(request.get(key).getAsString()).longValueExact();}
    private static int integer(JsonObject request,String key,int fallback){return Math.toIntExact(number(request,key,fallback));}
    /**
     * Unlike integer, this rejects JSON strings, so "25" fails while 25 is accepted.
     */
    private static int numericInteger(JsonObject request,String key,int fallback){if(!request.has(key))return fallback;JsonElement value=request.get(key);if(!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber())throw new IllegalArgumentException("gui.kingdomtreasury.invalid_request");return integer(request,key,fallback);}
    private static Treasury.Currency currency(JsonObject request,String key,Treasury.Currency fallback){return Treasury.Currency.valueOf(text(request,key,fallback.name(),16));}
    /**
     * The length limit and the checks for ISO control characters and the section sign apply before
     * trimming. The returned value is trimmed.
     */
    private static String text(JsonObject request,String key,String fallback,int limit){String value=request.has(key)?request.get(key).getAsString():fallback;if(value.length()>limit||value.chars().anyMatch(c->Character.isISOControl(c)||c=='\u00a7'))throw new IllegalArgumentException("gui.kingdomtreasury.invalid_request");return value.trim();}
    /**
     * Keys with the screen's prefix pass through unchanged, four known messages are mapped to
     * their own keys, and anything else, including a null message, becomes invalid_request.
     */
    private static String error(RuntimeException exception){String value=exception.getMessage();if(value!=null&&value.startsWith("gui.kingdomtreasury."))return value;if("Insufficient treasury funds".equals(value))return "gui.kingdomtreasury.insufficient_funds";if("No pending payroll batch".equals(value))return "gui.kingdomtreasury.no_pending_payroll";if("Contract is no longer open".equals(value))return "gui.kingdomtreasury.contract_settled";if("Contract does not exist".equals(value))return "gui.kingdomtreasury.contract_missing";return "gui.kingdomtreasury.invalid_request";}
    /**
     * requirePlayer also rejects spectators and players without a server, then checks the thread.
     * A Session stores an immutable copy of the chest position and the player's dimension at open
     * time, fixes its expiry when created, and has lastAction 0 until the first action.
     */
    private static void requireThread(MinecraftServer server){if(server==null||!server.isSameThread())throw new IllegalStateException("gui.kingdomtreasury.invalid_request");}private static void requirePlayer(ServerPlayer player){if(player==null||player.getServer()==null||player.isSpectator())throw new IllegalStateException("gui.kingdomtreasury.invalid_request");requireThread(player.getServer());}private static final class Session{final BlockPos chest;final ResourceKey<Level> dimension;final long expires=System.nanoTime()+SESSION_NANOS;long lastAction;Session(ServerPlayer player,BlockPos chest){this.chest=chest==null?null:chest.immutable();dimension=player.level().dimension();}}
}
