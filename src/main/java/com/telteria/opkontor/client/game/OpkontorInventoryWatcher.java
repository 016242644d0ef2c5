/*
 * Turns changes in the local player's inventory into handover progress for open trades whose
 * listing item passes ItemCapture.isCustomItem, running every fifth client tick. update reads the
 * listings from the sync manager and keeps one HandoverItemTracker per listing blockId. It
 * resolves counterparties through the tab list and classifies each as nearby, away or unknown,
 * then stops counting for any ware key that several counting trades share. Trackers observe the
 * matching item count; for DIRECT routes their pending reports go out as sent or received
 * confirmations. The TRACKERS lock guards the tracker and hint collections, which movedFor and
 * watchStateFor also read.
 */
package com.telteria.opkontor.client.game;

import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorLog;
import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OpkontorInventoryWatcher {
    /**
     * update runs only on every fifth client tick; tick resets the counter each time it reaches
     * this value.
     */
    private static final int TICK_INTERVAL = 5;
    /** Quadrat der Reichweite von 16 Bloecken. */
    private static final double NEARBY_RANGE_SQR = 16.0 * 16.0;
    /**
     * 30 000 ms is both the minimum gap between repeated hints and the age after which
     * AMBIGUOUS_HINTED_AT entries are pruned.
     */
    private static final long HANDOVER_HINT_INTERVAL_MILLIS = 30_000L;
    /**
     * Keyed by listing blockId and pruned each pass to the listings counted in that pass; its lock
     * is also taken around HINTED_AT, AMBIGUOUS_HINTED_AT, MANUAL_WARNED and MISMATCH_WARNED.
     */
    private static final Map<String, HandoverItemTracker> TRACKERS = new HashMap<>();
    /**
     * Time of the last wait hint per listing blockId, used by hintToWait to throttle repeats.
     */
    private static final Map<String, Long> HINTED_AT = new HashMap<>();
    private static final Map<String, Long> AMBIGUOUS_HINTED_AT = new HashMap<>();
    /**
     * Ware keys that were ambiguous on the previous pass, replaced as a whole each update, so
     * warnAmbiguous is only reached when a key turns newly ambiguous.
     */
    private static Set<String> AMBIGUOUS_WARES = new HashSet<>();
    /**
     * blockIds that already got the manual-only notice; kept only while the trade stays open, so a
     * later reopened trade warns again.
     */
    private static final Set<String> MANUAL_WARNED = new HashSet<>();
    /**
     * Maps a trimmed, lowercased counterparty name to the profile id found in the tab list;
     * cleared only on a session change, so a resolved name is not looked up again.
     */
    private static final Map<String, UUID> COUNTERPARTY_IDS = new HashMap<>();
    /**
     * blockIds already warned about a description mismatch, pruned to open trades like
     * MANUAL_WARNED.
     */
    private static final Set<String> MISMATCH_WARNED = new HashSet<>();
    private static int tickCounter;
    private static boolean initialized;
    /**
     * Weak references let a previous player or level be collected; sessionChanged compares them by
     * identity only.
     */
    private static WeakReference<class_746> lastPlayer = new WeakReference<>(null);
    private static WeakReference<class_638> lastLevel = new WeakReference<>(null);

    /** Zustand des Inventarabgleichs eines offenen Handels. */
    @Environment(EnvType.CLIENT)
    public enum WatchState {
        /** Kein offener Handel mit erfassbarer Ware. */
        OFF,
        /** Mehrere offene Handel mit derselben Ware - kein Mitzaehlen. */
        AMBIGUOUS,
        /** Gegenseite nicht in der Tab-Liste - kein Mitzaehlen. */
        COUNTERPARTY_UNKNOWN,
        /** Gegenseite zu weit weg oder anderer Dimension - kein Mitzaehlen. */
        OUT_OF_RANGE,
        /** Der Handel wird gerade mitgezaehlt. */
        COUNTING
    }

    private OpkontorInventoryWatcher() {
    }

    /**
     * Repeated calls are no-ops, so the tick handler is registered at most once per run through
     * this method.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(OpkontorInventoryWatcher::tick);
    }

    /**
     * Returns 0 when no tracker exists, which covers trades that are not open or whose item is not
     * custom.
     */
    public static int movedFor(String listingBlockId) {
        synchronized (TRACKERS) {
            HandoverItemTracker tracker = TRACKERS.get(listingBlockId);
            return tracker == null ? 0 : tracker.moved();
        }
    }

    /** Zustand des Abgleichs fuer einen Eintrag. */
    public static WatchState watchStateFor(String listingBlockId) {
        // The checks run in a fixed order: ambiguity wins over counting, and a tracker that is not
        // counting reports UNKNOWN presence as COUNTERPARTY_UNKNOWN, any other presence as
        // OUT_OF_RANGE.
        long now = System.currentTimeMillis();
        synchronized (TRACKERS) {
            HandoverItemTracker tracker = TRACKERS.get(listingBlockId);
            if (tracker == null) {
                return WatchState.OFF;
            }
            if (tracker.ambiguous()) {
                return WatchState.AMBIGUOUS;
            }
            if (tracker.counting(now)) {
                return WatchState.COUNTING;
            }
            return tracker.presence() == HandoverItemTracker.Presence.UNKNOWN
                    ? WatchState.COUNTERPARTY_UNKNOWN
                    : WatchState.OUT_OF_RANGE;
        }
    }

    private static void tick(class_310 client) {
        if (++tickCounter < TICK_INTERVAL) {
            return;
        }
        // The counter restarts only here, so update runs on ticks 5, 10, 15 and so on.
        tickCounter = 0;
        // Any exception is logged and swallowed, so a failing pass does not escape the tick
        // handler and the next interval simply tries again.
        try {
            class_746 player = client.field_1724;
            // Nur auf Servern, auf denen OPKONTOR nutzbar ist.
            if (player == null || !OpsuchtServerGuard.canUseOpkontor(client)) {
                return;
            }
            update(client, player);
        } catch (Exception exception) {
            OpkontorLog.warn("Inventarabgleich der Uebergabe fehlgeschlagen.", exception);
        }
    }

    private static void update(class_310 client, class_746 player) {
        long now = System.currentTimeMillis();
        // A different player or level object invalidates counts taken in the old session, so every
        // tracker forgets its baseline and cached names are looked up afresh.
        if (sessionChanged(client, player)) {
            forgetBaselines();
            COUNTERPARTY_IDS.clear();
        }
        // The early return also skips the pruning at the end, so trackers and flags survive until
        // the player is alive again.
        if (player.method_29504()) {
            // Beim Tod leert sich das Inventar - das ist keine Uebergabe.
            forgetBaselines();
            return;
        }

        Set<String> active = new HashSet<>();
        Set<String> openTrades = new HashSet<>();
        // Spieler in der Naehe werden hoechstens einmal pro Tick ermittelt.
        Set<UUID> nearby = null;
        List<Candidate> candidates = new ArrayList<>();
        Set<String> unresolvedNames = new HashSet<>();
        List<PendingCandidate> pending = new ArrayList<>();
        for (ListingView listing : OpkontorSyncManager.getInstance().state().listings()) {
            HandoverView handover = listing.handover;
            // Only accepted trades with an accepted bid and an item, whose handover is missing or
            // not complete, go on.
            if (!(listing.accepted && listing.acceptedBidBlockId != null && listing.item != null)
                    || (handover != null && handover.complete)) {
                continue;
            }
            boolean seller = isSeller(listing);
            if (!seller && !isBuyer(listing)) {
                continue;
            }
            // The seller measures against goodsSent and the buyer against goodsReceived; with no
            // handover yet, nothing is confirmed and the agreed amount is the listing's item
            // count. Example: agreed 64, goodsSent 40 gives a seller 24 outstanding.
            int confirmed = handover == null ? 0 : (seller ? handover.goodsSent : handover.goodsReceived);
            int agreed = handover == null ? listing.item.count : handover.agreedCount;
            int outstanding = agreed - confirmed;
            if (outstanding <= 0) {
                continue;
            }
            // openTrades includes non-custom trades so their manual and mismatch flags are kept,
            // while active holds only custom ones and decides which trackers survive.
            openTrades.add(listing.blockId);
            if (!ItemCapture.isCustomItem(listing.item)) {
                // Ohne Sonderware-Merkmal ist eine Bewegung keinem Handel
                // zuzuordnen; bei direkter Uebergabe gibt es einmalig einen
                // Hinweis auf die manuelle Eingabe.
                if (handover != null) {
                    warnManualOnly(listing, handover);
                }
                continue;
            }
            active.add(listing.blockId);
            HandoverItemTracker tracker;
            synchronized (TRACKERS) {
                // The constructor flag is true on the buyer side; the tracker is created only on
                // first sight of the listing and then reused across passes.
                tracker = TRACKERS.computeIfAbsent(listing.blockId,
                        ignored -> new HandoverItemTracker(!seller));
            }
            // Bereits bestaetigte Mengen abgleichen, unabhaengig von der
            // Reichweite der Gegenseite.
            tracker.reconcile(confirmed, now);
            // Only names not yet in COUNTERPARTY_IDS are collected, and an empty name is never
            // looked up.
            String name = counterpartyName(listing, seller);
            if (!name.isEmpty() && !COUNTERPARTY_IDS.containsKey(name)) {
                unresolvedNames.add(name);
            }
            pending.add(new PendingCandidate(listing, handover, tracker, seller, outstanding, name));
        }
        // Gegenseiten erst nach dem Einsammeln gesammelt ueber die Tab-Liste nachschlagen.
        resolveMissingCounterparties(client, unresolvedNames);
        for (PendingCandidate pendingEntry : pending) {
            // Nearby players are computed lazily, so a pass with no pending trades never scans the
            // level.
            if (nearby == null) {
                nearby = nearbyPlayerIds(player, client.field_1687);
            }
            // An empty name gives a null id, which presenceOf turns into UNKNOWN.
            UUID counterparty = pendingEntry.counterpartyName().isEmpty()
                    ? null
                    : COUNTERPARTY_IDS.get(pendingEntry.counterpartyName());
            candidates.add(new Candidate(pendingEntry.listing(), pendingEntry.handover(),
                    pendingEntry.tracker(), pendingEntry.seller(),
                    presenceOf(client, nearby, counterparty), pendingEntry.outstanding()));
        }

        // Vorpruefung: Mehrere zaehlende Handel ueber dieselbe Ware sind nicht
        // unterscheidbar; dann wird fuer diese Ware nichts gezaehlt.
        Map<String, Integer> countingPerWare = new HashMap<>();
        // Keeps the first display name seen per ware key, used only for the wording of the
        // ambiguity warning.
        Map<String, String> wareNames = new HashMap<>();
        for (Candidate candidate : candidates) {
            // Only trades that would count take part in the ambiguity test; away or unknown trades
            // that are not counting never block others.
            if (candidate.wouldCount(now)) {
                countingPerWare.merge(candidate.wareKey(), 1, Integer::sum);
                wareNames.putIfAbsent(candidate.wareKey(), candidate.wareName());
            }
        }
        Set<String> mehrdeutig = new HashSet<>();
        for (Map.Entry<String, Integer> gruppe : countingPerWare.entrySet()) {
            // Example: two seller trades of the same itemId with customModelData 5 and both
            // counterparties nearby share the key ending in "|5|ab" with a count of 2, so both are
            // ambiguous, while a buyer trade of that ware uses a separate "|zu" key.
            if (gruppe.getValue() > 1) {
                mehrdeutig.add(gruppe.getKey());
                // The warning fires only on the pass where a key becomes ambiguous, and
                // warnAmbiguous throttles it further per key.
                if (!AMBIGUOUS_WARES.contains(gruppe.getKey())) {
                    warnAmbiguous(gruppe.getKey(), wareNames.get(gruppe.getKey()), now);
                }
            }
        }
        // Keys no longer ambiguous drop out here, so if they turn ambiguous again later, a new
        // warning is attempted.
        AMBIGUOUS_WARES = mehrdeutig;

        for (Candidate candidate : candidates) {
            // Every candidate gets its flag set on each pass, so the flag clears on the tracker as
            // soon as the conflict ends.
            boolean ambiguous = candidate.wouldCount(now)
                    && countingPerWare.getOrDefault(candidate.wareKey(), 0) > 1;
            candidate.tracker().setAmbiguous(ambiguous, now);
            if (ambiguous) {
                continue;
            }
            // The value from before observe is kept to detect whether this pass added movement.
            int movedBefore = candidate.tracker().moved();
            // The inventory count is passed as a supplier, so the inventory scan runs only if
            // observe calls it.
            candidate.tracker().observe(
                    () -> count(player.method_31548(), candidate.listing().item),
                    candidate.presence(),
                    now);
            // A new outgoing movement on the seller side triggers the throttled wait hint; on the
            // buyer side it triggers the one-time description check below.
            if (candidate.seller() && candidate.tracker().moved() > movedBefore) {
                hintToWait(candidate.listing(), now);
            }
            if (!candidate.seller() && candidate.tracker().moved() > movedBefore) {
                // Nach einem Zugang die erhaltene Ware mit der Beschreibung vergleichen.
                warnOnDescriptionMismatch(candidate.listing(), player);
            }
            // The tracker's pending amount is capped by reportLimit, which is 0 when no handover
            // exists yet.
            int report = candidate.tracker().pendingReport(reportLimit(candidate), now);
            if (report <= 0 || candidate.handover() == null
                    || !"DIRECT".equalsIgnoreCase(candidate.handover().route)) {
                // Automatisch gemeldet wird nur bei direkter Uebergabe.
                continue;
            }
            // For routes other than DIRECT the report is neither marked nor sent; here the tracker
            // is marked before the matching confirmation is issued for the accepted bid.
            candidate.tracker().markReported(report, now);
            OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
            if (candidate.seller()) {
                sync.confirmGoodsSent(candidate.listing().blockId, candidate.listing().acceptedBidBlockId,
                        report, "DIRECT");
            } else {
                sync.confirmGoodsReceived(candidate.listing().blockId, candidate.listing().acceptedBidBlockId,
                        report, "DIRECT");
            }
        }
        synchronized (TRACKERS) {
            // Trackers and wait hints last only while the trade is counted, manual and mismatch
            // flags last while it is open, and ambiguity hint times expire after 30 seconds.
            TRACKERS.keySet().retainAll(active);
            HINTED_AT.keySet().retainAll(active);
            MANUAL_WARNED.retainAll(openTrades);
            MISMATCH_WARNED.retainAll(openTrades);
            AMBIGUOUS_HINTED_AT.values().removeIf(at -> now - at >= HANDOVER_HINT_INTERVAL_MILLIS);
        }
    }

    /** Kandidat ohne Reichweite/Mehrdeutigkeit - fuer die Vorpruefung. */
    @Environment(EnvType.CLIENT)
    private record PendingCandidate(ListingView listing, HandoverView handover,
                                    HandoverItemTracker tracker, boolean seller,
                                    int outstanding, String counterpartyName) {
    }

    /** Offener Handel mit erfassbarer Ware - Kandidat fuers Mitzaehlen. */
    @Environment(EnvType.CLIENT)
    private record Candidate(ListingView listing, HandoverView handover, HandoverItemTracker tracker,
                             boolean seller, HandoverItemTracker.Presence presence, int outstanding) {
        /** Wuerde dieser Handel bei passender Lage mitzaehlen? */
        boolean wouldCount(long now) {
            // A trade counts either when its counterparty is NEARBY now or when its tracker still
            // reports counting at this time.
            return presence == HandoverItemTracker.Presence.NEARBY || tracker.counting(now);
        }

        /**
         * Falls back to the generic phrase when the item or its display name is missing or blank.
         */
        String wareName() {
            ItemPayload item = listing.item;
            return item == null || item.displayName == null || item.displayName.isBlank()
                    ? "dieselbe Ware"
                    : item.displayName;
        }

        /**
         * Items with positive customModelData are keyed by id and model data; otherwise the
         * display name separates them. Example: "minecraft:paper" with model data 7 on the seller
         * side gives "minecraft:paper|7|ab", and with 0 on the buyer side gives
         * "minecraft:paper|0|<displayName>|zu".
         */
        String wareKey() {
            ItemPayload item = listing.item;
            String base = item.customModelData > 0
                    ? item.itemId + "|" + item.customModelData
                    : item.itemId + "|0|" + item.displayName;
            // Abgabe und Zugang derselben Ware werden getrennt gezaehlt.
            return base + (seller ? "|ab" : "|zu");
        }
    }

    /**
     * Without a handover nothing may be reported; the seller may report up to everything still
     * outstanding.
     */
    private static int reportLimit(Candidate candidate) {
        HandoverView handover = candidate.handover();
        if (handover == null) {
            return 0;
        }
        if (candidate.seller()) {
            return candidate.outstanding();
        }
        // Zugang nur bis zur gemeldeten, noch nicht als erhalten bestaetigten Abgabe melden.
        int reportedOutflow = handover.goodsSent - handover.goodsReceived;
        return Math.min(candidate.outstanding(), Math.max(0, reportedOutflow));
    }

    /**
     * Warnt einmal pro Handel, wenn die erhaltene Ware von der Beschreibung
     * des Eintrags abweicht.
     */
    private static void warnOnDescriptionMismatch(ListingView listing, class_746 player) {
        // Only stacks that ItemCapture.matches are inspected; the warning combines the first
        // description deviation found with the first non-null usage deviation.
        ItemPayload expected = listing.item;
        if (expected == null) {
            return;
        }
        class_1661 inventory = player.method_31548();
        String deviation = null;
        String usage = null;
        boolean anyAsDescribed = false;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack == null || stack.method_7960() || !ItemCapture.matches(stack, expected)) {
                continue;
            }
            ItemPayload received;
            try {
                // If a stack cannot be captured, the whole check ends silently without setting the
                // warned flag, so a later incoming item retries it.
                received = ItemCapture.fromStack(stack);
            } catch (Exception ignored) {
                return;
            }
            String reason = ItemCapture.describeDeviation(received, expected);
            if (reason == null) {
                // Ein abweichendes Zweitstueck warnt nicht, wenn bereits
                // eines exakt der Beschreibung entspricht.
                anyAsDescribed = true;
            } else if (deviation == null) {
                deviation = reason;
            }
            if (usage == null) {
                usage = ItemCapture.describeUsageDeviation(received, expected);
            }
        }
        // A description deviation is dropped once any stack matches exactly, but a usage deviation
        // is still reported.
        if (anyAsDescribed) {
            deviation = null;
        }
        // With both reasons present they are joined with "; "; with only one, that one is used.
        String grund = deviation == null ? usage
                : usage == null ? deviation : deviation + "; " + usage;
        if (grund == null) {
            return;
        }
        synchronized (TRACKERS) {
            // The once-per-trade flag is set only when a reason exists, so a clean check leaves
            // the trade eligible for a later warning.
            if (!MISMATCH_WARNED.add(listing.blockId)) {
                return;
            }
        }
        String ware = expected.displayName == null || expected.displayName.isBlank()
                ? "Die erhaltene Ware" : expected.displayName;
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.WARNING,
                ware + ": Das erhaltene Item weicht von der Beschreibung des Eintrags ab ("
                        + grund + "). Pr\u00fcfe es, bevor du die \u00dcbergabe abschlie\u00dft - "
                        + "bei Bedarf \u00fcber \"Melden\" im Handel.",
                true);
    }

    /** Einmaliger Hinweis, dass eine DIREKTE Uebergabe ohne Sonderware-Merkmal manuell bleibt. */
    private static void warnManualOnly(ListingView listing, HandoverView handover) {
        // Only DIRECT handovers get the notice, and at most once while the trade stays open.
        if (!"DIRECT".equalsIgnoreCase(handover.route)) {
            return;
        }
        synchronized (TRACKERS) {
            if (!MANUAL_WARNED.add(listing.blockId)) {
                return;
            }
        }
        String ware = listing.item != null && listing.item.displayName != null
                && !listing.item.displayName.isBlank() ? listing.item.displayName : "Diese Ware";
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.INFO,
                ware + " ist keine Sonderware: OPKONTOR kann eine \u00dcbergabe nicht davon "
                        + "unterscheiden, dass jemand nebenbei dasselbe Item aufsammelt, und "
                        + "z\u00e4hlt deshalb nichts mit. Trage die Menge im \u00dcbergabefenster von Hand ein.",
                true);
    }

    private static void warnAmbiguous(String wareKey, String wareName, long now) {
        synchronized (TRACKERS) {
            Long last = AMBIGUOUS_HINTED_AT.get(wareKey);
            if (last != null && now - last < HANDOVER_HINT_INTERVAL_MILLIS) {
                return;
            }
            AMBIGUOUS_HINTED_AT.put(wareKey, now);
        }
        String ware = wareName == null || wareName.isBlank() ? "dieselbe Ware" : wareName;
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.WARNING,
                "Mehrere offene Handel \u00fcber " + ware + ", und die Gegenseiten sind in der "
                        + "N\u00e4he. OPKONTOR kann eine Bewegung dann keinem Handel zuordnen und "
                        + "z\u00e4hlt nichts mit - trage die Mengen im \u00dcbergabefenster von Hand ein.",
                true);
    }

    private static void hintToWait(ListingView listing, long now) {
        synchronized (TRACKERS) {
            Long last = HINTED_AT.get(listing.blockId);
            if (last != null && now - last < HANDOVER_HINT_INTERVAL_MILLIS) {
                return;
            }
            HINTED_AT.put(listing.blockId, now);
        }
        String buyer = listing.buyerName != null && !listing.buyerName.isBlank()
                ? listing.buyerName : "die Gegenseite";
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.INFO,
                "Ware abgegeben - warte kurz, bis " + buyer + " sie aufgesammelt hat. "
                        + "Erst der best\u00e4tigte Eingang schlie\u00dft die \u00dcbergabe ab.",
                true);
    }

    /**
     * Annahme-Pruefung: wie viele der angebotenen Artikel passen NICHT mehr in
     * das Inventar? Freie Slots ergeben jeweils einen vollen Stapel, dazu der
     * freie Rest in bestehenden Stapeln desselben Items. Ohne Spieler, Ware
     * oder positive Menge liefert die Pruefung 0.
     */
    public static int missingSpaceFor(class_746 player, ItemPayload expected, int count) {
        if (player == null || expected == null || count <= 0) {
            return 0;
        }
        // maxStackSize is clamped to at least 1, so an empty slot never adds zero capacity.
        int stackSize = Math.max(1, expected.maxStackSize);
        class_1661 inventory = player.method_31548();
        long capacity = 0L;
        // Nur die ersten 36 Slots (Hauptinventar und Schnellleiste) zaehlen.
        int slots = Math.min(inventory.method_5439(), 36);
        for (int slot = 0; slot < slots; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack == null || stack.method_7960()) {
                capacity += stackSize;
            } else if (ItemCapture.matches(stack, expected)) {
                // A matching stack adds only its remaining room, method_7914 minus method_7947,
                // never a negative amount.
                capacity += Math.max(0, stack.method_7914() - stack.method_7947());
            }
        }
        // Example: count 100, stack size 64, one empty slot and one matching stack holding 50 of
        // 64 give capacity 64 + 14 = 78, so 22 are missing; the long sum cannot overflow while
        // adding slots.
        return (int) Math.max(0L, count - capacity);
    }

    private static int count(class_1661 inventory, ItemPayload expected) {
        int total = 0;
        // Unlike missingSpaceFor, this scans every slot that method_5439 reports, not just the
        // first 36.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (ItemCapture.matches(stack, expected)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    private static Set<UUID> nearbyPlayerIds(class_746 self, class_638 level) {
        Set<UUID> nearby = new HashSet<>();
        if (level == null) {
            return nearby;
        }
        for (class_742 other : level.method_18456()) {
            // The player itself is excluded, and method_5858 is compared against the squared
            // range, so no square root is needed.
            if (other != self && other.method_5858(self) <= NEARBY_RANGE_SQR) {
                nearby.add(other.method_5667());
            }
        }
        return nearby;
    }

    private static String counterpartyName(ListingView listing, boolean seller) {
        // The counterparty is the buyer for a seller and the seller for a buyer; trimming and
        // lowercasing match the keys built in resolveMissingCounterparties.
        String name = seller ? listing.buyerName : listing.sellerName;
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static void resolveMissingCounterparties(class_310 client, Set<String> wanted) {
        if (wanted.isEmpty() || client.method_1562() == null) {
            return;
        }
        for (class_640 info : client.method_1562().method_2880()) {
            GameProfile profile = info.method_2966();
            if (profile == null || profile.name() == null) {
                continue;
            }
            String key = profile.name().trim().toLowerCase(Locale.ROOT);
            if (wanted.contains(key)) {
                COUNTERPARTY_IDS.put(key, profile.id());
            }
        }
    }

    private static HandoverItemTracker.Presence presenceOf(class_310 client, Set<UUID> nearby,
                                                           UUID counterparty) {
        // Presence is UNKNOWN without an id, without a connection, or when method_2871 returns
        // null for the id; otherwise NEARBY or AWAY depends only on the nearby set.
        if (counterparty == null || client.method_1562() == null
                || client.method_1562().method_2871(counterparty) == null) {
            return HandoverItemTracker.Presence.UNKNOWN;
        }
        return nearby.contains(counterparty)
                ? HandoverItemTracker.Presence.NEARBY
                : HandoverItemTracker.Presence.AWAY;
    }

    private static boolean sessionChanged(class_310 client, class_746 player) {
        // On the first call both references are empty, so this reports a change and records the
        // current player and level.
        boolean changed = lastPlayer.get() != player || lastLevel.get() != client.field_1687;
        if (changed) {
            lastPlayer = new WeakReference<>(player);
            lastLevel = new WeakReference<>(client.field_1687);
        }
        return changed;
    }

    private static void forgetBaselines() {
        synchronized (TRACKERS) {
            for (HandoverItemTracker tracker : TRACKERS.values()) {
                tracker.forgetBaseline();
            }
        }
    }

    private static boolean isSeller(ListingView listing) {
        // For REQUEST listings the roles flip: the accepted bidder sells and the listing owner
        // buys; for other listing types the owner sells.
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.acceptedBidMine : listing.mine;
    }

    private static boolean isBuyer(ListingView listing) {
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.mine : listing.acceptedBidMine;
    }
}
