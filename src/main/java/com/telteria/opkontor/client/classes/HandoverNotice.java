/*
 * Flat holder of a handover's listing id, item and counterparty names, count, three state flags
 * and a reason; all string fields except the id start empty.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class HandoverNotice {
    public String listingBlockId;
    public String itemName = "";
    public String counterpartyName = "";
    public int count;
    public boolean goodsSent;
    public boolean complete;
    public boolean disputed;
    public String reason = "";
}
