/*
 * Starts a singleplayer session with two debug properties: one asks for test items, the other for
 * LAN publishing on a port that was free a moment earlier. Standard output is copied into a buffer
 * so the item check's log line can be asserted. The testitem command then creates a renamed item
 * that must be judged modified, and an unknown name is refused. A second game run asks for a port
 * that another socket holds and must log the failed publishing.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** J37: test items in a singleplayer world (by property and by command) and the automatic LAN publishing, also on a taken port. */
class DevToolsTest {
    @Test
    void testItemsAndAutoPublish() throws Exception {
        System.setProperty("opkontor.debug.testItem", "sammelkarte");
        int port;
        // Port 0 lets the system pick a free loopback port, and the socket closes right away so
        // the game can bind that port.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("opkontor.debug.autoPublish", String.valueOf(port));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte goes to the original console and to the buffer, so the game output stays
        // visible while it is collected.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        TestWorld world = TestWorld.start("Solo", settings -> { }, game -> game.singleplayer = true);
        world.expect("Sammelkarte: Kontorist - unveraendert, muss als \"Original\" gelten", 15);
        world.expect("Sammelkarte: Kontorist - umsigniert", 5);
        assertTrue(class_310.method_1551().integratedServer.lanOpen);
        assertEquals(port, class_310.method_1551().integratedServer.port);

        world.play("/opkontor testitem unori-name Drachenklinge");
        world.expect("Drachenklinge - umbenannt, muss als \"Nicht-Original\" gelten", 5);
        world.play("wait 0.5", "inv");
        world.expect("\"Geklaute Drachenklinge\"", 5);
        assertTrue(log.toString().contains("Geklaute Drachenklinge -> Pruefung sagt: MODIFIED (umbenannt)"), log.toString());
        world.play("/opkontor testitem Gibtsnicht");
        world.expect("Kein Katalog-Eintrag zu \"Gibtsnicht\" gefunden.", 5);

        // A port another program holds: the world stays closed, the log says why.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String output = TestWorld.runGame(null, List.of("-Dfabric.development=true", "-Dopkontor.apiBase=" + world.base,
                    "-Dopkontor.debug.autoPublish=" + taken.getLocalPort(), "--singleplayer", "--gameDir", world.dir.resolve("Solo2").toString()), "wait 2");
            assertTrue(output.contains("LAN-Freigabe auf Port " + taken.getLocalPort() + " fehlgeschlagen"), output);
        }
    }
}
