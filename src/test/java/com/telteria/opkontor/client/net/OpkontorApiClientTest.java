/*
 * Runs OpkontorApiClient.sync against an in-process HttpServer. The server hands out numbered
 * challenges and answers other requests with queued status codes. The challenge id of each other
 * request is recorded in calls, so the list shows which sign-in each request used. The client's
 * session, player, server and connection are set on the class_310 instance before the client is
 * built.
 */
package com.telteria.opkontor.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;

/** Sign-in: one challenge per connection, 401 → new challenge and exactly one retry, 403 → session dropped. */
class OpkontorApiClientTest {
    /**
     * Status codes for the next non-challenge requests, taken front first; when empty, the handler
     * answers 200.
     */
    private final Deque<Integer> statuses = new ArrayDeque<>();
    /**
     * Challenge id seen in each non-challenge request, in arrival order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Counts challenge requests: the nth is answered with id cN.
     */
    private int challenges;

    @Test
    void sessionReuseAnd401And403() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String reply = "{\"ok\":true,\"blocks\":[]}";
            if (exchange.getRequestURI().getPath().endsWith("challenge")) {
                challenges++;
                reply = "{\"ok\":true,\"challengeId\":\"c" + challenges + "\",\"serverId\":\"s\"}";
            } else {
                // Replaces the whole body with the challengeId value it contains, such as c2.
                calls.add(body.replaceAll(".*\"challengeId\":\"(c\\d+)\".*", "$1"));
                status = statuses.isEmpty() ? 200 : statuses.poll();
                if (status != 200) reply = "{\"message\":\"nein\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("fabric.development", "true");
        System.setProperty("opkontor.apiBase", "http://127.0.0.1:" + server.getAddress().getPort());
        // Assigning a new class_634 later counts as a new connection, as the assertions show.
        class_310 mc = class_310.method_1551();
        UUID uuid = UUID.randomUUID();
        mc.session = new class_310.Session("Spieler", uuid, "");
        mc.field_1724 = new class_746(new GameProfile(uuid, "Spieler"));
        mc.server = new class_642("play.opsucht.net");
        mc.connection = new class_634();
        OpkontorApiClient api = new OpkontorApiClient();

        api.sync(0, "");
        api.sync(0, "");
        assertEquals(List.of("c1", "c1"), calls, "same connection: one challenge");
        mc.connection = new class_634();
        api.sync(0, "");
        assertEquals("c2", calls.getLast(), "new connection: new challenge");

        // The call with c2 gets 401, the client fetches c3 and retries once, so entries 3 and 4 of
        // calls are c2 and c3.
        statuses.add(401);
        api.sync(0, "");
        assertEquals(List.of("c2", "c3"), calls.subList(3, 5), "401: new challenge, one retry");
        // c3 fails, c4 is fetched and fails too, and the thrown exception carries 401; calls grows
        // by two to seven.
        statuses.addAll(List.of(401, 401));
        assertEquals(401, assertThrows(OpkontorApiClient.ApiException.class, () -> api.sync(0, "")).statusCode);
        assertEquals(7, calls.size(), "a second 401 is not retried again");

        // A 403 on c4 throws without retry. The next sync fetches c5, showing the session was
        // dropped.
        statuses.add(403);
        assertEquals(403, assertThrows(OpkontorApiClient.ApiException.class, () -> api.sync(0, "")).statusCode);
        api.sync(0, "");
        assertEquals(List.of("c4", "c5"), calls.subList(7, 9), "403: no retry, next call signs in anew");
        server.stop(0);
    }
}
