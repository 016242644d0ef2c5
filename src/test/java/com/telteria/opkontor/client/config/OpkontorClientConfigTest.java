/*
 * Runs one ordered scenario against a real file: the game directory property points at a fresh
 * temp directory, and each load() reads that file again. Every step therefore sees only what
 * earlier setters or direct writes left on disk.
 */
package com.telteria.opkontor.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** config/opkontor-client.json: created with defaults, broken JSON gives defaults, a level below -1 is repaired, setters save. */
class OpkontorClientConfigTest {
    @Test
    void loadRepairSave() throws Exception {
        Path dir = Files.createTempDirectory("opkontor-config");
        // Must be set before the first load, or the config would resolve outside the temp
        // directory.
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config/opkontor-client.json");

        OpkontorClientConfig config = OpkontorClientConfig.load();
        assertTrue(Files.exists(file) && config.autoAppUpdates && config.uiScaleLevel == -1 && !config.showHiddenListings);

        config.setAutoAppUpdates(false);
        // -7 is below the lowest level -1, so the next load turns it back into -1 while the other
        // saved fields keep their values.
        config.setUiScaleLevel(-7);
        config.setShowHiddenListings(true);
        config.markPendingUpdate("1.0.1");
        config.setMaintenanceWindow("2030-01-01T10:00:00Z", "Wartung");
        OpkontorClientConfig again = OpkontorClientConfig.load();
        assertEquals(false, again.autoAppUpdates);
        assertEquals(-1, again.uiScaleLevel);
        assertEquals(true, again.showHiddenListings);
        assertEquals("1.0.1", again.pendingUpdateVersion);
        assertEquals("2030-01-01T10:00:00Z|Wartung", again.maintenanceUntil + "|" + again.maintenanceMessage);

        // Written straight to disk, bypassing the setters, so the clamp of -5 comes from load
        // itself.
        Files.writeString(file, "{\"uiScaleLevel\": -5, \"autoAppUpdates\": false}");
        OpkontorClientConfig repaired = OpkontorClientConfig.load();
        assertEquals(-1, repaired.uiScaleLevel);
        assertTrue(Files.readString(file).contains("\"uiScaleLevel\": -1"), "repair is saved");

        Files.writeString(file, "{ kaputt");
        OpkontorClientConfig broken = OpkontorClientConfig.load();
        assertTrue(broken.autoAppUpdates && broken.uiScaleLevel == -1);
        assertEquals("{ kaputt", Files.readString(file), "a broken file stays until a setter saves");
        // The first save after a broken load replaces the file; 2 is in range, so it comes back
        // unchanged.
        broken.setUiScaleLevel(2);
        assertEquals(2, OpkontorClientConfig.load().uiScaleLevel);
    }
}
