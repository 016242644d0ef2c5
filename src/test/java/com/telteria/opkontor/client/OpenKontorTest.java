package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J1/J2: the player opens the Kontor with the key K and with /opkontor. */
class OpenKontorTest {
    @Test
    void keyAndCommandOpenTheKontor() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K");
        world.expect("[screen] OpkontorScreen: OPKONTOR - Verkaufen, was andere suchen.", 5);
        assertTrue(world.screen().contains("Kategorien"));
        world.play("key ESCAPE", "/opkontor");
        world.expect("[chat] OPKONTOR wird gestartet.", 5);
        world.expect("[screen] OpkontorScreen", 5);
    }
}
