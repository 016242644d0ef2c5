package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.RatingSummary;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.state.OpkontorStateStore;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
	private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
	private String selectedCategory;
	private Mode mode = Mode.HOME;
	private ListingView selectedListing;
	private int leftScroll;
	private int middleScroll;
	private int rightScroll;
	private int rightDrawnHeight;
	private List<HomeBid> homeBids = List.of();
	private boolean homeHasOwnListings;
	private int leftX;
	private int leftW;
	private int midX;
	private int midW;
	private int rightW;
	private int topY;
	private int panelH;
	/**
	 * The hit lists are filled while drawing, and clicks are matched against them.
	 */
	private final List<CategoryHit> categoryButtons = new ArrayList<>();
	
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
	private final List<RowHit> leftModeButtons = new ArrayList<>();
	private int rightContentHeightCache = -1;
	private ListingView rightContentHeightListing;
	private int rightContentHeightWidth;
	
	@Environment(EnvType.CLIENT)
	private record ItemText(List<String> enchantments, List<String> lore,
			List<List<ItemPayload.FormattedSegment>> loreSegments) {}
	@Environment(EnvType.CLIENT)
	private record RestrictionRow(String label, String value, int color, String note) {}
	@Environment(EnvType.CLIENT)
	private enum Mode { HOME, MY_SELL, MY_REQUESTS, MY_BIDS, CATEGORY }
	@Environment(EnvType.CLIENT)
	private static final class CategoryHit {
		final int x;
		private int y;
		final int w;
		
		private int h;
		final String category;
		CategoryHit(int x, int y, int w, int h, String category) {
			this.x = x; this.y = y; this.w = w; this.h = h; this.category = category;
		}
		boolean contains(double mx, double my) {
			// A hit clipped to zero height never matches, so buttons scrolled fully out of view
			// cannot be clicked.
			return h > 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
		}
		
		/**
		 * Shrinks the hit box to the visible band. A box entirely outside it ends with h = 0.
		 */
		void clipTo(int top, int bottom) {
			int clippedTop = Math.max(y, top);
			int clippedBottom = Math.min(y + h, bottom);
			y = clippedTop;
			h = Math.max(0, clippedBottom - clippedTop);
		}
	}
	
	private void drawCategoryButtons(class_332 context, int mouseX, int mouseY) {
		int x = leftX + 8;
		int yy = topY + 10 - leftScroll;
		int buttonW = leftW - 16;
		int buttonH = 20;

		boolean homeSelected = mode == Mode.HOME;
		boolean homeHovered = mouseX >= x && mouseX < x + buttonW && mouseY >= yy && mouseY < yy + buttonH;
		int clipBottom = leftCategoryClipBottom();
		// A button is drawn and registered only while it overlaps the band from topY to the clip
		// bottom; clipPanelHits trims partial overlaps later.
		if (yy + buttonH >= topY && yy <= clipBottom) {
			drawCategoryButton(context, label("HOME"), x, yy, buttonW, buttonH, homeSelected, homeHovered);
			// "__HOME__" is the category key for the HOME button's hit.
			categoryButtons.add(new CategoryHit(x, yy, buttonW, buttonH, "__HOME__"));
		}
		// HOME takes a 28px step, 4px more than the 24px step of each 20px category button.
		yy += 28;

		for (String category : CATEGORIES) {
			// A category only shows as selected in CATEGORY mode, so a leftover selectedCategory
			// is not highlighted on other screens.
			boolean selected = category.equals(selectedCategory) && mode == Mode.CATEGORY;
			boolean hovered = hovered(x, yy, buttonW, buttonH, mouseX, mouseY);
			if (yy + buttonH >= topY && yy <= clipBottom) {
				drawCategoryButton(context, label(category), x, yy, buttonW, buttonH, selected, hovered);
				categoryButtons.add(new CategoryHit(x, yy, buttonW, buttonH, category));
			}
			yy += 24;
		}
	}
	
	private void drawCategoryButton(class_332 context, String categoryName, int x, int y, int cardWidth, int cardHeight,
			boolean selected, boolean hovered) {
		int bg = selected ? 0xFF2A2A35 : hovered ? 0xFF181818 : 0xFF222222;
		// Border colors swap when selected, so the button looks pressed in.
		int borderTopLeft = selected ? 0xFF2D2D35 : 0xFF4A4A4C;
		int borderBottomRight = selected ? 0xFF4A4A4C : 0xFF2D2D35;
		int textAndAccentColor = selected ? 0xFFD4AF37 : hovered ? 0xFFFFDF7A : 0xFF8E8E93;
		
		context.method_25294(x,y,x + cardWidth,y + cardHeight,bg);
		OpkontorTheme.draw3DBorder(context,x,y,cardWidth,cardHeight,borderTopLeft,borderBottomRight);
		if (selected) {
			context.method_25294(x + 2,y + 3,x + 4,y + cardHeight - 3,0xFFD4AF37);
			context.method_25294(x + 5,y + 3,x + 6,y + cardHeight - 3,0x11D4AF37);
		} else if (hovered) {
			context.method_25294(x + 2,y + cardHeight - 3,x + cardWidth - 2,y + cardHeight - 2,0xFFFFDF7A);
		}
		// Text is centred for 8px glyphs, e.g. a 20px button puts it at y + 6.
		context.method_25300(field_22793,trim(categoryName,cardWidth - 8),x + cardWidth / 2,y + (cardHeight - 8) / 2, textAndAccentColor);
	}
	private int middleContentTop() {
		// Preferred spacing is only used when the panel has enough vertical room.
		int preferredOffset = midW < 310 ? 62 : 38;
		// For example, panelH 40 gives min(38, 30) = 30. The offset never drops below 12.
		int maxOffset = Math.max(12, panelH - 10);
		return topY + Math.min(preferredOffset, maxOffset);
	}

	private int middleContentClipTop() { return middleContentTop() - 2; }

	/**
	 * Mode buttons take a 78px block above an 8px bottom margin.
	 */
	private int leftModeButtonsTop() { return topY + panelH - 8 - 78; }

	/**
	 * Keeps at least 24px for categories even in a short panel, but never extends past the panel's
	 * last row. For example, topY 0 and panelH 100 put the mode buttons at 14, so the bottom is
	 * max(24, 6) = 24.
	 */
	private int leftCategoryClipBottom() { int preferredBottom = Math.max(topY + 24, leftModeButtonsTop() - 8); return Math.min(preferredBottom, topY + panelH - 1); }

	/**
	 * Hit boxes are cut to the same regions the panels are scissored to, so clicks on parts hidden
	 * by scrolling do nothing. Category hits stop above the mode buttons, and mode buttons start
	 * there.
	 */
	private void clipPanelHits() {
		int panelBottom = topY + panelH - 1;
		categoryButtons.forEach(hit -> hit.clipTo(topY + 1, leftCategoryClipBottom()));
		leftModeButtons.forEach(hit -> hit.clipTo(leftCategoryClipBottom(), panelBottom));
		int middleTop = middleContentClipTop();
		middleRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		homeBidRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		pendingRatingRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		int rightTop = topY + 1;
		deleteListingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		priceLimitButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		ratingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		hideListingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		restrictionNoteButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		reportButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		handoverButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		acceptButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		counterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		acceptCounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		recounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectCounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		deleteBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		withdrawBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectedBidDeleteButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectedBidCounterButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
	}
	/**
	 * MIN_VALUE and MAX_VALUE mean no vertical hover clipping. hoverClipOff restores this.
	 */
	private int hoverClipTop = Integer.MIN_VALUE;
	private int hoverClipBottom = Integer.MAX_VALUE;
	private void hoverClip(int top, int bottom) {
		hoverClipTop = top; hoverClipBottom = bottom;
	}

	private void hoverClipOff() {
		hoverClipTop = Integer.MIN_VALUE; hoverClipBottom = Integer.MAX_VALUE;
	}

	/**
	 * Hover tests include both edges and also require the mouse to be inside the current hover
	 * clip band.
	 */
	private boolean hovered(int x, int y, int w, int h, int mouseX, int mouseY) {
		return mouseY >= hoverClipTop && mouseY <= hoverClipBottom
				&& mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}
	private boolean enableScissorIfVisible(class_332 context,int minX,int minY,int maxX,int maxY) {
		// Empty rectangles get no scissor.
		if (maxX <= minX || maxY <= minY) return false;
		context.method_44379(minX,minY,maxX,maxY);
		return true;
	}

	/**
	 * Extra room past the content at the end of every scroll range.
	 */
	private int scrollExtraPadding() { return 12; }
	
	/**
	 * Upper bounds are applied to all three first and the lower bound of 0 last, so 0 wins if a
	 * maximum ever came out negative. Splitting the calls also keeps every Math.clamp call with
	 * min <= max, so none can throw.
	 */
	private void clampScrolls() {
		leftScroll = Math.clamp(leftScroll,Integer.MIN_VALUE,maxLeftScroll());
		middleScroll = Math.clamp(middleScroll,Integer.MIN_VALUE,maxMiddleScroll());
		rightScroll = Math.clamp(rightScroll,Integer.MIN_VALUE,maxRightScroll());
		leftScroll = Math.clamp(leftScroll,0,Integer.MAX_VALUE);
		middleScroll = Math.clamp(middleScroll,0,Integer.MAX_VALUE);
		rightScroll = Math.clamp(rightScroll,0,Integer.MAX_VALUE);
	}
	private int maxLeftScroll() {
		// A visible height of at least 1 keeps a collapsed panel from pushing the scroll range
		// higher than the content itself.
		int visibleHeight = Math.clamp(leftCategoryClipBottom() - topY - 10, 1, Integer.MAX_VALUE);
		// HOME button plus the category list.
		int contentHeight = 48 + (CATEGORIES.length * 24) - 4;
		return Math.clamp(contentHeight - visibleHeight + scrollExtraPadding(), 0, Integer.MAX_VALUE);
	}
	private int maxMiddleScroll() {
		int visibleHeight = Math.clamp(topY + panelH - 8 - middleContentClipTop(), 1, Integer.MAX_VALUE);
		int contentHeight = middleContentHeight();
		return Math.clamp(contentHeight - visibleHeight + scrollExtraPadding(),0, Integer.MAX_VALUE);
	}
	private int middleContentHeight() {
		if (mode == Mode.HOME && !hasSearchQuery()) {
			// Welcome text wraps at 12px per line plus 40. Pending ratings add a 26px heading and
			// 28px each. Own listings add a 26px heading, then 38px per bid less the last gap, or
			// 12 for the empty line.
			int height = wrap("Willkommen bei OPKONTOR. Links wählst du Item-Kategorien. In der Mitte erscheinen Verkaufsangebote. Rechts kannst du Details ansehen, Gebote abgeben oder als Verkäufer anonymisierte Gebote annehmen.", midW - 20).size() * 12 + 40;
			int pendingCount = sync.state().pendingRatings().size();
			if (pendingCount > 0) height += 26 + pendingCount * 28;
			if (homeHasOwnListings) {
				height += 26;
				height += homeBids.isEmpty() ? 12 : homeBids.size() * 38 - 4;
			}
			return height;
		}
		int listingCount = currentListings().size();
		if (listingCount == 0) return 12;
		// Cards are 34 high on a 38 step, so the trailing 4px gap is dropped, e.g. 5 listings give
		// 5 * 38 - 4 = 186. The 12 for an empty list covers the single "Keine passenden Einträge."
		// line.
		return listingCount * 38 - 4;
	}
	private int maxRightScroll() {
		int visibleHeight = Math.clamp(panelH - 20, 1, Integer.MAX_VALUE);
		// The larger of the estimate and the height reached while drawing is used, so the scroll
		// range still reaches the end if the estimate falls short.
		int contentHeight = Math.max(rightContentHeight(), rightDrawnHeight);
		return Math.clamp(contentHeight - visibleHeight + scrollExtraPadding(),0, Integer.MAX_VALUE);
	}
	private int rightContentHeight() {
		// Cached height is keyed by the listing reference and the right panel width. A value of -1
		// means empty. Any other change that affects the height must reset rightContentHeightCache
		// to -1, or the old value is reused.
		if (rightContentHeightCache >= 0 && rightContentHeightListing == selectedListing && rightContentHeightWidth == rightW) return rightContentHeightCache;
		int height = computeRightContentHeight();
		rightContentHeightCache = height;
		rightContentHeightListing = selectedListing;
		rightContentHeightWidth = rightW;
		return height;
	}
	/**
	 * These sums set the right scroll range and must follow the panel's layout step for step. Each
	 * branch returns the height of the state the listing is in: accepted, own, not yet valid, or
	 * open for bids.
	 */
	private int computeRightContentHeight() {
		if (selectedListing == null) return wrap("Wähle ein Item aus der Mitte aus, um Itembild, Lore, Status und Handelsoptionen zu sehen.", rightW - 24).size() * 12;
		ItemPayload item = selectedListing.item;
		if (item == null) return wrap("Itemdaten fehlen für diesen Eintrag.", rightW - 24).size() * 12;
		ItemText detail = itemText(item);
		List<String> enchantLines = detail.enchantments();
		List<String> loreLines = detail.lore();
		int textWidth = rightW - 24;
		// The header uses a narrower width, rightW - 54, than the text below it, rightW - 24.
		int height = headerBlockHeight(item, rightW - 54) + 14 + 12;
		// Originality notice with its optional reason.
		OriginalityVerdict verdict = originality(item);
		if (verdict.status() != OriginalityVerdict.Status.UNKNOWN) {
			height += 14;
			if (!verdict.reason().isBlank()) height += wrap(verdict.reason(), rightW - 30).size() * 12 + 2;
		}
		for (RestrictionRow row : restrictionRows(item)) {
			height += labelledRowHeight(row.label(), row.value(), textWidth);
			// Notes that do not fit beside their row wrap below it.
			if (!row.note().isBlank() && !infoBadgeFitsBeside(row, textWidth)) height += 13;
		}
		if (loreLines.isEmpty()) height += 12;
		else {
			List<List<ItemPayload.FormattedSegment>> richLore = detail.loreSegments();
			for (int i = 0; i < loreLines.size(); i++) height += loreLineCount(loreLines, richLore, i, textWidth) * 11;
		}
		if (!enchantLines.isEmpty()) {
			int enchantHeight = 0;
			for (String line : enchantLines) enchantHeight += wrappedLineCount(class_2561.method_43470(line), textWidth) * 11;
			height += 12 + enchantHeight + 11;
		}
		height += 15;
		if (OpkontorStateStore.witnessesEnabled()) height += 16;
		int labelWidth = rightW - 24;
		String createdText = OpkontorFormat.dateTime(selectedListing.createdAt);
		if (!createdText.isEmpty()) height += labelledRowHeight("Eingestellt:", createdText, labelWidth);
		height += labelledRowHeight(isRequest(selectedListing) ? "Zielpreis:" : "Mindestpreis:", priceLimitText(selectedListing), labelWidth);
		height += labelledRowHeight(isRequest(selectedListing) ? "Bestpreis:" : "Höchstpreis:", highestBidText(selectedListing), labelWidth);
		if (!selectedListing.mine) {
			RatingSummary owner = sync.state().rating(selectedListing.ownerPublicId);
			String ownerLabel = isRequest(selectedListing) ? "Nachfrager:" : "Anbieter:";
			if (owner == null) height += labelledRowHeight(ownerLabel, OWNER_RATING_NEW, labelWidth);
			else {
				int starsWidth = OpkontorStars.width(field_22793) + 4 + field_22793.method_1727("(" + owner.countTier + ")");
				// Stars go beside the label only if the label fits the 84px column and the stars
				// fit after it, giving 14px. Otherwise they wrap to a second row, giving 25px.
				boolean beside = field_22793.method_1727(ownerLabel) + 8 <= LABEL_COLUMN_WIDTH && LABEL_COLUMN_WIDTH + starsWidth <= labelWidth;
				height += beside ? 14 : 25;
			}
		}
		if (canHideOpenListing(selectedListing)) {
			String openHint = OpkontorHiddenListings.isHidden(selectedListing.blockId)
					? "Diese Position ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung \u201eAusgeblendete Einträge anzeigen\u201c aktiv ist."
					: "Nimmt diese Position nur aus deinen Listen \u2013 der Eintrag bleibt bestehen, und wer ihn eingestellt hat, merkt nichts davon. Zurückholen über die Einstellungen.";
			height += 32 + wrap(openHint, rightW - 24).size() * 12;
		}
		if (selectedListing.accepted) {
			int extra = wrap(acceptedTradeMessage(selectedListing), rightW - 36).size() * 12 + 6;
			if (canReportAcceptedTrade(selectedListing)) {
				// Handover status line plus two button rows.
				extra += wrap(handoverStatusText(selectedListing), rightW - 24).size() * 12 + 4
						+ 26 + 26;
			}
			if (canRateTrade(selectedListing)) {
				// Rating button plus its explanation.
				extra += 26 + wrap("Dieser Handel bleibt sichtbar, bis du ihn bewertet hast. "
						+ "\u201eSpäter\u201c im Bewertungsfenster blendet ihn hier aus; "
						+ "unter \u201eOffene Bewertungen\u201c auf der Startseite bleibt er stehen, bis du bewertest.",
						rightW - 24).size() * 12;
			}
			if (canHideListing(selectedListing)) {
				String hint = OpkontorHiddenListings.isHidden(selectedListing.blockId)
						? "Dieser Handel ist bei dir ausgeblendet und nur sichtbar, "
								+ "weil die Einstellung \u201eAusgeblendete Einträge anzeigen\u201c aktiv ist."
						: "Blendet den Handel nur bei dir aus \u2013 dein Handelspartner behält "
								+ "seinen Beleg. Zurückholen über die Einstellungen. Sieben Tage nach "
								+ "dem Zuschlag verschwindet er ohnehin bei allen.";
				extra += 26 + wrap(hint, rightW - 24).size() * 12;
			}
			return height + extra;
		}
		if (selectedListing.mine) {
			height += 14;
			height += selectedListing.bids.isEmpty() ? 12 : selectedListing.bids.size() * 28;
			if (selectedListing.hiddenBidCount > 0) height += wrap(hiddenBidsHint(selectedListing), rightW - 24).size() * 12;
			height += 4;
			if (canChangePriceLimit(selectedListing)) height += 38;
			// Delete button, with a warning when bids are active.
			if (canDeleteListing(selectedListing)) {
				height += 32;
				if (hasActiveBids(selectedListing)) {
					height += 6 + wrap("Beim Löschen verfallen die vorliegenden Gebote.", rightW - 24).size() * 12;
				}
			}
			return height;
		}
		if (!selectedListing.valid) return height + wrap("Dieses Verkaufsangebot wartet noch auf Zeugen. Gebote sind erst nach Validierung möglich.", rightW - 24).size() * 12 + 18 + 20;
		height += 10;
		BidOffer myBid = myActiveBid(selectedListing);
		if (myBid != null && myBid.rejected) {
			return height + 10 + wrap("Dein Gebot wurde abgelehnt. Du kannst es löschen oder ein neues Gegenangebot unterbreiten.", rightW - 24).size() * 12 + 6 + 20;
		}
		height += wrap(bidHintText(selectedListing), rightW - 24).size() * 12;
		if (myOpenCounterOffer(selectedListing) != null) return height + 10 + 14 + 18;
		if (myBid != null) return height + 14 + 20;
		return height + 8 + 20;
	}
	
	private void drawMiddle(class_332 context, int mouseX, int mouseY) {
		int x = midX + 10;
		int y = middleContentTop() - middleScroll;
		int bottom = topY + panelH - 8;
		if (mode == Mode.HOME && !hasSearchQuery()) {
			drawHome(context, x, y, bottom, mouseX, mouseY);
			return;
		}
		List<ListingView> listings = currentListings();
		if (listings.isEmpty()) {
			context.method_25303(field_22793, "Keine passenden Einträge.", x, y, 0xFFBBBBBB);
			return;
		}
		for (ListingView listing : listings) {
			// Listings below the panel end the loop. Cards wholly above topY are skipped but still
			// advance y.
			if (y > bottom) break;
			if (y + 34 >= topY) {
				int cardW = midW - 20;
				boolean hovered = hovered(x,y,cardW,34,mouseX,mouseY);
				drawListingCard(context,listing,x,y,cardW,34,hovered,mouseX,mouseY);
				// The cast picks the RowHit constructor whose last parameter is a Mode.
				middleRows.add(new RowHit(x, y, cardW, 34, listing, (Mode) null));
			}
			y += 38;
		}
	}
	
	private static final int HOME_BID_HEADING_HEIGHT = 26;
	private static final String HOME_OWN_RATING_HEADING = "Deine Bewertung";
	private static final String HOME_OWN_RATING_NEW = "Noch keine \u2013 ab drei Bewertungen wird sie angezeigt.";
	private static final int HOME_OWN_RATING_HEIGHT = 40;
	private static final boolean ENFORCE_TRADEABLE_ITEM_CHECK = true;
	private static final String NOT_TRADEABLE_MESSAGE = "Dieses Item kann nicht gehandelt werden. Es muss ein Bau-Block, ein stapelbares Item oder ein bekanntes Custom-Item sein.";
	private static final String RENAMED_ITEM_MESSAGE = "Dieses Item tr\u00e4gt den Namen eines Katalog-Items, aber keine seiner Beschreibungszeilen. Ein umbenanntes gew\u00f6hnliches Item l\u00e4sst sich nicht als Katalogware handeln.";
	private static final int LABEL_COLUMN_WIDTH = 84;
	private static final String OWNER_RATING_NEW = "neu \u2013 noch keine Bewertungen";
}
