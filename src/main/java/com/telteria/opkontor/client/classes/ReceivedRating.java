/*
 * A listing id, item and counterparty names defaulting to empty, and an int star count defaulting
 * to 0.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Eine eingegangene Bewertung. */
@Environment(EnvType.CLIENT)
public class ReceivedRating {
    public String listingBlockId;
    public String itemName = "";
    public String counterpartyName = "";
    public int stars;
}
