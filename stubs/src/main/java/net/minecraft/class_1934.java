// Stand-in for Minecraft's game mode (OPKONTOR test host; not the real game).
package net.minecraft;

public enum class_1934 { field_9215 }
