/*
 * Turns amounts and ISO timestamps into German-style display text, and parses German-style amount
 * input back to BigDecimal. Each thread gets its own number formatters because every amount call
 * changes their fraction digits before formatting, while the date formatter is immutable and
 * shared.
 */
package com.telteria.opkontor.client.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Formatting helpers using German conventions: comma for decimals; dot for
 * thousands.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorFormat {
    private OpkontorFormat() {}

    private static final ThreadLocal<DecimalFormat> GROUPED = ThreadLocal.withInitial(
            () -> new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.GERMANY)));

    private static final ThreadLocal<DecimalFormat> PLAIN = ThreadLocal.withInitial(() -> {
        DecimalFormat f = new DecimalFormat("0", new DecimalFormatSymbols(Locale.GERMANY));
        f.setGroupingUsed(false);
        return f;
    });

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY);

    public static String dateTime(String isoInstant) {
        if (isoInstant == null || isoInstant.isBlank()) {
            return "";
        }
        try {
            // The instant is shown in the JVM's default time zone, and unparsable text yields an
            // empty string rather than an exception.
            return DATE_TIME.format(Instant.parse(isoInstant.trim()).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    public static String amount(BigDecimal value) {
        if (value == null) {
            return "-";
        }
        BigDecimal stripped = value.stripTrailingZeros();
        DecimalFormat fmt = GROUPED.get();
        fmt.setMinimumFractionDigits(0);
        // Using the stripped scale keeps every significant decimal and no extra ones: 1234.50
        // strips to 1234.5 and prints "1.234,5", while 1200 strips to scale -2, which is clamped
        // to zero and prints "1.200".
        fmt.setMaximumFractionDigits(Math.max(0, stripped.scale()));
        return fmt.format(stripped);
    }

    public static String amount(double value) {
        // Rounds half-up to two decimals first, so 2.345 prints "2,35" and 3.0 prints "3".
        return amount(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP));
    }

    public static String amountNoGrouping(BigDecimal value) {
        if (value == null) {
            return "-";
        }
        BigDecimal stripped = value.stripTrailingZeros();
        DecimalFormat fmt = PLAIN.get();
        fmt.setMinimumFractionDigits(0);
        fmt.setMaximumFractionDigits(Math.max(0, stripped.scale()));
        return fmt.format(stripped);
    }

    /**
     * Parses an amount in German format: no currency, comma as decimal
     * separator, dot as thousands separator.
     * Returns null for malformed or negative input.
     */
    public static BigDecimal parseAmount(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // The pattern has no sign, so negatives are rejected here; it also rejects leading zeros
        // such as "01" and wrongly grouped dots such as "12.34", while both "1234,5" and "1.234,5"
        // pass.
        if (!AMOUNT_PATTERN.matcher(trimmed).matches()) {
            return null;
        }
        try {
            // Dots that appear in groups of three are thousands separators; one comma is the decimal.
            String normalized = trimmed.replace(".", "").replace(',', '.');
            return new BigDecimal(normalized);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The integer part is zero, an ungrouped number, or one to three digits followed by
     * dot-separated triples, and may be followed by a comma fraction.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
            "(?:0|[1-9][0-9]*|[1-9][0-9]{0,2}(?:\\.[0-9]{3})+)(?:,[0-9]+)?");
}
