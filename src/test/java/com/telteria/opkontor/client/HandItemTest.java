package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J6: "Aus Hand" drops an item-DB pick and makes the held item the source again (the DB pick cannot be sold). */
class HandItemTest {
    @Test
    void handReplacesDatabasePick() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("give 0 minecraft:diamond 3", "hand 0", "key K");
        world.expectScreen("[73,403] Diamond", 5);
        world.play("click Item-DB");
        world.expectScreen("Drachenklinge", 10);
        world.play("click Drachenklinge", "click Übernehmen");
        world.expectScreen("[37,403] DB-Auswahl: ", 5);
        world.play("click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Verkauf nicht möglich", 5);
        world.play("key ESCAPE", "click Aus Hand");
        String screen = world.expectScreen("Item aus der Hand ausgewählt.", 5);
        assertTrue(screen.contains("[37,403] Hand: ") && screen.contains("[73,403] Diamond"), screen);
    }
}
