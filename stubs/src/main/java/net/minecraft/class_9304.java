// Stand-in for Minecraft's enchantments component (enchantment -> level, in insertion order) and its builder (OPKONTOR test host; not the real game).
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Set;

public final class class_9304 {
    public static final class_9304 field_49385 = new class_9304(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels;

    private class_9304(Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels) { this.levels = levels; }

    public boolean method_57543() { return levels.isEmpty(); }

    public Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    @Override public boolean equals(Object o) { return o instanceof class_9304 e && e.levels.equals(levels); }

    @Override public int hashCode() { return levels.hashCode(); }

    /** {levels:{"minecraft:sharpness":5}} */
    static class_2520 toNbt(class_9304 e) {
        class_2487 levels = new class_2487();
        e.levels.forEach((holder, level) -> levels.put(holder.method_40230().orElseThrow().method_29177().toString(), new class_2520.Num(level)));
        return new class_2487().put("levels", levels);
    }

    static class_9304 fromNbt(class_2520 nbt) {
        class_2520 inner = nbt instanceof class_2487 c && c.get("levels") != null ? c.get("levels") : nbt;
        if (!(inner instanceof class_2487 map)) throw new IllegalArgumentException("Bad enchantments: " + nbt);
        class_9305 b = new class_9305(field_49385);
        map.entries.forEach((id, level) -> b.method_57547(class_1887.REGISTRY.method_10223(class_2960.method_12829(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment: " + id)), ((class_2520.Num) level).value().intValue()));
        return b.method_57549();
    }

    public static final class class_9305 {
        private final Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels;

        public class_9305(class_9304 from) { levels = new Object2IntLinkedOpenHashMap<>(from.levels); }

        /** A level of 0 or less removes the enchantment. */
        public void method_57547(class_6880<class_1887> enchantment, int level) {
            // Unlike the game's builder, which caps levels at 255, any positive level is stored as
            // given.
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, level);
        }

        public class_9304 method_57549() { return new class_9304(new Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
