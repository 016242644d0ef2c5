package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Abgeschlossener Deal, den der Viewer noch bewerten muss. */
@Environment(EnvType.CLIENT)
public class PendingRating {
    /**
     * Holds the same two ids as TradeRatingRequest; the names default to empty.
     */
    public String listingBlockId;
    public String bidBlockId;
    public String counterpartyName = "";
    public String itemName = "";
}
