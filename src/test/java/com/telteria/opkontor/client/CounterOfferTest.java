/*
 * Plays the seller's side of a counter-offer against an open bid of 100. The counter screen
 * refuses an empty and a zero price, and 150 is sent after confirmation and reaches the buyer. The
 * buyer then counters with 120, and after a sync the screen shows that price and all steps, which
 * the bid's history also holds.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J12: the seller answers a bid with a counter-offer; the history lists every step of both sides. */
class CounterOfferTest {
    @Test
    void sellerCountersAndSeesTheHistory() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        String[] trade = Market.bidOnOwnDiamond(world, buyer);
        String listing = trade[0];
        String bid = trade[1];
        world.play("click ⇄");
        world.expect("[screen] OpkontorCounterOfferScreen: OPKONTOR Gegenangebot", 5);
        String screen = world.screen();
        assertContains(screen, "Aktuelles Gebot: 100 $", "Bisheriger Verlauf:", "Gegenseite");
        world.play("key ENTER");
        world.expectScreen("Bitte einen Gegenpreis eingeben.", 5);
        world.play("type 0", "key ENTER");
        world.expectScreen("Der Preis muss größer als 0 sein.", 5);
        // The backspace removes the 0, so the field holds 150 and not 0150.
        world.play("key BACKSPACE", "type 150", "key ENTER");
        world.expect("[screen] OpkontorConfirmBidScreen: OPKONTOR Gegenangebot bestätigen", 5);
        world.play("click Gegenangebot senden");
        world.expectScreen("Gegenpreis wurde eingetragen.", 10);
        assertEquals(150, Trades.payloads(buyer, "COUNTER_OFFER_CREATE").get(0).get("amount").getAsInt());

        String counter = buyer.act("/api/v1/counter-offers", "listingBlockId", listing, "bidBlockId", bid, "amount", 120, "currency", "$");
        Trades.sync(world, buyer);
        world.play("click ⇄");
        world.expect("[screen] OpkontorCounterOfferScreen", 5);
        screen = world.screen();
        assertContains(screen, "Aktueller Gegenpreis: 120 $", "100 $", "150 $", "Du");
        assertEquals(counter, Market.listing(listing).bids.get(0).counterOfferBlockId);
        // Three steps: the bid of 100, the seller's 150 and the buyer's 120.
        assertEquals(3, Market.listing(listing).bids.get(0).history.size());
    }

    /**
     * Fails on the first missing part and prints the whole screen text with it.
     */
    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) {
                throw new AssertionError("\"" + part + "\" missing in:\n" + text);
            }
        }
    }
}
