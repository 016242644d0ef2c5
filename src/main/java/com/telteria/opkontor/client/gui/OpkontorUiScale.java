package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.config.OpkontorClientConfig;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;

/**
 * The opkontor UI-zoom rule, per window:
 * <ul>
 *   <li>{@link #FOLLOW_VANILLA} keeps Minecraft's own GUI scale (factor 1).</li>
 *   <li>{@link #AUTO} targets the largest GUI scale the window supports.</li>
 *   <li>An explicit level is clamped into {@code [1, maxLevel()]}.</li>
 * </ul>
 * For everything but {@link #FOLLOW_VANILLA} the resulting factor (relative to Minecraft's scale) is capped
 * so the reference layout still fits the current window.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorUiScale {
    /** Sentinel mirroring the config: follow Minecraft's own GUI scale (factor 1). */
    public static final int FOLLOW_VANILLA = -1;
    /** Sentinel mirroring the config: use the largest GUI scale the window supports. */
    public static final int AUTO = 0;

    /** Minimum layout size that the scaled UI must still fit into the window. */
    private static volatile int referenceMinWidth = 560;
    private static volatile int referenceMinHeight = 256;

    private OpkontorUiScale() {
    }

    /**
     * Records the minimum pixel size the UI layout needs; non-positive values keep the previous value.
     */
    public static void rememberReferenceLayout(int minWidth, int minHeight) {
        if (minWidth > 0) {
            referenceMinWidth = minWidth;
        }
        if (minHeight > 0) {
            referenceMinHeight = minHeight;
        }
    }

    /** Largest integer GUI scale the current window still supports (at least 1). */
    public static int maxLevel() {
        class_1041 window = window();
        // A missing window, or a reported scale below 1, yields 1, so the range [1, maxLevel()] is
        // never empty.
        return window == null ? 1 : Math.max(1, window.method_4476(0, false));
    }

    /** The raw stored level: {@link #FOLLOW_VANILLA}, {@link #AUTO}, or 1..{@link #maxLevel()}. */
    public static int level() {
        OpkontorClientConfig config = config();
        // Without a sync manager or config, the UI behaves as if following vanilla.
        return config == null ? FOLLOW_VANILLA : config.uiScaleLevel;
    }

    /**
     * The effective level: Minecraft's scale (floored at 1) for "follow vanilla", the largest scale the
     * window can fit for "auto", or the explicit level clamped into {@code [1, maxLevel()]}.
     */
    public static int resolvedLevel() {
        class_1041 window = window();
        if (window == null) {
            return 1;
        }
        // Floored at 1 because factor() divides by it.
        int vanilla = Math.max(1, window.method_4495());
        int level = level();
        if (level == FOLLOW_VANILLA) {
            return vanilla;
        }
        if (level == AUTO) {
            return maxLevel();
        }
        // A stored level above the current maximum, for example after the window shrank, is
        // lowered to the maximum. Values below FOLLOW_VANILLA become 1.
        return Math.clamp(level, 1, maxLevel());
    }

    /** The GUI-matrix factor applied by the opkontor UI wrappers. */
    public static float factor() {
        class_1041 window = window();
        if (window == null || level() == FOLLOW_VANILLA) {
            return 1.0F;
        }
        int vanilla = Math.max(1, window.method_4495());
        // Example: vanilla 2 and resolved 4 give 2.0. A 960x540 window checked against the 560x256
        // reference fits only 960/560 ≈ 1.71, so 1.71 is used. The result can also drop below 1.
        float wanted = (float) resolvedLevel() / vanilla;
        // Cap the factor so the reference layout still fits the scaled window.
        float fit = Math.min((float) window.method_4486() / Math.max(1, referenceMinWidth),
                (float) window.method_4502() / Math.max(1, referenceMinHeight));
        float capped = Math.min(wanted, fit);
        // A zero-size window makes fit 0, so the uncapped factor is returned instead.
        return Float.isFinite(capped) && capped > 0.0F ? capped : wanted;
    }

    /**
     * Factor to use for HUD elements: the regular {@link #factor()}, additionally capped so that about
     * 200 px of HUD still fit the scaled window width; falls back to 1 if the result is unusable.
     */
    public static float hudFactor() {
        class_1041 window = window();
        if (window == null) {
            return 1.0F;
        }
        float wanted = factor();
        // Only ever shrink below the regular factor, never grow above it.
        float fit = window.method_4486() / 200.0F;
        // Example: factor 2 on a 300 px wide window gives 1.5.
        float scale = Math.min(wanted, fit);
        return Float.isFinite(scale) && scale > 0.0F ? scale : 1.0F;
    }

    public static String label(int level) {
        if (level == FOLLOW_VANILLA) {
            return "Wie Minecraft";
        }
        if (level == AUTO) {
            return "Automatisch";
        }
        return Integer.toString(level);
    }

    /** Next level in cycle +1/-1: Wie Minecraft ↔ Automatisch ↔ 1..max. */
    public static int step(int level, int direction) {
        // Relies on FOLLOW_VANILLA, AUTO and 1 being consecutive values. The ends do not wrap;
        // stepping past either end stays there.
        return Math.clamp(level + direction, FOLLOW_VANILLA, maxLevel());
    }

    private static class_1041 window() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.method_22683();
    }

    private static OpkontorClientConfig config() {
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        return sync == null ? null : sync.config();
    }
}
