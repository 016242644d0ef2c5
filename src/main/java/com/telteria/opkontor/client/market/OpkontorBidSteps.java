/*
 * Computes the tiered bid increment for market bids, where the percentage shrinks as the base
 * value grows, and applies it to a best price or a price limit. rate selects the percentage, step
 * turns it into an amount of at least 1, and requiredBid and priceLimitBound apply that step
 * downward for a request and upward for an offer, or the reverse. firstLimitHiding searches the
 * price limits that sit near the places where that bound changes. It returns the most extreme
 * limit that no longer admits a given amount.
 */
package com.telteria.opkontor.client.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Staffelpreise fuer Bid-Inkremente: je hoeher der Wert, desto kleiner der Prozentsatz.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorBidSteps {
    /**
     * Each row is {inclusive upper bound, rate}, in ascending bound order, and rate relies on that
     * order. For example, 100000 still gets 0.05, while 100000.01 falls through to 0.02.
     */
    private static final BigDecimal[][] TIERS = {
            {new BigDecimal("100000"), new BigDecimal("0.05")},
            {new BigDecimal("1000000"), new BigDecimal("0.02")},
            {new BigDecimal("100000000"), new BigDecimal("0.01")},
            {new BigDecimal("500000000"), new BigDecimal("0.005")}
    };

    /**
     * Used for any base above the last tier bound, 500000000.
     */
    private static final BigDecimal RATE_ABOVE = new BigDecimal("0.0025");
    private static final BigDecimal MIN_STEP = BigDecimal.ONE;
    /**
     * Smallest amount with two decimals, used as the floor for downward results and as the spacing
     * between neighbouring candidates.
     */
    private static final BigDecimal MIN_AMOUNT = new BigDecimal("0.01");

    private OpkontorBidSteps() {}

    /**
     * Returns the rate of the first tier whose bound is at least base. base must not be null.
     */
    public static BigDecimal rate(BigDecimal base) {
        for (BigDecimal[] tier : TIERS) {
            if (base.compareTo(tier[0]) <= 0) {
                return tier[1];
            }
        }
        return RATE_ABOVE;
    }

    /**
     * Formats the rate as a percent with a decimal comma, for example 0.005 gives "0,5" and 0.05
     * gives "5".
     */
    public static String percentText(BigDecimal base) {
        return rate(base).multiply(BigDecimal.valueOf(100))
                .stripTrailingZeros()
                .toPlainString()
                .replace('.', ',');
    }

    /**
     * base * rate(base), mindestens 1$.
     */
    public static BigDecimal step(BigDecimal base) {
        // For example, step(10) gives 10 * 0.05 = 0.5, which the floor raises to 1, and
        // step(200000) gives 200000 * 0.02 = 4000.
        return base.multiply(rate(base)).max(MIN_STEP);
    }

    /**
     * Anfrage: best - step(best); Angebot: best + step(best).
     */
    public static BigDecimal requiredBid(boolean request, BigDecimal best) {
        // The step is computed from best itself, so the tier is decided by the current best price
        // and not by the resulting bid.
        BigDecimal step = step(best);
        if (request) {
            // Rounding down keeps a request at or below best - step. With best 0.5, the step is 1
            // and the result is -0.50, which the floor raises to 0.01.
            return best.subtract(step).setScale(2, RoundingMode.DOWN).max(MIN_AMOUNT);
        }
        // With best 200000, the step is 4000 and the result is 204000.00. Rounding up keeps an
        // offer at or above best + step.
        return best.add(step).setScale(2, RoundingMode.UP);
    }

    /**
     * Anfrage: priceLimit + step(priceLimit); Angebot: priceLimit - step(priceLimit).
     * Ohne positives Limit null.
     */
    public static BigDecimal priceLimitBound(boolean request, BigDecimal priceLimit) {
        if (priceLimit == null || priceLimit.signum() <= 0) {
            return null;
        }
        BigDecimal step = step(priceLimit);
        if (request) {
            // For example, a request limit of 1000 gives 1000 + 50 = 1050.00.
            return priceLimit.add(step).setScale(2, RoundingMode.DOWN);
        }
        return priceLimit.subtract(step).setScale(2, RoundingMode.UP).max(MIN_AMOUNT);
    }

    /**
     * A missing or non-positive limit, or a null amount, counts as a match. Otherwise a request
     * matches when the amount is at most the bound and an offer matches when it is at least the
     * bound.
     */
    public static boolean matchesPriceLimit(boolean request, BigDecimal priceLimit, BigDecimal amount) {
        BigDecimal bound = priceLimitBound(request, priceLimit);
        if (bound == null || amount == null) {
            return true;
        }
        return request ? amount.compareTo(bound) <= 0 : amount.compareTo(bound) >= 0;
    }

    /**
     * Liefert unter den Kandidaten (>0), deren Preislimit den Betrag nicht mehr zulaesst,
     * bei einer Anfrage den groessten und bei einem Angebot den kleinsten; sonst null.
     */
    public static BigDecimal firstLimitHiding(boolean request, BigDecimal amount) {
        // For example, with request true and amount 1051, a limit of 1000 has bound 1050 and hides
        // the amount. The search returns the largest such candidate limit.
        if (amount == null || amount.signum() <= 0) {
            return null;
        }
        BigDecimal best = null;
        for (BigDecimal candidate : limitCandidates(request, amount)) {
            // Share and flat candidates minus 0.01 can be zero or negative for small amounts, and
            // a limit that is not positive never hides anything.
            if (candidate.signum() <= 0) {
                continue;
            }
            if (!hides(request, candidate, amount)) {
                continue;
            }
            if (best == null
                    || (request ? candidate.compareTo(best) > 0 : candidate.compareTo(best) < 0)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Collects the limits where the outcome of hides can switch. These are the tier bounds and the
     * values just above them, where the rate jumps, plus the limits per rate found by
     * addRateCandidates. The list may contain duplicates.
     */
    private static List<BigDecimal> limitCandidates(boolean request, BigDecimal amount) {
        List<BigDecimal> candidates = new ArrayList<>();
        for (BigDecimal[] tier : TIERS) {
            addRateCandidates(candidates, request, amount, tier[1]);
            candidates.add(tier[0]);
            candidates.add(tier[0].add(MIN_AMOUNT));
        }
        addRateCandidates(candidates, request, amount, RATE_ABOVE);
        return candidates;
    }

    private static void addRateCandidates(
            List<BigDecimal> out,
            boolean request,
            BigDecimal amount,
            BigDecimal rate) {
        // share solves limit * factor = amount for this rate. For example, a request with amount
        // 1050 and rate 0.05 gives 1050 / 1.05 = 1000.00. flat covers limits where the minimum
        // step of 1 applies instead of the rate.
        BigDecimal factor = request ? BigDecimal.ONE.add(rate) : BigDecimal.ONE.subtract(rate);
        BigDecimal share = amount.divide(factor, 2, request ? RoundingMode.DOWN : RoundingMode.UP);
        BigDecimal flat = request ? amount.subtract(MIN_STEP) : amount.add(MIN_STEP);
        for (BigDecimal base : List.of(share, flat)) {
            // The neighbours at plus and minus 0.01 catch boundaries that the two-decimal rounding
            // of the division or of the bound shifts by one cent.
            out.add(base);
            out.add(base.add(MIN_AMOUNT));
            out.add(base.subtract(MIN_AMOUNT));
        }
    }

    private static boolean hides(boolean request, BigDecimal priceLimit, BigDecimal amount) {
        return !matchesPriceLimit(request, priceLimit, amount);
    }

}
