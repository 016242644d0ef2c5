/*
 * Opens the sell form with an empty hand, then with ten diamonds in slot 0 tries a bad amount and
 * a zero price before posting 5 diamonds at 1,5k; the offer is checked in the confirm dialog and
 * as another player's LISTING_CREATE block, and a second sell fails while the backend is in
 * maintenance.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import stubs.backend.BackendServer;

/** J8: "Verkaufen" puts the held item on the market after the confirm dialog; bad input is refused first. */
class SellOfferTest {
    @Test
    void sellOfferFromHand() throws Exception {
        // A one-element array lets the settings lambda hand out the backend's settings object,
        // since a lambda cannot assign to a plain local.
        BackendServer.Settings[] backend = new BackendServer.Settings[1];
        TestWorld world = TestWorld.start("Spieler", settings -> backend[0] = settings, game -> { });
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Verkaufen");
        world.expectScreen("Du musst ein Item in der Hand halten.", 10);
        // amount field at [200,425], price limit field at [375,425]
        world.play("give 0 minecraft:diamond 10", "hand 0", "click 200 425", "key BACKSPACE", "type x", "click Verkaufen");
        world.expectScreen("Bitte eine gültige Menge eingeben.", 5);
        world.play("key BACKSPACE", "type 5", "click 375 425", "type 0", "click Verkaufen");
        world.expectScreen("Bitte einen gültigen positiven Preis eingeben.", 5);
        // "1,5k" is read as 1.5 thousand: the dialog shows 1.500 and the payload carries 1500.
        world.play("key BACKSPACE", "type 1,5k", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        String dialog = world.screen();
        assertTrue(dialog.contains(" Verkaufsangebot") && dialog.contains(" Diamond") && dialog.contains(" 1.500"), dialog);
        world.play("click Bestätigen");
        world.expectScreen("Item wurde eingestellt.", 10);

        JsonObject listing = Trades.payloads(new OtherPlayer(world.base, "Kaeufer"), "LISTING_CREATE").getLast();
        assertEquals("OFFER", listing.get("listingType").getAsString());
        assertEquals(1500, listing.get("priceLimit").getAsInt());
        assertEquals("minecraft:diamond", listing.getAsJsonObject("item").get("itemId").getAsString());
        assertEquals(5, listing.getAsJsonObject("item").get("count").getAsInt());

        // Set on the running backend's settings object after start, this makes the next create
        // fail with an error notice.
        backend[0].maintenance = true;
        world.play("click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 5);
        world.play("click Bestätigen");
        world.expectScreen("Eintrag fehlgeschlagen: ", 10);
    }
}
