/*
 * An AuthContext plus a single listing block id; both fields start null.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DeleteListingRequest {
    public AuthContext auth;
    public String listingBlockId;
}
