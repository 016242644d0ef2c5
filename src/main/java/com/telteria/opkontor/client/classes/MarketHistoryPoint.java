/*
 * One timestamped sample of average, minimum and maximum price; these are boxed Doubles, so a
 * missing value stays null.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MarketHistoryPoint {
    public String timestamp;
    public Double avgPrice;
    public Double minPrice;
    public Double maxPrice;
}
