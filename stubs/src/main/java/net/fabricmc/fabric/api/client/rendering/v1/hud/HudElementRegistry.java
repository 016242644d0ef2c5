// Stand-in for Fabric API's HUD element registry; the host renders ELEMENTS in order (OPKONTOR test host).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.class_2960;

public final class HudElementRegistry {
    public static final Map<String, HudElement> ELEMENTS = new ConcurrentSkipListMap<>();

    private HudElementRegistry() {
    }

    public static void attachElementAfter(class_2960 after, class_2960 id, HudElement element) {
        ELEMENTS.put(id.toString(), element);
    }
}
