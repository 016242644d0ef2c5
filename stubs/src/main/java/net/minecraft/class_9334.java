// Stand-in for Minecraft's data component types used by the mod; any other component is kept as raw NBT (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class class_9334 {
    private static final Map<String, class_9331<?>> BY_ID = new ConcurrentHashMap<>();

    public static final class_9331<class_2561> field_49631 = reg("custom_name", class_5250::toNbt, class_5250::fromNbt);
    public static final class_9331<class_2561> field_50239 = reg("item_name", class_5250::toNbt, class_5250::fromNbt);
    public static final class_9331<class_9290> field_49632 = reg("lore", class_9290::toNbt, class_9290::fromNbt);
    public static final class_9331<class_9304> field_49633 = reg("enchantments", class_9304::toNbt, class_9304::fromNbt);
    public static final class_9331<class_9304> field_49643 = reg("stored_enchantments", class_9304::toNbt, class_9304::fromNbt);
    public static final class_9331<class_9280> field_49637 = reg("custom_model_data", class_9280::toNbt, class_9280::fromNbt);
    public static final class_9331<Boolean> field_49641 = reg("enchantment_glint_override",
            b -> new class_2520.Num((byte) (b ? 1 : 0)), n -> ((class_2520.Num) n).value().intValue() != 0);

    private static <T> class_9331<T> reg(String path, Function<T, class_2520> encode, Function<class_2520, T> decode) {
        class_9331<T> type = new class_9331<>("minecraft:" + path, encode, decode);
        BY_ID.put(type.id, type);
        return type;
    }

    /** The type for a component key as written in NBT; unknown keys get a raw pass-through type. */
    static class_9331<?> byId(String id) {
        return BY_ID.computeIfAbsent(id, k -> new class_9331<class_2520>(k, Function.identity(), Function.identity()));
    }

    private class_9334() { }
}
