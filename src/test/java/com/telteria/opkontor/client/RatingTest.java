/*
 * Sets up a finished diamond trade at the backend, then has the player rate it twice over: once
 * from the details column, leaving with "Später", and once from the start page entry, where a
 * submit without stars is refused first.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J21: the buyer rates a finished trade from the details column and from "Offene Bewertungen". */
class RatingTest {
    @Test
    void buyerRatesAndSeesTheSellersRating() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        String[] trade = Trades.accepted(seller, me, OtherPlayer.item("minecraft:diamond", "Diamond", 1), 300);
        Trades.step(seller, trade, "handover/confirm-payment", "amount", 300, "route", "DIRECT");
        Trades.step(me, trade, "handover/goods-received", "count", 1, "route", "DIRECT");
        // Synced before the seller rates, so the seller's 4-star rating only reaches the client
        // through the later delta sync.
        Trades.sync(world, me);
        Trades.step(seller, trade, "ratings", "stars", 4);

        world.play("key K", "wait 1", "click Meine Gebote", "click Diamond", "scroll 693 300 -10", "click Bewerten");
        world.expect("[screen] OpkontorRatingScreen", 5);
        assertTrue(world.screen().contains("Wie lief Diamond mit Verkaeufer?"));
        world.play("click Später", "click Start");
        world.play("click Diamond  ·  Verkaeufer");
        world.expect("[screen] OpkontorRatingScreen", 5);
        world.play("click Bewertung abgeben");
        assertTrue(world.screen().contains("Bitte Sterne wählen"));
        // With the star at [381,226] chosen, the second submit goes through; the payload check
        // below needs it to give 5 stars.
        world.play("click 381 226", "click Bewertung abgeben");
        // Polls for the thanks text, ticking 5 at a time, for at most 40 rounds.
        for (int i = 0; i < 40 && !world.screen().contains("Danke, deine Bewertung ist vermerkt."); i++) {
            world.game.tick(5);
        }
        assertTrue(world.screen().contains("Danke, deine Bewertung ist vermerkt."));
        world.play("key ESCAPE");
        Trades.syncUntil(world, "Verkaeufer hat dich für Diamond mit 4 von 5 Sternen bewertet.");
        // Counts only 5-star ratings, so the seller's own 4-star block is left out and exactly one
        // buyer rating must exist.
        assertEquals(1, Trades.payloads(seller, "TRADE_RATING").stream()
                .filter(p -> p.get("stars").getAsInt() == 5).count());
    }
}
