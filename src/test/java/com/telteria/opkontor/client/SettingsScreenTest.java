package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J32 (and J36): the gear opens the settings; each control changes and saves its setting; the footer link opens. */
class SettingsScreenTest {
    @Test
    void settingsChangeAndPersist() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K", "wait 1", "scroll 805 33 0");
        assertTrue(world.screen().contains("Einstellungen"));
        world.play("click 805 33");
        world.expect("[screen] OpkontorSettingsScreen: OPKONTOR Einstellungen", 5);
        world.play("click Automatische App-Updates", "click Ausgeblendete Einträge anzeigen", "click ▶", "click ▶");
        String screen = world.screen();
        assertTrue(screen.contains("[ ] Automatische App-Updates durchführen") && screen.contains("[x] Ausgeblendete Einträge anzeigen")
                && screen.contains("] 1\n") && screen.contains("Wirksam: Stufe 1 (Minecraft: 1)"), screen);
        String config = Files.readString(world.dir.resolve("Spieler/config/opkontor-client.json"));
        assertTrue(config.contains("\"autoAppUpdates\": false") && config.contains("\"showHiddenListings\": true")
                && config.contains("\"uiScaleLevel\": 1"), config);
        world.play("click Auf Update prüfen");
        world.expect("Keine passende OPKONTOR-Version auf Modrinth gefunden.", 5);

        // Outside the development environment a found 1.0.1 adds a row: the checkbox moves down with its hint. The mod runs
        // from target/classes, a folder, so the install fails and is reported once as a failure; the row goes away again.
        SelfUpdateTest.jar(world.dir.resolve("backend/releases/opkontor-fabric-1.0.1.jar"), "1.0.1");
        System.setProperty("fabric.development", "false");
        world.play("click Auf Update prüfen");
        world.expectScreen("Gefunden: 1.0.1", 5);
        world.play("wait 1");
        assertEquals(20, checkboxToHint(world.screen()));
        world.play("click Update installieren");
        world.expect("OPKONTOR 1.0.1 konnte nicht automatisch installiert werden", 10);
        System.setProperty("fabric.development", "true");
        world.play("wait 1");
        screen = world.screen();
        assertFalse(String.join("\n", world.game.output()).contains("wurde installiert") || screen.contains("Gefunden"), screen);
        assertEquals(20, checkboxToHint(screen));
        world.play("click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click twitch.tv");
        world.expect("[link] https://stream.example/channel", 5);
        assertTrue(world.screen().contains("Version 1.0.0"));
    }

    /** The distance from the "show hidden" checkbox down to its hint, as drawn. */
    private static int checkboxToHint(String screen) {
        return TestWorld.y(screen, "Holt ausgeblendete") - TestWorld.y(screen, "[x] Ausgeblendete");
    }
}
