// Stand-in for Minecraft's registry: ids to values, in registration order (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_2378<T> {
    private final class_2960 id;
    private final T fallback;
    private final Map<class_2960, class_6880.Ref<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.Ref<T>> byValue = new IdentityHashMap<>();

    /** fallback is what method_63535 returns for an unknown id (null for none). */
    public class_2378(class_2960 id, T fallback) { this.id = id; this.fallback = fallback; }

    public T register(class_2960 key, T value) {
        class_6880.Ref<T> ref = new class_6880.Ref<>(new class_5321<>(id, key), value);
        byId.put(key, ref);
        byValue.put(value, ref);
        return value;
    }

    /** Null for a value that was never registered. */
    public class_2960 method_10221(T value) {
        class_6880.Ref<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().method_29177();
    }

    public T method_63535(class_2960 key) {
        class_6880.Ref<T> ref = key == null ? null : byId.get(key);
        return ref == null ? fallback : ref.comp_349();
    }

    public Optional<class_6880.Ref<T>> method_10223(class_2960 key) { return Optional.ofNullable(key == null ? null : byId.get(key)); }
}
