// Stand-in for Minecraft's dynamic registry manager; every instance sees the same item and enchantment registries (OPKONTOR test host; not the real game).
package net.minecraft;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;

public class class_5455 {
    @SuppressWarnings("unchecked")
    public <T> Optional<class_2378<T>> method_46759(class_5321<? extends class_2378<? extends T>> key) {
        Object registry = switch (key.method_29177().toString()) {
            case "minecraft:enchantment" -> class_1887.REGISTRY;
            case "minecraft:item" -> class_7923.field_41178;
            default -> null;
        };
        return Optional.ofNullable((class_2378<T>) registry);
    }

    public <T> class_6903<T> method_57093(DynamicOps<T> ops) { return new class_6903<>(ops, this); }
}
