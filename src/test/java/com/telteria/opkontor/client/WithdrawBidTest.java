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
        Market.expectScreen(world, "Gebot wurde gelöscht.", 10);
        Market.expectScreen(world, "Preis eintragen und Gebot", 5);
        assertEquals(1, Market.payloads(seller, "BID_DELETE").size());

        Market.bid(world, "120");
        String bidId = Market.listing(listing).bids.get(0).bidBlockId;
        seller.act("/api/v1/reject-bid", "listingBlockId", listing, "bidBlockId", bidId);
        Market.sync(world, seller);
        Market.expectScreen(world, "Dein Gebot wurde abgelehnt.", 5);
        world.play("click Löschen");
        Market.expectScreen(world, "Gebot wurde gelöscht.", 10);
        assertEquals(bidId, Market.payloads(seller, "BID_DELETE").get(1).get("bidBlockId").getAsString());
    }
}
