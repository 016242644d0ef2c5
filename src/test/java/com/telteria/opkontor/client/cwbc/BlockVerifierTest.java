/*
 * Builds hash-linked blocks with the verifier's own hash function and checks verify in two modes:
 * from the genesis hash (start index 0, no previous hash) and as a delta continuing from a known
 * index and hash. A passing run reports the last index and hash. A failing run names the first
 * broken block and keeps the start index as lastIndex.
 */
package com.telteria.opkontor.client.cwbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.CWBCBlock;

import java.util.List;

import org.junit.jupiter.api.Test;

class BlockVerifierTest {
    /**
     * blockHash is computed last because it covers the other fields; editing a field afterwards,
     * as the failure test does, leaves the stored hashes stale.
     */
    private static CWBCBlock block(long index, String previousHash, String payload) {
        CWBCBlock block = new CWBCBlock();
        block.index = index;
        block.blockId = "b-" + index;
        block.previousHash = previousHash;
        block.actionType = "LISTING_CREATE";
        block.submitterPublicId = "p1";
        block.serverAddress = "play.opsucht.net";
        block.worldId = "minecraft:overworld";
        block.payloadCanonicalJson = payload;
        block.payloadHash = Hashing.sha256(payload);
        block.createdAt = "2026-01-01T00:00:00Z";
        block.blockHash = BlockVerifier.computeBlockHash(block);
        return block;
    }

    @Test
    void goodChainFromGenesisAndAsDelta() {
        CWBCBlock first = block(1, BlockVerifier.GENESIS_HASH, "{\"a\":1}");
        // Upper-cased yet still accepted, so the previous-hash comparison ignores hex letter case.
        CWBCBlock second = block(2, first.blockHash.toUpperCase(), "{\"a\":2}");
        // Blocks are passed in reverse order and still verify.
        BlockVerifier.VerificationResult result = BlockVerifier.verify(List.of(second, first), 0, null);
        assertTrue(result.ok, result.message);
        assertEquals(2, result.lastIndex);
        assertEquals(second.blockHash, result.lastHash);
        assertTrue(BlockVerifier.verify(List.of(second), 1, first.blockHash).ok);
        // An empty delta passes and echoes the start index.
        assertEquals(1, BlockVerifier.verify(List.of(), 1, first.blockHash).lastIndex);
        assertTrue(BlockVerifier.verifyStandalone(second));
    }

    @Test
    void brokenChainsFail() {
        CWBCBlock first = block(1, BlockVerifier.GENESIS_HASH, "{\"a\":1}");
        CWBCBlock second = block(2, first.blockHash, "{\"a\":2}");
        CWBCBlock third = block(3, second.blockHash, "{\"a\":3}");

        // The index gap is reported, although block 3's previous hash would not match block 1
        // either.
        assertEquals("Blockchain-Index springt von 1 auf 3.", BlockVerifier.verify(List.of(first, third), 0, null).message);
        assertEquals("Previous-Hash ungültig bei Block 1.",
                BlockVerifier.verify(List.of(block(1, second.blockHash, "{}")), 0, null).message);
        assertEquals("Previous-Hash ungültig bei Block 2.", BlockVerifier.verify(List.of(second), 1, third.blockHash).message);

        // Block 1 still passes, yet lastIndex below stays 0, not 1.
        second.payloadCanonicalJson = "{\"a\":9}";
        BlockVerifier.VerificationResult tampered = BlockVerifier.verify(List.of(first, second), 0, null);
        assertEquals("Payload-Hash ungültig bei Block 2.", tampered.message);
        assertEquals(0, tampered.lastIndex);
        assertFalse(BlockVerifier.verifyStandalone(second));

        // createdAt feeds the block hash but not the payload hash, so only the block-hash check
        // trips.
        first.createdAt = "2026-01-02T00:00:00Z";
        assertEquals("Block-Hash ungültig bei Block 1.", BlockVerifier.verify(List.of(first), 0, null).message);
    }
}
