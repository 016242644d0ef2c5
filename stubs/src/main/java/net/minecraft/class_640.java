// Stand-in for Minecraft's tab list entry (OPKONTOR test host; not the real game).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_640(GameProfile method_2966) {
}
