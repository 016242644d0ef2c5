/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes and returns it as lowercase hexadecimal,
 * which is 64 characters for the 32 digest bytes.
 */
package com.telteria.opkontor.client.cwbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** SHA-256 der UTF-8-Bytes als kleingeschriebener Hex-Text, wie ihn die Kette verwendet. */
@Environment(EnvType.CLIENT)
public final class Hashing {
    private Hashing() {
    }

    public static String sha256(String value) {
        try {
            // A null value fails here with a NullPointerException, because getBytes is called on
            // it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException("SHA-256 nicht verfuegbar", exception);
        }
    }
}
