// Stand-in for Minecraft's open-link confirmation; records the links asked for (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_407 {
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();

    public static void method_49623(class_437 parent, String url) { OPENED.add(url); }
}
