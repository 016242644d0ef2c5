/*
 * The seller deletes his own diamond listing, which already carries a buyer's bid, after a warning
 * about lapsing bids and a confirmation dialog. The listing must then be gone from the market, and
 * the buyer's view must hold a LISTING_DELETE for it.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J18: the seller deletes his listing; its bid lapses and no new bid is taken. */
class DeleteListingTest {
    @Test
    void sellerDeletesTheListing() throws Exception {
        TestWorld world = TestWorld.start("Verkaeufer");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        String listing = Market.bidOnOwnDiamond(world, buyer)[0];
        world.expectScreen("Beim Löschen verfallen die", 5);
        world.play("click Eintrag löschen");
        world.expect("[screen] OpkontorMessageScreen: Eintrag löschen", 5);
        world.play("click Löschen");
        world.expectScreen("Eintrag wurde gelöscht.", 10);
        // After deletion the screen falls back to the empty list with the hint to pick an item.
        assertTrue(world.expectScreen("Keine passenden Einträge.", 5).contains("Wähle ein Item aus der Mitte"));
        assertNull(Market.listing(listing));
        assertEquals(listing, Trades.payloads(buyer, "LISTING_DELETE").get(0).get("listingBlockId").getAsString());
    }
}
