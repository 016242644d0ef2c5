/*
 * Checks that the client downloads the item catalogue into its item cache and uses it to judge a
 * listed weapon that looks like a catalogue item but carries another name. It also checks that the
 * client sends the tab list with its syncs, so the server can mark the seller as online. Haendler
 * lists such a sword, plus a diamond that Spieler bids on and Haendler accepts. That makes the
 * diamond a listing where Spieler has a counterparty whose online flag can be read.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J31: the catalogue is downloaded, judges a listed item ("Zustand: …"), and the tab list goes with each sync. */
class ItemCatalogueTest {
    @Test
    void catalogueVerdictAndTabList() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer seller = new OtherPlayer(world.base, "Haendler");
        JsonObject item = OtherPlayer.item("minecraft:diamond_sword", "Geklaute Drachenklinge", 1);
        // Custom model data, category WAFFEN and the signed lore line give the sword a catalogue
        // item's marks. Its display name differs, and the verdict at the end must say "umbenannt".
        item.addProperty("customModelData", 1001);
        item.addProperty("maxStackSize", 1);
        item.addProperty("category", "WAFFEN");
        JsonArray lore = new JsonArray();
        lore.add("§8Signiert von Kontorist am 01.01.2025");
        item.add("lore", lore);
        seller.act("/api/v1/listings", "item", item, "listingType", "OFFER");
        String listing = seller.act("/api/v1/listings", "item", OtherPlayer.item("minecraft:diamond", "Diamond", 5), "listingType", "OFFER");
        String bid = new OtherPlayer(world.base, "Spieler").act("/api/v1/bids", "listingBlockId", listing, "amount", 500, "currency", "$");
        seller.post("/api/v1/accept-bid", OtherPlayer.json("listingBlockId", listing, "bidBlockId", bid));

        // "tab Haendler" puts Haendler into the client's tab list before the Kontor opens.
        world.play("tab Haendler", "wait 1.5", "key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Waffen");
        world.expectScreen("Geklaute Drachenklinge", 10);
        // An item file and commit.sha in the player's item cache show that the catalogue was
        // actually downloaded to disk.
        assertTrue(Files.isRegularFile(world.dir.resolve("Spieler/opkontor/item-cache/items/drachenklinge.json")));
        assertTrue(Files.isRegularFile(world.dir.resolve("Spieler/opkontor/item-cache/commit.sha")));
        world.play("click Geklaute Drachenklinge");
        String screen = world.expectScreen("Nicht-Original", 10);
        assertTrue(screen.contains("Zustand:") && screen.contains("umbenannt"), screen);
        // The sync that follows the player's next action carries the tab list; the server answers
        // whether the seller is online by it.
        world.play("give 0 minecraft:diamond", "click Aus Hand", "click Ankaufen", "wait 2.5", "click Bestätigen");
        // Polls up to 40 times with 0.25-second waits, about ten seconds, until a sync comes back
        // with the counterparty flagged as online.
        for (int i = 0; i < 40 && !sellerOnline(listing); i++) {
            world.play("wait 0.25");
        }
        assertTrue(sellerOnline(listing), "seller online from the sent tab list");
    }

    /**
     * True only if the synced state holds the listing with this block id and its
     * counterpartyOnline flag is set; a missing listing gives false.
     */
    static boolean sellerOnline(String listing) {
        return OpkontorSyncManager.getInstance().state().listings().stream()
                .anyMatch(l -> l.blockId.equals(listing) && l.counterpartyOnline);
    }
}
