/*
 * Holds one step of a bid's negotiation history as an immutable value: the kind of step, its
 * amount and currency, whether it is the viewer's own, whether it is still pending, and its
 * creation text.
 */
package com.telteria.opkontor.client.classes;

import java.math.BigDecimal;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Ein Schritt im Verhandlungsverlauf eines Gebots: das Gebot selbst oder ein Gegenangebot. */
@Environment(EnvType.CLIENT)
public record NegotiationStep(Kind kind, BigDecimal amount, String currency, boolean mine, boolean pending,
                              String createdAt) {

    /**
     * Each kind carries a German display label, returned by label().
     */
    @Environment(EnvType.CLIENT)
    public enum Kind {
        BID("Gebot"),
        COUNTER_OFFER("Gegenangebot");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
