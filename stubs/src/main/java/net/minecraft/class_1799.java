// Stand-in for Minecraft's item stack: item, count and data components, plus its codec (OPKONTOR test host; not the real game).
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    /** Writes {id:"minecraft:…",count:N,components:{"minecraft:…":…}} and reads it back. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) return DataResult.error("Empty stack cannot be encoded");
            class_2487 tag = new class_2487().put("id", new class_2520.Str(stack.item.toString())).put("count", new class_2520.Num(stack.count));
            class_2487 components = new class_2487();
            stack.components.forEach((type, value) -> components.put(type.id, encode(type, value)));
            if (!components.entries.isEmpty()) tag.put("components", components);
            return DataResult.success(class_2509.field_11560.convertTo(ops, tag));
        }

        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            try {
                if (!(ops.convertTo(class_2509.field_11560, input) instanceof class_2487 tag)) return DataResult.error("Not a compound");
                class_2960 id = tag.get("id") instanceof class_2520.Str s ? class_2960.method_12829(s.value()) : null;
                var item = class_7923.field_41178.method_10223(id);
                if (item.isEmpty() || item.get().comp_349() == class_1802.field_8162) return DataResult.error("Unknown item: " + tag.get("id"));
                // The count is taken as written, with 1 when it is absent. Minecraft's item stack
                // codec also rejects counts outside 1 to 99.
                class_1799 stack = new class_1799(item.get().comp_349(), tag.get("count") instanceof class_2520.Num n ? n.value().intValue() : 1);
                if (tag.get("components") instanceof class_2487 components) {
                    components.entries.forEach((key, value) -> stack.components.put(class_9334.byId(key), class_9334.byId(key).decode.apply(value)));
                }
                return DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error(String.valueOf(e.getMessage()));
            }
        }
    };

    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) { this.item = item == null ? class_1802.field_8162 : item; this.count = count; }

    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void method_7939(int count) { this.count = count; }

    public int method_7914() { return item.method_7882(); }

    /** Set components; like every game item, a stack also carries its default item name. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        // Only the item name has a default here. Minecraft's stack falls back to every default
        // component of its item.
        return (T) (type == class_9334.field_50239 && !components.containsKey(type) ? item.defaultName() : components.get(type));
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }

    /** Custom name, else the item name (set, or the item's default). */
    public class_2561 method_7964() {
        class_2561 name = method_58694(class_9334.field_49631);
        return name != null ? name : method_58694(class_9334.field_50239);
    }

    /** Glint override if set, else whether the stack carries enchantments or stored enchantments. */
    public boolean method_7942() {
        Boolean glint = method_58694(class_9334.field_49641);
        if (glint != null) return glint;
        // Items whose glint comes from a default component, such as the enchanted golden apple,
        // show none here, unlike in Minecraft.
        class_9304 e = method_58694(class_9334.field_49633), s = method_58694(class_9334.field_49643);
        return e != null && !e.method_57543() || s != null && !s.method_57543();
    }

    public class_1799 method_7972() {
        // An empty stack is copied as is. Minecraft's copy returns the shared empty stack instead.
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Same item and equal components: such stacks may share one inventory slot. */
    static boolean canStack(class_1799 a, class_1799 b) { return a.item == b.item && a.components.equals(b.components); }

    @SuppressWarnings("unchecked")
    private static <T> class_2520 encode(class_9331<T> type, Object value) { return type.encode.apply((T) value); }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
