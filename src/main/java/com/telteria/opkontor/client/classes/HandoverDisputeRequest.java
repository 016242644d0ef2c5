/*
 * An AuthContext, listing and bid block ids, and a reason that defaults to empty, not null.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class HandoverDisputeRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    public String reason = "";
}
