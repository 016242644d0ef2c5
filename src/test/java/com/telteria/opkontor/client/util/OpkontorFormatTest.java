/*
 * Checks German-style amounts in OpkontorFormat: a dot groups thousands, a comma marks decimals,
 * trailing zeros go, and null prints as a dash; parsing gives null for any other form.
 */
package com.telteria.opkontor.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class OpkontorFormatTest {
    @Test
    void amountsPrintInGermanStyle() {
        assertEquals("1.234,5", OpkontorFormat.amount(new BigDecimal("1234.50")));
        assertEquals("1.200", OpkontorFormat.amount(new BigDecimal("1200")));
        assertEquals("-", OpkontorFormat.amount((BigDecimal) null));
        assertEquals("2,01", OpkontorFormat.amount(2.005));
        assertEquals("1234,5", OpkontorFormat.amountNoGrouping(new BigDecimal("1234.50")));
    }

    @Test
    void parseAcceptsOnlyGermanAmounts() {
        assertEquals(new BigDecimal("1000"), OpkontorFormat.parseAmount("1.000"));
        assertEquals(new BigDecimal("1234567.5"), OpkontorFormat.parseAmount(" 1.234.567,5 "));
        assertEquals(new BigDecimal("1234.5"), OpkontorFormat.parseAmount("1234,5"));
        assertEquals(new BigDecimal("0.5"), OpkontorFormat.parseAmount("0,5"));
        // Rejected because a dot must start a group of exactly three digits; signs, leading zeros,
        // letters, a comma before a dot, empty and null are refused too.
        for (String bad : new String[] {"1.5", "1.23", "12.34.567", "-1", "01", "1,000.5", "", "1k", null}) {
            assertNull(OpkontorFormat.parseAmount(bad), bad);
        }
    }
}
