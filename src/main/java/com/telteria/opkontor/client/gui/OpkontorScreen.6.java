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
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
	private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

	private ListingView selectedListing;

	private int rightScroll;
	private int rightX;
	private int rightW;

	private int topY;
	private int panelH;

	/**
	 * These lists are filled while drawing, with the exact rectangles drawn. Disabled buttons are
	 * drawn but never added, so they cannot be clicked.
	 */
	private final List<RowHit> acceptButtons = new ArrayList<>();
	private final List<RowHit> counterOfferButtons = new ArrayList<>();
	private final List<RowHit> acceptCounterOfferButtons = new ArrayList<>();
	private final List<RowHit> recounterOfferButtons = new ArrayList<>();
	private final List<RowHit> rejectCounterOfferButtons = new ArrayList<>();
	private final List<RowHit> rejectBidButtons = new ArrayList<>();
	private final List<RowHit> withdrawBidButtons = new ArrayList<>();
	private final List<RowHit> rejectedBidDeleteButtons = new ArrayList<>();
	private final List<RowHit> rejectedBidCounterButtons = new ArrayList<>();
	private final List<ListingHit> deleteListingButtons = new ArrayList<>();
	private final List<ListingHit> priceLimitButtons = new ArrayList<>();
	private final List<ListingHit> ratingButtons = new ArrayList<>();
	private final List<ListingHit> hideListingButtons = new ArrayList<>();
	private final List<ListingHit> reportButtons = new ArrayList<>();
	private final List<ListingHit> handoverButtons = new ArrayList<>();

	private class_2561 hoverTooltip;

	@Environment(EnvType.CLIENT)
	private record ItemText(List<String> enchantments, List<String> lore, List<List<ItemPayload.FormattedSegment>> loreSegments) {
	}

	@Environment(EnvType.CLIENT)
	private record RestrictionRow(String label, String value, int color, String note) {
	}

	/**
	 * Returns the y just below the last thing drawn. y starts at topY + 12 - rightScroll, so
	 * everything here is laid out in scrolled coordinates.
	 */
	private int drawRightContent(class_332 context, int mouseX, int mouseY) {
		int x = rightX + 12;
		int y = topY + 12 - rightScroll;

		if (selectedListing == null) {
			return drawWrapped(
				context,
				"Wähle ein Item aus der Mitte aus, um Itembild, Lore, Status und Handelsoptionen zu sehen.",
				x,
				y,
				rightW - 24,
				0xFFCCCCCC
			);
		}

		ItemPayload item = selectedListing.item;
		if (item == null) {
			return drawWrapped(context, "Itemdaten fehlen für diesen Eintrag.", x, y, rightW - 24, 0xFFFFFFAA);
		}

		class_1799 renderStack = renderStack(item);
		int boxPadding = 4;
		// The box is 24 px, which is a 16 px item icon plus 4 px padding on each side.
		context.method_25294(
			x - boxPadding,
			y - boxPadding,
			x - boxPadding + 24,
			y - boxPadding + 24,
			0xFF222222
		);
		OpkontorTheme.drawRaised3DBorder(context, x - boxPadding, y - boxPadding, 24, 24);
		context.method_51427(renderStack, x, y);
		context.method_51431(field_22793, renderStack, x, y);

		int subLineX = x + 28;
		int subLineMaxWidth = rightW - 54;
		int nameLines = drawWrappedComponent(context, fullItemName(item), subLineX, y + 3, subLineMaxWidth, 0xFFFFFFFF, 12);
		// Example: a name that wraps to two lines puts the rarity line at y + 3 + 2 * 12 = y + 27.
		int subLineY = y + 3 + nameLines * 12;
		String rarityPart = trim(rarityLabel(item), subLineMaxWidth);
		context.method_25303(field_22793, rarityPart, subLineX, subLineY, rarityColor(item));

		// The category is drawn right after the rarity on the same line and is trimmed to the
		// width that remains.
		int rarityPartWidth = field_22793.method_1727(rarityPart);
		context.method_25303(
			field_22793,
			trim(" / " + label(item.category), subLineMaxWidth - rarityPartWidth),
			subLineX + rarityPartWidth,
			subLineY,
			0xFFFFFFFF
		);

		// headerBlockHeight gets the same width used to wrap the name, so the advance covers every
		// wrapped name line plus the rarity line.
		y += headerBlockHeight(item, subLineMaxWidth);

		context.method_25303(field_22793, "Menge:", x, y, 0xFFD4AF37);
		context.method_25303(field_22793, trim(formatAmount(item), rightW - 70), x + 48, y, 0xFFFFFFFF);
		y += 14;

		OriginalityVerdict verdict = originality(item);
		// An UNKNOWN verdict hides the whole condition row, including the reason.
		if (verdict.status() != OriginalityVerdict.Status.UNKNOWN) {
			int color = verdict.isOriginal() ? 0xFF55FF55 : 0xFFFF8844;
			String label = "Zustand:";
			context.method_25303(field_22793, label, x, y, 0xFFD4AF37);
			context.method_25303(field_22793, verdict.label(), x + field_22793.method_1727(label) + 5, y, color);
			y += 14;
			if (!verdict.reason().isBlank()) {
				y = drawWrapped(context, verdict.reason(), x + 6, y, rightW - 30, color) + 2;
			}
		}

		for (RestrictionRow row : restrictionRows(item)) {
			y = drawRestrictionRow(context, row, x, y, rightW - 24, mouseX, mouseY);
		}

		ItemText detail = itemText(item);

		List<String> enchantLines = detail.enchantments();
		if (!enchantLines.isEmpty()) {
			context.method_25303(field_22793, "Verzauberungen:", x, y, 0xFFD4AF37);
			y += 12;
			for (String line : enchantLines) {
				// drawWrappedComponent returns the number of wrapped lines, which is multiplied by
				// the 11 px line height.
				y += drawWrappedComponent(context, class_2561.method_43470(line), x, y, rightW - 24, 0xFFAFAFFF, 11) * 11;
			}
			y += 11;
		}

		context.method_25303(field_22793, "Lore:", x, y, 0xFFD4AF37);
		y += 12;

		List<String> loreLines = detail.lore();
		List<List<ItemPayload.FormattedSegment>> richLore = detail.loreSegments();
		// Rich lore is used only when it has exactly one segment list per plain line. Otherwise
		// indices would pair segments with the wrong line, so the plain text is used for every
		// line.
		boolean useRich = richLore.size() == loreLines.size();

		if (loreLines.isEmpty()) {
			context.method_25303(field_22793, "(keine Lore)", x, y, 0xFF999999);
			y += 12;
		} else {
			for (int i = 0; i < loreLines.size(); i++) {
				// A line with an empty segment list falls back to its plain text, even when rich
				// lore is in use.
				class_2561 line = useRich && !richLore.get(i).isEmpty()
					? formattedSegmentsComponent(richLore.get(i), "", 0)
					: class_2561.method_43470(loreLines.get(i));
				y += drawWrappedComponent(context, line, x, y, rightW - 24, 0xFFCCCCCC, 11) * 11;
			}
		}

		y += 15;

		// The validation status is shown only when witnesses are enabled.
		if (OpkontorStateStore.witnessesEnabled()) {
			context.method_25303(
				field_22793,
				selectedListing.valid ? "Status: ok" : "Status: wird geprüft",
				x,
				y,
				selectedListing.valid ? 0xFF55FF55 : 0xFFFFFFAA
			);
			y += 16;
		}

		String createdText = OpkontorFormat.dateTime(selectedListing.createdAt);
		// An empty formatted date drops the row entirely.
		if (!createdText.isEmpty()) {
			y = drawLabelledRow(context, "Eingestellt:", createdText, x, y, rightW - 24, 0xFF8E8E93);
		}

		y = drawLabelledRow(
			context,
			isRequest(selectedListing) ? "Zielpreis:" : "Mindestpreis:",
			priceLimitText(selectedListing),
			x,
			y,
			rightW - 24,
			0xFFFFFFFF
		);
		y = drawLabelledRow(
			context,
			isRequest(selectedListing) ? "Bestpreis:" : "Höchstpreis:",
			highestBidText(selectedListing),
			x,
			y,
			rightW - 24,
			0xFFFFFFFF
		);

		if (!selectedListing.mine) {
			y = drawOwnerRating(context, selectedListing, x, y, rightW, mouseX, mouseY);
		}

		// Math.clamp with Integer.MIN_VALUE as the lower bound only caps the width, here at 140
		// px.
		if (canHideOpenListing(selectedListing)) {
			boolean hidden = OpkontorHiddenListings.isHidden(selectedListing.blockId);
			y += 6;
			drawListingInlineButton(
				context,
				x,
				y,
				Math.clamp(rightW - 24, Integer.MIN_VALUE, 140),
				20,
				hidden ? "Einblenden" : "Ausblenden",
				selectedListing,
				hideListingButtons,
				mouseX,
				mouseY
			);
			y += 26;
			y = drawWrapped(
				context,
				hidden
					? "Diese Position ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist."
					: "Nimmt diese Position nur aus deinen Listen – der Eintrag bleibt bestehen, und wer ihn eingestellt hat, merkt nichts davon. Zurückholen über die Einstellungen.",
				x,
				y,
				rightW - 24,
				0xFFAAAAAA
			);
		}

		// Accepted trades end here, so the bid list and the bidding controls are never shown for
		// them.
		if (selectedListing.accepted) {
			y = drawAcceptedTradeMessage(context, selectedListing, x, y, rightW - 24, mouseX, mouseY);

			y += 6;

			if (canReportAcceptedTrade(selectedListing)) {
				y = drawWrapped(context, handoverStatusText(selectedListing), x, y, rightW - 24, handoverStatusColor(selectedListing));
				y += 4;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 140),
					20,
					"Übergabe",
					selectedListing,
					handoverButtons,
					mouseX,
					mouseY
				);
				y += 26;
				String reportLabel;
				// In a request the owner is the buyer, so the owner reports the seller. In a sale
				// listing the owner is the seller and reports the buyer.
				if (isRequest(selectedListing)) {
					reportLabel = selectedListing.mine ? "Verkäufer melden" : "Käufer melden";
				} else {
					reportLabel = selectedListing.mine ? "Käufer melden" : "Verkäufer melden";
				}

				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 140),
					20,
					reportLabel,
					selectedListing,
					reportButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			if (canRateTrade(selectedListing)) {
				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 140),
					20,
					"Bewerten",
					selectedListing,
					ratingButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			// The explanatory note goes below the rating button and appears under the same
			// condition.
			if (canRateTrade(selectedListing)) {
				y = drawWrapped(
					context,
					"Dieser Handel bleibt sichtbar, bis du ihn bewertet hast. „Später“ im Bewertungsfenster blendet ihn hier aus; unter „Offene Bewertungen“ auf der Startseite bleibt er stehen, bis du bewertest.",
					x,
					y,
					rightW - 24,
					0xFFAAAAAA
				);
			}

			if (canHideListing(selectedListing)) {
				boolean hidden = OpkontorHiddenListings.isHidden(selectedListing.blockId);
				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 140),
					20,
					hidden ? "Einblenden" : "Ausblenden",
					selectedListing,
					hideListingButtons,
					mouseX,
					mouseY
				);
				y += 26;
				y = drawWrapped(
					context,
					hidden
						? "Dieser Handel ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist."
						: "Blendet den Handel nur bei dir aus – dein Handelspartner behält seinen Beleg. Zurückholen über die Einstellungen. Sieben Tage nach dem Zuschlag verschwindet er ohnehin bei allen.",
					x,
					y,
					rightW - 24,
					0xFFAAAAAA
				);
			}

			return y;
		}

		if (selectedListing.mine) {
			if (isRequest(selectedListing)) {
				context.method_25303(field_22793, "Anonyme Angebote:", x, y, 0xFFD4AF37);
			} else {
				context.method_25303(field_22793, "Anonyme Kaufangebote:", x, y, 0xFFD4AF37);
			}
			y += 14;

			if (selectedListing.bids.isEmpty()) {
				context.method_25303(field_22793, "Noch keine.", x, y, 0xFFAAAAAA);
			}

			for (BidOffer bid : selectedListing.bids) {
				int rowH = 24;

				// Only rows inside the visible panel area are drawn
				if (y + rowH >= topY && y <= topY + panelH - 36) {
					drawBidRow(context, bid, x, y, rightW - 24, rowH, mouseX, mouseY);
				}

				// y advances even for rows that are not drawn, so later content keeps its
				// position. Skipped rows register no hit boxes, because drawBidRow is what adds
				// them.
				y += rowH + 4;
			}

			if (selectedListing.hiddenBidCount > 0) {
				y = drawWrapped(context, hiddenBidsHint(selectedListing), x, y, rightW - 24, 0xFFAAAAAA);
			}

			y += 4;

			if (canChangePriceLimit(selectedListing)) {
				y += 12;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 128),
					20,
					priceLimitButtonLabel(selectedListing),
					selectedListing,
					priceLimitButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			if (canDeleteListing(selectedListing)) {
				y += 12;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.clamp(rightW - 24, Integer.MIN_VALUE, 128),
					20,
					"Eintrag löschen",
					selectedListing,
					deleteListingButtons,
					mouseX,
					mouseY
				);
				// The delete button advances only its height of 20. The 6 px gap is added only
				// when the expiry note follows.
				y += 20;

				if (hasActiveBids(selectedListing)) {
					y += 6;
					y = drawWrapped(context, "Beim Löschen verfallen die vorliegenden Gebote.", x, y, rightW - 24, 0xFFAAAAAA);
				}
			}
		} else if (!selectedListing.valid) {
			y = drawWrapped(context, "Dieses Verkaufsangebot wartet noch auf Zeugen. Gebote sind erst nach Validierung möglich.", x, y, rightW - 24, 0xFFFFFFAA);
		} else {
			y += 10;
			BidOffer myBid = myActiveBid(selectedListing);
			BidOffer counter = myOpenCounterOffer(selectedListing);
			// A rejected bid takes precedence over an open counter offer. myActiveBid can return a
			// rejected bid, since it filters only on accepted.
			boolean rejected = myBid != null && myBid.rejected;

			if (!rejected) {
				y = drawWrapped(context, bidHintText(selectedListing), x, y, rightW - 24, 0xFFCCCCCC);
			}

			if (rejected) {
				y += 10;
				y = drawWrapped(context, "Dein Gebot wurde abgelehnt. Du kannst es löschen oder ein neues Gegenangebot unterbreiten.", x, y, rightW - 24, 0xFFFFAAAA);
				y += 6;
				int btnH = 20;
				int gap = 6;
				// Example: rightW = 200 gives (200 - 24 - 6) / 2 = 85 px per button. rightW = 300
				// gives 135, which is capped at 120. The floor of 40 applies on very narrow
				// panels.
				int half = Math.clamp((rightW - 24 - gap) / 2, 40, 120);
				boolean delHover = drawBidButtonBase(context, x, y, half, btnH, true, mouseX, mouseY);
				context.method_25300(field_22793, "Löschen", x + half / 2, y + 6, delHover ? 0xFFFFDF7A : 0xFFFFAAAA);
				rejectedBidDeleteButtons.add(new RowHit(x, y, half, btnH, selectedListing, myBid));
				int cx = x + half + gap;
				boolean coHover = drawBidButtonBase(context, cx, y, half, btnH, true, mouseX, mouseY);
				context.method_25300(field_22793, "Gegenangebot", cx + half / 2, y + 6, coHover ? 0xFFFFDF7A : 0xFFD4AF37);
				rejectedBidCounterButtons.add(new RowHit(cx, y, half, btnH, selectedListing, myBid));
				y += btnH;
			} else if (counter != null) {
				y += 10;
				String text = "Gegenpreis: " + OpkontorFormat.amount(counter.counterAmount) + " " + counter.counterCurrency +
					(counter.counterPending ? " [Pending]" : "");
				context.method_25303(field_22793, trim(text, rightW - 24), x, y, 0xFFD4AF37);
				y += 14;
				// Counter buttons stay visible but register no hit while the counter is pending or
				// is the user's own. Only an active counter can be accepted, re-countered or
				// rejected.
				boolean active = !counter.counterPending && !counter.counterMine;
				int btnH = 18;
				int iconW = btnH;
				int gap = 4;
				drawBidTextButton(context, x, y, iconW, btnH, "✔", "Annehmen", true, active, 0xFFD4AF37, mouseX, mouseY);
				if (active) acceptCounterOfferButtons.add(new RowHit(x, y, iconW, btnH, selectedListing, counter));
				int rx = x + iconW + gap;
				drawBidTextButton(context, rx, y, iconW, btnH, "⇄", "Erneuter Gegenpreis", true, active, 0xFFD4AF37, mouseX, mouseY);
				if (active) recounterOfferButtons.add(new RowHit(rx, y, iconW, btnH, selectedListing, counter));
				int ax = rx + iconW + gap;
				drawBidTextButton(context, ax, y, iconW, btnH, "✖", "Ablehnen", true, active, 0xFFFFAAAA, mouseX, mouseY);
				if (active) rejectCounterOfferButtons.add(new RowHit(ax, y, iconW, btnH, selectedListing, counter));
				y += btnH;
			} else if (myBid != null) {
				y += 14;
				int btnW = Math.clamp(rightW - 24, Integer.MIN_VALUE, 160);
				boolean hover = drawBidButtonBase(context, x, y, btnW, 20, true, mouseX, mouseY);
				context.method_25300(field_22793, "Gebot zurückziehen", x + btnW / 2, y + 6, hover ? 0xFFFFDF7A : 0xFFFFAAAA);
				withdrawBidButtons.add(new RowHit(x, y, btnW, 20, selectedListing, myBid));
				y += 20;
			}
		}

		return y;
	}

	/**
	 * Returns null for a null listing, null bids or an accepted listing. Otherwise it returns the
	 * first own bid that is not accepted, which may be a rejected one.
	 */
	private BidOffer myActiveBid(ListingView listing) {
		if (listing == null || listing.bids == null || listing.accepted) return null;
		for (BidOffer bid : listing.bids) {
			if (bid.mine && !bid.accepted) return bid;
		}
		return null;
	}

	private void drawBidRow(class_332 context, BidOffer bid, int x, int y, int rowWidth, int rowHeight, int mouseX, int mouseY) {
		int cardColor = bid.pending ? 0xFF242018 : 0xFF222222;
		context.method_25294(x, y, x + rowWidth, y + rowHeight, cardColor);

		OpkontorTheme.draw3DBorder(
			context,
			x,
			y,
			rowWidth,
			rowHeight,
			bid.pending ? 0xFFD4AF37 : 0xFF4A4A4C,
			bid.pending ? 0xFF5A4516 : 0xFF2D2D35
		);

		// A request owner sees "OK" and "Gebot annehmen" instead of the auction wording.
		boolean requestOwner = selectedListing != null && selectedListing.mine && isRequest(selectedListing);

		String aliasPrefix = bid.bidderAlias != null && !bid.bidderAlias.isBlank() ? bid.bidderAlias + ": " : "";
		// The counter amount replaces the original bid only when both a non-blank counter block id
		// and an amount are present.
		boolean hasCounter = bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank() && bid.counterAmount != null;
		String text;
		if (hasCounter) {
			text = aliasPrefix +
				OpkontorFormat.amount(bid.counterAmount) + " " + bid.counterCurrency +
				(bid.counterPending ? " [Pending]" : "") +
				(bid.accepted ? " [Zuschlag]" : "") +
				(bid.rejected ? " [Abgelehnt]" : "");
		} else {
			text = aliasPrefix +
				OpkontorFormat.amount(bid.amount) + " " + bid.currency +
				(bid.pending ? " [Pending]" : "") +
				(bid.accepted ? " [Zuschlag]" : "") +
				(bid.rejected ? " [Abgelehnt]" : "");
		}

		RatingSummary bidderRating = sync.state().rating(bid.bidderPublicId);

		String acceptLabel = requestOwner ? "OK" : "Zuschlag";
		String acceptTooltip = requestOwner ? "Gebot annehmen" : "Zuschlag erteilen";
		int gap = 4;
		int btnH = 18;
		// The accept button has a minimum width of 34 px for requests and 58 px otherwise, so
		// short labels still give a usable target.
		int acceptTextW = Math.max(requestOwner ? 34 : 58, field_22793.method_1727(acceptLabel) + 12);
		int counterTextW = field_22793.method_1727("Gegenangebot") + 12;
		int rejectTextW = field_22793.method_1727("Ablehnen") + 12;
		int textButtonsWidth = acceptTextW + gap + counterTextW + gap + rejectTextW;
		int iconW = btnH;
		// 3 * 18 + 2 * 4 = 62 px for the icon variant.
		int compactButtonsWidth = 3 * iconW + 2 * gap;
		// Narrow rows switch to icon buttons
		boolean compact = rowWidth - textButtonsWidth - 14 < 60;
		int buttonsWidth = compact ? compactButtonsWidth : textButtonsWidth;

		if (!compact) {
			// The bidder rating is appended only in the wide layout. Compact rows have no room for
			// it and show no tooltip.
			text += "  ·  " + OpkontorStars.compact(bidderRating);
		}

		// The trim width is kept at least 1 even when the buttons take up the whole row.
		String bidText = trim(text, Math.clamp(rowWidth - buttonsWidth - 14, 1, Integer.MAX_VALUE));
		context.method_25303(field_22793, bidText, x + 5, y + 8, 0xFFFFFFFF);

		// The tooltip triggers only over the actual width of the trimmed text, not the whole row.
		if (!compact
			&& mouseX >= x + 5 && mouseX <= x + 5 + field_22793.method_1727(bidText)
			&& mouseY >= y && mouseY <= y + rowHeight) {
			hoverTooltip = class_2561.method_43470(bidderRating == null
				? "Dieser Bieter hat noch keine belastbare Bewertung."
				: "Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft – der Bieter bleibt anonym."
			);
		}

		// Buttons are anchored to the panel's right edge, not to the row's x. With the row at x =
		// rightX + 12 and width rightW - 24, the row ends at rightX + rightW - 12 and the buttons
		// end at rightX + rightW - 20, leaving an 8 px margin.
		int bx = rightX + rightW - buttonsWidth - 20;
		int by = y + 3;

		boolean counterPendingResponse = hasPendingOwnCounterOffer(bid);
		boolean counterPendingValidation = hasCounter && bid.counterPending;
		boolean acceptsCounter = hasCounter && !bid.counterMine && !bid.counterPending;

		// Accepting is blocked while the user's own counter waits for an answer and while a
		// counter awaits validation.
		boolean canAccept = bid.valid && !bid.rejected && !counterPendingResponse && !counterPendingValidation;
		int acceptW = compact ? iconW : acceptTextW;
		String acceptTip;
		if (counterPendingResponse) {
			acceptTip = "Warte auf Antwort der Gegenpartei auf dein Gegenangebot";
		} else if (acceptsCounter) {
			acceptTip = "Gegenpreis annehmen";
		} else {
			acceptTip = acceptTooltip;
		}
		drawBidTextButton(context, bx, by, acceptW, btnH, compact ? "✔" : acceptLabel, acceptTip, compact, canAccept, 0xFFD4AF37, mouseX, mouseY);

		if (canAccept) {
			acceptButtons.add(new RowHit(bx, by, acceptW, btnH, selectedListing, bid));
		}

		int dx = bx + acceptW + gap;
		// Countering is allowed when there is no counter yet, or when the existing one is
		// validated and came from the other side.
		boolean counterValid = bid.valid && !bid.accepted && !bid.rejected && (!hasCounter || (!bid.counterPending && !bid.counterMine));
		int counterW = compact ? iconW : counterTextW;
		drawBidTextButton(context, dx, by, counterW, btnH, compact ? "⇄" : "Gegenangebot", "Gegenangebot", compact, counterValid, 0xFFD4AF37, mouseX, mouseY);

		if (counterValid) {
			counterOfferButtons.add(new RowHit(dx, by, counterW, btnH, selectedListing, bid));
		}

		dx += counterW + gap;
		boolean canReject = bid.valid && !bid.accepted && !bid.rejected;
		int rejectW = compact ? iconW : rejectTextW;
		String rejectTip = bid.rejected ? "Bereits abgelehnt" : "Ablehnen";
		drawBidTextButton(context, dx, by, rejectW, btnH, compact ? "✖" : "Ablehnen", rejectTip, compact, canReject, 0xFFFFAAAA, mouseX, mouseY);

		if (canReject) {
			rejectBidButtons.add(new RowHit(dx, by, rejectW, btnH, selectedListing, bid));
		}
	}

}
