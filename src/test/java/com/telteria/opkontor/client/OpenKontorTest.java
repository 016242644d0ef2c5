/*
 * Opens the Kontor first with the key K and then with /opkontor. It then turns development mode
 * off, points the client at a server entry for example.org, and expects both ways to be refused
 * with a chat line and no screen open.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_642;
import org.junit.jupiter.api.Test;

/** J1/J2: the player opens the Kontor with the key K and with /opkontor; both are refused off OPSUCHT. */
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

        world.play("key ESCAPE");
        // The refusal is only checked once both the development flag is false and the client's
        // server field holds a different address.
        System.setProperty("fabric.development", "false");
        class_310.method_1551().server = new class_642("example.org");
        world.play("key K");
        world.expect("[chat] OPKONTOR funktioniert nur auf OPSUCHT!", 5);
        world.play("/opkontor");
        world.expect("[chat] OPKONTOR funktioniert nur auf OPSUCHT!", 5);
        // The refusal must leave no screen open, not just post the chat line.
        assertTrue(world.screen().contains("no screen open"));
    }
}
