/*
 * Ok flag and message, a CWBCBlock, seller and buyer names and UUID strings, and the listing and
 * bid block ids; every reference field starts null.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TradeRevealResponse {
    public boolean ok;
    public String message;
    public CWBCBlock block;
    public String sellerName;
    public String sellerUuid;
    public String buyerName;
    public String buyerUuid;
    public String listingBlockId;
    public String bidBlockId;
}
