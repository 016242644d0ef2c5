// Stand-in for Minecraft's GUI widget/element base (OPKONTOR test host; not the real game).
package net.minecraft;

public abstract class Widget {
    protected int x, y, width, height;
    public boolean field_22763 = true, field_22764 = true;
    private boolean focused;

    protected Widget(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public void method_25358(int width) { this.width = width; }
    public void method_25365(boolean focused) { this.focused = focused; }
    public boolean method_25370() { return focused; }

    public boolean isMouseOver(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /**
     * Accepts any mouse button and plays no click sound, unlike Minecraft's widget, which checks
     * the button and then runs its click handler.
     */
    public boolean method_25402(class_11909 click, boolean doubled) { return field_22763 && isMouseOver(click.comp_4798(), click.comp_4799()); }
    public boolean method_25404(class_11908 key) { return false; }
    public boolean charTyped(char c) { return false; }

    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
