/*
 * Asks the user to rate a finished trade with one to five stars. Clicking a star button stores its
 * number in stars. The confirm button sends rateTrade with the listing id, bid id and star count,
 * then closes, but only once at least one star is chosen. The "later" button, or any other id,
 * calls dismissTrade for the listing instead. contentHeight reserves the question, star row,
 * meaning line and hint in the same order that drawBody draws them.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.sync.OpkontorSyncManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Bewertungsdialog nach einem Handel. */
@Environment(EnvType.CLIENT)
public class OpkontorRatingScreen extends OpkontorDialogScreen {
    /** Der "Spaeter"-Knopf verwirft die Bewertungsanfrage. */
    private static final String ID_LATER = "later";
    private static final String LABEL_LATER = "Später";
    private static final String LABEL_CONFIRM = "Bewertung abgeben";
    private static final String ID_CONFIRM = "confirm";
    private static final String ID_STAR_PREFIX = "star";
    private static final String HINT =
            "Bewertungen sind unveränderlich. Angezeigt wird nur ein grob gerundeter Schnitt – "
                    + "dein einzelnes Urteil bleibt darin unkenntlich.";

    private static final int STAR_ROW_HEIGHT = 26;

    private final String listingBlockId;
    private final String bidBlockId;
    private final String counterpartyName;
    private final String itemName;

    /**
     * The value is 0 until a star is clicked, and 1 to 5 afterwards.
     */
    private int stars;

    public OpkontorRatingScreen(class_437 parent, String listingBlockId, String bidBlockId,
                                String counterpartyName, String itemName) {
        super(parent, "OPKONTOR Bewertung");
        this.listingBlockId = listingBlockId;
        this.bidBlockId = bidBlockId;
        // The fallbacks keep the question readable when names are missing, for example "Wie lief
        // den Handel mit die Gegenseite?".
        this.counterpartyName = (counterpartyName == null || counterpartyName.isBlank()) ? "die Gegenseite" : counterpartyName;
        this.itemName = (itemName == null || itemName.isBlank()) ? "den Handel" : itemName;
    }

    @Override
    protected int preferredPanelWidth() {
        return 400;
    }

    @Override
    protected int minPanelWidth() {
        return 300;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // The star row always reserves STAR_ROW_HEIGHT (26), which is the largest size starSize
        // can return, so smaller stars never overflow this height.
        return wrappedHeight(question(), textWidth) + 8 + STAR_ROW_HEIGHT + 4 + LINE_HEIGHT + 8
                + wrappedHeight(HINT, textWidth) + 4;
    }

    private String question() {
        return "Wie lief " + itemName + " mit " + counterpartyName + "?";
    }

    private int starRowY() {
        return contentY() + wrappedHeight(question(), contentWidth()) + 8;
    }

    private int starSize() {
        // The size is the content width divided by 8, kept within 20..26. A width of 320 gives 40,
        // capped to 26; a width of 140 gives 17, raised to 20.
        return Math.min(STAR_ROW_HEIGHT, Math.max(20, contentWidth() / 8));
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        drawWrapped(context, question(), x, y, textWidth, -1);

        int size = starSize();
        int rowY = starRowY();
        for (int i = 1; i <= 5; i++) {
            // Stars sit 4 px apart. With a size of 26, star 3 starts at x + 60.
            int buttonX = x + (i - 1) * (size + 4);
            drawButton(context, buttonX, rowY, size, size, "", ID_STAR_PREFIX + i, mouseX, mouseY);
            // Hover is tested by hand with inclusive edges, since the stars are drawn rather than
            // widgets.
            boolean hovered = mouseX >= buttonX && mouseX <= buttonX + size
                    && mouseY >= rowY && mouseY <= rowY + size;
            // Selected stars are gold. Among the unselected stars, only the one under the mouse
            // lights up, not the whole range up to it.
            int color = i <= stars ? OpkontorTheme.COLOR_GOLD
                    : hovered ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_TEXT_MUTED;
            OpkontorStars.drawCentered(context, buttonX + size / 2, rowY + size / 2, size, color);
        }

        // The meaning text is drawn muted while no star is chosen.
        context.method_25303(this.field_22793, OpkontorStars.meaning(stars), x, rowY + size + 6,
                stars > 0 ? -1 : OpkontorTheme.COLOR_TEXT_MUTED);
        drawWrapped(context, HINT, x, rowY + size + 6 + LINE_HEIGHT + 8, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int gap = 8;
        int available = panelWidth() - 40 - gap;
        // "Later" takes at most half of the available width. Confirm takes the rest, but never
        // less than its label width plus 20.
        int laterWidth = Math.min(this.field_22793.method_1727(LABEL_LATER) + 20, available / 2);
        int confirmWidth = Math.max(available - laterWidth,
                this.field_22793.method_1727(LABEL_CONFIRM) + 20);
        drawButton(context, panelLeft() + PADDING, footerY(), laterWidth, 20,
                LABEL_LATER, ID_LATER, mouseX, mouseY);
        drawButton(context, panelLeft() + panelWidth() - PADDING - confirmWidth,
                footerY(), confirmWidth, 20, LABEL_CONFIRM, ID_CONFIRM, -1,
                stars > 0, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        if (id != null && id.startsWith(ID_STAR_PREFIX)) {
            // The number after the "star" prefix is 1 to 5, because drawBody only creates star1
            // through star5.
            stars = Integer.parseInt(id.substring(ID_STAR_PREFIX.length()));
            return;
        }
        if (ID_CONFIRM.equals(id)) {
            // This guard blocks rating with zero stars, however the button is drawn.
            if (stars <= 0) {
                return; // Bestaetigen ohne Sterne ist gesperrt.
            }
            OpkontorSyncManager.getInstance().rateTrade(listingBlockId, bidBlockId, stars);
            back();
        } else {
            // Every non-star, non-confirm id dismisses the request by listing id only, then
            // closes.
            OpkontorSyncManager.getInstance().dismissTrade(listingBlockId);
            back();
        }
    }
}
