package com.telteria.opkontor.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Holds the server's mod-compatibility verdict and enforces it client-side.
 *
 * <p>If the verdict says this installation is critically outdated, any open opkontor GUI is swapped for
 * {@link OpkontorOutdatedScreen} so an outdated mod cannot keep being used.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorVersionGate {
    private static final String GUI_PACKAGE = "com.telteria.opkontor.client.gui.";

    private static volatile boolean criticalOutdated = false;
    private static volatile String message = "";
    private static volatile String latestVersion = "";

    private OpkontorVersionGate() {
    }

    /** Applies the server's verdict and blocks the open GUI if needed. */
    public static void update(boolean critical, String serverMessage, String latest) {
        // Message and version are written before the volatile flag, so a thread that reads the
        // flag as true also sees them.
        message = serverMessage == null ? "" : serverMessage;
        latestVersion = latest == null ? "" : latest;
        criticalOutdated = critical;
        if (critical) {
            enforceOnOpenScreen();
        }
    }

    public static boolean isCriticalOutdated() {
        return criticalOutdated;
    }

    public static String message() {
        return message;
    }

    public static String latestVersion() {
        return latestVersion;
    }

    /**
     * Replaces the currently open screen with the outdated notice when it is an opkontor GUI
     * (a screen class from this package). Runs on the client thread.
     */
    public static void enforceOnOpenScreen() {
        class_310 mc = class_310.method_1551();
        // Deferred to the client thread. The flag is checked again there because a later update
        // may have cleared it.
        mc.execute(() -> {
            if (!criticalOutdated) {
                return;
            }
            class_437 current = mc.field_1755;
            // The notice screen lives in this same package and must not replace itself.
            if (current == null || current instanceof OpkontorOutdatedScreen) {
                return;
            }
            // The prefix match also covers subpackages and nested classes. Screens from elsewhere
            // stay open.
            if (current.getClass().getName().startsWith(GUI_PACKAGE)) {
                mc.method_1507(new OpkontorOutdatedScreen());
            }
        });
    }
}
