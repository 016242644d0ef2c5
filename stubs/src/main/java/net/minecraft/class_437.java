// Stand-in for Minecraft's screen: lifecycle, children, focus and input routing (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;
    public final List<Widget> children = new ArrayList<>();
    private Widget focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 title() { return field_22785; }

    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    protected <T extends Widget> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37066(Widget child) {
        children.remove(child);
        if (focused == child) method_25395(null);
    }

    protected void method_48265(Widget child) { method_25395(child); }

    public void method_25395(Widget child) {
        if (focused != null) focused.method_25365(false);
        focused = child;
        if (child != null) child.method_25365(true);
    }

    public Widget method_25399() { return focused; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (Widget child : List.copyOf(children)) child.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (Widget child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Drag, release and scroll always give false here; Minecraft's screen passes them on to its
     * children.
     */
    public boolean method_25403(class_11909 click, double dragX, double dragY) { return false; }

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /**
     * Only Escape and the focused child are handled; Minecraft's screen also moves focus with Tab
     * and the arrow keys.
     */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key);
    }

    public boolean charTyped(char c) { return focused != null && focused.charTyped(c); }

    public boolean method_25422() { return true; }

    public boolean method_25421() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {
    }
}
