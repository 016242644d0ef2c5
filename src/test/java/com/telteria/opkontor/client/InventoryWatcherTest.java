/*
 * Checks that on the direct handover route the client books goods by watching the inventory near
 * the partner. The player sells a catalogue blade to Kaeufer and buys the same item from
 * Verkaeufer. The test then moves the client next to each partner, to drop the blade and to
 * receive it. Finally it reads the actions the backend recorded: GOODS_SENT with count 1 for the
 * own sale, and GOODS_RECEIVED on route DIRECT plus TRADE_COMPLETE for the purchase.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J26: on the direct route a custom ware leaving and reaching the inventory near the partner is booked. */
class InventoryWatcherTest {
    @Test
    void countsTheBladeSentAndReceived() throws Exception {
        // The stack is given from the catalogue file's own item tag, so it matches the catalogue
        // entry exactly.
        String blade = JsonParser.parseString(Files.readString(Path.of("stubs/backend/items/drachenklinge.json")))
                .getAsJsonObject().get("nbttag").getAsString();
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        OtherPlayer buyer = new OtherPlayer(world.base, "Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        // Gives the blade in slot 0, holds it, lists it for sale from the hand and confirms.
        // ESCAPE closes the Kontor so later commands act in the game world.
        world.play("give 0 " + blade, "hand 0", "key K", "wait 1", "click Aus Hand", "click Verkaufen", "click Bestätigen",
                "wait 1", "key ESCAPE");
        // Takes the first listing in the synced state; at this point the player's new listing is
        // the only one expected there.
        String mine = OpkontorSyncManager.getInstance().state().listings().get(0).blockId;
        String bid = buyer.act("/api/v1/bids", "listingBlockId", mine, "amount", 700);
        String[] sale = {mine, bid};
        // post instead of act, because the accept answer's block id is not needed.
        me.post("/api/v1/accept-bid", OtherPlayer.json("listingBlockId", mine, "bidBlockId", bid));
        Trades.step(me, sale, "handover/start", "route", "DIRECT");
        // Verkaeufer offers exactly the item payload the client captured for its own listing, so
        // the blade given later matches what the purchase expects.
        JsonObject item = Trades.payloads(me, "LISTING_CREATE").get(0).getAsJsonObject("item");
        // Like sale, purchase starts with the listing's block id; the asserts below rely on
        // purchase[0].
        String[] purchase = Trades.accepted(seller, me, item, 700);
        Trades.step(seller, purchase, "handover/start", "route", "DIRECT");
        Trades.step(seller, purchase, "handover/confirm-payment", "amount", 700, "route", "DIRECT");
        Trades.step(seller, purchase, "handover/goods-sent", "count", 1, "route", "DIRECT");
        Trades.sync(world, me);

        // Taking slot 0 near Kaeufer removes the blade. The client first says it waits for the
        // pickup and only then notes the outgoing goods.
        world.play("tab Kaeufer", "near Kaeufer", "wait 1", "take 0");
        world.expect("Ware abgegeben - warte kurz, bis Kaeufer sie aufgesammelt hat.", 5);
        world.expect("Warenabgang vermerkt.", 10);
        // Receiving the blade again while next to Verkaeufer counts as the goods of the purchase
        // arriving.
        world.play("tab Verkaeufer", "near Verkaeufer", "wait 1", "give 0 " + blade);
        world.expect("Wareneingang bestätigt.", 10);
        Trades.syncUntil(world, "Übergabe abgeschlossen: Drachenklinge");

        // Kaeufer may see more than one GOODS_SENT action, so the filter keeps only the one for
        // the player's own listing.
        JsonObject sent = Trades.payloads(buyer, "GOODS_SENT").stream()
                .filter(p -> mine.equals(p.get("listingBlockId").getAsString())).findFirst().orElseThrow();
        assertEquals(1, sent.get("count").getAsInt());
        JsonObject received = Trades.payloads(seller, "GOODS_RECEIVED").get(0);
        assertEquals(purchase[0], received.get("listingBlockId").getAsString());
        assertEquals("DIRECT", received.get("route").getAsString());
        assertEquals(purchase[0], Trades.payloads(seller, "TRADE_COMPLETE").get(0).get("listingBlockId").getAsString());
    }
}
