/*
 * An AuthContext, a listing block id, a bid amount that starts null and a currency that defaults
 * to $.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PlaceBidRequest {
    public AuthContext auth;
    public String listingBlockId;
    public BigDecimal amount;
    public String currency = "$";
}
