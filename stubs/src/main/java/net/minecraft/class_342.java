// Stand-in for Minecraft's text field widget with plain text editing (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends Widget {
    private final class_327 tr;
    public final class_2561 message;
    private String text = "";
    private static final int maxLength = 32;
    private int cursor, selectionEnd;
    private class_2561 placeholder;
    private Consumer<String> listener;

    public class_342(class_327 tr, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height);
        this.tr = tr;
        this.message = message;
    }

    public String method_1882() { return text; }

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = selectionEnd = text.length();
        if (listener != null) listener.accept(text);
    }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }
    public int method_1881() { return cursor; }
    public void method_1875(int pos) { cursor = Math.clamp(pos, 0, text.length()); }
    public void method_1884(int pos) { selectionEnd = Math.clamp(pos, 0, text.length()); }
    /**
     * Ignored in this stub; Minecraft's field uses it to turn its background and border on or off.
     */
    public void method_1872(boolean draws) { }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    private void edit(String value, int newCursor) {
        text = value;
        cursor = selectionEnd = newCursor;
        if (listener != null) listener.accept(text);
    }

    @Override
    public boolean charTyped(char c) {
        if (!method_25370() || !field_22763 || c < ' ' || c == 127 || text.length() >= maxLength) return false;
        // Inserts at the cursor and leaves any selection in place, whereas Minecraft's field
        // replaces the selected text.
        edit(text.substring(0, cursor) + c + text.substring(cursor), cursor + 1);
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (!method_25370() || !field_22763) return false;
        // Only deletion and cursor keys are handled; Minecraft's field also has select-all, copy,
        // cut and paste shortcuts.
        switch (key.comp_4795()) {
            case 259 -> { if (cursor > 0) edit(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1); }
            case 261 -> { if (cursor < text.length()) edit(text.substring(0, cursor) + text.substring(cursor + 1), cursor); }
            case 262 -> method_1875(cursor + 1);
            case 263 -> method_1875(cursor - 1);
            case 268 -> method_1875(0);
            case 269 -> method_1875(text.length());
            default -> { return false; }
        }
        selectionEnd = cursor;
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        if (text.isEmpty() && !method_25370() && placeholder != null) {
            context.method_25303(tr, placeholder.getString(), x + 4, y + (height - 8) / 2, 0xFF707070);
        } else {
            context.method_25303(tr, text + (method_25370() ? "_" : ""), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        }
    }
}
