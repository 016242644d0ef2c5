// Stand-in for Minecraft's command registry access handle (OPKONTOR test host; not the real game).
package net.minecraft;

public interface class_7157 {
}
