package com.telteria.opkontor.client;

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
        world.play("click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click twitch.tv");
        world.expect("[link] https://stream.example/channel", 5);
        assertTrue(world.screen().contains("Version 1.0.0"));
    }
}
