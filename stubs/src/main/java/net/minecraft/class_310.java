// Stand-in for Minecraft's client singleton; a driver sets its fields and calls runTasks() each tick (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final Keyboard field_1774 = new Keyboard();
    public final Mouse field_1729 = new Mouse();
    public final class_1041 window = new class_1041();
    public Session session = new Session("Player", new UUID(0, 1), "");
    public class_642 server;
    public class_634 connection;
    public class_1132 integratedServer;

    public static class_310 method_1551() { return INSTANCE; }

    public class_1041 method_22683() { return window; }
    public Session method_1548() { return session; }
    public class_642 method_1558() { return server; }
    public class_634 method_1562() { return connection; }
    public class_1132 method_1576() { return integratedServer; }

    /**
     * Null only clears the screen here; Minecraft instead opens the title screen when no world is
     * loaded, or the death screen when the player is dead.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /**
     * Always queued here, while Minecraft runs the task at once when called on its own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the work queued so far; work queued while running waits for the next call. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }

    public record Session(String method_1676, UUID method_44717, String method_1674) {
    }

    public static class Keyboard {
        public String clipboard = "";

        public void method_1455(String text) { clipboard = text; }
    }

    public static class Mouse {
        public double x, y;

        public double method_1603() { return x; }
        public double method_1604() { return y; }
    }
}
