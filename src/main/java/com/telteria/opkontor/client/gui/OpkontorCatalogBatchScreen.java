/*
 * Lists catalog-unknown inventory items as rows, each with a category button that opens a
 * two-column popup of choices. The phase moves from SELECT through SENDING to RESULT. Picking a
 * choice either marks a row as skipped or writes the key into the row's request item. submit hands
 * the non-skipped items to the sync manager with applyResult as callback. applyResult maps the
 * response entries back onto the sent rows, by index or by normalized display name, and the list
 * then shows per-row results. listTop and scroll are written while drawing and by the mouse
 * handlers, and read by the scrollbar hit-testing, so hit-testing relies on a prior draw having
 * set listTop.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.CatalogBatchSubmitRequest;
import com.telteria.opkontor.client.classes.CatalogBatchSubmitResponse;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Sammelabfrage: listet die im Inventar gefundenen Items, die der Katalog nicht kennt, und laesst
 * die Kategorie pro Zeile ueber ein Popup aendern. Items lassen sich vorher ganz ausschliessen.
 */
@Environment(EnvType.CLIENT)
public class OpkontorCatalogBatchScreen extends OpkontorDialogScreen {

	/**
	 * Category and choice ids carry a suffix after their prefix: the row index for "cat:" and the
	 * choice key for "choice:". onButton parses these suffixes back out.
	 */
	private static final String ID_SUBMIT = "submit";
	private static final String ID_CANCEL = "cancel";
	private static final String ID_CLOSE = "close";
	private static final String ID_CATEGORY_PREFIX = "cat:";
	private static final String ID_CHOICE_PREFIX = "choice:";

	/** Wert fuer "Item nicht vorschlagen", kollidiert nicht mit den Kategorie-Keys. */
	private static final String SKIP_KEY = "!skip";

	/**
	 * The order fixes the popup layout: entries fill two columns left to right, so these 16
	 * entries make 8 popup rows. The empty key means no category, and SKIP_KEY sets the row's skip
	 * flag instead of a category.
	 */
	private static final List<Choice> CHOICES = List.of(
			new Choice("WAFFEN", "Waffen"),
			new Choice("RUESTUNG", "Rüstungen"),
			new Choice("WERKZEUGE", "Werkzeuge"),
			new Choice("BLOECKE", "Blöcke"),
			new Choice("SPAWNER", "Spawner & Eggs"),
			new Choice("NAHRUNG", "Nahrung"),
			new Choice("TRAENKE", "Tränke"),
			new Choice("BUECHER", "Bücher"),
			new Choice("RESSOURCEN", "Ressourcen"),
			new Choice("SAMMELKARTEN", "Sammelkarten"),
			new Choice("SKINS", "Skins"),
			new Choice("FAHRZEUGE", "Fahrzeuge"),
			new Choice("DEKO", "Deko"),
			new Choice("SONSTIGES", "Sonstiges"),
			new Choice("", "Ohne Angabe"),
			new Choice(SKIP_KEY, "Nicht vorschlagen"));
	private static final int ROW_HEIGHT = 22;
	private static final int VISIBLE_ROWS = 8;
	/**
	 * 22 * 8 = 176 virtual pixels, a fixed list area however many rows there are.
	 */
	private static final int LIST_HEIGHT = ROW_HEIGHT * VISIBLE_ROWS;
	private static final int CATEGORY_WIDTH = 132;
	private static final int SCROLLBAR_WIDTH = 4;
	/** Hoehe des ziehbaren Scrollbar-Griffs. */
	private static final int SCROLL_THUMB_HEIGHT = 18;
	/** Zusaetzliche Trefferbreite links und rechts neben dem Scrollbalken. */
	private static final int SCROLL_GRAB_PADDING = 4;
	private static final int DROPDOWN_ROW_HEIGHT = 16;
	private static final int DROPDOWN_COLUMNS = 2;

	@Environment(EnvType.CLIENT)
	private enum Phase {
		SELECT,
		SENDING,
		RESULT
	}

	private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
	private final List<Row> rows;
	private Phase phase = Phase.SELECT;
	private int scroll;
	/**
	 * Written on every drawBody call and read by thumbTop and tryBeginScrollDrag.
	 */
	private int listTop;
	/** Der Nutzer haelt die Scrollbar mit der Maus gegriffen und zieht sie. */
	private boolean draggingScrollbar;
	/** Abstand zwischen Mausposition und der Oberkante des gegriffenen Balkens, in virtuellen Pixeln. */
	private int scrollGrabOffset;
	/**
	 * Captured in submit so drawProgress can show elapsed time and the item count.
	 */
	private long sentAt;
	private int sentCount;
	/** Index der Zeile, deren Kategorie-Popup gerade offen ist, -1 = zu. */
	private int openDropdown = -1;
	/**
	 * Stays empty until a result arrives; headerHeight and drawBody only add it when it is not
	 * blank.
	 */
	private String summary = "";

	public OpkontorCatalogBatchScreen(class_437 parent, List<CatalogBatchSubmitRequest.Item> items) {
		super(parent, "OPKONTOR Sammelvorschlag");
		this.rows = new ArrayList<>();
		// A null list becomes an empty one. Each Row keeps the caller's item object, so category
		// changes made here are written into those same objects.
		for (CatalogBatchSubmitRequest.Item item : items == null ? List.<CatalogBatchSubmitRequest.Item>of() : items) {
			rows.add(new Row(item));
		}
	}

	@Override
	protected int preferredPanelWidth() {
		return 520;
	}

	@Override
	protected int minPanelWidth() {
		return 420;
	}

	@Override
	protected int contentHeight(int textWidth) {
		// The trailing 6 mirrors the gap drawBody adds below the header, so the panel height
		// matches what is drawn.
		return headerHeight(textWidth) + LIST_HEIGHT + 6;
	}

	private int headerHeight(int textWidth) {
		// The +6 is the same gap as in contentHeight; relayout must run whenever phase or summary
		// changes, because both alter this height.
		int height = wrappedHeight(headerText(), textWidth) + 6;
		if (!summary.isBlank()) {
			height += wrappedHeight(summary, textWidth);
		}
		return height;
	}

	private String headerText() {
		return switch (phase) {
			case SELECT -> rows.size() == 1
					? "Ein Item im Inventar fehlt dem Katalog. Die Kategorie ist vorbelegt und lässt sich hier ändern."
					: rows.size() + " Items im Inventar fehlen dem Katalog. Die Kategorien sind vorbelegt und lassen "
							+ "sich hier einzeln ändern - über \"Nicht vorschlagen\" bleibt eine Zeile außen vor.";
			case SENDING -> "Wird eingereicht - das Fenster bleibt so lange offen.";
			case RESULT -> "Ergebnis des Sammelvorschlags:";
		};
	}

	@Override
	protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
		y = drawWrapped(context, headerText(), x, y, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
		if (!summary.isBlank()) {
			y = drawWrapped(context, summary, x, y, textWidth, OpkontorTheme.COLOR_GOLD);
		}
		y += 6;

		// Stored for the mouse handlers, which have no other way to know where the list starts.
		listTop = y;
		int listBottom = listTop + LIST_HEIGHT;
		context.method_25294(x, listTop, x + textWidth, listBottom, 0x33000000);

		// While sending, neither rows nor scrollbar are drawn, so no category button is shown
		// during that phase.
		if (phase == Phase.SENDING) {
			drawProgress(context, x, listTop, textWidth);
			return;
		}

		drawRows(context, x, listTop, listBottom, textWidth, mouseX, mouseY);
		drawScrollbar(context, x + textWidth - SCROLLBAR_WIDTH, listTop, LIST_HEIGHT);

		// Das Popup haengt ueber der Liste, wird also als letztes gezeichnet.
		if (openDropdown >= 0) {
			drawDropdown(context, x, listTop, listBottom, textWidth, mouseX, mouseY);
		}
	}

	/**
	 * Waehrend des Einreichens ersetzt die Fortschrittsanzeige die Liste: eine laufende Leiste,
	 * die weiterlaeuft, bis die Antwort eintrifft.
	 */
	private void drawProgress(class_332 context, int x, int top, int textWidth) {
		// Clamped at zero in case the clock reads earlier than sentAt.
		long verstrichen = Math.max(0L, System.currentTimeMillis() - sentAt);
		int sekunden = (int) (verstrichen / 1000L);

		String kopf = sentCount == 1
				? "1 Item wird eingereicht"
				: sentCount + " Items werden eingereicht";
		context.method_25300(field_22793, kopf, x + textWidth / 2, top + LIST_HEIGHT / 2 - 26, 0xFFFFFFFF);

		int barY = top + LIST_HEIGHT / 2 - 8;
		int barH = 6;
		context.method_25294(x + 20, barY, x + textWidth - 20, barY + barH,
				0x33FFFFFF);

		// Laufender Block (ein Viertel der Spur, mindestens 24 px), der alle 1,8 s einmal ueber
		// die Leiste wandert und dann neu beginnt.
		int spur = textWidth - 40;
		int stueck = Math.max(24, spur / 4);
		int zyklus = 1_800;
		// With textWidth 480, spur is 440 and stueck is 110. At 900 ms this gives 900*550/1800 -
		// 110 = 165, so the block spans 165..275 past the track start. At 0 ms, lauf is -110 and
		// the clipped block is empty.
		int lauf = (int) ((verstrichen % zyklus) * (spur + stueck) / zyklus) - stueck;
		// von and bis clip the block to the track, so it slides in from the left and out at the
		// right.
		int von = Math.max(x + 20, x + 20 + lauf);
		int bis = Math.min(x + textWidth - 20,
				x + 20 + lauf + stueck);
		if (bis > von) {
			context.method_25294(von, barY, bis, barY + barH, OpkontorTheme.COLOR_GOLD);
		}

		// Verstrichene Zeit seit dem Absenden.
		context.method_25300(field_22793, "seit " + sekunden + " s",
				x + textWidth / 2, barY + barH + 8, OpkontorTheme.COLOR_TEXT_MUTED);
		context.method_25300(field_22793, "Der Server legt je Item eine Datei im Katalog-Repo an.",
				x + textWidth / 2, barY + barH + 22, OpkontorTheme.COLOR_TEXT_MUTED);
	}

	private void drawRows(class_332 context, int x, int listTop, int listBottom, int textWidth, int mouseX, int mouseY) {
		// 16 pixels of padding are left between the name, the category cell and the scrollbar.
		int nameWidth = textWidth - CATEGORY_WIDTH - SCROLLBAR_WIDTH - 16;
		for (int index = 0; index < rows.size(); index++) {
			int rowY = listTop + index * ROW_HEIGHT - scroll;
			// Only rows fully inside the list are drawn. A drag can leave scroll at a value
			// between row multiples, and then the partly visible edge rows are skipped instead of
			// clipped.
			if (rowY < listTop || rowY + ROW_HEIGHT > listBottom) {
				continue;
			}
			Row row = rows.get(index);
			context.method_25303(field_22793, trim(row.item.displayName, nameWidth),
					x + 6, rowY + 7, row.dimmed() ? OpkontorTheme.COLOR_TEXT_MUTED : 0xFFFFFFFF);

			int cellX = x + textWidth - SCROLLBAR_WIDTH - 8 - CATEGORY_WIDTH;
			if (phase == Phase.RESULT) {
				context.method_25303(field_22793, trim(row.resultText(), CATEGORY_WIDTH),
						cellX, rowY + 7, row.resultColor());
			} else {
				// Category buttons are passed as not clickable while a popup is open, so a click
				// lands on the popup instead of the row beneath it.
				boolean clickable = phase == Phase.SELECT && openDropdown < 0;
				String label = row.skip ? "Nicht vorschlagen" : categoryLabel(row.item.category);
				// Ohne Kategorie steht hier zwar "Ohne Angabe", aber das ist noch keine getroffene
				// Wahl - deshalb in derselben blassgrauen Schrift wie eine noch ungewaehlte Zelle,
				// statt wie eine ausgewaehlte Kategorie weiss hervorzuheben.
				int labelColor = !row.skip && row.item.category != null && !row.item.category.isBlank()
						? 0xFFFFFFFF : OpkontorTheme.COLOR_TEXT_MUTED;
				drawButton(context, cellX, rowY + 2, CATEGORY_WIDTH, 17, label + "  ▾",
						ID_CATEGORY_PREFIX + index, labelColor, clickable, mouseX, mouseY);
			}
		}
	}

	private void drawDropdown(class_332 context, int x, int listTop, int listBottom, int textWidth, int mouseX, int mouseY) {
		// For 16 choices this is (16+1)/2 = 8 rows * 16 + 4 = 132 pixels high, and 2*132 + 8 = 272
		// pixels wide.
		int hoehe = (CHOICES.size() + DROPDOWN_COLUMNS - 1) / DROPDOWN_COLUMNS * DROPDOWN_ROW_HEIGHT + 4;
		int breite = DROPDOWN_COLUMNS * CATEGORY_WIDTH + 8;
		// rechtsbuendig an der Zelle, nach unten unter die Zeile - oder nach oben, wenn darunter kein Platz mehr ist
		int links = Math.max(x, x + textWidth - SCROLLBAR_WIDTH - 8 - breite);
		int ankerY = listTop + openDropdown * ROW_HEIGHT - scroll + ROW_HEIGHT;
		// The popup flips above the row when it would reach more than 20 pixels past the list
		// bottom. It is then clamped to the panel, which keeps rows near either edge from pushing
		// it off the panel.
		int oben = ankerY + hoehe > listBottom + 20 ? ankerY - ROW_HEIGHT - hoehe : ankerY;
		oben = Math.clamp(oben, panelTop() + 40, panelTop() + panelHeight() - hoehe - 8);

		context.method_25294(links, oben, links + breite, oben + hoehe, OpkontorTheme.COLOR_PANEL_BACKGROUND);
		OpkontorTheme.draw3DBorder(context, links, oben, breite, hoehe, OpkontorTheme.COLOR_GOLD, OpkontorTheme.COLOR_GOLD_SHADOW);
		Row offen = rows.get(openDropdown);
		// A skipped row maps to SKIP_KEY and a null category to "", so exactly the matching choice
		// gets the check mark.
		String aktuell = offen.skip ? SKIP_KEY : (offen.item.category == null ? "" : offen.item.category);
		for (int i = 0; i < CHOICES.size(); i++) {
			Choice choice = CHOICES.get(i);
			int spalte = i % DROPDOWN_COLUMNS;
			int zeile = i / DROPDOWN_COLUMNS;
			int bx = links + 4 + spalte * CATEGORY_WIDTH;
			int by = oben + 2 + zeile * DROPDOWN_ROW_HEIGHT;
			boolean gewaehlt = choice.key().equals(aktuell);
			drawButton(context, bx, by, CATEGORY_WIDTH - 4, 14, (gewaehlt ? "✔ " : "") + choice.label(),
					ID_CHOICE_PREFIX + choice.key(),
					gewaehlt ? OpkontorTheme.COLOR_GOLD : choice.key().isEmpty() ? OpkontorTheme.COLOR_TEXT_MUTED : 0xFFFFFFFF,
					mouseX, mouseY);
		}
	}

	private void drawScrollbar(class_332 context, int x, int top, int height) {
		// With 8 rows or fewer, maxScroll is 0 and no scrollbar is drawn or grabbable.
		if (maxScroll() <= 0) {
			return;
		}
		context.method_25294(x, top, x + SCROLLBAR_WIDTH, top + height, 0x33FFFFFF);
		int y = thumbTop();
		context.method_25294(x, y, x + SCROLLBAR_WIDTH, y + SCROLL_THUMB_HEIGHT, OpkontorTheme.COLOR_GOLD);
	}

	private int scrollBarX() {
		return contentX() + contentWidth() - SCROLLBAR_WIDTH;
	}

	/** Wie weit der Balken innerhalb der Liste wandern darf, in virtuellen Pixeln. */
	private int thumbTravel() {
		// 176 - 18 = 158 pixels of travel.
		return Math.max(0, LIST_HEIGHT - SCROLL_THUMB_HEIGHT);
	}

	private int thumbTop() {
		int max = maxScroll();
		if (max <= 0 || thumbTravel() <= 0) {
			return listTop;
		}
		// With 20 rows, maxScroll is 440 - 176 = 264. At scroll 132 the thumb sits 158 * 0.5 = 79
		// pixels below listTop.
		return listTop + Math.round(thumbTravel() * ((float) scroll / max));
	}

	private int scrollForThumbTop(int desiredThumbTop) {
		int travel = thumbTravel();
		if (travel <= 0) {
			return 0;
		}
		int rel = Math.clamp(desiredThumbTop - listTop, 0, travel);
		// This is the inverse of thumbTop: a thumb 79 pixels down gives 79/158 * 264 = 132, and
		// values outside the track clamp to 0 or maxScroll.
		return Math.round((float) rel / travel * maxScroll());
	}

	/** Beginnt das Ziehen der Scrollbar, wenn der Klick auf dem Balken liegt. */
	private boolean tryBeginScrollDrag(double mouseX, double mouseY) {
		int max = maxScroll();
		if (max <= 0) {
			return false;
		}
		int barX = scrollBarX();
		// Trefferzone etwas breiter als der gezeichnete Balken.
		boolean aufDemBalken = mouseX >= barX - SCROLL_GRAB_PADDING && mouseX <= barX + SCROLLBAR_WIDTH + SCROLL_GRAB_PADDING
				&& mouseY >= listTop && mouseY <= listTop + LIST_HEIGHT;
		if (!aufDemBalken) {
			return false;
		}
		int griff = thumbTop();
		if (mouseY >= griff && mouseY < griff + SCROLL_THUMB_HEIGHT) {
			// Remembers where on the thumb the grab happened, so dragging does not make the thumb
			// jump.
			scrollGrabOffset = (int) Math.round(mouseY - griff);
		} else {
			// Auf die Leiste geklickt statt auf den Griff: den Griff direkt zentriert unter die Maus setzen.
			scrollGrabOffset = SCROLL_THUMB_HEIGHT / 2;
			scroll = scrollForThumbTop((int) Math.round(mouseY) - scrollGrabOffset);
		}
		draggingScrollbar = true;
		return true;
	}

	@Override
	protected void drawFooter(class_332 context, int mouseX, int mouseY) {
		if (phase == Phase.RESULT) {
			drawButton(context, panelLeft() + 20, footerY(), 120, 20, "Schließen", ID_CLOSE, mouseX, mouseY);
			return;
		}
		drawButton(context, panelLeft() + 20, footerY(), 100, 20, "Abbrechen", ID_CANCEL, mouseX, mouseY);
		// The submit button is passed as clickable only in SELECT and with at least one
		// non-skipped row.
		int offen = selectedCount();
		drawButton(context, panelLeft() + panelWidth() - 20 - 150, footerY(), 150, 20,
				offen == 1 ? "Vorschlagen" : offen + " Items vorschlagen", ID_SUBMIT,
				0xFFFFFFFF, phase == Phase.SELECT && offen > 0, mouseX, mouseY);
	}

	@Override
	protected void onButton(String id) {
		if (ID_CANCEL.equals(id) || ID_CLOSE.equals(id)) {
			back();
			return;
		}
		if (ID_SUBMIT.equals(id)) {
			submit();
			return;
		}
		if (id.startsWith(ID_CATEGORY_PREFIX)) {
			// Opens the popup for the row index carried in the id.
			openDropdown = Integer.parseInt(id.substring(ID_CATEGORY_PREFIX.length()));
			return;
		}
		// Choices count only while a popup is open. Picking "Nicht vorschlagen" sets skip but
		// keeps the earlier category. Any other key clears skip and stores the key, "" included.
		if (id.startsWith(ID_CHOICE_PREFIX) && openDropdown >= 0) {
			String key = id.substring(ID_CHOICE_PREFIX.length());
			Row row = rows.get(openDropdown);
			row.skip = SKIP_KEY.equals(key);
			if (!row.skip) {
				row.item.category = key;
			}
			openDropdown = -1;
		}
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		// Recorded before super runs, because a choice click closes the popup inside onButton.
		boolean warOffen = openDropdown >= 0;
		// Klicks auf die Scrollbar werden vor den Knoepfen abgefangen, solange kein Popup offen ist.
		if (!warOffen && click.method_74245() == 0 && tryBeginScrollDrag(toVirtual(click).comp_4798(), toVirtual(click).comp_4799())) {
			return true;
		}
		boolean behandelt = super.method_25402(click, doubled);
		// Ein Klick neben das Popup schliesst es, ohne dass der Knopf darunter feuert.
		if (!behandelt && warOffen) {
			// A click that hit no button while the popup was open only closes the popup.
			openDropdown = -1;
			return true;
		}
		return behandelt;
	}

	@Override
	public boolean method_25403(class_11909 click, double dragX, double dragY) {
		if (draggingScrollbar) {
			// Subtracting the grab offset keeps the same point of the thumb under the cursor
			// throughout the drag.
			scroll = scrollForThumbTop((int) Math.round(toVirtual(click).comp_4799()) - scrollGrabOffset);
			return true;
		}
		return super.method_25403(click, dragX, dragY);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		if (draggingScrollbar && click.method_74245() == 0) {
			draggingScrollbar = false;
			return true;
		}
		return super.method_25406(click);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// The popup's position depends on scroll, so the wheel is swallowed while it is open.
		if (openDropdown >= 0) {
			return true;
		}
		// Mausrad scrollt um eine Zeile je Raste.
		scroll = Math.clamp(scroll - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll());
		return true;
	}

	private int maxScroll() {
		// For example, 12 rows give 264 - 176 = 88, and 8 or fewer rows give 0.
		return Math.max(0, rows.size() * ROW_HEIGHT - LIST_HEIGHT);
	}

	private void submit() {
		// Guards against a second submit and against submitting with every row skipped.
		if (phase != Phase.SELECT || selectedCount() == 0) {
			return;
		}
		phase = Phase.SENDING;
		openDropdown = -1;
		sentAt = System.currentTimeMillis();
		sentCount = selectedCount();
		// The header text changes with the phase, and so does its height.
		relayout();
		List<CatalogBatchSubmitRequest.Item> items = new ArrayList<>(rows.size());
		for (Row row : rows) {
			if (!row.skip) {
				items.add(row.item);
			}
		}
		// The callback may arrive after the screen was left; applyResult checks for that.
		sync.submitCatalogBatch(items, this::applyResult);
	}

	private int selectedCount() {
		int count = 0;
		for (Row row : rows) {
			if (!row.skip) {
				count++;
			}
		}
		return count;
	}

	/** Nimmt die Antwort nur an, solange dieser Screen noch offen ist. */
	private void applyResult(CatalogBatchSubmitResponse response) {
		// Drops the response when there is no client or another screen is current.
		if (field_22787 == null || field_22787.field_1755 != this) {
			return;
		}
		// Without a response, every sent row is marked FAILED, which resultText shows as "nicht
		// gesendet".
		if (response == null) {
			phase = Phase.RESULT;
			summary = "Der Vorschlag konnte nicht eingereicht werden. Es wurde nichts hinzugefügt.";
			for (Row row : rows) {
				if (!row.skip) {
					row.status = "FAILED";
					row.message = "";
				}
			}
			relayout();
			return;
		}
		// Skip-Zeilen wurden nie gesendet; der Index der Antwort bezieht sich auf die gesendeten Zeilen.
		List<Row> gesendet = new ArrayList<>();
		for (Row row : rows) {
			if (!row.skip) {
				gesendet.add(row);
			}
		}
		for (CatalogBatchSubmitResponse.Item item : response.items == null
				? List.<CatalogBatchSubmitResponse.Item>of() : response.items) {
			Row treffer = null;
			// An in-range index wins. Otherwise the first sent row that still has an empty status
			// and whose trimmed, lowercased name matches is used, so two entries with the same
			// name fill different rows.
			if (item.index >= 0 && item.index < gesendet.size()) {
				treffer = gesendet.get(item.index);
			} else {
				for (Row row : gesendet) {
					if (row.status.isEmpty() && plain(row.item.displayName).equals(plain(item.displayName))) {
						treffer = row;
						break;
					}
				}
			}
			if (treffer == null) {
				// Unmatched entries are ignored, and rows that receive nothing keep status "" and
				// show "ohne Antwort".
				continue;
			}
			treffer.status = item.status == null ? "" : item.status;
			treffer.message = item.message == null ? "" : item.message;
		}
		phase = Phase.RESULT;
		summary = "Eingereicht: " + response.submitted
				+ "   Schon bekannt: " + response.duplicates
				+ "   Abgewiesen: " + response.failed;
		// Ergebnisliste oben beginnen lassen.
		scroll = 0;
		relayout();
	}

	private static String plain(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Resolves a key to its label; null counts as "" ("Ohne Angabe"), and an unknown key is shown
	 * as-is.
	 */
	private static String categoryLabel(String key) {
		for (Choice choice : CHOICES) {
			if (choice.key().equals(key == null ? "" : key)) {
				return choice.label();
			}
		}
		return key;
	}

	private String trim(String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		if (field_22793.method_1727(text) <= maxWidth) {
			return text;
		}
		String value = text;
		// Drops one character at a time until the text plus "..." fits. The loop stops at one
		// character, so very narrow widths can still overflow.
		while (value.length() > 1 && field_22793.method_1727(value + "...") > maxWidth) {
			value = value.substring(0, value.length() - 1);
		}
		return value + "...";
	}

	/**
	 * Pairs a request item with its per-row UI state; status and message stay empty until
	 * applyResult fills them.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Row {

		private final CatalogBatchSubmitRequest.Item item;
		private boolean skip;
		private String status = "";
		private String message = "";

		private Row(CatalogBatchSubmitRequest.Item item) {
			this.item = item;
		}

		private boolean dimmed() {
			// Rows that were skipped, already known, rejected or failed get the muted name colour.
			return skip || "DUPLICATE".equals(status) || "REJECTED".equals(status) || "FAILED".equals(status);
		}

		private String resultText() {
			if (skip) {
				return "nicht vorgeschlagen";
			}
			// Status strings come from the response; unknown ones are shown unchanged.
			return switch (status) {
				case "PENDING_REVIEW" -> "eingereicht";
				case "ACCEPTED" -> "übernommen";
				case "DUPLICATE" -> "schon bekannt";
				case "REJECTED" -> "abgewiesen";
				case "FAILED" -> "nicht gesendet";
				case "" -> "ohne Antwort";
				default -> status;
			};
		}

		private int resultColor() {
			if (skip) {
				return OpkontorTheme.COLOR_TEXT_MUTED;
			}
			return switch (status) {
				case "PENDING_REVIEW", "ACCEPTED" -> OpkontorTheme.COLOR_GOLD;
				case "REJECTED", "FAILED" -> 0xFFDD5555;
				default -> OpkontorTheme.COLOR_TEXT_MUTED;
			};
		}
	}

	@Environment(EnvType.CLIENT)
	private record Choice(String key, String label) {
	}
}
