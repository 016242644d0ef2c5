// Stand-in for Minecraft's enchantment helper (OPKONTOR test host; not the real game).
package net.minecraft;

public final class class_1890 {
    private class_1890() { }

    /** The stack's enchantments (stored ones for an enchanted book); empty when none. */
    public static class_9304 method_57532(class_1799 stack) {
        class_9304 e = stack.method_58694(type(stack));
        return e == null ? class_9304.field_49385 : e;
    }

    public static void method_57530(class_1799 stack, class_9304 enchantments) { stack.method_57379(type(stack), enchantments); }

    private static class_9331<class_9304> type(class_1799 stack) {
        return "minecraft:enchanted_book".equals(stack.method_7909().toString()) ? class_9334.field_49643 : class_9334.field_49633;
    }
}
