/*
 * Reads the mod's build details once, during class initialisation, from Fabric mod metadata and
 * exposes them as constants. The fields are initialised in declaration order, so the metadata is
 * loaded before the channel and build number are read from the "opkontor:build" custom object, and
 * the alpha flag and label are derived after that. Missing metadata or entries fall back to
 * defaults, so no value is null.
 */
package com.telteria.opkontor.client.util;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

@Environment(EnvType.CLIENT)
public final class OpkontorBuild {
    private static final String MOD_ID = "opkontor";
    private static final String CUSTOM_KEY = "opkontor:build";

    public static final String CHANNEL_ALPHA = "alpha";
    public static final String CHANNEL_RELEASE = "release";

    private static final boolean DEVELOPMENT = FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * Must stay above every field that calls readCustomString or readVersion, which would
     * otherwise see null and return only their fallbacks.
     */
    private static final ModMetadata METADATA = readMetadata();
    private static final String CHANNEL = readCustomString("channel", CHANNEL_RELEASE);
    private static final String BUILD_NUMBER = readCustomString("number", "");
    private static final boolean ALPHA = CHANNEL_ALPHA.equals(CHANNEL);
    private static final String VERSION = readVersion();
    private static final String LABEL = buildLabel();

    private OpkontorBuild() {}

    public static boolean isAlpha() {
        return ALPHA;
    }

    public static String channel() {
        return CHANNEL;
    }

    public static String buildNumber() {
        return BUILD_NUMBER;
    }

    public static String version() {
        return VERSION;
    }

    public static String label() {
        return LABEL;
    }

    public static boolean isDebugLoggingEnabled() {
        return ALPHA || DEVELOPMENT;
    }

    private static ModMetadata readMetadata() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(ModContainer::getMetadata)
                .orElse(null);
    }

    private static String readCustomString(String name, String fallback) {
        if (METADATA == null) {
            return fallback;
        }

        try {
            String value = METADATA.getCustomValue(CUSTOM_KEY).getAsObject().get(name).getAsString();
            // Any failure, such as an absent key or a value that is not an object or a string,
            // yields the fallback; values are trimmed and lowercased, so " Alpha" matches the
            // alpha channel.
            return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String readVersion() {
        return METADATA == null ? "0.0.0" : METADATA.getVersion().getFriendlyString();
    }

    private static String buildLabel() {
        if (ALPHA) {
            // For example, channel alpha with build number 42 gives "ALPHA b42"; other builds get
            // "DEV" in a development environment and an empty label otherwise.
            return BUILD_NUMBER.isEmpty() ? "ALPHA" : "ALPHA b" + BUILD_NUMBER;
        }

        return DEVELOPMENT ? "DEV" : "";
    }
}
