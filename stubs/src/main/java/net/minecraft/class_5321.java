// Stand-in for Minecraft's registry key: which registry, and the entry's id in it (OPKONTOR test host; not the real game).
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 id) {
    public class_2960 method_29177() { return id; }
}
