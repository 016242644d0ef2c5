// Stand-in for Minecraft's NBT compound; toString() writes SNBT (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class class_2487 implements class_2520 {
    /**
     * Keeps insertion order, so SNBT output follows put order. Minecraft's compound is hash-based
     * and promises no order.
     */
    public final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487 put(String key, class_2520 value) { entries.put(key, value); return this; }

    public class_2520 get(String key) { return entries.get(key); }

    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }

    @Override public int hashCode() { return entries.hashCode(); }

    @Override public String toString() {
        return entries.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : class_2520.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
