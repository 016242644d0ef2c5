/*
 * Two maps of MarketReferencePrice keyed by string, each with its own count, plus ok, enabled,
 * update time and version fields.
 */
package com.telteria.opkontor.client.classes;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MarketReferencePricesResponse {
    public boolean ok;
    public boolean enabled;
    public String updatedAt;
    public String version;
    public int count;
    /**
     * Neither map has a default, so both can be null.
     */
    public Map<String, MarketReferencePrice> prices;
    /** Shopitem-Referenz-Preise. */
    public int shopCount;
    public Map<String, MarketReferencePrice> shopPrices;
}
