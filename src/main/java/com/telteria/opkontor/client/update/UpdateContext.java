/*
 * Gives update sources the running Minecraft and mod versions, plus a user-agent string built from
 * the mod version.
 */
package com.telteria.opkontor.client.update;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record UpdateContext(
        String minecraftVersion,
        String modVersion
) {
    public String userAgent() {
        return "ExampleDev/OPKONTOR/" + modVersion + " (+https://opkontor.example)";
    }
}
