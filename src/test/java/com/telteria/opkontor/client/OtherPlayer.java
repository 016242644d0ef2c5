/*
 * Acts as a second player that calls the backend's HTTP API directly. post authenticates once and
 * reuses that auth object for every later request. act builds the body from key-value pairs and
 * returns the id of the block it appended. json and item build request bodies. Every request is a
 * JSON POST, and any status outside 2xx becomes an IllegalStateException carrying the status code
 * and the body.
 */
package com.telteria.opkontor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A second player who talks to the backend stand-in directly, as the counterparty of a test's trade. */
public final class OtherPlayer {
    /**
     * One HTTP/1.1 client shared by all instances.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public final String name;
    public final UUID uuid;
    private final String base;
    private JsonObject auth;

    public OtherPlayer(String base, String name) {
        this.base = base;
        this.name = name;
        // A name-based UUID from "OfflinePlayer:" plus the name, the offline-mode scheme. Two
        // instances with the same name therefore act as the same player.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Posts an action with this player's auth; returns the answer, or throws with the status and message. */
    public JsonObject post(String path, JsonObject body) throws Exception {
        // Lazy auth: the first post asks /auth/challenge with the player fields and adds the
        // returned challengeId and serverId. Every later post reuses the object unchanged.
        if (auth == null) {
            auth = new JsonObject();
            auth.addProperty("playerUuid", uuid.toString());
            auth.addProperty("playerName", name);
            auth.addProperty("serverAddress", "play.opsucht.net");
            auth.addProperty("worldId", "minecraft:overworld");
            auth.addProperty("modVersion", "1.0.0");
            JsonObject challenge = send("/api/v1/auth/challenge", auth);
            auth.addProperty("challengeId", challenge.get("challengeId").getAsString());
            auth.addProperty("serverId", challenge.get("serverId").getAsString());
        }
        // Changes the caller's body by adding "auth" to it, and the same auth object goes into
        // every body sent.
        body.add("auth", auth);
        return send(path, body);
    }

    /** Posts an action and returns the blockId of the block it appended. */
    public String act(String path, Object... keyValues) throws Exception {
        // Expects the answer to carry a "block" object with a "blockId".
        return post(path, json(keyValues)).getAsJsonObject("block").get("blockId").getAsString();
    }

    public static JsonObject json(Object... keyValues) {
        JsonObject object = new JsonObject();
        // Arguments alternate key and value, and keys are cast to String. JsonObject values nest,
        // Numbers stay numbers, and anything else goes through String.valueOf, so null becomes
        // "null". For example json("amount", 100, "currency", "$") gives
        // {"amount":100,"currency":"$"}; an odd count fails at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof JsonObject element) {
                object.add((String) keyValues[i], element);
            } else if (value instanceof Number number) {
                object.addProperty((String) keyValues[i], number);
            } else {
                object.addProperty((String) keyValues[i], String.valueOf(value));
            }
        }
        return object;
    }

    /** An ItemPayload as the mod captures it, for a plain vanilla item. */
    public static JsonObject item(String itemId, String displayName, int count) {
        // Besides the three arguments, every item gets category RESSOURCEN, maxStackSize 64 and
        // displayNameColor -1.
        return json("itemId", itemId, "displayName", displayName, "count", count, "category", "RESSOURCEN",
                "maxStackSize", 64, "displayNameColor", -1);
    }

    private JsonObject send(String path, JsonObject body) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // Integer division keeps the hundreds digit: 201 gives 2 and passes, while 409 gives 4 and
        // throws.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(response.statusCode() + " " + response.body());
        }
        // The answer body must be a JSON object.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
