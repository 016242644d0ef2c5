/*
 * Sets the client window size directly and the zoom level through the live config, then reads the
 * level, label and factor back.
 */
package com.telteria.opkontor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.nio.file.Files;

import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** UI zoom: "Wie Minecraft", "Automatisch" and fixed levels, clamped to the window and capped so the layout fits. */
class OpkontorUiScaleTest {
    @Test
    void levelsAndFactors() throws Exception {
        System.setProperty("fabric.gameDir", Files.createTempDirectory("opkontor-scale").toString());
        var window = class_310.method_1551().method_22683();
        var config = OpkontorSyncManager.getInstance().config();
        window.width = 1920;
        window.height = 1080;
        // At 1920 by 1080 the top level is 4; the default -1 keeps the plain factor 1.
        assertEquals(4, OpkontorUiScale.maxLevel());
        assertEquals(1.0F, OpkontorUiScale.factor());
        assertEquals("Wie Minecraft", OpkontorUiScale.label(OpkontorUiScale.level()));

        config.setUiScaleLevel(OpkontorUiScale.step(OpkontorUiScale.level(), 1));
        assertEquals("Automatisch", OpkontorUiScale.label(OpkontorUiScale.level()));
        assertEquals(4, OpkontorUiScale.resolvedLevel());
        // Automatic resolves to the top level 4, but 4 × 560 = 2240 px exceeds the 1920 px width,
        // so the factor is cut to 1920/560 ≈ 3.43.
        assertEquals(1920F / 560, OpkontorUiScale.factor(), 1e-4, "capped so 560 px of layout fit");

        // 9 is clamped to 4, and step stops at both ends instead of wrapping.
        config.setUiScaleLevel(9);
        assertEquals(4, OpkontorUiScale.resolvedLevel());
        assertEquals(4, OpkontorUiScale.step(4, 1));
        assertEquals(-1, OpkontorUiScale.step(-1, -1));

        config.setUiScaleLevel(2);
        window.width = 300;
        window.height = 700;
        // A 300 px width brings level 2 down to 1, and because 560 px still do not fit at factor
        // 1, the factor falls to 300/560.
        assertEquals(1, OpkontorUiScale.resolvedLevel());
        assertEquals(300F / 560, OpkontorUiScale.factor(), 1e-4);
        window.width = 1200;
        window.height = 1000;
        // 1200/560 ≈ 2.14 leaves room for level 2, so the factor is the plain level.
        assertEquals(2F, OpkontorUiScale.factor());
        window.width = 380;
        // The HUD applies the same width cap while level 2 is set.
        assertEquals(380F / 560, OpkontorUiScale.hudFactor(), 1e-4);
    }
}
