// Stand-in for Minecraft's draw context: draws nothing, records text draws in `drawn` (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public record Drawn(String text, int x, int y, int color) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public Matrix3x2fStack method_51448() { return matrices; }

    private Vector2f at(int x, int y) { return matrices.transformPosition(new Vector2f(x, y)); }

    private void record(String text, int x, int y, int color) {
        Vector2f p = at(x, y);
        int[] s = scissors.peek();
        if (s != null && (p.x < s[0] || p.y < s[1] || p.x >= s[2] || p.y >= s[3])) return;
        drawn.add(new Drawn(text, Math.round(p.x), Math.round(p.y), color));
    }

    /**
     * Paints nothing in this stub, where Minecraft fills the rectangle with the colour.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /**
     * Pushes the area unchanged; Minecraft intersects it with the enclosing scissor area, so a
     * nested area here does not narrow the outer one.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector2f a = at(x1, y1), b = at(x2, y2);
        scissors.push(new int[] {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)});
    }

    public void method_44380() { scissors.poll(); }

    public void method_25303(class_327 tr, String text, int x, int y, int color) { record(text, x, y, color); }

    public void method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) { record(text, x, y, color); }

    public void method_27535(class_327 tr, class_2561 text, int x, int y, int color) { record(text.getString(), x, y, color); }

    public void method_35720(class_327 tr, class_5481 text, int x, int y, int color) { record(class_327.plain(text), x, y, color); }

    public void method_25300(class_327 tr, String text, int cx, int y, int color) { record(text, cx - tr.method_1727(text) / 2, y, color); }

    public void method_27534(class_327 tr, class_2561 text, int cx, int y, int color) {
        record(text.getString(), cx - tr.method_27525(text) / 2, y, color);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (stack != null && !stack.method_7960()) record("[item " + stack.method_7964().getString() + "]", x, y, 0);
    }

    public void method_51431(class_327 tr, class_1799 stack, int x, int y) {
        if (stack != null && stack.method_7947() > 1) record(String.valueOf(stack.method_7947()), x + 17 - tr.method_1727(String.valueOf(stack.method_7947())), y + 9, -1);
    }
}
