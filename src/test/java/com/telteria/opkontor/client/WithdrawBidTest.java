package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J11: the bidder withdraws a bid through the dialog, and deletes a rejected one with "Löschen". */
class WithdrawBidTest {
    @Test
    void withdrawnAndRejectedBidsAreDeleted() throws Exception {
        TestWorld world = TestWorld.start("Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        String listing = Market.openForeignDiamond(world, seller, null);
        Market.bid(world, "100");
        world.play("click Gebot zurückziehen");
        world.expect("[screen] OpkontorMessageScreen: Gebot zurückziehen", 5);
        world.play("click Zurückziehen");
        world.expectScreen("Gebot wurde gelöscht.", 10);
        world.expectScreen("Preis eintragen und Gebot", 5);
        assertEquals(1, Trades.payloads(seller, "BID_DELETE").size());

        Market.bid(world, "120");
        String bidId = Market.listing(listing).bids.get(0).bidBlockId;
        seller.act("/api/v1/reject-bid", "listingBlockId", listing, "bidBlockId", bidId);
        Trades.sync(world, seller);
        world.expectScreen("Dein Gebot wurde abgelehnt.", 5);
        world.play("click Löschen");
        // The notice of the first delete may still be on the screen, so wait for the second block itself.
        for (int i = 0; i < 40 && Trades.payloads(seller, "BID_DELETE").size() < 2; i++) {
            world.play("wait 0.25");
        }
        assertEquals(bidId, Trades.payloads(seller, "BID_DELETE").get(1).get("bidBlockId").getAsString());
    }
}
