package com.telteria.opkontor.client.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Display-only "enchantments" shipped as plain lore lines at the top of an item, ended by a blank
 * line. They are moved out of the lore and treated as enchantments.
 *
 * <p>Detection is structural: every line before the first blank line must be short (at most
 * three words), contain a letter or digit, carry neither the {@code »} marker nor a colon and not
 * be italic. Otherwise the lore is left untouched.
 */
@Environment(EnvType.CLIENT)
public final class PseudoEnchantments {
    private static final String ENCHANTMENT_MARKER = "\u00BB";

    @Environment(EnvType.CLIENT)
    public record Split(List<String> enchantments, List<String> lore) {}

    private PseudoEnchantments() {
    }

    /** Combined enchantment + lore display view, built from both sources at once. */
    @Environment(EnvType.CLIENT)
    public record Display(List<String> enchantments, List<String> lore, List<Integer> loreIndices) {
    }

    /**
     * Combine the real enchantments with the display-only enchantment lines extracted from the
     * lore block, de-duplicated case-insensitively with the real enchantments first, and compute
     * the remaining lore. Lore lines equal to an enchantment are dropped.
     */
    public static Display merge(List<String> realEnchantments, List<String> rawLore) {
        Split split = fromLore(rawLore);
        Map<String, String> ordered = new LinkedHashMap<>();
        if (realEnchantments != null) {
            for (String line : realEnchantments) {
                addEnchantment(ordered, line);
            }
        }
        for (String line : split.enchantments()) {
            addEnchantment(ordered, line);
        }
        // The extracted block is a contiguous prefix, so the remaining lore keeps its original
        // raw positions shifted by the prefix length.
        int loreOffset = (rawLore == null ? 0 : rawLore.size()) - split.lore().size();
        // For example, with 6 raw lines and a two-line block, the offset is 3 (block plus blank
        // separator), so remaining index 0 maps to raw index 3. Without a block, the offset is 0.
        List<String> remainingLore = new ArrayList<>();
        List<Integer> remainingIndices = new ArrayList<>();
        for (int index = 0; index < split.lore().size(); index++) {
            String line = split.lore().get(index);
            // Lore equal to any real or extracted enchantment, ignoring case and formatting codes,
            // is dropped. Its index is skipped too, so loreIndices still point at raw positions.
            if (!ordered.containsKey(comparisonKey(line))) {
                remainingLore.add(line);
                remainingIndices.add(loreOffset + index);
            }
        }
        return new Display(List.copyOf(ordered.values()), List.copyOf(remainingLore),
                List.copyOf(remainingIndices));
    }

    private static void addEnchantment(Map<String, String> ordered, String raw) {
        String line = strip(raw).trim();
        if (!line.isEmpty()) {
            // The first spelling wins, so a real enchantment beats an extracted line with the same
            // key.
            ordered.putIfAbsent(comparisonKey(line), line);
        }
    }

    private static String comparisonKey(String value) {
        return strip(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Split the leading display-only enchantment block out of the given lore. Lore without a valid
     * block is returned unchanged (an empty list for {@code null}).
     */
    public static Split fromLore(List<String> lore) {
        int boundary = loreBoundary(lore);
        if (boundary < 0) {
            // Without a block, the lore list itself is returned, not a copy.
            return new Split(List.of(), lore == null ? List.of() : lore);
        }
        List<String> enchantments = new ArrayList<>();
        for (int index = 0; index < boundary; index++) {
            enchantments.add(strip(lore.get(index)).trim());
        }
        // The blank separator at the boundary goes into neither list.
        List<String> remaining = new ArrayList<>(lore.subList(boundary + 1, lore.size()));
        return new Split(enchantments, remaining);
    }

    /**
     * Return the index of the blank separator line that ends the display-only enchantment block, or
     * a negative value when no block is present.
     *
     * <p>The block is every line before the first blank line, and each of them must qualify. Lore
     * without a blank line, or starting with one, has no block.
     */
    public static int loreBoundary(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            return -1;
        }
        int blankIndex = -1;
        for (int index = 0; index < lore.size(); index++) {
            // A line holding only formatting codes counts as blank and therefore ends the block.
            if (strip(lore.get(index)).isBlank()) {
                blankIndex = index;
                break;
            }
        }
        // Block required: at least one line, terminated by a blank line.
        if (blankIndex <= 0) {
            return -1;
        }
        for (int index = 0; index < blankIndex; index++) {
            String raw = lore.get(index);
            // One disqualified line rejects the whole block, and the lore then stays untouched.
            if (!looksLikePseudoEnchant(raw, strip(raw).trim())) {
                return -1;
            }
        }
        return blankIndex;
    }

    /**
     * A line counts as a pseudo enchantment when it has no {@code »} marker and no colon, is not
     * italic, contains a letter or digit and has at most three words.
     */
    private static boolean looksLikePseudoEnchant(String raw, String clean) {
        if (clean.isBlank()) {
            return false;
        }
        // A line with the » marker or a colon disqualifies the block.
        if (clean.contains(ENCHANTMENT_MARKER) || clean.contains(":")) {
            return false;
        }
        // Italic lines are left to the description.
        if (raw.indexOf('\u00A7') >= 0
                && (raw.contains("\u00A7o") || raw.contains("\u00A7O"))) {
            return false;
        }
        // Pure decoration (dashes, bars, stars) is not an enchantment.
        if (!hasLetterOrDigit(clean)) {
            return false;
        }
        // The clean text is trimmed, so the split yields no leading empty token. For example,
        // "Schärfe V" has two words.
        if (clean.split("\\s+").length > 3) {
            return false;
        }
        return true;
    }

    private static boolean hasLetterOrDigit(String text) {
        for (int index = 0; index < text.length(); index++) {
            if (Character.isLetterOrDigit(text.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /** Removes section-sign formatting codes; a trailing section sign is kept. */
    private static String strip(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            // A section sign and the character after it are both skipped. A section sign in last
            // position has no code character and is kept.
            if (ch == '\u00A7' && index + 1 < value.length()) {
                index++;
                continue;
            }
            out.append(ch);
        }
        return out.toString();
    }
}
