/*
 * Registers one hook on incoming game chat; each line, on a server where the Kontor may be used,
 * is parsed into an OPSucht event and handed to every registered listener in registration order.
 * initialize must run before any line is seen, while listeners can be added or removed at any
 * time. Unrecognised lines are dropped.
 */
package com.telteria.opkontor.client.game;

import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.telteria.opkontor.client.util.OpkontorLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Beobachtet den Chat und reicht erkannte OPSucht-Meldungen
 * ({@link OpsuchtChatMessages}) an seine Zuhörer weiter.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorChatWatcher {

    /**
     * Steuerungs-Property {@code -Dopkontor.debug.chatWatcher=true}: loggt jede
     * Chatzeile samt Erkennungsergebnis.
     */
    private static final boolean LOG_ALL_MESSAGES = Boolean.getBoolean("opkontor.debug.chatWatcher");

    /**
     * A copy-on-write list lets a listener add or remove listeners while handle is iterating,
     * because the loop walks a snapshot.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Makes repeated initialize calls return early, so the hook is registered once and each line
     * reaches a listener once.
     */
    private static boolean initialized;

    private OpkontorChatWatcher() {
    }

    /** Hängt den Spielchat-Hook an – idempotent. */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // The overlay flag is ignored, so overlay messages are parsed like normal chat lines.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> handle(message));
    }

    public static void addListener(Listener listener) {
        // Null and an already registered listener are ignored, which keeps a listener from
        // receiving the same event twice.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    private static void handle(class_2561 message) {
        try {
            // The outer catch keeps any failure in the server check or parsing from leaving the
            // chat hook.
            if (message == null) return;
            // Nur auf Servern arbeiten, auf denen das Kontor nutzbar ist.
            if (!OpsuchtServerGuard.canUseOpkontor(class_310.method_1551())) return;
            String line = message.getString();
            OpsuchtChatMessages.Event event = OpsuchtChatMessages.parse(line);

            // Logging runs before the null check, so debug output also shows lines that were not
            // recognised.
            if (LOG_ALL_MESSAGES) {
                OpkontorLog.debug("Chat" + (event == null ? " (nicht erkannt)" : " -> " + event.kind()) + ": " + line);
            }
            if (event == null) return;

            for (Listener l : LISTENERS) {
                try {
                    l.onOpsuchtMessage(event);
                } catch (Exception exception) {
                    // Ein kaputter Zuhörer darf die übrigen nicht stören.
                    OpkontorLog.warn("Zuhoerer des Chat-Watchers hat geworfen.", exception);
                }
            }
        } catch (Exception exception) {
            OpkontorLog.warn("Chat-Watcher konnte eine Nachricht nicht verarbeiten.", exception);
        }
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Listener {
        void onOpsuchtMessage(OpsuchtChatMessages.Event event);
    }
}
