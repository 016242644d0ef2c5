// Stand-in for Minecraft's ordered (already laid out) text: one wrapped line as plain text (OPKONTOR test host; not the real game).
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String text();
}
