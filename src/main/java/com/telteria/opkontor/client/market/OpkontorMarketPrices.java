/*
 * Keeps a client-side cache of market reference prices and shop prices, plus per-material price
 * history, and turns them into hint lines. The cache is fetched on a shared background executor
 * and reached through a single instance. Readers never block: they get whatever is cached now and
 * may start a fetch, whose result shows up on a later call. The price maps are held in volatile
 * fields and replaced as whole maps, so a reader sees either the old map or the new one. Item ids
 * are normalized to uppercase vanilla material names, which are the keys for every lookup.
 */
package com.telteria.opkontor.client.market;

import com.telteria.opkontor.client.classes.MarketHistoryResponse;
import com.telteria.opkontor.client.classes.MarketReferencePrice;
import com.telteria.opkontor.client.classes.MarketReferencePricesResponse;
import com.telteria.opkontor.client.net.OpkontorApiClient;
import com.telteria.opkontor.client.net.OpkontorHttp;
import com.telteria.opkontor.client.util.OpkontorFormat;
import com.telteria.opkontor.client.util.OpkontorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class OpkontorMarketPrices {
    private static final OpkontorMarketPrices INSTANCE = new OpkontorMarketPrices();
    /**
     * Interval after a successful reference-price fetch before the next fetch: three minutes.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 180_000L;
    /**
     * Minimum gap between fetch attempts, so a failed or rejected fetch is retried after 30
     * seconds.
     */
    private static final long RETRY_AFTER_FAIL_MILLIS = 30_000L;
    /**
     * History entries count as fresh for 30 minutes after they were stored.
     */
    private static final long HISTORY_TTL_MILLIS = 30 * 60 * 1000L;

    private static final boolean SHOW_AVERAGE_HINT = false;

    private static final Pattern MATERIAL_PATTERN = Pattern.compile("[A-Z0-9_]+");

    private final OpkontorApiClient api = new OpkontorApiClient();
    private final ExecutorService executor = OpkontorHttp.background();
    /**
     * Guards ensureFresh so that only one reference-price fetch runs at a time.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);

    private volatile Map<String, MarketReferencePrice> prices = Map.of();
    private volatile Map<String, MarketReferencePrice> shopPrices = Map.of();
    /**
     * Set from the server response on each successful fetch. When it is false, hintLines and
     * historyForItemId return nothing.
     */
    private volatile boolean enabled = true;
    private volatile long lastFetchAttempt = 0L;
    /**
     * Zero until the first successful fetch, and hintLines reads that as "not yet loaded". Both
     * timestamps start at zero, so the first ensureFresh call always fetches.
     */
    private volatile long lastSuccess = 0L;

    /**
     * The three history structures are keyed by material. The cache holds responses, the second
     * map holds their store times, and the set marks materials that have a fetch queued or
     * running.
     */
    private final Map<String, MarketHistoryResponse> historyCache = new ConcurrentHashMap<>();
    private final Map<String, Long> historyFetchedAt = new ConcurrentHashMap<>();
    private final Set<String> historyInFlight = ConcurrentHashMap.newKeySet();

    private OpkontorMarketPrices() {
    }

    public static OpkontorMarketPrices getInstance() {
        return INSTANCE;
    }

    /**
     * For example, "minecraft:oak_log" and "oak_log" both give "OAK_LOG". Ids from another
     * namespace, "minecraft:" with an empty path, and paths with characters outside letters,
     * digits and underscore give null.
     */
    public static String materialForItemId(String itemId) {
        if (itemId == null) {
            return null;
        }
        String id = itemId.trim();
        if (id.isEmpty()) {
            return null;
        }
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (!namespace.equalsIgnoreCase("minecraft") || path.isEmpty()) {
            return null;
        }
        String material = path.toUpperCase(Locale.ROOT);
        return MATERIAL_PATTERN.matcher(material).matches() ? material : null;
    }

    public void prefetch() {
        ensureFresh();
    }

    public MarketReferencePrice referenceForItemId(String itemId) {
        ensureFresh();
        String material = materialForItemId(itemId);
        if (material == null) {
            return null;
        }
        return prices.get(material);
    }

    /**
     * Returns an empty list for custom-model items, non-vanilla ids, or when the server has
     * disabled the feature. Otherwise it returns a /markt line and, unless the item is a tool,
     * weapon or armor, a /sw abc line.
     */
    public List<String> hintLines(String itemId, int customModelData) {
        List<String> out = new ArrayList<>();

        // Custom-Items (customModelData > 0) bekommen keinen Hint
        if (customModelData > 0) {
            return out; // leer, kein /markt-Hint
        }

        String material = materialForItemId(itemId);
        if (material == null) {
            return out; // kein vanilla-Material -> kein Hint
        }

        // Called before the enabled check so that the lookup still triggers a background refresh,
        // which can turn the flag back on.
        MarketReferencePrice ref = referenceForItemId(itemId);
        // Backend-Feature-Flag (Server) koennte das Feature abgeschaltet haben
        if (!enabled) {
            return out;
        }

        // Separates "no data yet" from "loaded, but no price for this material".
        boolean loaded = lastSuccess > 0;
        if (ref != null && (ref.buy != null || ref.sell != null)) {
            List<String> parts = new ArrayList<>();
            if (ref.buy != null) parts.add("Ankauf " + OpkontorFormat.amount(ref.buy.doubleValue()) + "$");
            if (ref.sell != null) parts.add("Verkauf " + OpkontorFormat.amount(ref.sell.doubleValue()) + "$");
            out.add("/markt: " + String.join(" · ", parts));
        } else if (!loaded) {
            out.add("/markt: Noch nicht geladen");
        } else {
            out.add("/markt: Nicht handelbar");
        }

        // Tools / Waffen / Ruestungen bekommen keinen /sw abc-Hint.
        if (isToolWeaponOrArmor(itemId)) {
            return out;
        }

        MarketReferencePrice shop = shopPrices.get(material);
        if (shop != null && (shop.buy != null || shop.sell != null)) {
            List<String> parts = new ArrayList<>();
            if (shop.buy != null) parts.add("Ankauf " + OpkontorFormat.amount(shop.buy.doubleValue()) + "$");
            if (shop.sell != null) parts.add("Verkauf " + OpkontorFormat.amount(shop.sell.doubleValue()) + "$");
            out.add("/sw abc: " + String.join(" · ", parts));
        } else if (!loaded) {
            out.add("/sw abc: Noch nicht geladen");
        }
        return out;
    }

    /**
     * True fuer Tools, Waffen, Ruestungen (Schwerter, Bogen, Spitzhacken, Helme, Schilde...).
     */
    private static boolean isToolWeaponOrArmor(String itemId) {
        // Matches whole tokens so that names that only contain a keyword, such as "bowl"
        // containing "bow", are not caught. For example, "minecraft:diamond_pickaxe" splits into
        // minecraft, diamond and pickaxe.
        if (itemId == null) {
            return false;
        }
        String id = itemId.toLowerCase(Locale.ROOT);
        // Vergleich auf ganze Namensteile (getrennt durch ':' und '_')
        List<String> tokens = List.of(id.split("[:_]"));
        // Waffen
        if (tokens.contains("sword") || tokens.contains("bow") || tokens.contains("crossbow")
                || tokens.contains("trident") || tokens.contains("mace")) {
            return true;
        }
        // Ruestungen
        if (tokens.contains("helmet") || tokens.contains("chestplate") || tokens.contains("leggings")
                || tokens.contains("boots") || tokens.contains("shield")) {
            return true;
        }
        // Werkzeuge
        if (tokens.contains("pickaxe") || tokens.contains("axe") || tokens.contains("shovel")
                || tokens.contains("hoe") || id.contains("fishing_rod") || tokens.contains("shears")
                || tokens.contains("brush")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached history right away, even if it is stale or null, and queues a background
     * fetch when the entry is not fresh. The new data is seen on a later call.
     */
    public MarketHistoryResponse historyForItemId(String itemId) {
        if (!enabled) {
            return null;
        }
        String material = materialForItemId(itemId);
        if (material == null) {
            return null;
        }

        Long fetchedAt = historyFetchedAt.get(material);
        MarketHistoryResponse cached = historyCache.get(material);
        boolean fresh = cached != null
                && fetchedAt != null
                && System.currentTimeMillis() - fetchedAt < HISTORY_TTL_MILLIS;
        if (fresh) {
            return cached;
        }

        // add returns false while a fetch for the same material is pending, so each material has
        // at most one request at a time. The finally block clears the mark even when the fetch
        // fails.
        if (historyInFlight.add(material)) {
            executor.submit(() -> {
                try {
                    MarketHistoryResponse response = api.getMarketHistory(material);
                    // A null response keeps any older entry and its timestamp, so the next call
                    // tries again.
                    if (response != null) {
                        historyCache.put(material, response);
                        historyFetchedAt.put(material, System.currentTimeMillis());
                    }
                } catch (Exception exception) {
                    OpkontorLog.warn("Marktpreis-History konnte nicht geladen werden: " + material, exception);
                } finally {
                    historyInFlight.remove(material);
                }
            });
        }
        return cached;
    }

    /**
     * Three gates must pass before a fetch starts: the last success is older than the refresh
     * interval, the last attempt is older than the retry gap, and no other fetch is running.
     */
    private void ensureFresh() {
        long now = System.currentTimeMillis();
        if (now - lastSuccess < REFRESH_INTERVAL_MILLIS) {
            return;
        }
        if (now - lastFetchAttempt < RETRY_AFTER_FAIL_MILLIS) {
            return;
        }
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        // Stamped before submission, so a failed or not-ok response still holds back the next
        // attempt for the retry gap.
        lastFetchAttempt = now;
        executor.submit(() -> {
            try {
                MarketReferencePricesResponse response = api.getMarketReferencePrices();
                // A response with ok false changes nothing and leaves lastSuccess unchanged, so
                // the next attempt waits only for the retry gap.
                if (response != null && response.ok) {
                    enabled = response.enabled;
                    prices = toMaterialMap(response.prices);
                    shopPrices = toMaterialMap(response.shopPrices);
                    lastSuccess = System.currentTimeMillis();
                }
            } catch (Exception exception) {
                OpkontorLog.warn("Marktreferenzpreise konnten nicht geladen werden.", exception);
            } finally {
                refreshing.set(false);
            }
        });
    }

    /**
     * Uppercases the keys to match materialForItemId and skips null keys or values. If two source
     * keys differ only in case, the one met later in iteration overwrites the earlier.
     */
    private static Map<String, MarketReferencePrice> toMaterialMap(Map<String, MarketReferencePrice> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, MarketReferencePrice> map = new HashMap<>();
        for (Map.Entry<String, MarketReferencePrice> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            map.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
        }
        return map;
    }

    /**
     * Maps a history period to its German label. null and unknown periods give "Schnitt".
     */
    private static String periodLabel(String period) {
        if (period == null) {
            return "Schnitt";
        }
        return switch (period.toUpperCase(Locale.ROOT)) {
            case "HOURLY" -> "Stunden";
            case "DAILY" -> "Tage";
            case "WEEKLY" -> "Wochen";
            case "MONTHLY" -> "Monate";
            default -> "Schnitt";
        };
    }
}
