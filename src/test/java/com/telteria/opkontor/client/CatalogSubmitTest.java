/*
 * Runs with catalogue-contributor rights and covers suggesting items to the catalogue. With
 * nothing held, the inventory check finds nothing and suggesting asks for a held item. A signed
 * sword and a paper card with custom model data are then given, the sword is suggested as a weapon
 * and lands in the backend's submissions file. A second inventory check offers both items, and the
 * sword is reported as known while the card is submitted.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J24/J25: a catalogue contributor suggests the held item, then checks the inventory for more. */
class CatalogSubmitTest {
    /**
     * Item strings in the game's component notation; the test reads the sword's custom name and
     * signature lore back from the submissions file.
     */
    static final String SWORD = "{id:\"minecraft:iron_sword\",count:1,components:{\"minecraft:custom_name\":{text:\"Sonnenklinge\"},"
            + "\"minecraft:lore\":[{text:\"Signiert von Spieler am 02.02.2025\"}]}}";
    static final String CARD = "{id:\"minecraft:paper\",count:1,components:{\"minecraft:custom_model_data\":{floats:[3003.0f]},"
            + "\"minecraft:custom_name\":{text:\"Mondkarte\"}}}";

    @Test
    void suggestHeldItemAndInventory() throws Exception {
        // The settings hook turns on contributor rights in the stub backend, and the game hook
        // changes nothing.
        TestWorld world = TestWorld.start("Spieler", settings -> settings.catalogContributor = true, game -> { });
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item-DB");
        world.expectScreen("Treffer: 4", 10);
        world.play("click Inventar prüfen");
        world.expect("[screen] OpkontorMessageScreen: Inventar geprüft", 5);
        assertTrue(world.screen().contains("Kein Item gefunden, das dem Katalog fehlt."));
        world.play("click OK", "click Vorschlagen");
        world.expect("[screen] OpkontorMessageScreen: Hinweis", 5);
        assertTrue(world.screen().contains("Bitte nimm das vorzuschlagende Item in die Hand."));

        // J24: the held sword goes to the catalogue as a weapon.
        world.play("click OK", "give 0 " + SWORD, "give 1 " + CARD, "click Vorschlagen");
        world.expect("[screen] OpkontorCategoryScreen", 5);
        assertTrue(world.screen().contains("✔ Waffen"));
        world.play("click ✔ Waffen");
        world.expect("[screen] OpkontorMessageScreen: Item vorschlagen", 5);
        world.play("click Vorschlagen");
        world.expect("Item wurde zum Katalog eingereicht und wartet auf Freigabe.", 10);
        String submissions = Files.readString(world.dir.resolve("backend/submissions.json"));
        assertTrue(submissions.contains("\"displayName\":\"Sonnenklinge\"") && submissions.contains("\"category\":\"WAFFEN\"")
                && submissions.contains("Signiert von Spieler"), submissions);

        // J25: the sword is known to the server by now, the card is new.
        world.play("click Inventar prüfen");
        world.expect("[screen] OpkontorCatalogBatchScreen: OPKONTOR Sammelvorschlag", 5);
        world.play("click 2 Items vorschlagen");
        // Both items go out, but the sword is already known from the first submission, so only the
        // card counts as submitted.
        String result = world.expectScreen("Eingereicht: 1   Schon bekannt: 1   Abgewiesen: 0", 10);
        assertTrue(result.contains("schon bekannt") && result.contains("eingereicht"), result);
        assertTrue(Files.readString(world.dir.resolve("backend/submissions.json")).contains("\"displayName\":\"Mondkarte\""));
    }
}
