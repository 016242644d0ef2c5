/*
 * Checks that background syncs turn other players' actions into chat notices, and that the client
 * recovers from backend failures. A seller lists two items, the player lists an emerald and bids
 * on the diamond, and the seller then accepts, ships and confirms payment while a third player
 * bids on the emerald. The player's confirmation of receipt is followed by the notices being
 * checked, and a rating arrives with the next bid. Finally the backend restarts on the same port
 * with empty data, which forces a new sign-in and a full reload, and a stopped backend must
 * produce the unreachable notice.
 */
package com.telteria.opkontor.client;

import com.google.gson.Gson;
import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import stubs.backend.BackendServer;

/** J28 (with J29's 401 retry): syncs after own actions bring the other side's events as notices; 409 and a down backend. */
class BackgroundSyncTest {
    @Test
    void deltaSyncsNotifyAndRecover() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        OtherPlayer third = new OtherPlayer(world.base, "Dritter");
        String listing = seller.act("/api/v1/listings", "item", OtherPlayer.item("minecraft:diamond", "Diamond", 4), "listingType", "OFFER");
        String other = seller.act("/api/v1/listings", "item", OtherPlayer.item("minecraft:gold_ingot", "Gold", 1), "listingType", "OFFER");
        world.play("wait 1");
        ItemPayload emerald = new Gson().fromJson(OtherPlayer.item("minecraft:emerald", "Emerald", 2), ItemPayload.class);
        // get() waits for the listing to finish, so its LISTING_CREATE block is present when it is
        // looked up below.
        sync.createListing(emerald, "OFFER").get();
        sync.placeBid(listing, new BigDecimal(100)).get();
        world.expect("Gebot wurde eingetragen.", 5);
        // Block ids come from the local chain: the player's own BID_CREATE is the bid on the
        // diamond, and the own LISTING_CREATE is the emerald listing the third player bids on.
        String bid = sync.state().allBlocks().stream().filter(b -> b.mine && "BID_CREATE".equals(b.actionType))
                .map(b -> b.blockId).findFirst().orElseThrow();
        String mine = sync.state().allBlocks().stream().filter(b -> b.mine && "LISTING_CREATE".equals(b.actionType))
                .map(b -> b.blockId).findFirst().orElseThrow();

        seller.post("/api/v1/accept-bid", OtherPlayer.json("listingBlockId", listing, "bidBlockId", bid));
        seller.act("/api/v1/handover/goods-sent", "listingBlockId", listing, "bidBlockId", bid, "count", 4, "route", "DIRECT");
        seller.act("/api/v1/handover/confirm-payment", "listingBlockId", listing, "bidBlockId", bid, "amount", 100, "route", "DIRECT");
        third.act("/api/v1/bids", "listingBlockId", mine, "amount", 50);
        world.play("wait 3");
        // The other side's steps above are checked only after this action by the player, whose
        // sync is expected to deliver them as notices.
        sync.confirmGoodsReceived(listing, bid, 4, "DIRECT");
        world.expect("Übergabe abgeschlossen: Diamond", 10);
        String out = String.join("\n", world.game.output());
        for (String notice : new String[] {"[i] OPKONTOR › Neues Gebot auf Emerald: 50 $", "Gekauft: 4x Diamond von Verkaeufer für 100 $.",
                "Verkaeufer meldet 4x Diamond abgegeben.", "Offene Bewertung: Wie lief Diamond mit Verkaeufer?"}) {
            // All four notices must appear somewhere in the collected game output, in any order.
            if (!out.contains(notice)) throw new AssertionError(notice + " missing:\n" + out);
        }

        seller.act("/api/v1/ratings", "listingBlockId", listing, "bidBlockId", bid, "stars", 5);
        world.play("wait 3");
        // The result is not awaited; the rating notice is expected from the sync that follows this
        // bid.
        sync.placeBid(other, new BigDecimal(10));
        world.expect("[chat] [✓] OPKONTOR › Verkaeufer hat dich für Diamond mit 5 von 5 Sternen bewertet.", 10);

        // The backend starts over with an empty chain and forgets the session: 401 → new sign-in, then 409 → full reload.
        world.backend.stop();
        BackendServer.Settings fresh = new BackendServer.Settings();
        // The port is cut from the end of the base URL, so a base ending in :8080 gives 8080 and
        // the fresh backend answers at the same address.
        fresh.port = Integer.parseInt(world.base.replaceAll(".*:", ""));
        fresh.data = Files.createTempDirectory("opkontor-fresh");
        BackendServer backend = BackendServer.start(fresh);
        world.play("wait 3");
        sync.createListing(emerald, "OFFER");
        world.expect("Lokaler Cache war veraltet und wird neu geladen.", 10);
        world.expect("Item wurde eingestellt.", 10);
        world.play("wait 1");
        // After the full reload the local chain must hold only the one listing just created on the
        // empty backend.
        if (sync.state().allBlocks().size() != 1) throw new AssertionError("not reloaded: " + sync.state().allBlocks().size());

        backend.stop();
        sync.syncNow(true);
        world.expect("[chat] [✕] OPKONTOR › OPKONTOR ist gerade nicht erreichbar. Es versucht es von selbst erneut.", 10);
    }
}
