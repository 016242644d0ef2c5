/*
 * Drives a session as the seller: a buyer bids on the seller's own diamond and the seller clicks
 * accept. The test then checks the chat notice, the 100 in the buyer's SALE_ACCEPT, the seller
 * name in the buyer's first trade reveal, and the handover screen.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J15: the seller gives the bid the "Zuschlag"; both sides learn who they trade with. */
class AcceptBidTest {
    @Test
    void sellerAcceptsTheBid() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        Market.bidOnOwnDiamond(world, buyer);
        world.play("click ✔");
        world.expect("[chat] [✓] OPKONTOR › Verkauft: 1x Diamond an Kaeufer für 100 $", 10);
        assertEquals(100, Trades.payloads(buyer, "SALE_ACCEPT").get(0).get("amount").getAsInt());
        assertEquals("Verkaeufer", buyer.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0))
                .getAsJsonArray("tradeReveals").get(0).getAsJsonObject().get("sellerName").getAsString());
        world.expectScreen("Übergabe", 5);
    }
}
