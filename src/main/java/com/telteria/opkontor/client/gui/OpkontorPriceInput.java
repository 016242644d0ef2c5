package com.telteria.opkontor.client.gui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;

/**
 * Auto-expands "k"/"m" price shorthand into plain digits as the user types - "15k" becomes
 * "15000", "1.2m" becomes "1200000".
 */
@Environment(EnvType.CLIENT)
public final class OpkontorPriceInput {

    /** Matches e.g. "15k", "1.2k", "12,5m"; the separator is a comma by default, a dot when one was typed. */
    private static final Pattern SHORTHAND = Pattern.compile("(\\d+)(?:([.,])(\\d*))?([kKmM])");

    private OpkontorPriceInput() {
    }

    /** Installs on-the-fly expansion on {@code field}; ignores listener echoes caused by the value update below. */
    public static void attach(class_342 field) {
        if (field == null) return;
        field.method_1863(value -> {
            String expanded = expand(value);
            // Setting the text below fires this listener again. The expanded value has no
            // shorthand left, so that echo returns here.
            if (expanded.equals(value)) return;
            // The caret goes to the length of the expanded text before it, so it stays after the
            // same typed characters: "15k" with the caret at the end gives 5. The clamp keeps
            // substring in range.
            int cursor = expand(value.substring(0, Math.clamp(field.method_1881(), 0, value.length()))).length();
            field.method_1852(expanded);
            field.method_1875(cursor);
            field.method_1884(cursor);
        });
    }

    public static String expand(String raw) {
        // A null input becomes an empty string; an empty input is returned as is.
        if (raw == null || raw.isEmpty()) return raw == null ? "" : raw;
        Matcher matcher = SHORTHAND.matcher(raw);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement makes the replacement literal, since appendReplacement treats $ and
            // backslash specially.
            matcher.appendReplacement(result, Matcher.quoteReplacement(expandMatch(matcher)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String expandMatch(Matcher matcher) {
        String integerPart = matcher.group(1);
        // The default comma only appears when fraction digits remain after scaling; with no typed
        // separator there is no fraction.
        String separator = matcher.group(2) == null ? "," : matcher.group(2);
        String fractionPart = matcher.group(3) == null ? "" : matcher.group(3);
        // "k" scales by three digits, "m" by six ("15k" -> 15000, "1.2m" -> 1200000).
        int zeros = Character.toLowerCase(matcher.group(4).charAt(0)) == 'm' ? 6 : 3;
        if (fractionPart.length() <= zeros) {
            // "1,5k" becomes 1 + 5 + 00 = 1500, and "0.5k" becomes "0500" and then 500. A
            // separator with no digits, as in "5.k", gives 5000.
            return stripLeadingZeros(integerPart + fractionPart + "0".repeat(zeros - fractionPart.length()));
        }
        // Fraction digits beyond the unit's resolution stay as the decimal part,
        // e.g. "1.2345k" -> 1234.5.
        return stripLeadingZeros(integerPart + fractionPart.substring(0, zeros)
                + separator + fractionPart.substring(zeros));
    }

    /** Drops leading zeros, but keeps the last digit and a zero directly before a separator. */
    private static String stripLeadingZeros(String value) {
        int index = 0;
        // "0500" becomes "500" and "000" becomes "0", while "0,5" is kept.
        while (index < value.length() - 1
                && value.charAt(index) == '0'
                && value.charAt(index + 1) != ',' && value.charAt(index + 1) != '.') {
            index++;
        }
        return value.substring(index);
    }
}
