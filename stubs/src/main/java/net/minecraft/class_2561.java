// Stand-in for Minecraft's text component (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Optional;

public interface class_2561 {
    /** Plain text of this component and all its siblings, without formatting. */
    String getString();

    /** Visits each non-empty text part with its effective style (own style over the given parent style). */
    <T> Optional<T> method_27658(Visitor<T> visitor, class_2583 style);

    static class_5250 method_43470(String text) { return new class_5250(text, null); }

    static class_5250 method_43473() { return method_43470(""); }

    @FunctionalInterface
    interface Visitor<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
