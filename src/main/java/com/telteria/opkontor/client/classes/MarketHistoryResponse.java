/*
 * Enabled flag, material and period, summary average, min and max prices as nullable Doubles, and
 * a list of MarketHistoryPoint samples.
 */
package com.telteria.opkontor.client.classes;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MarketHistoryResponse {
    public boolean ok;
    public boolean enabled;
    public String material;
    public String period;
    public Double avgPrice;
    public Double minPrice;
    public Double maxPrice;
    /**
     * No default, so null when absent, unlike the lists in SyncResponse.
     */
    public List<MarketHistoryPoint> points;
}
