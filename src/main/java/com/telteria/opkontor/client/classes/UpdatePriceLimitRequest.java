/*
 * An AuthContext, a listing block id and a new price limit; the limit starts null, as in
 * CreateListingRequest.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class UpdatePriceLimitRequest {
    public AuthContext auth;
    public String listingBlockId;
    public BigDecimal priceLimit;
}
