package com.telteria.opkontor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.util.ArrayList;
import java.util.List;

/** Steps the market job tests share: a listing of the player, a foreign one opened, syncs, the chain as others see it. */
final class Market {
    private Market() {
    }

    /** The player puts one diamond up for sale through the screen and keeps its detail open; returns its block id. */
    static String sellDiamond(TestWorld world) {
        world.play("give 0 minecraft:diamond 16", "hand 0", "key K", "wait 1", "click Verkaufen");
        world.expect("[screen] OpkontorMessageScreen: Auftrag bestätigen", 10);
        world.play("click Bestätigen");
        expectScreen(world, "Item wurde eingestellt.", 10);
        world.play("click Meine Verkäufe");
        expectScreen(world, "#1  Angebot", 5);
        world.play("click #1");
        return OpkontorSyncManager.getInstance().state().listings().stream()
                .filter(listing -> listing.mine).map(listing -> listing.blockId).findFirst().orElseThrow();
    }

    /** The other player offers one diamond (with an optional price limit); the player syncs and opens it. */
    static String openForeignDiamond(TestWorld world, OtherPlayer seller, Object priceLimit) throws Exception {
        JsonObject body = OtherPlayer.json("item", OtherPlayer.item("minecraft:diamond", "Diamond", 1), "listingType", "OFFER");
        if (priceLimit != null) {
            body.addProperty("priceLimit", (Number) priceLimit);
        }
        String id = seller.post("/api/v1/listings", body).getAsJsonObject("block").get("blockId").getAsString();
        sync(world, seller);
        world.play("key K", "wait 1", "click Item suchen...", "type dia", "click Diamond");
        return id;
    }

    /** The player bids on the open foreign listing and confirms. */
    static void bid(TestWorld world, String amount) {
        world.play("scroll 700 300 -10", "click 640 362", "type " + amount, "click Bieten", "click Gebot abgeben");
        expectScreen(world, "Gebot wurde eingetragen.", 10);
        expectScreen(world, "Dein Gebot wurde abgegeben.", 10);
    }

    /** Syncs the player's chain from the start until it holds the backend's latest block. */
    static void sync(TestWorld world, OtherPlayer other) throws Exception {
        long latest = other.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0)).get("latestIndex").getAsLong();
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        for (int i = 0; i < 100 && sync.state().getLastIndex() < latest; i++) {
            sync.syncNow(true).join();
            world.game.tick(2);
        }
        world.game.tick(2);
    }

    /** Redraws the screen until it shows the text; fails after the time. */
    static String expectScreen(TestWorld world, String text, int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            String screen = world.screen();
            if (screen.contains(text)) {
                return screen;
            }
            world.game.tick(5);
        }
        throw new AssertionError("\"" + text + "\" not on the screen:\n" + world.screen());
    }

    /** The payloads of the chain's blocks of one type, as another player receives them. */
    static List<JsonObject> payloads(OtherPlayer other, String actionType) throws Exception {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : other.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0)).getAsJsonArray("blocks")) {
            JsonObject block = e.getAsJsonObject();
            if (actionType.equals(block.get("actionType").getAsString())) {
                out.add(JsonParser.parseString(block.get("payloadCanonicalJson").getAsString()).getAsJsonObject());
            }
        }
        return out;
    }

    /** The player's view of one listing. */
    static ListingView listing(String blockId) {
        return OpkontorSyncManager.getInstance().state().listings().stream()
                .filter(listing -> blockId.equals(listing.blockId)).findFirst().orElse(null);
    }
}
