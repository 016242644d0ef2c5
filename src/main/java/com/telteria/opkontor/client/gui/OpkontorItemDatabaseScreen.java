/*
 * Screen for browsing and searching the item catalog held by OpkontorItemDatabase, showing one
 * entry's details and handing it to the main screen; users for whom sync.canSubmitCatalogItem() is
 * true can also propose the held item or unknown inventory items. Each frame, renderContent clears
 * the hit lists, and then drawResults, drawDetails and drawFooterButtons draw and record the
 * clickable rectangles that the mouse handlers test afterward, so clicks match the last drawn
 * frame. Both panes share one set of scroll geometry helpers, and listScroll, detailScroll and
 * draggingPane are read and written by drawing, wheel and drag code alike. Search results are
 * cached by entry-list identity and query, and render stacks and formatted names are cached per
 * entry until method_25426 runs again.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.CatalogBatchSubmitRequest;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.item.PseudoEnchantments;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class OpkontorItemDatabaseScreen extends OpkontorScaledScreen implements OpkontorNoticeOverlay.NoticeHost {

    /**
     * Smallest scaled width that minUiWidth returns when the user cannot submit catalog items.
     */
    private static final int MIN_UI_WIDTH = 500;
    // Der Katalog-Vorschlagen-Button braucht Platz - ohne Recht reicht MIN_UI_WIDTH.
    private static final int MIN_UI_WIDTH_CONTRIBUTOR = 640;
    /**
     * Smallest scaled height, returned unchanged by minUiHeight.
     */
    private static final int MIN_UI_HEIGHT = 260;
    // Ein Inventar-Durchlauf sammelt höchstens so viele Vorschläge auf einmal.
    private static final int MAX_BATCH_ITEMS = 45;

    /**
     * Screen this one was opened from; mainScreen returns it only when it is an OpkontorScreen.
     */
    private final class_437 parent;
    private final OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    /**
     * Refilled in drawResults on every frame and read by method_25402, so row clicks always refer
     * to the rows drawn last.
     */
    private final List<RowHit> rows = new ArrayList<>();
    /**
     * Only active footer buttons are added, so a disabled button never receives a click and the
     * click falls through to the rows or super.
     */
    private final List<ButtonHit> buttons = new ArrayList<>();

    // Gemeinsame Geometrie für Zeichnen, Maus und Mausrad (Werte der skalierten UI).
    private static final int SCROLL_THUMB_HEIGHT = 18;
    /**
     * Horizontal tolerance on each side of the 2 px track: with barX = 260 a press from x 256 to
     * 266 starts a drag.
     */
    private static final int SCROLL_GRAB_PADDING = 4;
    /**
     * Top edge of the details pane; its scroll track starts two pixels lower, at 74.
     */
    private static final int PANE_TOP = 72;
    /**
     * Both panes end this far above the bottom edge, leaving room for the footer buttons drawn at
     * height - 36.
     */
    private static final int PANE_BOTTOM_MARGIN = 42;

    @Environment(EnvType.CLIENT)
    private enum ScrollPane { LIST, DETAILS }

    /**
     * Recreated in every method_25426; the previous text is copied over so a resize keeps the
     * query.
     */
    private class_342 searchField;
    /**
     * Compared by identity with the result entries in drawResults; null disables Übernehmen and
     * shows the placeholder text in the details pane.
     */
    private ItemDbEntry selected;
    /**
     * Pixel offset of the result list; currentResults resets it to 0 whenever the result
     * fingerprint changes.
     */
    private int listScroll;
    private int detailScroll;
    /**
     * Computed in drawDetails from the height actually drawn, so maxScroll(DETAILS) always
     * reflects the previous frame.
     */
    private int detailMaxScroll;
    /**
     * Null while no scroll bar is being dragged; set by tryBeginScrollDrag and cleared on release
     * of button 0.
     */
    private ScrollPane draggingPane;
    /**
     * Distance from the thumb top to the cursor at the moment of grabbing, kept for the whole drag
     * so the thumb does not jump under the cursor.
     */
    private int scrollDragGrabOffset;
    /**
     * Shown instead of database.status() when not blank, except while the database is syncing.
     */
    private String localStatus = "";
    /**
     * Fingerprint from resultKey of the last computed result list; a change resets the list
     * scroll.
     */
    private String lastResultsKey = "";
    // Katalog-Schlüssel und Name des Items in der Hand, falls der Katalog es schon kennt.
    private String handItemCatalogKey = "";
    private String handItemCatalogName = "";
    /**
     * Last search result, valid only while cachedResultsSource is the same list object and
     * cachedResultsQuery is the same text.
     */
    private List<ItemDbEntry> cachedResults;
    private List<ItemDbEntry> cachedResultsSource;
    private String cachedResultsQuery;

    /**
     * The title is drawn centered at the top by renderContent.
     */
    public OpkontorItemDatabaseScreen(class_437 parent) {
        super(class_2561.method_43470("OPKONTOR Item-Datenbank"));
        this.parent = parent;
    }

    // Mitarbeitende brauchen den breiteren Footer mit Vorschlagen-Button.
    @Override protected int minUiWidth() { return sync.canSubmitCatalogItem() ? MIN_UI_WIDTH_CONTRIBUTOR : MIN_UI_WIDTH; }
    /**
     * Height needs no extra room for contributors, unlike the width.
     */
    @Override protected int minUiHeight() { return MIN_UI_HEIGHT; }

    /**
     * Rebuilds the widgets and drops every cache, because cached name cuts and row layouts depend
     * on the screen size, which may have changed since the last call.
     */
    @Override
    protected void method_25426() {
        applyUiScale();
        method_37067();
        // Forces the next currentResults call to run a fresh search.
        cachedResults = null;
        cachedResultsSource = null;
        renderStackCache.clear();
        formattedNameCache.clear();

        int left = 18;
        // Bei verkleinertem Fenster schrumpft das Feld auf die freie Breite (Minimum 90 px).
        String previousQuery = searchField == null ? "" : searchField.method_1882();
        // With a UI width of 500 the field is 500 / 2 - 30 = 220 px, the same as listWidth, so
        // field and list line up.
        searchField = new class_342(field_22793, left, 28, Math.max(field_22789 / 2 - 30, 90), 20, class_2561.method_43470("Item suchen"));
        searchField.method_47404(class_2561.method_43470("Item suchen..."));
        searchField.method_1852(previousQuery);
        method_37063(searchField);

        // A normal, non-forced sync; the Aktualisieren button calls refresh(true) instead.
        refresh(false);
    }

    /**
     * Sets the status and checks the hand item at once against whatever catalog is loaded, then
     * checks again after the asynchronous sync finishes. The completion callback passes its work
     * to field_22787.execute so that localStatus and the hand fields are written there and not on
     * the completion thread.
     */
    private void refresh(boolean forceReload) {
        localStatus = "Item-Datenbank wird synchronisiert...";
        updateHandItemCatalogKey();
        database.synchronizeAsync(forceReload)
                .thenRun(() -> {
                    // If field_22787 is gone when the sync finishes, the result is simply not
                    // shown.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            localStatus = database.status();
                            updateHandItemCatalogKey();
                        });
                    }
                });
    }

    // Kennt der Katalog das Item in der Hand schon? Dann wird nicht mehr zum
    // Vorschlagen geraten.
    private void updateHandItemCatalogKey() {
        // Both fields are cleared first so every early return below means not in the catalog,
        // which shows the Vorschlagen button.
        handItemCatalogKey = "";
        handItemCatalogName = "";
        // The lookup only matters for users who see the submit buttons, and it needs a player and
        // a loaded catalog.
        if (!sync.canSubmitCatalogItem() || field_22787 == null || field_22787.field_1724 == null || !database.hasEntries()) {
            return;
        }
        class_1799 hand = field_22787.field_1724.method_6047();
        if (hand.method_7960()) {
            return;
        }
        try {
            class_2960 itemId = class_7923.field_41178.method_10221(hand.method_7909());
            // Looks up the catalog key from display name, registry id (null if none) and custom
            // model data; a blank key means the catalog does not know the item.
            handItemCatalogKey = database.resolveItemDbKey(hand.method_7964().getString(), itemId == null ? null : itemId.toString(), ItemCapture.customModelData(hand));
            // Auch den Namen aus der Datenbank merken.
            ItemDbEntry bekannt = database.findByKey(handItemCatalogKey);
            // Blank when the key resolves to no entry, which makes the footer show the note
            // without a name.
            handItemCatalogName = bekannt == null ? "" : bekannt.plainDisplayName().trim();
        } catch (Exception ignored) {
            // Ohne Erkennung bleibt es beim Vorschlagen-Button.
            handItemCatalogKey = "";
            handItemCatalogName = "";
        }
    }

    private boolean handItemInCatalog() {
        // True exactly when updateHandItemCatalogKey found a non-blank key.
        return !handItemCatalogKey.isBlank();
    }

    @Override
    protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        // Dims the whole screen, then fills the window inset by 10 px on each side.
        context.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        context.method_25294(10, 10, field_22789 - 10, field_22790 - 10, OpkontorTheme.COLOR_WINDOW_BACKGROUND);
        OpkontorTheme.drawGoldWindowBorder(context, 10, 10, field_22789 - 20, field_22790 - 20);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 15, OpkontorTheme.COLOR_GOLD);
        context.method_25303(field_22793, statusText(), 18, 54, statusColor());

        // Cleared before drawing so the hit lists hold only what this frame draws.
        rows.clear();
        buttons.clear();
        drawResults(context, mouseX, mouseY);
        drawDetails(context);
        drawFooterButtons(context, mouseX, mouseY);
        // Widgets such as the search field are drawn after the panes, and the notices last, so
        // they stay on top.
        renderWidgets(context, mouseX, mouseY, delta);

        OpkontorNoticeOverlay.drawHudNotices(context, field_22793, field_22789, mouseX, mouseY);
    }

    /**
     * Right-hand buttons are placed from the right edge. At the contributor minimum width of 640,
     * Inventar prüfen spans 216 to 348, Vorschlagen 354 to 480 and Übernehmen 486 to 616, clear of
     * Zurück (18 to 96) and Aktualisieren (102 to 198).
     */
    private void drawFooterButtons(class_332 context, int mouseX, int mouseY) {
        int left = 18;
        int y = field_22790 - 36;
        drawFooterButton(context, left, y, 78, 20, "Zurück", ButtonAction.BACK, true, mouseX, mouseY);
        drawFooterButton(context, left + 84, y, 96, 20, "Aktualisieren", ButtonAction.REFRESH, true, mouseX, mouseY);
        if (sync.canSubmitCatalogItem()) {
            // The submit buttons are drawn but stay inactive until the catalog has entries, since
            // both submit paths compare against it.
            boolean katalogDa = database.hasEntries();
            drawFooterButton(context, field_22789 - 424, y, 132, 20, "Inventar prüfen", ButtonAction.SUBMIT_INVENTORY, katalogDa, mouseX, mouseY);
            if (handItemInCatalog()) {
                // Statt eines Knopfs steht der Hinweis schlicht da.
                String note = handItemCatalogName.isBlank()
                        ? "Bereits im Katalog"
                        : "Bereits im Katalog als: " + handItemCatalogName;
                int noteRight = field_22789 - 160;
                // The note gets the 126 px of the Vorschlagen button it stands for, right of the
                // Inventar prüfen button: (w - 160) - (w - 286). It is right-aligned to w - 160.
                String shown = trim(note, noteRight - (field_22789 - 286));
                // Right-aligned: the text starts its own width to the left of noteRight.
                context.method_25303(field_22793, shown,
                        noteRight - field_22793.method_1727(shown), y + 6, 0xFF888888);
            } else {
                drawFooterButton(context, field_22789 - 286, y, 126, 20, "Vorschlagen", ButtonAction.SUBMIT, katalogDa, mouseX, mouseY);
            }
        }
        // Übernehmen is active only while an entry is selected.
        drawFooterButton(context, field_22789 - 154, y, 130, 20, "Übernehmen", ButtonAction.SELECT, selected != null, mouseX, mouseY);
    }

    /**
     * Hover is only shown on active buttons, and inactive ones use fixed grey colors. The label is
     * centered vertically at top + (h - 8) / 2, which is 6 px for the 20 px buttons here. Only
     * active buttons are registered for clicks.
     */
    private void drawFooterButton(class_332 context, int left, int top, int w, int h, String label, ButtonAction action, boolean active, int mouseX, int mouseY) {
        boolean hovered = active && mouseX >= left && mouseX <= left + w && mouseY >= top && mouseY <= top + h;
        int fill = active ? (hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND) : 0xFF1A1A1A;
        int edgeLight = active ? (hovered ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT) : 0xFF333333;
        int edgeDark = active ? (hovered ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK) : 0xFF050505;
        int textColor = active ? (hovered ? OpkontorTheme.COLOR_GOLD_HOVER : 0xFFFFFFFF) : 0xFF888888;
        context.method_25294(left, top, left + w, top + h, fill);
        OpkontorTheme.draw3DBorder(context, left, top, w, h, edgeLight, edgeDark);
        context.method_25300(field_22793, label, left + w / 2, top + (h - 8) / 2, textColor);
        if (active) {
            buttons.add(new ButtonHit(left, top, w, h, action));
        }
    }

    /**
     * Rows are 30 px tall on a 34 px pitch, and content starts at y 80 minus listScroll. Rows that
     * end above 82 are skipped but still advance top, and the loop stops at the first row starting
     * below the pane. Example with listScroll 100: rows start at -20, 14, 48 and 82, so only the
     * fourth and later rows are drawn.
     */
    private void drawResults(class_332 context, int mouseX, int mouseY) {
        int left = 18;
        int top = 80 - listScroll;
        int width = listWidth();
        int bottom = paneBottom();
        List<ItemDbEntry> results = currentResults();

        // The hit count sits above the scissor area at y 68, so scrolling never clips it.
        context.method_25303(field_22793, "Treffer: " + results.size(), left, 68, OpkontorTheme.COLOR_GOLD);
        // Clips drawing to the list area from y 82 down to the pane bottom.
        context.method_44379(left, 82, left + width, bottom);
        if (results.isEmpty()) {
            context.method_25303(field_22793, "Keine Items gefunden.", left + 8, top + 8, 0xFFBBBBBB);
        }
        for (ItemDbEntry entry : results) {
            if (top > bottom) {
                break;
            }
            if (top + 30 >= 82) {
                boolean hovered = mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + 30;
                boolean active = entry == selected;
                int fill = active ? OpkontorTheme.COLOR_CARD_SELECTED : (hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
                context.method_25294(left, top, left + width, top + 30, fill);
                OpkontorTheme.draw3DBorder(context, left, top, width, 30, active ? OpkontorTheme.COLOR_GOLD : OpkontorTheme.COLOR_SHADOW_LIGHT, OpkontorTheme.COLOR_SHADOW_DARK);
                context.method_51427(renderStack(entry), left + 6, top + 7);
                context.method_27535(field_22793, formattedName(entry, width - 34), left + 28, top + 6, 0xFFFFFFFF);
                // Falls back to the material when the entry has no primary rarity.
                String secondLine = entry.primaryRarity().isBlank() ? entry.material : entry.primaryRarity();
                context.method_25303(field_22793, trim(secondLine, width - 34), left + 28, top + 17, OpkontorTheme.COLOR_TEXT_MUTED);
                rows.add(new RowHit(left, top, width, 30, entry));
            }
            top += 34;
        }
        // Scissor is turned off before the scroll bar is drawn, because the bar lies right of the
        // clipped list area.
        context.method_44380();

        drawScrollBar(context, ScrollPane.LIST, listMaxScroll());
    }

    // Einheitlicher Scrollbalken: dezente Spur + Gold-Zieher, für Liste und Details.
    private void drawScrollBar(class_332 context, ScrollPane pane, int maxScroll) {
        int top = trackTop(pane);
        int bottom = trackBottom(pane);
        if (bottom <= top) {
            return;
        }
        int barX = scrollBarX(pane);
        context.method_25294(barX, top, barX + 2, bottom, 0x552D2D35);
        if (maxScroll > 0) {
            int thumbY = thumbTop(pane, maxScroll);
            context.method_25294(barX - 1, thumbY, barX + 3, thumbY + SCROLL_THUMB_HEIGHT, OpkontorTheme.COLOR_GOLD);
        }
    }

    // ---- Pane-Geometrie (beide Spalten teilen sich Mausrad und Ziehen) ----

    private int listWidth() {
        // Half the width minus 30, but at least 110 px.
        return Math.max(field_22789 / 2 - 30, 110);
    }

    private int detailsX() {
        // The details pane starts 10 px right of the center and ends 22 px before the right edge;
        // at width 640 that is x 330 with width 288.
        return field_22789 / 2 + 10;
    }

    private int detailsWidth() {
        return field_22789 - detailsX() - 22;
    }

    // Lässt unten Platz für die Footer-Buttons.
    private int paneBottom() {
        return field_22790 - PANE_BOTTOM_MARGIN;
    }

    private int scrollBarX(ScrollPane pane) {
        // The list bar sits 2 px right of the list, and the details bar lies inside the details
        // pane, 5 px from its right edge.
        return pane == ScrollPane.LIST ? 18 + listWidth() + 2 : detailsX() + detailsWidth() - 5;
    }

    private int trackTop(ScrollPane pane) {
        // The list track starts at the scissor top, 82; the details track starts at PANE_TOP + 2.
        return pane == ScrollPane.LIST ? 82 : PANE_TOP + 2;
    }

    private int trackBottom(ScrollPane pane) {
        return pane == ScrollPane.LIST ? paneBottom() : paneBottom() - 2;
    }

    private int maxScroll(ScrollPane pane) {
        return pane == ScrollPane.LIST ? listMaxScroll() : detailMaxScroll;
    }

    private int scroll(ScrollPane pane) {
        return pane == ScrollPane.LIST ? listScroll : detailScroll;
    }

    private void setScroll(ScrollPane pane, int value) {
        // Every scroll write goes through this clamp to [0, max]; for DETAILS the maximum is the
        // value from the last drawn frame.
        int clamped = Math.clamp(value, 0, maxScroll(pane));
        if (pane == ScrollPane.LIST) {
            listScroll = clamped;
        } else {
            detailScroll = clamped;
        }
    }

    /**
     * Content ends at 80 + 34 px per result, and the visible area ends at height - 44. With height
     * 260 and 10 results: 420 - 216 = 204 px of scroll.
     */
    private int listMaxScroll() {
        int contentBottom = 80 + currentResults().size() * 34;
        int visibleBottom = field_22790 - 44;
        return Math.max(contentBottom - visibleBottom, 0);
    }

    private int thumbTravel(ScrollPane pane) {
        // Track length minus 8, but never below the thumb height, so the travel is never negative.
        // At height 260 the list track is 218 - 82 = 136, giving 128 and a travel of 110.
        int track = Math.max(trackBottom(pane) - trackTop(pane) - 8, SCROLL_THUMB_HEIGHT);
        return track - SCROLL_THUMB_HEIGHT;
    }

    /**
     * Maps the scroll offset linearly onto the travel, starting 2 px below the track top; the
     * clamp keeps the thumb at least 2 px above the track bottom. Example: scroll 102 of 204 gives
     * ratio 0.5, 55 px, so the thumb top is 84 + 55 = 139.
     */
    private int thumbTop(ScrollPane pane, int maxScroll) {
        int top = trackTop(pane) + 2;
        if (maxScroll <= 0) {
            return top;
        }
        float ratio = scroll(pane) / (float) maxScroll;
        int y = top + Math.round(thumbTravel(pane) * ratio);
        return Math.clamp(y, top, Math.max(top, trackBottom(pane) - SCROLL_THUMB_HEIGHT - 2));
    }

    /**
     * Inverse of thumbTop: a thumb top of 139 gives relative 55, and 55 / 110 * 204 rounds to
     * scroll 102. Returns 0 when the track leaves no travel.
     */
    private int scrollForThumbTop(ScrollPane pane, int desiredThumbTop, int maxScroll) {
        int travel = thumbTravel(pane);
        if (travel <= 0) {
            return 0;
        }
        int relative = Math.clamp(desiredThumbTop - (trackTop(pane) + 2), 0, travel);
        return Math.round(relative / (float) travel * maxScroll);
    }

    // Startet ein Ziehen am Balken (mit Toleranz daneben) - für Liste und Details.
    private boolean tryBeginScrollDrag(ScrollPane pane, double mouseX, double mouseY) {
        int maxScroll = maxScroll(pane);
        if (maxScroll <= 0) {
            return false;
        }
        int barX = scrollBarX(pane);
        int top = trackTop(pane);
        int bottom = trackBottom(pane);
        if (bottom <= top || mouseX < barX - SCROLL_GRAB_PADDING || mouseX > barX + 2 + SCROLL_GRAB_PADDING
                || mouseY < top || mouseY > bottom) {
            return false;
        }
        int thumbTop = thumbTop(pane, maxScroll);
        if (mouseY >= thumbTop && mouseY < thumbTop + SCROLL_THUMB_HEIGHT) {
            scrollDragGrabOffset = (int) Math.round(mouseY - thumbTop);
        } else {
            scrollDragGrabOffset = SCROLL_THUMB_HEIGHT / 2;
            setScroll(pane, scrollForThumbTop(pane, (int) Math.round(mouseY) - scrollDragGrabOffset, maxScroll));
        }
        draggingPane = pane;
        return true;
    }

    // Scissor nur setzen, wenn das Rechteck eine Fläche hat.
    private boolean enableScissorIfVisible(class_332 context, int x1, int y1, int x2, int y2) {
        if (x2 <= x1 || y2 <= y1) {
            return false;
        }
        context.method_44379(x1, y1, x2, y2);
        return true;
    }

    /**
     * With no selection, shows a wrapped hint and resets the scroll values. Otherwise draws the
     * body shifted up by detailScroll inside a 1 px inset scissor. The maximum is content height
     * plus 10 px padding minus the pane height: a body 300 px tall in a pane from 72 to 218 gives
     * 300 + 10 - 146 = 164.
     */
    private void drawDetails(class_332 context) {
        int left = detailsX();
        int width = detailsWidth();
        int top = PANE_TOP;
        int bottom = paneBottom();
        context.method_25294(left, top, left + width, bottom, 0xFF222222);
        OpkontorTheme.drawInset3DBorder(context, left, top, width, bottom - top);

        if (selected == null) {
            drawWrapped(context, "Wähle links ein Custom-Item aus. Mit Übernehmen wird es im Mainscreen als ausgewähltes Item gesetzt.", left + 10, top + 10, width - 20, 0xFFCCCCCC);
            detailScroll = 0;
            detailMaxScroll = 0;
            return;
        }

        int contentTop = top - detailScroll;
        int contentBottom;
        if (enableScissorIfVisible(context, left + 1, top + 1, left + width - 1, bottom - 1)) {
            contentBottom = drawDetailBody(context, left, contentTop, width);
            context.method_44380();
        } else {
            // Nothing was drawn, so the content height counts as zero and the pane cannot scroll.
            contentBottom = contentTop;
        }
        detailMaxScroll = Math.max(contentBottom - contentTop + 10 - (bottom - top), 0);
        // Clamped again because a new selection or a smaller window can shrink the maximum below
        // the current offset.
        detailScroll = Math.clamp(detailScroll, 0, detailMaxScroll);

        drawScrollBar(context, ScrollPane.DETAILS, detailMaxScroll);
    }

    // Zeichnet die Item-Details mit dem übergebenen top und liefert die untere
    // Inhaltskante für die Scrollbereich-Berechnung zurück.
    private int drawDetailBody(class_332 context, int left, int top, int width) {
        context.method_51427(renderStack(selected), left + 10, top + 10);
        context.method_27535(field_22793, formattedName(selected, width - 44), left + 34, top + 9, 0xFFFFFFFF);
        context.method_25303(field_22793, trim(selected.primaryRarity().isBlank() ? selected.material : selected.primaryRarity(), width - 44), left + 34, top + 21, OpkontorTheme.COLOR_TEXT_MUTED);
        int y = top + 44;
        y = detailLine(context, "Material", selected.material, left, y, width);
        y = detailLine(context, "Seltenheit", selected.primaryRarity().isBlank() ? "-" : selected.primaryRarity(), left, y, width);
        // The list of alternative rarities is shown only when there is more than one.
        if (selected.alternativeRaritys != null && selected.alternativeRaritys.size() > 1) {
            y = detailLine(context, "Raritäten", String.join(", ", selected.alternativeRaritys), left, y, width);
        }

        List<String> legacyLore = selected.displayLore();
        // merge splits the lines into enchantments and the remaining lore, and loreIndices are
        // used below as positions in the rich lore list.
        PseudoEnchantments.Display display = PseudoEnchantments.merge(selected.orderedEnchantmentLines(), legacyLore);
        // Farbig/formatiert zeichnen nur, wenn der Rich-Text exakt zu den Lore-Zeilen
        // passt; bei abweichender Anzahl bleibt alles schmucklos.
        List<List<ItemPayload.FormattedSegment>> richLore = selected.displayLoreSegments();
        List<List<ItemPayload.FormattedSegment>> restRich = List.of();
        // Only when rich and plain lore have the same line count are the indices taken, so that an
        // index cannot point into a list of another length.
        if (richLore.size() == legacyLore.size()) {
            List<List<ItemPayload.FormattedSegment>> kept = new ArrayList<>(display.lore().size());
            for (int index : display.loreIndices()) {
                kept.add(richLore.get(index));
            }
            restRich = kept;
        }
        List<String> enchantLines = display.enchantments();
        if (!enchantLines.isEmpty()) {
            y += 8;
            context.method_25303(field_22793, "Verzauberungen:", left + 10, y, OpkontorTheme.COLOR_GOLD);
            y += 13;
            for (String line : enchantLines) {
                context.method_25303(field_22793, trim(line, width - 20), left + 10, y, 0xFFAFAFFF);
                y += 12;
            }
        }
        y += 8;
        context.method_25303(field_22793, "Details:", left + 10, y, OpkontorTheme.COLOR_GOLD);
        y += 13;
        List<String> lore = display.lore();
        if (lore.isEmpty()) {
            context.method_25303(field_22793, "(keine Lore)", left + 10, y, 0xFF999999);
            y += 12;
        } else {
            // Rich text is used only if one kept rich line exists per shown lore line; an empty
            // segment list falls back to the plain trimmed line.
            boolean useRich = restRich.size() == lore.size();
            for (int i = 0; i < lore.size(); i++) {
                if (useRich && !restRich.get(i).isEmpty()) {
                    context.method_27535(field_22793, formattedSegmentsText(restRich.get(i), "", width - 20), left + 10, y, 0xFFBBBBBB);
                } else {
                    context.method_25303(field_22793, trim(lore.get(i), width - 20), left + 10, y, 0xFFBBBBBB);
                }
                y += 12;
            }
        }
        return y;
    }

    /**
     * Label at left + 10 and value at left + 92, with the value cut to width - 96; returns the
     * next y, 13 px lower.
     */
    private int detailLine(class_332 context, String label, String value, int left, int y, int width) {
        context.method_25303(field_22793, label + ":", left + 10, y, OpkontorTheme.COLOR_GOLD);
        context.method_25303(field_22793, trim(value, width - 96), left + 92, y, 0xFFFFFFFF);
        return y + 13;
    }

    /**
     * Identity maps, so entries are told apart by object and not by equals; entry objects replaced
     * after a sync get new cache slots.
     */
    private final Map<ItemDbEntry, class_1799> renderStackCache = new IdentityHashMap<>();
    private final Map<ItemDbEntry, Map<Integer, class_2561>> formattedNameCache = new IdentityHashMap<>();

    // Baut pro Item EINMAL den Render-Stack und hält ihn im Cache.
    private class_1799 renderStack(ItemDbEntry entry) {
        return renderStackCache.computeIfAbsent(entry, ignored -> {
            class_1799 stack = new class_1799(entry.resolveItem());
            if (entry.cmd > 0) {
                stack.method_57379(class_9334.field_49637,
                        new class_9280(List.of((float) entry.cmd), List.of(), List.of(), List.of()));
            }
            if (entry.enchanted()) {
                stack.method_57379(class_9334.field_49641, true);
            }
            return stack;
        });
    }

    private class_2561 formattedName(ItemDbEntry entry, int maxWidth) {
        // The cache is keyed by entry and maxWidth, so the list row and the details header each
        // keep their own cut until method_25426 clears the cache.
        return formattedNameCache.computeIfAbsent(entry, ignored -> new HashMap<>())
                .computeIfAbsent(maxWidth, width -> formattedSegmentsText(entry.displayNameSegments(), "", width));
    }

    // Baut aus Rich-Text-Segmenten einen Text-Component und kappt ihn mit "..." auf maxWidth.
    private class_2561 formattedSegmentsText(List<ItemPayload.FormattedSegment> sourceSegments, String plainSuffix, int maxWidth) {
        List<ItemPayload.FormattedSegment> segments = new ArrayList<>(sourceSegments);
        // An empty segment list becomes one empty white segment, so the result is an empty
        // component.
        if (segments.isEmpty()) {
            ItemPayload.FormattedSegment empty = new ItemPayload.FormattedSegment();
            empty.text = "";
            empty.color = 0xFFFFFFFF;
            segments.add(empty);
        }
        // The suffix is drawn in the muted color; every caller in this class passes "", so it is
        // never added here.
        if (plainSuffix != null && !plainSuffix.isEmpty()) {
            ItemPayload.FormattedSegment suffix = new ItemPayload.FormattedSegment();
            suffix.text = plainSuffix;
            suffix.color = OpkontorTheme.COLOR_TEXT_MUTED;
            segments.add(suffix);
        }

        class_5250 result = class_2561.method_43473();
        int width = 0;
        for (ItemPayload.FormattedSegment segment : segments) {
            String text = segment.text == null ? "" : segment.text;
            for (int index = 0; index < text.length(); index++) {
                String character = String.valueOf(text.charAt(index));
                int characterWidth = field_22793.method_1727(character);
                // Vor jedem weiteren Zeichen prüfen, ob danach noch "..." passt.
                if (width + characterWidth + field_22793.method_1727("...") > maxWidth) {
                    return result.method_10852(class_2561.method_43470("...").method_27696(style(segment)));
                }
                result.method_10852(class_2561.method_43470(character).method_27696(style(segment)));
                width += characterWidth;
            }
        }
        return result;
    }

    /**
     * A color of 0 leaves the color unset; for any other value the alpha byte is masked off before
     * the color is built, and the five formatting flags are copied as they are.
     */
    private static class_2583 style(ItemPayload.FormattedSegment segment) {
        class_2583 style = class_2583.field_24360;
        if (segment.color != 0) {
            style = style.method_27703(class_5251.method_27717(segment.color & 0x00FFFFFF));
        }
        return style
                .method_10982(segment.bold)
                .method_10978(segment.italic)
                .method_30938(segment.underlined)
                .method_36140(segment.strikethrough)
                .method_36141(segment.obfuscated);
    }

    /**
     * Reads id, name, custom model data and SNBT of the held item inside one try, so any failure
     * only sets a status line. Then it opens the category screen, whose callback opens the
     * confirmation, and only that confirmation submits.
     */
    private void submitHandItem() {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        class_1799 hand = field_22787.field_1724.method_6047();
        if (hand.method_7960()) {
            field_22787.method_1507(new OpkontorMessageScreen(this, "Hinweis", List.of("Bitte nimm das vorzuschlagende Item in die Hand."), "OK"));
            return;
        }
        String itemId;
        String displayName;
        int cmd;
        String snbt;
        try {
            itemId = class_7923.field_41178.method_10221(hand.method_7909()).toString();
            displayName = hand.method_7964().getString();
            cmd = ItemCapture.customModelData(hand);
            snbt = ItemCapture.mainHandSnbt(field_22787);
        } catch (Exception ignored) {
            localStatus = "Item konnte nicht erfasst werden.";
            return;
        }
        String suggestion = ItemCapture.categorize(hand);
        // The UNSORTIERT result counts as no suggestion, so the question is asked without
        // proposing a category.
        if ("UNSORTIERT".equals(suggestion)) {
            suggestion = "";
        }
        // Erst im naechsten Schritt: Spieler ordnet das Item selbst ein.
        List<String> lines = new ArrayList<>(List.of(
                "Item: " + displayName,
                "Material: " + itemId,
                ""));
        lines.add(suggestion.isEmpty()
                ? "In welche Kategorie gehört es?"
                : "In welche Kategorie gehört es? Vorgeschlagen ist " + suggestion + ".");
        // The captured values are taken by the callback, so the category chosen later is sent
        // together with the item as it was captured here.
        field_22787.method_1507(new OpkontorCategoryScreen(this, lines, suggestion,
                category -> confirmCatalogSubmit(itemId, displayName, cmd, snbt, category)));
    }

    /**
     * Shows a summary of what will be sent: a custom model data of 0 or less shows "-" and a blank
     * category "ohne Angabe". sync.submitCatalogItem runs only from the Vorschlagen action of that
     * message screen.
     */
    private void confirmCatalogSubmit(String itemId, String displayName, int cmd, String snbt, String category) {
        if (field_22787 == null) {
            return;
        }
        // Nochmal klar zeigen, was rausgeht.
        field_22787.method_1507(new OpkontorMessageScreen(this, "Item vorschlagen",
                List.of("Item: " + displayName,
                        "Material: " + itemId,
                        "Custom-Model-Data: " + (cmd > 0 ? String.valueOf(cmd) : "-"),
                        "Kategorie: " + (category.isBlank() ? "ohne Angabe" : category),
                        "",
                        "Dieses Item zum OPKONTOR-Katalog vorschlagen?",
                        "Es wird nach Server-Prüfung freigegeben."),
                "Vorschlagen",
                () -> sync.submitCatalogItem(itemId, displayName, cmd, snbt, category)));
    }

    private void submitInventory() {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        // The candidate filter asks the catalog which items it knows, so it must be loaded first.
        if (!database.hasEntries()) {
            localStatus = "Katalog ist noch nicht geladen - bitte zuerst aktualisieren.";
            return;
        }
        List<CatalogBatchSubmitRequest.Item> gefunden = inventoryCandidates();
        if (gefunden.isEmpty()) {
            field_22787.method_1507(new OpkontorMessageScreen(this, "Inventar geprüft",
                    List.of("Kein Item gefunden, das dem Katalog fehlt.", "",
                            "Gesucht wird nach Custom-Items - erkennbar an Custom-Model-Data, Signaturzeile oder eigenem Namen mit Beschreibung. Was der Katalog schon kennt, bleibt außen vor."),
                    "OK"));
            return;
        }
        field_22787.method_1507(new OpkontorCatalogBatchScreen(this, gefunden));
    }

    // Sammelt Custom-Items aus dem Inventar, die der Katalog noch nicht kennt.
    private List<CatalogBatchSubmitRequest.Item> inventoryCandidates() {
        List<CatalogBatchSubmitRequest.Item> gefunden = new ArrayList<>();
        Set<String> gesehen = new HashSet<>();
        class_1661 inventory = field_22787.field_1724.method_31548();
        for (int slot = 0; slot < inventory.method_5439() && gefunden.size() < MAX_BATCH_ITEMS; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            int cmd = ItemCapture.customModelData(stack);
            if (!looksLikeCatalogItem(stack, cmd)) {
                continue;
            }
            String name = stack.method_7964().getString();
            class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
            String material = itemId == null ? "" : itemId.toString();
            // Was der Katalog schon kennt, wird uebersprungen.
            if (!database.resolveItemDbKey(name, material, cmd).isBlank()) {
                continue;
            }
            // Gleiche Items (Name, Material, CMD) zaehlen nur einmal.
            if (!gesehen.add((name + "|" + material + "|" + cmd).toLowerCase(Locale.ROOT))) {
                continue;
            }
            String snbt;
            try {
                snbt = ItemCapture.snbt(field_22787, stack);
            } catch (Exception ignored) {
                continue;
            }
            CatalogBatchSubmitRequest.Item item = new CatalogBatchSubmitRequest.Item();
            item.itemId = material;
            item.displayName = name;
            item.customModelData = cmd;
            item.itemSnbt = snbt;
            // Kategorie per Heuristik vorschlagen; UNSORTIERT bleibt leer.
            String kategorie = ItemCapture.categorize(stack);
            // As in submitHandItem, UNSORTIERT becomes an empty category.
            item.category = "UNSORTIERT".equals(kategorie) ? "" : kategorie;
            gefunden.add(item);
        }
        return gefunden;
    }

    // Erkennt Custom-Items ueber Merkmale statt ueber eine Materialliste:
    // CMD gesetzt, Signaturzeile, oder ein eigener Name samt Beschreibung.
    private static boolean looksLikeCatalogItem(class_1799 stack, int customModelData) {
        if (customModelData > 0) {
            return true;
        }
        List<String> lore = ItemCapture.storedLore(stack);
        if (!ItemCapture.signatureLine(lore).isBlank()) {
            return true;
        }
        boolean eigenerName = stack.method_58694(class_9334.field_49631) != null;
        return eigenerName && !lore.isEmpty();
    }

    /**
     * Hands the entry as a payload built by toPayload(1) to the main screen and switches to that
     * screen.
     */
    private void selectItem() {
        if (selected == null) {
            localStatus = "Bitte zuerst ein Item auswählen.";
            return;
        }
        class_437 screen = mainScreen();
        if (screen instanceof OpkontorScreen opkontorScreen) {
            opkontorScreen.selectItemFromDatabase(selected.toPayload(1));
        }
        field_22787.method_1507(screen);
    }

    /**
     * Called several times per frame (list drawing, list height, scroll clamping), so the cache
     * avoids running the search again as long as the entry list object and the query text are
     * unchanged.
     */
    private List<ItemDbEntry> currentResults() {
        String query = searchField == null ? "" : searchField.method_1882();
        List<ItemDbEntry> source = database.entries();
        // Cache gilt, solange die Eintragsliste (Identität) und die Query gleich bleiben.
        if (cachedResults != null && cachedResultsSource == source && query.equals(cachedResultsQuery)) {
            return cachedResults;
        }
        List<ItemDbEntry> results = database.search(query);
        cachedResults = results;
        cachedResultsSource = source;
        cachedResultsQuery = query;

        // The scroll position resets only when the fingerprint changes, not on every cache miss.
        String key = resultKey(query, results);
        if (!key.equals(lastResultsKey)) {
            lastResultsKey = key;
            if (listScroll != 0) {
                listScroll = 0;
            }
        }
        return results;
    }

    /**
     * A cheap fingerprint of the list: trimmed lowercase query, count, and the first and last
     * internal names, such as "erz|3|a|c". A change only in letter case misses the cache but keeps
     * the key, so the scroll is kept.
     */
    private String resultKey(String query, List<ItemDbEntry> results) {
        String first = results.isEmpty() ? "" : results.getFirst().internalname;
        String last = results.isEmpty() ? "" : results.getLast().internalname;
        return (query == null ? "" : query.trim().toLowerCase(Locale.ROOT))
                + "|" + results.size()
                + "|" + first
                + "|" + last;
    }

    /**
     * A running sync always wins; otherwise the local status is shown, or the database status when
     * the local one is blank.
     */
    private String statusText() {
        if (database.syncing()) {
            return "Item-Datenbank wird synchronisiert...";
        }
        return localStatus == null || localStatus.isBlank() ? database.status() : localStatus;
    }

    /**
     * Keywords are tested in order against the lowercased status. For example, "Katalog ist noch
     * nicht geladen - bitte zuerst aktualisieren." contains none of the orange or green words and
     * matches "nicht geladen", so it is red.
     */
    private int statusColor() {
        if (database.syncing()) {
            return 0xFFFFAA00;
        }
        String status = statusText().toLowerCase(Locale.ROOT);
        if (status.contains("synchron")) {
            return 0xFFFFAA00;
        }
        if (status.contains("aktuell") || status.contains("aktualisiert")) {
            return 0xFF55FF55;
        }
        if (status.contains("nicht verfügbar") || status.contains("fehl") || status.contains("nicht geladen")) {
            return 0xFFFF5555;
        }
        if (status.contains("offline")) {
            return 0xFFFFAA00;
        }
        return OpkontorTheme.COLOR_TEXT_MUTED;
    }

    /**
     * Converts the click to scaled coordinates first, since all hit rectangles are in scaled UI
     * units. For the left button, the scroll bars get the first chance, then the buttons, then the
     * rows. This order matters because the list bar's grab area reaches 2 px into the list rows.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        click = toVirtual(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Scrollbalken gewinnen den Treffer beider Spalten - einheitliches Ziehen.
        if (click.method_74245() == 0
                && (tryBeginScrollDrag(ScrollPane.LIST, mouseX, mouseY)
                || tryBeginScrollDrag(ScrollPane.DETAILS, mouseX, mouseY))) {
            return true;
        }
        // Buttons zuerst.
        for (ButtonHit button : buttons) {
            if (button.contains(mouseX, mouseY)) {
                switch (button.action) {
                    case BACK -> field_22787.method_1507(mainScreen());
                    case REFRESH -> refresh(true);
                    case SELECT -> selectItem();
                    case SUBMIT -> submitHandItem();
                    case SUBMIT_INVENTORY -> submitInventory();
                }
                return true;
            }
        }
        // Zeilen danach.
        for (RowHit row : rows) {
            if (row.contains(mouseX, mouseY)) {
                // A new selection starts its details at the top.
                selected = row.entry;
                detailScroll = 0;
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    /**
     * While dragging, only the cursor's y is used: minus the grab offset, it becomes the wanted
     * thumb top.
     */
    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        click = toVirtual(click);
        offsetX = toVirtual(offsetX);
        offsetY = toVirtual(offsetY);
        if (draggingPane != null) {
            ScrollPane pane = draggingPane;
            setScroll(pane, scrollForThumbTop(pane, (int) Math.round(click.comp_4799()) - scrollDragGrabOffset, maxScroll(pane)));
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    /**
     * Only releasing the left button ends a drag; other buttons go to super.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        click = toVirtual(click);
        if (draggingPane != null && click.method_74245() == 0) {
            draggingPane = null;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Each notch moves 18 px: verticalAmount 1 gives delta -18, scrolling up. The wheel acts on
     * whichever pane rectangle contains the cursor and is passed to super when neither does.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        // Positives verticalAmount = Mausrad nach oben -> Offset verringern;
        // pro Raste ein konstanter Pixel-Schritt.
        int delta = -(int) (verticalAmount * 18.0);
        if (mouseX >= 18 && mouseX <= 18 + listWidth() && mouseY >= 82 && mouseY <= paneBottom()) {
            setScroll(ScrollPane.LIST, listScroll + delta);
            return true;
        }
        if (mouseX >= detailsX() && mouseX <= detailsX() + detailsWidth() && mouseY >= PANE_TOP && mouseY <= paneBottom()) {
            setScroll(ScrollPane.DETAILS, detailScroll + delta);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Closing goes to the main screen and not just back to parent.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(mainScreen());
    }

    /**
     * When the parent is not an OpkontorScreen, a new one is created.
     */
    private class_437 mainScreen() {
        return parent instanceof OpkontorScreen ? parent : new OpkontorScreen();
    }

    /**
     * Draws one line every 12 px and returns the y below the last line.
     */
    private int drawWrapped(class_332 context, String text, int left, int y, int width, int color) {
        for (String line : wrap(text, width)) {
            context.method_25303(field_22793, line, left, y, color);
            y += 12;
        }
        return y;
    }

    /**
     * Greedy wrap on single spaces. A word wider than the width still gets a line of its own and
     * is not split, and null or empty text gives no lines.
     */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : (text == null ? "" : text).split(" ")) {
            String next = current.isEmpty() ? word : current + " " + word;
            if (field_22793.method_1727(next) > width && !current.isEmpty()) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(next);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Returns text unchanged if it fits; otherwise removes characters from the end until text plus
     * "..." fits. It never shortens below three characters, so at very small widths the result can
     * be wider than width.
     */
    private String trim(String text, int width) {
        if (text == null) {
            return "";
        }
        if (field_22793.method_1727(text) <= width) {
            return text;
        }
        String value = text;
        while (value.length() > 3 && field_22793.method_1727(value + "...") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    /**
     * Edges count as inside on both sides, so a 30 px row is hit across 31 px; with the 34 px
     * pitch, neighbouring rows never overlap.
     */
    @Environment(EnvType.CLIENT)
    private record RowHit(int x, int y, int w, int h, ItemDbEntry entry) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ButtonAction {
        BACK, REFRESH, SELECT, SUBMIT, SUBMIT_INVENTORY
    }

    @Environment(EnvType.CLIENT)
    private record ButtonHit(int x, int y, int w, int h, ButtonAction action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
    }
}
