// Stand-in for Minecraft's render tick counter (OPKONTOR test host; not the real game).
package net.minecraft;

public interface class_9779 {
}
