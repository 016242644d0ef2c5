/*
 * An AuthContext, an ItemPayload and a listing type that defaults to OFFER, plus a price limit.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CreateListingRequest {
    public AuthContext auth;
    public ItemPayload item;
    public String listingType = "OFFER";
    /**
     * No default, so null unless set.
     */
    public BigDecimal priceLimit;
}
