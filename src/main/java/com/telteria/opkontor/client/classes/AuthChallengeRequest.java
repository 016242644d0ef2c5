/*
 * Five string fields naming player, server address, world and mod version; all start null and
 * there is no logic.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AuthChallengeRequest {
    public String playerUuid;
    public String playerName;
    public String serverAddress;
    public String worldId;
    public String modVersion;
}
