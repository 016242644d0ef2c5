/*
 * Holds an AuthContext plus listing and bid block ids, and every field starts null.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AcceptBidRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
}
