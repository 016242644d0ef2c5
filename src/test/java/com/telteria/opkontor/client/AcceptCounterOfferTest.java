package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J13: the bidder accepts the seller's counter-offer; the trade is sold at the counter price. */
class AcceptCounterOfferTest {
    @Test
    void bidderAcceptsTheCounter() throws Exception {
        TestWorld world = TestWorld.start("Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        Market.counteredBid(world, seller);
        world.play("click ✔");
        world.expect("[chat] [✓] OPKONTOR › Gekauft: 1x Diamond von Verkaeufer für 150 $", 10);
        assertEquals(150, Trades.payloads(seller, "SALE_ACCEPT").get(0).get("amount").getAsInt());
    }
}
