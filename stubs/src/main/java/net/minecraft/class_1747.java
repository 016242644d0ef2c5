// Stand-in for Minecraft's block item (an item that places a block) (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_1747 extends class_1792 {
    public class_1747(int maxCount) { super(maxCount); }
}
