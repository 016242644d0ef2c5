package com.telteria.opkontor.client;

import com.google.gson.JsonObject;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;


/** Steps the market job tests share: a listing of the player, a foreign one opened, syncs, the chain as others see it. */
final class Market {
    private Market() {
    }

    /** The player puts one diamond up for sale through the screen and keeps its detail open; returns its block id. */
    static String sellDiamond(TestWorld world) {
        world.play("give 0 minecraft:diamond 16", "hand 0", "key K", "wait 1", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 10);
        world.play("click Bestätigen");
        world.expectScreen("Item wurde eingestellt.", 10);
        world.play("click Meine Verkäufe");
        world.expectScreen("#1  Angebot", 5);
        world.play("click #1");
        return OpkontorSyncManager.getInstance().state().listings().stream()
                .filter(listing -> listing.mine).map(listing -> listing.blockId).findFirst().orElseThrow();
    }

    /** The player sells a diamond, the other player bids 100 on it and the player syncs; returns {listing, bid}. */
    static String[] bidOnOwnDiamond(TestWorld world, OtherPlayer buyer) throws Exception {
        String listing = sellDiamond(world);
        String bid = buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", 100, "currency", "$");
        Trades.sync(world, buyer);
        return new String[] {listing, bid};
    }

    /** The other player offers one diamond (with an optional price limit); the player syncs and opens it. */
    static String openForeignDiamond(TestWorld world, OtherPlayer seller, Object priceLimit) throws Exception {
        JsonObject body = OtherPlayer.json("item", OtherPlayer.item("minecraft:diamond", "Diamond", 1), "listingType", "OFFER");
        if (priceLimit != null) {
            body.addProperty("priceLimit", (Number) priceLimit);
        }
        String id = seller.post("/api/v1/listings", body).getAsJsonObject("block").get("blockId").getAsString();
        Trades.sync(world, seller);
        world.play("key K", "wait 1", "click Item suchen...", "type dia", "click Diamond");
        return id;
    }

    /** The player bids on the open foreign listing and confirms. */
    static void bid(TestWorld world, String amount) {
        world.play("scroll 700 300 -10", "click 640 362", "type " + amount, "click Bieten", "click Gebot abgeben");
        world.expectScreen("Gebot wurde eingetragen.", 10);
        world.expectScreen("Dein Gebot wurde abgegeben.", 10);
    }

    /** The player bids 100 on the other player's diamond, who counters 150; the player sees it; returns {listing, bid}. */
    static String[] counteredBid(TestWorld world, OtherPlayer seller) throws Exception {
        String listing = openForeignDiamond(world, seller, null);
        bid(world, "100");
        String bid = listing(listing).bids.get(0).bidBlockId;
        seller.act("/api/v1/counter-offers", "listingBlockId", listing, "bidBlockId", bid, "amount", 150, "currency", "$");
        Trades.sync(world, seller);
        world.expectScreen("Gegenpreis: 150 $", 5);
        return new String[] {listing, bid};
    }

    /** The player's view of one listing. */
    static ListingView listing(String blockId) {
        return OpkontorSyncManager.getInstance().state().listings().stream()
                .filter(listing -> blockId.equals(listing.blockId)).findFirst().orElse(null);
    }
}
