/*
 * An AuthContext, listing and bid ids, an item count defaulting to 0 and a route defaulting to
 * MANUAL.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class HandoverGoodsRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    public int count;
    public String route = "MANUAL";
}
