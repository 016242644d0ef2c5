/*
 * An AuthContext, listing and bid ids and a route that defaults to SHOP_CHEST, unlike the MANUAL
 * default of the goods and payment requests.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class HandoverStartRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    public String route = "SHOP_CHEST";
}
