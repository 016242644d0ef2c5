/*
 * Keeps the backend settings, opens the Kontor, then raises the backend's critical version
 * threshold above the client's 1.0.0 and forces a sync. The outdated screen must replace the
 * Kontor, refuse to install in the development environment, and open again from both the K key and
 * the /opkontor command.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import org.junit.jupiter.api.Test;
import stubs.backend.BackendServer;

/** J3: the backend's verdict "critically outdated" replaces the open Kontor; K and /opkontor open the outdated screen. */
class CriticalOutdatedTest {
    @Test
    void verdictLocksTheKontor() throws Exception {
        // A one-element array lets the lambda hand the backend settings out of TestWorld.start.
        BackendServer.Settings[] backend = new BackendServer.Settings[1];
        TestWorld world = TestWorld.start("Spieler", settings -> backend[0] = settings, game -> { });
        world.play("wait 1", "key K");
        world.expect("[screen] OpkontorScreen", 5);
        backend[0].criticalBelow = "1.0.5";
        OpkontorSyncManager.getInstance().syncNow(true);
        world.expect("[screen] OpkontorOutdatedScreen: OPKONTOR – Version veraltet", 10);
        String screen = world.screen();
        assertTrue(screen.contains("Deine OPKONTOR-Version (1.0.0) ist kritisch veraltet") && screen.contains("neueste Version (1.0.5)."), screen);
        world.play("click Jetzt aktualisieren", "wait 1");
        assertTrue(world.screen().contains("In der Entwicklungsumgebung wird kein Update installiert."));
        world.play("click Schließen", "key K");
        world.expect("[screen] OpkontorOutdatedScreen", 5);
        world.play("key ESCAPE", "/opkontor");
        world.expect("[screen] OpkontorOutdatedScreen", 5);
    }
}
