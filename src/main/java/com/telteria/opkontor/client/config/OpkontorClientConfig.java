/*
 * Holds client settings as public fields that Gson writes as pretty-printed JSON to
 * opkontor-client.json in the loader's config directory. load reads that file and falls back to
 * defaults when the file is missing, unreadable or empty. It then clamps uiScaleLevel and writes
 * the file back if a value was repaired or the file did not exist. The synchronized setters
 * persist through save, which writes a temporary sibling file and moves it over the target. The
 * transient path is set only by load, so an instance created any other way never writes to disk.
 */
package com.telteria.opkontor.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Lokale Client-Einstellungen unter config/opkontor-client.json.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorClientConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Automatische App-Updates (Standard: an). */
    public boolean autoAppUpdates = true;
    /** Update-Stand, zu dem bereits ein Hinweis ausgegeben wurde. */
    public String lastNotifiedUpdateVersion = "";
    /** Ob ausgeblendete Listings angezeigt werden. */
    public boolean showHiddenListings = false;
    /** Manuelle Overlay-Skalierung (-1 = automatische Stufe). */
    public int uiScaleLevel = -1;
    /** Ob die Zeugen aktiviert sind. */
    public boolean witnessesEnabled = true;
    /** Zuletzt gestartete App-Version. */
    public String lastRunVersion = "";
    /** Update-Stand, der als ausstehend markiert ist. */
    public String pendingUpdateVersion = "";

    /** Ende eines zuletzt bekannten OPKONTOR-Wartungsfensters; leer wenn keins. */
    public String maintenanceUntil = "";
    /** Optionale Nachricht zum Wartungsfenster. */
    public String maintenanceMessage = "";

    /**
     * Marked transient so the location stays out of the JSON; while it is null, save does nothing.
     */
    private transient Path path;

    public static OpkontorClientConfig load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("opkontor-client.json");
        OpkontorClientConfig config = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Any read or parse failure is swallowed and treated like a missing file; fromJson
                // can also return null for an empty file, which the null check below covers.
                config = GSON.fromJson(reader, OpkontorClientConfig.class);
            } catch (Exception ignored) {
                config = null;
            }
        }
        if (config == null) {
            config = new OpkontorClientConfig();
        }
        config.path = file;
        boolean repaired = false;
        // Only values below -1 are reset; higher levels are kept as stored. Example: a stored -5
        // becomes -1 and forces a save.
        if (config.uiScaleLevel < -1) {
            config.uiScaleLevel = -1;
            repaired = true;
        }
        // A first start therefore creates the file with defaults. A file that exists but failed to
        // parse is not rewritten here unless the clamp applied; it is replaced on the next save.
        if (repaired || !Files.exists(file)) {
            config.save();
        }
        return config;
    }

    /** Speichert sofort, sobald sich der Wert aendert. */
    public synchronized void setWitnessesEnabled(boolean enabled) {
        if (witnessesEnabled == enabled) {
            return;
        }
        witnessesEnabled = enabled;
        save();
    }

    /**
     * Unlike most setters, this one saves even when the value is unchanged.
     */
    public synchronized void setAutoAppUpdates(boolean enabled) {
        autoAppUpdates = enabled;
        save();
    }

    public synchronized void setUiScaleLevel(int level) {
        // Example: a call with -3 normalizes to -1, so if the level is already -1 nothing is
        // written.
        int normalized = Math.max(-1, level);
        if (uiScaleLevel == normalized) {
            return;
        }
        uiScaleLevel = normalized;
        save();
    }

    public synchronized void setShowHiddenListings(boolean show) {
        if (showHiddenListings == show) {
            return;
        }
        showHiddenListings = show;
        save();
    }

    /**
     * Saves on every call, even for the same version; null is stored as an empty string.
     */
    public synchronized void markUpdateNotified(String version) {
        lastNotifiedUpdateVersion = version == null ? "" : version;
        save();
    }

    public synchronized void markPendingUpdate(String version) {
        // Null and empty count as the same value, so clearing with either is a no-op when nothing
        // is pending.
        String normalized = version == null ? "" : version;
        if (normalized.equals(pendingUpdateVersion)) {
            return;
        }
        pendingUpdateVersion = normalized;
        save();
    }

    public synchronized void markRunVersion(String version) {
        String normalized = version == null ? "" : version;
        if (normalized.equals(lastRunVersion)) {
            return;
        }
        lastRunVersion = normalized;
        save();
    }

    public synchronized void setMaintenanceWindow(String until, String message) {
        String nextUntil = until == null ? "" : until;
        String nextMessage = message == null ? "" : message;
        // The pair is compared as a whole, and a change in either part saves both.
        if (nextUntil.equals(maintenanceUntil) && nextMessage.equals(maintenanceMessage)) {
            return;
        }
        maintenanceUntil = nextUntil;
        maintenanceMessage = nextMessage;
        save();
    }

    /**
     * Synchronized with the setters, so serialization never runs in the middle of a setter's
     * update.
     */
    public synchronized void save() {
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            // Writing to a .tmp sibling first means a failure during the write leaves the previous
            // file untouched until the move replaces it.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(this, writer);
            }
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
        }
    }
}
