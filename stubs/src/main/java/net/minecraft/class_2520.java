// Stand-in for Minecraft's NBT element and its scalar/list/array kinds; toString() writes SNBT (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.stream.Collectors;

public interface class_2520 {
    record Str(String value) implements class_2520 {
        public String toString() { return quote(value); }
    }

    /** Byte, Short, Integer, Long, Float or Double; the boxed type picks the SNBT suffix. */
    record Num(Number value) implements class_2520 {
        public String toString() {
            return value + switch (value) {
                case Byte b -> "b";
                case Short s -> "s";
                case Long l -> "L";
                case Float f -> "f";
                case Double d -> "d";
                default -> "";
            };
        }
    }

    record Lst(List<class_2520> items) implements class_2520 {
        public String toString() { return items.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]")); }
    }

    /** Typed array: kind is 'B', 'I' or 'L'. */
    record Arr(char kind, List<class_2520> items) implements class_2520 {
        public String toString() { return items.stream().map(Object::toString).collect(Collectors.joining(",", "[" + kind + ";", "]")); }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"', '\\' -> b.append('\\').append(c);
                case '\n' -> b.append("\\n");
                default -> b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
