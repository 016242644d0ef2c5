/*
 * Creates state in a first run, then starts a second game process against the stopped backend and
 * checks that the state comes back from disk. The first run creates two listings, syncs, dismisses
 * the gold one and switches the automatic app updates setting. The second run must show the
 * emerald but not the gold, the setting unchecked and a not-reachable message. It must also load
 * the item catalogue from the offline cache with four items.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J34: settings, the encrypted chain cache, hidden listings and the item cache outlive a restart (second start offline). */
class PersistenceTest {
    @Test
    void restartKeepsStateOffline() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        Gson gson = new Gson();
        // get() waits for each future, so both listings exist before the sync below.
        sync.createListing(gson.fromJson(OtherPlayer.item("minecraft:emerald", "Emerald", 2), ItemPayload.class), "OFFER").get();
        sync.createListing(gson.fromJson(OtherPlayer.item("minecraft:gold_ingot", "Goldbarren", 1), ItemPayload.class), "OFFER").get();
        sync.syncNow(true).get();
        // The gold block is found among the synced blocks by its name in the canonical payload
        // text; dismissing it is what keeps "Goldbarren" out of the second run.
        sync.dismissTrade(sync.state().allBlocks().stream().filter(b -> b.payloadCanonicalJson.contains("Goldbarren"))
                .findFirst().orElseThrow().blockId);
        world.play("key K", "wait 2", "click 805 33", "click Automatische App-Updates", "click ▶", "click Zurück");
        // Stopping the backend is what makes the second start offline.
        world.backend.stop();

        Path config = world.dir.resolve("Spieler/config");
        assertTrue(Files.exists(config.resolve("state.dat")));
        // A plain-text search for "Emerald" must fail on the block cache, even though the restart
        // still shows the emerald.
        assertFalse(Files.readString(config.resolve("opkontor-block-cache.dat")).contains("Emerald"));
        // A separate game run with the same API base and game directory. The scripted "show"
        // commands put the screen text into the returned output.
        String out = TestWorld.runGame(null, List.of("-Dfabric.development=true", "-Dopkontor.apiBase=" + world.base,
                        "--name", "Spieler", "--gameDir", world.dir.resolve("Spieler").toString()),
                "key K", "wait 1", "click Meine Verkäufe", "wait 1", "show", "click 805 33", "show", "click Zurück",
                "click Item-DB", "wait 2", "show");
        assertTrue(out.contains("nicht erreichbar"), out);
        assertTrue(out.contains("Emerald") && !out.contains("Goldbarren"), out);
        // The update checkbox must now read unchecked, next to a line that ends in "Automatisch".
        assertTrue(out.contains("[ ] Automatische App-Updates durchführen") && out.contains("Automatisch\n"), out);
        assertTrue(out.contains("Offline-Cache geladen: 4 Items."), out);
    }
}
