/*
 * Keeps a verified chain of CWBCBlock objects between sessions as an AES-GCM encrypted JSON file
 * in the Fabric config folder. On load, the file is decrypted and verifiedCache re-checks the
 * stored gap-free tail against its recorded anchor with BlockVerifier; any failure yields an empty
 * cache with valid set to false. On save, split separates the gap-free tail from earlier blocks,
 * the result is encrypted under a fresh random IV, and the file is replaced through a temporary
 * copy. The key sits in its own file and is created by cacheKey on first use. In a development
 * environment, an older plain JSON cache is migrated once and then deleted.
 */
package com.telteria.opkontor.client.cache;

import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.cwbc.BlockVerifier;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistenter lokaler Cache der verifizierten Chain.
 * <p>
 * Speicherort: opkontor-block-cache.dat (im Minecraft-Config-Ordner).
 * <p>
 * AES-GCM mit einem lokalen Installations-Key schützt gegen triviales Editieren.
 */
@Environment(EnvType.CLIENT)
public final class CWBCCache {

    private static final Gson GSON = new GsonBuilder().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 32 key bytes select AES-256; the 12-byte IV and 128-bit tag are the usual GCM sizes.
     */
    private static final int AES_KEY_BYTES = 32;
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * A file whose version differs from this value is treated as empty in loadEncrypted.
     */
    private static final int CACHE_FORMAT_VERSION = 2;

    /**
     * Holds the standalone-checked retained blocks followed by the verified tail, while lastIndex
     * and lastHash come from the verification result.
     */
    public final List<CWBCBlock> blocks;
    public final long lastIndex;
    public final String lastHash;
    public final boolean valid;

    private CWBCCache(List<CWBCBlock> blocks, long lastIndex, String lastHash, boolean valid) {
        this.blocks = blocks;
        this.lastIndex = lastIndex;
        this.lastHash = lastHash;
        this.valid = valid;
    }

    /**
     * Lädt den Cache von der Platte.
     * Gibt einen leeren ungültigen Cache zurück wenn keine Datei existiert.
     */
    public static CWBCCache load() {
        // The encrypted file takes priority. Without it and outside development, an empty
        // encrypted file is written, so later loads take the first branch.
        Path encryptedPath = encryptedCachePath();
        if (Files.exists(encryptedPath)) return loadEncrypted(encryptedPath);

        if (isLocalDevelopment() && Files.exists(legacyCachePath())) return migrateLegacyDevelopmentCache();

        ensureEncryptedCacheExists();
        return empty();
    }

    private static CWBCCache loadEncrypted(Path path) {
        try {
            // Bad JSON, bad Base64, a wrong key or a GCM tag mismatch from an edited file all
            // throw here and end in empty().
            EncryptedCacheFile encrypted = GSON.fromJson(Files.readString(path), EncryptedCacheFile.class);
            if (encrypted == null || encrypted.version != CACHE_FORMAT_VERSION
                    || encrypted.iv == null || encrypted.ciphertext == null) {
                return empty();
            }

            byte[] plaintext = decrypt(Base64.getDecoder().decode(encrypted.iv),
                    Base64.getDecoder().decode(encrypted.ciphertext));
            CacheFile cf = GSON.fromJson(new String(plaintext, StandardCharsets.UTF_8), CacheFile.class);
            return verifiedCache(cf);
        } catch (Exception e) {
            return empty();
        }
    }

    /**
     * Speichert eine verifizierte Chain verschlüsselt auf der Platte.
     * Fehler werden still ignoriert.
     */
    public static void save(List<CWBCBlock> blocks, long lastIndex, String lastHash) {
        // All failures are swallowed, so callers cannot tell whether the cache was written.
        try {
            Path path = encryptedCachePath();
            Files.createDirectories(path.getParent());
            CacheFile cf = split(blocks);
            cf.lastIndex = lastIndex; cf.lastHash = lastHash;

            // Each save draws a new IV, because GCM must not reuse an IV under the same key.
            byte[] iv = new byte[GCM_IV_BYTES];
            RANDOM.nextBytes(iv);
            EncryptedCacheFile encrypted = new EncryptedCacheFile();
            encrypted.version = CACHE_FORMAT_VERSION;
            encrypted.iv = Base64.getEncoder().encodeToString(iv);
            encrypted.ciphertext = Base64.getEncoder().encodeToString(
                    encrypt(iv, GSON.toJson(cf).getBytes(StandardCharsets.UTF_8)));
            writeAtomically(path, GSON.toJson(encrypted));
        } catch (Exception ignored) {
        }
    }

    private static void writeAtomically(Path path, String json) throws IOException {
        // Writing to a sibling .tmp file and then moving it means an interrupted write leaves the
        // previous cache in place. If an atomic move is unsupported, a plain replacing move is
        // used instead.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The legacy file is deleted on both the success path and the failure path. If it fails
     * verification, an empty encrypted file is still guaranteed to exist.
     */
    private static CWBCCache migrateLegacyDevelopmentCache() {
        Path legacy = legacyCachePath();
        try {
            CacheFile cf = GSON.fromJson(Files.readString(legacy), CacheFile.class);
            CWBCCache verified = verifiedCache(cf);
            if (verified.valid) save(verified.blocks, verified.lastIndex, verified.lastHash);
            else ensureEncryptedCacheExists();
            Files.deleteIfExists(legacy);
            return verified;
        } catch (Exception ignored) {
            try { Files.deleteIfExists(legacy); } catch (Exception ignored2) { }
            ensureEncryptedCacheExists();
            return empty();
        }
    }

    /** Löscht den Cache. */
    public static void delete() {
        try { Files.deleteIfExists(encryptedCachePath()); } catch (Exception e) {}
    }

    private static void ensureEncryptedCacheExists() {
        if (!Files.exists(encryptedCachePath())) {
            // Seeds the file with no blocks, index 0 and the genesis hash, matching what empty()
            // reports.
            save(List.of(), 0, BlockVerifier.GENESIS_HASH);
        }
    }

    /**
     * For indices 3,4,7,8,9, the scan walks back from 9 through 8 and 7 and stops before 4 because
     * 4 is not 6. The result is anchorIndex 6 with block 7's previousHash as the anchor hash,
     * retained blocks 3,4 and tail 7,8,9. A repeated index also stops the scan.
     */
    private static CacheFile split(List<CWBCBlock> blocks) {
        CacheFile cf = new CacheFile();
        if (blocks == null || blocks.isEmpty()) { cf.blocks = List.of(); cf.retainedBlocks = List.of(); cf.anchorIndex = 0L; cf.anchorHash = BlockVerifier.GENESIS_HASH; return cf; }
        List<CWBCBlock> ordered = new ArrayList<>(blocks);
        ordered.sort(Comparator.comparingLong(block -> block.index));
        int start = ordered.size() - 1;
        while (start > 0 && ordered.get(start - 1).index == ordered.get(start).index - 1L) start--;
        CWBCBlock firstVerifiable = ordered.get(start);
        cf.anchorIndex = firstVerifiable.index - 1L;
        // A tail that starts at index 1 gives anchor 0, which maps to the genesis hash instead of
        // a stored previousHash.
        cf.anchorHash = cf.anchorIndex <= 0L ? BlockVerifier.GENESIS_HASH : firstVerifiable.previousHash;
        cf.retainedBlocks = new ArrayList<>(ordered.subList(0, start));
        cf.blocks = new ArrayList<>(ordered.subList(start, ordered.size()));
        return cf;
    }

    /**
     * A null file or a missing or blank anchor hash falls back to index 0 and the genesis hash. If
     * the tail fails verification, the whole cache is discarded.
     */
    private static CWBCCache verifiedCache(CacheFile cf) {
        List<CWBCBlock> stored = cf == null || cf.blocks == null ? List.of() : new ArrayList<>(cf.blocks);
        long anchorIndex = cf == null ? 0L : cf.anchorIndex;
        String anchorHash = cf == null || cf.anchorHash == null || cf.anchorHash.isBlank()
                ? BlockVerifier.GENESIS_HASH : cf.anchorHash;
        BlockVerifier.VerificationResult result = BlockVerifier.verify(stored, anchorIndex, anchorHash);
        if (!result.ok) return empty();
        List<CWBCBlock> blocks = new ArrayList<>();
        // Retained blocks lie before a gap and cannot be chain-checked, so each one is kept only
        // if it passes verifyStandalone. Each is placed ahead of the tail.
        if (cf != null && cf.retainedBlocks != null) for (CWBCBlock block : cf.retainedBlocks) if (BlockVerifier.verifyStandalone(block)) blocks.add(block);
        blocks.addAll(stored);
        return new CWBCCache(blocks, result.lastIndex, result.lastHash, true);
    }

    private static byte[] encrypt(byte[] iv, byte[] plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cacheKey(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(plaintext);
    }

    private static byte[] decrypt(byte[] iv, byte[] ciphertext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cacheKey(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(ciphertext);
    }


    /**
     * The key is read from its own file on every encrypt and decrypt call. If that file is
     * missing, 32 random bytes are generated and written, which makes any existing cache file
     * undecryptable, so the next load returns empty.
     */
    private static byte[] cacheKey() throws Exception {
        Path keyPath = keyPath();
        if (Files.exists(keyPath)) return Base64.getDecoder().decode(Files.readString(keyPath).trim());
        byte[] key = new byte[AES_KEY_BYTES];
        RANDOM.nextBytes(key);
        Files.createDirectories(keyPath.getParent());
        Files.writeString(keyPath, Base64.getEncoder().encodeToString(key), StandardCharsets.UTF_8);
        return key;
    }

    private static CWBCCache empty() {
        // valid false marks that no stored chain could be verified.
        return new CWBCCache(List.of(), 0, BlockVerifier.GENESIS_HASH, false);
    }

    private static boolean isLocalDevelopment() { return FabricLoader.getInstance().isDevelopmentEnvironment(); }

    private static Path encryptedCachePath() { return FabricLoader.getInstance().getConfigDir().resolve("opkontor-block-cache.dat"); }
    private static Path legacyCachePath() { return FabricLoader.getInstance().getConfigDir().resolve("opkontor-block-cache.json"); }
    private static Path keyPath() { return FabricLoader.getInstance().getConfigDir().resolve("state.dat"); }

    /**
     * Plaintext JSON layout, as encrypted inside EncryptedCacheFile.
     */
    @Environment(EnvType.CLIENT)
    private static final class CacheFile { long lastIndex; String lastHash; List<CWBCBlock> blocks; long anchorIndex; String anchorHash; List<CWBCBlock> retainedBlocks; }

    /**
     * Outer JSON on disk, with the IV and ciphertext stored as Base64 text.
     */
    @Environment(EnvType.CLIENT)
    private static final class EncryptedCacheFile { int version; String iv; String ciphertext; }
}
