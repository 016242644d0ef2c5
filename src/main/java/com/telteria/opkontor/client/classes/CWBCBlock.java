/*
 * Holds one chain entry (index, block, previous and payload hashes, action type, status, canonical
 * payload JSON), and two methods turn the status string into booleans.
 */
package com.telteria.opkontor.client.classes;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CWBCBlock {
    public long index;
    public String blockId;
    public String previousHash;
    public String blockHash;
    public String payloadHash;
    public String actionType;
    public String status;
    public String submitterPublicId;
    public String serverAddress;
    public String worldId;
    public String payloadCanonicalJson;
    public String createdAt;
    public boolean mine;
    /**
     * Transient, so Java and Gson serialization skip it; it starts null.
     */
    public transient JsonObject parsedPayload;

    /**
     * Comparing from the literal makes a null status give false instead of throwing; case is
     * ignored.
     */
    public boolean isPending() {
        return "VERIFICATION_PENDING".equalsIgnoreCase(status);
    }

    /**
     * Same null-safe, case-insensitive match; any other status makes both this and isPending
     * false.
     */
    public boolean isValidStatus() {
        return "VALID".equalsIgnoreCase(status);
    }
}
