package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.RatingSummary;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.market.OpkontorBidSteps;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {

    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    private class_2561 hoverTooltip;
    /**
     * Keyed by object identity, so two payloads with equal contents each get their own entry, and
     * a payload instance replaced by a sync always misses and builds a fresh stack.
     */
    private final Map<ItemPayload, class_1799> renderStackCache = new IdentityHashMap<>();

    /**
     * Joins the segment texts, with a null text counted as empty, and compares the result to the
     * plain text of the lore line. Formatting is ignored and only the characters must match.
     */
    private static boolean segmentsMatch(java.util.List<com.telteria.opkontor.client.classes.ItemPayload.FormattedSegment> segs, String lore) {
        StringBuilder sb = new StringBuilder();
        for (com.telteria.opkontor.client.classes.ItemPayload.FormattedSegment s : segs) {
            sb.append(s.text == null ? "" : s.text);
        }
        return sb.toString().equals(com.telteria.opkontor.client.item.ItemCapture.plainText(lore));
    }

    /** Eigene Lore des Items, sonst die aus dem Katalog. */
    private List<String> effectiveLore(ItemPayload item) {
        if (item == null) {
            return List.of();
        }
        // The item's own lore wins whenever it has any. The catalog is consulted only for an empty
        // list.
        if (!item.lore.isEmpty()) {
            return item.lore;
        }
        ItemDbEntry entry = catalogEntry(item);
        // Without a catalog entry this returns the item's own list, which is empty at this point.
        return entry == null ? item.lore : entry.displayLore();
    }

    /** Eigene Verzauberungen des Items, sonst die geordneten aus dem Katalog. */
    private List<String> effectiveEnchantments(ItemPayload item) {
        if (item == null) {
            return List.of();
        }
        if (!item.enchantments.isEmpty()) {
            return item.enchantments;
        }
        ItemDbEntry entry = catalogEntry(item);
        if (entry == null) {
            return item.enchantments;
        }
        List<String> ordered = entry.orderedEnchantmentLines();
        // A missing ordered list falls back to the item's own enchantments, which are empty here.
        return ordered == null ? item.enchantments : ordered;
    }

    private class_1799 renderStack(ItemPayload item) {
        class_1799 cached = renderStackCache.get(item);
        if (cached == null) {
            // Cache wird bei 256 Einträgen komplett geleert
            if (renderStackCache.size() >= 256) {
                renderStackCache.clear();
            }
            cached = buildRenderStack(item);
            renderStackCache.put(item, cached);
        }
        return cached;
    }

    /** Baut den anzuzeigenden Stack; bei unbekannter ID oder Fehler ein leerer Stack. */
    private class_1799 buildRenderStack(ItemPayload item) {
        try {
            // An unparsable id gives null, and the empty stack is shown instead.
            class_2960 id = class_2960.method_12829(item.itemId);
            if (id == null) {
                return class_1799.field_8037;
            }
            class_1792 itemType = class_7923.field_41178.method_63535(id);
            class_1799 stack = new class_1799(itemType, 1);
            // Zero and negative values mean no model data. A positive value is passed as the
            // single float entry.
            if (item.customModelData > 0) {
                stack.method_57379(class_9334.field_49637,
                        new class_9280(List.of(Float.valueOf(item.customModelData)), List.of(), List.of(), List.of()));
            }
            if (item.enchanted) {
                stack.method_57379(class_9334.field_49641, true);
            }
            return stack;
        } catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /** Zeichnet den Text umgebrochen und gibt die Y-Position nach der letzten Zeile zurück. */
    private int drawWrapped(class_332 context, String text, int x, int y, int maxWidth, int color) {
        java.util.List<String> lines = wrap(text, maxWidth);
        for (String line : lines) {
            context.method_25303(field_22793, line, x, y, color);
            // Each wrapped line advances 12 pixels, the same step labelledRowHeight counts with.
            y += 12;
        }
        return y;
    }

    /** Passen Stichwort und Wert nebeneinander? Sonst stehen sie zweigeteilt über-
     *  einander: das Stichwort in einer Zeile, der Inhalt eingerückt darunter. */
    private boolean fitsBeside(String label, String value, int width) {
        // Values start in a column 84 pixels in, and the label needs 8 pixels of gap before it. A
        // label 70 wide fits (78 <= 84), and a value 100 wide then needs a row width of at least
        // 184.
        return field_22793.method_1727(label) + 8 <= 84
                && 84 + field_22793.method_1727(value) <= width;
    }

    /** Hoehe einer Wort-Wert-Zeile, wie drawLabelledRow sie zeichnet. */
    private int labelledRowHeight(String label, String value, int width) {
        // Must stay in step with drawLabelledRow. A row beside its label is 14 high. A stacked row
        // is 11 for the label, 12 per wrapped value line at the indented width, and 3 below: a
        // value wrapping to two lines gives 11 + 24 + 3 = 38.
        return fitsBeside(label, value, width)
                ? 14
                : 11 + wrap(value, width - 6).size() * 12 + 3;
    }

    private int drawLabelledRow(class_332 context, String label, String value, int x, int y, int width, int color) {
        context.method_25303(field_22793, trim(label, width), x, y, -2838729);
        if (fitsBeside(label, value, width)) {
            context.method_25303(field_22793, value, x + 84, y, color);
            return y + 14;
        }
        // Wraps at width - 6 to match the 6 pixel indent, so the height agrees with
        // labelledRowHeight.
        return drawWrapped(context, value, x + 6, y + 11, width - 6, color) + 3;
    }

    private int drawOwnerRating(class_332 context, ListingView listing, int x, int y, int rightW, int mx, int my) {
        RatingSummary rating = sync.state().rating(listing.ownerPublicId);
        int width = rightW - 24;
        String label = isRequest(listing) ? "Nachfrager:" : "Anbieter:";
        int base = y;
        if (rating == null) {
            y = drawLabelledRow(context, label, "neu – noch keine Bewertungen", x, y, width, -7434605);
        } else {
            String tier = "(" + rating.countTier + ")";
            int starsW = OpkontorStars.width(field_22793) + 4 + field_22793.method_1727(tier);
            context.method_25303(field_22793, trim(label, width), x, y, -2838729);
            // Same fit test as fitsBeside, with the width of the stars plus tier text in place of
            // a value string.
            boolean inline = field_22793.method_1727(label) + 8 <= 84 && 84 + starsW <= width;
            int sx = inline ? x + 84 : x + 6;
            int sy = inline ? y : y + 11;
            OpkontorStars.draw(context, field_22793, sx, sy, rating.halfStars, -2838729);
            context.method_25303(field_22793, tier,
                    sx + OpkontorStars.width(field_22793) + 4, sy, -7434605);
            // The stacked layout takes 11 for the label line plus 8 + 6 for the stars row, 25 in
            // total.
            y = inline ? y + 14 : y + 11 + 8 + 6;
        }
        // The hover area starts one pixel above the row and covers everything this method drew.
        if (hovered(x, base - 1, width, y - base - 1, mx, my)) {
            hoverTooltip = class_2561.method_43470(rating == null
                    ? "Dieser Spieler hat noch keine belastbare Bewertung."
                    : "Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft – die Gegenseite bleibt anonym.");
        }
        return y;
    }

    private int drawAcceptedTradeMessage(class_332 context, ListingView listing, int x, int y, int maxWidth, int mx, int my) {
        // Wraps 12 pixels narrower so the presence dot still fits after the last line. The dot is
        // drawn only after that last line.
        java.util.List<String> lines = wrap(acceptedTradeMessage(listing), maxWidth - 12);
        boolean canPing = showsPresence(listing);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            context.method_25303(field_22793, line, x, y, 0xFFFFFFAA);
            if (canPing && i == lines.size() - 1) {
                drawPresenceDot(context, x + field_22793.method_1727(line) + 4, y + 1, listing, mx, my);
            }
            y += 12;
        }
        return y;
    }

    private List<String> wrap(String text, int maxWidth) {
        return OpkontorTheme.wrap(field_22793, text, maxWidth);
    }

    private String formatAmount(ItemPayload item) {
        if (item == null) {
            return "";
        }
        return formatAmount(item.count);
    }

    /** Hinweis, dass Gebote jenseits des Limits ausgeblendet sind und das Limit deshalb fest ist. */
    private String hiddenBidsHint(ListingView listing) {
        int hidden = listing.hiddenBidCount;
        boolean single = hidden == 1;
        String noun = isRequest(listing)
                ? (single ? "1 Angebot" : hidden + " Angebote")
                : (single ? "1 Gebot" : hidden + " Gebote");
        // On requests the hidden offers lie above the limit, on offers the hidden bids lie below
        // it.
        String side = isRequest(listing) ? "über" : "unter";
        return noun + (single ? " liegt " : " liegen ") + side
                + " deinem Limit und " + (single ? "wird" : "werden")
                + " hier nicht mehr geführt. Das Limit lässt sich deshalb nicht mehr ändern.";
    }

    /** Warnung beim ersten Setzen eines Limits, wenn schon Gebote vorliegen, sonst null. */
    private String priceLimitBidWarning(ListingView listing) {
        // Only bids not rejected count. Null amounts are skipped below, so if every amount is
        // null, best stays null.
        java.util.List<BidOffer> open = listing.bids.stream().filter(bid -> !bid.rejected).toList();
        if (open.isEmpty()) {
            return null;
        }
        boolean request = isRequest(listing);
        // bei Gesuchen zählt das höchste, sonst das niedrigste Gebot
        java.math.BigDecimal best = open.stream().map(bid -> bid.amount)
                .filter(java.util.Objects::nonNull)
                .reduce(request ? java.math.BigDecimal::max : java.math.BigDecimal::min)
                .orElse(null);
        String offers = (open.size() == 1 ? "Es liegt 1 Gebot vor" :
                "Es liegen " + open.size() + " Gebote vor");
        java.math.BigDecimal limit = best == null ? null : OpkontorBidSteps.firstLimitHiding(request, best);
        // With no best amount, or when no hiding limit is returned, only the general sentence
        // without a figure is shown.
        if (limit == null) {
            return offers + ". Gebote, die das Limit um mehr als einen Gebotsschritt verfehlen, verschwinden aus der Liste.";
        }
        String kind = request ? "Zielpreis bis " : "Mindestpreis ab ";
        return offers + ". Ein " + kind + OpkontorFormat.amount(limit) + " $ nimmt betroffene Gebote aus der Liste.";
    }

    /** Wie der Preislimit-Knopf nach seinem Zustand benannt ist. */
    private String priceLimitButtonLabel(ListingView listing) {
        return hasPriceLimit(listing) ? "Limit ändern" : "Limit setzen";
    }

    private String priceLimitText(ListingView listing) {
        // A missing, zero or negative limit is shown as "-".
        if (listing == null || listing.priceLimit == null || listing.priceLimit.signum() <= 0) { return "-"; }
        return OpkontorFormat.amount(listing.priceLimit) + " $";
    }

    private String bidPriceError(ListingView listing, java.math.BigDecimal amount) {
        if (listing == null || amount == null) { return null; }
        boolean sell = isRequest(listing);
        // The limit check runs first, so a bid outside the limit gets the limit message even when
        // it would also miss the bid step. Here "sell" is true for requests, where the bound is a
        // ceiling.
        if (!OpkontorBidSteps.matchesPriceLimit(sell, listing.priceLimit, amount)) {
            java.math.BigDecimal min = OpkontorBidSteps.priceLimitBound(sell, listing.priceLimit);
            String amt = OpkontorFormat.amount(min);
            String limit = OpkontorFormat.amount(listing.priceLimit);
            String pct = OpkontorBidSteps.percentText(listing.priceLimit);
            return sell
                    ? "Das Angebot ist zu hoch. Zielpreis: " + limit + " $ – bis " + pct + " % darüber (" + amt + " $) sind erlaubt."
                    : "Das Gebot ist zu niedrig. Mindestpreis: " + limit + " $ – bis " + pct + " % darunter (" + amt + " $) sind erlaubt.";
        }
        BidOffer best = bestBid(listing);
        if (best == null || best.amount == null) { return null; }
        // Requests take offers up to needed, and other listings take bids from needed upwards. A
        // null return means the amount is accepted.
        java.math.BigDecimal needed = requiredBid(listing, best.amount);
        if (isRequest(listing) && amount.compareTo(needed) > 0) {
            return "Es liegt bereits ein Angebot über " + OpkontorFormat.amount(best.amount)
                    + " $ vor. Dein Angebot darf höchstens " + OpkontorFormat.amount(needed) + " $ betragen.";
        }
        if (!isRequest(listing) && amount.compareTo(needed) < 0) {
            return "Es liegt bereits ein Gebot über " + OpkontorFormat.amount(best.amount)
                    + " $ vor. Dein Gebot muss mindestens " + OpkontorFormat.amount(needed) + " $ betragen.";
        }
        return null;
    }

    private java.math.BigDecimal requiredBid(ListingView listing, java.math.BigDecimal best) {
        return OpkontorBidSteps.requiredBid(isRequest(listing), best);
    }

    private String bidHintText(ListingView listing) {
        // Priority order: a pending counter offer, then the user's own bid, then the limit or the
        // empty-list hint, and last the next required step.
        BidOffer pendingCounterOffer = myOpenCounterOffer(listing);
        if (pendingCounterOffer != null) {
            return pendingCounterOffer.counterMine
                    ? "Dein Gegenangebot wurde gesendet. Warte auf die Gegenpartei."
                    : "Die Gegenpartei hat ein Gegenangebot gemacht. Entscheide unten.";
        }
        if (listing != null && listing.hasMyBid) {
            return isRequest(listing)
                    ? "Dein Angebot wurde abgegeben. Warte auf Annahme oder ein Gegenangebot."
                    : "Dein Gebot wurde abgegeben. Warte auf den Zuschlag oder ein Gegenangebot.";
        }
        BidOffer best = bestBid(listing);
        if (best == null || best.amount == null) {
            // noch kein Gebot bekannt: das Preislimit nennen, falls gesetzt
            if (listing != null && listing.priceLimit != null && listing.priceLimit.signum() > 0) {
                boolean sell = isRequest(listing);
                String amt = OpkontorFormat.amount(OpkontorBidSteps.priceLimitBound(sell, listing.priceLimit));
                String pct = OpkontorBidSteps.percentText(listing.priceLimit);
                return sell
                        ? "Zielpreis " + OpkontorFormat.amount(listing.priceLimit) + " $. Dein Angebot darf höchstens " + amt + " $ betragen (" + pct + " % darüber)."
                        : "Mindestpreis " + OpkontorFormat.amount(listing.priceLimit) + " $. Dein Gebot muss mindestens " + amt + " $ betragen (" + pct + " % darunter).";
            }
            return isRequest(listing)
                    ? "Preis eintragen und ein Verkaufsangebot für dieses Gesuch abgeben."
                    : "Preis eintragen und Gebot abschicken. Deine Identität bleibt bis zum Zuschlag verborgen.";
        }
        BigDecimal required = requiredBid(listing, best.amount);
        String pct = OpkontorBidSteps.percentText(best.amount);
        return isRequest(listing)
                ? "Nächstes Angebot: höchstens " + OpkontorFormat.amount(required)
                        + " $ (mindestens " + pct + " % unter " + OpkontorFormat.amount(best.amount) + " $)."
                : "Nächstes Gebot: mindestens " + OpkontorFormat.amount(required)
                        + " $ (mindestens " + pct + " % über " + OpkontorFormat.amount(best.amount) + " $).";
    }

    private BidOffer myOpenCounterOffer(ListingView listing) {
        if (listing == null || listing.bids == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            // Returns the first own bid that carries a non-blank counter-offer id, whichever side
            // made that counter offer.
            if (bid.mine && bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank()) {
                return bid;
            }
        }
        return null;
    }

    private boolean hasPendingOwnCounterOffer(BidOffer bid) {
        return bid != null
                && bid.counterOfferBlockId != null
                && !bid.counterOfferBlockId.isBlank()
                && bid.counterMine;
    }

    private String formatAmount(int count) {
        // Zero and negative counts are also shown as "1 Stück".
        if (count <= 1) {
            return "1 Stück";
        }
        // 3456 is 54 stacks of 64.
        final int doubleChest = 3456;
        final int stack = 64;
        if (count < stack) {
            return count + " Stück";
        }
        // Whole double chests are checked before whole stacks, so 6912 reads "2 Doppelkisten"
        // rather than "108 Stacks".
        if (count % doubleChest == 0) {
            int dk = count / doubleChest;
            return dk == 1 ? "1 Doppelkiste" : dk + " Doppelkisten";
        }
        if (count % stack == 0) {
            int stacks = count / stack;
            return stacks == 1 ? "1 Stack" : stacks + " Stacks";
        }
        // Mixed counts are split from the largest unit down: 3600 gives 1 DK + 2 Stacks + 16 Stück
        // (3600 - 3456 = 144 = 2 × 64 + 16).
        int dk = count / doubleChest;
        int restAfterDk = count % doubleChest;
        int stacks = restAfterDk / stack;
        int pieces = restAfterDk % stack;
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (dk > 0) {
            parts.add(dk == 1 ? "1 DK" : dk + " DK");
        }
        if (stacks > 0) {
            parts.add(stacks == 1 ? "1 Stack" : stacks + " Stacks");
        }
        if (pieces > 0) {
            parts.add(pieces == 1 ? "1 Stück" : pieces + " Stück");
        }
        return String.join(" + ", parts);
    }

    private String highestBidText(ListingView listing) {
        if (listing != null && listing.accepted) {
            BidOffer accepted = acceptedBid(listing);
            if (accepted != null) {
                // An accepted bid with a counter offer shows the counter amount and currency
                // instead of the original bid.
                if (accepted.counterOfferBlockId != null
                        && !accepted.counterOfferBlockId.isBlank()
                        && accepted.counterAmount != null) {
                    return OpkontorFormat.amount(accepted.counterAmount) + " " + accepted.counterCurrency;
                }
                return OpkontorFormat.amount(accepted.amount) + " " + accepted.currency;
            }
        }
        // Falls back to the best valid bid. The include flag is off here, so bids not marked valid
        // are ignored.
        BidOffer best = bestBid(listing);
        if (best == null) {
            return "Noch keine Gebote";
        }
        return OpkontorFormat.amount(best.amount) + " " + best.currency;
    }

    private BidOffer acceptedBid(ListingView listing) {
        if (listing == null || listing.bids == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            if (bid.accepted) {
                return bid;
            }
        }
        return null;
    }

    /** Bestes gültiges Gebot: bei Gesuchen das niedrigste, sonst das höchste. */
    private BidOffer bestBid(ListingView listing) {
        return bestBid(listing, false);
    }

    /**
     * With include set, bids not marked valid also count. Rejected bids and bids without an amount
     * never do, which also keeps null amounts away from the comparator.
     */
    private BidOffer bestBid(ListingView listing, boolean include) {
        if (listing == null || listing.bids.isEmpty()) {
            return null;
        }
        java.util.Comparator<BidOffer> byPrice = java.util.Comparator
                .comparing(bid -> bid.amount);
        return listing.bids.stream()
                .filter(bid -> isOpenBid(bid, include))
                .min(isRequest(listing) ? byPrice : byPrice.reversed())
                .orElse(null);
    }

    private boolean isOpenBid(BidOffer bid, boolean include) {
        return bid != null
                && (bid.valid || include)
                && !bid.rejected
                && bid.amount != null;
    }

    /**
     * Counts bids not marked valid as well, unlike bestBid(listing).
     */
    private int openBidCount(ListingView listing) {
        if (listing == null) {
            return 0;
        }
        int count = 0;
        for (BidOffer bid : listing.bids) {
            if (isOpenBid(bid, true)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasActiveBids(ListingView listing) {
        // Unlike openBidCount, only bids marked valid count here.
        return listing != null && listing.bids.stream().anyMatch(bid -> bid.valid && !bid.rejected);
    }

    /** Preislimit setzen/ändern (Gesuch = Zielpreis, Angebot = Mindestpreis). */
    private void openPriceLimitDialog(ListingView listing) {
        boolean request = isRequest(listing);
        String noun = request ? "Zielpreis" : "Mindestpreis";
        java.util.List<String> context = new java.util.ArrayList<>();
        context.add(listing.item == null || listing.item.displayName == null
                ? "Eintrag ändern"
                : listing.item.displayName + (listing.item.count > 0 ? " (" + formatAmount(listing.item) + ")" : ""));
        context.add(request
                ? "Ein Angebot darf diesen Preis um höchstens einen Gebotsschritt überschreiten."
                : "Ein Gebot darf diesen Preis um höchstens einen Gebotsschritt unterschreiten.");
        // These texts match canChangePriceLimit: an existing limit is fixed once any bid is open,
        // while a first limit can still be set.
        if (hasPriceLimit(listing)) {
            context.add("Änderbar, solange kein Gebot vorliegt.");
        } else {
            context.add("Bisher ohne Limit. Ein erstes Limit lässt sich auch jetzt noch setzen - danach ist es festgeschrieben.");
            String bestWarning = priceLimitBidWarning(listing);
            if (bestWarning != null) {
                context.add(bestWarning);
            }
        }
        class_310.method_1551().method_1507(new OpkontorPriceLimitScreen(this, noun, context,
                listing.priceLimit, value -> sync.updatePriceLimit(listing.blockId, value)));
    }

    /** Genau eine Wertung je Handel: nach Vollzug, und nur solange sie noch
     *  offensteht. */
    private boolean canRateTrade(ListingView listing) {
        // Every condition must hold: accepted, handover complete, not yet rated by this user, and
        // a rating still pending in the sync state.
        return listing != null
                && listing.accepted
                && listing.handover != null
                && listing.handover.complete
                && !listing.handover.ratedByMe
                && sync.state().hasPendingRating(listing.blockId);
    }

    /** Öffnet die Bewertung für einen angenommenen Handel; ohne angenommenes Gebot passiert nichts. */
    private void openRatingDialog(ListingView listing) {
        String acceptedBidBlockId = listing.acceptedBidBlockId;
        // Without an accepted bid id the dialog is not opened, and nothing is reported.
        if (acceptedBidBlockId == null || acceptedBidBlockId.isBlank()) {
            return;
        }
        class_310.method_1551().method_1507(new OpkontorRatingScreen(this, listing.blockId,
                acceptedBidBlockId, tradeCounterpartyName(listing), listing.item == null
                ? null
                : listing.item.displayName));
    }

    /** Ein gesetztes Limit ist nur änderbar, solange kein Gebot vorliegt oder ausgeblendet ist. */
    private boolean canChangePriceLimit(ListingView listing) {
        // Only the user's own, not yet accepted listings with a blockId qualify.
        if (listing == null || !listing.mine || listing.blockId == null || listing.accepted) {
            return false;
        }
        if (!hasPriceLimit(listing)) {
            return true; //noch ohne Limit: erstes Setzen bleibt moeglich
        }
        // Any bid not rejected locks an existing limit, even one not marked valid, and so does any
        // hidden bid.
        return listing.hiddenBidCount == 0
                && listing.bids.stream().noneMatch(bid -> !bid.rejected);
    }

    private static boolean hasPriceLimit(ListingView listing) {
        return listing != null && listing.priceLimit != null && listing.priceLimit.signum() > 0;
    }

    private boolean canDeleteListing(ListingView listing) {
        if (listing == null || !listing.mine || listing.blockId == null) {
            return false;
        }
        if (listing.accepted) {
            return false;
        }
        return true;
    }

    /** Angenommene Handel: verborgene immer, sonst erst wenn keine Bewertung mehr aussteht. */
    private boolean canHideListing(ListingView listing) {
        if (listing == null || !listing.accepted || listing.blockId == null) {
            return false;
        }
        // An already hidden listing always stays toggleable, so it can be shown again.
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            return true;
        }
        // A trade still waiting for this user's rating cannot be hidden.
        return !canRateTrade(listing);
    }

    /** Offene Einträge: verborgene immer, eigene nie, fremde nur ohne eigenes Gebot. */
    private boolean canHideOpenListing(ListingView listing) {
        if (listing == null || listing.accepted || listing.blockId == null) {
            return false;
        }
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            return true;
        }
        // Own open listings can be unhidden above but never hidden.
        if (listing.mine) {
            return false;
        }
        // Foreign listings carrying the user's own bid stay visible.
        return !listing.hasMyBid;
    }

    private boolean canToggleHidden(ListingView listing) {
        return canHideListing(listing) || canHideOpenListing(listing);
    }

    private boolean canReportAcceptedTrade(ListingView listing) {
        return listing != null
                && listing.accepted
                && (listing.mine || listing.acceptedBidMine);
    }

    /** Der gewählte Übergabeweg, leer wenn keiner. */
    private static String route(HandoverView handover) {
        return handover == null || handover.route == null ? "" : handover.route.trim();
    }

    /** Bin ich der Verkäufer? Bei einem Gesuch der angenommene Bieter,
     *  sonst wer das Angebot eingetragen hat. */
    private static boolean isSellerOf(ListingView listing) {
        if (listing == null) {
            return false;
        }
        // listingType is compared case-insensitively, and any other type counts as an offer.
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.acceptedBidMine : listing.mine;
    }

    private String handoverStatusText(ListingView listing) {
        HandoverView handover = listing == null ? null : listing.handover;
        // Checked in this order: disputed, then complete, then a chosen route, then no route.
        if (handover != null && handover.disputed) {
            return "Übergabe: als strittig vermerkt.";
        }
        if (handover != null && handover.complete) {
            return "Übergabe: abgeschlossen.";
        }
        if (handover != null && !route(handover).isEmpty()) {
            if (!handover.started) {
                return "Übergabe: noch nicht begonnen.";
            }
            java.util.List<String> open = new java.util.ArrayList<>();
            java.math.BigDecimal money = handover.agreedAmount;
            // Shows the agreed amount minus what is already paid, unless the payment counts as
            // settled.
            if (money != null && !handover.paymentSettled()) {
                open.add(OpkontorFormat.amount(money.subtract(handover.paid)) + " $");
            }
            if (handover.agreedCount > handover.goodsReceived) {
                // For example, 64 agreed and 40 received gives "24 Stück".
                open.add((handover.agreedCount - handover.goodsReceived) + " Stück");
            }
            return open.isEmpty()
                    ? "Übergabe: läuft."
                    : "Übergabe: offen sind " + String.join(" und ", open) + ".";
        }
        return isSellerOf(listing)
                ? "Übergabe: kein Weg gewählt - es wird nichts automatisch erkannt. Lege ihn unter \"Übergabe\" fest."
                : "Übergabe: kein Weg gewählt - es wird nichts automatisch erkannt. Der Verkäufer legt ihn fest.";
    }

}
