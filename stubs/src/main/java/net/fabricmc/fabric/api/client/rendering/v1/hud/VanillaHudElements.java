// Stand-in for Fabric API's ids of the vanilla HUD layers (OPKONTOR test host; not the real API).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
    public static final class_2960 SUBTITLES = class_2960.method_60655("minecraft", "subtitles");

    private VanillaHudElements() {
    }
}
