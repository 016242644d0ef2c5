/*
 * Sets up several accepted trades through API clients, then feeds server chat lines into the game
 * and checks which trade each line books. A sale line with a tax books the diamond payment with
 * its fee. A payment line inside a player's chat message does not book the 100 $ gold trade, and a
 * 150 payment is left to the player because it fits several trades. A payment of 1.234,5 books the
 * second gold trade, and a time-stamped purchase line confirms the emerald goods.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J27: the server's chat lines book payment and goods for the matching trade. */
class ChatWatcherTest {
    @Test
    void serverLinesBookTheMatchingTrades() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        // Each returned array carries the listing block id first, which the assertions compare
        // against.
        String[] diamonds = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:diamond", "Diamond", 32), 950);
        Trades.step(me, diamonds, "handover/start", "route", "SHOP_CHEST");
        String[] gold = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:gold_ingot", "Gold Ingot", 5), 100);
        String[] moreGold = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:gold_ingot", "Gold Ingot", 5), 1234.5);
        String[] emeralds = Trades.accepted(seller, me, OtherPlayer.item("minecraft:emerald", "Emerald", 5), 50);
        Trades.step(seller, emeralds, "handover/confirm-payment", "amount", 50, "route", "SHOP_CHEST");
        Trades.sync(world, me);

        // The tax line comes before the sale line: 902,5 sold plus 47,5 tax gives the 950 gross of
        // the diamond trade, read back below as fee and grossAmount.
        world.play("chat OPSUCHT » Bei deinem Verkauf wurde eine Steuer von 47,5$ erhoben.",
                "chat OPSUCHT » Kaeufer hat 32 Diamond zum Preis von 902,5$ gekauft.");
        world.expect("Warenabgang vermerkt.", 10);
        // The first line sits inside a player's chat message; the second, 150, is reported as
        // fitting several open trades and books nothing.
        world.play("chat <Bob> OPSUCHT » Kaeufer hat dir 100$ gegeben.", "chat OPSUCHT » Kaeufer hat dir 150$ gegeben.");
        world.expect("Zahlung von Kaeufer über 150 $ passt auf mehrere offene Handel - bitte im Kontor selbst zuordnen.", 5);
        // German number format: 1.234,5 is read as 1234.5, the price of the second gold trade,
        // which is booked on the DIRECT route.
        world.play("chat OPSUCHT » Kaeufer hat dir 1.234,5$ gegeben.");
        world.expect("Geldeingang bestätigt.", 10);
        // The leading time stamp must not stop the purchase line from matching the emerald trade
        // bought from the seller.
        world.play("chat [12:34] OPSUCHT » Du hast 5 Emerald von Verkaeufer zum Preis von 50$ gekauft.");
        world.expect("Wareneingang bestätigt.", 10);

        List<JsonObject> paid = Trades.payloads(buyer, "PAYMENT_CONFIRMED");
        assertEquals(3, paid.size());
        JsonObject sale = paid.get(1);
        assertEquals(diamonds[0], sale.get("listingBlockId").getAsString());
        assertEquals(new BigDecimal("47.5"), sale.get("fee").getAsBigDecimal());
        assertEquals(0, new BigDecimal("950").compareTo(sale.get("grossAmount").getAsBigDecimal()));
        assertEquals(moreGold[0], paid.get(2).get("listingBlockId").getAsString());
        assertEquals("DIRECT", paid.get(2).get("route").getAsString());
        assertEquals(32, Trades.payloads(buyer, "GOODS_SENT").get(0).get("count").getAsInt());
        assertEquals(emeralds[0], Trades.payloads(seller, "TRADE_COMPLETE").get(0).get("listingBlockId").getAsString());

        // Once the buyer confirms receipt, the diamond trade completes and leaves a pending
        // rating.
        Trades.step(buyer, diamonds, "handover/goods-received", "count", 32, "route", "SHOP_CHEST");
        Trades.syncUntil(world, "Übergabe abgeschlossen: Diamond");
        assertTrue(OpkontorSyncManager.getInstance().state().hasPendingRating(diamonds[0]));
        // The 100 $ line inside the player's chat message must never have booked the first gold
        // trade.
        assertTrue(Trades.payloads(me, "PAYMENT_CONFIRMED").stream()
                .noneMatch(p -> gold[0].equals(p.get("listingBlockId").getAsString())));
    }
}
