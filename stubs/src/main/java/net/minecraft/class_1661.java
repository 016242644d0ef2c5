// Stand-in for Minecraft's player inventory: 36 main slots (0-8 hotbar), 4 armour and 1 offhand slot (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private final class_1799[] slots = new class_1799[41];
    /** Selected hotbar slot, 0-8. */
    public int selected;

    public class_1661() { Arrays.fill(slots, class_1799.field_8037); }

    public int method_5439() { return slots.length; }

    public class_1799 method_5438(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037; }

    public void setStack(int slot, class_1799 stack) { slots[slot] = stack == null ? class_1799.field_8037 : stack; }

    public class_1799 selectedStack() { return slots[selected]; }

    /**
     * Puts the stack into the 36 main slots, topping up matching stacks first; what fits is taken
     * from the given stack. True when all of it fitted.
     */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        for (int i = 0; i < 36 && stack.count > 0; i++) {
            class_1799 s = slots[i];
            if (!s.method_7960() && class_1799.canStack(s, stack)) {
                int move = Math.min(stack.count, s.method_7914() - s.count);
                if (move > 0) { s.count += move; stack.count -= move; }
            }
        }
        for (int i = 0; i < 36 && stack.count > 0; i++) {
            if (slots[i].method_7960()) {
                class_1799 put = stack.method_7972();
                put.count = Math.min(stack.count, stack.method_7914());
                stack.count -= put.count;
                slots[i] = put;
            }
        }
        return stack.count <= 0;
    }
}
