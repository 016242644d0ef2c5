/*
 * Checks OpkontorBidSteps, the tiered minimum bid step. It covers the step for an amount, the next
 * allowed bid, the price-limit bound one step past a limit, and the nearest limit that hides an
 * amount. The boolean argument selects the request side, where amounts move down instead of up.
 */
package com.telteria.opkontor.client.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class OpkontorBidStepsTest {
    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    @Test
    void stepFollowsTheTiersWithAOneDollarFloor() {
        // 5% of 10 is 0.5, raised to the one-dollar floor. 100000 still takes 5% (5000), while
        // 100000.01 drops to 2% (2000.0002).
        assertEquals(0, d("1").compareTo(OpkontorBidSteps.step(d("10"))));
        assertEquals(0, d("5000").compareTo(OpkontorBidSteps.step(d("100000"))));
        assertEquals(0, d("2000.0002").compareTo(OpkontorBidSteps.step(d("100000.01"))));
        // 500000000 takes 0.5%, and at 1000000000 the step stays 2500000.
        assertEquals(0, d("2500000").compareTo(OpkontorBidSteps.step(d("500000000"))));
        assertEquals(0, d("2500000").compareTo(OpkontorBidSteps.step(d("1000000000"))));
        // percentText uses a decimal comma and drops trailing zeros.
        assertEquals("0,5", OpkontorBidSteps.percentText(d("200000000")));
        assertEquals("5", OpkontorBidSteps.percentText(d("100")));
    }

    @Test
    void nextAllowedAmountRoundsTowardTheStricterSide() {
        // Offers add one step and requests subtract it: 200 ± 10, kept at two decimals.
        assertEquals(d("210.00"), OpkontorBidSteps.requiredBid(false, d("200")));
        assertEquals(d("190.00"), OpkontorBidSteps.requiredBid(true, d("200")));
        // 100.001 + 5.00005 = 105.00105 rounds up to 105.01. 99.999 − 4.99995 = 94.99905 rounds
        // down to 94.99. Each result rounds toward the stricter side.
        assertEquals(d("105.01"), OpkontorBidSteps.requiredBid(false, d("100.001")));
        assertEquals(d("94.99"), OpkontorBidSteps.requiredBid(true, d("99.999")));
        // 0.5 minus the one-dollar step would fall below zero, so the result is held at 0.01.
        assertEquals(d("0.01"), OpkontorBidSteps.requiredBid(true, d("0.5")));
        assertEquals(d("11.00"), OpkontorBidSteps.requiredBid(false, d("10")));
    }

    @Test
    void priceLimitAllowsOneStepBeyondTheLimit() {
        // The bound lies one step past the limit, downward for offers and upward for requests, and
        // a zero limit has no bound.
        assertEquals(d("95.00"), OpkontorBidSteps.priceLimitBound(false, d("100")));
        assertEquals(d("105.00"), OpkontorBidSteps.priceLimitBound(true, d("100")));
        assertEquals(d("0.01"), OpkontorBidSteps.priceLimitBound(false, d("0.5")));
        assertNull(OpkontorBidSteps.priceLimitBound(false, BigDecimal.ZERO));
        assertTrue(OpkontorBidSteps.matchesPriceLimit(false, d("100"), d("95")));
        assertFalse(OpkontorBidSteps.matchesPriceLimit(false, d("100"), d("94.99")));
        assertTrue(OpkontorBidSteps.matchesPriceLimit(true, d("100"), d("105")));
        assertFalse(OpkontorBidSteps.matchesPriceLimit(true, d("100"), d("105.01")));
        // A null limit or a null amount matches.
        assertTrue(OpkontorBidSteps.matchesPriceLimit(false, null, d("1")));
        assertTrue(OpkontorBidSteps.matchesPriceLimit(false, d("100"), null));
    }

    @Test
    void firstLimitHidingIsTheClosestLimitThatHidesTheAmount() {
        // For each side and amount, the returned limit hides the amount but a limit one cent
        // closer to it does not.
        for (boolean request : new boolean[] {false, true}) {
            for (String amount : new String[] {"95", "1050", "99000", "2000000"}) {
                BigDecimal limit = OpkontorBidSteps.firstLimitHiding(request, d(amount));
                BigDecimal closer = request ? limit.add(d("0.01")) : limit.subtract(d("0.01"));
                assertFalse(OpkontorBidSteps.matchesPriceLimit(request, limit, d(amount)), amount);
                assertTrue(OpkontorBidSteps.matchesPriceLimit(request, closer, d(amount)), amount);
            }
        }
        assertNull(OpkontorBidSteps.firstLimitHiding(false, BigDecimal.ZERO));
    }
}
