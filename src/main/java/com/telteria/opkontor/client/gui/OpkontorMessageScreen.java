package com.telteria.opkontor.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Generic message dialog. Without a confirm action it shows a single dismiss button; with one it
 * shows cancel and confirm buttons and runs the action on confirm.
 */
@Environment(EnvType.CLIENT)
public class OpkontorMessageScreen extends OpkontorDialogScreen {

    /**
     * Both the single dismiss button and the cancel button use this id, so onButton only goes back
     * for either.
     */
    private static final String ID_CANCEL = "cancel";
    private static final String ID_CONFIRM = "confirm";

    private final List<String> lines;
    private final String confirmLabel;
    /** Label of the single footer button while no confirm action is set. */
    private final String dismissLabel;
    private final Runnable confirmAction;
    private static final int MAX_PANEL_WIDTH = 420;

    public OpkontorMessageScreen(class_437 parent, String title, List<String> lines) {
        this(parent, title, lines, "Verstanden");
    }

    /** Informational dialog whose single button carries a custom {@code dismissLabel}. */
    public OpkontorMessageScreen(class_437 parent, String title, List<String> lines, String dismissLabel) {
        super(parent, title);
        // List.copyOf rejects null elements, so a list that holds a null throws here. A null list
        // gives an empty body.
        this.lines = lines == null ? List.of() : List.copyOf(lines);
        this.confirmLabel = "Bestätigen";
        this.dismissLabel = (dismissLabel == null || dismissLabel.isBlank()) ? "Verstanden" : dismissLabel;
        // A null action selects the single dismiss-button footer, and onButton then only goes
        // back.
        this.confirmAction = null;
    }

    /** Dialog with an explicit confirm button that runs a follow-up action, then returns to parent. */
    public OpkontorMessageScreen(class_437 parent, String title, List<String> lines, String confirmLabel, Runnable confirmAction) {
        super(parent, title);
        this.lines = lines == null ? List.of() : List.copyOf(lines);
        this.confirmLabel = (confirmLabel == null || confirmLabel.isBlank()) ? "Bestätigen" : confirmLabel;
        this.dismissLabel = "Verstanden";
        // confirmAction may still be null here. The dialog then shows the "Verstanden" dismiss
        // button, and confirmLabel goes unused.
        this.confirmAction = confirmAction;
    }

    @Override
    protected int preferredPanelWidth() {
        // Size the dialog to its longest line rather than a fixed width, so a short result message
        // shows as a compact popup; long lines are wrapped up to the 420px cap instead.
        int longest = 0;
        for (String line : lines) {
            longest = Math.max(longest, this.field_22793.method_1727(line));
        }
        // 40 is added as padding before the cap: a longest line of 200 gives 240, and one of 500
        // gives 420.
        return Math.min(MAX_PANEL_WIDTH, longest + 40);
    }

    @Override
    protected int contentHeight(int textWidth) {
        int height = 0;
        for (String line : lines) {
            height += (line == null || line.isBlank()) ? LINE_HEIGHT : paragraphHeight(line, textWidth);
        }
        // An empty body still reserves one 12px row, and the extra 8 is spacing below the last
        // line. This must add up the same rows drawBody advances by, or text runs past the panel.
        return Math.max(LINE_HEIGHT, height) + 8;
    }

    /**
     * Heuristic: a line like {@code Label: value} is rendered label-then-value on one line when it
     * fits, and wraps the value under the label when it does not.
     */
    private int paragraphHeight(String paragraph, int textWidth) {
        // Must make the same split and fit test as drawLines, so the measured height matches what
        // is drawn. Only the first ": " splits: "Preis: 15000" gives label "Preis:" and value "
        // 15000". The space stays with the value for the one-line case and is trimmed when
        // wrapped.
        int separator = paragraph.indexOf(": ");
        if (separator < 0) {
            return wrappedHeight(paragraph, textWidth);
        }
        String label = paragraph.substring(0, separator + 1);
        String value = paragraph.substring(separator + 1);
        if (this.field_22793.method_1727(label) + this.field_22793.method_1727(value) <= textWidth) {
            return LINE_HEIGHT;
        }
        return LINE_HEIGHT + wrappedHeight(value.trim(), textWidth);
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                y += LINE_HEIGHT;
                continue;
            }
            y = drawLines(context, line, x, y, textWidth);
        }
    }

    private int drawLines(class_332 context, String paragraph, int x, int y, int textWidth) {
        int separator = paragraph.indexOf(": ");
        if (separator < 0) {
            return drawWrapped(context, paragraph, x, y, textWidth, 0xFFFFFFFF);
        }
        String label = paragraph.substring(0, separator + 1);
        String value = paragraph.substring(separator + 1);
        int labelWidth = this.field_22793.method_1727(label);
        if (labelWidth + this.field_22793.method_1727(value) <= textWidth) {
            context.method_25303(this.field_22793, label, x, y, OpkontorTheme.COLOR_GOLD);
            context.method_25303(this.field_22793, value, x + labelWidth, y, 0xFFFFFFFF);
            return y + LINE_HEIGHT;
        }
        // Value too long to share the line: label alone, then the value wrapped below.
        context.method_25303(this.field_22793, label, x, y, OpkontorTheme.COLOR_GOLD);
        return drawWrapped(context, value.trim(), x, y + LINE_HEIGHT, textWidth, 0xFFFFFFFF);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int right = panelLeft() + panelWidth() - PADDING;
        if (this.confirmAction == null) {
            // Single-button notice: width follows the label.
            int width = Math.clamp(this.field_22793.method_1727(this.dismissLabel) + 24, 92, panelWidth() - 40);
            drawButton(context, right - width, footerY(), width, 20, this.dismissLabel, ID_CANCEL, mouseX, mouseY);
            return;
        }
        int gap = 8;
        int available = panelWidth() - 40 - gap;
        // Confirm gets its label plus 24, at least 92 and leaving at least 80 of the row. Cancel
        // takes the rest, within 60 to 112. With a 300 panel, available is 252, a short confirm
        // label gives 92, and cancel gets 112.
        int confirmWidth = Math.clamp(this.field_22793.method_1727(this.confirmLabel) + 24, 92, available - 80);
        int cancelWidth = Math.clamp(available - confirmWidth, 60, 112);
        drawButton(context, panelLeft() + PADDING, footerY(), cancelWidth, 20,
                "Abbrechen", ID_CANCEL, mouseX, mouseY);
        drawButton(context, right - confirmWidth, footerY(), confirmWidth, 20, this.confirmLabel, ID_CONFIRM, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        // The action runs before back(). Cancel and dismiss skip it and only go back.
        if (ID_CONFIRM.equals(id) && this.confirmAction != null) {
            this.confirmAction.run();
        }
        back();
    }

}
