package com.telteria.opkontor.client.update;

import com.telteria.opkontor.client.util.OpkontorLog;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The registry of available {@link UpdateSource}s. All known sources are listed in
 * {@link #AVAILABLE}; the default is {@link #DEFAULT_SOURCE}. The system property
 * {@code opkontor.update.source} selects another source by its {@link UpdateSource#id()};
 * unknown ids fall back to the default.
 */
@Environment(EnvType.CLIENT)
public final class UpdateSources {
    public static final UpdateSource MODRINTH = new ModrinthUpdateSource();
    public static final UpdateSource GITHUB = new GitHubUpdateSource();

    /** Provider used unless overridden via {@code -Dopkontor.update.source}. */
    private static final UpdateSource DEFAULT_SOURCE = MODRINTH;

    /** Every source the installer knows how to talk to. */
    private static final List<UpdateSource> AVAILABLE = List.of(MODRINTH, GITHUB);

    private UpdateSources() {
    }

    public static UpdateSource active() {
        String override = System.getProperty("opkontor.update.source");
        if (override == null || override.isBlank()) {
            return DEFAULT_SOURCE;
        }

        String wanted = override.trim().toLowerCase(Locale.ROOT);
        return AVAILABLE.stream()
                .filter(source -> source.id().equals(wanted))
                .findFirst()
                .orElseGet(() -> {
                    OpkontorLog.warn("Unbekannte Update-Quelle '" + override + "', nutze " + DEFAULT_SOURCE.displayName() + ".", null);
                    return DEFAULT_SOURCE;
                });
    }
}
