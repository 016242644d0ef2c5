/*
 * Walks the item database screen from the Kontor, in this order: four hits, one hit for "drachen",
 * details with enchantment, signature lore and rarity, a refresh, and taking the item over so the
 * Kontor shows it as the database pick.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J6: the item database screen: search, details, refresh, and taking an entry into the Kontor. */
class ItemDatabaseScreenTest {
    @Test
    void searchDetailsAndTakeOver() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item-DB");
        world.expect("[screen] OpkontorItemDatabaseScreen: OPKONTOR Item-Datenbank", 5);
        // The four hits match the "4 Items." that the refresh reports below.
        world.expectScreen("Treffer: 4", 10);
        world.play("click Item suchen...", "type drachen");
        world.expectScreen("Treffer: 1", 10);
        world.play("click Drachenklinge");
        String details = world.expectScreen("Verzauberungen:", 10);
        assertTrue(details.contains("Schärfe V") && details.contains("Signiert von Kontorist am 01.01.2025")
                && details.contains("Legendär"), details);
        world.play("click Aktualisieren");
        world.expectScreen("Item-Datenbank aktuell: 4 Items.", 10);
        world.play("click Übernehmen");
        world.expect("[screen] OpkontorScreen", 5);
        String kontor = world.expectScreen("Item aus der Datenbank übernommen.", 10);
        assertTrue(kontor.contains("DB-Auswahl:") && kontor.contains("Drachenklinge"), kontor);
        // This second visit only checks that Zurück leads back to the Kontor.
        world.play("click Item-DB", "click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
    }
}
