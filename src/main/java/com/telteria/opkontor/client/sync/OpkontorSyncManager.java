/*
 * Keeps the client's local copy of the OPKONTOR block chain in step with the server and runs the
 * player's trade actions against the API. A client tick hook decides when a sync is due, and
 * reserveSyncAttempt throttles and backs off. performSync and runSync then fetch the delta from
 * the cached cursor, check it with BlockVerifier, merge it into the OpkontorStateStore and save it
 * through CWBCCache. Syncs, the cache load and every server action run in order on one daemon
 * worker thread; each action merges its returned block at once and then requests a follow-up sync.
 * Flags derived from the store (open listings, handover, unfinished trade) set the sync pace.
 * Results reach the UI through listeners and notices, both handed to
 * class_310.method_1551().execute.
 */
package com.telteria.opkontor.client.sync;

import com.telteria.opkontor.client.cache.CWBCCache;
import com.telteria.opkontor.client.classes.AcceptedTradeNotice;
import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.CatalogBatchSubmitRequest;
import com.telteria.opkontor.client.classes.CatalogBatchSubmitResponse;
import com.telteria.opkontor.client.classes.CatalogSubmitResponse;
import com.telteria.opkontor.client.classes.HandoverNotice;
import com.telteria.opkontor.client.classes.IncomingBid;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.MaintenanceInfo;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.classes.ReceivedRating;
import com.telteria.opkontor.client.classes.SubmitBlockResponse;
import com.telteria.opkontor.client.classes.SyncResponse;
import com.telteria.opkontor.client.classes.TradeRevealResponse;
import com.telteria.opkontor.client.config.OpkontorClientConfig;
import com.telteria.opkontor.client.cwbc.BlockVerifier;
import com.telteria.opkontor.client.gui.OpkontorMaintenanceGate;
import com.telteria.opkontor.client.gui.OpkontorNoticeOverlay;
import com.telteria.opkontor.client.gui.OpkontorScreen;
import com.telteria.opkontor.client.gui.OpkontorVersionGate;
import com.telteria.opkontor.client.net.OpkontorApiClient;
import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.state.OpkontorStateStore;
import com.telteria.opkontor.client.util.OpkontorFormat;
import com.telteria.opkontor.client.util.OpkontorLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class OpkontorSyncManager {
    /**
     * Created eagerly, and the private constructor keeps every caller on getInstance, so all
     * callers share the same throttling timestamps, state store and worker thread.
     */
    private static final OpkontorSyncManager INSTANCE = new OpkontorSyncManager();

    // Hash-Startwert einer leeren Kette.
    private static final String ZERO_HASH = BlockVerifier.GENESIS_HASH;

    // Mindestabstand zwischen zwei automatischen Abrufen bei offenem Screen.
    private static final long MIN_AUTO_SYNC_INTERVAL_MILLIS = 30_000L;
    // Hintergrund-Abgleich ohne offenen Screen: bei offenen eigenen Einträgen oder
    // unfertigem Handel öfter, sonst seltener.
    private static final long BACKGROUND_SYNC_INTERVAL_MILLIS = 60_000L;
    /**
     * Chosen by backgroundSyncIntervalMillis only when there is no active handover, no open own
     * listing and no unfinished trade; the background sync then runs at most every five minutes.
     */
    private static final long IDLE_BACKGROUND_SYNC_INTERVAL_MILLIS = 300_000L;
    // Bei aktiver Übergabe gilt der kürzere Intervall.
    private static final long HANDOVER_SYNC_INTERVAL_MILLIS = 15_000L;
    // Der manuelle Button darf nicht hämmern.
    private static final long MIN_MANUAL_SYNC_INTERVAL_MILLIS = 5_000L;
    // Mindestabstand für Abrufe nach eigenen Aktionen.
    private static final long MIN_ACTION_SYNC_INTERVAL_MILLIS = 2_500L;
    // Mehr neue Gebote als diese Zahl werden in einer zusammenfassenden Meldung gemeldet.
    private static final int MAX_INDIVIDUAL_BID_NOTICES = 3;
    // Exponentielles Backoff nach fehlgeschlagenen Abrufen.
    private static final long FAILED_SYNC_INITIAL_BACKOFF_MILLIS = 15_000L;
    /**
     * Cap for the doubling in finishSyncAttempt: consecutive failures block unforced syncs for 15
     * s, 30 s, 60 s, 120 s, 240 s, and then 300 s for every further failure until a sync succeeds.
     */
    private static final long FAILED_SYNC_MAX_BACKOFF_MILLIS = 300_000L;
    // Intervall der lokalen Kettenbereinigung.
    private static final long PRUNE_INTERVAL_MILLIS = 30 * 60_000L;

    /**
     * A single thread runs every sync, the cache load and every server action in submission order,
     * so syncs and actions from this class never overlap one another; as a daemon thread it does
     * not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OPKONTOR Sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by its own monitor rather than the instance lock; notifyListeners copies it under
     * that monitor, so a listener may add or remove itself during a callback.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * True from a successful reserveSyncAttempt until finishSyncAttempt; while it is set, every
     * further sync request, even a forced one, returns at once without queuing anything.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);

    /**
     * Loaded in initialize, or lazily by config(); runSync and applyMaintenance write server
     * values back into it.
     */
    private OpkontorClientConfig config;
    private OpkontorApiClient apiClient;
    /**
     * Holds the verified blocks and the cursor (last index and hash) that runSync extends; state()
     * hands out this same instance.
     */
    private final OpkontorStateStore stateStore = new OpkontorStateStore();
    /**
     * Start time of the last reserved sync of any trigger. Every interval check measures from
     * here, so an action or manual sync also postpones the next automatic one.
     */
    private volatile long lastSyncAttemptMillis = 0L;
    private volatile long lastManualSyncMillis = 0L;
    /**
     * Set by finishSyncAttempt after a failure; until this time passes, only a forced sync gets
     * through reserveSyncAttempt and neither tick check fires.
     */
    private volatile long syncBlockedUntilMillis = 0L;
    /**
     * Current backoff step; 0 means there has been no failure since the last success.
     */
    private volatile long failureBackoffMillis = 0L;
    /**
     * Read and written only by pruneIfDue on the worker; starting at 0 makes the first sync after
     * startup prune.
     */
    private long lastPruneMillis = 0L;

    /**
     * Makes initialize idempotent, so the tick handler is registered once.
     */
    private boolean initialized;
    /**
     * Written through setScreenOpen; picks the screen-open auto interval in the tick handler
     * instead of the background pace.
     */
    private boolean screenOpen;
    /**
     * Each of these notified flags limits one kind of notice to a single message until its
     * condition clears. The critical-version flag resets when a sync reports no critical version,
     * and the maintenance flag when maintenance ends. The access-denied flag resets once the sync
     * call returns; the session and failure flags reset on a successful sync.
     */
    private volatile boolean criticalVersionNotified;
    private volatile boolean maintenanceNotified;
    private volatile boolean sessionExpiredNotified;
    // Bewertungs-Hinweise, die schon angezeigt wurden: einmal hinweisen reicht,
    // der Spieler bewertet (oder auch nicht) im Kontor.
    private final Set<String> ratingPromptsNotified = ConcurrentHashMap.newKeySet();
    private volatile boolean accessDeniedNotified;
    private volatile boolean syncFailureNotified;
    /**
     * Copied from each sync response and read by canSubmitCatalogItem and isTwitchLive; volatile
     * so readers on other threads see the latest value.
     */
    private volatile boolean catalogContributor;
    private volatile boolean twitchLive;
    /**
     * Recomputed from stateStore after the cache load, after each merged own block and after each
     * sync. Together with unfinishedTrade these pick the background interval, and activeHandover
     * also shortens the screen-open interval.
     */
    private volatile boolean openOwnListings;
    private volatile boolean activeHandover;
    // Unfertiger eigener Handel: hält die Hintergrund-Abfrage auf dem kürzeren Intervall.
    private volatile boolean unfinishedTrade;

    private OpkontorSyncManager() {
    }

    public static OpkontorSyncManager getInstance() {
        return INSTANCE;
    }

    /** Hinweis auf ausstehende Zeugen, falls Zeugen aktiv sind. */
    private static String witnessHint() {
        // The suffix starts with a space so it can be appended directly to a success message; it
        // is empty when witnesses are off.
        return OpkontorStateStore.witnessesEnabled() ? " Wartet noch auf Zeugen." : "";
    }

    /**
     * Only the first call does anything. The cache load is queued on the worker here, and because
     * that thread runs tasks in order, a sync requested after initialize runs only after the
     * cached chain is in the store.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        config = OpkontorClientConfig.load();
        apiClient = new OpkontorApiClient();
        executor.execute(this::loadCachedChain);
        // Runs at the end of every client tick. Both paths go through syncIfDue, whose AUTO
        // throttle (30 s, or 15 s during a handover) is never longer than the background interval,
        // so the due checks here are the gate that actually decides.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // No sync is started at all while client.field_1724 is null.
            if (client.field_1724 == null) {
                return;
            }
            // Bei offenem OPKONTOR-Screen im Automatik-Intervall abrufen.
            if (screenOpen && isAutoSyncDue()) {
                // Returning here keeps the background branch from running in the same tick, so one
                // tick starts at most one sync.
                syncIfDue();
                return;
            }
            // Hintergrund-Abgleich ohne offenen Screen, nur wenn OPKONTOR auf dem Server nutzbar ist.
            if (isBackgroundSyncDue() && OpsuchtServerGuard.canUseOpkontor(client)) {
                syncIfDue();
            }
        });
    }

    /**
     * Lädt den lokalen Blockcache im Worker-Thread. Parsing, Sortierung und
     * Status-Indizierung eines großen lokalen Bestands dürfen Connect und Render-Thread nicht
     * blockieren.
     */
    private void loadCachedChain() {
        try {
            stateStore.setWitnessesEnabled(config.witnessesEnabled);
            OpkontorHiddenListings.setShowHidden(config.showHiddenListings);
            // Gemerkte Wartungszeit sofort scharf schalten - vor dem ersten Sync-Abruf.
            OpkontorMaintenanceGate.restore(config.maintenanceUntil, config.maintenanceMessage);
            CWBCCache cache = CWBCCache.load();
            // An invalid or empty cache leaves the store empty at index 0 with the genesis hash,
            // so runSync requests the whole chain from index 0.
            if (cache.valid && !cache.blocks.isEmpty()) {
                stateStore.replaceAll(cache.blocks, cache.lastIndex, cache.lastHash);
            } else {
                stateStore.setCursor(0, ZERO_HASH);
            }
            // The interval flags are derived from the loaded blocks, so the first background sync
            // already runs at the right pace.
            openOwnListings = stateStore.hasOpenOwnListings();
            activeHandover = stateStore.hasActiveHandover();
            unfinishedTrade = stateStore.hasUnfinishedTrade();
            notifyListeners();
        } catch (Exception exception) {
            OpkontorLog.error("Lokaler Blockcache konnte nicht geladen werden.", exception);
            stateStore.setCursor(0, ZERO_HASH);
        }
    }

    public OpkontorStateStore state() {
        return stateStore;
    }


    /** Ob Katalogvorschläge erlaubt sind (vom Server gesetzt). */
    public boolean canSubmitCatalogItem() {
        return catalogContributor;
    }

    /** Ob laut Server gerade ein Twitch-Stream live ist. */
    public boolean isTwitchLive() {
        return twitchLive;
    }

    /**
     * Lazy fallback for callers that run before initialize; after initialize it returns the
     * instance loaded there.
     */
    public OpkontorClientConfig config() {
        if (config == null) {
            config = OpkontorClientConfig.load();
        }
        return config;
    }

    /**
     * Opening the screen asks for a sync right away, still subject to the interval and backoff
     * checks in reserveSyncAttempt; closing only switches the tick handler to the background pace.
     */
    public synchronized void setScreenOpen(boolean open) {
        screenOpen = open;
        if (open) {
            syncIfDue();
        }
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * With forceFromZero true, reserveSyncAttempt skips the backoff and interval checks, and
     * runSync fetches from index 0; only a sync already reserved still blocks it.
     */
    public CompletableFuture<Void> syncNow(boolean forceFromZero) {
        return requestSync(forceFromZero, SyncTrigger.AUTO);
    }

    public CompletableFuture<Void> syncIfDue() {
        return requestSync(false, SyncTrigger.AUTO);
    }

    /**
     * MANUAL trigger: allowed 5 s after the last sync of any kind, and failSync shows its notice
     * for every failed manual sync.
     */
    public CompletableFuture<Void> syncManual() {
        return requestSync(false, SyncTrigger.MANUAL);
    }

    /**
     * Merges the block the server returned for the player's own action at once, marked as mine, so
     * the UI shows it before the follow-up sync; a null block is ignored. The flags are recomputed
     * because the new block may open or close a handover.
     */
    private void applySubmittedBlock(CWBCBlock block) {
        if (block == null) return;
        block.mine = true;
        stateStore.merge(List.of(block));
        openOwnListings = stateStore.hasOpenOwnListings();
        activeHandover = stateStore.hasActiveHandover();
        unfinishedTrade = stateStore.hasUnfinishedTrade();
        notifyListeners();
    }

    /**
     * Returns an already completed future when the attempt is refused, so callers cannot tell a
     * skipped sync from a finished one. The finally block releases syncRunning and updates the
     * backoff even if performSync throws.
     */
    private CompletableFuture<Void> requestSync(boolean forceFromZero, SyncTrigger trigger) {
        if (!reserveSyncAttempt(forceFromZero, trigger)) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            boolean success = false;
            try {
                success = performSync(forceFromZero, trigger);
            } finally {
                finishSyncAttempt(success);
            }
        }, executor);
    }

    /**
     * Synchronized check-and-set, so two callers cannot both reserve. Example with AUTO and no
     * handover: after an attempt at t=0, a call at t=20 s is refused; at t=31 s it is accepted and
     * lastSyncAttemptMillis becomes 31 s. If that sync fails at once, unforced triggers stay
     * blocked until about t=46 s.
     */
    private synchronized boolean reserveSyncAttempt(boolean forceFromZero, SyncTrigger trigger) {
        long now = System.currentTimeMillis();
        if (syncRunning.get()) {
            return false;
        }
        if (!forceFromZero) {
            if (now < syncBlockedUntilMillis) {
                return false;
            }
            long minInterval = switch (trigger) {
                case AUTO -> autoSyncIntervalMillis();
                case MANUAL -> MIN_MANUAL_SYNC_INTERVAL_MILLIS;
                case ACTION -> MIN_ACTION_SYNC_INTERVAL_MILLIS;
            };
            if (now - lastSyncAttemptMillis < minInterval) {
                return false;
            }
            if (trigger == SyncTrigger.MANUAL && now - lastManualSyncMillis < MIN_MANUAL_SYNC_INTERVAL_MILLIS) {
                return false;
            }
        }
        // Both timestamps are set at reservation, not at completion, so the intervals are measured
        // from the start of a sync.
        syncRunning.set(true);
        lastSyncAttemptMillis = now;
        if (trigger == SyncTrigger.MANUAL) {
            lastManualSyncMillis = now;
        }
        return true;
    }

    /**
     * On success, all backoff state and the once-per-outage notice flags are reset. On failure,
     * the backoff doubles from 15 s up to 300 s; after three failures in a row, the next unforced
     * sync waits 60 s from the end of the third.
     */
    private synchronized void finishSyncAttempt(boolean success) {
        long now = System.currentTimeMillis();
        if (success) {
            failureBackoffMillis = 0L;
            syncBlockedUntilMillis = 0L;
            sessionExpiredNotified = false;
            syncFailureNotified = false;
        } else {
            failureBackoffMillis = failureBackoffMillis <= 0L
                    ? FAILED_SYNC_INITIAL_BACKOFF_MILLIS
                    : Math.min(failureBackoffMillis * 2L, FAILED_SYNC_MAX_BACKOFF_MILLIS);
            syncBlockedUntilMillis = now + failureBackoffMillis;
        }
        syncRunning.set(false);
    }

    /**
     * Uses the same backoff and AUTO interval checks as reserveSyncAttempt, so the tick only calls
     * syncIfDue when those checks would pass; a sync that is already running is checked only
     * inside reserveSyncAttempt.
     */
    private boolean isAutoSyncDue() {
        long now = System.currentTimeMillis();
        if (now < syncBlockedUntilMillis) {
            return false;
        }
        return now - lastSyncAttemptMillis >= autoSyncIntervalMillis();
    }

    /** Soll der Hintergrund-Abgleich (ohne OPKONTOR-Screen) jetzt laufen? */
    private boolean isBackgroundSyncDue() {
        long now = System.currentTimeMillis();
        // A failure backoff also holds back the background sync, even at the 15 s handover pace.
        if (now < syncBlockedUntilMillis) {
            return false;
        }
        return now - lastSyncAttemptMillis >= backgroundSyncIntervalMillis();
    }

    /** Hintergrund-Takt: schnell bei offenem Handel, sparsam ohne laufenden Vorgang. */
    private long backgroundSyncIntervalMillis() {
        // A handover outranks the other flags. With a handover and open listings the pace is 15 s;
        // with only open listings or an unfinished trade it is 60 s; otherwise it is 300 s.
        if (activeHandover) {
            return HANDOVER_SYNC_INTERVAL_MILLIS;
        }
        return (openOwnListings || unfinishedTrade)
                ? BACKGROUND_SYNC_INTERVAL_MILLIS
                : IDLE_BACKGROUND_SYNC_INTERVAL_MILLIS;
    }

    // Fester Automatik-Intervall, bei aktiver Übergabe kürzer.
    private long autoSyncIntervalMillis() {
        if (activeHandover) {
            return HANDOVER_SYNC_INTERVAL_MILLIS;
        }
        // Outside a handover the result is max(30 000, 30 × 1000), so a fixed 30 s.
        int seconds = 30;
        return Math.max(MIN_AUTO_SYNC_INTERVAL_MILLIS, seconds * 1000L);
    }

    public CompletableFuture<Void> createListing(ItemPayload item, String listingType) {
        return createListing(item, listingType, null);
    }

    /**
     * Runs on the worker. A null or blank type becomes OFFER and any other type is upper-cased, so
     * "request" is sent as REQUEST and gets the purchase-request success text.
     */
    public CompletableFuture<Void> createListing(ItemPayload item, String listingType, BigDecimal priceLimit) {
        return CompletableFuture.runAsync(() -> {
            try {
                String safeListingType = listingType == null || listingType.isBlank()
                        ? "OFFER"
                        : listingType.toUpperCase(Locale.ROOT);
                SubmitBlockResponse response = apiClient.createListing(item, safeListingType, priceLimit);
                // A response with ok false is turned into an exception, so the catch block logs it
                // and shows the server's message as the error notice; every action below follows
                // this pattern.
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(
                        NoticeType.SUCCESS,
                        response.message == null
                                ? "REQUEST".equals(safeListingType)
                                ? "Ankaufgesuch wurde eingestellt." + witnessHint()
                                : "Item wurde eingestellt." + witnessHint()
                                : response.message
                );
                applySubmittedBlock(response.block);
                // Queued behind this task on the same worker. It is dropped if the last sync began
                // less than 2.5 s ago. It is also dropped if a sync is already reserved; that sync
                // is then queued behind this task as well and fetches the new block.
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Eintrag konnte nicht erstellt werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Eintrag fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /**
     * Reicht einen Katalogvorschlag ein. Es entsteht kein Kettenblock.
     */
    public CompletableFuture<Void> submitCatalogItem(String itemId, String displayName, int customModelData,
            String itemSnbt, String category) {
        // No block comes back from a catalog proposal, so nothing is merged and no follow-up sync
        // is requested.
        return CompletableFuture.runAsync(() -> {
            try {
                CatalogSubmitResponse response = apiClient.submitCatalogItem(itemId, displayName, customModelData, itemSnbt, category);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null
                        ? "Item wurde zum Katalog eingereicht und wartet auf Freigabe."
                        : response.message);
            } catch (Exception exception) {
                OpkontorLog.error("Katalog-Vorschlag konnte nicht eingereicht werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Vorschlag fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /**
     * Reicht mehrere Katalogvorschläge auf einmal ein. Das Ergebnis geht im Client-Thread an
     * {@code onResult}, bei einem Fehler {@code null}.
     */
    public CompletableFuture<Void> submitCatalogBatch(
            List<CatalogBatchSubmitRequest.Item> items,
            Consumer<CatalogBatchSubmitResponse> onResult
    ) {
        // Both outcomes reach onResult through onClientThread: the response on success, or null
        // after any exception, including a response with ok false.
        return CompletableFuture.runAsync(() -> {
            try {
                CatalogBatchSubmitResponse response = apiClient.submitCatalogBatch(items);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message != null && !response.message.isBlank()
                        ? response.message : "Sammelvorschlag eingereicht.");
                onClientThread(onResult, response);
            } catch (Exception exception) {
                OpkontorLog.error("Sammelvorschlag konnte nicht eingereicht werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Sammelvorschlag fehlgeschlagen: " + safeMessage(exception));
                onClientThread(onResult, null);
            }
        }, executor);
    }

    /** Führt einen Callback im Client-Thread aus (null = still). */
    private static <T> void onClientThread(Consumer<T> callback, T value) {
        if (callback == null) return;
        // The callback is handed to class_310.method_1551().execute, the same path that
        // notifyListeners and notifyPlayer use, instead of running on the worker.
        class_310.method_1551().execute(() -> callback.accept(value));
    }

    public CompletableFuture<Void> placeBid(String listingBlockId, BigDecimal amount) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.placeBid(listingBlockId, amount);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(
                        NoticeType.SUCCESS,
                        response.message == null ? "Gebot wurde eingetragen." + witnessHint() : response.message
                );
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gebot konnte nicht abgegeben werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Gebot fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    // ── Übergabe-Aktionen ─────────────────────────────────────
    // Jede Aktion folgt demselben Muster: Server fragen, Meldung anzeigen, Antwort-Block
    // als eigenen Block einbuchen und neu abgleichen.

    public CompletableFuture<Void> startHandover(String listingBlockId, String bidBlockId, String route) {
        return handoverAction(() -> apiClient.startHandover(listingBlockId, bidBlockId, route),
                "Übergabe begonnen.", "Übergabe konnte nicht begonnen werden");
    }

    public CompletableFuture<Void> confirmPayment(String listingBlockId, String bidBlockId, BigDecimal amount,
                                                  BigDecimal fee, String route) {
        return handoverAction(() -> apiClient.confirmPayment(listingBlockId, bidBlockId, amount, fee, route),
                "Geldeingang bestätigt.", "Geldeingang konnte nicht bestätigt werden");
    }

    public CompletableFuture<Void> confirmGoodsSent(String listingBlockId, String bidBlockId, int count, String route) {
        return handoverAction(() -> apiClient.confirmGoodsSent(listingBlockId, bidBlockId, count, route),
                "Warenabgang vermerkt.", "Warenabgang konnte nicht vermerkt werden");
    }

    public CompletableFuture<Void> confirmGoodsReceived(String listingBlockId, String bidBlockId, int count, String route) {
        return handoverAction(() -> apiClient.confirmGoodsReceived(listingBlockId, bidBlockId, count, route),
                "Wareneingang bestätigt.", "Wareneingang konnte nicht bestätigt werden");
    }

    public CompletableFuture<Void> disputeTrade(String listingBlockId, String bidBlockId, String reason) {
        return handoverAction(() -> apiClient.disputeTrade(listingBlockId, bidBlockId, reason),
                "Der Handel wurde als strittig vermerkt.", "Meldung konnte nicht gespeichert werden");
    }

    /** Server-Aufruf einer Übergabe-Aktion. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface HandoverCall {
        /**
         * Declared to throw any Exception, so each OpkontorApiClient call can be passed as a
         * lambda; the catch in handoverAction turns every failure into an error notice.
         */
        SubmitBlockResponse execute() throws Exception;
    }

    /**
     * Shared body for the handover steps. Unlike the other actions, its success notice is also
     * written to chat while the Kontor screen is open. The error prefix is reused for the log line
     * (followed by a period) and for the player notice (followed by a colon and the message).
     */
    private CompletableFuture<Void> handoverAction(HandoverCall call, String fallbackMessage, String errorPrefix) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = call.execute();
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null ? fallbackMessage : response.message, true);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error(errorPrefix + ".", exception);
                notifyPlayer(NoticeType.ERROR, errorPrefix + ": " + safeMessage(exception));
            }
        }, executor);
    }

    /** Löscht das eigene Gebot. */
    public CompletableFuture<Void> deleteBid(String listingBlockId, String bidBlockId) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.deleteBid(listingBlockId, bidBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null
                        ? "Gebot wurde gelöscht." + witnessHint() : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gebot konnte nicht gelöscht werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Gebot löschen fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Lehnt ein Gebot auf einen eigenen Eintrag ab. */
    public CompletableFuture<Void> rejectBid(String listingBlockId, String bidBlockId) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.rejectBid(listingBlockId, bidBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS,
                        response.message == null ? "Gebot abgelehnt." + witnessHint() : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gebot konnte nicht abgelehnt werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Gebot ablehnen fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Ändert das Preislimit eines eigenen Eintrags. */
    public CompletableFuture<Void> updatePriceLimit(String listingBlockId, BigDecimal priceLimit) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.updatePriceLimit(listingBlockId, priceLimit);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS,
                        response.message == null ? "Preislimit geändert." + witnessHint() : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Preislimit konnte nicht geändert werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Preislimit ändern fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Löscht einen eigenen Eintrag. */
    public CompletableFuture<Void> deleteListing(String listingBlockId) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.deleteListing(listingBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null
                        ? "Eintrag wurde gelöscht." + witnessHint() : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Eintrag konnte nicht gelöscht werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Eintrag löschen fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Trägt einen Gegenpreis zu einem Gebot ein. */
    public CompletableFuture<Void> createCounterOffer(String listingBlockId, String bidBlockId, BigDecimal amount) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.createCounterOffer(listingBlockId, bidBlockId, amount);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null
                        ? "Gegenpreis wurde eingetragen." + witnessHint() : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gegenpreis konnte nicht erstellt werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Gegenpreis fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Nimmt einen Gegenpreis an; auch bei einem Fehler wird neu abgeglichen. */
    public CompletableFuture<Void> acceptCounterOffer(String listingBlockId, String bidBlockId, String counterOfferBlockId) {
        // Uses TradeRevealResponse so describeOwnAcceptedTrade can name the counterparty and the
        // amount. The catch block also requests a sync, so the local state catches up with
        // whatever changed on the server when an accept is refused.
        return CompletableFuture.runAsync(() -> {
            try {
                TradeRevealResponse response = apiClient.acceptCounterOffer(listingBlockId, bidBlockId, counterOfferBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, describeOwnAcceptedTrade(response, listingBlockId), true);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gegenpreis konnte nicht akzeptiert werden.", exception);
                notifyPlayer(NoticeType.ERROR, describeAcceptFailure(exception));
                requestSync(false, SyncTrigger.ACTION);
            }
        }, executor);
    }

    /** Lehnt einen Gegenpreis ab. */
    public CompletableFuture<Void> rejectCounterOffer(String listingBlockId, String bidBlockId, String counterOfferBlockId) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.rejectCounterOffer(listingBlockId, bidBlockId, counterOfferBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, response.message == null ? "Gegenpreis abgelehnt." : response.message);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Gegenpreis konnte nicht abgelehnt werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Gegenpreis ablehnen fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Erteilt den Zuschlag auf ein Gebot; auch bei einem Fehler wird neu abgeglichen. */
    public CompletableFuture<Void> acceptBid(String listingBlockId, String bidBlockId) {
        // Same flow as acceptCounterOffer: a refused accept is explained by describeAcceptFailure
        // and followed by a sync.
        return CompletableFuture.runAsync(() -> {
            try {
                TradeRevealResponse response = apiClient.acceptBid(listingBlockId, bidBlockId);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(NoticeType.SUCCESS, describeOwnAcceptedTrade(response, listingBlockId), true);
                applySubmittedBlock(response.block);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Zuschlag konnte nicht erteilt werden.", exception);
                notifyPlayer(NoticeType.ERROR, describeAcceptFailure(exception));
                requestSync(false, SyncTrigger.ACTION);
            }
        }, executor);
    }

    /**
     * Maps each failure to its notice and returns the success flag that finishSyncAttempt uses. A
     * 409 on an incremental sync deletes the cache, empties the store and retries once from index
     * 0 on this thread. A 409 during that forced retry falls through to failSync, so the recursion
     * goes at most one level deep.
     */
    private boolean performSync(boolean forceFromZero, SyncTrigger trigger) {
        try {
            return runSync(forceFromZero);
        } catch (OpkontorApiClient.SessionExpiredException exception) {
            return failSessionExpired(exception);
        } catch (OpkontorApiClient.ApiException exception) {
            if (exception.statusCode == 409 && !forceFromZero) {
                OpkontorLog.error("Sync-Konflikt (HTTP 409). Lokaler Cache wird verworfen und neu geladen.", exception);
                notifyPlayer(NoticeType.WARNING, "Lokaler Cache war veraltet und wird neu geladen.");
                CWBCCache.delete();
                stateStore.replaceAll(List.of(), 0, ZERO_HASH);
                // Nach verworfenem Cache sofort vollständig neu laden.
                return performSync(true, trigger);
            }
            if (exception.statusCode == 403) {
                return failAccessDenied(exception);
            }
            return failSync(exception, trigger);
        } catch (Exception exception) {
            return failSync(exception, trigger);
        }
    }

    /**
     * Logs on every call, but the notice depends on accessDeniedNotified, which runSync clears
     * once a sync call returns. Returning false means a 403 also grows the backoff.
     */
    private boolean failAccessDenied(OpkontorApiClient.ApiException exception) {
        // Nur einmal melden, bis wieder ein Abruf gelingt.
        OpkontorLog.warn("Zugriff vom API-Server verweigert (HTTP 403). " + safeMessage(exception), null);
        if (!accessDeniedNotified) {
            accessDeniedNotified = true;
            notifyPlayer(NoticeType.ERROR, safeMessage(exception));
        }
        return false;
    }

    /**
     * A MANUAL sync shows its notice on every failure; automatic and action syncs show it only for
     * the first failure after a success.
     */
    private boolean failSync(Exception exception, SyncTrigger trigger) {
        OpkontorLog.error("Synchronisierung fehlgeschlagen.", exception);
        if (trigger == SyncTrigger.MANUAL || !syncFailureNotified) {
            syncFailureNotified = true;
            // Während einer bekannten Wartung stattdessen deren Erklärung zeigen.
            String wartung = OpkontorMaintenanceGate.explainUnreachable();
            notifyPlayer(wartung == null ? NoticeType.ERROR : NoticeType.WARNING,
                    wartung == null
                            ? "OPKONTOR ist gerade nicht erreichbar. Es versucht es von selbst erneut."
                            : wartung);
        }
        return false;
    }

    /**
     * The notice is shown once until a sync succeeds; returning false applies the normal backoff.
     */
    private boolean failSessionExpired(OpkontorApiClient.SessionExpiredException exception) {
        OpkontorLog.warn("Mojang-Sitzung abgelehnt (HTTP 403). " + safeMessage(exception), null);
        if (!sessionExpiredNotified) {
            sessionExpiredNotified = true;
            notifyPlayer(
                    NoticeType.ERROR,
                    "Für eine neue OPKONTOR-Sitzung ist ein Client-Neustart (Re-Login im Launcher) nötig – "
                            + "der Minecraft-Token lässt sich im laufenden Spiel nicht erneuern. "
                            + "Eine bereits aktive Sitzung bleibt davon unberührt."
            );
        }
        return false;
    }

    /**
     * An empty store or a forced sync fetches from index 0, otherwise from the cursor's last
     * index. For example, with the cursor at index 120 the request starts at 120, and
     * BlockVerifier checks the returned blocks against the cached last hash.
     */
    private boolean runSync(boolean forceFromZero) throws Exception {
        long startIndex = forceFromZero || stateStore.isEmpty() ? 0 : stateStore.getLastIndex();
        SyncResponse response = apiClient.sync(startIndex, stateStore.ratingsVersion());
        // The sync call returned without throwing, so a later 403 may be announced again.
        accessDeniedNotified = false;
        catalogContributor = response.catalogContributor;
        twitchLive = response.twitchLive;
        // Witness mode follows the server on every sync and is saved in the config, which
        // loadCachedChain applies on the next start.
        stateStore.setWitnessesEnabled(response.witnessesEnabled);
        config.setWitnessesEnabled(response.witnessesEnabled);
        applyMaintenance(response);
        OpkontorVersionGate.update(response.clientVersionCritical, response.clientVersionMessage, response.latestVersion);
        // A critical version counts as success, so there is no backoff, but it returns before any
        // block is verified or merged. The chain therefore stays as it is for as long as the
        // server reports the version as critical.
        if (response.clientVersionCritical) {
            if (!criticalVersionNotified) {
                criticalVersionNotified = true;
                notifyPlayer(NoticeType.ERROR, "OPKONTOR ist kritisch veraltet und gesperrt. Bitte aktualisiere auf die neueste Version.");
            }
            return true;
        }
        criticalVersionNotified = false;
        // ok false becomes an exception for the generic branch in performSync, which leads to
        // failSync and the backoff.
        if (!response.ok) {
            throw new IllegalStateException(response.message == null ? "Sync fehlgeschlagen." : response.message);
        }
        BlockVerifier.VerificationResult result = BlockVerifier.verify(
                response.blocks,
                startIndex,
                startIndex == 0 ? ZERO_HASH : stateStore.getLastHash()
        );
        // A failed verification wipes the store, so the next sync, seeing an empty store, starts
        // again from index 0.
        if (!result.ok) {
            stateStore.replaceAll(List.of(), 0, ZERO_HASH);
            throw new IllegalStateException(result.message);
        }
        // From index 0 the response replaces everything; otherwise the delta is merged and the
        // cursor moves to the verified last index and hash.
        if (startIndex == 0) {
            stateStore.replaceAll(response.blocks, result.lastIndex, result.lastHash);
        } else {
            stateStore.merge(response.blocks);
            stateStore.setCursor(result.lastIndex, result.lastHash);
        }
        // A missing or blank viewer id leaves the ownership marks unchanged.
        if (response.viewerPublicId != null && !response.viewerPublicId.isBlank()) {
            stateStore.markMineByPublicId(response.viewerPublicId);
        }
        stateStore.replaceTradeReveals(response.tradeReveals);
        stateStore.mergeRatings(response.ratings, response.ratingsVersion);
        stateStore.replacePendingRatings(response.pendingRatings);
        notifyPendingRatings(response.pendingRatings);
        // Event notices are sent only for incremental syncs, because a full load would announce
        // every past bid, trade and rating again. Pending-rating prompts run for both kinds, since
        // ratingPromptsNotified already removes duplicates.
        if (startIndex != 0) {
            notifyIncomingBids(stateStore.findIncomingBidsOnMyListings(response.blocks));
            notifyAcceptedTrades(stateStore.findAcceptedTrades(response.blocks));
            notifyReceivedRatings(stateStore.findReceivedRatings(response.blocks));
            // The same progress list drives both the notices and the hiding of completed trades.
            List<HandoverNotice> progress = stateStore.findHandoverProgress(response.blocks);
            notifyHandoverProgress(progress);
            hideCompletedTrades(progress);
        }
        // Pruning runs before the save check, so a prune with no new blocks still rewrites the
        // cache.
        int pruned = pruneIfDue();
        boolean deltaEmpty = response.blocks == null || response.blocks.isEmpty();
        if (!deltaEmpty || pruned > 0) {
            // Nur speichern, wenn neue Blöcke kamen oder aufgeräumt wurde.
            CWBCCache.save(stateStore.allBlocks(), result.lastIndex, result.lastHash);
        }
        // The flags are recomputed after the merge, so the next tick already uses the pace that
        // fits the new state.
        openOwnListings = stateStore.hasOpenOwnListings();
        activeHandover = stateStore.hasActiveHandover();
        unfinishedTrade = stateStore.hasUnfinishedTrade();
        notifyListeners();
        return true;
    }

    /**
     * Übernimmt das Wartungsfenster aus dem Abruf, merkt es in der Konfiguration und
     * meldet Beginn und Ende je einmal.
     */
    private void applyMaintenance(SyncResponse response) {
        // The gate is updated first, so plannedUntilIso reflects this response. The saved window
        // lets loadCachedChain restore the gate before the first sync of the next start; a null
        // info saves an empty message.
        MaintenanceInfo info = response.maintenance;
        OpkontorMaintenanceGate.update(info);
        config.setMaintenanceWindow(
                OpkontorMaintenanceGate.plannedUntilIso(),
                info == null ? "" : info.message
        );
        boolean nowActive = OpkontorMaintenanceGate.isActive();
        // Notices are sent only on a change: one warning when maintenance becomes active and one
        // success notice when it ends. Both go to chat even while the screen is open.
        if (nowActive && !maintenanceNotified) {
            maintenanceNotified = true;
            notifyPlayer(NoticeType.WARNING, OpkontorMaintenanceGate.message(), true);
        } else if (!nowActive && maintenanceNotified) {
            maintenanceNotified = false;
            notifyPlayer(NoticeType.SUCCESS, "Die Wartung ist beendet - OPKONTOR steht wieder vollständig bereit.", true);
        }
    }

    /**
     * Räumt den lokalen Blockspeicher periodisch auf. Gibt 0 zurück, wenn nichts getan wurde
     * (Intervall nicht erreicht).
     */
    private int pruneIfDue() {
        // With lastPruneMillis at 0 the first sync prunes, and the next prune happens on the first
        // sync at least 30 minutes later. The timestamp advances even when nothing is removed.
        long now = System.currentTimeMillis();
        if (now - lastPruneMillis < PRUNE_INTERVAL_MILLIS) {
            return 0;
        }
        lastPruneMillis = now;
        int removed = stateStore.prune();
        if (removed > 0) {
            OpkontorLog.debug("Lokale Kette aufgeräumt: " + removed + " Blöcke entfernt.");
        }
        return removed;
    }


    /**
     * More than three bids in one sync produce a single summary; for example five bids give "5
     * neue Gebote auf deine Einträge.", while one to three bids each get their own notice. All of
     * them also go to chat.
     */
    private void notifyIncomingBids(List<IncomingBid> bids) {
        if (bids == null || bids.isEmpty()) {
            return;
        }
        if (bids.size() > MAX_INDIVIDUAL_BID_NOTICES) {
            notifyPlayer(NoticeType.INFO, bids.size() + " neue Gebote auf deine Einträge.",
                    true);
            return;
        }
        for (IncomingBid bid : bids) {
            notifyPlayer(NoticeType.INFO, describeIncomingBid(bid),
                    true);
        }
    }

    /** Beschreibt den Gegenstand eines Eintrags (" für Nx Name"), sonst leer. */
    private String describeTradeSubject(String listingBlockId) {
        // Scans the listings for the first one with this block id and an item; a blank display
        // name gives an empty string. Example: count 3 and name X give " für 3x X", and count 0
        // gives " für X".
        if (listingBlockId == null || listingBlockId.isBlank()) {
            return "";
        }
        for (ListingView listing : stateStore.listings()) {
            if (!listingBlockId.equals(listing.blockId) || listing.item == null) {
                continue;
            }
            String name = listing.item.displayName;
            if (name == null || name.isBlank()) {
                return "";
            }
            return listing.item.count > 0
                    ? " für " + listing.item.count + "x " + name
                    : " für " + name;
        }
        return "";
    }

    /**
     * Four or more stars show as success, two or fewer as a warning, and exactly three as info.
     */
    private void notifyReceivedRatings(List<ReceivedRating> ratings) {
        if (ratings == null || ratings.isEmpty()) {
            return;
        }
        for (ReceivedRating rating : ratings) {
            String item = rating.itemName == null || rating.itemName.isBlank()
                    ? "einen Handel"
                    : rating.itemName;
            String counterparty = rating.counterpartyName == null || rating.counterpartyName.isBlank()
                    ? "Die Gegenseite"
                    : rating.counterpartyName;
            NoticeType type = rating.stars >= 4
                    ? NoticeType.SUCCESS
                    : rating.stars <= 2 ? NoticeType.WARNING : NoticeType.INFO;
            notifyPlayer(
                    type,
                    counterparty + " hat dich für " + item + " mit " + rating.stars + " von 5 Sternen bewertet.",
                    true
            );
        }
    }

    /** Meldungstext für einen selbst erteilten Zuschlag oder angenommenen Gegenpreis. */
    private String describeOwnAcceptedTrade(TradeRevealResponse response, String listingBlockId) {
        // The role comes from comparing the seller UUID with the local one; a missing seller UUID
        // makes the player the buyer. The leading " für" is stripped, so " für 3x X" becomes " 3x
        // X" and the text reads "Verkauft: 3x X an …". An unknown listing gives " die Ware", and a
        // blank amount drops the " für" price part.
        boolean iAmSeller = isLocalPlayer(response.sellerUuid);
        String counterparty = iAmSeller ? response.buyerName : response.sellerName;
        if (counterparty == null || counterparty.isBlank()) {
            counterparty = iAmSeller ? "den Käufer" : "den Verkäufer";
        }

        String amount = amountOf(response.block);
        String subject = describeTradeSubject(listingBlockId).replaceFirst("^ für", "");
        if (subject.isBlank()) {
            subject = " die Ware";
        }
        return (iAmSeller ? "Verkauft:" : "Gekauft:")
                + subject
                + (iAmSeller ? " an " : " von ")
                + counterparty
                + (amount.isBlank() ? "" : " für " + amount)
                + ". Öffne die Übergabe im Kontor." + witnessHint();
    }

    /**
     * Compares the trimmed UUID, ignoring case, with
     * class_310.method_1551().method_1548().method_44717(); the result is false when either side
     * is missing.
     */
    private boolean isLocalPlayer(String uuid) {
        if (uuid == null || uuid.isBlank()) return false;
        UUID own = class_310.method_1551().method_1548().method_44717();
        return own != null && own.toString().equalsIgnoreCase(uuid.trim());
    }

    /**
     * Reads amount and currency from the block's canonical payload JSON. A missing currency
     * defaults to "$" and a blank one is left off. Any parse or number error gives an empty string
     * instead of failing the notice.
     */
    private String amountOf(CWBCBlock block) {
        if (block == null || block.payloadCanonicalJson == null) return "";
        try {
            JsonObject payload = JsonParser.parseString(block.payloadCanonicalJson).getAsJsonObject();
            if (!payload.has("amount")) return "";
            String currency = payload.has("currency") ? payload.get("currency").getAsString() : "$";
            return OpkontorFormat.amount(new BigDecimal(payload.get("amount").getAsString()))
                    + (currency.isBlank() ? "" : " " + currency);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Übersetzt Zuschlag-Fehler in einen Spielerhinweis; bei HTTP 409 und 410 mit dem
     * Hinweis, dass sich das Gebot zwischenzeitlich geändert hat.
     */
    private String describeAcceptFailure(Exception exception) {
        // Exceptions other than ApiException get status 0 and the generic text. For 409 or 410,
        // the server message, with its "(HTTP n)" suffix removed by safeMessage, is followed by
        // the hint that the player's own listing stays open.
        int status = exception instanceof OpkontorApiClient.ApiException apiException ? apiException.statusCode : 0;
        if (status == 410 || status == 409) {
            return "Kein Zuschlag: " + safeMessage(exception) + " "
                    + "Wahrscheinlich wurde es zurückgezogen, während du geklickt hast. Dein Eintrag steht unverändert weiter offen.";
        }
        return "Zuschlag fehlgeschlagen: " + safeMessage(exception);
    }

    /**
     * The key combines the listing and bid ids, and Set.add returns false for a key already seen.
     * Each pending rating is therefore announced once for the lifetime of this manager, across
     * syncs and full reloads; the set is never cleared.
     */
    private void notifyPendingRatings(List<PendingRating> pending) {
        if (pending == null || pending.isEmpty()) {
            return;
        }
        for (PendingRating rating : pending) {
            String key = rating.listingBlockId + "|" + rating.bidBlockId;
            if (!ratingPromptsNotified.add(key)) {
                continue;
            }
            String item = rating.itemName == null || rating.itemName.isBlank() ? "dein Handel" : rating.itemName;
            String counterparty = rating.counterpartyName == null || rating.counterpartyName.isBlank()
                    ? "die Gegenseite"
                    : rating.counterpartyName;
            notifyPlayer(
                    NoticeType.INFO,
                    "Offene Bewertung: Wie lief " + item + " mit " + counterparty + "? Bewerte den Handel im Kontor.",
                    true
            );
        }
    }

    /**
     * Reicht eine Bewertung ein und blendet den Handel danach aus.
     */
    public CompletableFuture<Void> rateTrade(String listingBlockId, String bidBlockId, int stars) {
        return CompletableFuture.runAsync(() -> {
            try {
                SubmitBlockResponse response = apiClient.rateTrade(listingBlockId, bidBlockId, stars);
                if (!response.ok) {
                    throw new IllegalStateException(response.message);
                }
                notifyPlayer(
                        NoticeType.SUCCESS,
                        response.message == null ? "Danke, deine Bewertung ist vermerkt." : response.message
                );
                applySubmittedBlock(response.block);
                // Hidden only after the rating block is merged; the sync requested next then
                // brings the server's view of the rating.
                dismissTrade(listingBlockId);
                requestSync(false, SyncTrigger.ACTION);
            } catch (Exception exception) {
                OpkontorLog.error("Bewertung konnte nicht gespeichert werden.", exception);
                notifyPlayer(NoticeType.ERROR, "Bewerten fehlgeschlagen: " + safeMessage(exception));
            }
        }, executor);
    }

    /** Blendet einen Handel im Überblick lokal aus. */
    public void dismissTrade(String listingBlockId) {
        // The refresh and listener notification happen only when hide reports a change. Runs on
        // the calling thread, not on the worker.
        if (OpkontorHiddenListings.hide(listingBlockId)) {
            stateStore.refreshHiddenListings();
            notifyListeners();
        }
    }

    /** Meldet neue Zuschläge auf eigene Geschäfte. */
    private void notifyAcceptedTrades(List<AcceptedTradeNotice> trades) {
        if (trades == null || trades.isEmpty()) {
            return;
        }
        for (AcceptedTradeNotice trade : trades) {
            notifyPlayer(NoticeType.SUCCESS, describeAcceptedTrade(trade), true);
        }
    }

    /** Meldungstext für einen Zuschlag aus dem Abgleich. */
    private String describeAcceptedTrade(AcceptedTradeNotice trade) {
        // Unlike describeOwnAcceptedTrade, the formatted amount is always appended; the quantity
        // is added only when count is positive.
        String item = trade.itemName == null || trade.itemName.isBlank() ? "deine Ware" : trade.itemName;
        String counterparty = trade.counterpartyName == null || trade.counterpartyName.isBlank()
                ? "der Gegenseite"
                : trade.counterpartyName;
        String quantity = trade.count > 0 ? trade.count + "x " : "";
        String amount = OpkontorFormat.amount(trade.amount);
        if (trade.currency != null && !trade.currency.isBlank()) {
            amount = amount + " " + trade.currency;
        }
        return (trade.iAmSeller ? "Verkauft: " : "Gekauft: ")
                + quantity + item
                + (trade.iAmSeller ? " an " : " von ") + counterparty
                + " für " + amount + ". Öffne die Übergabe im Kontor.";
    }

    /**
     * Meldet Fortschritt und Reklamationen bei Übergaben eigener Geschäfte.
     */
    private void notifyHandoverProgress(List<HandoverNotice> notices) {
        if (notices == null || notices.isEmpty()) {
            return;
        }
        for (HandoverNotice notice : notices) {
            // Precedence: a dispute is shown as DISPUTE, otherwise goods sent as INFO, otherwise
            // SUCCESS. describeHandoverProgress picks its text in the same order.
            NoticeType art = NoticeType.SUCCESS;
            if (notice.disputed) {
                art = NoticeType.DISPUTE;
            } else if (notice.goodsSent) {
                art = NoticeType.INFO;
            }
            notifyPlayer(art, describeHandoverProgress(notice), true);
        }
    }

    /** Blendet abgeschlossene Übergaben ohne offene Bewertung aus. */
    private void hideCompletedTrades(List<HandoverNotice> notices) {
        // A completed trade is hidden only when no rating is pending for it. |= records whether
        // any hide changed something, so the store is refreshed once at the end; runSync notifies
        // the listeners right after.
        boolean changed = false;
        for (HandoverNotice notice : notices) {
            if (notice.complete && !stateStore.hasPendingRating(notice.listingBlockId)) {
                changed |= OpkontorHiddenListings.hide(notice.listingBlockId);
            }
        }
        if (changed) {
            stateStore.refreshHiddenListings();
        }
    }

    /** Beschreibt neue Übergabe-Ereignisse. */
    private String describeHandoverProgress(HandoverNotice notice) {
        // When none of disputed, goodsSent or complete is set, the last branch, a confirmed
        // receipt, is used.
        String item = notice.itemName == null || notice.itemName.isBlank()
                ? "die Ware"
                : notice.itemName;
        String counterparty = notice.counterpartyName == null || notice.counterpartyName.isBlank()
                ? "Die Gegenseite"
                : notice.counterpartyName;
        if (notice.disputed) {
            String reason = notice.reason == null || notice.reason.isBlank() ? "" : " (" + notice.reason + ")";
            return counterparty + " hat den Handel über " + item + " als strittig gemeldet" + reason
                    + ". Öffne die Übergabe im Kontor und antworte darauf.";
        }
        if (notice.goodsSent) {
            return counterparty + " meldet " + notice.count + "x " + item
                    + " abgegeben. Ist die Ware angekommen? Dann bestätige den Eingang im Kontor.";
        }
        if (notice.complete) {
            return "Übergabe abgeschlossen: " + item
                    + ". Geld und Ware sind beidseitig bestätigt - bitte bewerte "
                    + counterparty + " im Kontor.";
        }
        return counterparty + " hat den Eingang von " + notice.count + "x " + item + " bestätigt.";
    }

    private String describeIncomingBid(IncomingBid bid) {
        // The request flag chooses the wording for a purchase request or for a normal listing; the
        // currency is appended only when present.
        String item = bid.itemName == null || bid.itemName.isBlank() ? "deinen Eintrag" : bid.itemName;
        String amount = OpkontorFormat.amount(bid.amount);
        if (bid.currency != null && !bid.currency.isBlank()) {
            amount = amount + " " + bid.currency;
        }
        return bid.request
                ? "Neues Angebot auf dein Gesuch " + item + ": " + amount
                : "Neues Gebot auf " + item + ": " + amount;
    }

    private void notifyListeners() {
        // Listeners always run through class_310.method_1551().execute, never on the worker. The
        // copy taken under the lock lets a listener unregister itself while it is being called.
        class_310.method_1551().execute(() -> {
            List<Listener> listenerCopy;
            synchronized (listeners) {
                listenerCopy = new ArrayList<>(listeners);
            }
            listenerCopy.forEach(Listener::onStateChanged);
        });
    }

    public void notifyPlayer(NoticeType type, String message) {
        notifyPlayer(type, message, false);
    }

    /**
     * Dropped without a trace when client.field_1724 is null at run time. With an OpkontorScreen
     * open, the notice goes to the screen and to chat only when alwaysChat is set; otherwise it
     * goes to OpkontorNoticeOverlay and chat, so alwaysChat matters only while the screen is open.
     */
    public void notifyPlayer(NoticeType type, String message, boolean alwaysChat) {
        class_310.method_1551().execute(() -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null) {
                return;
            }
            class_2561 notice = buildNotice(type, message);
            if (client.field_1755 instanceof OpkontorScreen opkontorScreen) {
                opkontorScreen.addScreenNotice(type, notice);
                if (alwaysChat) {
                    client.field_1724.method_7353(notice, false);
                }
                return;
            }
            OpkontorNoticeOverlay.show(type, notice);
            client.field_1724.method_7353(notice, false);
        });
    }

    /**
     * Builds "[symbol] OPKONTOR › message", where only the symbol and the formatting vary by type.
     * DISPUTE formats the message with the same style as its symbol and adds class_124.field_1067;
     * a null message becomes an empty text.
     */
    private class_2561 buildNotice(NoticeType type, String message) {
        class_124 style;
        class_124 messageStyle;
        String symbol;
        switch (type) {
            case INFO -> {
                style = class_124.field_1065;
                messageStyle = class_124.field_1068;
                symbol = "i";
            }
            case SUCCESS -> {
                style = class_124.field_1060;
                messageStyle = class_124.field_1068;
                symbol = "✓";
            }
            case WARNING -> {
                style = class_124.field_1054;
                messageStyle = class_124.field_1068;
                symbol = "!";
            }
            case ERROR -> {
                style = class_124.field_1061;
                messageStyle = class_124.field_1068;
                symbol = "✕";
            }
            case DISPUTE -> {
                style = class_124.field_1061;
                messageStyle = class_124.field_1061;
                symbol = "⚠";
            }
            default -> {
                style = class_124.field_1080;
                messageStyle = class_124.field_1068;
                symbol = "•";
            }
        }
        class_5250 prefix = class_2561.method_43470("[").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470(symbol).method_27695(style, class_124.field_1067))
                .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470("OPKONTOR").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" › ").method_27692(class_124.field_1063));
        class_5250 text = class_2561.method_43470(message == null ? "" : message).method_27692(messageStyle);
        if (type == NoticeType.DISPUTE) {
            text = text.method_27692(class_124.field_1067);
        }
        return prefix.method_10852(text);
    }

    /**
     * A null exception gives a fixed text, and a blank message gives the exception's simple class
     * name. A trailing HTTP status is stripped, so "Angebot abgelaufen (HTTP 410)" becomes
     * "Angebot abgelaufen".
     */
    private String safeMessage(Exception exception) {
        if (exception == null) {
            return "Unbekannter Fehler.";
        }
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        return message.replaceFirst("\\s*\\(HTTP \\d+\\)\\s*$", "").trim();
    }

    /**
     * Called through class_310.method_1551().execute after the cache load, after each merged own
     * block, after each sync that applies blocks and after each local hide. No data is passed, so
     * callbacks re-read state().
     */
    @Environment(EnvType.CLIENT)
    public interface Listener {
        void onStateChanged();
    }

    /**
     * Picks the symbol and style in buildNotice and is passed, with the built text, to the screen
     * or the overlay.
     */
    @Environment(EnvType.CLIENT)
    public enum NoticeType {
        INFO,
        SUCCESS,
        WARNING,
        ERROR,
        /** Strittiger Handel: rot statt Warnfarbe. */
        DISPUTE
    }

    /**
     * Selects the minimum interval in reserveSyncAttempt: AUTO uses autoSyncIntervalMillis, MANUAL
     * 5 s and ACTION 2.5 s. Only MANUAL also shows a failure notice in failSync every time.
     */
    @Environment(EnvType.CLIENT)
    private enum SyncTrigger {
        AUTO,
        MANUAL,
        ACTION
    }
}
