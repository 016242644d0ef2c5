/*
 * Plays the seller's side of the handover for an accepted trade of 2 diamonds at 1000. From the
 * handover screen the seller sends a /tpa request, starts a direct handover, and confirms payment
 * after an empty amount is refused. The seller then reports goods after a count of 0 is refused
 * and marks the trade as disputed. The buyer's receipt then completes the trade, and the buyer's
 * view holds the payment, goods, dispute reason and exactly one completion.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** J20: the seller works through the handover screen; the buyer's confirmation completes the trade. */
class HandoverTest {
    @Test
    void sellerBooksRoutePaymentGoodsAndDispute() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        String[] trade = Trades.accepted(me, buyer, OtherPlayer.item("minecraft:diamond", "Diamond", 2), 1000);
        world.play("tab Kaeufer", "wait 1.5");
        Trades.sync(world, me);
        // These three clicks reopen this trade's handover; they are reused after the chat input
        // has closed the screen.
        String open = "click Meine Verkäufe", pick = "click Diamond", handover = "click Übergabe";
        world.play("key K", "wait 1", open, pick, handover, "click /tpa senden");
        world.expect("[chat input] /tpa Kaeufer", 5);
        world.play("key ESCAPE", "key K", "wait 1", open, pick, handover);
        assertTrue(world.screen().contains("Du lieferst an Kaeufer"));

        world.play("click Von Hand");
        world.expect("Übergabe begonnen.", 10);
        // Four backspaces clear 1000, so confirming first fails on the empty amount; 1.000 is then
        // read as 1000.
        world.play("click 1000", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "click Geldeingang bestätigen");
        world.expect("Bitte einen Betrag größer als 0 eintragen.", 5);
        world.play("type 1.000", "click Geldeingang bestätigen");
        world.expect("Geldeingang bestätigt.", 10);
        world.play("click 2", "key BACKSPACE", "type 0", "click Warenabgang melden");
        world.expect("Bitte eine Stückzahl größer als 0 eintragen.", 5);
        world.play("key BACKSPACE", "type 2", "click Warenabgang melden");
        world.expect("Warenabgang vermerkt.", 10);
        // Marking the trade as disputed takes a second click on the same button.
        world.play("click Als strittig melden", "click Als strittig melden");
        world.expect("Der Handel wurde als strittig vermerkt.", 10);

        Trades.step(buyer, trade, "handover/goods-received", "count", 2, "route", "DIRECT");
        Trades.syncUntil(world, "Übergabe abgeschlossen: Diamond");
        assertTrue(world.screen().contains("Der Handel ist abgeschlossen"));
        world.play("click Handel bewerten");
        world.expect("[screen] OpkontorRatingScreen", 5);

        JsonObject paid = Trades.payloads(buyer, "PAYMENT_CONFIRMED").get(0);
        assertEquals(1000, paid.get("grossAmount").getAsInt());
        assertEquals("DIRECT", paid.get("route").getAsString());
        assertEquals(2, Trades.payloads(buyer, "GOODS_SENT").get(0).get("count").getAsInt());
        // With 2 pieces reported as sent but none received yet, the dispute reason counts 2 of 2
        // as still open.
        assertEquals("offen sind 2 von 2 Stück",
                Trades.payloads(buyer, "TRADE_DISPUTED").get(0).get("reason").getAsString());
        assertEquals(1, Trades.payloads(buyer, "TRADE_COMPLETE").size());
    }
}
