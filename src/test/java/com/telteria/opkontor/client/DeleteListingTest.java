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
        String listing = Market.sellDiamond(world);
        buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 100, "currency", "$");
        Market.sync(world, buyer);
        Market.expectScreen(world, "Beim Löschen verfallen die", 5);
        world.play("click Eintrag löschen");
        world.expect("[screen] OpkontorMessageScreen: Eintrag löschen", 5);
        world.play("click Löschen");
        Market.expectScreen(world, "Eintrag wurde gelöscht.", 10);
        assertTrue(Market.expectScreen(world, "Keine passenden Einträge.", 5).contains("Wähle ein Item aus der Mitte"));
        assertNull(Market.listing(listing));
        assertEquals(listing, Market.payloads(buyer, "LISTING_DELETE").get(0).get("listingBlockId").getAsString());
    }
}
