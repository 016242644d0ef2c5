// Stand-in for Minecraft's local player; chat lines it receives are kept in `chat` (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final List<class_2561> chat = new CopyOnWriteArrayList<>();
    public class_1661 inventory = new class_1661();
    public boolean dead;

    public class_746(GameProfile profile) { super(profile); }

    public void method_7353(class_2561 message, boolean overlay) { chat.add(message); }

    public class_1661 method_31548() { return inventory; }

    public class_1799 method_6047() { return inventory.selectedStack(); }

    public boolean method_29504() { return dead; }
}
