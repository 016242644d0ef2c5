/*
 * Shows one accepted trade's handover in a modal panel: who delivers to whom, the agreed price and
 * quantity, progress bars for money and goods, explanatory hints, and buttons that send
 * confirmations, route choices and disputes to OpkontorSyncManager. Each time method_25426 runs,
 * it refreshes the listing from the sync state, rebuilds the headLines, hintLines and actionRows
 * lists in buildContent, and then lays out positions and text fields in layout. renderContent
 * draws from those lists and records every clickable rectangle in buttons; method_25402 then
 * hit-tests clicks against that list and dispatches them through perform. A sync callback or a
 * change in the inventory watch state sets stateChanged, and the next frame rebuilds the whole
 * screen while keeping the focused field's text.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.game.OpkontorInventoryWatcher;
import com.telteria.opkontor.client.game.OpkontorTabList;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Screen for a single listing's handover; registers itself as a sync listener while open and hands
 * control back to parent on close.
 */
@Environment(EnvType.CLIENT)
public class OpkontorHandoverScreen extends OpkontorScaledScreen implements OpkontorNoticeOverlay.NoticeHost,
        OpkontorSyncManager.Listener {
    /**
     * Vertical step for one text line; head lines, wrapped hints and the height sums all use it.
     */
    private static final int LINE_HEIGHT = 12;
    /**
     * Height of one progress block (label line plus bar); two blocks are stacked, so layout
     * reserves PROGRESS_HEIGHT * 2 + 8.
     */
    private static final int PROGRESS_HEIGHT = 22;
    /**
     * Vertical step between action rows, larger than the 18-pixel field and button it holds.
     */
    private static final int ACTION_HEIGHT = 24;
    private static final int BAR_HEIGHT = 6;
    private static final int PADDING = 20;
    private static final int GAP = 8;
    /**
     * Lower bound for the panel width; with PADDING on both sides the narrowest text width is 280.
     */
    private static final int MIN_PANEL_W = 320;
    private static final int PRESENCE_DOT_SIZE = 4;
    private static final int PRESENCE_DOT_SPACE = 10;
    private static final int COLOR_PRESENCE_ONLINE = 0xFF5BD16A;
    private static final int COLOR_PRESENCE_OFFLINE = 0xFF6A6A6A;
    /**
     * Upper bound for the panel width, whatever the window width.
     */
    private static final int MAX_PANEL_W = 520;

    private final class_437 parent;
    /**
     * Shared sync singleton; the screen reads state from it and sends every confirmation through
     * it.
     */
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    /**
     * Not final, because refreshListing swaps in the newest ListingView with the same blockId
     * after each sync update.
     */
    private ListingView listing;
    /**
     * Item icon drawn at the top right; stays the empty-stack constant when buildIcon cannot
     * resolve the item.
     */
    private class_1799 icon = class_1799.field_8037;
    /**
     * Volatile, so a write made by onStateChanged is visible to the render pass that checks it.
     */
    private volatile boolean stateChanged;

    /**
     * Lines above the progress bars; index positions matter, because counterpartyLineIndex and
     * routeLineIndex point into this list.
     */
    private final List<Hint> headLines = new ArrayList<>();
    /**
     * Explanation lines below the progress bars, word-wrapped to the text width when drawn and
     * when measured.
     */
    private final List<Hint> hintLines = new ArrayList<>();
    /**
     * Action rows in display order; each row may own a text field that layout creates.
     */
    private final List<ActionRow> actionRows = new ArrayList<>();
    /**
     * Click targets collected during the latest render; cleared at the start of each frame's
     * button drawing and read by method_25402.
     */
    private final List<ButtonHit> buttons = new ArrayList<>();
    /**
     * Text of the focused field captured just before a rebuild, keyed by row kind, so layout can
     * put it back into the new field.
     */
    private final Map<ActionKind, String> editedValues = new EnumMap<>(ActionKind.class);
    /**
     * Row kind whose field had focus before the rebuild; layout gives focus back to the new field
     * of that kind.
     */
    private ActionKind focusedKind;

    /**
     * True only when the seller still has to choose a route; it adds a 26-pixel button strip in
     * layout and contentHeight.
     */
    private boolean askRoute;
    /**
     * Index into headLines of the route line, or -1 when no route line was added; the shop-chest
     * info link is drawn after it.
     */
    private int routeLineIndex = -1;
    /**
     * Index into headLines of the counterparty line, or -1; the presence dot is drawn after that
     * line.
     */
    private int counterpartyLineIndex = -1;

    // zuletzt angezeigte Beobachtungslage: wechselt sie, wird der Inhalt neu aufgebaut
    private OpkontorInventoryWatcher.WatchState shownWatchState;

    /**
     * Minimum UI height reported by minUiHeight; stays 240 until the first method_25426 computes
     * it from the content.
     */
    private int requiredHeight = 240;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int headY;
    private int routeY;
    private int progressY;
    private int hintY;
    private int actionsY;
    private int footerY;

    /**
     * Keeps parent so that method_25419 can return to it; listing may be null, which buildContent
     * turns into a single notice line.
     */
    public OpkontorHandoverScreen(class_437 parent, ListingView listing) {
        super(class_2561.method_43470("OPKONTOR Übergabe").method_27692(class_124.field_1067));
        this.parent = parent;
        this.listing = listing;
    }

    /**
     * Full rebuild, run on open and again each time method_41843 is triggered from renderContent.
     * Edits are captured before the old children are cleared, the listener is re-registered, and
     * content is built before the height and layout are computed, because both measure the rebuilt
     * lists.
     */
    @Override
    protected void method_25426() {
        // Must run before method_37067, while the old action rows still hold their text fields.
        captureEdits();
        method_37067();
        // Cleared here so the rebuild triggered by a stale flag does not repeat on the next frame.
        stateChanged = false;
        sync.setScreenOpen(true);
        icon = buildIcon(listing == null ? null : listing.item);
        // Removing before adding keeps the screen registered once, even though this method runs on
        // every rebuild.
        sync.removeListener(this);
        sync.addListener(this);
        refreshListing();
        buildContent();
        // Height is measured at the narrowest text width (MIN_PANEL_W - 2 * PADDING = 280), where
        // hints wrap the most, then 32 is added as margin.
        requiredHeight = panelHeight(280) + 32;
        applyUiScale();
        layout();
    }

    @Override
    protected int minUiWidth() {
        return MIN_PANEL_W + 48;
    }

    @Override
    protected int minUiHeight() {
        return requiredHeight;
    }

    /**
     * Sync callback: updates the listing reference at once but defers the rebuild to the next
     * render frame through stateChanged.
     */
    @Override
    public void onStateChanged() {
        refreshListing();
        stateChanged = true;
    }

    /**
     * Finds the listing with the same blockId in the current sync state and adopts it; if none
     * matches, or there is no blockId, the old object stays in place.
     */
    private void refreshListing() {
        if (listing == null || listing.blockId == null) {
            return;
        }

        List<ListingView> current = sync.state().listings();
        for (ListingView candidate : current) {
            if (listing.blockId.equals(candidate.blockId)) {
                listing = candidate;
                return;
            }
        }
    }

    @Override
    public void method_25432() {
        sync.removeListener(this);
        sync.setScreenOpen(false);
        super.method_25432();
    }

    /**
     * Records the text and kind of the focused field only; unfocused fields are rebuilt with their
     * prefill value.
     */
    private void captureEdits() {
        focusedKind = null;
        editedValues.clear();
        for (ActionRow row : actionRows) {
            if (row.field != null && row.field.method_25370()) {
                focusedKind = row.kind;
                editedValues.put(row.kind, row.field.method_1882());
            }
        }
    }

    /**
     * Rebuilds every content list from the current listing. The head lines come first, then the
     * hints in a fixed order (completion, dispute, unconfirmed delivery, route advice, counting
     * hints, inventory space), then the action rows. Without an accepted bid, only one notice line
     * is produced and no actions are offered.
     */
    private void buildContent() {
        headLines.clear();
        hintLines.clear();
        actionRows.clear();
        askRoute = false;
        routeLineIndex = -1;
        counterpartyLineIndex = -1;

        if (listing == null || listing.acceptedBidBlockId == null) {
            headLines.add(new Hint("Zu diesem Eintrag liegt kein Zuschlag vor.", -1));
            return;
        }

        HandoverView handover = listing.handover;
        boolean seller = isSeller();
        // Stored before the add, so the index points at the counterparty line.
        counterpartyLineIndex = headLines.size();
        headLines.add(new Hint(seller ? "Du lieferst an " + counterpartyName()
                : "Du empfängst von " + counterpartyName(), -1));
        headLines.add(new Hint("Vereinbart: " + agreedCount() + "x " + itemName()
                + " für " + OpkontorFormat.amount(agreedAmount()) + " $", -1));

        // Ist der Weg offen, fragt nur der Verkaeufer danach - und nur, solange weder ein Abgang gemeldet
        // noch die Ware verrechnet und der Handel nicht abgeschlossen ist
        boolean routeOpen = route(handover).isEmpty();
        // The route counts as moot once the trade is complete, goods were reported sent, or goods
        // are settled; then nobody is asked for it any more.
        boolean done = handover != null && handover.complete;
        boolean routeMoot = done || (handover != null && (handover.goodsSent > 0 || handover.goodsSettled()));
        // Example: seller, empty route, goodsSent 0, not settled and not complete gives askRoute
        // true; the same case for the buyer gives false and falls through to the hint that the
        // seller decides.
        askRoute = routeOpen && seller && !routeMoot;
        // Recorded so renderContent can attach the shop-chest link to this line.
        routeLineIndex = headLines.size();
        // An open route that is still relevant is shown with a warning colour; once moot it is
        // shown neutrally as not set.
        headLines.add(routeOpen
                ? new Hint(routeMoot ? "Weg: nicht festgelegt"
                        : "Weg: noch nicht festgelegt - nichts wird automatisch erkannt",
                        routeMoot ? -1 : 0xFFFFAA00)
                : new Hint("Weg: " + routeLabel(route(handover)), -1));

        if (handover != null && handover.complete) {
            hintLines.add(new Hint("Der Handel ist abgeschlossen - Geld und Ware sind beidseitig bestätigt.",
                    0xFF55FF55));
        }

        // Strittigkeit steht vor den Zaehlhinweisen
        if (handover != null && handover.disputed) {
            hintLines.add(new Hint(handover.disputedByMe
                    ? "Du hast den Handel als strittig vermerkt. Der Vermerk steht dauerhaft in der Kette "
                            + "und ist für beide Seiten sichtbar; von allein passiert dadurch nichts weiter."
                    : counterpartyName() + " hat den Handel als strittig vermerkt. Antworte darauf: "
                            + "bestätige, was tatsächlich angekommen ist - oder melde deinerseits.",
                    0xFFFFAAAA));
            hintLines.add(new Hint("Mach jetzt einen Screenshot von diesem Fenster (F2). Es zeigt Ware, Preis, "
                    + "beide Namen und den Stand beider Seiten - genau das, wonach im Ticket gefragt wird.",
                    0xFFFFFFAA));
        }

        // gemeldete, aber noch nicht bestaetigte Lieferung
        if (handover != null && handover.deliveryUnconfirmed()) {
            hintLines.add(new Hint(seller
                    ? "Gemeldeter Abgang: " + handover.goodsSent + ", bestätigter Eingang: "
                            + handover.goodsReceived + ". Bis der Empfänger bestätigt, bleibt die Lieferung offen."
                    : counterpartyName() + " meldet " + handover.goodsSent + " Stück abgegeben, bestätigt sind "
                            + handover.goodsReceived + ". Ist die Ware angekommen? Dann bestätige "
                            + "den Eingang unten.", 0xFFFFFFAA));
        }

        // Solange kein Weg festgelegt ist, wird nichts von allein verbucht
        if (askRoute) {
            hintLines.add(new Hint("Entscheide dich für einen Weg - erst dann verbucht OPKONTOR etwas von allein. "
                    + "Über eine Shopkiste liest es Geld und Menge aus den Servermeldungen mit; von Hand zählt "
                    + "es die Stückzahl im Inventar mit, das Geld bestätigst du hier selbst.", 0xFFFFFFAA));
            hintLines.add(new Hint("Ohne Festlegung bleibt nur der Weg über die Felder unten: jeder Teilbetrag "
                    + "und jede Teilmenge von Hand.", 0xFFCCCCCC));
        }
        else if (routeOpen && !routeMoot) {
            hintLines.add(new Hint("Den Weg legt der Verkäufer fest. Bis dahin wird nichts von allein verbucht - "
                    + "bestätigen kannst du deinen Wareneingang trotzdem jederzeit selbst.",
                    0xFFCCCCCC));
        }

        // Counting hints apply only to the manual route, while the trade is open, matched
        // case-insensitively.
        if ("DIRECT".equalsIgnoreCase(route(handover)) && (handover == null || !handover.complete)) {
            addCountingHints(seller);
        }

        // Positive only for the buyer, when the remaining goods would not fit in the inventory.
        int missing = missingInventorySpace();
        if (missing > 0) {
            hintLines.add(new Hint("Für " + missing + " Stück ist kein Platz mehr im Inventar. Eine volle "
                    + "Lieferung fällt sonst auf den Boden und kommt nie als Eingang an.",
                    0xFFFFAAAA));
        }

        // Action rows are built last because they reuse the handover and the seller flag worked
        // out above.
        buildActions(handover, seller);
    }

    /**
     * Adds the inventory-counting hints for a manual-route trade. Items that ItemCapture does not
     * treat as custom get one hint to enter amounts by hand and nothing more; for custom items the
     * session count, the watch state and, for the buyer, a wait notice follow.
     */
    private void addCountingHints(boolean seller) {
        // Nur Sonderware wird mitgezaehlt; alles andere traegt der Spieler selbst ein
        if (!ItemCapture.isCustomItem(listing.item)) {
            hintLines.add(new Hint(itemName() + " ist keine Sonderware und wird nicht von allein mitgezählt: Wer "
                    + "nebenbei dasselbe Item abbaut oder wegräumt, erzeugte sonst die Meldung einer Lieferung, "
                    + "die es nie gab. Trage die Menge unten selbst ein.",
                    0xFFFFFFAA));
            return;
        }

        // Count of moves the watcher recorded for this listing; zero means nothing has been seen
        // yet and suppresses the progress hint.
        int moved = OpkontorInventoryWatcher.movedFor(listing.blockId);
        if (moved > 0) {
            hintLines.add(new Hint("Seit dem Start dieser Sitzung mitgezählt: " + moved
                    + (seller ? " Stück abgegeben." : " Stück erhalten."),
                    0xFFCCCCCC));
        }

        // Empfaenger mit gemeldeter, hier aber noch nicht beobachteter Lieferung
        HandoverView handover = listing.handover;
        // True when the buyer has a reported but unconfirmed delivery and nothing has been counted
        // here, so the COUNTING case shows a manual-confirm hint instead of the in-range message.
        boolean deliveryUnseenHere = !seller && handover != null
                && handover.deliveryUnconfirmed()
                && moved == 0;

        addWatchStateHint(seller, deliveryUnseenHere);

        // Abgang noch nicht gemeldet: bestaetigt wird erst nach dessen Meldung
        if (!seller && handover != null && handover.goodsSent <= handover.goodsReceived) {
            hintLines.add(new Hint("Bestätigt wird erst, wenn " + counterpartyName()
                    + " den Abgang gemeldet hat - nach dem letzten Wurf dauert das einen Moment. "
                    + "Solange kannst du die Menge unten selbst eintragen.", 0xFFCCCCCC));
        }
    }

    /**
     * Chooses one hint from the watcher's state for this listing; any state not listed adds
     * nothing.
     */
    private void addWatchStateHint(boolean seller, boolean deliveryUnseenHere) {
        switch (OpkontorInventoryWatcher.watchStateFor(listing.blockId)) {
            case COUNTING -> hintLines.add(deliveryUnseenHere
                    ? new Hint(counterpartyName() + " ist in Reichweite, für die gemeldete Lieferung wurde hier "
                            + "aber noch kein Zugang beobachtet. Liegt die Ware schon bei dir, bestätige den "
                            + "Eingang unten selbst.", 0xFFFFFFAA)
                    : new Hint(counterpartyName() + " ist in Reichweite - "
                            + (seller ? "der nächste Abgang" : "der nächste Zugang") + " wird mitgezählt.",
                            0xFF55FF55));
            case OUT_OF_RANGE -> hintLines.add(new Hint(counterpartyName()
                    + " ist nicht in der Nähe. Mitgezählt wird nur innerhalb von rund 16 Blöcken zur Gegenseite - "
                    + "sonst zählte auch jede Kiste am anderen Ende der Welt mit. Bestätige die Menge unten selbst.",
                    0xFFCCCCCC));
            case COUNTERPARTY_UNKNOWN -> hintLines.add(new Hint("Wo " + counterpartyName()
                    + " gerade ist, lässt sich nicht feststellen - vermutlich offline. "
                    + "Solange wird nichts von allein gezählt.", 0xFFCCCCCC));
            case AMBIGUOUS -> hintLines.add(new Hint("Du hast gerade mehrere Handel über dieselbe Ware, und "
                    + "beide Gegenseiten sind in der Nähe. Welcher Zugang zu welchem Handel gehört, lässt "
                    + "sich dann nicht sagen - deshalb zählt keiner davon. Bestätige die Mengen unten getrennt.",
                    0xFFFFFFAA));
            default -> { }
        }
    }

    /**
     * Builds the action rows for the viewer's side. A complete trade offers only rating, and only
     * while this side has not rated and the sync state still lists a pending rating. Otherwise the
     * seller gets payment and goods-sent rows and the buyer gets a goods-received row, each
     * prefilled with what is still open, plus a dispute row once the handover has started.
     */
    private void buildActions(HandoverView handover, boolean seller) {
        if (handover != null && handover.complete) {
            if (!handover.ratedByMe && canRate()) {
                actionRows.add(new ActionRow(ActionKind.RATE, "Handel bewerten", null));
            }
            return;
        }

        if (seller) {
            // Example: agreed 1000 and paid 400 prefill the payment field with 600, formatted
            // without grouping so that it can be parsed back.
            BigDecimal openAmount = openAmount(handover);
            if (openAmount.signum() > 0) {
                actionRows.add(new ActionRow(ActionKind.PAYMENT, "Geldeingang bestätigen",
                        OpkontorFormat.amountNoGrouping(openAmount)));
            }
            // Open quantity on the sending side; for example 64 agreed and 40 sent prefills 24.
            int openSent = agreedCount() - (handover == null ? 0 : handover.goodsSent);
            if (openSent > 0) {
                actionRows.add(new ActionRow(ActionKind.GOODS_SENT, "Warenabgang melden", String.valueOf(openSent)));
            }
        }
        else {
            // The buyer's prefill is based on confirmed receipts, not on what the seller reported
            // sent.
            int openReceived = agreedCount() - goodsReceived();
            if (openReceived > 0) {
                actionRows.add(new ActionRow(ActionKind.GOODS_RECEIVED, "Wareneingang bestätigen", String.valueOf(openReceived)));
            }
        }

        // Jede Seite kann den Handel einmal als strittig melden
        if (handover != null && handover.started && !handover.disputedByMe) {
            // A null prefill means this row gets a plain button and no text field.
            actionRows.add(new ActionRow(ActionKind.DISPUTE,
                    handover.disputed ? "Ebenfalls als strittig melden" : "Als strittig melden", null));
        }
    }

    /**
     * Places the panel and computes the section offsets in the same order and with the same sizes
     * that contentHeight sums, then creates a text field for each row with a prefill. Example:
     * window width 600 gives 552, clamped to 520, so panelX is 40 and the text width is 480.
     */
    private void layout() {
        panelW = Math.clamp(field_22789 - 48, MIN_PANEL_W, MAX_PANEL_W);
        int textW = panelW - PADDING * 2;
        panelH = panelHeight(textW);
        panelX = (field_22789 - panelW) / 2;
        // Centred vertically but kept at least 16 pixels from the top when the panel is taller
        // than the window.
        panelY = Math.max(16, (field_22790 - panelH) / 2);

        // The first 50 pixels hold the title and the divider drawn at panelY + 36.
        int y = panelY + 50;
        headY = y;
        y += headLines.size() * LINE_HEIGHT + GAP;
        routeY = y;
        y += askRoute ? 26 : 0;
        progressY = y;
        y += PROGRESS_HEIGHT * 2 + 8;
        hintY = y;
        y += hintHeight(textW);
        actionsY = y;

        // Footer sits 32 pixels above the panel bottom, matching the 32 added in panelHeight.
        footerY = panelY + panelH - 32;
        // Field width fits a ten-character amount string plus 12 pixels of margin.
        int fieldW = field_22793.method_1727("0000000.00") + 12;
        int rowY = actionsY;
        for (ActionRow row : actionRows) {
            if (row.prefill != null) {
                row.field = new class_342(field_22793, panelX + PADDING, rowY, fieldW, 18,
                        class_2561.method_43470(row.label));
                if (row.kind == ActionKind.PAYMENT) {
                    // Only the payment field gets the price-input behaviour attached.
                    OpkontorPriceInput.attach(row.field);
                }
                // Text captured before the rebuild wins over the computed prefill.
                row.field.method_1852(editedValues.getOrDefault(row.kind, row.prefill));
                method_37063(row.field);
                if (row.kind == focusedKind) {
                    method_25395(row.field);
                }
            }
            rowY += ACTION_HEIGHT;
        }
    }

    /**
     * Total panel height for a given text width: the 50-pixel header, the content, and the
     * 32-pixel footer.
     */
    private int panelHeight(int textW) {
        return 50 + contentHeight(textW) + 32;
    }

    /**
     * Must stay in step with the offsets in layout. Example: 3 head lines, no route buttons, no
     * hints and 1 action give 36 + 8 + 52 + 0 + 24 = 120, so panelHeight is 202.
     */
    private int contentHeight(int textW) {
        return headLines.size() * LINE_HEIGHT + GAP
                + (askRoute ? 26 : 0)
                + PROGRESS_HEIGHT * 2 + 8
                + hintHeight(textW)
                + actionRows.size() * ACTION_HEIGHT;
    }

    /**
     * Counts wrapped lines across all hints at the given width. Example: hints that wrap to 3 and
     * 2 lines give 5 * 12 + 8 = 68; no hints give 0, with no gap.
     */
    private int hintHeight(int textW) {
        int lines = 0;
        for (Hint hint : hintLines) {
            lines += OpkontorTheme.wrap(field_22793, hint.text(), textW).size();
        }
        return lines == 0 ? 0 : lines * LINE_HEIGHT + GAP;
    }

    /**
     * Draws a frame from the prebuilt lists. Before drawing it checks for a watch-state change or
     * a pending sync change and, if there is one, rebuilds the screen first, so the geometry used
     * below matches the current content.
     */
    @Override
    protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        // Wechselt die Beobachtungslage oder der Stand, wird der Inhalt neu aufgebaut
        if (listing != null && listing.blockId != null) {
            OpkontorInventoryWatcher.WatchState current =
                    OpkontorInventoryWatcher.watchStateFor(listing.blockId);
            // shownWatchState starts null, so the first frame that yields a non-null state also
            // triggers one rebuild.
            if (current != shownWatchState) {
                shownWatchState = current;
                stateChanged = true;
            }
        }
        if (stateChanged) {
            method_41843();
        }

        context.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, OpkontorTheme.COLOR_WINDOW_BACKGROUND);
        OpkontorTheme.drawGoldWindowBorder(context, panelX, panelY, panelW, panelH);
        OpkontorTheme.drawHorizontalDivider(context, panelX + 10, panelY + 36, panelW - 20);

        context.method_27534(field_22793, field_22785, field_22789 / 2, panelY + 12, OpkontorTheme.COLOR_GOLD);
        // Hit targets are re-collected while drawing, so clicks match what was rendered in this
        // frame.
        buttons.clear();

        int x = panelX + PADDING;
        int textW = panelW - PADDING * 2;
        // The icon occupies the 16 pixels at the right edge of the text area, which is why head
        // lines are trimmed by 22 pixels.
        if (!icon.method_7960()) {
            context.method_51427(icon, panelX + panelW - PADDING - 16, panelY + 44);
        }

        int y = headY;
        for (int index = 0; index < headLines.size(); index++) {
            Hint line = headLines.get(index);
            // The presence dot appears only on the counterparty line, and only while an accepted
            // handover is still open.
            boolean presenceLine = index == counterpartyLineIndex && showsPresence();
            String text = trim(line.text(), textW - 22 - (presenceLine ? PRESENCE_DOT_SPACE : 0));
            context.method_25303(field_22793, text, x, y, line.color());
            if (presenceLine) {
                drawPresenceDot(context, x + field_22793.method_1727(text) + 4, y + 1, mouseX, mouseY);
            }
            // The info link is added only when the route is the shop chest; it is registered as a
            // SHOP_INFO target.
            if (index == routeLineIndex
                    && "SHOP_CHEST".equalsIgnoreCase(route(listing == null ? null : listing.handover))) {
                drawLink(context, "Weitere Infos",
                        x + field_22793.method_1727(text) + 8, y, ActionKind.SHOP_INFO, mouseX, mouseY);
            }
            y += LINE_HEIGHT;
        }

        if (askRoute) {
            // Two equal route buttons with an 8-pixel gap, each at most 150 wide; a text width of
            // 280 gives 136 each.
            int half = Math.min(150, (textW - 8) / 2);
            drawButton(context, x, routeY, half, 20, "Über Shopkiste", ActionKind.ROUTE_SHOP, mouseX, mouseY);
            drawButton(context, x + half + 8, routeY, half, 20, "Von Hand", ActionKind.ROUTE_DIRECT, mouseX, mouseY);
        }

        drawProgress(context, x, progressY, textW, "Geld",
                OpkontorFormat.amount(paid()) + " / " + OpkontorFormat.amount(agreedAmount()) + " $",
                fraction(paid(), agreedAmount()));
        // Goods progress uses confirmed receipts; an agreed count of zero or less shows an empty
        // bar instead of dividing by zero.
        drawProgress(context, x, progressY + PROGRESS_HEIGHT, textW, "Ware",
                goodsReceived() + " / " + agreedCount() + " Stück",
                agreedCount() <= 0 ? 0.0 : (double) goodsReceived() / agreedCount());

        int hintLineY = hintY;
        for (Hint hint : hintLines) {
            for (String line : OpkontorTheme.wrap(field_22793, hint.text(), textW)) {
                context.method_25303(field_22793, line, x, hintLineY, hint.color());
                hintLineY += LINE_HEIGHT;
            }
        }

        int rowY = actionsY;
        for (ActionRow row : actionRows) {
            // Buttons of rows with a field start 6 pixels right of that field; rows without one
            // start at the text margin.
            int buttonX = row.field == null ? x : row.field.method_46426() + row.field.method_25368() + 6;
            // Width is capped at 190 and by the space left before the right padding.
            int buttonW = Math.min(190, panelX + panelW - PADDING - buttonX);
            drawButton(context, buttonX, rowY, buttonW, 18, row.label, row.kind, mouseX, mouseY);
            rowY += ACTION_HEIGHT;
        }

        int closeWidth = 98;
        drawButton(context, panelX + panelW - PADDING - closeWidth, footerY, closeWidth, 20,
                "Schließen", ActionKind.CLOSE, mouseX, mouseY);
        // The teleport button appears only while presence is shown, the counterparty seems online
        // and the listing holds a real name.
        if (canTeleport()) {
            String label = "/tpa senden";
            // Width follows the label but never runs into the close button and its gap.
            int width = Math.min(field_22793.method_1727(label) + 20, panelW - 40 - closeWidth - 8);
            drawButton(context, panelX + PADDING, footerY, width, 20, label, ActionKind.TELEPORT, mouseX, mouseY);
        }

        renderWidgets(context, mouseX, mouseY, delta);
        OpkontorNoticeOverlay.drawHudNotices(context, field_22793, field_22789, mouseX, mouseY);
    }

    /**
     * Draws a label on the left, a right-aligned value, and a bar filled by the fraction clamped
     * to 0..1. Example: a fraction of 0.25 on a 280-pixel bar fills round(70.0) = 70 pixels.
     */
    private void drawProgress(class_332 context, int x, int y, int barWidth, String label, String value,
            double fraction) {
        context.method_25303(field_22793, label, x, y, OpkontorTheme.COLOR_GOLD);
        context.method_25303(field_22793, value, x + barWidth - field_22793.method_1727(value), y, -1);
        int barY = y + LINE_HEIGHT;
        context.method_25294(x, barY, x + barWidth, barY + BAR_HEIGHT, 0xFF222222);
        int filled = (int) Math.round(barWidth * Math.clamp(fraction, 0.0, 1.0));
        if (filled > 0) {
            context.method_25294(x, barY, x + filled, barY + BAR_HEIGHT, OpkontorTheme.COLOR_GOLD);
        }
        OpkontorTheme.drawInset3DBorder(context, x, barY, barWidth, BAR_HEIGHT);
    }

    /**
     * Online if either the listing reports it or the counterparty's display name appears in the
     * tab list.
     */
    private boolean counterpartyOnline() {
        // gemeldeter Status oder Eintrag in der Tab-Liste
        return listing.counterpartyOnline || OpkontorTabList.isOnline(counterpartyName());
    }

    private boolean canTeleport() {
        // counterpartyName() is never blank, so the listing's own name is checked.
        String name = isSeller() ? listing.buyerName : listing.sellerName;
        return showsPresence() && counterpartyOnline() && name != null && !name.isBlank();
    }

    /**
     * Opens a class_408 screen prefilled with the /tpa command text for the counterparty.
     */
    private void requestTeleport() {
        field_22787.method_1507(new class_408("/tpa " + counterpartyName(), false));
    }

    /**
     * Asks the shared sync state whether this listing still has a rating pending.
     */
    private boolean canRate() {
        return listing != null && OpkontorSyncManager.getInstance().state().hasPendingRating(listing.blockId);
    }

    /**
     * Needs a non-blank accepted bid id; otherwise the click is ignored.
     */
    private void openRating() {
        String bidBlockId = listing == null ? null : listing.acceptedBidBlockId;
        if (bidBlockId == null || bidBlockId.isBlank()) {
            return;
        }
        field_22787.method_1507(new OpkontorRatingScreen(
                this, listing.blockId, bidBlockId, counterpartyName(), itemName()));
    }

    /**
     * Presence is only relevant for an accepted listing whose handover exists and is not complete.
     */
    private boolean showsPresence() {
        return listing != null && listing.accepted && listing.handover != null && !listing.handover.complete;
    }

    /**
     * Draws a black square offset by one pixel as a shadow, then the status-coloured square on
     * top.
     */
    private void drawPresenceDot(class_332 context, int x, int y, int mouseX, int mouseY) {
        int color = counterpartyOnline() ? COLOR_PRESENCE_ONLINE : COLOR_PRESENCE_OFFLINE;
        context.method_25294(x + 1, y + 1, x + 1 + PRESENCE_DOT_SIZE, y + 1 + PRESENCE_DOT_SIZE, 0xFF000000);
        context.method_25294(x, y, x + PRESENCE_DOT_SIZE, y + PRESENCE_DOT_SIZE, color);
    }

    /**
     * Draws underlined link text and registers a hit box that extends 2 pixels around the text on
     * every side.
     */
    private void drawLink(class_332 context, String label, int x, int y, ActionKind kind, int mouseX, int mouseY) {
        int width = field_22793.method_1727(label);
        boolean hover = mouseX >= x - 2 && mouseX <= x + width + 2
                && mouseY >= y - 2 && mouseY <= y + field_22793.field_2124 + 2;
        int color = hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD;
        context.method_25303(field_22793, label, x, y, color);
        context.method_25294(x, y + field_22793.field_2124 - 1, x + width, y + field_22793.field_2124, color);
        buttons.add(new ButtonHit(x - 2, y - 2, width + 4, field_22793.field_2124 + 4, kind));
    }

    /**
     * Draws a card-style button with hover colours and registers its rectangle; dispute buttons
     * use their own text colour when not hovered.
     */
    private void drawButton(class_332 context, int x, int y, int w, int h, String text, ActionKind kind, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        context.method_25294(x, y, x + w, y + h, hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        OpkontorTheme.draw3DBorder(context, x, y, w, h,
                hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT,
                hover ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK);
        int color = kind == ActionKind.DISPUTE ? 0xFFFFAAAA : -1;
        context.method_25300(field_22793, trim(text, w - 8), x + w / 2, y + (h - 8) / 2,
                hover ? OpkontorTheme.COLOR_GOLD_HOVER : color);
        buttons.add(new ButtonHit(x, y, w, h, kind));
    }

    /**
     * Clicks are passed through toVirtual before testing them against the rectangles recorded
     * during rendering; the first hit runs its action and consumes the click.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        click = toVirtual(click);
        for (ButtonHit button : buttons) {
            if (button.contains(click.comp_4798(), click.comp_4799())) {
                perform(button.kind());
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    /**
     * Drag, release and scroll events use the same coordinate conversion before default handling.
     */
    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        return super.method_25403(toVirtual(click), toVirtual(dragX), toVirtual(dragY));
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(toVirtual(click));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return super.method_25401(toVirtual(mouseX), toVirtual(mouseY), horizontalAmount, verticalAmount);
    }

    /**
     * Close, teleport and rate are handled first, so they work without an accepted bid; every
     * other action needs one and is ignored otherwise.
     */
    private void perform(ActionKind kind) {
        if (kind == ActionKind.CLOSE) {
            method_25419();
            return;
        }
        if (kind == ActionKind.TELEPORT) {
            requestTeleport();
            return;
        }
        if (kind == ActionKind.RATE) {
            openRating();
            return;
        }
        if (listing == null || listing.acceptedBidBlockId == null) {
            return;
        }

        switch (kind) {
            case SHOP_INFO -> field_22787.method_1507(new OpkontorShopChestInfoScreen(this, listing));
            // A route choice goes straight to the sync manager; the screen changes only when the
            // resulting state update arrives.
            case ROUTE_SHOP -> sync.startHandover(listing.blockId, listing.acceptedBidBlockId, "SHOP_CHEST");
            case ROUTE_DIRECT -> sync.startHandover(listing.blockId, listing.acceptedBidBlockId, "DIRECT");
            case PAYMENT -> confirmPayment();
            case GOODS_SENT, GOODS_RECEIVED -> confirmGoods(kind);
            case DISPUTE -> askDispute();
            default -> { }
        }
    }

    /**
     * Reads and parses the payment field; a missing, unparsable or non-positive amount produces an
     * error notice and sends nothing.
     */
    private void confirmPayment() {
        BigDecimal amount = OpkontorFormat.parseAmount(fieldValue(ActionKind.PAYMENT));
        if (amount == null || amount.signum() <= 0) {
            sync.notifyPlayer(OpkontorSyncManager.NoticeType.ERROR, "Bitte einen Betrag größer als 0 eintragen.");
            return;
        }
        // The route falls back to DIRECT while none is set.
        sync.confirmPayment(listing.blockId, listing.acceptedBidBlockId, amount, null, route(listing.handover, "DIRECT"));
        // Clearing focus means the next rebuild does not keep the typed value, so the field shows
        // the new open amount.
        method_25395(null);
    }

    /**
     * Shared by both goods rows; the kind selects both the field that is read and the sync call
     * that is made.
     */
    private void confirmGoods(ActionKind kind) {
        // Unparsable text counts as 0 and is rejected by the check below.
        int count = parseCount(fieldValue(kind));
        if (count <= 0) {
            sync.notifyPlayer(OpkontorSyncManager.NoticeType.ERROR, "Bitte eine Stückzahl größer als 0 eintragen.");
            return;
        }

        String route = route(listing.handover, "DIRECT");
        if (kind == ActionKind.GOODS_SENT) {
            sync.confirmGoodsSent(listing.blockId, listing.acceptedBidBlockId, count, route);
        }
        else {
            sync.confirmGoodsReceived(listing.blockId, listing.acceptedBidBlockId, count, route);
        }
        method_25395(null);
    }

    /**
     * Opens a confirmation screen that explains the dispute note; the note is sent only when that
     * screen's confirm action runs.
     */
    private void askDispute() {
        String reason = disputeReason();
        // The ids are copied into locals so the callback uses the values from when the dialog
        // opened, even if refreshListing replaces the listing meanwhile.
        String listingBlockId = listing.blockId;
        String bidBlockId = listing.acceptedBidBlockId;
        field_22787.method_1507(new OpkontorMessageScreen(this,
                "OPKONTOR Streitfall",
                List.of("Offen ist: " + reason + ".", "",
                        "Der Vermerk h\u00e4lt den Streitstand fest: unver\u00e4nderbar, mit "
                                + "Zeitpunkt, f\u00fcr beide Seiten sichtbar. Der Handel wird "
                                + "dadurch weder r\u00fcckg\u00e4ngig gemacht noch gesperrt - die "
                                + "Gegenseite kann weiter best\u00e4tigen, und du selbst auch.",
                        "", "An das OPSUCHT-Team geht dabei nichts: Daf\u00fcr brauchst du ein "
                                + "Ticket im Discord. Mach den Screenshot daf\u00fcr im "
                                + "\u00dcbergabefenster, das nach dem Best\u00e4tigen wieder "
                                + "vor dir liegt (F2) - darauf stehen Ware, Preis, beide "
                                + "Namen und der Stand beider Seiten. Ein Clip von der "
                                + "\u00dcbergabe selbst ist noch besser.", "",
                        "Melden kann jede Seite einmal. Nutze es erst, wenn die Gegenseite "
                                + "nicht mehr reagiert."),
                "Als strittig melden",
                () -> sync.disputeTrade(listingBlockId, bidBlockId, reason)));
    }

    /**
     * Summarises what is still open for the dispute text. Example: 200 unpaid and 10 of 64 items
     * missing give both parts joined by a comma; with nothing open, a fixed placeholder is used.
     */
    private String disputeReason() {
        List<String> parts = new ArrayList<>();
        BigDecimal openAmount = openAmount(listing.handover);
        if (openAmount.signum() > 0) {
            parts.add("offen sind " + OpkontorFormat.amount(openAmount) + " $");
        }
        // Open goods are measured against confirmed receipts, as on the goods progress bar.
        int openGoods = agreedCount() - goodsReceived();
        if (openGoods > 0) {
            parts.add("offen sind " + openGoods + " von " + agreedCount() + " Stück");
        }
        return parts.isEmpty() ? "keine Angabe" : String.join(", ", parts);
    }

    /**
     * Returns to the parent screen when the client is available, instead of running the default
     * close.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
            return;
        }
        super.method_25419();
    }

    /**
     * Returns the text of the first row of this kind that has a field, or an empty string when
     * there is none.
     */
    private String fieldValue(ActionKind kind) {
        for (ActionRow row : actionRows) {
            if (row.kind == kind && row.field != null) {
                return row.field.method_1882();
            }
        }
        return "";
    }

    /**
     * Trims surrounding spaces; text that is not an int or overflows int yields 0.
     */
    private static int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Amount paid so far, or zero when there is no handover or no paid value.
     */
    private BigDecimal paid() {
        HandoverView handover = listing == null ? null : listing.handover;
        return handover == null || handover.paid == null ? BigDecimal.ZERO : handover.paid;
    }

    /**
     * Uses the handover's agreed amount when present; before the handover exists, it falls back to
     * the accepted bid's amount.
     */
    private BigDecimal agreedAmount() {
        HandoverView handover = listing == null ? null : listing.handover;
        if (handover != null && handover.agreedAmount != null) {
            return handover.agreedAmount;
        }
        return acceptedPrice();
    }

    /**
     * Looks up the bid whose id matches the accepted one; zero if none matches or it has no
     * amount.
     */
    private BigDecimal acceptedPrice() {
        if (listing == null || listing.acceptedBidBlockId == null) {
            return BigDecimal.ZERO;
        }

        for (BidOffer bid : listing.bids) {
            if (bid != null && bid.amount != null && listing.acceptedBidBlockId.equals(bid.bidBlockId)) {
                return bid.amount;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Agreed amount minus paid, floored at zero. Example: 1000 agreed and 1200 paid gives 0, not
     * -200.
     */
    private BigDecimal openAmount(HandoverView handover) {
        BigDecimal open = agreedAmount().subtract(handover == null || handover.paid == null ? BigDecimal.ZERO : handover.paid);
        return open.signum() < 0 ? BigDecimal.ZERO : open;
    }

    /**
     * A positive agreed count on the handover wins; otherwise the listing item's count is used, or
     * 0 without an item.
     */
    private int agreedCount() {
        HandoverView handover = listing == null ? null : listing.handover;
        if (handover != null && handover.agreedCount > 0) {
            return handover.agreedCount;
        }
        return listing == null || listing.item == null ? 0 : listing.item.count;
    }

    private int goodsReceived() {
        HandoverView handover = listing == null ? null : listing.handover;
        return handover == null ? 0 : handover.goodsReceived;
    }

    /**
     * Ratio for the money bar; a null or non-positive total gives 0. Example: 250 of 1000 gives
     * 0.25.
     */
    private static double fraction(BigDecimal done, BigDecimal total) {
        return total == null || total.signum() <= 0 ? 0.0 : done.doubleValue() / total.doubleValue();
    }

    /**
     * An empty string stands for no route chosen; surrounding spaces are removed.
     */
    private static String route(HandoverView handover) {
        return handover == null || handover.route == null ? "" : handover.route.trim();
    }

    /**
     * Used for confirmations, which need a route even while none has been chosen.
     */
    private static String route(HandoverView handover, String fallback) {
        String route = route(handover);
        return route.isEmpty() ? fallback : route;
    }

    /**
     * Any route other than the shop chest is labelled as manual.
     */
    private static String routeLabel(String route) {
        return "SHOP_CHEST".equalsIgnoreCase(route)
                ? "über Shopkiste" : "von Hand";
    }

    /**
     * For a REQUEST listing, the seller is whoever's bid was accepted; for other types, it is the
     * listing's owner.
     */
    private boolean isSeller() {
        if (listing == null) {
            return false;
        }
        return "REQUEST".equalsIgnoreCase(listing.listingType)
                ? listing.acceptedBidMine : listing.mine;
    }

    /**
     * Picks the other party's name, with a generic phrase when it is missing or blank.
     */
    private String counterpartyName() {
        String name = isSeller() ? listing.buyerName : listing.sellerName;
        return name == null || name.isBlank() ? "der Gegenseite" : name;
    }

    private String itemName() {
        ItemPayload item = listing == null ? null : listing.item;
        if (item != null && item.displayName != null && !item.displayName.isBlank()) {
            return item.displayName;
        }
        return "der Ware";
    }

    /**
     * Only the buyer is checked; the result is how many of the still-unreceived items would not
     * fit into the player's inventory.
     */
    private int missingInventorySpace() {
        if (isSeller() || field_22787 == null || field_22787.field_1724 == null || listing == null) {
            return 0;
        }
        return OpkontorInventoryWatcher.missingSpaceFor(field_22787.field_1724, listing.item,
                agreedCount() - goodsReceived());
    }

    /**
     * Returns the text unchanged if it fits; otherwise cuts it to the width minus the width of
     * "..." (never below zero) and appends "...".
     */
    private String trim(String text, int maxWidth) {
        if (field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        return field_22793.method_27523(text, Math.max(0, maxWidth - field_22793.method_1727("..."))) + "...";
    }

    /**
     * Builds a one-item display stack from the payload, adding custom model data when it is
     * positive and the enchantment glint when flagged. An unparsable id, a null id or any
     * exception yields the empty stack, so a bad payload cannot break rendering.
     */
    static class_1799 buildIcon(ItemPayload item) {
        if (item == null || item.itemId == null) {
            return class_1799.field_8037;
        }

        try {
            class_2960 id = class_2960.method_12829(item.itemId);
            if (id == null) {
                return class_1799.field_8037;
            }
            class_1792 itemType = class_7923.field_41178.method_63535(id);
            class_1799 stack = new class_1799(itemType, 1);
            if (item.customModelData > 0) {
                stack.method_57379(class_9334.field_49637,
                        new class_9280(List.of((float) item.customModelData), List.of(), List.of(), List.of()));
            }
            if (item.enchanted) {
                stack.method_57379(class_9334.field_49641, true);
            }
            return stack;
        }
        catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Identifies every clickable element; perform dispatches on it, and it also keys editedValues.
     */
    @Environment(EnvType.CLIENT)
    private enum ActionKind {
        SHOP_INFO,
        ROUTE_SHOP,
        ROUTE_DIRECT,
        PAYMENT,
        GOODS_SENT,
        GOODS_RECEIVED,
        DISPUTE,
        RATE,
        TELEPORT,
        CLOSE
    }

    /**
     * One action line: its kind, button label, prefill for its text field (null for a plain
     * button), and the field created by layout.
     */
    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        private final ActionKind kind;
        private final String label;
        private final String prefill;
        /**
         * Set by layout on each rebuild; stays null for rows without a prefill.
         */
        private class_342 field;

        private ActionRow(ActionKind kind, String label, String prefill) {
            this.kind = kind;
            this.label = label;
            this.prefill = prefill;
        }
    }

    /**
     * One display line with its ARGB colour; -1 draws the text in white.
     */
    @Environment(EnvType.CLIENT)
    private record Hint(String text, int color) { }

    /**
     * Clickable rectangle recorded during rendering; contains includes the right and bottom edges.
     */
    @Environment(EnvType.CLIENT)
    private record ButtonHit(int x, int y, int w, int h, ActionKind kind) {
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }
}
