/*
 * Mirrors an item catalog from the API server into a local folder of JSON files and answers
 * lookups and originality checks against it. synchronizeAsync runs on a single daemon thread. It
 * first loads the local cache, then compares the server's version string with the one stored in
 * commit.sha. Only when they differ does it download the zip archive, unpack it into a temporary
 * folder, swap it into the items folder and reparse. parseCachedItems builds immutable lists and
 * index maps and assigns them to volatile fields, then clears the key cache and bumps the
 * generation counter. Every lookup and checkOriginality reads only these published snapshots.
 */
package com.telteria.opkontor.client.itemdb;

import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.net.OpkontorApiClient;
import com.telteria.opkontor.client.net.OpkontorHttp;
import com.telteria.opkontor.client.util.OpkontorLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

/**
 * Exists only on the client; the single instance is created eagerly and obtained through
 * getInstance.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorItemDatabase {
    /**
     * Both endpoint paths are appended to OpkontorApiClient.apiBaseUrl(); only archive entries
     * under the items/ prefix are extracted.
     */
    private static final String VERSION_PATH = "/api/v1/itemdb/version";
    private static final String ARCHIVE_PATH = "/api/v1/itemdb/archive";
    private static final String ZIP_ITEMS_PREFIX = "items/";
    /** Mindestabstand zwischen Syncs. */
    private static final long MIN_SYNC_INTERVAL_MILLIS = Duration.ofMinutes(30).toMillis();
    /**
     * After the first failure the next attempt waits 30 s, and each further consecutive failure
     * doubles the wait: 30, 60, 120, 240, 480, then 960 is capped to 900 s.
     */
    private static final long INITIAL_FAILURE_BACKOFF_MILLIS = Duration.ofSeconds(30).toMillis();
    private static final long MAX_FAILURE_BACKOFF_MILLIS = Duration.ofMinutes(15).toMillis();

    private static final OpkontorItemDatabase INSTANCE = new OpkontorItemDatabase();

    private final HttpClient httpClient = OpkontorHttp.download();
    /**
     * One worker thread means sync attempts never run in parallel on the executor; the thread is a
     * daemon so it does not keep the JVM alive.
     */
    private final ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "opkontor-item-db");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The items folder holds one JSON file per catalog entry, and commit.sha holds the server
     * version of the last completed download.
     */
    private final Path cacheDir = FabricLoader.getInstance().getGameDir().resolve("opkontor").resolve("item-cache");
    private final Path itemsDir = cacheDir.resolve("items");
    private final Path shaFile = cacheDir.resolve("commit.sha");

    /**
     * These snapshots are only ever replaced as a whole by parseCachedItems with immutable copies,
     * never changed in place; they stay empty until the first parse.
     */
    private volatile List<ItemDbEntry> entries = List.of();
    private volatile Map<String, ItemDbEntry> entriesByInternalName = Map.of();
    private volatile Map<Integer, List<ItemDbEntry>> entriesByCmd = Map.of();
    private volatile Map<String, List<ItemDbEntry>> entriesBySignature = Map.of();
    private volatile Map<String, List<ItemDbEntry>> entriesByPlainName = Map.of();

    /**
     * Cache für {@link #resolveItemDbKeyCached}.
     * Wird bei jedem Katalog-Reload geleert.
     */
    private final Map<String, String> resolvedKeyCache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Erhöht sich bei jedem Katalog-Reload; erlaubt Aufrufern, ihre eigenen Caches invalidieren. */
    private final java.util.concurrent.atomic.AtomicLong generation = new java.util.concurrent.atomic.AtomicLong();
    private volatile String status = "Item-Datenbank noch nicht geladen.";
    /**
     * syncing guards against overlapping attempts. A lastAttemptMillis of 0 means no attempt yet,
     * and a failureBackoffMillis of 0 means the previous attempt did not fail.
     */
    private volatile boolean syncing;
    private volatile long lastAttemptMillis;
    private volatile long failureBackoffMillis;

    private OpkontorItemDatabase() {
    }

    public static OpkontorItemDatabase getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<List<ItemDbEntry>> synchronizeAsync() {
        return synchronizeAsync(false);
    }

    /**
     * Lädt die Datenbank nur neu, wenn das Mindestintervall verstrichen ist (oder der Backoff nach einem
     * Fehler greift). Ohne {@code force} ist ein Aufruf in der gedrosselten Phase ein reines Cache-Lesen.
     */
    public CompletableFuture<List<ItemDbEntry>> synchronizeAsync(boolean force) {
        return CompletableFuture.supplyAsync(() -> {
            // Checking and setting syncing and lastAttemptMillis under the monitor lets only one
            // caller start an attempt; a concurrent or throttled caller, even one passing force,
            // just gets the current entries.
            synchronized (this) {
                if (syncing) {
                    return entries;
                }
                if (!force && !dueForSync()) {
                    return entries;
                }
                syncing = true;
                // The timestamp is taken at the start of the attempt, so both the 30 minute
                // interval and the failure backoff count from when an attempt began.
                lastAttemptMillis = System.currentTimeMillis();
            }
            try {
                Files.createDirectories(itemsDir);
                // Parsing the cache before any network call makes the offline catalog usable even
                // if the version request then fails.
                parseCachedItems();
                String latestSha = fetchLatestSha();
                String localSha = readLocalSha();
                // A blank server version or one equal to the stored version skips the download.
                // For example, local "abc" and remote "abc" only rescans the cache, while local ""
                // and remote "abc" downloads.
                if (!latestSha.isBlank() && !latestSha.equals(localSha)) {
                    downloadAndSync(latestSha);
                    parseCachedItems();
                    status = "Item-Datenbank aktualisiert: " + entries.size() + " Items.";
                } else {
                    status = "Item-Datenbank aktuell: " + entries.size() + " Items.";
                }
                // Success resets the backoff, so the next attempt waits the normal minimum
                // interval again.
                failureBackoffMillis = 0L;
                return entries;
            } catch (Exception exception) {
                // Bei Fehlern exponentiell länger warten, begrenzt auf das Maximum.
                failureBackoffMillis = failureBackoffMillis <= 0L
                        ? INITIAL_FAILURE_BACKOFF_MILLIS
                        : Math.min(failureBackoffMillis * 2L, MAX_FAILURE_BACKOFF_MILLIS);
                OpkontorLog.warn("Item-Datenbank konnte nicht synchronisiert werden.", exception);
                try {
                    // The reparse reflects whatever files are in the items folder after the failed
                    // attempt, so status can report the offline cache size.
                    parseCachedItems();
                } catch (Exception parseException) {
                    OpkontorLog.warn("Lokaler Item-Datenbank-Cache konnte nicht gelesen werden.", parseException);
                }
                status = entries.isEmpty()
                        ? "Item-Datenbank nicht verfügbar: " + safeMessage(exception)
                        : "Offline-Cache geladen: " + entries.size() + " Items.";
                return entries;
            } finally {
                // Cleared outside the monitor but in finally, so every attempt that set the flag
                // also clears it, whether it succeeded or threw.
                syncing = false;
            }
        }, executor);
    }

    /**
     * Only called under the monitor. For example, with a 60 s backoff and the last attempt 45 s
     * ago this returns false; with no backoff it waits 30 minutes.
     */
    private boolean dueForSync() {
        if (lastAttemptMillis == 0L) {
            return true;
        }
        long wait = failureBackoffMillis > 0L ? failureBackoffMillis : MIN_SYNC_INTERVAL_MILLIS;
        return System.currentTimeMillis() - lastAttemptMillis >= wait;
    }

    public List<ItemDbEntry> entries() {
        return entries;
    }

    /** Erhöht sich, sobald der Katalog (neu) geladen wurde; Aufrufer können Caches damit invalidieren. */
    public long generation() {
        return generation.get();
    }

    /**
     * Lookup für ein Anzeige-Item: bevorzugt den übergebenen {@code itemDbKey}; fehlt der Key oder passen
     * Name/Material nicht dazu, wird der Namen-/CMD-Abgleich ausgeführt.
     */
    public ItemDbEntry findForItem(String itemDbKey, String displayName, String itemId, int customModelData) {
        // A supplied key wins only if its entry's plain name matches the trimmed display name and
        // its material does not contradict itemId; otherwise the cached name/material/CMD
        // resolution decides, returning null when that yields "".
        if (itemDbKey != null && !itemDbKey.isBlank()) {
            ItemDbEntry hit = entriesByInternalName.get(itemDbKey);
            // Name und Material müssen zum Eintrag des Keys passen.
            if (hit != null && matchesNameAndMaterial(hit, displayName == null ? "" : displayName.trim(),
                    itemId == null || itemId.isBlank() ? null : itemId.trim())) {
                return hit;
            }
        }
        String resolved = resolveItemDbKeyCached(displayName, itemId, customModelData);
        return resolved.isBlank() ? null : entriesByInternalName.get(resolved);
    }

    public String status() {
        return status;
    }

    public boolean syncing() {
        return syncing;
    }

    public Path itemsDir() {
        return itemsDir;
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    /**
     * Wie {@link #resolveItemDbKey}, aber mit Ergebnis-Cache; liefert "", solange der Katalog leer ist.
     */
    public String resolveItemDbKeyCached(String plainName, String materialId, int customModelData) {
        // While the catalog is still empty this returns "" without caching, so early misses are
        // not remembered once entries load.
        if (plainName == null || plainName.isBlank() || entries.isEmpty()) {
            return "";
        }
        // The key joins trimmed name, trimmed material and CMD with spaces; for example "Foo",
        // null, 3 gives "Foo  3". Misses are cached as "" too, until the next reload clears the
        // map.
        String cacheKey = plainName.trim() + ' ' + (materialId == null ? "" : materialId.trim())
                + ' ' + customModelData;
        return resolvedKeyCache.computeIfAbsent(cacheKey,
                ignored -> resolveItemDbKey(plainName, materialId, customModelData));
    }

    /**
     * Löst plain Name, Material und CMD zu einem Katalog-Key auf: bevorzugt ein Eintrag mit exakter CMD,
     * danach ein CMD-loser Name/Material-Treffer. Ohne Treffer "".
     */
    public String resolveItemDbKey(String plainName, String materialId, int customModelData) {
        if (plainName == null || plainName.isBlank()) {
            return "";
        }
        String name = plainName.trim();
        String material = (materialId != null && !materialId.isBlank()) ? materialId.trim() : null;

        // Stufe 1: exakte CMD mit passendem Namen und Material.
        if (customModelData > 0) {
            for (ItemDbEntry entry : entries) {
                if (entry.cmd == customModelData && matchesNameAndMaterial(entry, name, material)) {
                    return entry.internalname;
                }
            }
        }
        // Stufe 2: CMD-loser Fallback über Name und Material, in Katalogreihenfolge.
        for (ItemDbEntry entry : entries) {
            // Entries that carry a CMD are skipped here, so an item whose CMD found no match can
            // still resolve to a CMD-less entry of the same name, but never to a different CMD
            // entry.
            if (entry.cmd > 0) {
                continue;
            }
            if (matchesNameAndMaterial(entry, name, material)) {
                return entry.internalname;
            }
        }
        return "";
    }

    /**
     * Plainvergleich von Name (getrimmt, Großschrift ignoriert) und Material (Großschrift ignoriert; fehlt es
     * auf einer Seite, gilt es als passend).
     */
    private static boolean matchesNameAndMaterial(ItemDbEntry entry, String plainName, String materialId) {
        // Expects plainName already trimmed; callers in this class trim before calling.
        if (!entry.plainDisplayName().trim().equalsIgnoreCase(plainName)) {
            return false;
        }
        class_2960 entryMaterial = entry.materialIdentifier();
        // A missing material on either side counts as a match, so a null materialId compares by
        // name alone.
        return materialId == null || entryMaterial == null
                || entryMaterial.toString().equalsIgnoreCase(materialId);
    }

    /** {@code true} wenn die Datenbank ein Item mit diesem CustomModelData-Wert kennt. */
    public boolean knowsCustomModelData(int customModelData) {
        return customModelData > 0 && entriesByCmd.containsKey(customModelData);
    }

    /** {@code true} wenn die Datenbank ein Item mit dieser exakten OPKONTOR-Signatur kennt. */
    public boolean knowsSignature(String signature) {
        // Signature keys are stored lowercased by parseCachedItems, so the lookup lowercases too.
        return signature != null
                && !signature.isBlank()
                && entriesBySignature.containsKey(signature.toLowerCase(Locale.ROOT));
    }

    /**
     * Findet sich kein Katalogeintrag über CMD oder Signatur, gibt es nichts zu prüfen: ein Item ohne
     * Katalogkontext wird nie als manipuliert gemeldet, sondern bleibt {@link OriginalityVerdict#UNKNOWN}.
     */
    public OriginalityVerdict checkOriginality(ItemPayload item) {
        if (item == null || entries.isEmpty()) {
            return OriginalityVerdict.UNKNOWN;
        }
        String signature = ItemCapture.signatureLine(item.lore);
        List<ItemDbEntry> candidates = originalityCandidates(item, signature);
        if (candidates.isEmpty()) {
            return OriginalityVerdict.UNKNOWN;
        }
        // Any candidate without a mismatch makes the item original. Otherwise the mismatch with
        // the greatest depth is reported; for example a rename (depth 1) on one candidate and an
        // extra enchantment (depth 3) on another reports the enchantment.
        Mismatch best = null;
        for (ItemDbEntry entry : candidates) {
            Mismatch mismatch = originalityMismatch(entry, item, signature);
            if (mismatch == null) {
                return OriginalityVerdict.original();
            }
            if (best == null || mismatch.depth() > best.depth()) {
                best = mismatch;
            }
        }
        // best is non-null here because candidates is non-empty and each loop pass either returns
        // or assigns best.
        return OriginalityVerdict.modified(best.reason());
    }

    /**
     * Katalogeinträge, gegen die das Item geprüft wird: zuerst über die CMD, sonst über die exakte Signatur.
     * Ein reiner Namen/Material-Treffer liefert keine Kandidaten.
     */
    private List<ItemDbEntry> originalityCandidates(ItemPayload item, String signature) {
        // CMD matches take precedence; the signature index is consulted only when the item has no
        // CMD or its CMD is unknown.
        if (item.customModelData > 0) {
            List<ItemDbEntry> byCmd = entriesByCmd.get(item.customModelData);
            if (byCmd != null && !byCmd.isEmpty()) {
                return byCmd;
            }
        }
        if (!signature.isBlank()) {
            List<ItemDbEntry> bySignature = entriesBySignature.get(signature.toLowerCase(Locale.ROOT));
            return bySignature == null ? List.of() : bySignature;
        }
        return List.of();
    }

    /** {@code null} heißt: gegenüber diesem Eintrag original. Sonst die erste gefundene Abweichung. */
    private Mismatch originalityMismatch(ItemDbEntry entry, ItemPayload item, String signature) {
        // Checks run in fixed depth order, material 0, name 1, signature 2, enchantments 3, and
        // the first failing one is returned; the material check is skipped when either side is
        // unknown.
        class_2960 material = entry.materialIdentifier();
        if (material != null && item.itemId != null && !material.toString().equalsIgnoreCase(item.itemId)) {
            return new Mismatch(0, "anderes Grundmaterial");
        }
        if (!entry.plainDisplayName().trim().equalsIgnoreCase(nullToEmpty(item.displayName).trim())) {
            return new Mismatch(1, "umbenannt");
        }
        // A catalog entry without a signature imposes no signature requirement; a blank item
        // signature against a signed entry reports removal, any other mismatch reports re-signing.
        if (!entry.signature().isBlank() && !entry.signature().equalsIgnoreCase(signature)) {
            return new Mismatch(2, signature.isBlank() ? "Signatur entfernt" : "umsigniert");
        }
        String enchantments = enchantmentMismatch(entry, item);
        if (enchantments != null) {
            return new Mismatch(3, enchantments);
        }
        return null;
    }

    /** Eine Abweichung mit der Prüfstufe, auf der sie auftrat; gemeldet wird die tiefste. */
    @Environment(EnvType.CLIENT)
    private record Mismatch(int depth, String reason) {
    }

    /**
     * Basisverzauberungen sind Pflicht; zusätzliche Verzauberungen sind nur erlaubt, wenn sie zu den variablen
     * Verzauberungen des Eintrags gehören.
     */
    private String enchantmentMismatch(ItemDbEntry entry, ItemPayload item) {
        // The item's enchantments become a set and each required base enchantment is removed from
        // it; whatever remains must be variable. Example: base {A}, variable {B}: item {A,B}
        // passes, {B} is missing A, {A,C} has an extra. Strings are compared exactly.
        Set<String> actual = new HashSet<>(item.enchantments == null ? List.of() : item.enchantments);
        for (String required : entry.baseEnchantments()) {
            if (!actual.remove(required)) {
                return "Verzauberung fehlt oder wurde geändert";
            }
        }
        Set<String> allowed = entry.variableEnchantments();
        for (String extra : actual) {
            if (!allowed.contains(extra)) {
                return "zusätzliche Verzauberung";
            }
        }
        return null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public List<ItemDbEntry> search(String query) {
        return search(query, Integer.MAX_VALUE);
    }

    public List<ItemDbEntry> search(String query, int limit) {
        // The query is trimmed and lowercased once, so matchesLowercase receives it already
        // normalized; a null query becomes "". Results keep catalog order and stop once limit
        // matches are collected.
        String safeQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ItemDbEntry> result = new ArrayList<>();
        for (ItemDbEntry entry : entries) {
            if (entry.matchesLowercase(safeQuery)) {
                result.add(entry);
                if (result.size() >= limit) {
                    break;
                }
            }
        }
        return result;
    }

    private String fetchLatestSha() throws IOException, InterruptedException {
        // 20 s timeout; any non-2xx status throws, which synchronizeAsync turns into a failure
        // with backoff.
        HttpRequest request = HttpRequest.newBuilder(URI.create(OpkontorApiClient.apiBaseUrl() + VERSION_PATH))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "OPKONTOR/1.0")
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Item-Katalog-Version HTTP " + response.statusCode());
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        // A missing or JSON-null version field yields "", which synchronizeAsync treats as nothing
        // to download.
        return body.has("version") && !body.get("version").isJsonNull() ? body.get("version").getAsString().trim() : "";
    }

    /**
     * Without a stored version the result is "", so any non-blank server version triggers a
     * download.
     */
    private String readLocalSha() throws IOException {
        if (!Files.exists(shaFile)) {
            return "";
        }
        return Files.readString(shaFile, StandardCharsets.UTF_8).trim();
    }

    private void downloadAndSync(String latestSha) throws IOException, InterruptedException {
        // The archive is unpacked into items.tmp first, so the live items folder stays untouched
        // if the download or unzip fails; recreating it discards leftovers from an earlier
        // attempt.
        Path tempDir = cacheDir.resolve("items.tmp");
        recreateDirectory(tempDir);
        HttpRequest request = HttpRequest.newBuilder(URI.create(OpkontorApiClient.apiBaseUrl() + ARCHIVE_PATH))
                .timeout(Duration.ofSeconds(45))
                .header("User-Agent", "OPKONTOR/1.0")
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // The stream body must be closed on an error status to release the connection before
            // throwing.
            response.body().close();
            throw new IOException("Item-Katalog HTTP " + response.statusCode());
        }
        try (InputStream body = response.body(); ZipInputStream zip = new ZipInputStream(body)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(ZIP_ITEMS_PREFIX) || !name.endsWith(".json")) {
                    continue;
                }
                String relative = name.substring(ZIP_ITEMS_PREFIX.length());
                // Only flat file names directly under items/ are written, which keeps every target
                // inside tempDir. For example "items/foo.json" becomes foo.json, while
                // "items/a/b.json" and names containing ".." are skipped.
                if (relative.isBlank() || relative.contains("..") || relative.contains("/") || relative.contains("\\")) {
                    continue;
                }
                Path target = tempDir.resolve(relative);
                // Files.copy reads the zip stream only up to the end of the current entry, so the
                // loop can continue with getNextEntry.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // Wiping the items folder before the move drops files whose items are no longer in the
        // archive.
        recreateDirectory(itemsDir);
        try (Stream<Path> files = Files.list(tempDir)) {
            for (Path source : files.toList()) {
                Files.move(source, itemsDir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectories(cacheDir);
        // The version is written only after all files are moved, so an earlier failure leaves the
        // old version and the next attempt downloads again.
        Files.writeString(shaFile, latestSha, StandardCharsets.UTF_8);
        deleteDirectory(tempDir);
    }

    private void parseCachedItems() throws IOException {
        Files.createDirectories(itemsDir);
        List<ItemDbEntry> parsed = new ArrayList<>();
        try (Stream<Path> files = Files.list(itemsDir)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    ItemDbEntry entry = ItemDbEntry.fromJson(json);
                    // A file that parses but has neither an internal name nor a display name is
                    // dropped silently; unreadable files are logged and skipped while the rest
                    // still load.
                    if (!entry.internalname.isBlank() || !entry.displayname.isBlank()) {
                        parsed.add(entry);
                    }
                } catch (Exception exception) {
                    OpkontorLog.warn("Item-Datenbank-Datei konnte nicht gelesen werden: " + file.getFileName(), exception);
                }
            }
        }
        // This sort fixes the catalog order that resolveItemDbKey, search and every index list
        // rely on: case-sensitive String order of display name, with null as "".
        parsed.sort(Comparator.comparing(entry -> entry.displayname == null ? "" : entry.displayname));

        Map<String, ItemDbEntry> index = new HashMap<>(parsed.size() * 2);
        Map<Integer, List<ItemDbEntry>> byCmd = new HashMap<>();
        Map<String, List<ItemDbEntry>> bySignature = new HashMap<>();
        Map<String, List<ItemDbEntry>> byPlainName = new HashMap<>();
        for (ItemDbEntry entry : parsed) {
            if (entry.internalname != null && !entry.internalname.isBlank()) {
                // With duplicate internal names the first in sorted order is kept.
                index.putIfAbsent(entry.internalname, entry);
            }
            if (entry.cmd > 0) {
                byCmd.computeIfAbsent(entry.cmd, ignored -> new ArrayList<>()).add(entry);
            }
            String signature = entry.signature();
            if (!signature.isBlank()) {
                bySignature.computeIfAbsent(signature.toLowerCase(Locale.ROOT), ignored -> new ArrayList<>()).add(entry);
            }
            String plainName = plainNameKey(entry);
            if (!plainName.isEmpty()) {
                byPlainName.computeIfAbsent(plainName, ignored -> new ArrayList<>()).add(entry);
            }
        }
        // The snapshots are published first, and only then are cached keys cleared and the
        // generation bumped, so callers holding an older generation number know to drop their own
        // caches.
        entries = List.copyOf(parsed);
        entriesByInternalName = Map.copyOf(index);
        entriesByCmd = Map.copyOf(byCmd);
        entriesBySignature = Map.copyOf(bySignature);
        entriesByPlainName = Map.copyOf(byPlainName);
        resolvedKeyCache.clear();
        generation.incrementAndGet();
    }

    /**
     * Alle Einträge mit gleichem Namen und passendem Material wie {@code entry}; enthält mindestens den
     * Eintrag selbst.
     */
    private List<ItemDbEntry> sameNameAndMaterial(ItemDbEntry entry) {
        // The plain-name index is keyed case-insensitively, and the material filter narrows it.
        // The entry itself always passes its own check, so the result contains at least the entry.
        List<ItemDbEntry> candidates = entriesByPlainName.get(plainNameKey(entry));
        if (candidates == null || candidates.size() <= 1) {
            return List.of(entry);
        }
        class_2960 material = entry.materialIdentifier();
        String plainName = entry.plainDisplayName().trim();
        List<ItemDbEntry> kept = new ArrayList<>(candidates.size());
        for (ItemDbEntry candidate : candidates) {
            if (matchesNameAndMaterial(candidate, plainName,
                    material == null ? null : material.toString())) {
                kept.add(candidate);
            }
        }
        return kept.isEmpty() ? List.of(entry) : kept;
    }

    private static String plainNameKey(ItemDbEntry entry) {
        return entry == null ? "" : entry.plainDisplayName().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * {@code true}, wenn mindestens eine Lorezeile des Items in der Katalog-Lore eines Eintrags mit gleichem
     * Namen und passendem Material vorkommt. Unbekannter Key ergibt {@code false}, Einträge ohne Lore
     * {@code true}.
     */
    public boolean carriesCatalogLore(String internalname, List<String> lore) {
        // The expected lore is the union over all same-name, same-material entries; for example
        // twins with lore {"x"} and {"y"} accept an item whose lore contains "y". One matching
        // line is enough.
        ItemDbEntry entry = findByKey(internalname);
        if (entry == null) {
            return false;
        }
        Set<String> expected = new HashSet<>();
        for (ItemDbEntry twin : sameNameAndMaterial(entry)) {
            for (String line : twin.displayLore()) {
                String plain = normalizeLoreLine(line);
                if (!plain.isEmpty()) {
                    expected.add(plain);
                }
            }
        }
        if (expected.isEmpty()) {
            // Ohne Katalog-Lore gibt es nichts zu prüfen.
            return true;
        }
        if (lore == null) {
            // Der Katalog erwartet Lore, das Item hat keine.
            return false;
        }
        for (String line : lore) {
            if (expected.contains(normalizeLoreLine(line))) {
                return true;
            }
        }
        return false;
    }

    public ItemDbEntry findByKey(String internalname) {
        if (internalname == null || internalname.isBlank()) {
            return null;
        }
        return entriesByInternalName.get(internalname);
    }

    /** Vergleichsstabile Form einer Lorezeile: plain, getrimmt, Kleinschrift. */
    private static String normalizeLoreLine(String line) {
        // Lines pass through ItemCapture.plainText, then are trimmed and lowercased, so catalog
        // and item lore compare the same way; null becomes "".
        return ItemCapture.plainText(line == null ? "" : line).trim().toLowerCase(Locale.ROOT);
    }

    private void recreateDirectory(Path directory) throws IOException {
        deleteDirectory(directory);
        Files.createDirectories(directory);
    }

    /**
     * Paths are deleted in reverse sorted order so that files and subfolders go before the folder
     * containing them.
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(directory)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, so
        // the status never ends with an empty reason.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
