/*
 * Drives the client through a purchase request for an item chosen in the item database, with
 * nothing in hand, then checks the confirm dialog and the LISTING_CREATE block that another player
 * receives through sync.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** J9: "Ankaufen" posts a purchase request; an item picked in the item DB needs no item in hand. */
class PurchaseRequestTest {
    @Test
    void purchaseRequestForADatabaseItem() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item-DB");
        world.expectScreen("Eichenholzbretter", 10);
        world.play("click Eichenholzbretter", "click Übernehmen");
        world.expectScreen("DB-Auswahl: ", 5);
        // unit button, then amount field at [200,425] and price limit field at [375,425]
        world.play("click Stück ⇄", "click 200 425", "key BACKSPACE", "type 2", "click 375 425", "type 3k", "click Ankaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        String dialog = world.screen();
        assertTrue(dialog.contains(" Ankaufgesuch") && dialog.contains(" 128") && dialog.contains(" 3.000"), dialog);
        world.play("click Bestätigen");
        world.expectScreen("Ankaufgesuch wurde eingestellt.", 10);

        // The newest LISTING_CREATE block in the chain, fetched from the backend under a separate
        // player, is the one just posted.
        JsonObject listing = Trades.payloads(new OtherPlayer(world.base, "Haendler"), "LISTING_CREATE").getLast();
        assertEquals("REQUEST", listing.get("listingType").getAsString());
        assertEquals(3000, listing.get("priceLimit").getAsInt());
        assertEquals("minecraft:oak_planks", listing.getAsJsonObject("item").get("itemId").getAsString());
        assertEquals(128, listing.getAsJsonObject("item").get("count").getAsInt());
    }
}
