/*
 * Holds AuthChallengeRequest's five fields plus challengeId, serverId and clientJoinFailed; the
 * request classes here embed it as their auth field.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AuthContext {
    public String playerUuid;
    public String playerName;
    public String serverAddress;
    public String worldId;
    public String challengeId;
    public String serverId;
    public boolean clientJoinFailed;
    public String modVersion;
}
