/*
 * Holds one bid: its amount and currency, bidder alias and public id, status flags, an optional
 * counter-offer with its own amount, currency and flags, and a history list.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class BidOffer {
    public String bidBlockId;
    public BigDecimal amount = BigDecimal.ZERO;
    public String currency = "$";
    public String bidderAlias = "Interessent";
    public String bidderPublicId;
    public String createdAt;
    public boolean mine;
    public boolean valid;
    public boolean pending;
    public boolean accepted;
    public boolean rejected;
    public String counterOfferBlockId;
    /**
     * Unlike amount, this has no default and stays null when there is no counter value, so readers
     * must null-check it before arithmetic.
     */
    public BigDecimal counterAmount;
    public String counterCurrency = "$";
    public boolean counterMine;
    public boolean counterPending;
    /**
     * Final and created empty, so the list reference stays fixed and steps are added to it.
     */
    public final List<NegotiationStep> history = new ArrayList<>();
}
