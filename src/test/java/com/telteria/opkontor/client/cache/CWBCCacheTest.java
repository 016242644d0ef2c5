package com.telteria.opkontor.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.telteria.opkontor.client.OtherPlayer;
import com.telteria.opkontor.client.classes.CWBCBlock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import stubs.backend.BackendServer;

/** The encrypted chain cache: round trip (also with a gap), refusal of an edited file, a lost key or a broken chain. */
class CWBCCacheTest {
    @Test
    void roundTripAndRefusals() throws Exception {
        Path dir = Files.createTempDirectory("opkontor-cache");
        // Points the game directory at the temporary folder, so the cache files land in its config
        // folder.
        System.setProperty("fabric.gameDir", dir.toString());
        BackendServer.Settings settings = new BackendServer.Settings();
        settings.port = 0;
        settings.data = dir.resolve("backend");
        BackendServer backend = BackendServer.start(settings);
        OtherPlayer player = new OtherPlayer("http://127.0.0.1:" + backend.port(), "Verkaeufer");
        for (int i = 0; i < 4; i++) {
            player.act("/api/v1/listings", "item", OtherPlayer.item("minecraft:stone", "Stein " + i, 1), "listingType", "OFFER");
        }
        List<CWBCBlock> chain = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                player.post("/api/v1/sync", OtherPlayer.json("lastIndex", 0)).get("blocks"), CWBCBlock[].class)));
        // The backend is no longer needed: everything below works on the fetched blocks only.
        backend.stop();
        String last = chain.getLast().blockHash;

        assertFalse(CWBCCache.load().valid, "no file yet");
        Path file = dir.resolve("config/opkontor-block-cache.dat");
        // The failed load has already created the cache file and state.dat.
        assertTrue(Files.exists(file) && Files.exists(dir.resolve("config/state.dat")));
        CWBCCache.save(chain, 4, last);
        CWBCCache loaded = CWBCCache.load();
        assertTrue(loaded.valid);
        assertEquals(List.of(4L, last), List.of(loaded.lastIndex, loaded.lastHash));
        assertEquals(chain.stream().map(b -> b.blockId).toList(), loaded.blocks.stream().map(b -> b.blockId).toList());
        // The payload text "Stein" must not appear in the saved file, as it is stored encrypted.
        assertFalse(Files.readString(file).contains("Stein"));

        // Blocks 1, 3, 4: 1 is kept on its own, 3..4 are checked from 3's previous hash.
        CWBCCache.save(List.of(chain.get(0), chain.get(2), chain.get(3)), 4, last);
        assertEquals(List.of(1L, 3L, 4L), CWBCCache.load().blocks.stream().map(b -> b.index).toList());

        String saved = Files.readString(file);
        // The 14-character key "ciphertext":" plus 6 points inside the value; that character is
        // flipped between A and B.
        int at = saved.indexOf("\"ciphertext\":\"") + 20;
        Files.writeString(file, saved.substring(0, at) + (saved.charAt(at) == 'A' ? 'B' : 'A') + saved.substring(at + 1));
        assertFalse(CWBCCache.load().valid, "edited file");

        // The payload is changed without new hashes, so the save goes through but the chain check
        // on load fails.
        chain.get(2).payloadCanonicalJson = chain.get(2).payloadCanonicalJson.replace("Stein 2", "Gold 2");
        CWBCCache.save(chain, 4, last);
        assertFalse(CWBCCache.load().valid, "broken chain");

        chain.get(2).payloadCanonicalJson = chain.get(2).payloadCanonicalJson.replace("Gold 2", "Stein 2");
        CWBCCache.save(chain, 4, last);
        // With the payload restored the chain is whole again, so only the deleted state.dat makes
        // this load fail.
        Files.delete(dir.resolve("config/state.dat"));
        assertFalse(CWBCCache.load().valid, "lost key");
    }
}
