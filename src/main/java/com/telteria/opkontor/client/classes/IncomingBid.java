/*
 * Holds a bid's and its listing's block ids, the item name, an amount defaulting to zero, a
 * currency defaulting to $, and a request flag.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Eingehendes Gebot auf ein eigenes Inserat. */
@Environment(EnvType.CLIENT)
public class IncomingBid {
    public String bidBlockId;
    public String listingBlockId;
    public String itemName;
    public BigDecimal amount = BigDecimal.ZERO;
    public String currency = "$";
    public boolean request;
}
