// Stand-in for Minecraft's registry entry (holder) (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    /** An entry registered under a key. */
    record Ref<T>(class_5321<T> key, T comp_349) implements class_6880<T> {
        public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
    }
}
