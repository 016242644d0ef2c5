/*
 * Shows a fixed notice when reporting a counterparty. The notice has a headline with the
 * counterparty's name, instructions for filing a support ticket with evidence, a Teamspeak line,
 * and a warning that nothing is opened automatically. contentHeight adds up the same blocks and
 * gaps that drawBody draws, so both must change together. The single button closes the dialog.
 */
package com.telteria.opkontor.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Hinweis beim Melden: Beweise gehoeren ins Discord-Ticket, OPKONTOR oeffnet Discord nicht. */
@Environment(EnvType.CLIENT)
public class OpkontorReportInfoScreen extends OpkontorDialogScreen {
    private static final String ID_CLOSE = "close";

    private static final String INSTRUCTIONS =
            "Bitte erstelle im OPSUCHT-Discord unter Ticket-Support -> Support ein Ticket und füge "
                    + "Screenshots und am besten Clips als Nachweis hinzu. Alternativ kannst du auch in "
                    + "den Sprachsupport auf dem OPSUCHT-Teamspeak.";

    private final String counterpartyName;

    public OpkontorReportInfoScreen(class_437 parent, String counterpartyName) {
        super(parent, "OPKONTOR Meldung");
        // A null or blank name falls back to "die Gegenpartei" in the headline.
        this.counterpartyName = (counterpartyName == null || counterpartyName.isBlank())
                ? "die Gegenpartei" : counterpartyName;
    }

    @Override
    protected int preferredPanelWidth() {
        return 380;
    }

    @Override
    protected int minPanelWidth() {
        return 260;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // The sum is: headline, 8, instructions, 8, one Teamspeak line, 10, warning, 8. These are
        // the same steps that drawBody advances through.
        return wrappedHeight(headline(), textWidth) + 8
                + wrappedHeight(INSTRUCTIONS, textWidth)
                + 8 + LINE_HEIGHT + 10 + wrappedHeight("OPKONTOR öffnet Discord nicht automatisch!", textWidth) + 8;
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        // drawWrapped returns the y below the wrapped text, and 8 is added as the gap before the
        // next block.
        y = drawWrapped(context, headline(), x, y, textWidth, -1) + 8;
        y = drawWrapped(context, INSTRUCTIONS, x, y, textWidth, OpkontorTheme.COLOR_TEXT_MUTED) + 8;
        context.method_25303(this.field_22793, "Teamspeak IP: opsucht.net", x, y,
                OpkontorTheme.COLOR_GOLD);
        // Advances past the single Teamspeak line; these numbers must match the LINE_HEIGHT + 10 in
        // contentHeight.
        y += LINE_HEIGHT + 10;
        drawWrapped(context, "OPKONTOR öffnet Discord nicht automatisch!", x, y, textWidth,
                0xFFAAAAAA);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int width = 92;
        drawButton(context, panelLeft() + panelWidth() - PADDING - width,
                footerY(), width, 20, "Verstanden", ID_CLOSE, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        // The only button is "close", so any id closes the dialog.
        back();
    }

    private String headline() {
        return "Meldung gegen: " + counterpartyName;
    }
}
