/*
 * Shows a dialog where the user enters a positive limit price, or leaves the field blank to remove
 * the limit. initWidgets places one text field at fieldY(), and drawBody draws the info lines,
 * label, hint and error around that field. These vertical offsets must stay in step with
 * contentHeight. On confirm, the text is parsed and either null or a positive BigDecimal goes to
 * onConfirm before the dialog closes. Invalid input leaves the dialog open with an error, which
 * makes the panel taller through relayout.
 */
package com.telteria.opkontor.client.gui;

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

/** Setzen oder Aufheben eines Limitpreises (leer = Aufheben). */
@Environment(EnvType.CLIENT)
public class OpkontorPriceLimitScreen extends OpkontorDialogScreen {
    private static final String ID_CANCEL = "cancel";
    private static final String ID_CONFIRM = "confirm";

    private final String label;
    private final List<String> infoLines;
    private final BigDecimal current;
    private final Consumer<BigDecimal> onConfirm;

    private class_342 amountField;
    private String errorMessage;

    public OpkontorPriceLimitScreen(class_437 parent, String label, List<String> infoLines,
                                     BigDecimal current, Consumer<BigDecimal> onConfirm) {
        super(parent, "OPKONTOR Limitpreis");
        // A null or blank label falls back to "Limitpreis". The info lines are copied into an
        // immutable list, so later changes to the caller's list cannot shift the layout.
        this.label = (label != null && !label.isBlank()) ? label : "Limitpreis";
        this.infoLines = infoLines == null ? List.of() : List.copyOf(infoLines);
        this.current = current;
        this.onConfirm = onConfirm;
    }

    @Override
    protected int preferredPanelWidth() {
        return 420;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // The sum is: info block, 6 gap, one label line, 2 gap, 20 px field, 6 gap, one hint line,
        // 4. fieldY() and drawBody use the same offsets, so a change here must be made in all
        // three places.
        int height = infoHeight(textWidth) + 6 + LINE_HEIGHT + 2 + 20 + 6 + LINE_HEIGHT + 4; // Info + Feldlabel + Feld + Hinweis
        if (errorMessage != null) {
            // Error space is reserved only while a message is set. showError relayouts on the
            // first error so that this extra height takes effect.
            height += wrappedHeight(errorMessage, textWidth);
        }
        return height + 4;
    }

    private int infoHeight(int textWidth) {
        int height = 0;
        for (String line : infoLines) {
            // A blank line counts as exactly one LINE_HEIGHT, which matches the skip in drawBody.
            height += line == null || line.isBlank() ? LINE_HEIGHT : wrappedHeight(line, textWidth);
        }
        // With no info lines, one empty line is still reserved, so the label and field start at
        // least LINE_HEIGHT below contentY().
        return Math.max(LINE_HEIGHT, height);
    }

    @Override
    protected void initWidgets() {
        // On the first build, the field is prefilled with the current limit formatted without
        // grouping, so confirm can parse it back. When the widgets are rebuilt, the text the user
        // typed is kept instead.
        String previous = amountField == null
                ? (current == null ? "" : OpkontorFormat.amountNoGrouping(current))
                : amountField.method_1882();
        this.amountField = new class_342(this.field_22793, contentX(), fieldY(), fieldWidth(), 20,
                class_2561.method_43470("Limitpreis"));
        this.amountField.method_47404(class_2561.method_43470("leer = kein Limit"));
        OpkontorPriceInput.attach(this.amountField);
        this.amountField.method_1852(previous);
        method_37063(this.amountField);
        method_48265(this.amountField);
    }

    private int fieldY() {
        return contentY() + infoHeight(contentWidth()) + 6 + LINE_HEIGHT + 2;
    }

    private int fieldWidth() {
        // The field is at most 180 px wide and shrinks to the content width on narrow panels.
        return Math.min(180, contentWidth());
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        for (String line : infoLines) {
            if (line == null || line.isBlank()) {
                y += LINE_HEIGHT;
                continue;
            }
            y = drawWrapped(context, line, x, y, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
        }
        context.method_25303(this.field_22793, this.label + ":", x,
                contentY() + infoHeight(textWidth) + 6, -1);
        // The hint sits 26 px below the field's top: the 20 px field height plus a 6 px gap.
        context.method_25303(this.field_22793, "Feld leeren hebt das Limit auf.", x, fieldY() + 26,
                OpkontorTheme.COLOR_TEXT_MUTED);
        if (errorMessage != null) {
            drawWrapped(context, errorMessage, x, fieldY() + 26 + LINE_HEIGHT + 2, textWidth, 0xFFFF6666);
        }
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int gap = 8;
        int available = panelWidth() - 40 - gap;
        // available is the panel width minus 40 and the gap. At a panel width of 420, available is
        // 372, so confirm is clamped to 110..312. If confirm is 130, cancel gets clamp(242, 56,
        // 112), which is 112.
        int confirmWidth = Math.clamp(this.field_22793.method_1727("Limit übernehmen") + 20, 110,
                available - 60);
        int cancelWidth = Math.clamp(available - confirmWidth, 56, 112);
        drawButton(context, panelLeft() + PADDING, footerY(), cancelWidth, 20,
                "Abbrechen", ID_CANCEL, mouseX, mouseY);
        drawButton(context, panelLeft() + panelWidth() - PADDING - confirmWidth,
                footerY(), confirmWidth, 20, "Limit übernehmen", ID_CONFIRM, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        // Any id other than confirm, including cancel, just closes the dialog.
        if (ID_CONFIRM.equals(id)) {
            confirm();
        } else {
            back();
        }
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        // Enter and keypad Enter confirm directly and consume the key before the default handling.
        if (keyEvent.comp_4795() == GLFW.GLFW_KEY_ENTER || keyEvent.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        return super.method_25404(keyEvent);
    }

    private void confirm() {
        // Commas become dots, so "12,5" parses as 12.5. A missing field is treated as blank input.
        String raw = amountField == null ? "" : amountField.method_1882().trim().replace(',', '.');
        // Blank input means "remove limit": null is passed to onConfirm and the dialog closes.
        if (raw.isBlank()) {
            if (onConfirm != null) {
                onConfirm.accept(null);
            }
            back();
            return;
        }
        try {
            BigDecimal value = new BigDecimal(raw);
            // Zero and negative values such as "-3" are rejected, and the dialog stays open.
            if (value.signum() <= 0) {
                showError("Der Preis muss größer als 0 sein. Zum Aufheben das Feld leeren.");
                return;
            }
            if (onConfirm != null) {
                onConfirm.accept(value);
            }
            back();
        } catch (NumberFormatException ignored) {
            showError("Bitte einen gültigen positiven Preis eingeben.");
        }
    }

    private void showError(String message) {
        // Only the change from no error to an error triggers relayout. Later messages just replace
        // the text inside the space already reserved.
        boolean firstError = errorMessage == null;
        errorMessage = message;
        if (firstError) {
            relayout();
        }
    }
}
