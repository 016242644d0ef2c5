// Stand-in for Minecraft's client-side player entity (OPKONTOR test host; not the real game).
package net.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_742 {
    public final GameProfile profile;
    public double x, y, z;

    public class_742(GameProfile profile) { this.profile = profile; }

    public UUID method_5667() { return profile.id(); }

    public double method_5858(class_742 o) {
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }
}
