package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.classes.RatingSummary;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    private Mode mode = Mode.HOME;
    private ListingView selectedListing;
    private int rightScroll;
    private int rightDrawnHeight;
    private List<HomeBid> homeBids = List.of();
    private List<HomeBid> homeBidsCache;
    private List<ListingView> homeSource;
    private SearchMode homeSearchMode;
    private boolean homeHasOwnListingsCache;
    private boolean homeHasOwnListings;
    private int leftX;
    private int leftW;
    private int midW;
    private int topY;
    private final List<RowHit> homeBidRows = new ArrayList<>();
    private final List<PendingRatingHit> pendingRatingRows = new ArrayList<>();
    private final List<ActionHit> actionButtons = new ArrayList<>();
    private final List<RowHit> leftModeButtons = new ArrayList<>();
    private SearchMode searchMode = SearchMode.OFFERS;
    private class_2561 hoverTooltip;

    private void drawHome(class_332 context, int x, int y, int bottom, int mouseX, int mouseY) {
        y = this.drawWrapped(context, "Willkommen bei OPKONTOR. Links wählst du Item-Kategorien. In der Mitte erscheinen Verkaufsangebote. Rechts kannst du Details ansehen, Gebote abgeben oder als Verkäufer anonymisierte Gebote annehmen.", x, y, this.midW - 20, -2236963);
        y = this.drawOwnRating(context, x, y, mouseX, mouseY);
        y = this.drawPendingRatings(context, x, y, bottom, mouseX, mouseY);
        if (!this.homeHasOwnListings) {
            return;
        }
        y += 12;
        context.method_25303(this.field_22793, this.trim(this.homeBidHeading(), this.midW - 20), x, y, -2838729);
        y += 14;
        if (this.homeBids.isEmpty()) {
            context.method_25303(this.field_22793, this.trim(this.searchMode == SearchMode.REQUESTS ? "Noch keine Gebote auf deine Gesuche." : "Noch keine Gebote auf deine Angebote.", this.midW - 20), x, y, -7434605);
        } else {
            for (HomeBid entry : this.homeBids) {
                // Cards that have moved below the bottom end the loop. Cards above topY are
                // skipped but still advance y, so later cards keep their scrolled position. Only
                // drawn cards get a hit row.
                if (y > bottom) break;
                if (y + 34 >= this.topY) {
                    int cardW = this.midW - 20;
                    boolean hovered = this.hovered(x, y, cardW, 34, mouseX, mouseY);
                    this.drawHomeBidCard(context, entry, x, y, cardW, 34, hovered);
                    this.homeBidRows.add(new RowHit(x, y, cardW, 34, entry.listing(), entry.bid()));
                }
                // 34 px card plus a 4 px gap.
                y += 38;
            }
        }
    }

    /**
     * Draws the viewer's own rating on the home screen as half stars plus the count tier, the same
     * way it appears to everyone else.
     */
    private int drawOwnRating(class_332 context, int x, int y, int mouseX, int mouseY) {
        RatingSummary rating = this.sync.state().rating(this.sync.state().viewerPublicId());
        int width = this.midW - 20;
        y += 12;
        context.method_25303(this.field_22793, this.trim("Deine Bewertung", width), x, y, -2838729);
        y += 14;
        if (rating == null) {
            context.method_25303(this.field_22793, this.trim("Noch keine – ab drei Bewertungen wird sie angezeigt.", width), x, y, -7434605);
        } else {
            int starsWidth = OpkontorStars.width(this.field_22793);
            String tier = OpkontorStars.label(rating.halfStars) + "/5  (" + rating.countTier + ")";
            OpkontorStars.draw(context, this.field_22793, x, y, rating.halfStars, -2838729);
            // Math.max keeps the trim width from going negative in a narrow column.
            context.method_25303(this.field_22793, this.trim(tier, Math.max(0, width - starsWidth - 6)), x + starsWidth + 6, y, -7434605);
        }
        // The 15 px high area starting 1 px above covers the single rating line.
        if (this.hovered(x, y - 1, width, 15, mouseX, mouseY)) {
            this.hoverTooltip = class_2561.method_43470(rating == null ? "Unter drei Bewertungen sagt ein Schnitt nichts aus – bis dahin giltst du als „neu\"." : "So sehen dich andere: Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft.");
        }
        return y + 14;
    }

    private int drawPendingRatings(class_332 context, int x, int y, int bottom, int mouseX, int mouseY) {
        List<PendingRating> pending = this.sync.state().pendingRatings();
        // With nothing pending, y is returned unchanged and no heading is drawn.
        if (pending.isEmpty()) {
            return y;
        }
        y += 12;
        context.method_25303(this.field_22793, this.trim("Offene Bewertungen", this.midW - 20), x, y, -2838729);
        y += 14;
        for (PendingRating rating : pending) {
            if (y > bottom) break;
            // The same culling as the bid cards. Each step is 24 px card plus a 4 px gap, 28 in
            // all.
            if (y + 24 >= this.topY) {
                int cardW = this.midW - 20;
                boolean hovered = this.hovered(x, y, cardW, 24, mouseX, mouseY);
                context.method_25294(x, y, x + cardW, y + 24, hovered ? -15198184 : -14540254);
                OpkontorTheme.draw3DBorder(context, x, y, cardW, 24, hovered ? -8326 : -11908532, hovered ? -10861290 : -13816523);
                String item = rating.itemName != null && !rating.itemName.isBlank() ? rating.itemName : "Handel";
                String name = rating.counterpartyName != null && !rating.counterpartyName.isBlank() ? rating.counterpartyName : "Gegenseite";
                context.method_25303(this.field_22793, this.trim(item + "  ·  " + name, cardW - 12), x + 6, y + 8, -1);
                this.pendingRatingRows.add(new PendingRatingHit(x, y, cardW, 24, rating));
            }
            y += 28;
        }
        return y;
    }

    private void drawHomeBidCard(class_332 context, HomeBid entry, int x, int y, int cardWidth, int cardHeight, boolean hovered) {
        ListingView listing = entry.listing();
        BidOffer bid = entry.bid();
        boolean selected = listing == this.selectedListing;
        int bodyColor = selected ? -14013899 : (hovered ? -15198184 : -14540254);
        int light = selected ? -2838729 : (hovered ? -8326 : 872415231);
        // The highlighted shadow is used when the card is selected or hovered; a plain card gets
        // the dark shadow.
        int shadow = !(!selected && !hovered) ? -10861290 : -16777216;
        int rarity = OpkontorScreen.rarityColor(listing.item);
        context.method_25294(x, y, x + cardWidth, y + cardHeight, bodyColor);
        OpkontorTheme.draw3DBorder(context, x, y, cardWidth, cardHeight, light, shadow);
        context.method_25294(x + 5, y + 4, x + 7, y + cardHeight - 4, rarity);
        int textX = x + 12;
        if (listing.item != null) {
            class_1799 stack = this.renderStack(listing.item);
            context.method_51427(stack, x + 12, y + 9);
            context.method_51431(this.field_22793, stack, x + 12, y + 9);
            // With an item icon, the text moves from x+12 to x+34 to clear it.
            textX = x + 34;
        }
        String amountText = OpkontorFormat.amount(bid.amount) + " " + bid.currency;
        int amountWidth = this.field_22793.method_1727(amountText);
        context.method_25303(this.field_22793, amountText, x + cardWidth - 8 - amountWidth, y + 6, -2838729);
        // The name width is kept at no less than 12 even when the amount crowds it. For example,
        // cardWidth 200, textX x+34 and amount 60 wide leave 200-14-60-34 = 92.
        int nameWidth = Math.clamp(x + cardWidth - 14 - amountWidth - textX, 12, Integer.MAX_VALUE);
        this.drawFormattedItemName(context, listing.item, "", textX, y + 6, nameWidth);
        StringBuilder second = new StringBuilder();
        second.append('#').append(listing.index).append("  ").append(this.isRequest(listing) ? "Gesuch" : "Angebot");
        // The open-bid count is added only when more than one bid competes.
        if (entry.openBids() > 1) {
            second.append("  ·  ").append(this.isRequest(listing) ? "Bestpreis" : "Höchstgebot").append(" von ").append(entry.openBids());
        }
        // A running counter-offer is shown instead of the pending-witness note when both apply.
        if (bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank()) {
            second.append("  ·  Gegenangebot läuft");
        } else if (bid.pending) {
            second.append("  ·  Wartet auf Zeugen");
        }
        context.method_25303(this.field_22793, this.trim(second.toString(), x + cardWidth - 8 - textX), textX, y + 19, -7434605);
    }

    private String homeBidHeading() {
        return this.searchMode == SearchMode.REQUESTS ? "Neueste Gebote auf deine Gesuche" : "Neueste Gebote auf deine Angebote";
    }

    private void refreshHomeData(boolean home) {
        // Leaving home clears only the shown data. The cache survives, so returning with the same
        // listings and mode reuses it.
        if (!home) {
            this.homeBids = List.of();
            this.homeHasOwnListings = false;
            return;
        }
        List<ListingView> source = this.sync.state().listings();
        // The cache is reused only while the state hands back the very same list instance and the
        // search mode is unchanged. The comparison is by identity, so changed contents inside the
        // same list object are not picked up. A null cache forces a rebuild on the first call.
        if (this.homeBidsCache != null && this.homeSource == source && this.homeSearchMode == this.searchMode) {
            this.homeBids = this.homeBidsCache;
            this.homeHasOwnListings = this.homeHasOwnListingsCache;
            return;
        }
        ArrayList<HomeBid> bids = new ArrayList<HomeBid>();
        boolean anyOwn = false;
        for (ListingView listing : source) {
            if (!this.isOpenOwnListing(listing)) continue;
            // This is set for every open own listing, even one without bids. The heading and the
            // "no bids yet" line therefore still appear when nothing has been bid.
            anyOwn = true;
            BidOffer best = this.bestBid(listing, true);
            if (best == null) continue;
            bids.add(new HomeBid(listing, best, this.openBidCount(listing), OpkontorScreen.bidCreatedAt(best)));
        }
        // Newest bids come first. bidCreatedAt never returns null, and missing or unparsable times
        // become EPOCH, so those bids sort to the end.
        bids.sort(Comparator.comparing(HomeBid::createdAt).reversed());
        // Only the six newest bids are kept. The sublist is copied so the result does not stay a
        // view over the full list.
        if (bids.size() > 6) {
            bids = new ArrayList<>(bids.subList(0, 6));
        }
        this.homeBidsCache = List.copyOf(bids);
        this.homeHasOwnListingsCache = anyOwn;
        this.homeSource = source;
        this.homeSearchMode = this.searchMode;
        this.homeBids = this.homeBidsCache;
        this.homeHasOwnListings = anyOwn;
    }

    private boolean isOpenOwnListing(ListingView listing) {
        // The listing must be the viewer's own, not accepted and holding an item. It must also
        // match the current search mode and not be hidden locally.
        if (listing == null || !listing.mine || listing.accepted || listing.item == null) {
            return false;
        }
        return this.matchesSearchMode(listing) && !OpkontorHiddenListings.isHidden(listing.blockId);
    }

    /**
     * Returns EPOCH for a null bid, a blank time or text that Instant.parse rejects (it expects an
     * ISO-8601 instant in UTC). The result is never null, which the sort in refreshHomeData relies
     * on.
     */
    private static Instant bidCreatedAt(BidOffer bid) {
        if (bid == null || bid.createdAt == null || bid.createdAt.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(bid.createdAt);
        }
        catch (DateTimeParseException ignored) {
            return Instant.EPOCH;
        }
    }

    private void selectListingFromHome(ListingView listing) {
        if (listing == null) {
            return;
        }
        // Scroll is reset so the newly chosen details start at the top.
        this.selectedListing = listing;
        this.rightScroll = 0;
        this.rebuildInputs();
    }

    private void drawListingCard(class_332 context, ListingView listing, int x, int y, int cardWidth, int cardHeight, boolean hovered, int mouseX, int mouseY) {
        boolean selected = listing == this.selectedListing;
        int bodyColor = selected ? -14013899 : (hovered ? -15198184 : -14540254);
        int light = selected ? -2838729 : (hovered ? -16777216 : 872415231);
        int shadow = selected ? -10861290 : (hovered ? 587202559 : -16777216);
        int rarity = OpkontorScreen.rarityColor(listing.item);
        context.method_25294(x, y, x + cardWidth, y + cardHeight, bodyColor);
        OpkontorTheme.draw3DBorder(context, x, y, cardWidth, cardHeight, light, shadow);
        context.method_25294(x + 5, y + 4, x + 7, y + cardHeight - 4, rarity);
        if (listing.mine) {
            context.method_25294(x + cardWidth - 7, y + 4, x + cardWidth - 5, y + cardHeight - 4, -2838729);
        } else if (listing.hasMyBid) {
            context.method_25294(x + cardWidth - 7, y + 4, x + cardWidth - 5, y + cardHeight - 4, -8326);
        }
        // The own-position tag is dropped when the view lists only own listings anyway.
        String suffix = listing.mine ? (this.showsOnlyOwnListings() ? "" : "  [Eigene Position]") : (listing.hasMyBid ? "  [Gebot abgegeben]" : "");
        if (listing.pending) {
            suffix = suffix + "  [Ausstehend]";
        }
        if (listing.accepted) {
            suffix = suffix + "  [Vergeben]";
        }
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            suffix = suffix + "  [Ausgeblendet]";
        }
        this.drawFormattedItemName(context, listing.item, suffix, x + 14, y + 6, cardWidth - 28);
        String amount = listing.item == null ? "" : this.formatAmount(listing.item);
        String type = this.isRequest(listing) ? "Gesuch" : "Angebot";
        String secondLine = "#" + listing.index + "  " + type;
        if (!amount.isBlank()) {
            secondLine = secondLine + "  ·  " + amount;
        }
        boolean showPresence = this.showsPresence(listing);
        // 10 px are reserved so the presence dot fits after the trimmed text.
        int secondLineWidth = cardWidth - 28 - (showPresence ? 10 : 0);
        ListingStatus status = this.ownListingStatus(listing);
        if (status != null) {
            int statusWidth = this.field_22793.method_1727(status.text());
            // The status is drawn right-aligned only if at least 44 px stay free for the second
            // line. For example, width 172 and status 60 leave 104, and the line is then trimmed
            // to 104. Otherwise the status is left out.
            if (secondLineWidth - statusWidth - 8 >= 44) {
                context.method_25303(this.field_22793, status.text(), x + 14 + secondLineWidth - statusWidth, y + 19, status.color());
                secondLineWidth -= statusWidth + 8;
            }
        }
        String secondLineText = this.trim(secondLine, secondLineWidth);
        context.method_25303(this.field_22793, secondLineText, x + 14, y + 19, -5592406);
        if (showPresence) {
            // The dot sits 4 px after the text as actually drawn after trimming, not after the
            // full line.
            this.drawPresenceDot(context, x + 14 + this.field_22793.method_1727(secondLineText) + 4, y + 20, listing, mouseX, mouseY);
        }
    }

    private ListingStatus ownListingStatus(ListingView listing) {
        // Only own listings get a status. Checks run in order: accepted with its agreed amount,
        // then a running counter-offer, then the count of open bids.
        if (listing == null || !listing.mine) {
            return null;
        }
        if (listing.accepted) {
            BigDecimal agreed = this.acceptedAmount(listing);
            if (agreed == null) {
                // An accepted listing with no known amount shows no status at all.
                return null;
            }
            return new ListingStatus(OpkontorFormat.amount(agreed) + " $", -2838729);
        }
        BidOffer counter = this.openCounterOffer(listing);
        if (counter != null) {
            return counter.counterMine ? new ListingStatus("Gegenangebot läuft", -7434605) : new ListingStatus("Gegenangebot erhalten", -2838729);
        }
        int open = this.openBidCount(listing);
        if (open <= 0) {
            return new ListingStatus(this.isRequest(listing) ? "Keine Angebote" : "Keine Gebote", -7434605);
        }
        String word = this.isRequest(listing) ? (open == 1 ? "Angebot" : "Angebote") : (open == 1 ? "Gebot" : "Gebote");
        return new ListingStatus(open + " " + word, -2838729);
    }

    private BigDecimal acceptedAmount(ListingView listing) {
        if (listing == null) {
            return null;
        }
        // The handover amount takes precedence. Otherwise the first accepted bid that has an
        // amount is used.
        if (listing.handover != null && listing.handover.agreedAmount != null) {
            return listing.handover.agreedAmount;
        }
        for (BidOffer bid : listing.bids) {
            if (!bid.accepted || bid.amount == null) continue;
            return bid.amount;
        }
        return null;
    }

    private BidOffer openCounterOffer(ListingView listing) {
        if (listing == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            // Returns the first bid with a non-blank counter-offer id that is neither accepted nor
            // closed.
            if (bid.counterOfferBlockId == null || bid.counterOfferBlockId.isBlank() || bid.accepted || !this.isOpenBid(bid, true)) continue;
            return bid;
        }
        return null;
    }

    private boolean showsPresence(ListingView listing) {
        // The dot only appears during an unfinished handover where the viewer is the owner or the
        // accepted bidder.
        return listing != null && listing.accepted && listing.handover != null && !listing.handover.complete && (listing.mine || listing.acceptedBidMine);
    }

    private void drawPresenceDot(class_332 context, int x, int y, ListingView listing, int mouseX, int mouseY) {
        boolean online = this.counterpartyOnline(listing);
        int color = online ? -10759830 : -9803158;
        // A black square offset by 1 px gives the dot a shadow.
        context.method_25294(x + 1, y + 1, x + 1 + 4, y + 1 + 4, -16777216);
        context.method_25294(x, y, x + 4, y + 4, color);
        // The hover area reaches 2 px past each side of the 4×4 dot, giving an 8×8 target.
        if (mouseX >= x - 2 && mouseX <= x + 4 + 2 && mouseY >= y - 2 && mouseY <= y + 4 + 2) {
            String name = this.tradeCounterpartyName(listing);
            this.hoverTooltip = class_2561.method_43470(online ? name + " ist gerade online." : name + " wurde in den letzten Minuten nicht gesehen.");
        }
    }

    private void drawLeftModeButtons(class_332 context, int mouseX, int mouseY) {
        int buttonX = this.leftX + 8;
        int buttonW = this.leftW - 16;
        int buttonH = 22;
        int buttonY = this.leftModeButtonsTop();
        // The divider lies 5 px above the first button: 1 px gold line over 1 px shadow.
        int dividerY = buttonY - 5;
        int dividerGoldBottom = dividerY + 1;
        int dividerShadowBottom = dividerGoldBottom + 1;
        context.method_25294(this.leftX + 8, dividerY, this.leftX + this.leftW - 8, dividerGoldBottom, -2838729);
        context.method_25294(this.leftX + 8, dividerGoldBottom, this.leftX + this.leftW - 8, dividerShadowBottom, -10861290);
        this.drawLeftModeButton(context, buttonX, buttonY, buttonW, buttonH, "Meine Verkäufe", Mode.MY_SELL, mouseX, mouseY);
        // Buttons follow every 28 px, a 22 px button plus a 6 px gap.
        this.drawLeftModeButton(context, buttonX, buttonY += buttonH + 6, buttonW, buttonH, "Meine Gesuche", Mode.MY_REQUESTS, mouseX, mouseY);
        this.drawLeftModeButton(context, buttonX, buttonY += buttonH + 6, buttonW, buttonH, "Meine Gebote", Mode.MY_BIDS, mouseX, mouseY);
    }

    private void drawLeftModeButton(class_332 context, int x, int y, int width, int height, String text, Mode target, int mouseX, int mouseY) {
        boolean selected = this.mode == target;
        boolean hover = this.hovered(x, y, width, height, mouseX, mouseY);
        int bg = selected ? -14013899 : (hover ? -15198184 : -14540254);
        context.method_25294(x, y, x + width, y + height, bg);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, hover || selected ? -8326 : -11908532, hover || selected ? -10861290 : -13816523);
        context.method_25300(this.field_22793, this.trim(text, width - 8), x + width / 2, y + (height - 8) / 2, hover || selected ? -8326 : -1);
        // The hit row carries no listing; the target mode is its payload.
        this.leftModeButtons.add(new RowHit(x, y, width, height, null, target));
    }

    private void drawActionButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY) {
        // Uses the normal, non-switch colours.
        this.drawActionButton(context, x, y, width, height, text, action, mouseX, mouseY, false);
    }

    private void drawActionButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY, boolean useSwitchColors) {
        boolean hover = this.hovered(x, y, width, height, mouseX, mouseY);
        int bg = useSwitchColors ? (hover ? -8326 : -2838729) : (hover ? -15198184 : -14540254);
        int light = useSwitchColors ? (hover ? -8326 : -1996488705) : (hover ? -8326 : -11908532);
        int shadow = useSwitchColors ? -10861290 : (hover ? -10861290 : -13816523);
        int textColor = useSwitchColors ? -1 : (hover ? -8326 : -1);
        context.method_25294(x, y, x + width, y + height, bg);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, light, shadow);
        context.method_25300(this.field_22793, text, x + width / 2, y + (height - 8) / 2, textColor);
        // A hit area is registered on every draw call.
        this.actionButtons.add(new ActionHit(x, y, width, height, action));
    }

    private void drawRight(class_332 context, int mouseX, int mouseY) {
        int contentTop = this.topY + 12 - this.rightScroll;
        int contentBottom = this.drawRightContent(context, mouseX, mouseY);
        // contentTop already subtracts the scroll, so this is the full content height whatever the
        // scroll. With topY 40 and rightScroll 30, contentTop is 22; content ending at 322 gives
        // 300. It is clamped so it never goes below zero.
        this.rightDrawnHeight = Math.clamp(contentBottom - contentTop, 0, Integer.MAX_VALUE);
    }

    @Environment(value=EnvType.CLIENT)
    private record ListingStatus(String text, int color) {
    }

    @Environment(value=EnvType.CLIENT)
    private record HomeBid(ListingView listing, BidOffer bid, int openBids, Instant createdAt) {
    }

    @Environment(value=EnvType.CLIENT)
    private static final class PendingRatingHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final PendingRating rating;

        PendingRatingHit(int x, int y, int w, int h, PendingRating rating) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rating = rating;
        }

        boolean contains(double mouseX, double mouseY) {
            // The edges are inclusive. A zero height never matches, so fully clipped rows cannot
            // be clicked.
            return this.h > 0 && mouseX >= (double)this.x && mouseX <= (double)(this.x + this.w) && mouseY >= (double)this.y && mouseY <= (double)(this.y + this.h);
        }

        /**
         * Crops the hit area to the visible range between top and bottom.
         */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static final class ActionHit {
        final int x;
        final int y;
        final int w;
        final int h;
        final ActionType action;

        ActionHit(int x, int y, int w, int h, ActionType action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(double mx, double my) {
            // The edges are inclusive on all four sides.
            return mx >= (double)this.x && mx <= (double)(this.x + this.w) && my >= (double)this.y && my <= (double)(this.y + this.h);
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static enum ActionType {
        REFRESH,
        SUBMIT_BID,
        AMOUNT_UNIT,
        SELL_FROM_HAND,
        REQUEST_FROM_HAND,
        USE_HAND_ITEM,
        ITEM_DATABASE,
        SEARCH_MODE,
        SETTINGS,
        PRICE_CALCULATOR,
        PRICE_CALCULATOR_APPLY;

    }

    @Environment(value=EnvType.CLIENT)
    private static enum SearchMode {
        OFFERS("Angebote"),
        REQUESTS("Gesuche");

        final String label;

        private SearchMode(String label) {
            this.label = label;
        }

        SearchMode toggle() {
            return this == OFFERS ? REQUESTS : OFFERS;
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static enum Mode {
        HOME,
        MY_SELL,
        MY_REQUESTS,
        MY_BIDS,
        CATEGORY;

    }
}
