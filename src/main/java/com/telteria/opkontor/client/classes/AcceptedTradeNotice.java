/*
 * Flat holder of one accepted trade's block ids, item and counterparty names, amount, currency,
 * count and seller flag.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AcceptedTradeNotice {
    public String listingBlockId;
    public String bidBlockId;
    public String itemName = "";
    public String counterpartyName = "";
    /**
     * Starts at zero rather than null, so compareTo or arithmetic works before a value is set.
     */
    public BigDecimal amount = BigDecimal.ZERO;
    public String currency = "$";
    public int count;
    public boolean iAmSeller;
}
