// Stand-in for Minecraft's data component type: an id plus how its value is written to and read from NBT (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.function.Function;

public final class class_9331<T> {
    final String id;
    final Function<T, class_2520> encode;
    /** Throws IllegalArgumentException on bad input. */
    final Function<class_2520, T> decode;

    class_9331(String id, Function<T, class_2520> encode, Function<class_2520, T> decode) {
        this.id = id;
        this.encode = encode;
        this.decode = decode;
    }

    @Override public String toString() { return id; }
}
