package com.telteria.opkontor.client.item;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Derives item flags from an item's lore: a repair block marker and a limited
 * "Haltbarkeit" (uses spent / uses max) counter.
 */
@Environment(EnvType.CLIENT)
public final class ItemRestrictions {
    // e.g. "Haltbarkeit: 0 / 20.000"; dots are thousands separators.
    private static final Pattern USES_PATTERN = Pattern.compile(
            "Haltbarkeit: *([0-9.]+) */ *([0-9.]+)");
    private static final String REPAIR_BLOCK_MARKER = "reparatursperre";

    /** Flags found in the lore; {@code usesMax} is 0 when no counter was found. */
    @Environment(EnvType.CLIENT)
    public record Notes(boolean repairBlocked, long usesSpent, long usesMax) {
        public boolean limitedUses() {
            return usesMax > 0L;
        }

        public boolean usedUp() {
            return limitedUses() && usesSpent >= usesMax;
        }

        public boolean isEmpty() {
            return !repairBlocked && !limitedUses();
        }
    }

    public static final Notes NONE = new Notes(false, 0L, 0L);

    private ItemRestrictions() {}

    public static Notes of(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            return NONE;
        }
        // A counter is only set when its maximum parses above zero, so a malformed or zero-maximum
        // line leaves max at 0 and a later line can still supply the counter.
        boolean repairBlocked = false;
        long spent = 0L;
        long max = 0L;
        for (String raw : lore) {
            String line = ItemCapture.plainText(raw);
            if (line.isBlank()) {
                continue;
            }
            if (line.toLowerCase(Locale.ROOT).contains(REPAIR_BLOCK_MARKER)) {
                repairBlocked = true;
            }
            // Only the first valid counter counts.
            if (max == 0L) {
                Matcher matcher = USES_PATTERN.matcher(line);
                if (matcher.find()) {
                    long found = number(matcher.group(2));
                    if (found > 0L) {
                        // An unparseable spent value comes back as -1 and is clamped to 0.
                        spent = Math.max(0L, number(matcher.group(1)));
                        max = found;
                    }
                }
            }
        }
        // A spent count without a maximum is dropped, and the shared NONE is returned.
        if (!repairBlocked && max <= 0L) {
            return NONE;
        }
        return new Notes(repairBlocked, spent, max);
    }

    /** Parses a number with dot separators; -1 when it is empty or too long. */
    private static long number(String raw) {
        String digits = raw.replace(".", "");
        // Eighteen digits always fit in a long, so parsing cannot overflow. For example, "20.000"
        // becomes 20000, while "..." leaves nothing and yields -1.
        if (digits.isEmpty() || digits.length() > 18) {
            return -1L;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }
}
