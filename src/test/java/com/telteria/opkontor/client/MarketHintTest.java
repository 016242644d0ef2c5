package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J30: the confirm dialog of a sell offer shows the market reference prices of the stand-in's price list. */
class MarketHintTest {
    @Test
    void confirmDialogShowsReferencePrices() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("give 0 minecraft:diamond 5", "key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("wait 1", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        String dialog = world.expectScreen("Ankauf 120$ · Verkauf 95$", 10);
        assertTrue(dialog.contains("/markt:") && dialog.contains("/sw abc:") && dialog.contains("Ankauf 150$ · Verkauf 80$"), dialog);
    }
}
