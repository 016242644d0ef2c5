// Stand-in for Minecraft's mouse click event (OPKONTOR test host; not the real game).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int comp_4800) {
    public int method_74245() { return comp_4800; }
}
