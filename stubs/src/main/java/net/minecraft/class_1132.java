// Stand-in for Minecraft's integrated (singleplayer) server (OPKONTOR test host; not the real game).
package net.minecraft;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_1132 {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final PlayerManager players = new PlayerManager();
    public class_5455 registries = new class_5455();
    public boolean lanOpen, onlineMode = true;
    public int port = -1;
    private ServerSocket lan; // the LAN port, held while the world is open

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the server work queued so far (a driver calls this each tick). */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
    }

    public PlayerManager method_3760() { return players; }
    public class_5455 method_30611() { return registries; }
    public boolean method_3860() { return lanOpen; }
    public int method_3756() { return port; }
    public void method_3864(boolean online) { onlineMode = online; }

    public boolean method_3763(class_1934 mode, boolean cheats, int port) {
        try {
            lan = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException taken) {
            return false;
        }
        this.port = port;
        return lanOpen = true;
    }

    public static class PlayerManager {
        public final Map<UUID, class_3222> byId = new ConcurrentHashMap<>();

        public class_3222 method_14602(UUID id) { return byId.get(id); }
    }
}
