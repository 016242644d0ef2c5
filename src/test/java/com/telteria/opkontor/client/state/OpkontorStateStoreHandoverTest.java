/*
 * Builds a chain of CWBCBlock steps for listing b1 and its bid b2, then checks the HandoverView
 * that OpkontorStateStore derives. The checks cover agreement, partial payment and delivery with a
 * dispute, then settlement, completion and ratings. Each handover() call builds a fresh store from
 * the whole chain, so a check sees every block added so far.
 */
package com.telteria.opkontor.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.HandoverView;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OpkontorStateStoreHandoverTest {
    /**
     * Blocks are numbered from 1 in insertion order, giving ids b1, b2 and so on.
     */
    private final List<CWBCBlock> chain = new ArrayList<>();

    private void add(String type, boolean mine, String status, String payload) {
        CWBCBlock block = new CWBCBlock();
        block.index = chain.size() + 1;
        block.blockId = "b" + block.index;
        block.actionType = type;
        block.status = status;
        block.mine = mine;
        block.createdAt = Instant.now().toString();
        block.payloadCanonicalJson = payload.replace('\'', '"');
        chain.add(block);
    }

    private void step(String type, boolean mine, String more) {
        // Every step is VALID and refers to listing b1 and bid b2.
        add(type, mine, "VALID", "{'listingBlockId':'b1','bidBlockId':'b2'" + more + "}");
    }

    private HandoverView handover() {
        OpkontorStateStore store = new OpkontorStateStore();
        // replaceAll receives the whole chain with its length as the height, and the only listing
        // is read.
        store.replaceAll(chain, chain.size(), "h");
        return store.listings().get(0).handover;
    }

    @Test
    void stepsAddUpToPaidGoodsDisputeCompletionAndRatings() throws Exception {
        // Gives the store a fresh game directory before any store exists.
        System.setProperty("fabric.gameDir", Files.createTempDirectory("opkontor-store").toString());
        add("LISTING_CREATE", true, "VALID", "{'listingType':'OFFER','item':{'itemId':'minecraft:diamond','count':10}}");
        add("BID_CREATE", false, "VALID", "{'listingBlockId':'b1','amount':100}");
        step("SALE_ACCEPT", true, ",'amount':90,'sellerName':'Spieler','buyerName':'Kaeufer'");
        HandoverView view = handover();
        // The agreed amount is SALE_ACCEPT's 90, not the bid's 100.
        assertEquals(0, new BigDecimal("90").compareTo(view.agreedAmount));
        assertFalse(view.started || view.paymentSettled() || view.goodsSettled());

        step("HANDOVER_START", true, ",'route':'SHOP_CHEST'");
        // grossAmount 40 counts for the first payment and amount 30 for the second. The
        // VERIFICATION_PENDING payment of 500 is skipped, so paid is 70 of 90.
        step("PAYMENT_CONFIRMED", true, ",'amount':38,'fee':2,'grossAmount':40");
        step("PAYMENT_CONFIRMED", true, ",'amount':30");
        add("PAYMENT_CONFIRMED", true, "VERIFICATION_PENDING", "{'listingBlockId':'b1','grossAmount':500}");
        step("GOODS_SENT", true, ",'count':6");
        step("GOODS_SENT", true, ",'count':4");
        // 6 + 4 = 10 goods sent and 9 received, so delivery stays unconfirmed, and the dispute
        // comes from the other side.
        step("GOODS_RECEIVED", false, ",'count':9");
        step("TRADE_DISPUTED", false, ",'reason':'x'");
        view = handover();
        assertEquals("SHOP_CHEST", view.route);
        assertEquals(0, new BigDecimal("70").compareTo(view.paid));
        assertEquals(10, view.goodsSent);
        assertEquals(9, view.goodsReceived);
        assertTrue(view.started && view.deliveryUnconfirmed() && view.disputed);
        assertFalse(view.paymentSettled() || view.goodsSettled() || view.disputedByMe || view.complete);

        // Gross 20 brings paid to 90 and one more received item makes 10, so payment and goods are
        // both settled.
        step("PAYMENT_CONFIRMED", true, ",'grossAmount':20");
        step("GOODS_RECEIVED", false, ",'count':1");
        step("TRADE_COMPLETE", false, "");
        // Both sides' ratings are tracked, and myStars is the own block's 4.
        step("TRADE_RATING", true, ",'stars':4");
        step("TRADE_RATING", false, ",'stars':2");
        view = handover();
        assertTrue(view.paymentSettled() && view.goodsSettled() && view.complete && !view.deliveryUnconfirmed());
        assertTrue(view.ratedByMe && view.ratedByCounterparty);
        assertEquals(4, view.myStars);
    }
}
