/*
 * Runs against a started test world with two players. Four trades are prepared and one is paid
 * through the API; then scripted server chat lines, with waits between them, reach the client. The
 * test reads the buyer's PAYMENT_CONFIRMED payloads to see which lines the handover manager
 * matched to which trade, and with what amount.
 */
package com.telteria.opkontor.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.telteria.opkontor.client.OtherPlayer;
import com.telteria.opkontor.client.TestWorld;
import com.telteria.opkontor.client.Trades;

import java.util.List;

import org.junit.jupiter.api.Test;

class OpkontorHandoverManagerTest {
    @Test
    void settledTradesRolesItemsAndTaxesDecideTheBooking() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        JsonObject diamonds = OtherPlayer.item("minecraft:diamond", "Diamond", 3);
        String request = buyer.act("/api/v1/listings", "item", diamonds, "listingType", "REQUEST");
        // The player bids 300 on the buyer's REQUEST listing; once that bid is accepted, the
        // player is the side that delivers.
        String bid = me.act("/api/v1/bids", "listingBlockId", request, "amount", 300);
        buyer.post("/api/v1/accept-bid", OtherPlayer.json("listingBlockId", request, "bidBlockId", bid));
        String[] offer = Trades.accepted(me, buyer, diamonds, 300);
        // Paying the offer before any chat is played leaves the later 300$ line for the request.
        Trades.step(me, offer, "handover/confirm-payment", "amount", 300, "route", "DIRECT");
        String[] emeralds = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:emerald", "Emerald", 2), 100);
        String[] gold = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:gold_ingot", "Gold Ingot", 1), 50);
        Trades.sync(world, me);

        // the settled offer drops out; on the request the accepted bidder (the player) is the seller
        world.play("chat OPSUCHT » Kaeufer hat dir 300$ gegeben.", "wait 1",
                "chat OPSUCHT » Bei deinem Verkauf wurde eine Steuer von 5$ erhoben.", "wait 2.5",
                "chat OPSUCHT » Kaeufer hat 2 Emerald zum Preis von 95$ gekauft.", "wait 1",
                "chat OPSUCHT » Bei deinem Verkauf wurde eine Steuer von 1$ erhoben.",
                "chat OPSUCHT » Bei deinem Verkauf wurde eine Steuer von 2$ erhoben.",
                "chat OPSUCHT » Kaeufer hat 1 Gold Ingot zum Preis von 49$ gekauft.",
                "chat OPSUCHT » Kaeufer hat 1 Stone zum Preis von 5$ gekauft.", "wait 2");

        List<JsonObject> paid = Trades.payloads(buyer, "PAYMENT_CONFIRMED");
        // Four confirmations: the first is not inspected, the next three come from chat lines, and
        // the stone sale, which fits no open trade, adds none.
        assertEquals(4, paid.size());
        assertEquals(request, paid.get(1).get("listingBlockId").getAsString());
        assertEquals(emeralds[0], paid.get(2).get("listingBlockId").getAsString());
        // grossAmount is the price named in the sale line, not lowered by the tax lines nearby.
        assertEquals(95, paid.get(2).get("grossAmount").getAsInt());
        assertEquals(gold[0], paid.get(3).get("listingBlockId").getAsString());
        assertEquals(49, paid.get(3).get("grossAmount").getAsInt());
        // The 1$ and 2$ tax notices are not attached as fees to either sale.
        assertFalse(paid.get(2).has("fee") || paid.get(3).has("fee"));
    }
}
