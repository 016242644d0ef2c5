/*
 * Every twentieth client tick, copies the tab list entries that have a profile id into an
 * immutable TabPlayer list and a set of trimmed, lowercased names. Both are published through
 * volatile fields replaced as a whole, so current and isOnline read the latest snapshot without
 * locking.
 */
package com.telteria.opkontor.client.game;

import com.telteria.opkontor.client.classes.TabPlayer;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Liest die Tab-Liste periodisch aus und veroeffentlicht das Ergebnis als
 * Schnappschuss.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorTabList {
    /** Alle 20 Client-Ticks. */
    private static final int TICK_INTERVAL = 20;

    /**
     * Never mutated; each refresh swaps in a new immutable list, so callers can hold the returned
     * list safely.
     */
    private static volatile List<TabPlayer> snapshot = List.of();
    private static volatile Set<String> onlineNames = Set.of();
    private static int tickCounter;
    private static boolean initialized;

    private OpkontorTabList() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(OpkontorTabList::tick);
    }

    /** Die neueste Momentaufnahme der Tab-Liste. */
    public static List<TabPlayer> current() {
        return snapshot;
    }

    /** Spieler steht in der Tab-Liste - also gerade auf diesem Server. */
    public static boolean isOnline(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        // Names are normalized the same way as in tick, so lookups ignore case and surrounding
        // spaces.
        return onlineNames.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    private static void tick(class_310 client) {
        if (++tickCounter < TICK_INTERVAL) {
            return;
        }
        tickCounter = 0;
        class_634 listener = client.method_1562();
        if (listener == null) {
            // Ohne Verbindung ist die Liste leer.
            snapshot = List.of();
            onlineNames = Set.of();
            return;
        }
        List<TabPlayer> players = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (class_640 entry : listener.method_2880()) {
            GameProfile profile = entry.method_2966();
            // Entries without a profile or id are skipped; a blank name still gets a TabPlayer but
            // is never added to the name set.
            if (profile == null || profile.id() == null) {
                continue;
            }
            String name = profile.name() == null ? "" : profile.name();
            players.add(new TabPlayer(profile.id().toString(), name));
            if (!name.isBlank()) {
                names.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
        snapshot = List.copyOf(players);
        onlineNames = Set.copyOf(names);
    }
}
