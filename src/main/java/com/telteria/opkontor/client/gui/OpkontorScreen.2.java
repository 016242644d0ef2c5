package com.telteria.opkontor.client.gui;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorBuild;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Main client screen: three scrollable columns (categories and modes, listings, details) in a
 * framed layout. It registers as a sync listener and detaches again on close or removal.
 */
@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {

    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

    private Mode mode  = Mode.HOME;
    private ListingView selectedListing;

    private int leftScroll;
    private int middleScroll;
    private int rightScroll;
    private ScrollColumn draggingScroll;
    private int scrollDragGrabOffset;

    private net.minecraft.class_342 bidField;
    /**
     * The blockId of the listing the current bidField was built for, or null when no field exists.
     * rebuildInputs uses it to decide whether typed text and focus carry over.
     */
    private String bidFieldListingId;

    private int leftX;
    private int leftW;
    private int midX;
    private int midW;
    private int rightX;
    private int rightW;
    private int topY;
    private int panelH;

    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;

    @Environment(EnvType.CLIENT)
    private enum ScrollColumn { LEFT, MIDDLE, RIGHT }

    private final List<RowHit> middleRows = new ArrayList<>();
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
    private final List<OpkontorNoticeOverlay.Notice> screenNotices = new ArrayList<>();
    private class_2561 hoverTooltip;
    private OpkontorNoticeOverlay.Notice databaseLoadingNotice;

    private static final boolean ALPHA_TEST = OpkontorBuild.isAlpha();
    private static final class_2561 ALPHA_TITLE_LINE = class_2561.method_43470(
            "[" + OpkontorBuild.label() + " - Handel derzeit nicht verbindlich!]")
            .method_27692(class_124.field_1067);

    @Environment(EnvType.CLIENT)
    private enum Mode {
        HOME,
        MY_SELL,
        MY_REQUESTS,
        MY_BIDS,
        CATEGORY
    }

    @Environment(EnvType.CLIENT)
    private enum ActionType {
        REFRESH, SUBMIT_BID, AMOUNT_UNIT, SELL_FROM_HAND, REQUEST_FROM_HAND, USE_HAND_ITEM, ITEM_DATABASE, SEARCH_MODE, SETTINGS, PRICE_CALCULATOR, PRICE_CALCULATOR_APPLY
    }

    private void rebuildInputs() {
        // Typed text and focus survive a rebuild only when the new field is for the same listing.
        // Selecting a different listing starts with an empty field.
        boolean sameListing = bidField != null && bidFieldListingId != null && selectedListing != null
                && bidFieldListingId.equals(selectedListing.blockId);
        String previousBid = sameListing ? bidField.method_1882() : "";
        boolean wasFocused = sameListing && bidField.method_25370();
        // The old field is removed before a new one is added, so at most one bid field is ever
        // registered.
        if (bidField != null) {
            method_37066(bidField);
            bidField = null;
        }
        bidFieldListingId = null;

        if (canBidOnListing(selectedListing)) {
            String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
            int gap = 4;
            int inputX = rightX + 12;
            int inputRight = rightX + rightW - 12;
            int minFieldW = field_22793.method_1727("999") + 12;
            // Width example: with rightW 200 the span between inputX and inputRight is 176. A
            // 70-wide button leaves 176 - 4 - 70 = 102 for the field. The field never gets
            // narrower than "999" plus 12.
            int buttonW = Math.clamp(field_22793.method_1727(buttonText) + 20, 70, Integer.MAX_VALUE);
            int fieldW = Math.clamp(inputRight - inputX - gap - buttonW, minFieldW, Integer.MAX_VALUE);
            int inputY = rightBidInputY();
            bidField = new net.minecraft.class_342(field_22793, inputX, inputY, fieldW, 20, class_2561.method_43470("Preis"));
            OpkontorPriceInput.attach(bidField);
            bidField.method_1852(previousBid);
            bidFieldListingId = selectedListing.blockId;
            method_37063(bidField);
            if (wasFocused) {
                method_25395(bidField);
                bidField.method_25365(true);
                bidField.method_1872(false);
            }
        }
    }

    private boolean canShowBidInput() {
        return canBidOnListing(selectedListing);
    }

    private boolean canBidOnListing(ListingView listing) {
        // Bidding needs a valid, unaccepted listing that is not the player's own, is not shown in
        // its own-listings tab, and has no bid from the player yet.
        return listing != null && !listing.mine && !isOwnListingsMode(listing) && !listing.accepted && listing.valid && !listing.hasMyBid;
    }

    private boolean isOwnListingsMode(ListingView listing) {
        // The own-listings tabs match only their listing kind: MY_SELL for non-requests and
        // MY_REQUESTS for requests.
        return listing != null && ((mode == Mode.MY_SELL && !isRequest(listing)) || (mode == Mode.MY_REQUESTS && isRequest(listing)));
    }

    private int rightBidInputY() {
        // The field sits at the bottom of the right content: 16 below topY, shifted by scroll, at
        // content height minus the 20-pixel field height (never above 0).
        return topY + 16 - rightScroll + rightBidInputContentY();
    }

    private int rightBidInputContentY() {
        return Math.clamp(rightContentHeight() - 20, 0, Integer.MAX_VALUE);
    }

    private void updateBidInputLayout() {
        if (bidField == null) return;

        if (!canShowBidInput()) {
            bidField.field_22764 = false;
            bidField.field_22763 = false;
            return;
        }

        String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
        int gap = 4;
        int inputX = rightX + 12;
        int inputRight = rightX + rightW - 12;
        int minFieldW = field_22793.method_1727("999") + 12;
        // These widths must match rebuildInputs and drawBidSubmitButton. The button is placed at
        // the field's right edge plus the same 4-pixel gap.
        int buttonW = Math.clamp(field_22793.method_1727(buttonText) + 20, 70, Integer.MAX_VALUE);
        int fieldW = Math.clamp(inputRight - inputX - gap - buttonW, minFieldW, Integer.MAX_VALUE);
        int inputY = rightBidInputY();
        // Only a field lying fully inside the panel's 1-pixel border is shown and made active. A
        // partly scrolled-out field is hidden and cannot be clicked.
        boolean fullyInsideRightPanel = inputY >= topY + 1 && inputY + 20 <= topY + panelH - 1;

        bidField.method_46421(inputX);
        bidField.method_46419(inputY);
        bidField.method_25358(fieldW);
        bidField.field_22764 = fullyInsideRightPanel;
        bidField.field_22763 = fullyInsideRightPanel;
    }

    private void drawBidSubmitButton(class_332 context, int mouseX, int mouseY) {
        // The button follows the field's visibility, so it scrolls out together with it.
        if (bidField == null || !bidField.field_22764 || !canShowBidInput()) return;
        String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
        int buttonW = Math.clamp(field_22793.method_1727(buttonText) + 20, 70, Integer.MAX_VALUE);
        int buttonX = bidField.method_46426() + bidField.method_25368() + 4;
        int buttonY = bidField.method_46427();
        drawActionButton(context, buttonX, buttonY, buttonW, 20, buttonText, ActionType.SUBMIT_BID, mouseX, mouseY);
    }

    @Override
    protected int minUiWidth() {
        return minFrameWidth() + 16;
    }

    @Override
    protected int minUiHeight() {
        return 256;
    }

    private int minLeftWidth() {
        int widest = field_22793.method_1727(label("HOME"));
        for (String category : CATEGORIES) {
            widest = Math.max(widest, field_22793.method_1727(label(category)));
        }
        return Math.max(96, widest + 8 + 16);
    }

    private int minFrameWidth() {
        // 150 and 130 are the middle and right minimums. 40 covers the 20 of frame padding plus
        // two 10-pixel column gaps.
        return Math.max(
                minLeftWidth() + 150 + 130 + 40,
                footerMinFrameWidth());
    }

    private void computeLayout() {
        // Margins are 3% of the screen size but at least 16, e.g. 1000 wide gives 30. They drop to
        // 8 when the frame would otherwise be too small.
        int marginX = Math.clamp(Math.round(field_22789 * 0.03F), 16, Integer.MAX_VALUE);
        int marginY = Math.clamp(Math.round(field_22790 * 0.03F), 16, Integer.MAX_VALUE);
        int minNeededW = minFrameWidth();
        if (field_22789 - marginX * 2 < minNeededW) marginX = 8;
        if (field_22790 - marginY * 2 < 180) marginY = 8;

        frameX = marginX;
        frameY = marginY;
        frameW = Math.clamp(field_22789 - marginX * 2, 1, Integer.MAX_VALUE);
        frameH = Math.clamp(field_22790 - marginY * 2, 1, Integer.MAX_VALUE);
        topY = frameY + 46;
        // 46 is taken for the title area and 74 below the panels. Panels stay at least 60 high
        // even if that overflows the frame.
        panelH = Math.clamp(frameH - 46 - 74, 60, Integer.MAX_VALUE);

        int contentW = Math.clamp(frameW - 20, 1, Integer.MAX_VALUE);
        leftW = Math.clamp(Math.round(contentW * 0.20F), minLeftWidth(), Integer.MAX_VALUE);
        rightW = Math.clamp(Math.round(contentW * 0.28F), 130, Integer.MAX_VALUE);
        midW = contentW - leftW - rightW - 20;
        // Middle column too narrow: take the missing width from the right column first, then from the left one
        if (midW < 150) {
            int missing = 150 - midW;
            int reduceRight = Math.clamp(rightW - 130, 0, missing);
            rightW -= reduceRight;
            missing -= reduceRight;
            // The left column shrinks only down to minLeftWidth. Example: contentW 400, leftW 110,
            // rightW 130 gives midW 140, and neither side can give anything, so midW stays 140.
            // The middle column can therefore end up under 150, but never under 60.
            int reduceLeft = Math.clamp(Math.clamp(leftW - minLeftWidth(), 0, Integer.MAX_VALUE), Integer.MIN_VALUE, missing);
            leftW -= reduceLeft;
            midW = Math.clamp(contentW - leftW - rightW - 20, 60, Integer.MAX_VALUE);
        }

        leftX = frameX + 10;
        midX = leftX + leftW + 10;
        rightX = midX + midW + 10;

        int maxRightEdge = frameX + frameW - 10;
        if (rightX + rightW > maxRightEdge) {
            // The right column is cut back to the frame's inner edge, but keeps at least 40.
            rightW = Math.clamp(maxRightEdge - rightX, 40, Integer.MAX_VALUE);
        }
    }

    @Override
    public void method_25419() {
        sync.setScreenOpen(false);
        sync.removeListener(this);
        super.method_25419();
    }

    @Override
    public void method_25432() {
        sync.setScreenOpen(false);
        sync.removeListener(this);
        super.method_25432();
    }

    @Override
    protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, -1728053248);
        // Layout is recomputed every frame, and all hit lists below are cleared and refilled by
        // the draw calls. Clicks therefore only match buttons drawn in the latest frame.
        computeLayout();
        boolean home = mode == Mode.HOME && !hasSearchQuery();
        refreshHomeData(home);
        clampScrolls();
        middleRows.clear();
        homeBidRows.clear();
        pendingRatingRows.clear();
        acceptButtons.clear();
        counterOfferButtons.clear();
        acceptCounterOfferButtons.clear();
        recounterOfferButtons.clear();
        rejectCounterOfferButtons.clear();
        deleteBidButtons.clear();
        rejectBidButtons.clear();
        withdrawBidButtons.clear();
        rejectedBidDeleteButtons.clear();
        rejectedBidCounterButtons.clear();
        deleteListingButtons.clear();
        priceLimitButtons.clear();
        ratingButtons.clear();
        hideListingButtons.clear();
        restrictionNoteButtons.clear();
        reportButtons.clear();
        handoverButtons.clear();
        categoryButtons.clear();
        actionButtons.clear();
        leftModeButtons.clear();
        hoverTooltip = null;

        drawPanels(context);
        drawSearchModeAction(context, mouseX, mouseY);
        drawFooterCredits(context, mouseX, mouseY);
        drawFooterActionButtons(context, mouseX, mouseY);
        drawSettingsButton(context, mouseX, mouseY);
        // Each panel is drawn inside its own scissor and hover clip, closed again before the next
        // opens. This keeps scrolled-out rows from drawing or reacting to hover.
        if (enableScissorIfVisible(context, leftX + 1, topY + 1, leftX + leftW - 1, leftCategoryClipBottom())) {
            hoverClip(topY + 1, leftCategoryClipBottom());
            drawCategoryButtons(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        if (enableScissorIfVisible(context, leftX + 1, leftCategoryClipBottom(), leftX + leftW - 1, topY + panelH - 1)) {
            hoverClip(leftCategoryClipBottom(), topY + panelH - 1);
            drawLeftModeButtons(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        context.method_27534(this.field_22793, field_22785, frameX + frameW / 2, frameY + 4, -2838729);
        if (ALPHA_TEST) {
            context.method_27534(this.field_22793, ALPHA_TITLE_LINE, frameX + frameW / 2, frameY + 4 + this.field_22793.field_2000 + 1, -2838729);
        }
        if (enableScissorIfVisible(context, midX + 1, middleContentClipTop(), midX + midW - 1, topY + panelH - 1)) {
            hoverClip(middleContentClipTop(), topY + panelH - 1);
            drawMiddle(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        if (enableScissorIfVisible(context, rightX + 1, topY + 1, rightX + rightW - 1, topY + panelH - 1)) {
            hoverClip(topY + 1, topY + panelH - 1);
            drawRight(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        clipPanelHits();
        drawScrollHint(context);

        // Runs after drawRight and before renderWidgets, so the field is drawn at this frame's
        // scroll position. The submit button is drawn after the widgets so it lines up with the
        // moved field.
        updateBidInputLayout();

        drawPriceCalculator(context, mouseX, mouseY);

        renderWidgets(context, mouseX, mouseY, delta);
        drawBidSubmitButton(context, mouseX, mouseY);
        drawScreenNotices(context, mouseX, mouseY);
        // The tooltip is drawn last so it lies above everything else.
        if (hoverTooltip != null) {
            drawGoldTooltip(context, hoverTooltip.getString(), mouseX, mouseY);
        }
    }

    private void drawGoldTooltip(class_332 context, String text, int mouseX, int mouseY) {
        int padX = 5;
        int padY = 4;
        int boxW = field_22793.method_1727(text) + padX * 2;
        int boxH = field_22793.field_2000 + padY * 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        // The inner clamp keeps the upper bound at least 2. Without it, Math.clamp would throw
        // when the box is wider or taller than the screen.
        x = Math.clamp(x, 2, Math.clamp(field_22789 - boxW - 2, 2, Integer.MAX_VALUE));
        y = Math.clamp(y, 2, Math.clamp(field_22790 - boxH - 2, 2, Integer.MAX_VALUE));
        context.method_25294(x, y, x + boxW, y + boxH, -15329770);
        OpkontorTheme.draw3DBorder(context, x, y, boxW, boxH, -2838729, -10861290);
        context.method_25303(field_22793, text, x + padX, y + padY, -1);
    }

    private void drawScrollHint(class_332 context) {
        drawScrollBar(context, scrollGeom(ScrollColumn.LEFT));
        drawScrollBar(context, scrollGeom(ScrollColumn.MIDDLE));
        drawScrollBar(context, scrollGeom(ScrollColumn.RIGHT));
    }

    private void drawScrollBar(class_332 context, ScrollGeom g) {
        // No track is drawn when the clip range is empty.
        if (g.trackBottom <= g.trackTop) return;
        context.method_25294(g.barX, g.trackTop, g.barX + 2, g.trackBottom, 1429024053);
        if (g.hasThumb()) {
            int thumbY = g.thumbY();
            context.method_25294(g.barX - 1, thumbY, g.barX + 2 + 1, thumbY + 18, -2838729);
        }
    }

    private ScrollGeom scrollGeom(ScrollColumn column) {
        return switch (column) {
            case LEFT -> new ScrollGeom(leftX + leftW - 5, topY + 4, leftCategoryClipBottom() - 4, maxLeftScroll(), leftScroll);
            case MIDDLE -> new ScrollGeom(midX + midW - 5, topY + 4, topY + panelH - 4, maxMiddleScroll(), middleScroll);
            case RIGHT -> new ScrollGeom(rightX + rightW - 5, topY + 4, topY + panelH - 4, maxRightScroll(), rightScroll);
        };
    }

    private void setScroll(ScrollColumn column, int value) {
        switch (column) {
            case LEFT -> leftScroll = clampScroll(value, maxLeftScroll());
            case MIDDLE -> middleScroll = clampScroll(value, maxMiddleScroll());
            case RIGHT -> rightScroll = clampScroll(value, maxRightScroll());
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ScrollGeom {
        final int barX;
        final int trackTop;
        final int trackBottom;
        final int maxScroll;
        final int scroll;

        ScrollGeom(int barX, int trackTop, int trackBottom, int maxScroll, int scroll) {
            this.barX = barX;
            this.trackTop = trackTop;
            this.trackBottom = trackBottom;
            this.maxScroll = maxScroll;
            this.scroll = scroll;
        }

        boolean hasThumb() {
            // A thumb needs scrollable content and a track of at least 22 pixels (18 thumb plus 2
            // on each side).
            return maxScroll > 0 && trackBottom > trackTop && thumbMaxY() >= thumbMinY();
        }

        private int thumbMinY() {
            return trackTop + 2;
        }

        private int thumbMaxY() {
            return trackBottom - 18 - 2;
        }

        private int thumbTravel() {
            // Example: a 100-pixel track gives travel 100 - 8 - 18 = 74, while the thumb may sit
            // anywhere in a 78-pixel range. thumbY clamps to that range.
            int trackHeight = Math.clamp(trackBottom - trackTop - 8, 18, Integer.MAX_VALUE);
            return trackHeight - 18;
        }

        int thumbY() {
            int minY = thumbMinY();
            int maxY = thumbMaxY();
            if (maxScroll <= 0 || maxY < minY) return minY;
            // Example: scroll 50 of maxScroll 200 with travel 74 puts the thumb round(18.5) = 19
            // below minY.
            return Math.clamp(minY + Math.round(thumbTravel() * ((float) scroll / (float) maxScroll)), minY, maxY);
        }

        int scrollForThumbTop(int desiredThumbTop) {
            int travel = thumbTravel();
            if (travel <= 0) return 0;
            int rel = Math.clamp(desiredThumbTop - (trackTop + 2), 0, travel);
            // Inverse of thumbY: the thumb top, relative to the track top plus 2 and clamped to
            // the travel, scales linearly to 0..maxScroll.
            return Math.round((float) rel / (float) travel * maxScroll);
        }

        boolean containsTrack(double mouseX, double mouseY) {
            // The hit zone is 4 pixels wider on each side than the 2-pixel bar.
            return mouseX >= barX - 4 && mouseX <= barX + 2 + 4
                    && mouseY >= trackTop && mouseY <= trackBottom;
        }
    }

    private boolean tryBeginScrollDrag(double mouseX, double mouseY) {
        for (ScrollColumn column : ScrollColumn.values()) {
            ScrollGeom g = scrollGeom(column);
            if (!g.hasThumb() || !g.containsTrack(mouseX, mouseY)) continue;

            int thumbTop = g.thumbY();
            if (mouseY >= thumbTop && mouseY < thumbTop + 18) {
                // The grab offset is kept so the thumb does not jump under the cursor when a drag
                // starts.
                scrollDragGrabOffset = (int) Math.round(mouseY - thumbTop);
            } else {
                // Clicked on the track outside the thumb: center the thumb on the cursor
                scrollDragGrabOffset = 9;
                setScroll(column, g.scrollForThumbTop((int) Math.round(mouseY) - scrollDragGrabOffset));
            }
            draggingScroll = column;
            return true;
        }
        return false;
    }

    public void addScreenNotice(OpkontorSyncManager.NoticeType type, class_2561 message) {
        // Newest notice first. Only 4 are kept and the oldest are dropped.
        screenNotices.add(0, new OpkontorNoticeOverlay.Notice(type, message, System.currentTimeMillis()));
        while (screenNotices.size() > 4) screenNotices.remove(screenNotices.size() - 1);
    }

    private void withDatabaseReady(Runnable action) {
        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        if (database.hasEntries()) {
            action.run();
            return;
        }
        showDatabaseLoadingNotice();
        // whenComplete also fires when loading failed, so the action runs either way. The callback
        // is passed through execute(...), so the notice list and the action change there rather
        // than on the thread that completes the future.
        database.synchronizeAsync(true).whenComplete((entries, error) -> net.minecraft.class_310.method_1551().execute(() -> {
            clearDatabaseLoadingNotice();
            action.run();
        }));
    }

    private void showDatabaseLoadingNotice() {
        // Only one loading notice exists at a time.
        clearDatabaseLoadingNotice();
        databaseLoadingNotice = new OpkontorNoticeOverlay.Notice(
                OpkontorSyncManager.NoticeType.INFO,
                class_2561.method_43470("Item-Datenbank wird geladen…"),
                System.currentTimeMillis(),
                Long.MAX_VALUE);
        screenNotices.add(0, databaseLoadingNotice);
        while (screenNotices.size() > 4) screenNotices.remove(screenNotices.size() - 1);
    }

    private void clearDatabaseLoadingNotice() {
        if (databaseLoadingNotice != null) {
            screenNotices.remove(databaseLoadingNotice);
            databaseLoadingNotice = null;
        }
    }

    private void drawScreenNotices(class_332 context, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        screenNotices.removeIf(notice -> notice.expired(now));
        if (screenNotices.isEmpty()) return;

        // Notice width follows the frame but stays between 180 and 360.
        int noticeW = Math.clamp(frameW - 32, 180, 360);
        OpkontorNoticeOverlay.draw(context, field_22793, screenNotices, now, frameX + frameW - noticeW - 14, frameY + 14, noticeW, mouseX, mouseY);
    }

    private int darken(int argb, float factor) {
        return OpkontorTheme.darken(argb, factor);
    }

}
