/*
 * Checks how OpkontorStateStore.merge turns a chain of CWBCBlock entries into listings. Price
 * updates and deletes apply only after their listing, in chain order. Unvalidated foreign listings
 * are left out. Accepted listings drop after several days unless a handover runs, and hidden
 * listings follow OpkontorHiddenListings. Block ids count from b1 in the order add() is called, as
 * the trailing comments track, and listings come back newest first.
 */
package com.telteria.opkontor.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.ListingView;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the store derives the market's listings from the chain (outside the development environment). */
class OpkontorStateStoreListingsTest {
    /**
     * Computed once at class load; OLD, eight days earlier, is old enough to drop an accepted
     * listing without a handover.
     */
    private static final String NOW = Instant.now().toString();
    private static final String OLD = Instant.now().minus(8, ChronoUnit.DAYS).toString();
    private final List<CWBCBlock> chain = new ArrayList<>();

    @BeforeAll
    static void gameDir() throws Exception {
        // Sets a fresh game directory once for the class, before any store is built.
        System.setProperty("fabric.gameDir", Files.createTempDirectory("opkontor-state").toString());
    }

    private void add(String type, String status, boolean mine, String createdAt, String payload) {
        CWBCBlock block = new CWBCBlock();
        block.index = chain.size() + 1;
        block.blockId = "b" + block.index;
        block.actionType = type;
        block.status = status;
        block.mine = mine;
        block.createdAt = createdAt;
        block.submitterPublicId = mine ? "me" : "other";
        block.payloadCanonicalJson = payload;
        chain.add(block);
    }

    private void create(String type, String status, boolean mine, String extra) {
        // Every listing is three diamonds in category RESSOURCEN, and extra appends further
        // payload fields.
        add("LISTING_CREATE", status, mine, NOW, "{\"listingType\":\"" + type + "\",\"item\":{\"itemId\":\"minecraft:diamond\","
                + "\"displayName\":\"Diamond\",\"count\":3,\"category\":\"RESSOURCEN\"}" + extra + "}");
    }

    private void on(String type, String listing, String createdAt, String extra) {
        // Every follow-up block is VALID and foreign.
        add(type, "VALID", false, createdAt, "{\"listingBlockId\":\"" + listing + "\"" + extra + "}");
    }

    private static ListingView find(List<ListingView> listings, String id) {
        return listings.stream().filter(l -> l.blockId.equals(id)).findFirst().orElse(null);
    }

    @Test
    void priceUpdatesAndDeletesApplyInChainOrder() {
        create("OFFER", "VALID", false, ",\"priceLimit\":50");          // b1
        on("LISTING_PRICE_UPDATE", "b1", NOW, ",\"priceLimit\":100");   // b2
        on("LISTING_PRICE_UPDATE", "b1", NOW, ",\"priceLimit\":200");   // b3: the later update wins
        on("LISTING_PRICE_UPDATE", "b5", NOW, ",\"priceLimit\":1");     // b4: before its listing: ignored
        create("request", "VALID", false, ",\"priceLimit\":70");         // b5
        create("OFFER", "VALID", false, "");                             // b6
        on("LISTING_PRICE_UPDATE", "b6", NOW, ",\"priceLimit\":5");     // b7
        on("LISTING_PRICE_UPDATE", "b6", NOW, "");                       // b8: no limit clears it
        on("BID_CREATE", "b9", NOW, ",\"amount\":10");                   // b9 (for a listing that never exists)
        create("OFFER", "VALID", false, "");                             // b10
        on("BID_CREATE", "b10", NOW, ",\"amount\":10,\"currency\":\"$\""); // b11
        on("LISTING_DELETE", "b10", NOW, "");                            // b12
        on("BID_CREATE", "b10", NOW, ",\"amount\":20,\"currency\":\"$\""); // b13: after the delete
        add("LISTING_DELETE", "VERIFICATION_PENDING", false, NOW, "{\"listingBlockId\":\"b1\"}"); // b14: not usable
        OpkontorStateStore store = new OpkontorStateStore();
        store.merge(chain);

        List<ListingView> listings = store.listings();
        // b10 is deleted by b12, its late bid b13 changes nothing, and the pending delete b14
        // leaves b1 in place. The rest come newest first.
        assertEquals(List.of("b6", "b5", "b1"), listings.stream().map(l -> l.blockId).toList());
        // b1 ends at 200 from its last update. b5 keeps 70 because b4 came before b5 existed.
        assertEquals(0, new BigDecimal("200").compareTo(find(listings, "b1").priceLimit));
        assertEquals(0, new BigDecimal("70").compareTo(find(listings, "b5").priceLimit));
        // The lower-case listing type is normalised to REQUEST.
        assertEquals("REQUEST", find(listings, "b5").listingType);
        // b8 carries no priceLimit, which clears b6's limit of 5.
        assertNull(find(listings, "b6").priceLimit);
        // Category lookup ignores case.
        assertEquals(3, store.listingsByCategory("ressourcen").size());
        assertTrue(store.listingsByCategory("WAFFEN").isEmpty());
    }

    @Test
    void pendingHiddenAndExpiredListings() {
        create("OFFER", "VERIFICATION_PENDING", false, "");  // b1: foreign, unvalidated
        create("OFFER", "VERIFICATION_PENDING", true, "");   // b2: own, unvalidated
        create("OFFER", "VERIFICATION_PENDING", false, "");  // b3: validated by a marker
        add("BLOCK_VALIDATED", "VALID", false, NOW, "{\"validatedBlockId\":\"b3\"}"); // b4
        create("OFFER", "VALID", false, "");                 // b5: accepted 8 days ago
        on("SALE_ACCEPT", "b5", OLD, ",\"bidBlockId\":\"x\",\"amount\":9");              // b6
        create("OFFER", "VALID", false, "");                 // b7: accepted 8 days ago, handover running
        on("SALE_ACCEPT", "b7", OLD, ",\"bidBlockId\":\"y\",\"amount\":9");              // b8
        on("HANDOVER_START", "b7", OLD, ",\"bidBlockId\":\"y\",\"route\":\"DIRECT\""); // b9
        create("OFFER", "VALID", false, "");                 // b10: accepted now
        on("SALE_ACCEPT", "b10", NOW, ",\"bidBlockId\":\"z\",\"amount\":9");             // b11
        create("OFFER", "VALID", false, "");                 // b12: hidden locally
        OpkontorStateStore store = new OpkontorStateStore();
        store.merge(chain);

        List<ListingView> listings = store.listings();
        // b1 is left out as foreign and unvalidated. b5 is left out because it was accepted eight
        // days ago with no handover. b7 stays because its handover started.
        assertEquals(List.of("b12", "b10", "b7", "b3", "b2"), listings.stream().map(l -> l.blockId).toList());
        // The own unvalidated b2 is shown but flagged pending; b3 counts as validated through the
        // BLOCK_VALIDATED marker b4.
        assertTrue(find(listings, "b2").pending);
        assertFalse(find(listings, "b3").pending);
        assertTrue(find(listings, "b10").accepted);

        // Hiding takes effect only after refreshHiddenListings, and with show-hidden on, the
        // listing comes back.
        OpkontorHiddenListings.hide("b12");
        store.refreshHiddenListings();
        assertNull(find(store.listings(), "b12"));
        OpkontorHiddenListings.setShowHidden(true);
        store.refreshHiddenListings();
        assertTrue(find(store.listings(), "b12") != null);
    }
}
