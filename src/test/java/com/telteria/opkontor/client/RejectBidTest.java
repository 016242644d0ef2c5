package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J16: the seller rejects a bid; it stays listed as rejected. */
class RejectBidTest {
    @Test
    void sellerRejectsTheBid() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        String listing = Market.sellDiamond(world);
        String bid = buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 100, "currency", "$");
        Trades.sync(world, buyer);
        world.play("click ✖");
        world.expectScreen("Gebot abgelehnt.", 10);
        world.expectScreen("100 $ [Abgelehnt]", 5);
        assertEquals(bid, Trades.payloads(buyer, "BID_REJECT").get(0).get("bidBlockId").getAsString());
    }
}
