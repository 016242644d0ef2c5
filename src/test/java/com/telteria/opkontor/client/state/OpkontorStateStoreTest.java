/*
 * Replays prefixes of a hand-built chain of VALID blocks through a fresh OpkontorStateStore and
 * checks the listing views it derives. The add helper appends blocks in order. The listing helper
 * replays the first n blocks, marks public id "me" as the local player and picks one listing by
 * block id. Because each view comes from a prefix, the order of the add calls is part of what is
 * tested.
 */
package com.telteria.opkontor.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.NegotiationStep;

import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How the store derives listings, bids, counter-offers, rejects, deletes and accepted trades from the chain. */
class OpkontorStateStoreTest {
    private final List<CWBCBlock> chain = new ArrayList<>();

    private void add(String id, String type, String submitter, String payload) {
        CWBCBlock block = new CWBCBlock();
        block.index = chain.size() + 1;
        block.blockId = id;
        block.actionType = type;
        block.status = "VALID";
        block.submitterPublicId = submitter;
        block.payloadCanonicalJson = payload;
        block.createdAt = Instant.now().toString();
        chain.add(block);
    }

    private ListingView listing(int blocks, String id) {
        OpkontorStateStore store = new OpkontorStateStore();
        // A new store per call keeps views of different prefixes apart; blocks = 4 replays L1, B1,
        // B2 and C1 only.
        store.replaceAll(chain.subList(0, blocks), blocks, "h");
        store.markMineByPublicId("me");
        // Gives null when no listing with that id is derived, which the check on the deleted L3
        // relies on.
        return store.listings().stream().filter(l -> l.blockId.equals(id)).findFirst().orElse(null);
    }

    @Test
    void bidsCountersRejectsDeletesAndAcceptance() throws Exception {
        // Set before any store is created, so code reading fabric.gameDir sees a new empty temp
        // directory.
        System.setProperty("fabric.gameDir", Files.createTempDirectory("store").toString());
        String item = "\"item\":{\"itemId\":\"minecraft:diamond\",\"displayName\":\"Diamond\",\"count\":1}";
        add("L1", "LISTING_CREATE", "seller", "{" + item + ",\"listingType\":\"OFFER\",\"priceLimit\":100}");
        add("B1", "BID_CREATE", "me", "{\"listingBlockId\":\"L1\",\"amount\":96,\"currency\":\"$\"}");
        add("B2", "BID_CREATE", "other", "{\"listingBlockId\":\"L1\",\"amount\":90,\"currency\":\"$\"}");
        // C1 and R1 are the fourth and fifth blocks, the last ones replayed by listing(4, ...) and
        // listing(5, ...).
        add("C1", "COUNTER_OFFER_CREATE", "seller", "{\"listingBlockId\":\"L1\",\"bidBlockId\":\"B1\",\"amount\":150}");
        add("R1", "BID_REJECT", "me", "{\"listingBlockId\":\"L1\",\"bidBlockId\":\"B1\"}");
        add("C2", "COUNTER_OFFER_CREATE", "me", "{\"listingBlockId\":\"L1\",\"bidBlockId\":\"B1\",\"amount\":130}");
        add("L2", "LISTING_CREATE", "me", "{" + item + ",\"listingType\":\"REQUEST\"}");
        add("B3", "BID_CREATE", "other", "{\"listingBlockId\":\"L2\",\"amount\":50}");
        add("D3", "BID_DELETE", "other", "{\"listingBlockId\":\"L2\",\"bidBlockId\":\"B3\"}");
        // C3 comes after D3, so it answers a bid that is already deleted.
        add("C3", "COUNTER_OFFER_CREATE", "me", "{\"listingBlockId\":\"L2\",\"bidBlockId\":\"B3\",\"amount\":40}");
        add("L3", "LISTING_CREATE", "other", "{" + item + "}");
        add("D4", "LISTING_DELETE", "other", "{\"listingBlockId\":\"L3\"}");
        add("S1", "SALE_ACCEPT", "seller", "{\"listingBlockId\":\"L1\",\"bidBlockId\":\"B1\",\"amount\":130,"
                + "\"sellerName\":\"Verkaeufer\",\"buyerName\":\"Kaeufer\"}");

        // A counter answers the bid; the bidder's reject marks it rejected until a later counter.
        BidOffer countered = listing(4, "L1").bids.get(0);
        assertEquals("C1", countered.counterOfferBlockId);
        assertFalse(countered.counterMine);
        assertTrue(listing(5, "L1").bids.get(0).rejected);

        ListingView l1 = listing(chain.size(), "L1");
        // B2 by another user is expected only in hiddenBidCount, while the bid by "me" stays in
        // bids.
        assertEquals(1, l1.bids.size());
        assertEquals(1, l1.hiddenBidCount);
        BidOffer bid = l1.bids.get(0);
        assertFalse(bid.rejected);
        assertTrue(bid.counterMine);
        assertEquals(130, bid.counterAmount.intValue());
        // One step each for B1, C1 and C2 in chain order; R1 and S1 add no step.
        assertEquals(List.of(NegotiationStep.Kind.BID, NegotiationStep.Kind.COUNTER_OFFER, NegotiationStep.Kind.COUNTER_OFFER),
                bid.history.stream().map(NegotiationStep::kind).toList());
        assertTrue(bid.history.get(0).mine() && !bid.history.get(1).mine());
        // S1 names B1, which "me" submitted, so acceptedBidMine is expected true.
        assertTrue(l1.accepted && l1.acceptedBidMine && bid.accepted);
        assertEquals("Verkaeufer", l1.sellerName);

        // A deleted bid takes its later counter with it; a deleted listing is gone.
        ListingView l2 = listing(chain.size(), "L2");
        assertTrue(l2.mine && l2.bids.isEmpty());
        assertNull(listing(chain.size(), "L3"));
        // Added after the earlier checks: a bid by "me" on the already deleted L3.
        add("B4", "BID_CREATE", "me", "{\"listingBlockId\":\"L3\",\"amount\":5}");
        OpkontorStateStore store = new OpkontorStateStore();
        store.replaceAll(chain, chain.size(), "h");
        store.markMineByPublicId("me");
        // L1 is the only listing expected: L2 is my own listing with no bid left, and L3 is
        // deleted.
        assertEquals(List.of("L1"), store.myBids().stream().map(l -> l.blockId).toList());
    }
}
