/*
 * Seeds the market through other players' API calls and then browses it in the client. A trader
 * offers a sword with lore and requests emeralds, and the player's own account bids on that
 * request and offers iron. The test opens the weapons category and the sword's details, checks the
 * originality and limited-durability notes, switches between offers and requests, searches, and
 * checks which entries appear in the own-sales and own-bids views.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** J4: categories, details column (originality, restriction note), offers/requests switch, search, own listings. */
class BrowseMarketTest {
    @Test
    void browseTheMarket() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer haendler = new OtherPlayer(world.base, "Haendler");
        // The lore line with 3 / 20 matches the "begrenzt – 3 von 20 Nutzungen" note checked
        // below.
        haendler.act("/api/v1/listings", "listingType", "OFFER", "item", JsonParser.parseString("""
                {"itemId":"minecraft:diamond_sword","displayName":"Drachenklinge","count":1,"category":"WAFFEN",
                 "customModelData":1001,"maxStackSize":1,"rarity":"Legendär","itemDbKey":"drachenklinge",
                 "enchantments":["Schärfe V","Haltbarkeit III"],"lore":["Eine legendäre Klinge","Seltenheit: Legendär",
                 "Signiert von Kontorist am 01.01.2025","Haltbarkeit: 3 / 20","Reparatursperre"]}""").getAsJsonObject());
        String request = haendler.act("/api/v1/listings", "listingType", "REQUEST", "item", OtherPlayer.item("minecraft:emerald", "Smaragd", 7));
        // This API client uses the in-game player's name, so its bid and listing count as the
        // player's own.
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        me.act("/api/v1/bids", "listingBlockId", request, "amount", 40, "currency", "$");
        me.act("/api/v1/listings", "listingType", "OFFER",
                "item", OtherPlayer.item("minecraft:iron_ingot", "Eigenes Eisen", 3));

        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Waffen");
        world.expectScreen("#1  Angebot  ·  1 Stück", 10);
        world.play("click Drachenklinge");
        String details = world.expectScreen("Zustand:", 5);
        assertTrue(details.contains("Original") && details.contains("begrenzt – 3 von 20 Nutzungen"), details);
        assertTrue(details.contains("Reparatur:"), details);
        world.play("click i");
        world.expect("[screen] OpkontorMessageScreen: Haltbarkeit", 5);
        world.play("key ESCAPE", "click Gesuche");
        // The weapons category holds no requests, so switching to requests shows the empty notice.
        world.expectScreen("Keine passenden Einträge.", 5);

        world.play("click Start", "click Item suchen...", "type smaragd");
        // After returning to Start, the lower-case search term finds the emerald request, and the
        // sword must not appear.
        String requests = world.expectScreen("#2  Gesuch  ·  7 Stück", 5);
        assertFalse(requests.contains("Drachenklinge"), requests);
        world.play("click Angebote");
        world.expectScreen("Keine passenden Einträge.", 5);
        world.play("click Meine Verkäufe", "click Start");
        String home = world.expectScreen("Deine Bewertung", 5);
        // Switching views must not carry over the typed term or the emerald result to the home
        // view.
        assertFalse(home.contains("smaragd") || home.contains("Smaragd"), home);
        world.play("click Meine Verkäufe");
        String mine = world.expectScreen("Eigenes Eisen", 5);
        assertFalse(mine.contains("Smaragd") || mine.contains("Drachenklinge"), mine);
        world.play("click Meine Gebote", "click Gesuche");
        String bids = world.expectScreen("Smaragd", 5);
        assertFalse(bids.contains("Eigenes Eisen") || bids.contains("Drachenklinge"), bids);
        world.play("scroll 40 120 -10");
        // Scrolling the category list reaches Sonstiges, which must be shown by its label and not
        // as the upper-case key.
        assertFalse(world.expectScreen("Sonstiges", 5).contains("SONSTIGES"));
    }
}
