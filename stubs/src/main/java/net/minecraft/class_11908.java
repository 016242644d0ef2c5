// Stand-in for Minecraft's key press event (OPKONTOR test host; not the real game).
package net.minecraft;

public record class_11908(int comp_4795) {
}
