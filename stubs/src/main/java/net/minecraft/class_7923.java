// Stand-in for Minecraft's static registries (OPKONTOR test host; not the real game).
package net.minecraft;

public final class class_7923 {
    /** Items; an unknown id gives minecraft:air. */
    public static final class_2378<class_1792> field_41178 = class_1802.REGISTRY;

    private class_7923() { }
}
