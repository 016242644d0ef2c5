/*
 * Listing and bid ids, seller and buyer names, and an online flag for each; none has a default.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TradeReveal {
    public String listingBlockId;
    public String bidBlockId;
    public String sellerName;
    public String buyerName;
    public boolean sellerOnline;
    public boolean buyerOnline;
}
