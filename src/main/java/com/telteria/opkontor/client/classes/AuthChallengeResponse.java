/*
 * Result holder with an ok flag and message, challenge and server ids, a downtime flag and an
 * expiry count.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AuthChallengeResponse {
    public boolean ok;
    public String message;
    public String challengeId;
    public String serverId;
    public boolean mojangDowntime;
    public long expiresInSeconds;
}
