package com.telteria.opkontor.client.dev;

import com.telteria.opkontor.client.util.OpkontorLog;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;

/**
 * Entwicklungs-Hilfe: Mit der Eigenschaft {@code opkontor.debug.autoPublish} (Port eintragen,
 * z. B. {@code -Dopkontor.debug.autoPublish=25565}) wird die Welt nach dem Laden automatisch im
 * LAN freigegeben, als würde man im Pause-Menü "Für LAN öffnen" wählen – nur eben ohne Klicken.
 * Fehlt die Eigenschaft oder ist der Port ungültig, passiert nichts.
 *
 * <p>Nur in der Entwicklungsumgebung (Fabric-Loader) aktiv.</p>
 */
@Environment(EnvType.CLIENT)
public final class OpkontorDevAutoPublish {

    private static final String PROPERTY = "opkontor.debug.autoPublish";

    /** Der höchste erlaubte TCP-Port. */
    private static final int MAX_PORT = 65535;

    /**
     * Bis der Server so weit ist (geladen, Spieler da), bleibt die Freigabe liegen. Nach so vielen
     * Ticks (zwei Minuten) wird nicht mehr gewartet.
     */
    private static final int MAX_ATTEMPT_TICKS = 20 * 120;

    private static int attempts;
    private static boolean done;

    private OpkontorDevAutoPublish() {
    }

    public static void initialize() {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
            return;
        }
        int port = configuredPort();
        // Zero means "off". A missing, blank, unreadable or out-of-range value all end here
        // without registering anything.
        if (port <= 0) {
            return;
        }
        OpkontorLog.info("Entwicklungsumgebung: Welt wird nach dem Laden automatisch auf Port "
            + port + " im LAN freigegeben (" + PROPERTY + ").");
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick(client, port));
    }

    private static void tick(class_310 client, int port) {
        // The flag is never reset, so this runs at most once per game session; a second world
        // loaded later is not published.
        if (done) {
            return;
        }
        // The count starts at registration, not at world load, so time spent in menus uses up the
        // 2400 ticks (120 s at 20 ticks per second). After that the handler stays registered but
        // returns at once.
        if (++attempts > MAX_ATTEMPT_TICKS) {
            // Still aufgeben: die Welt kam nicht rechtzeitig.
            return;
        }
        class_1132 server = client.method_1576();
        if (server == null || client.field_1724 == null) {
            return; // Welt noch nicht auf dem Schirm
        }
        // Abhaken, bevor wir etwas anstoßen: der Versuch gilt auch dann als verbraucht, wenn
        // einer der folgenden Aufrufe wirft.
        done = true;
        if (server.method_3860()) {
            // Schon freigegeben - nichts zu tun.
            OpkontorLog.info("LAN war bereits offen, Port " + server.method_3756() + ".");
            return;
        }
        server.method_3864(false);
        boolean published = server.method_3763(class_1934.field_9215, true, port);
        if (published) {
            OpkontorLog.info("Welt im LAN freigegeben, Port " + server.method_3756() + ".");
        } else {
            // The flag stays set even on failure, so there is no retry and no fallback to another
            // port.
            OpkontorLog.warn("LAN-Freigabe auf Port " + port + " fehlgeschlagen - vermutlich ist der Port belegt.", null);
        }
    }

    /** Der eingetragene Port, oder 0 wenn kein (gültiger) Port angegeben ist. */
    private static int configuredPort() {
        String raw = System.getProperty(PROPERTY);
        // A blank value counts as "not set" and logs no warning.
        if (raw == null || raw.isBlank()) {
            return 0;
        }

        try {
            int port = Integer.parseInt(raw.trim());
            // Both ends are inclusive. For example, "70000" or "0" logs a warning and returns 0.
            if (port < 1 || port > MAX_PORT) {
                OpkontorLog.warn("Ungueltiger Port in " + PROPERTY + ": " + raw
                    + " (erlaubt sind 1 bis 65535).", null);
                return 0;
            }
            return port;
        } catch (NumberFormatException e) {
            OpkontorLog.warn("Unlesbarer Port in " + PROPERTY + ": " + raw, null);
            return 0;
        }
    }
}
