/*
 * Checks an update source for newer builds of the mod and either tells the player about them or
 * downloads, verifies and places the new JAR next to the running one. The running JAR is then
 * renamed aside, so the next game start loads only the new version. A join-event hook shows a
 * one-time notice when the version changed since the last start, and runs one automatic check per
 * game start. Checks and manual installs share the checkRunning flag, so only one network
 * operation runs at a time on the background executor. Lasting state (last run version, pending
 * install, last notified version) lives in the sync manager's config.
 */
package com.telteria.opkontor.client.update;

import com.telteria.opkontor.client.config.OpkontorClientConfig;
import com.telteria.opkontor.client.net.OpkontorHttp;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.sync.OpkontorSyncManager.NoticeType;
import com.telteria.opkontor.client.util.OpkontorBuild;
import com.telteria.opkontor.client.util.OpkontorLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

@Environment(EnvType.CLIENT)
public final class OpkontorUpdateManager {
    private static final String MOD_ID = "opkontor";
    private static final String STAGING_DIR_NAME = ".opkontor-updates";

    /**
     * Single shared instance; the private constructor keeps callers on getInstance().
     */
    private static final OpkontorUpdateManager INSTANCE = new OpkontorUpdateManager();

    /**
     * All checks, installs and the startup cleanup run on this executor; downloads use the
     * separate HTTP client below.
     */
    private final ExecutorService executor = OpkontorHttp.background();
    private final HttpClient httpClient = OpkontorHttp.download();
    /**
     * Shared by checkForUpdates and updateToLatestNow: compareAndSet(false, true) admits one
     * operation, and each releases it in its finally block. A second call made meanwhile returns a
     * completed future at once.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);
    /**
     * Written on the executor thread and read through availableUpdate() from other threads, hence
     * volatile. It holds a value only after a check found a newer, installable version that has
     * not been installed yet.
     */
    private volatile UpdateCandidate availableUpdate;

    /**
     * Plain fields without volatile: initialized is read under the initialize() monitor, and the
     * other two only inside the join callback.
     */
    private boolean initialized;
    private boolean automaticCheckStarted;
    private boolean updateNoticeShown;

    private OpkontorUpdateManager() {
    }

    public static OpkontorUpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Repeated calls return at once, so the cleanup and the join listener are set up only once per
     * game start.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        OpkontorLog.info("Update-Zielverzeichnis: " + installDir()
                + " (laufende JAR: " + currentJarPath().map(Path::toString).orElse("unbekannt") + ")");
        // Runs off the calling thread; it removes .jar.old files and unfinished .download files
        // left by earlier installs.
        executor.execute(this::cleanupLeftovers);
        // The callback runs on every server join, but the update notice and the automatic check
        // each fire only on the first join because of their flags.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            notifyIfUpdated();
            if (shouldRunAutomaticCheck()) {
                // Set before the call, so later joins never start another automatic check, even if
                // this one finds the lock busy and returns without checking.
                automaticCheckStarted = true;
                checkForUpdates(false);
            }
        });
    }

    /**
     * Meldet einmalig pro Spielstart, dass OPKONTOR auf eine neue Version
     * aktualisiert wurde, und merkt sich die aktuelle Version für den nächsten Start.
     */
    private void notifyIfUpdated() {
        if (updateNoticeShown) {
            return;
        }

        updateNoticeShown = true;
        OpkontorClientConfig config = config();
        String current = currentVersion();
        String previous = config.lastRunVersion;
        // Same version as last recorded: nothing to report, and the config is left unchanged.
        if (current.equals(previous)) {
            return;
        }

        // Stored before the blank check, so a first-ever run records its version silently.
        // Example: previous null, current 1.2.0 stores 1.2.0 with no message; the next start on
        // 1.3.0 announces 1.2.0 to 1.3.0.
        config.markRunVersion(current);
        if (previous == null || previous.isBlank()) {
            return;
        }

        OpkontorLog.info("OPKONTOR wurde von " + previous + " auf " + current + " aktualisiert.");
        notify(NoticeType.SUCCESS, "OPKONTOR wurde auf " + current + " aktualisiert (vorher "
                + previous + ").");
    }

    public String getCurrentVersion() {
        return currentVersion();
    }

    /**
     * Null unless the last check found a newer installable version that is not yet installed.
     */
    public UpdateCandidate availableUpdate() {
        return availableUpdate;
    }

    /**
     * Installs the newest matching candidate without comparing it to the running version or to a
     * pending install, and regardless of autoAppUpdates. Exceptions become a failed UpdateResult,
     * so the future completes normally.
     */
    public CompletableFuture<UpdateResult> updateToLatestNow() {
        // Lock busy: returns a failed result immediately instead of waiting.
        if (!checkRunning.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(UpdateResult.fail("Es läuft bereits eine Update-Operation."));
        }

        return CompletableFuture.supplyAsync(() -> {
            UpdateSource source = UpdateSources.active();
            try {
                // Checked inside the try so the finally block still releases the lock on this
                // early return.
                if (isDevelopmentEnvironment()) {
                    return UpdateResult.fail("In der Entwicklungsumgebung wird kein Update installiert.");
                }

                UpdateCandidate latest = fetchLatest(source);
                if (latest == null) {
                    return UpdateResult.fail("Keine passende OPKONTOR-Version auf " + source.displayName() + " gefunden.");
                }

                return installUpdate(latest);
            } catch (Exception e) {
                OpkontorLog.warn("Kritisches Update fehlgeschlagen.", e);
                return UpdateResult.fail("Update fehlgeschlagen: " + safeMessage(e));
            } finally {
                // Lock released on every exit path of the task.
                checkRunning.set(false);
            }
        }, executor);
    }

    /**
     * manual decides whether "already running", "up to date", "nothing found" and error notices
     * reach the player. The pending-install notice and install results are shown for automatic
     * checks too.
     */
    public CompletableFuture<Void> checkForUpdates(boolean manual) {
        if (!checkRunning.compareAndSet(false, true)) {
            if (manual) {
                notify(NoticeType.INFO, "Update-Prüfung läuft bereits.");
            }
            return CompletableFuture.completedFuture(null);
        }

        // Failures are logged and, for manual checks, shown; the returned future itself completes
        // normally.
        return CompletableFuture.runAsync(() -> {
            try {
                performUpdateCheck(manual);
            } catch (Exception e) {
                OpkontorLog.warn("Update-Prüfung fehlgeschlagen.", e);
                if (manual) {
                    notify(NoticeType.ERROR, "Update-Prüfung fehlgeschlagen: " + safeMessage(e));
                }
            } finally {
                checkRunning.set(false);
            }
        }, executor);
    }

    private boolean shouldRunAutomaticCheck() {
        return !automaticCheckStarted;
    }

    /**
     * Decision order: no candidate, not newer, already staged, development environment, then
     * notify or auto-install. Each early exit clears availableUpdate, so availableUpdate() stops
     * reporting a version from an earlier check.
     */
    private void performUpdateCheck(boolean manual) throws IOException, InterruptedException {
        OpkontorClientConfig config = config();
        UpdateSource source = UpdateSources.active();
        // Runs first, so a pending marker from an install that is now running (pending <= current)
        // no longer blocks newer versions in the pending check below.
        clearCompletedPendingUpdate(config);

        UpdateCandidate latest = fetchLatest(source);
        if (latest == null) {
            availableUpdate = null;
            OpkontorLog.debug("Update-Prüfung: keine passende Version bei " + source.displayName() + " gefunden.");
            if (manual) {
                notify(NoticeType.INFO, "Keine passende OPKONTOR-Version auf " + source.displayName() + " gefunden.");
            }
            return;
        }

        String latestVersion = latest.version();
        String currentVersion = currentVersion();
        OpkontorLog.debug("Update-Prüfung: " + source.displayName() + " -> neueste Version " + latestVersion
                + ", installiert " + currentVersion + ".");

        // Example: latest 1.4.0 against current 1.4.0+3 compares equal in core and prerelease,
        // then build 0 < 3 gives a negative result, so nothing is offered.
        if (compareVersions(latestVersion, currentVersion) <= 0) {
            availableUpdate = null;
            if (manual) {
                notify(NoticeType.INFO, "OPKONTOR ist aktuell (" + currentVersion + ").");
            }
            return;
        }

        // This version's JAR was already placed by an earlier install; only a restart completes
        // it, so the notice is shown even on automatic checks.
        if (latestVersion.equals(config.pendingUpdateVersion)) {
            availableUpdate = null;
            notify(NoticeType.INFO, "OPKONTOR " + latestVersion + " liegt bereits im mods-Ordner. Bitte Minecraft neu starten.");
            return;
        }

        if (isDevelopmentEnvironment()) {
            availableUpdate = null;
            OpkontorLog.info("Update " + latestVersion + " verfügbar, wird in der Entwicklungsumgebung aber nicht installiert (läuft " + currentVersion + ").");
            if (manual) {
                notify(NoticeType.INFO, "Entwicklungsumgebung: Update " + latestVersion + " wird nicht installiert.");
            }
            return;
        }

        // Set before installing. installUpdate clears it on success or on a failed swap, but if
        // the download or digest check throws, it stays set and the exception reaches
        // checkForUpdates.
        availableUpdate = latest;

        // With automatic updates off, only a notice is shown. Otherwise the install runs on this
        // same executor thread while the lock is still held.
        if (!config.autoAppUpdates) {
            notifyUpdateAvailable(config, latest, manual);
            return;
        }

        UpdateResult result = installUpdate(latest);
        notify(result.success ? NoticeType.SUCCESS : NoticeType.WARNING, result.message);
    }

    /**
     * Example: pending 1.4.0 with 1.4.0 running compares 0, so the marker is reset to an empty
     * string. Pending 1.5.0 while 1.4.0 runs is kept, because that install still waits for a
     * restart.
     */
    private void clearCompletedPendingUpdate(OpkontorClientConfig config) {
        String pending = config.pendingUpdateVersion;
        if (pending != null && !pending.isBlank() && compareVersions(pending, currentVersion()) <= 0) {
            config.markPendingUpdate("");
        }
    }

    private boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /**
     * Drops candidates with blank versions, and prereleases unless this is an alpha build, then
     * keeps the highest by compareVersions. Returns null when nothing remains, including for an
     * empty list.
     */
    private UpdateCandidate fetchLatest(UpdateSource source) throws IOException, InterruptedException {
        List<UpdateCandidate> candidates = source.fetchCandidates(updateContext());
        return candidates.stream()
                .filter(candidate -> candidate.version() != null && !candidate.version().isBlank())
                .filter(this::matchesChannel)
                .max((left, right) -> compareVersions(left.version(), right.version()))
                .orElse(null);
    }

    private UpdateContext updateContext() {
        return new UpdateContext(currentMinecraftVersion(), currentVersion());
    }

    private boolean matchesChannel(UpdateCandidate candidate) {
        // Prerelease candidates are offered only to alpha builds.
        return !candidate.prerelease() || OpkontorBuild.isAlpha();
    }

    /**
     * Automatic checks announce each version once, tracked by lastNotifiedUpdateVersion; manual
     * checks always announce and refresh that marker.
     */
    private void notifyUpdateAvailable(OpkontorClientConfig config, UpdateCandidate latest, boolean manual) {
        String latestVersion = latest.version();
        if (!manual && latestVersion.equals(config.lastNotifiedUpdateVersion)) {
            return;
        }

        String suffix = latest.displayName() == null || latest.displayName().isBlank() ? "" : " " + latest.displayName();
        notify(NoticeType.INFO, "Neue OPKONTOR-Version verfügbar: " + latestVersion + "." + suffix);
        config.markUpdateNotified(latestVersion);
    }

    /**
     * The download goes into the staging folder under a .download suffix and moves into mods only
     * after the digest check. A partial or rejected file therefore never sits under the target
     * .jar name, and the staging folder lies inside modsDir for the atomic move.
     */
    private UpdateResult installUpdate(UpdateCandidate candidate) throws IOException, InterruptedException {
        String latestVersion = candidate.version();

        Path modsDir = installDir();
        Path stagingDir = modsDir.resolve(STAGING_DIR_NAME);
        Files.createDirectories(stagingDir);
        Files.createDirectories(modsDir);

        // Example: version 1.5.0 gives opkontor-fabric-1.5.0+mc<minecraft version>.jar.
        // safeFileName keeps '+' and '.', but turns other characters such as spaces into '_'.
        String fileName = safeFileName(distributionFileName(latestVersion));
        Path stagedJar = stagingDir.resolve(fileName + ".download");
        Path targetJar = modsDir.resolve(fileName);
        download(candidate.downloadUrl(), stagedJar);
        verifyDigest(stagedJar, candidate.digest());
        // REPLACE_EXISTING lets a reinstall overwrite a file of the same name. If that name is the
        // running JAR's own path, the swap below reports REPLACED_IN_PLACE.
        Files.move(stagedJar, targetJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        JarSwap swap = disableCurrentJar(targetJar);
        if (swap == JarSwap.FAILED) {
            // Neue JAR wieder entfernen, damit nicht alte und neue Version nebeneinander im mods-Ordner liegen.
            Files.deleteIfExists(targetJar);
            availableUpdate = null;
            return UpdateResult.fail("OPKONTOR " + latestVersion + " konnte nicht automatisch installiert werden – die laufende Version ließ sich nicht ersetzen. Bitte die neue Version von Hand in den mods-Ordner legen und die alte entfernen.");
        }
        // From now on checks report "restart needed" instead of installing this version again,
        // until it is the running version.
        config().markPendingUpdate(latestVersion);
        availableUpdate = null;
        return UpdateResult.ok("OPKONTOR " + latestVersion + " wurde installiert. Bitte Minecraft neu starten.");
    }

    /**
     * The body is streamed to disk rather than buffered, and it is closed on both the error path
     * and after copying.
     */
    private void download(String downloadUrl, Path target) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/java-archive, application/octet-stream, */*")
                .GET()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // Closed before throwing, so a failed status does not leave the response stream open.
            response.body().close();
            throw new IOException("Update-Download HTTP " + response.statusCode());
        }

        try (InputStream input = response.body()) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Prueft eine asset-mitgelieferte Digest-Angabe ("sha256:..." / "sha512:..." /
     * "sha1:...") gegen die heruntergeladene Datei. Bei Abweichung wird die Datei
     * geloescht und der Fehler geworfen; unbekannte Formate werden uebersprungen.
     */
    private void verifyDigest(Path file, String digest) throws IOException {
        if (digest == null || digest.isBlank()) {
            return;
        }

        int separator = digest.indexOf(':');
        // No colon, or a colon at position 0, means no algorithm prefix: the check is skipped
        // without logging.
        if (separator <= 0) {
            return;
        }
        String algorithm = digestAlgorithm(digest.substring(0, separator));
        String expected = digest.substring(separator + 1).trim();
        if (algorithm == null || expected.isEmpty()) {
            OpkontorLog.debug("Unbekanntes Digest-Format vom Update-Asset, Pruefung uebersprungen: " + digest);
            return;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            // The whole file is read into memory to hash it.
            byte[] actual = messageDigest.digest(Files.readAllBytes(file));
            // Example: "sha256:AB12..." maps to SHA-256; the computed hash's lower-case hex is
            // compared case-insensitively, so upper-case expected values also match.
            if (!HexFormat.of().formatHex(actual).equalsIgnoreCase(expected)) {
                Files.deleteIfExists(file);
                throw new IOException(algorithm + "-Prüfung fehlgeschlagen.");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(algorithm + "-Prüfung fehlgeschlagen.", e);
        }
    }

    /**
     * Maps the prefix, ignoring case and surrounding spaces, to a standard MessageDigest algorithm
     * name, or null for anything else.
     */
    private String digestAlgorithm(String name) {
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "sha256" -> "SHA-256";
            case "sha512" -> "SHA-512";
            case "sha1" -> "SHA-1";
            default -> null;
        };
    }

    /**
     * Ergebnis von {@link #disableCurrentJar}: Die alte JAR wird in
     * {@code <datei>.jar.old} umbenannt und spaeter von {@link #cleanupLeftovers()}
     * entfernt. Bei {@code FAILED} entfernt {@link #installUpdate} die neue JAR wieder.
     */
    @Environment(EnvType.CLIENT)
    private enum JarSwap {
        /**
         * The new JAR was written over the running JAR's own path, so there is nothing to rename.
         */
        REPLACED_IN_PLACE,
        OLD_DISABLED,
        FAILED
    }

    /**
     * FAILED when the running mod has no file path or was loaded from a directory. Otherwise the
     * running JAR is renamed to <name>.old, replacing an existing .old file.
     */
    private JarSwap disableCurrentJar(Path newJar) {
        Path currentPath = currentJarPath().orElse(null);
        if (currentPath == null) {
            return JarSwap.FAILED;
        }

        if (isSameFile(currentPath, newJar)) {
            return JarSwap.REPLACED_IN_PLACE;
        }

        if (Files.isDirectory(currentPath)) {
            return JarSwap.FAILED;
        }

        // Example: mods/opkontor-fabric-1.4.0.jar becomes mods/opkontor-fabric-1.4.0.jar.old,
        // which cleanupLeftovers matches by its opkontor prefix and .jar.old suffix.
        Path disabledPath = currentPath.resolveSibling(currentPath.getFileName() + ".old");
        try {
            Files.move(currentPath, disabledPath, StandardCopyOption.REPLACE_EXISTING);
            return JarSwap.OLD_DISABLED;
        } catch (Exception e) {
            OpkontorLog.warn("Aktuelle OPKONTOR-JAR konnte nicht deaktiviert werden.", e);
            return JarSwap.FAILED;
        }
    }

    private Optional<Path> currentJarPath() {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MOD_ID);
        if (container.isEmpty()) {
            return Optional.empty();
        }

        ModOrigin origin = container.get().getOrigin();
        // Only a PATH origin yields a location; if it lists several paths, the first is used, and
        // other origin kinds give Optional.empty().
        if (origin.getKind() == ModOrigin.Kind.PATH && !origin.getPaths().isEmpty()) {
            return Optional.of(origin.getPaths().get(0));
        }

        return Optional.empty();
    }

    /**
     * Updates go into the folder the running JAR was loaded from. It falls back to <gameDir>/mods
     * when there is no JAR path or its parent is not a directory.
     */
    private Path installDir() {
        return currentJarPath()
                .map(Path::getParent)
                .filter(Files::isDirectory)
                .orElseGet(() -> FabricLoader.getInstance().getGameDir().resolve("mods"));
    }

    private boolean isSameFile(Path left, Path right) {
        try {
            // False while either file does not exist yet. If isSameFile throws, normalized
            // absolute paths are compared instead.
            return Files.exists(left) && Files.exists(right) && Files.isSameFile(left, right);
        } catch (IOException e) {
            return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
        }
    }

    private String currentMinecraftVersion() {
        // An empty result makes distributionFileName leave out the +mc part.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    private String currentVersion() {
        // The "0.0.0" fallback ranks below any real release in compareVersions.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("0.0.0");
    }

    private OpkontorClientConfig config() {
        return OpkontorSyncManager.getInstance().config();
    }

    private void notify(NoticeType type, String message) {
        OpkontorSyncManager.getInstance().notifyPlayer(type, message);
    }

    /**
     * Ordering similar to SemVer: one leading 'v' and case are ignored, and numeric core parts are
     * compared. A release beats its prereleases, and the '+N' build number breaks remaining ties.
     * Example: 1.2.0-beta.2 < 1.2.0-beta.10 < 1.2.0 < 1.2.0+5.
     */
    private int compareVersions(String left, String right) {
        String leftVersion = stripBuildMetadata(left);
        String rightVersion = stripBuildMetadata(right);

        int core = compareCore(coreOf(leftVersion), coreOf(rightVersion));
        if (core != 0) {
            return core;
        }

        int prerelease = comparePrerelease(prereleaseOf(leftVersion), prereleaseOf(rightVersion));
        if (prerelease != 0) {
            return prerelease;
        }

        // Unterscheidet Versionen, die laut SemVer gleich sind (z.B. "1", "1+1" und "1+2"),
        // anhand der Build-Nummer; fehlt "+N", gilt Build 0.
        return Integer.compare(buildNumberOf(left), buildNumberOf(right));
    }

    private int buildNumberOf(String version) {
        if (version == null) {
            return 0;
        }

        int plus = version.indexOf('+');
        if (plus < 0) {
            return 0;
        }

        StringBuilder digits = new StringBuilder();
        // Collects every digit after the first '+', so "+build.12" gives 12 and "+r1.2" also gives
        // 12. No digits, or a value beyond int range, gives 0.
        for (char character : version.substring(plus + 1).toCharArray()) {
            if (Character.isDigit(character)) {
                digits.append(character);
            }
        }
        return parseVersionPart(digits.toString());
    }

    private String stripBuildMetadata(String version) {
        if (version == null) {
            return "0";
        }

        // Only one leading 'v' is removed after trimming and lower-casing, so "V1.0" and "1.0"
        // compare equal.
        String value = version.trim().toLowerCase(Locale.ROOT).replaceFirst("^v", "");
        int plus = value.indexOf('+');
        return plus < 0 ? value : value.substring(0, plus);
    }

    private String coreOf(String version) {
        // Splits at the first '-', so "1.0-rc-1" has the prerelease "rc-1".
        int dash = version.indexOf('-');
        return dash < 0 ? version : version.substring(0, dash);
    }

    private String prereleaseOf(String version) {
        int dash = version.indexOf('-');
        return dash < 0 ? "" : version.substring(dash + 1);
    }

    /**
     * Missing parts count as 0, so 1.2 equals 1.2.0; non-numeric or overflowing parts also count
     * as 0.
     */
    private int compareCore(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            int leftValue = i < leftParts.length ? parseVersionPart(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? parseVersionPart(rightParts[i]) : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }

        return 0;
    }

    private int comparePrerelease(String left, String right) {
        if (left.equals(right)) {
            return 0;
        }

        // An empty prerelease means a release, which ranks above any prerelease of the same core.
        if (left.isEmpty()) {
            return 1;
        }

        if (right.isEmpty()) {
            return -1;
        }

        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            // All identifiers so far are equal and one list is shorter: the shorter ranks lower,
            // so alpha < alpha.1.
            if (i >= leftParts.length) {
                return -1;
            }

            if (i >= rightParts.length) {
                return 1;
            }

            int comparison = comparePrereleasePart(leftParts[i], rightParts[i]);
            if (comparison != 0) {
                return comparison;
            }
        }

        return 0;
    }

    private int comparePrereleasePart(String left, String right) {
        boolean leftNumeric = isNumeric(left);
        boolean rightNumeric = isNumeric(right);

        // Numeric identifiers rank below alphanumeric ones; two alphanumeric ones compare by char
        // code, e.g. "alpha" < "beta".
        if (leftNumeric && rightNumeric) {
            return Integer.compare(parseVersionPart(left), parseVersionPart(right));
        }

        if (leftNumeric) {
            return -1;
        }

        if (rightNumeric) {
            return 1;
        }

        return left.compareTo(right);
    }

    private boolean isNumeric(String value) {
        return !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    private int parseVersionPart(String part) {
        // Returns 0 instead of throwing for blank, non-numeric or out-of-range text.
        if (part == null || part.isBlank()) {
            return 0;
        }

        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Runs once from initialize, so a JAR renamed during this session is only deleted on a later
     * start.
     */
    private void cleanupLeftovers() {
        Path modsDir = installDir();
        int removed = deleteMatching(modsDir, name -> name.startsWith(MOD_ID) && name.endsWith(".jar.old"));
        removed += deleteMatching(modsDir.resolve(STAGING_DIR_NAME), name -> name.endsWith(".download"));
        if (removed > 0) {
            OpkontorLog.info("Update-Überbleibsel entfernt: " + removed + " Datei(en).");
        }
    }

    private int deleteMatching(Path directory, Predicate<String> matches) {
        if (!Files.isDirectory(directory)) {
            return 0;
        }

        int removed = 0;
        try (Stream<Path> entries = Files.list(directory)) {
            // The listing is collected before any deletion happens.
            for (Path entry : entries.toList()) {
                Path name = entry.getFileName();
                // Only regular files directly in the folder are deleted, and only when their
                // lower-cased names match.
                if (name == null || !Files.isRegularFile(entry) || !matches.test(name.toString().toLowerCase(Locale.ROOT))) {
                    continue;
                }

                try {
                    Files.delete(entry);
                    removed++;
                } catch (IOException e) {
                    OpkontorLog.debug("Überbleibsel " + name + " konnte nicht entfernt werden: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            OpkontorLog.debug("Ordner " + directory + " konnte nicht durchsucht werden: " + e.getMessage());
        }

        return removed;
    }

    private String distributionFileName(String version) {
        String minecraftVersion = currentMinecraftVersion();
        return "opkontor-fabric-" + version + (minecraftVersion.isBlank() ? "" : "+mc" + minecraftVersion) + ".jar";
    }

    private String safeFileName(String fileName) {
        if (fileName == null) {
            return "";
        }

        // Keeps only the text after the last slash or backslash, then turns every character other
        // than letters, digits, '.', '_', '+' and '-' into '_'.
        String safe = fileName.replace('\\', '/');
        int slash = safe.lastIndexOf('/');
        if (slash >= 0) {
            safe = safe.substring(slash + 1);
        }

        return safe.replaceAll("[^a-zA-Z0-9._+-]", "_");
    }

    private String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the exception's simple class name when there is no message.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Outcome of an install. success selects a SUCCESS or WARNING notice in performUpdateCheck,
     * and message is shown to the player as is.
     */
    @Environment(EnvType.CLIENT)
    public static final class UpdateResult {
        public final boolean success;
        public final String message;

        private UpdateResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        static UpdateResult ok(String message) {
            return new UpdateResult(true, message);
        }

        static UpdateResult fail(String message) {
            return new UpdateResult(false, message);
        }
    }
}
