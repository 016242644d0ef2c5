package com.telteria.opkontor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.util.ArrayList;
import java.util.List;

/** Steps the handover job tests share: accepted trades set up at the backend, syncs, the chain as others see it. */
public final class Trades {
    private Trades() {
    }

    /** The seller offers the item, the buyer bids, the seller accepts; returns {listingBlockId, bidBlockId}. */
    public static String[] accepted(OtherPlayer seller, OtherPlayer buyer, JsonObject item, Number amount) throws Exception {
        String listing = seller.act("/api/v1/listings", "item", item, "listingType", "OFFER");
        String bid = buyer.act("/api/v1/bids", "listingBlockId", listing, "amount", amount);
        seller.post("/api/v1/accept-bid", OtherPlayer.json("listingBlockId", listing, "bidBlockId", bid));
        return new String[] {listing, bid};
    }

    /** A handover step of one side on the trade ({listing, bid}), e.g. "goods-received", "count", 1. */
    public static void step(OtherPlayer who, String[] trade, String step, Object... keyValues) throws Exception {
        JsonObject body = OtherPlayer.json(keyValues);
        body.addProperty("listingBlockId", trade[0]);
        body.addProperty("bidBlockId", trade[1]);
        who.post("/api/v1/" + step, body);
    }

    /** Loads the player's chain from the start until it holds the backend's latest block. */
    public static void sync(TestWorld world, OtherPlayer other) throws Exception {
        long latest = other.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0)).get("latestIndex").getAsLong();
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        for (int i = 0; i < 100 && sync.state().getLastIndex() < latest; i++) {
            sync.syncNow(true).join();
            world.game.tick(2);
        }
        world.game.tick(2);
    }

    /** Delta syncs (the manual trigger, 5 s apart) until the output shows the fragment. */
    public static void syncUntil(TestWorld world, String fragment) {
        for (int i = 0; i < 3; i++) {
            OpkontorSyncManager.getInstance().syncManual();
            if (world.game.awaitOutput(fragment, 6)) {
                return;
            }
        }
        world.expect(fragment, 1);
    }

    /** The payloads of the chain's blocks of one type, as the other player receives them. */
    public static List<JsonObject> payloads(OtherPlayer other, String actionType) throws Exception {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : other.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0)).getAsJsonArray("blocks")) {
            JsonObject block = e.getAsJsonObject();
            if (actionType.equals(block.get("actionType").getAsString())) {
                out.add(JsonParser.parseString(block.get("payloadCanonicalJson").getAsString()).getAsJsonObject());
            }
        }
        return out;
    }
}
