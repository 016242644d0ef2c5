// Stand-in for Minecraft's network connection (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_2535 {
}
