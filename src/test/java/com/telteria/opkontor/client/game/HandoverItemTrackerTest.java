package com.telteria.opkontor.client.game;

import static com.telteria.opkontor.client.game.HandoverItemTracker.Presence.AWAY;
import static com.telteria.opkontor.client.game.HandoverItemTracker.Presence.NEARBY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HandoverItemTrackerTest {
    @Test
    void sellerMovementCountsOnTheNextLookAndReportsWhenDueOrCovered() {
        HandoverItemTracker seller = new HandoverItemTracker(false);
        seller.observe(() -> 64, NEARBY, 1_000);            // baseline only
        seller.observe(() -> 40, NEARBY, 2_000);            // 24 gone, not yet counted
        seller.observe(() -> 50, NEARBY, 3_000);            // taken over; a gain does not count for the seller
        assertEquals(24, seller.moved());
        assertEquals(0, seller.pendingReport(30, 3_000));   // part of the rest: wait for quiet
        assertEquals(24, seller.pendingReport(30, 32_000));
        assertEquals(24, seller.pendingReport(24, 3_000));  // covers the rest: at once
        seller.markReported(24, 3_000);
        assertEquals(0, seller.pendingReport(24, 40_000));
        seller.reconcile(10, 3_000 + HandoverItemTracker.RETRY_MILLIS);   // lost: report again
        assertEquals(14, seller.pendingReport(14, 200_000));
        seller.reconcile(30, 200_000);                       // server knows more: nothing left
        assertEquals(0, seller.pendingReport(30, 300_000));
    }

    @Test
    void countsOnlyWhilePartnerWasNearAndNotAmbiguous() {
        HandoverItemTracker buyer = new HandoverItemTracker(true);
        buyer.observe(() -> 0, AWAY, 1_000);
        buyer.observe(() -> 5, AWAY, 2_000);
        assertEquals(0, buyer.moved());                      // never near: nothing counts
        buyer.observe(() -> 5, NEARBY, 3_000);
        buyer.observe(() -> 7, AWAY, 13_000);                // within the grace
        buyer.observe(() -> 7, AWAY, 13_001);                // grace over: pending gain dropped
        buyer.observe(() -> 9, NEARBY, 14_000);              // new baseline
        assertEquals(0, buyer.moved());
        buyer.observe(() -> 12, NEARBY, 15_000);
        buyer.setAmbiguous(true, 16_000);                    // forgets the unconfirmed gain
        buyer.setAmbiguous(false, 16_000);
        buyer.observe(() -> 12, NEARBY, 17_000);
        buyer.observe(() -> 13, NEARBY, 18_000);
        buyer.observe(() -> 13, NEARBY, 19_000);
        assertEquals(1, buyer.moved());
    }
}
