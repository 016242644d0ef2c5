package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J6: the item database screen: search, details, refresh, and taking an entry into the Kontor. */
class ItemDatabaseScreenTest {
    /** Waits (ticking) until the open screen shows the fragment; returns the screen text. */
    static String awaitScreen(TestWorld world, String fragment) {
        String screen = "";
        for (int i = 0; i < 40 && !screen.contains(fragment); i++) {
            if (i > 0) world.play("wait 0.25");
            screen = world.screen();
        }
        assertTrue(screen.contains(fragment), "\"" + fragment + "\" not on the screen:\n" + screen);
        return screen;
    }

    @Test
    void searchDetailsAndTakeOver() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item-DB");
        world.expect("[screen] OpkontorItemDatabaseScreen: OPKONTOR Item-Datenbank", 5);
        awaitScreen(world, "Treffer: 3");
        world.play("click Item suchen...", "type drachen");
        awaitScreen(world, "Treffer: 1");
        world.play("click Drachenklinge");
        String details = awaitScreen(world, "Verzauberungen:");
        assertTrue(details.contains("Schärfe V") && details.contains("Signiert von Kontorist am 01.01.2025")
                && details.contains("Legendär"), details);
        world.play("click Aktualisieren");
        awaitScreen(world, "Item-Datenbank aktuell: 3 Items.");
        world.play("click Übernehmen");
        world.expect("[screen] OpkontorScreen", 5);
        String kontor = awaitScreen(world, "Item aus der Datenbank übernommen.");
        assertTrue(kontor.contains("DB-Auswahl:") && kontor.contains("Drachenklinge"), kontor);
        world.play("click Item-DB", "click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
    }
}
