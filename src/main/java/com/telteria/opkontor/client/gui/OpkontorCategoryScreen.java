/*
 * Shows optional info lines above a two-column grid of category buttons and passes the clicked key
 * to the onChoice callback. The suggested key is marked with a check and gold text. The empty
 * "Ohne Angabe" key travels as the button id "none" and is mapped back to "" in onButton. Cancel
 * returns to the parent, while a choice only calls the callback and leaves any screen change to
 * it.
 */
package com.telteria.opkontor.client.gui;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Dialog zur Auswahl der Kategorie eines Items; die gewaehlte Kategorie geht an den uebergebenen
 * Callback, "Ohne Angabe" als leerer Key.
 */
@Environment(EnvType.CLIENT)
public class OpkontorCategoryScreen extends OpkontorDialogScreen {

	private static final String ID_CANCEL = "cancel";
	/**
	 * The list holds 15 entries, an odd count, so the last one ("Ohne Angabe") takes a full row
	 * and rows() gives 8.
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
			new Choice("", "Ohne Angabe"));
	private static final int ROW_HEIGHT = 22;
	private static final int COLUMN_GAP = 8;

	private final List<String> infoLines;
	private final String suggested;
	private final Consumer<String> onChoice;

	public OpkontorCategoryScreen(class_437 parent, List<String> infoLines, String suggested,
			Consumer<String> onChoice) {
		super(parent, "OPKONTOR Kategorie wählen");
		// A null list becomes empty; blank or null lines become spacer lines when drawn.
		this.infoLines = infoLines == null ? List.of() : List.copyOf(infoLines);
		this.suggested = suggested == null ? "" : suggested;
		this.onChoice = onChoice;
	}

	@Override
	protected int preferredPanelWidth() {
		return 420;
	}

	@Override
	protected int minPanelWidth() {
		return 320;
	}

	@Override
	protected int contentHeight(int textWidth) {
		// Info height, the 10-pixel gap, 8 rows of 22 and 4 of slack, matching the steps in
		// drawBody.
		return infoHeight(textWidth) + 10 + rows() * ROW_HEIGHT + 4;
	}

	private int infoHeight(int textWidth) {
		int height = 0;
		for (String line : infoLines) {
			// Blank lines take one LINE_HEIGHT, the same amount drawBody advances for them.
			height += (line == null || line.isBlank()) ? LINE_HEIGHT : wrappedHeight(line, textWidth);
		}
		return height;
	}

	private static int rows() {
		// Rounds up, so 15 choices need 8 rows.
		return (CHOICES.size() + 1) / 2;
	}

	@Override
	protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
		for (String line : infoLines) {
			if (line == null || line.isBlank()) {
				y += LINE_HEIGHT;
			} else {
				y = drawWrapped(context, line, x, y, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
			}
		}
		y += 10;

		// For textWidth 380 each column is (380 - 8) / 2 = 186 pixels.
		int columnWidth = (textWidth - COLUMN_GAP) / 2;
		for (int index = 0; index < CHOICES.size(); index++) {
			Choice choice = CHOICES.get(index);
			int column = index % 2;
			int row = index / 2;
			int buttonX = x + column * (columnWidth + COLUMN_GAP);
			int buttonY = y + row * ROW_HEIGHT;
			// eine ungerade Anzahl: der letzte Knopf steht allein und nimmt die volle Breite ein.
			boolean alone = index == CHOICES.size() - 1 && CHOICES.size() % 2 == 1;
			int buttonWidth = alone ? textWidth : columnWidth;
			// An empty suggestion marks nothing, so "Ohne Angabe" is never checked even though its
			// key is also empty.
			boolean isSuggestion = !suggested.isEmpty() && suggested.equals(choice.key());
			String label = isSuggestion ? "✔ " + choice.label() : choice.label();
			int color = isSuggestion ? OpkontorTheme.COLOR_GOLD
					: (choice.key().isEmpty() ? OpkontorTheme.COLOR_TEXT_MUTED : 0xFFFFFFFF);
			drawButton(context, buttonX, buttonY, buttonWidth, 18, label,
					choice.key().isEmpty() ? "none" : choice.key(), color, mouseX, mouseY);
		}
	}

	@Override
	protected void drawFooter(class_332 context, int mouseX, int mouseY) {
		drawButton(context, panelLeft() + PADDING, footerY(), 100, 20, "Abbrechen", ID_CANCEL, mouseX, mouseY);
	}

	@Override
	protected void onButton(String id) {
		if (ID_CANCEL.equals(id)) {
			back();
			return;
		}
		// With a null callback, choice clicks have no effect and the screen stays open.
		if (onChoice != null) {
			onChoice.accept("none".equals(id) ? "" : id);
		}
	}

	@Environment(EnvType.CLIENT)
	private record Choice(String key, String label) {
	}
}
