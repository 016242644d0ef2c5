package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** J17: the seller sets a price limit, changes it, removes it by clearing the field, and sets one above a bid. */
class PriceLimitTest {
    @Test
    void sellerSetsChangesAndRemovesTheLimit() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        String listing = Market.sellDiamond(world);
        world.play("click Limit setzen");
        world.expect("[screen] OpkontorPriceLimitScreen: OPKONTOR Limitpreis", 5);
        world.play("type 0", "key ENTER");
        world.expectScreen("Der Preis muss größer als 0 sein.", 5);
        world.play("key BACKSPACE", "type 50", "click Limit übernehmen");
        world.expectScreen("Preislimit geändert.", 10);
        world.expectScreen("Limit ändern", 5);
        assertEquals(50, Trades.payloads(buyer, "LISTING_PRICE_UPDATE").get(0).get("priceLimit").getAsInt());

        world.play("click Limit ändern");
        world.expect("[screen] OpkontorPriceLimitScreen", 5);
        world.play("key BACKSPACE", "key BACKSPACE", "type 80", "key ENTER");
        world.expectScreen("80 $", 10);
        world.play("click Limit ändern");
        world.expect("[screen] OpkontorPriceLimitScreen", 5);
        world.play("key BACKSPACE", "key BACKSPACE", "key ENTER");
        world.expectScreen("Limit setzen", 10);
        assertFalse(Trades.payloads(buyer, "LISTING_PRICE_UPDATE").get(2).has("priceLimit"));
        assertEquals(80, Trades.payloads(buyer, "LISTING_PRICE_UPDATE").get(1).get("priceLimit").getAsInt());

        // A first limit above the only bid: the details leave the bid out, with a hint below "Noch keine.".
        buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 100);
        Trades.sync(world, buyer);
        world.play("click Limit setzen");
        world.expect("[screen] OpkontorPriceLimitScreen", 5);
        world.play("type 200", "key ENTER");
        String screen = world.expectScreen("1 Gebot liegt unter deinem Limit", 10);
        assertEquals(12, TestWorld.y(screen, "1 Gebot liegt unter") - TestWorld.y(screen, "Noch keine."), screen);
        // The hidden bid no longer holds the bidder back: he bids again within the limit.
        buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 250);
        Trades.sync(world, buyer);
        world.expectScreen("250 $", 5);
    }
}
