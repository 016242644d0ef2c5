// Stand-in for Minecraft's item type (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Arrays;
import java.util.stream.Collectors;

public class class_1792 {
    private final int maxCount;

    public class_1792(int maxCount) { this.maxCount = maxCount; }

    public int method_7882() { return maxCount; }

    /** English name from the id, e.g. "Diamond Sword" (no language files here). */
    class_2561 defaultName() { return class_2561.method_43470(prettify(toString().replaceFirst(".*:", ""))); }

    static String prettify(String path) {
        return Arrays.stream(path.split("_")).map(w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
    }

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
