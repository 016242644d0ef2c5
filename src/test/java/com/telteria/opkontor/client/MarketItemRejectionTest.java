/*
 * Checks which held items the Verkaufen button refuses, first with an empty item folder and then
 * with two catalogue entries written into it. It also checks that the sell dialog lowers the
 * amount of an unstackable item to 1. The temporary folder reaches the client through the settings
 * hook of TestWorld.start. The Item-DB refresh loads the new files, and only after that do the
 * held-item checks run.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Which held items "Verkaufen" refuses (marketItemRejection with and without a catalog), and the count of an unstackable item. */
class MarketItemRejectionTest {
    /**
     * An open SNBT prefix that ends inside the components map. Each use appends either "}}" or a
     * lore entry followed by "}}" to close it.
     */
    private static final String TOTEM = "{id:\"minecraft:totem_of_undying\",count:1,components:{\"minecraft:custom_name\":{text:\"Glücksbringer\"}";

    @Test
    void heldItemRules() throws Exception {
        // A fresh empty folder, so the first refusal happens with no catalogue at all.
        Path items = Files.createTempDirectory("opkontor-items");
        TestWorld world = TestWorld.start("Spieler", settings -> settings.items = items, game -> { });
        // Without a catalog, the item name that every stack carries is no custom name.
        world.play("give 6 minecraft:iron_sword", "hand 6", "key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Verkaufen");
        world.expectScreen("Dieses Item kann nicht gehandelt werden.", 10);

        // The catalogue gets two entries: the blade file from the backend's items, and a totem
        // named Glücksbringer with one lore line.
        Files.copy(Path.of("stubs/backend/items/drachenklinge.json"), items.resolve("drachenklinge.json"));
        Files.writeString(items.resolve("gluecksbringer.json"), """
                {"internalname":"gluecksbringer","displayname":"Glücksbringer","material":"minecraft:totem_of_undying","cmd":0,
                 "nbttag":"","lore":["§7Bringt Glück"],"alternative_raritys":[],"category":"SONSTIGES"}""");
        world.play("click Item-DB", "click Aktualisieren");
        world.expectScreen("Treffer: 2", 10);
        world.play("click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
        // Slots 1 to 5 hold a plain diamond sword, the totem with the catalogue name but no lore,
        // a sword with the unknown custom model data 4242, the totem with both name and lore, and
        // a sword with the blade's name and signature line.
        world.play("give 1 minecraft:diamond_sword",
                "give 2 " + TOTEM + "}}",
                "give 3 {id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:custom_model_data\":{floats:[4242.0f]}}}",
                "give 4 " + TOTEM + ",\"minecraft:lore\":[{text:\"Bringt Glück\"}]}}",
                "give 5 {id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:custom_name\":{text:\"Drachenklinge\"},"
                        + "\"minecraft:lore\":[{text:\"Signiert von Kontorist am 01.01.2025\"}]}}",
                "hand 1", "click Verkaufen");
        // A plain sword is still refused when a catalogue exists.
        world.expectScreen("Dieses Item kann nicht gehandelt werden.", 10);
        world.play("hand 2", "click Verkaufen");
        // The catalogue name without the catalogue lore is refused as carrying a catalogue item's
        // name.
        world.expectScreen("Dieses Item trägt den Namen eines Katalog-Items", 5);
        world.play("hand 3", "click Verkaufen");
        // An unknown custom model number is refused, and the message quotes the number.
        world.expectScreen("(Custom-Model-Data 4242). Melde dich gerne über", 5);

        // a catalog name with its lore passes; unstackable, so the amount 5 becomes 1
        world.play("hand 4", "click 200 425", "key BACKSPACE", "type 5", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        String dialog = world.screen();
        // The regex needs the line after "Menge:" to hold a bracketed position, two spaces and 1,
        // so the typed 5 was cut down.
        assertTrue(dialog.contains(" Glücksbringer") && dialog.matches("(?s).*Menge:\\n\\s*\\[\\d+,\\d+\\]  1\\n.*"), dialog);
        // known by its signature line alone
        world.play("click Abbrechen", "hand 5", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        assertTrue(world.screen().contains(" Drachenklinge"));
    }
}
