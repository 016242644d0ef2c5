// Stand-in for Minecraft's server-side player; items it drops are kept in `dropped` (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3222 {
    public final List<class_1799> dropped = new CopyOnWriteArrayList<>();
    public class_1661 inventory;

    /** Pass the client player's inventory to share one inventory in singleplayer. */
    public class_3222(class_1661 inventory) { this.inventory = inventory; }

    public class_1661 method_31548() { return inventory; }

    public void method_7328(class_1799 stack, boolean retainOwnership) { dropped.add(stack); }
}
