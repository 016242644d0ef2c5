/*
 * Holds one listing as the viewer sees it: type, block id and index, item, price limit, owner,
 * viewer and state flags, accepted-bid details, names, an optional HandoverView and its bids.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ListingView {
    public String listingType = "OFFER";
    public String blockId;
    public long index;
    public String createdAt;
    public ItemPayload item;
    public BigDecimal priceLimit;
    public String ownerPublicId;
    public boolean mine;
    public boolean pending;
    public boolean valid;
    public boolean hasMyBid;
    public boolean accepted;
    public String acceptedBidBlockId;
    public String acceptedAt;
    public String sellerName;
    public String buyerName;
    public boolean acceptedBidMine;
    public boolean deleted;
    public boolean counterpartyOnline;
    /**
     * Null unless set, so readers must check it before calling paymentSettled or goodsSettled.
     */
    public HandoverView handover;
    public int hiddenBidCount;
    /**
     * Final and created empty; bids are added to this list, and the reference itself stays the
     * same.
     */
    public final List<BidOffer> bids = new ArrayList<>();
}
