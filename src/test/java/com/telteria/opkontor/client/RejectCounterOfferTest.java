/*
 * The bidder rejects the seller's counter-offer with ✖, which the chain records as a BID_REJECT on
 * the bid, then sends a counter of 130 of his own.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J14: the bidder rejects the seller's counter-offer, then negotiates on with a counter of his own. */
class RejectCounterOfferTest {
    @Test
    void bidderRejectsTheCounter() throws Exception {
        TestWorld world = TestWorld.start("Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        // Element 1 of the returned ids is the bid's block id, compared with the BID_REJECT
        // payload below.
        String bid = Market.counteredBid(world, seller)[1];
        world.play("click ✖");
        world.expectScreen("Gegenpreis abgelehnt.", 10);
        world.expectScreen("Dein Gebot wurde abgelehnt.", 5);
        assertEquals(bid, Trades.payloads(seller, "BID_REJECT").get(0).get("bidBlockId").getAsString());

        world.play("click Gegenangebot", "type 130", "key ENTER", "click Gegenangebot senden");
        world.expectScreen("Gegenpreis wurde eingetragen.", 10);
        world.expectScreen("Dein Gegenangebot wurde", 5);
        // Index 1, as the counter rejected above is already the first COUNTER_OFFER_CREATE block
        // in the chain.
        assertEquals(130, Trades.payloads(seller, "COUNTER_OFFER_CREATE").get(1).get("amount").getAsInt());
    }
}
