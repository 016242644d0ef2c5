/*
 * Sets up four listings through the backend, then types queries into the market search and checks
 * for each which listing shows, or that none does. Haendler offers a pickaxe with an enchantment
 * and a category, and a paper with a rarity and lore. Haendler also offers gold that is already
 * sold to a third player. Spieler offers its own paper, which must never appear in the results.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The market search: what a query matches, and which listings the search never shows (own, sold to others). */
class ListingSearchTest {
    @Test
    void searchMatchesItemFields() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer haendler = new OtherPlayer(world.base, "Haendler");
        haendler.act("/api/v1/listings", "listingType", "OFFER", "item", JsonParser.parseString("""
                {"itemId":"minecraft:diamond_pickaxe","displayName":"Spitzhacke","count":1,"category":"WERKZEUGE",
                 "enchantments":["Effizienz V"]}""").getAsJsonObject());
        haendler.act("/api/v1/listings", "listingType", "OFFER", "item", JsonParser.parseString("""
                {"itemId":"minecraft:paper","displayName":"Notizzettel","count":1,"category":"SONSTIGES","rarity":"Mythisch",
                 "lore":["Geheime Notiz","Seltenheit: Episch"]}""").getAsJsonObject());
        String gold = haendler.act("/api/v1/listings", "listingType", "OFFER", "item", OtherPlayer.item("minecraft:gold_ingot", "Goldbarren", 4));
        // Dritter bids and Haendler accepts, so the gold listing is sold to someone else and the
        // query "gold" must find nothing.
        String bid = new OtherPlayer(world.base, "Dritter").act("/api/v1/bids", "listingBlockId", gold, "amount", 10, "currency", "$");
        haendler.act("/api/v1/accept-bid", "listingBlockId", gold, "bidBlockId", bid);
        // The same name as the client makes this the player's own listing. "zettel" also matches
        // its name, yet it must stay out of the results.
        new OtherPlayer(world.base, "Spieler").act("/api/v1/listings", "listingType", "OFFER",
                "item", OtherPlayer.item("minecraft:paper", "Eigener Zettel", 2));

        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item suchen...");
        // Each case pairs a query with the expected display name, or null for no match. The
        // queries hit the enchantment, the item id in upper case, the category, lore, rarity and
        // name. "episch" occurs only in the lore line "Seltenheit: Episch" and must find nothing.
        String[][] cases = {{"effizienz", "Spitzhacke"}, {"PICKAXE", "Spitzhacke"}, {"werkzeuge", "Spitzhacke"},
                {"geheime", "Notizzettel"}, {"mythisch", "Notizzettel"}, {"episch", null}, {"gold", null}, {"zettel", "Notizzettel"}};
        for (String[] c : cases) {
            world.play("click Start", "type " + c[0]);
            String screen = world.expectScreen(c[1] == null ? "Keine passenden Einträge." : c[1], 10);
            // && binds tighter than ||, so this fails if the own listing shows, or if a match was
            // expected but the no-match text appears as well.
            assertFalse(screen.contains("Eigener Zettel") || c[1] != null && screen.contains("Keine passenden"), c[0] + "\n" + screen);
        }
    }
}
