/*
 * Buy and sell prices for one material as nullable Doubles, plus buy and sell order counts that
 * default to 0.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MarketReferencePrice {
    public String material;
    public Double buy;
    public Double sell;
    public int buyOrders;
    public int sellOrders;
}
