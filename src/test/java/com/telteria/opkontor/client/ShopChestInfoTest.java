/*
 * Builds a trade at the backend where the buyer accepts the seller's counter-offer, then, as the
 * seller, starts the handover over the shop chest, opens its help, copies the whole sign text and
 * one line, and checks the route in the HANDOVER_START block the buyer sees.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** J22: the seller picks the shop-chest route, reads the help and copies the sign text. */
class ShopChestInfoTest {
    @Test
    void sellerCopiesTheSignText() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        // The buyer bids 400, the seller counters 500 and the buyer accepts: the sign shows the agreed 500.
        String listing = me.act("/api/v1/listings", "item", OtherPlayer.item("minecraft:diamond", "Diamond", 10), "listingType", "OFFER");
        String bid = buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 400);
        String counter = me.act("/api/v1/counter-offers", "listingBlockId", listing, "bidBlockId", bid, "amount", 500);
        buyer.post("/api/v1/accept-counter-offer", OtherPlayer.json("listingBlockId", listing, "bidBlockId", bid, "counterOfferBlockId", counter));
        // Loads the chain into the client so the accepted trade appears under "Meine Verkäufe".
        Trades.sync(world, me);
        world.play("key K", "wait 1", "click Meine Verkäufe", "click Diamond", "click Übergabe", "click Über Shopkiste");
        world.expect("Übergabe begonnen.", 10);
        world.play("click Weitere Infos");
        world.expect("[screen] OpkontorShopChestInfoScreen", 5);
        world.play("click Schildtext kopieren");
        world.expect("Schildtext in der Zwischenablage - im Schild zeilenweise einfügen.", 5);
        // The sign text has four lines, the first empty, with the count 10 and the agreed 500 on
        // the middle two.
        assertEquals("\n10\nB 500\n?", class_310.method_1551().field_1774.clipboard);
        // Clicking a single line copies only that line.
        world.play("click B 500");
        world.expect("Zeile kopiert: B 500", 5);
        world.play("click Verstanden");
        assertTrue(world.screen().contains("Weg: über Shopkiste"));
        assertEquals("SHOP_CHEST", Trades.payloads(buyer, "HANDOVER_START").get(0).get("route").getAsString());
    }
}
