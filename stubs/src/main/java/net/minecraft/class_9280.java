// Stand-in for Minecraft's custom model data component (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public record class_9280(List<Float> comp_3354, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    /** {floats:[1001.0f],flags:[1b],strings:["a"],colors:[255]}, empty lists left out. */
    static class_2520 toNbt(class_9280 d) {
        class_2487 c = new class_2487();
        put(c, "floats", d.comp_3354, class_2520.Num::new);
        put(c, "flags", d.flags, b -> new class_2520.Num((byte) (b ? 1 : 0)));
        put(c, "strings", d.strings, class_2520.Str::new);
        put(c, "colors", d.colors, class_2520.Num::new);
        return c;
    }

    private static <E> void put(class_2487 c, String key, List<E> values, Function<E, class_2520> f) {
        if (!values.isEmpty()) c.put(key, new class_2520.Lst(values.stream().map(f).toList()));
    }

    static class_9280 fromNbt(class_2520 nbt) {
        if (nbt instanceof class_2520.Num n) return new class_9280(List.of(n.value().floatValue()), List.of(), List.of(), List.of());
        if (!(nbt instanceof class_2487 c)) throw new IllegalArgumentException("Bad custom_model_data: " + nbt);
        return new class_9280(get(c, "floats", e -> ((class_2520.Num) e).value().floatValue()),
                get(c, "flags", e -> ((class_2520.Num) e).value().intValue() != 0),
                get(c, "strings", e -> ((class_2520.Str) e).value()),
                get(c, "colors", e -> ((class_2520.Num) e).value().intValue()));
    }

    private static <E> List<E> get(class_2487 c, String key, Function<class_2520, E> f) {
        List<E> out = new ArrayList<>();
        // A key that is absent or is not a list gives an empty list here, while Minecraft's
        // component codec rejects a field of the wrong type.
        if (c.get(key) instanceof class_2520.Lst l) l.items().forEach(e -> out.add(f.apply(e)));
        return List.copyOf(out);
    }
}
