/*
 * An AuthContext, listing and bid block ids and an int star count; no range is checked here.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Bewertung eines abgeschlossenen Deals. */
@Environment(EnvType.CLIENT)
public class TradeRatingRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    public int stars;
}
