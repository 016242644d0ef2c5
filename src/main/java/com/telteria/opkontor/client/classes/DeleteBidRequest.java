/*
 * An AuthContext with the listing and bid block ids that name one bid.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DeleteBidRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
}
