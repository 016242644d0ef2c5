/*
 * The seller rejects a buyer's bid with ✖; the bid stays shown as rejected, and the BID_REJECT
 * block as the buyer sees it names the same bid.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J16: the seller rejects a bid; it stays listed as rejected. */
class RejectBidTest {
    @Test
    void sellerRejectsTheBid() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        // Element 1 of the returned ids is the bid's block id.
        String bid = Market.bidOnOwnDiamond(world, buyer)[1];
        world.play("click ✖");
        world.expectScreen("Gebot abgelehnt.", 10);
        world.expectScreen("100 $ [Abgelehnt]", 5);
        assertEquals(bid, Trades.payloads(buyer, "BID_REJECT").get(0).get("bidBlockId").getAsString());
    }
}
