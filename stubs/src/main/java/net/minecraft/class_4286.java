// Stand-in for Minecraft's checkbox widget; a click toggles it and calls its callback (OPKONTOR test host; not the real game).
package net.minecraft;

public class class_4286 extends Widget {
    private final class_2561 label;
    private final class_327 tr;
    private final Callback callback;
    public boolean checked;

    private class_4286(Builder b) {
        super(b.x, b.y, Math.min(b.maxWidth, 21 + b.tr.method_27525(b.label)), 17);
        label = b.label;
        tr = b.tr;
        callback = b.callback;
        checked = b.checked;
    }

    public static Builder method_54787(class_2561 label, class_327 tr) { return new Builder(label, tr); }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!super.method_25402(click, doubled)) return false;
        checked = !checked;
        if (callback != null) callback.onValueChange(this, checked);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the box as bracketed text, where Minecraft draws a checkbox texture beside the
        // label.
        if (field_22764) context.method_25303(tr, (checked ? "[x] " : "[ ] ") + label.getString(), x, y + 4, -1);
    }

    public interface Callback {
        void onValueChange(class_4286 checkbox, boolean checked);
    }

    public static class Builder {
        private final class_2561 label;
        private final class_327 tr;
        private int x, y, maxWidth = Integer.MAX_VALUE;
        private boolean checked;
        private Callback callback;

        Builder(class_2561 label, class_327 tr) { this.label = label; this.tr = tr; }

        public Builder method_54789(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder method_61131(int maxWidth) { this.maxWidth = maxWidth; return this; }
        public Builder method_54794(boolean checked) { this.checked = checked; return this; }
        public Builder method_54791(Callback callback) { this.callback = callback; return this; }
        public class_4286 method_54788() { return new class_4286(this); }
    }
}
