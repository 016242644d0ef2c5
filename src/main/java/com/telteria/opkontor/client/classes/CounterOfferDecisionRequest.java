/*
 * Names one counter-offer by its listing, bid and counter-offer block ids, with an AuthContext; it
 * carries no decision value itself.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CounterOfferDecisionRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    public String counterOfferBlockId;
}
