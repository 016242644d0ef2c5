// Stand-in for Minecraft's client play network handler; a driver fills `players` (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    public final List<class_640> players = new CopyOnWriteArrayList<>();
    public final class_2535 connection = new class_2535();

    public Collection<class_640> method_2880() { return players; }

    public class_640 method_2871(UUID id) {
        for (class_640 e : players) if (id.equals(e.method_2966().id())) return e;
        return null;
    }

    public class_2535 method_48296() { return connection; }
}
