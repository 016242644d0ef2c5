/*
 * Checks that expand multiplies a number followed by k or m, in either case, by a thousand or a
 * million. It accepts comma or dot as decimal mark and leaves all other text alone.
 */
package com.telteria.opkontor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The "k"/"m" shorthand of the price fields. */
class OpkontorPriceInputTest {
    @Test
    void expandsShorthandAndLeavesTheRest() {
        assertEquals("15000", OpkontorPriceInput.expand("15k"));
        assertEquals("1200000", OpkontorPriceInput.expand("1,2m"));
        assertEquals("1200000", OpkontorPriceInput.expand("1.2M"));
        assertEquals("500", OpkontorPriceInput.expand("0,5k"));
        assertEquals("5000", OpkontorPriceInput.expand("5.k"));
        assertEquals("1234.5", OpkontorPriceInput.expand("1.2345k"));
        // The result 0.5 keeps the comma the input used, just as 1234.5 keeps its dot.
        assertEquals("0,5", OpkontorPriceInput.expand("0,0005k"));
        assertEquals("2000 und 3000000", OpkontorPriceInput.expand("2k und 3m"));
        // No number before the suffix, no suffix, or null (returned as empty): nothing changes.
        assertEquals("k", OpkontorPriceInput.expand("k"));
        assertEquals("abc", OpkontorPriceInput.expand("abc"));
        assertEquals("12,5", OpkontorPriceInput.expand("12,5"));
        assertEquals("", OpkontorPriceInput.expand(null));
    }
}
