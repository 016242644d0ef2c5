/*
 * Lets the player type a counter price below the info text and a scrollable list of earlier
 * negotiation steps, then passes a valid positive amount on through a confirmation dialog.
 * Vertical positions come from a chain of helpers (historyLabelY, historyTop, fieldLabelY, fieldY)
 * that contentHeight mirrors, so the input widget that initWidgets places on each rebuild lands
 * where drawBody leaves room for it. The history keeps a scroll offset that starts at the newest
 * steps and moves with the mouse wheel. Enter and the confirm button both run validation; an error
 * is drawn under the field and triggers one relayout so the panel grows.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.NegotiationStep;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class OpkontorCounterOfferScreen extends OpkontorDialogScreen {
    private static final String ID_CANCEL = "cancel";
    private static final String ID_CONFIRM = "confirm";
    private static final String LABEL = "Dein Gegenpreis:";
    private static final String HISTORY_LABEL = "Bisheriger Verlauf:";
    private static final int ROW_HEIGHT = LINE_HEIGHT;
    private static final int MAX_VISIBLE_ROWS = 6;
    /** Widest timestamp ("dd.MM.yyyy, HH:mm"), used to size the time column. */
    private static final String TIME_TEMPLATE = "00.00.0000, 00:00";

    private final List<String> infoLines;
    private final List<NegotiationStep> history;
    private final Consumer<BigDecimal> onConfirm;

    private class_342 amountField;
    private String errorMessage;
    /**
     * Index of the first history row drawn; kept between 0 and maxScrollRow.
     */
    private int scrollRow;

    public OpkontorCounterOfferScreen(class_437 parent, List<String> infoLines,
                                      List<NegotiationStep> history,
                                      Consumer<BigDecimal> onConfirm) {
        super(parent, "OPKONTOR Gegenangebot");
        this.infoLines = infoLines == null ? List.of() : List.copyOf(infoLines);
        this.history = history == null ? List.of() : List.copyOf(history);
        this.onConfirm = onConfirm;
        // Starts at the bottom so the newest steps show: with 9 steps and 6 visible rows it is 3,
        // showing rows 3 to 8. It must run after history is assigned.
        this.scrollRow = maxScrollRow();
    }

    @Override
    protected int preferredPanelWidth() {
        return 470;
    }

    @Override
    protected int minPanelWidth() {
        return 360;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // Each term matches the position helpers below: info plus 6, then, for a non-empty
        // history, the label gap (12), 2, the rows and 8. With 9 steps that is 12 + 2 + 72 + 8 =
        // 94.
        int height = infoHeight(textWidth) + 6;
        if (!history.isEmpty()) {
            height += HISTORY_LABEL_GAP + 2 + historyHeight() + 8;
        }
        // The field starts LINE_HEIGHT + 2 below its label, so 6 pixels of this allowance end up
        // below the 20-pixel field, exactly where the error text starts at fieldY() + 26.
        height += LINE_HEIGHT + 8 + 20; // label, small gap and input field
        if (errorMessage != null) {
            height += wrappedHeight(errorMessage, textWidth);
        }
        return height + 4;
    }

    /** Total pixel height of the wrapped info text. */
    private int infoHeight(int textWidth) {
        int height = 0;
        for (String line : infoLines) {
            height += line != null && !line.isBlank() ? wrappedHeight(line, textWidth) : LINE_HEIGHT;
        }
        // At least one line even with no info lines, so historyLabelY and contentHeight reserve
        // the same space.
        return Math.max(LINE_HEIGHT, height);
    }

    private static final int HISTORY_LABEL_GAP = LINE_HEIGHT;

    private int visibleRows() {
        // At least 1 so the list height never collapses; the history is only drawn or counted when
        // it is non-empty.
        return Math.clamp(history.size(), 1, MAX_VISIBLE_ROWS);
    }

    private int historyHeight() {
        return visibleRows() * ROW_HEIGHT;
    }

    private int maxScrollRow() {
        return Math.max(0, history.size() - MAX_VISIBLE_ROWS);
    }

    /** The fixed history label sits right after the (wrapped) info text. */
    private int historyLabelY() {
        // contentWidth() equals the textWidth the base class passes to contentHeight and drawBody,
        // so this offset matches the wrapped info drawn there.
        return contentY() + infoHeight(contentWidth()) + 6;
    }

    private int historyTop() {
        return historyLabelY() + HISTORY_LABEL_GAP + 2;
    }

    private int fieldLabelY() {
        // Without history the field label takes the history label's place.
        return history.isEmpty() ? historyLabelY() : historyTop() + historyHeight() + 8;
    }

    private int fieldY() {
        return fieldLabelY() + LINE_HEIGHT + 2;
    }

    private int fieldWidth() {
        return Math.min(180, contentWidth());
    }

    @Override
    protected void initWidgets() {
        // Each rebuild (a resize, or the relayout after a first error) creates a new field, so the
        // typed text is carried over to it.
        String previousAmount = amountField == null ? "" : amountField.method_1882();
        amountField = new class_342(field_22793, contentX(), fieldY(), fieldWidth(), 20,
                class_2561.method_43470("Gegenpreis"));
        amountField.method_47404(class_2561.method_43470("Preis in $"));
        OpkontorPriceInput.attach(amountField);
        amountField.method_1852(previousAmount);
        method_37063(amountField);
        method_48265(amountField);
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        for (String line : infoLines) {
            if (line != null && !line.isBlank()) {
                y = drawWrapped(context, line, x, y, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
            } else {
                y += LINE_HEIGHT;
            }
        }
        if (!history.isEmpty()) {
            // Drawn at the computed positions rather than at the loop's y, so what appears agrees
            // with contentHeight.
            context.method_25303(field_22793, HISTORY_LABEL, x, historyLabelY(), OpkontorTheme.COLOR_GOLD);
            drawHistory(context, x, historyTop(), textWidth);
        }
        context.method_25303(field_22793, LABEL, x, fieldLabelY(), 0xFFFFFFFF);
        if (errorMessage != null) {
            drawWrapped(context, errorMessage, x, fieldY() + 26, textWidth, 0xFFFF6666);
        }
    }

    /**
     * Renders the negotiation so far in an inset, scrollable list: kind, who,
     * amount and (if there is room) the time of each step, newest highlighted.
     */
    private void drawHistory(class_332 context, int x, int top, int textWidth) {
        int height = historyHeight();
        int right = x + textWidth;
        context.method_25294(x - 2, top - 2, right + 2, top + height + 2, 0xFF222222);
        OpkontorTheme.drawInset3DBorder(context, x - 2, top - 2, textWidth + 4, height + 4);

        boolean scrollable = maxScrollRow() > 0;
        // Keeps 7 pixels on the right for the 4-pixel scroll bar drawn at right - 5.
        int listRight = scrollable ? right - 7 : right;
        int kindWidth = field_22793.method_1727(NegotiationStep.Kind.COUNTER_OFFER.label()) + 10;
        // Wide enough for the longer speaker label.
        int whoWidth = field_22793.method_1727("Gegenseite") + 10;

        // The timestamp column is anchored against the right edge of the list.
        int timeWidth = field_22793.method_1727(TIME_TEMPLATE);
        int amountWidth = widestAmountWidth();
        int timeX = listRight - timeWidth;

        // The time is only shown when the amounts still fit between the labels
        // and the time column; otherwise the amounts align to the right edge.
        boolean showTime = timeX - (x + kindWidth + whoWidth) >= amountWidth + 16;
        int amountRight = (showTime ? timeX : listRight) - 8;

        clampScroll();
        int first = scrollRow;
        int last = Math.min(history.size(), first + visibleRows());
        int y = top;
        for (int index = first; index < last; index++) {
            NegotiationStep step = history.get(index);
            // Only the last step is highlighted, and only while it is scrolled into view.
            boolean newest = index == history.size() - 1;
            if (newest) {
                context.method_25294(x - 2, y - 1, listRight, y + ROW_HEIGHT - 1, OpkontorTheme.COLOR_GOLD_GHOST);
            }
            int textColor = newest ? 0xFFFFFFFF : OpkontorTheme.COLOR_TEXT_MUTED;
            context.method_25303(field_22793, step.kind().label(), x, y, newest ? OpkontorTheme.COLOR_GOLD : textColor);
            context.method_25303(field_22793, step.mine() ? "Du" : "Gegenseite", x + kindWidth, y, textColor);
            String amount = amountText(step);
            // Right-aligned so amounts of different widths line up at amountRight.
            context.method_25303(field_22793, amount, amountRight - field_22793.method_1727(amount), y, textColor);
            if (showTime) {
                context.method_25303(field_22793, OpkontorFormat.dateTime(step.createdAt()), timeX, y, OpkontorTheme.COLOR_TEXT_MUTED);
            }
            y += ROW_HEIGHT;
        }
        if (scrollable) {
            drawHistoryScrollBar(context, right - 5, top, height);
        }
    }

    private int widestAmountWidth() {
        int widest = 0;
        for (NegotiationStep step : history) {
            widest = Math.max(widest, field_22793.method_1727(amountText(step)));
        }
        return widest;
    }

    private static String amountText(NegotiationStep step) {
        // The same text is measured by widestAmountWidth and then drawn, so the column check in
        // drawHistory fits what actually appears.
        return OpkontorFormat.amount(step.amount()) + " " + step.currency()
                + (step.pending() ? " [Pending]" : "");
    }

    private void drawHistoryScrollBar(class_332 context, int x, int top, int height) {
        context.method_25294(x, top, x + 4, top + height, OpkontorTheme.COLOR_SHADOW_DARK);
        // Only called with more than 6 steps, so history.size() is never zero here. Example with 9
        // steps and a 72-pixel list: the thumb is 72 * 6 / 9 = 48 high, leaving 24 pixels of
        // travel, and scrollRow 3 of 3 puts it 24 pixels down.
        int thumbHeight = Math.max(8, height * visibleRows() / history.size());
        int travel = height - thumbHeight;
        int thumbTop = top + (maxScrollRow() == 0 ? 0 : travel * scrollRow / maxScrollRow());
        context.method_25294(x, thumbTop, x + 4, thumbTop + thumbHeight, OpkontorTheme.COLOR_GOLD);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int gap = 8;
        int available = panelWidth() - PADDING * 2 - gap;
        // At the 360 minimum width available is 312, so the upper bound of 252 stays above the
        // lower bound of 110.
        int confirmWidth = Math.clamp(field_22793.method_1727("Gegenangebot senden") + 20, 110, available - 60);
        int cancelWidth = Math.clamp(available - confirmWidth, 56, 112);

        drawButton(context, panelLeft() + PADDING, footerY(), cancelWidth, 20, "Abbrechen", ID_CANCEL, mouseX, mouseY);
        drawButton(context, panelLeft() + panelWidth() - PADDING - confirmWidth, footerY(), confirmWidth, 20,
                "Gegenangebot senden", ID_CONFIRM, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        // Any other id, which here can only be cancel, goes back to the parent.
        if (ID_CONFIRM.equals(id)) {
            confirm();
        } else {
            back();
        }
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // Enter or keypad Enter
        if (keyEvent.comp_4795() == GLFW.GLFW_KEY_ENTER || keyEvent.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter is consumed here whatever has focus, so it never reaches the superclass key
            // handling.
            confirm();
            return true;
        }
        return super.method_25404(keyEvent);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Consumes the wheel only while the list can scroll. Each event moves exactly one row
        // whatever its size, and a positive amount moves toward older steps. Otherwise the event
        // passes on to the base class.
        if (maxScrollRow() > 0 && verticalAmount != 0.0) {
            scrollRow -= (int) Math.signum(verticalAmount);
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void clampScroll() {
        scrollRow = Math.clamp(scrollRow, 0, maxScrollRow());
    }

    private void confirm() {
        // A comma is read as a decimal point: "12,5" becomes 12.5, while "1,000.50" becomes
        // "1.000.50" and fails to parse.
        String raw = amountField == null ? "" : amountField.method_1882().trim().replace(',', '.');
        if (raw.isBlank()) {
            showError("Bitte einen Gegenpreis eingeben.");
            return;
        }

        BigDecimal value;
        try {
            value = new BigDecimal(raw);
        } catch (NumberFormatException e) {
            showError("Bitte einen gültigen positiven Preis eingeben.");
            return;
        }

        // Rejects zero at any scale, such as "0.00", as well as negative amounts.
        if (value.signum() <= 0) {
            showError("Der Preis muss größer als 0 sein.");
            return;
        }

        if (onConfirm == null) {
            back();
            return;
        }

        // Ask for confirmation before sending, like a bid.
        if (field_22787 == null) {
            return;
        }

        // The parent is captured because the confirmation dialog's own parent is this screen, so
        // cancelling there returns here. Confirming passes the value to onConfirm and then opens
        // the captured parent, after which the dialog sees it is no longer current and skips its
        // own back().
        class_437 kontor = parent();
        field_22787.method_1507(OpkontorConfirmBidScreen.forCounterOffer(this, value, infoLines, () -> {
            onConfirm.accept(value);
            field_22787.method_1507(kontor);
        }));
    }

    private void showError(String message) {
        boolean firstError = errorMessage == null;
        errorMessage = message;
        // Only the first error changes contentHeight, so only then is the panel rebuilt; later
        // errors just replace the text.
        if (firstError) {
            relayout();
        }
    }
}
