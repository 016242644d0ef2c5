// Stand-in for Minecraft's client world; a driver fills `players` (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    public final List<class_742> players = new CopyOnWriteArrayList<>();
    public class_5455 registries = new class_5455();
    public class_5321<class_638> dimension = new class_5321<>(class_2960.method_60656("dimension"), class_2960.method_60656("overworld"));

    public List<class_742> method_18456() { return players; }
    public class_5455 method_30349() { return registries; }
    public class_5321<class_638> method_27983() { return dimension; }
}
