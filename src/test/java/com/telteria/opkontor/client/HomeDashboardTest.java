/*
 * Builds a history through the backend before the client looks, then opens the home page with K
 * and checks what it shows. Haendler sells Spieler three diamonds in full trades and rates each
 * with five stars, and Haendler bids 250 on an iron listing of Spieler's. The home page must show
 * the rating summary, the open ratings and the newest bid, and clicking the bid's item must open
 * its details.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J5: the home page shows the own rating, the open ratings and the newest bids on the own listings. */
class HomeDashboardTest {
    @Test
    void homeDashboard() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer haendler = new OtherPlayer(world.base, "Haendler");
        // Same name as the client player, so this OtherPlayer gets the same offline-style UUID and
        // its backend actions are the client player's own.
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        // Each pass runs one full chain in order: listing, bid, acceptance, payment confirmed,
        // goods received, and Haendler's five-star rating. After three passes Spieler has three
        // ratings and has rated none back.
        for (int i = 0; i < 3; i++) {
            String listing = haendler.act("/api/v1/listings", "listingType", "OFFER", "item", OtherPlayer.item("minecraft:diamond", "Diamond", 1));
            String bid = me.act("/api/v1/bids", "listingBlockId", listing, "amount", 100, "currency", "$");
            haendler.act("/api/v1/accept-bid", "listingBlockId", listing, "bidBlockId", bid);
            haendler.act("/api/v1/handover/confirm-payment", "listingBlockId", listing, "amount", 100, "route", "DIRECT");
            me.act("/api/v1/handover/goods-received", "listingBlockId", listing, "count", 1, "route", "DIRECT");
            haendler.act("/api/v1/ratings", "listingBlockId", listing, "bidBlockId", bid, "stars", 5);
        }
        String own = me.act("/api/v1/listings", "listingType", "OFFER", "item", OtherPlayer.item("minecraft:iron_ingot", "Eisen", 9));
        haendler.act("/api/v1/bids", "listingBlockId", own, "amount", 250, "currency", "$");

        world.play("key K");
        String home = world.expectScreen("Offene Bewertungen", 10);
        // "5/5  (3+)" is the summary of the three five-star ratings, with its two spaces matched
        // exactly. "Diamond  ·  Haendler" is one of the ratings Spieler still owes.
        assertTrue(home.contains("5/5  (3+)") && home.contains("Diamond  ·  Haendler"), home);
        assertTrue(home.contains("Neueste Gebote auf deine Angebote") && home.contains("250 $"), home);
        // Clicking the item name of the newest bid must lead to the listing details, which show
        // "Höchstpreis:".
        world.play("click Eisen");
        String details = world.expectScreen("[639,77] Eisen", 5);
        assertTrue(details.contains("Höchstpreis:"), details);
    }
}
