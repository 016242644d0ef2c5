package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Handover-Zustand eines Deals. */
@Environment(EnvType.CLIENT)
public class HandoverView {
    public String route = "";
    public boolean started;
    public BigDecimal agreedAmount;
    public int agreedCount;
    public BigDecimal paid = BigDecimal.ZERO;
    public int goodsSent;
    public int goodsReceived;
    public boolean complete;
    public boolean disputed;
    public boolean disputedByMe;
    public String lastActivityAt;
    /** Hat der aktuelle Viewer die Gegenseite schon bewertet? */
    public boolean ratedByMe;
    /** Hat die Gegenseite den Viewer schon bewertet? */
    public boolean ratedByCounterparty;
    /** Abgegebene Sterne des Viewers, sonst 0. */
    public int myStars;

    /** Zahlung gilt als ausreichend, wenn der Gesamt-Eingang den vereinbarten Betrag deckt. */
    public boolean paymentSettled() {
        // compareTo ignores scale, so paid 10.00 against agreed 10 settles, as does overpaying; a
        // null agreedAmount gives false, and a null paid throws.
        return agreedAmount != null && paid.compareTo(agreedAmount) >= 0;
    }

    /** Liefermenge gilt als erhalten, wenn alles einquittiert wurde. */
    public boolean goodsSettled() {
        // With agreedCount 0 this never settles.
        return agreedCount > 0 && goodsReceived >= agreedCount;
    }

    public boolean deliveryUnconfirmed() {
        // True when sent exceeds received, e.g. 5 sent and 3 received.
        return goodsSent > goodsReceived;
    }
}
