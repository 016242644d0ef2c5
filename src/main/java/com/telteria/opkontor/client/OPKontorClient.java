package com.telteria.opkontor.client;

import com.telteria.opkontor.client.command.OpkontorCommand;
import com.telteria.opkontor.client.dev.OpkontorDevAutoPublish;
import com.telteria.opkontor.client.dev.OpkontorDevItems;
import com.telteria.opkontor.client.game.OpkontorChatWatcher;
import com.telteria.opkontor.client.game.OpkontorHandoverManager;
import com.telteria.opkontor.client.game.OpkontorInventoryWatcher;
import com.telteria.opkontor.client.game.OpkontorTabList;
import com.telteria.opkontor.client.gui.OpkontorNoticeOverlay;
import com.telteria.opkontor.client.gui.OpkontorOutdatedScreen;
import com.telteria.opkontor.client.gui.OpkontorScreen;
import com.telteria.opkontor.client.gui.OpkontorVersionGate;
import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.update.OpkontorUpdateManager;
import com.telteria.opkontor.client.util.OpkontorBuild;
import com.telteria.opkontor.client.util.OpkontorLog;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Der ClientModInitializer ist der Startpunkt für alles was
 * nur auf der Client-Seite läuft – also alles was der Spieler sieht
 * und womit er interagiert (GUIs, Tastenbelegungen, HUD-Overlays).
 */
@Environment(EnvType.CLIENT)
public class OPKontorClient implements ClientModInitializer {

    /**
     * Die Tastenbelegung zum Öffnen der OPKONTOR-Menüs.
     * Konfigurierbar in Minecraft-Einstellungen unter Steuerung.
     */
    private static class_304 openKontorKey;

    @Override
    public void onInitializeClient() {
        // Logs version and channel before any subsystem starts, so the line appears even if a
        // later initializer throws.
        OpkontorLog.info("OPKONTOR " + OpkontorBuild.version()
                + " gestartet (Kanal: " + OpkontorBuild.channel() + ").");
        // System-Overlay für Hinweise/Events
        OpkontorNoticeOverlay.initialize();
        // Chat-Watcher für eingehende Nachrichten
        OpkontorChatWatcher.initialize();
        // Übergabe-Status
        OpkontorHandoverManager.initialize();
        // Inventar-Watcher
        OpkontorInventoryWatcher.initialize();
        // Tablist-Auswertung
        OpkontorTabList.initialize();
        // Sync mit dem Server
        OpkontorSyncManager.getInstance().initialize();
        // Auto-Update-System initialisieren
        OpkontorUpdateManager.getInstance().initialize();
        // /opkontor Client-Befehle registrieren
        OpkontorCommand.register();
        // Tastenbelegung registrieren (öffnet das Hauptmenü)
        registerKeyBindings();

        // Dev-only Funktionen
        OpkontorDevAutoPublish.initialize();
        OpkontorDevItems.initialize();
    }

    private static void registerKeyBindings() {
        // The tick handler below reads openKontorKey, so the field is assigned before that handler
        // is registered.
        openKontorKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.opkontor.open",                                  // Übersetzungsschlüssel
                class_3675.class_307.field_1668,                      // Tastatur-Taste
                GLFW.GLFW_KEY_K,
                class_304.class_11900.method_74698(
                        class_2960.method_60655("opkontor", "general"))
        ));

        // Tick-Event: wird jeden Client-Tick aufgerufen, prüft ob Taste gedrückt
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Keeps looping until method_1436 returns false. While field_1755 is not null,
            // iterations pass without effect.
            while (openKontorKey.method_1436()) {
                // Nur öffnen wenn kein anderes GUI offen ist
                if (client.field_1755 == null) {
                    // The server guard is checked before the version gate, so a blocked server
                    // gets its notice and never the outdated screen.
                    if (!OpsuchtServerGuard.canUseOpkontor(client)) {
                        OpsuchtServerGuard.notifyBlocked(client);
                        // Skips opening a screen but keeps draining the loop.
                        continue;
                    }
                    // Bei kritisch veralteter Version nur den Hinweis-Bildschirm
                    // statt des Hauptmenues öffnen.
                    if (OpkontorVersionGate.isCriticalOutdated()) {
                        client.method_1507(new OpkontorOutdatedScreen());
                    } else {
                        client.method_1507(new OpkontorScreen());
                    }
                }
            }
        });
    }
}
