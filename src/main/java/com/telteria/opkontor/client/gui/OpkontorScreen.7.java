package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {

    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

    /**
     * Set only together with Mode.CATEGORY in the click handler and cleared on every other mode
     * change.
     */
    private String selectedCategory;

    private Mode mode = Mode.HOME;


    private ListingView selectedListing;
    private ItemPayload selectedDatabaseItem;
    private int middleScroll;
    private int rightScroll;
    /**
     * Bounds of the clickable link, valid only while twitchLinkVisible is true.
     */
    private int twitchLinkX;
    private int twitchLinkY;
    private int twitchLinkW;
    private int twitchLinkH;
    private boolean twitchLinkVisible;
    /** Klickbare Zeilen im mittleren Bereich. */
    private final List<RowHit> middleRows = new ArrayList<>();

    /** Klickbare Gebotszeilen auf Home. */
    private final List<RowHit> homeBidRows = new ArrayList<>();
    private final List<PendingRatingHit> pendingRatingRows = new ArrayList<>();
    private final List<RowHit> acceptButtons = new ArrayList<>();
    private final List<RowHit> counterOfferButtons = new ArrayList<>();
    private final List<RowHit> acceptCounterOfferButtons = new ArrayList<>();
    private final List<RowHit> recounterOfferButtons = new ArrayList<>();
    private final List<RowHit> rejectCounterOfferButtons = new ArrayList<>();
    private final List<RowHit> deleteBidButtons = new ArrayList<>();
    private final List<RowHit> rejectBidButtons = new ArrayList<>();
    private final List<RowHit> withdrawBidButtons = new ArrayList<>();
    private final List<RowHit> rejectedBidDeleteButtons = new ArrayList<>();
    private final List<RowHit> rejectedBidCounterButtons = new ArrayList<>();
    private final List<ListingHit> deleteListingButtons = new ArrayList<>();
    private final List<ListingHit> priceLimitButtons = new ArrayList<>();
    private final List<ListingHit> ratingButtons = new ArrayList<>();
    private final List<ListingHit> hideListingButtons = new ArrayList<>();
    private final List<NoteHit> restrictionNoteButtons = new ArrayList<>();
    private final List<ListingHit> reportButtons = new ArrayList<>();
    private final List<ListingHit> handoverButtons = new ArrayList<>();
    private final List<CategoryHit> categoryButtons = new ArrayList<>();
    private final List<ActionHit> actionButtons = new ArrayList<>();

    private final List<RowHit> leftModeButtons = new ArrayList<>();
    private class_342 searchField;
    private SearchMode searchMode = SearchMode.OFFERS;
    private AmountUnit requestAmountUnit = AmountUnit.PIECES;
    private boolean priceCalculatorOpen;
    private final List<ActionHit> priceCalculatorButtons = new ArrayList<>();
    /**
     * Bounds of the open calculator. A width of 0 disables the inside-box click test.
     */
    private int calculatorBoxX;
    private int calculatorBoxY;
    private int calculatorBoxW;
    private int calculatorBoxH;
    private class_2561 hoverTooltip;

    @Environment(EnvType.CLIENT)
    private enum Mode { HOME, MY_SELL, MY_REQUESTS, MY_BIDS, CATEGORY }
    @Environment(EnvType.CLIENT)
    private enum ActionType {
        REFRESH, SUBMIT_BID,
        AMOUNT_UNIT,
        SELL_FROM_HAND, REQUEST_FROM_HAND, USE_HAND_ITEM, ITEM_DATABASE, SEARCH_MODE, SETTINGS,
        PRICE_CALCULATOR, PRICE_CALCULATOR_APPLY
    }

    @Environment(EnvType.CLIENT)
    private static final class ListingHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final ListingView listing;

        ListingHit(int x, int y, int w, int h, ListingView listing) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.listing = listing;
        }

        /**
         * A zero height means the hit was clipped fully out of view, so it never matches. Both
         * edges are inclusive.
         */
        boolean contains(double mx, double my) {
            return h > 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        /**
         * Shrinks the hit to the visible band. For example, y = 90 and h = 20, clipped to
         * 100..200, gives y = 100 and h = 10. A hit entirely outside gets h = 0.
         */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(y, top);
            int visibleBottom = Math.min(y + h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    private boolean drawBidButtonBase(class_332 context, int x, int y, int w, int h, boolean enabled, int mouseX, int mouseY) {
        boolean hover = enabled && hovered(x, y, w, h, mouseX, mouseY);
        int bg = enabled ? (hover ? -15198184 : -14540254) : -15066598;
        context.method_25294(x, y, x + w, y + h, bg);
        OpkontorTheme.draw3DBorder(context, x, y, w, h, hover ? -8326 : -11908532, -13816523);
        return hover;
    }

    private void drawBidTextButton(class_332 context, int x, int y, int w, int h, String label, String tooltip, boolean compact, boolean enabled, int activeColor, int mouseX, int mouseY) {
        boolean hover = drawBidButtonBase(context, x, y, w, h, enabled, mouseX, mouseY);
        int color = enabled ? (hover ? -8326 : activeColor) : -7829368;
        if (label != null) {
            context.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2, color);
        }
        // The hover value returned by the base is false for disabled buttons, so the bounds are
        // tested again here. Disabled buttons still show their tooltip, and enabled ones show it
        // only in compact form.
        boolean over = hovered(x, y, w, h, mouseX, mouseY);
        if (over && tooltip != null && (compact || !enabled)) {
            this.hoverTooltip = class_2561.method_43470(tooltip);
        }
    }

    /**
     * Registers a hit box with the same bounds each time it is drawn.
     */
    private void drawListingInlineButton(class_332 context, int x, int y, int width, int height, String text, ListingView listing, List<ListingHit> target, int mouseX, int mouseY) {
        boolean hover = hovered(x, y, width, height, mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, hover ? -15198184 : -14540254);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, hover ? -8326 : -11908532, -13816523);
        context.method_25300(this.field_22793, text, x + width / 2, y + (height - 8) / 2, hover ? -8326 : -2838729);
        target.add(new ListingHit(x, y, width, height, listing));
    }

    @Environment(EnvType.CLIENT)
    private record RestrictionRow(String label, String value, int color, String note) {
    }

    /**
     * Clickable info badge holding the note that opens in a message dialog. It clips like
     * ListingHit.
     */
    @Environment(EnvType.CLIENT)
    private static final class NoteHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final String title;
        final String text;

        NoteHit(int x, int y, int w, int h, String title, String text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.title = title;
            this.text = text;
        }

        boolean contains(double mouseX, double mouseY) {
            return h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(y, top);
            int visibleBottom = Math.min(y + h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    private void drawInfoBadge(class_332 context, int x, int y, RestrictionRow row, int mouseX, int mouseY) {
        int inset = 2;
        int hitX = x - inset;
        int hitY = y - inset;
        // The clickable area is 13 px square and starts 2 px above and to the left of the 9 px
        // badge, leaving a 2 px margin on every side.
        boolean hover = hovered(hitX, hitY, 13, 13, mouseX, mouseY);
        int color = hover ? -8326 : -2838729;
        // Two overlapping 9 px fills, each one px shorter on one axis, leave the four corner
        // pixels open.
        context.method_25294(x + 1, y, x + 9 - 1, y + 9, color);
        context.method_25294(x, y + 1, x + 9, y + 9 - 1, color);
        // Kept at least 1 so the centering stays within the badge even if the glyph reports no
        // width.
        int glyphWidth = Math.max(1, this.field_22793.method_1727("i") - 1);
        context.method_51433(this.field_22793, "i", x + (9 - glyphWidth) / 2, y + 1, -14540254, false);
        restrictionNoteButtons.add(new NoteHit(hitX, hitY, 13, 13, noteTitle(row), row.note()));
    }

    /**
     * Drops a single trailing colon, so "Preis:" becomes "Preis". The label must be non-null.
     */
    private static String noteTitle(RestrictionRow row) {
        String label = row.label();
        return label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
    }

    private boolean infoBadgeFitsBeside(RestrictionRow row, int width) {
        int lastLineLeft;
        int lastLineWidth;
        if (fitsBeside(row.label(), row.value(), width)) {
            lastLineLeft = 84;
            lastLineWidth = this.field_22793.method_1727(row.value());
        } else {
            List<String> lines = wrap(row.value(), width - 6);
            lastLineLeft = 6;
            lastLineWidth = lines.isEmpty() ? 0 : this.field_22793.method_1727(lines.get(lines.size() - 1));
        }
        // This must use the same offsets as drawRestrictionRow (84 beside, 6 when wrapped), or the
        // badge drawn there would not match this check. It needs a 4 px gap plus the 9 px badge.
        // For example, a 30 px value beside its label fits when the width is at least 84 + 30 + 13
        // = 127.
        return lastLineLeft + lastLineWidth + 4 + 9 <= width;
    }

    /**
     * Returns the y where the next row starts. Beside the label, a row takes 14 px. Wrapped, the
     * lines start 11 px down, advance 12 px each and add 3 px after the last. Two lines give a
     * last line at y + 23 and a bottom of y + 38. A badge that does not fit is placed below and
     * adds 13 px. The note must be non-null.
     */
    private int drawRestrictionRow(class_332 context, RestrictionRow row, int x, int y, int width, int mouseX, int mouseY) {
        context.method_25303(this.field_22793, trim(row.label(), width), x, y, -2838729);
        int lastLineX;
        int lastLineY;
        int lastLineWidth;
        int bottom;
        if (fitsBeside(row.label(), row.value(), width)) {
            context.method_25303(this.field_22793, row.value(), x + 84, y, row.color());
            lastLineX = x + 84;
            lastLineY = y;
            lastLineWidth = this.field_22793.method_1727(row.value());
            bottom = y + 14;
        } else {
            List<String> lines = wrap(row.value(), width - 6);
            int lineY = y + 11;
            for (String line : lines) {
                context.method_25303(this.field_22793, line, x + 6, lineY, row.color());
                lineY += 12;
            }
            lastLineX = x + 6;
            // With no wrapped lines this becomes y - 1 and the width 0, so a badge would sit at
            // the indent near the label line.
            lastLineY = lineY - 12;
            lastLineWidth = lines.isEmpty() ? 0 : this.field_22793.method_1727(lines.get(lines.size() - 1));
            bottom = lineY + 3;
        }

        // Rows without a note get no badge and no extra height.
        if (row.note().isBlank()) {
            return bottom;
        }

        if (infoBadgeFitsBeside(row, width)) {
            drawInfoBadge(context, lastLineX + lastLineWidth + 4, lastLineY - 1, row, mouseX, mouseY);
            return bottom;
        }

        drawInfoBadge(context, x + 6, bottom, row, mouseX, mouseY);
        return bottom + 9 + 4;
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // While the calculator is open, Enter applies it and Escape closes it. All other keys
        // follow the normal handling.
        if (priceCalculatorOpen) {
            // Enter or keypad Enter
            if (keyEvent.comp_4795() == 257 || keyEvent.comp_4795() == 335) {
                applyPriceCalculator();
                return true;
            }
            // Escape
            if (keyEvent.comp_4795() == 256) {
                closePriceCalculator();
                return true;
            }
        }
        return super.method_25404(keyEvent);
    }



    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Converts the click into the same virtual coordinate space the hit boxes were recorded in
        // during drawing. Every test below compares against those recorded boxes, so it has to run
        // before any of them.
        click = toVirtual(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Scroll dragging and the link react only to mouse button 0.
        if (click.method_74245() == 0 && tryBeginScrollDrag(mouseX, mouseY)) return true;

        if (click.method_74245() == 0 && twitchLinkVisible && mouseX >= twitchLinkX && mouseX <= twitchLinkX + twitchLinkW && mouseY >= twitchLinkY && mouseY <= twitchLinkY + twitchLinkH) {
            class_407.method_49623(this, "https://stream.example/channel");
            return true;
        }

        // The first matching list wins and returns, so the order of these loops sets priority
        // where boxes overlap. The calculator's apply button is tested before the calculator box
        // itself, or clicks on it would be swallowed by the box test below.
        for (ActionHit hit : priceCalculatorButtons) {
            if (hit.contains(mouseX, mouseY) && hit.action == ActionType.PRICE_CALCULATOR_APPLY) {
                applyPriceCalculator();
                return true;
            }
        }

        // While the calculator is open, any click inside its box goes only to the superclass
        // handler. Buttons drawn underneath it can never fire. The width check skips this when the
        // box was never laid out.
        if (priceCalculatorOpen && calculatorBoxW > 0
                && mouseX >= calculatorBoxX && mouseX <= calculatorBoxX + calculatorBoxW
                && mouseY >= calculatorBoxY && mouseY <= calculatorBoxY + calculatorBoxH) {
            return super.method_25402(click, doubled);
        }

        // Any hit with an action consumes the click, even when the action is unhandled.
        for (ActionHit hit : actionButtons) {
            if (hit.contains(mouseX, mouseY) && hit.action != null) {
                switch (hit.action) {
                    case REFRESH -> sync.syncManual();
                    case SUBMIT_BID -> submitBid();
                    case AMOUNT_UNIT -> requestAmountUnit = requestAmountUnit.next();
                    case SELL_FROM_HAND -> withDatabaseReady(this::createListingFromHand);
                    case REQUEST_FROM_HAND -> withDatabaseReady(this::createRequestFromHand);
                    // Clearing the database item and selection makes the held item the input
                    // source.
                    case USE_HAND_ITEM -> {
                        selectedDatabaseItem = null;
                        selectedListing = null;
                        rightScroll = 0;
                        addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470("Item aus der Hand ausgewählt."));
                        rebuildInputs();
                    }
                    case ITEM_DATABASE -> class_310.method_1551().method_1507(new OpkontorItemDatabaseScreen(this));
                    // Toggling the search mode invalidates the current selection and both scroll
                    // positions.
                    case SEARCH_MODE -> {
                        searchMode = searchMode.toggle();
                        selectedListing = null;
                        middleScroll = 0;
                        rightScroll = 0;
                        rebuildInputs();
                    }
                    case SETTINGS -> class_310.method_1551().method_1507(new OpkontorSettingsScreen(this));
                    case PRICE_CALCULATOR -> togglePriceCalculator();
                    case PRICE_CALCULATOR_APPLY -> applyPriceCalculator();
                    default -> {
                    }
                }
                return true;
            }
        }

        // Switching modes clears the category, the selected listing and both scroll offsets so no
        // stale position carries over.
        for (RowHit hit : leftModeButtons) {
            if (hit.contains(mouseX, mouseY) && hit.mode != null) {
                mode = hit.mode;
                selectedCategory = null;
                selectedListing = null;
                middleScroll = 0;
                rightScroll = 0;
                rebuildInputs();
                return true;
            }
        }

        for (CategoryHit hit : categoryButtons) {
            if (hit.contains(mouseX, mouseY)) {
                // The "__HOME__" marker stands for home rather than a category. It also clears the
                // search text.
                if ("__HOME__".equals(hit.category)) {
                    selectedCategory = null;
                    selectedListing = null;
                    mode = Mode.HOME;
                    middleScroll = 0;
                    rightScroll = 0;
                    if (searchField != null) searchField.method_1852("");
                    rebuildInputs();
                    return true;
                }
                // Choosing a real category also asks the sync manager for a sync if one is due.
                selectedCategory = hit.category;
                selectedListing = null;
                mode = Mode.CATEGORY;
                middleScroll = 0;
                rightScroll = 0;
                rebuildInputs();
                sync.syncIfDue();
                return true;
            }
        }

        for (RowHit hit : acceptButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                BidOffer b = hit.bid;
                // A counter offer counts as acceptable only when it exists, has an amount, came
                // from the other side and is not still pending. In that case the same button
                // accepts the counter offer instead of the original bid.
                boolean acceptsCounter = b.counterOfferBlockId != null
                        && !b.counterOfferBlockId.isBlank()
                        && b.counterAmount != null
                        && !b.counterMine
                        && !b.counterPending;
                if (acceptsCounter) {
                    sync.acceptCounterOffer(hit.listing.blockId, b.bidBlockId, b.counterOfferBlockId);
                } else {
                    sync.acceptBid(hit.listing.blockId, b.bidBlockId);
                }
                return true;
            }
        }

        // Only the listing owner may counter an incoming bid.
        for (RowHit hit : counterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null && hit.listing.mine) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        for (RowHit hit : acceptCounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                sync.acceptCounterOffer(hit.listing.blockId, hit.bid.bidBlockId, hit.bid.counterOfferBlockId);
                return true;
            }
        }

        for (RowHit hit : recounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        for (RowHit hit : rejectCounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                sync.rejectCounterOffer(hit.listing.blockId, hit.bid.bidBlockId, hit.bid.counterOfferBlockId);
                return true;
            }
        }

        for (RowHit hit : deleteBidButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.listing.mine
                    && !hit.bid.accepted) {
                sync.deleteBid(hit.listing.blockId, hit.bid.bidBlockId);
                // The selected listing is updated locally right away rather than waiting for the
                // next sync.
                removeBidFromSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        // A bid can be rejected only once and never after acceptance.
        for (RowHit hit : rejectBidButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.listing.mine
                    && !hit.bid.accepted
                    && !hit.bid.rejected) {
                sync.rejectBid(hit.listing.blockId, hit.bid.bidBlockId);
                markBidRejectedInSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        // Unlike the owner's delete button above, this one requires the bid itself to be the
        // player's own.
        for (RowHit hit : rejectedBidDeleteButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.bid.mine
                    && !hit.bid.accepted) {
                sync.deleteBid(hit.listing.blockId, hit.bid.bidBlockId);
                removeBidFromSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        for (RowHit hit : rejectedBidCounterButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.bid.mine
                    && !hit.bid.accepted) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        // A withdrawal asks for confirmation first and is not offered once the bid or the listing
        // is accepted.
        for (RowHit hit : withdrawBidButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null && !hit.bid.accepted && !hit.listing.accepted) {
                ListingView listing = hit.listing;
                BidOffer bidToWithdraw = hit.bid;
                class_310.method_1551().method_1507(new OpkontorMessageScreen(
                        this,
                        "Gebot zurückziehen",
                        List.of(
                                "Möchtest du dein Gebot wirklich zurückziehen?",
                                "Betrag: " + OpkontorFormat.amount(bidToWithdraw.amount) + " " + bidToWithdraw.currency,
                                "Dies kann nicht rückgängig gemacht werden."
                        ),
                        "Zurückziehen",
                        () -> {
                            // The listing and bid were copied into locals before the dialog
                            // opened, so this confirmation acts on the row that was clicked.
                            sync.deleteBid(listing.blockId, bidToWithdraw.bidBlockId);
                            removeBidFromSelectedListing(listing.blockId, bidToWithdraw.bidBlockId);
                        }
                ));
                return true;
            }
        }

        // The can-checks are evaluated again at click time, so a hit recorded while the state
        // allowed the action does nothing after it changed.
        for (ListingHit hit : ratingButtons) {
            if (hit.contains(mouseX, mouseY) && canRateTrade(hit.listing)) {
                openRatingDialog(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : priceLimitButtons) {
            if (hit.contains(mouseX, mouseY) && canChangePriceLimit(hit.listing)) {
                openPriceLimitDialog(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : deleteListingButtons) {
            if (hit.contains(mouseX, mouseY) && canDeleteListing(hit.listing)) {
                ListingView toDelete = hit.listing;
                List<String> lines = new ArrayList<>();
                lines.add("Möchtest du diesen Eintrag wirklich löschen?");
                // The warning about expiring bids appears only when active bids exist.
                if (hasActiveBids(toDelete)) lines.add("Die vorliegenden Gebote verfallen dabei.");
                lines.add("Dies kann nicht rückgängig gemacht werden.");
                class_310.method_1551().method_1507(new OpkontorMessageScreen(
                        this,
                        "Eintrag löschen",
                        lines,
                        "Löschen",
                        () -> deleteListingConfirmed(toDelete)
                ));
                return true;
            }
        }

        for (NoteHit hit : restrictionNoteButtons) {
            if (hit.contains(mouseX, mouseY)) {
                class_310.method_1551().method_1507(new OpkontorMessageScreen(this, hit.title, List.of(hit.text)));
                return true;
            }
        }

        for (ListingHit hit : hideListingButtons) {
            if (hit.contains(mouseX, mouseY) && canToggleHidden(hit.listing)) {
                toggleListingHidden(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : reportButtons) {
            if (hit.contains(mouseX, mouseY) && canReportAcceptedTrade(hit.listing)) {
                class_310.method_1551().method_1507(new OpkontorReportInfoScreen(this, tradeCounterpartyName(hit.listing)));
                return true;
            }
        }

        // The handover and report buttons share the same accepted-trade check.
        for (ListingHit hit : handoverButtons) {
            if (hit.contains(mouseX, mouseY) && canReportAcceptedTrade(hit.listing)) {
                class_310.method_1551().method_1507(new OpkontorHandoverScreen(this, hit.listing));
                return true;
            }
        }

        for (PendingRatingHit hit : pendingRatingRows) {
            if (hit.contains(mouseX, mouseY)) {
                PendingRating rating = hit.rating;
                class_310.method_1551().method_1507(new OpkontorRatingScreen(
                        this,
                        rating.listingBlockId,
                        rating.bidBlockId,
                        rating.counterpartyName,
                        rating.itemName));
                return true;
            }
        }

        for (RowHit hit : homeBidRows) {
            if (hit.contains(mouseX, mouseY)) {
                selectListingFromHome(hit.listing);
                return true;
            }
        }

        for (RowHit hit : middleRows) {
            if (hit.contains(mouseX, mouseY)) {
                if (hit.mode != null) {
                    mode = hit.mode;
                    selectedCategory = null;
                    selectedListing = null;
                    middleScroll = 0;
                    return true;
                }
                // Selecting a listing keeps the mode and only resets the right panel scroll.
                if (hit.listing != null) {
                    selectedListing = hit.listing;
                    rightScroll = 0;
                    rebuildInputs();
                    return true;
                }
            }
        }

        // Clicks that match no recorded hit fall through to the superclass.
        return super.method_25402(click, doubled);
    }
}
