/*
 * Shows a confirmation dialog before a bid or counter-offer is sent, built by one of two factories
 * that fill in the title, the confirm button text and a warning that quotes the formatted amount.
 * The layout is content-sized: contentHeight adds up the same info lines, gaps and wrapped warning
 * that drawBody draws, so the base class sizes the panel to fit. Pressing confirm runs the
 * supplied action and falls back to the parent screen only if the action left this dialog open.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class OpkontorConfirmBidScreen extends OpkontorDialogScreen {
    private static final String ID_CANCEL = "cancel";
    private static final String ID_CONFIRM = "confirm";

    private final String confirmLabel;
    private final String warning;
    private final Runnable confirmAction;
    private final List<String> infoLines;

    private OpkontorConfirmBidScreen(class_437 parent, String title, String confirmLabel,
                                     String warning, List<String> infoLines, Runnable confirmAction) {
        super(parent, title);
        this.confirmLabel = confirmLabel;
        this.warning = warning;
        // Copied into an immutable list, with null turned into an empty one, so contentHeight and
        // drawBody can loop without null checks.
        this.infoLines = infoLines == null ? List.of() : List.copyOf(infoLines);
        this.confirmAction = confirmAction;
    }

    public static OpkontorConfirmBidScreen forBid(class_437 parent, BigDecimal amount,
                                                  List<String> infoLines, Runnable confirmAction) {
        return new OpkontorConfirmBidScreen(parent, "OPKONTOR Gebot bestätigen", "Gebot abgeben",
                "Bist du sicher, dass du " + OpkontorFormat.amount(amount)
                        + "$ angeben willst? Die Abgabe eines Gebots ist bindend! Ein Verstoß kann zum Serverban führen!",
                infoLines, confirmAction);
    }

    public static OpkontorConfirmBidScreen forCounterOffer(class_437 parent, BigDecimal amount,
                                                           List<String> infoLines, Runnable confirmAction) {
        return new OpkontorConfirmBidScreen(parent, "OPKONTOR Gegenangebot bestätigen", "Gegenangebot senden",
                "Bist du sicher, dass du " + OpkontorFormat.amount(amount)
                        + "$ als Gegenpreis nennen willst? Nimmt die Gegenseite an, ist der Handel bindend! Ein Verstoß kann zum Serverban führen!",
                infoLines, confirmAction);
    }

    @Override
    protected int preferredPanelWidth() {
        return 430;
    }

    @Override
    protected int minPanelWidth() {
        return 270;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // Must add exactly what drawBody advances by. Example: one info line wrapping to two lines
        // (24) and one blank line (12) give 36, plus the 8 gap makes 44; a three-line warning adds
        // 36 and the closing 8, so the result is 88.
        int height = 0;
        for (String line : infoLines) {
            height += line != null && !line.isBlank() ? wrappedHeight(line, textWidth) : LINE_HEIGHT;
        }
        if (height > 0) {
            height += 8;
        }
        return height + wrappedHeight(warning, textWidth) + 8;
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
        if (!infoLines.isEmpty()) {
            y += 8;
        }
        drawWrapped(context, warning, x, y, textWidth, 0xFFFFFFFF);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int gap = 8;
        int available = panelWidth() - PADDING * 2 - gap;
        // Example at the 430 preferred width: available is 430 - 40 - 8 = 382, so the confirm
        // width is the label width plus 24, kept between 100 and 312. The panel is never narrower
        // than 270, which keeps the upper bound at least 152 and the clamp bounds in order.
        int confirmWidth = Math.clamp(field_22793.method_1727(confirmLabel) + 24, 100, available - 70);
        int cancelWidth = Math.clamp(available - confirmWidth, 60, 112);

        drawButton(context, panelLeft() + PADDING, footerY(), cancelWidth, 20, "Abbrechen", ID_CANCEL, mouseX, mouseY);
        drawButton(context, panelLeft() + panelWidth() - PADDING - confirmWidth, footerY(), confirmWidth, 20,
                confirmLabel, ID_CONFIRM, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        if (ID_CONFIRM.equals(id)) {
            if (confirmAction != null) {
                confirmAction.run();
                // The action may already have opened another screen —
                // only return to the opener when we're still on this screen.
                if (field_22787 != null && field_22787.field_1755 != this) {
                    return;
                }
            }
        }
        // Reached for the cancel button, and for confirm when there is no action or when this
        // screen is still current after the action ran.
        back();
    }
}
