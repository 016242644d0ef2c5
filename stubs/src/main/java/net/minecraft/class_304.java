// Stand-in for Minecraft's key binding; a driver queues presses with press()/pressKey() (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    public final String name;
    public final int code;
    private int pending;

    /**
     * The input type and category are ignored here, unlike Minecraft's key binding, which keeps
     * both.
     */
    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.code = code;
        ALL.add(this);
    }

    public synchronized void press() { pending++; }

    public static void pressKey(int code) {
        for (class_304 k : ALL) if (k.code == code) k.press();
    }

    public synchronized boolean method_1436() {
        if (pending == 0) return false;
        pending--;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
