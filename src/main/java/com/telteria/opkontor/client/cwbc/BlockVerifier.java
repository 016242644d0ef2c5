/*
 * Recomputes SHA-256 hashes of chain blocks on the client and checks them against the values
 * stored in each block. computeBlockHash joins nine header fields with newlines and hashes the
 * result. verifyStandalone combines this with a payload-hash check for a single block. verify also
 * requires consecutive indices and previous-hash links, starting from a known local head. The
 * result is a VerificationResult with either the new head index and hash or the first failure
 * message.
 */
package com.telteria.opkontor.client.cwbc;

import com.telteria.opkontor.client.classes.CWBCBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Prueft CWBC-Bloecke, indem Payload-Hash und Block-Hash clientseitig nachgerechnet werden.
 */
@Environment(EnvType.CLIENT)
public final class BlockVerifier {
    /**
     * The previousHash expected for the block that follows an empty local chain; it is also the
     * lastHash of every failed result.
     */
    public static final String GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000";

    private BlockVerifier() {
    }

    public static String computeBlockHash(CWBCBlock block) {
        return computeBlockHash(block.index, block.blockId, block.previousHash, block.actionType,
            block.submitterPublicId, block.serverAddress, block.worldId, block.payloadHash, block.createdAt);
    }

    public static String computeBlockHash(
        long index, String blockId, String previousHash, String actionType,
        String submitterPublicId, String serverAddress, String worldId, String payloadHash, String createdAt) {
        // Field order and the newline separators are part of the hash input, so reordering or
        // dropping a field changes every hash. Null and "" hash alike. Example: index 5 with all
        // strings null hashes "5" followed by eight newlines.
        String material = index + "\n"
            + nullToEmpty(blockId) + "\n"
            + nullToEmpty(previousHash) + "\n"
            + nullToEmpty(actionType) + "\n"
            + nullToEmpty(submitterPublicId) + "\n"
            + nullToEmpty(serverAddress) + "\n"
            + nullToEmpty(worldId) + "\n"
            + nullToEmpty(payloadHash) + "\n"
            + nullToEmpty(createdAt);
        return Hashing.sha256(material);
    }

    /** Selbstprüfung eines einzelnen Blocks: Payload-Hash aus dem kanonischen JSON
     *  nachgerechnet und der Block-Hash neu gebaut, ohne Bezug zur Position in der Kette. */
    public static boolean verifyStandalone(CWBCBlock block) {
        if (block == null) {
            return false;
        }
        // Null canonical JSON is hashed as an empty string. All comparisons ignore case, so
        // upper-case and lower-case hex digests both match.
        String payloadHash = Hashing.sha256(nullToEmpty(block.payloadCanonicalJson));
        if (!payloadHash.equalsIgnoreCase(block.payloadHash)) {
            return false;
        }
        return computeBlockHash(block).equalsIgnoreCase(block.blockHash);
    }

    /**
     * Prueft eine Blockkette gegen den lokalen Kopf. Jeder angehangte
     * Block muss den Index direkt anhaengen, sein Payload-Hash stimmen, sein
     * Previous-Hash auf den Vorgaenger zeigen und sein Block-Hash neu gerechnet passen.
     * Ist die Liste leer oder null, wird der lokale Kopf unveraendert bestaetigt.
     */
    public static VerificationResult verify(List<CWBCBlock> blocks, long localLastIndex, String localLastHash) {
        if (blocks == null || blocks.isEmpty()) {
            return VerificationResult.ok(localLastIndex, localLastHash);
        }
        List<CWBCBlock> ordered = new ArrayList<>(blocks);
        // Sorting a copy accepts blocks in any order and leaves the caller's list unchanged. A
        // duplicated index fails the index check at its second copy.
        ordered.sort(Comparator.comparingLong(block -> block.index));
        // A local head at index 0 or below counts as an empty chain, so localLastHash is ignored
        // and the genesis hash is expected instead.
        String expectedPrevious = localLastIndex <= 0 ? GENESIS_HASH : localLastHash;
        long expectedIndex = localLastIndex + 1;
        for (CWBCBlock block : ordered) {
            // Example: with local head 10 and blocks 11 and 13, block 11 passes and 13 fails with
            // a jump from 11 to 13.
            if (block.index != expectedIndex) {
                return VerificationResult.fail("Blockchain-Index springt von " + (expectedIndex - 1) + " auf " + block.index + ".");
            }
            String payloadHash = Hashing.sha256(nullToEmpty(block.payloadCanonicalJson));
            if (!payloadHash.equalsIgnoreCase(block.payloadHash)) {
                return VerificationResult.fail("Payload-Hash ung\u00fcltig bei Block " + block.index + ".");
            }
            if (!expectedPrevious.equalsIgnoreCase(block.previousHash)) {
                return VerificationResult.fail("Previous-Hash ung\u00fcltig bei Block " + block.index + ".");
            }
            String hash = computeBlockHash(block);
            if (!hash.equalsIgnoreCase(block.blockHash)) {
                return VerificationResult.fail("Block-Hash ung\u00fcltig bei Block " + block.index + ".");
            }
            // The stored blockHash, just shown to match the recomputed hash apart from case,
            // becomes the link the next block must reference.
            expectedPrevious = block.blockHash;
            expectedIndex++;
        }
        // After the loop expectedIndex is one past the last block, so blocks 11 and 12 on top of
        // head 10 yield head 12.
        return VerificationResult.ok(expectedIndex - 1, expectedPrevious);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    @Environment(EnvType.CLIENT)
    public static final class VerificationResult {
        public final boolean ok;
        public final String message;
        public final long lastIndex;
        public final String lastHash;

        private VerificationResult(boolean ok, String message, long lastIndex, String lastHash) {
            this.ok = ok;
            this.message = message;
            this.lastIndex = lastIndex;
            this.lastHash = lastHash;
        }

        public static VerificationResult ok(long lastIndex, String lastHash) {
            return new VerificationResult(true, "ok", lastIndex, lastHash);
        }

        public static VerificationResult fail(String message) {
            return new VerificationResult(false, message, 0, GENESIS_HASH);
        }
    }
}
