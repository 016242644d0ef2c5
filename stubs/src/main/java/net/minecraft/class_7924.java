// Stand-in for Minecraft's registry keys (keys naming whole registries) (OPKONTOR test host; not the real game).
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1887>> field_41265 =
            new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656("enchantment"));

    private class_7924() { }
}
