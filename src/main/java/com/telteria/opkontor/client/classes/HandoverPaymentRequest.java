/*
 * An AuthContext, listing and bid ids, amount and fee as BigDecimal, a route defaulting to MANUAL
 * and a currency defaulting to $.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class HandoverPaymentRequest {
    public AuthContext auth;
    public String listingBlockId;
    public String bidBlockId;
    /**
     * Amount and fee both start null, so callers must set or null-check them.
     */
    public BigDecimal amount;
    public BigDecimal fee;
    public String route = "MANUAL";
    public String currency = "$";
}
