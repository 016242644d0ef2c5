/*
 * An AuthContext, listing and bid block ids, plus a counter amount and currency.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CounterOfferRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    /**
     * Starts null, unlike currency, which defaults to $.
     */
    public BigDecimal amount;
    public String currency = "$";
}
