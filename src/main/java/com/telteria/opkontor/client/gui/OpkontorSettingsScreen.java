/*
 * Builds the settings dialog: a toggle for automatic app updates, buttons to check for and install
 * an update, a toggle for hidden listings, and a stepper for the dialog scale. Rows are stacked
 * top to bottom. Each row's Y is derived from the row above through updateButtonY, hiddenRowY and
 * scaleRowY, and contentHeight adds up the same pieces to size the card. The optional install
 * button and version line add 16 pixels whenever an update is known, which moves every row below
 * them. The update check and install finish asynchronously, so they call relayout on the client
 * thread to move the checkboxes to their new positions. Drawn buttons report their string id to
 * onButton, which dispatches on it.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.config.OpkontorClientConfig;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.update.OpkontorUpdateManager;
import com.telteria.opkontor.client.update.UpdateCandidate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4286;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class OpkontorSettingsScreen extends OpkontorDialogScreen {
    private static final String CHECK_UPDATE_LABEL = "Auf Update prüfen";
    private static final String INSTALL_UPDATE_LABEL = "Update installieren";
    private static final String ID_CHECK_UPDATE = "check";
    private static final String ID_INSTALL_UPDATE = "install";
    private static final String ID_BACK = "back";
    private static final String UPDATE_HINT =
            "Ist die Option aus, wird bei neuer Version nur ein Hinweis angezeigt.";
    private static final String HIDDEN_HINT =
            "Holt ausgeblendete Einträge und Handel zum Einblenden zurück in die Listen.";
    private static final String SCALE_HINT =
            "Ändert nur die Größe der OPKONTOR-Fenster, nicht die von Minecraft. "
                    + "Passt eine Stufe nicht ins Fenster, wird auf die größte passende zurückgegangen.";
    private static final String ID_SCALE_DOWN = "scale-";
    private static final String ID_SCALE_UP = "scale+";

    private static final int CHECKBOX_HEIGHT = 20;
    private static final int SCALE_ROW_HEIGHT = 20;
    private static final int SCALE_ARROW_WIDTH = 20;

    private final OpkontorClientConfig config = OpkontorSyncManager.getInstance().config();

    public OpkontorSettingsScreen(class_437 parent) {
        super(parent, "OPKONTOR Einstellungen");
    }

    @Override
    protected int preferredPanelWidth() {
        return 420;
    }

    @Override
    protected int minPanelWidth() {
        return 240;
    }

    @Override
    protected int contentHeight(int textWidth) {
        // Sums the auto-update checkbox, its hint, the gap before the update buttons, and the
        // button row with the 8 pixels after it. With a 20-pixel checkbox and a hint of height h,
        // this part is 58 + h.
        int height = CHECKBOX_HEIGHT + 4
                + wrappedHeight(UPDATE_HINT, textWidth) + 6
                + CHECKBOX_HEIGHT + 8;
        // Must use the same condition as hiddenRowY, so the card grows by the same 16 pixels that
        // the rows below are pushed down.
        if (OpkontorUpdateManager.getInstance().availableUpdate() != null) {
            height += 16;
        }
        height += CHECKBOX_HEIGHT + 4
                + wrappedHeight(HIDDEN_HINT, textWidth) + 4;
        height += SCALE_ROW_HEIGHT + 4
                + wrappedHeight(SCALE_HINT, textWidth) + LINE_HEIGHT + 6;
        return height;
    }

    /** Y of the scale row inside the card body. */
    private int scaleRowY() {
        // Starts from hiddenRowY, so an available update also moves the scale row down.
        return hiddenRowY()
                + CHECKBOX_HEIGHT + 4
                + wrappedHeight(HIDDEN_HINT, contentWidth())
                + 6;
    }

    @Override
    protected void initWidgets() {
        int textWidth = contentWidth();

        // The auto-update checkbox sits at the very top of the content area. Its change callback
        // writes the new value into the shared config at once.
        method_37063(class_4286.method_54787(
                        class_2561.method_43470("Automatische App-Updates durchführen"),
                        field_22793)
                .method_54789(contentX(), contentY())
                .method_61131(textWidth)
                .method_54794(config.autoAppUpdates)
                .method_54791((checkbox, selected) -> config.setAutoAppUpdates(selected))
                .method_54788());

        method_37063(class_4286.method_54787(
                        class_2561.method_43470("Ausgeblendete Einträge anzeigen"),
                        field_22793)
                .method_54789(contentX(), hiddenRowY())
                .method_61131(textWidth)
                .method_54794(config.showHiddenListings)
                .method_54791((checkbox, selected) -> {
                    // The order matters: the config value is stored first, then the global
                    // show-hidden flag is set, then the synced state rebuilds its hidden listings
                    // from that flag.
                    config.setShowHiddenListings(selected);
                    OpkontorHiddenListings.setShowHidden(selected);
                    OpkontorSyncManager.getInstance().state().refreshHiddenListings();
                })
                .method_54788());
    }

    /** Y of the update buttons. */
    private int updateButtonY() {
        // Computed from contentY() on every call, not cached, so a relayout picks up a new panel
        // width and hint wrapping.
        return contentY()
                + CHECKBOX_HEIGHT + 4
                + wrappedHeight(UPDATE_HINT, contentWidth())
                + 6;
    }

    /** Y of the "show hidden" checkbox - shared by the widget and the drawn hint. */
    private int hiddenRowY() {
        // The button row is one checkbox height tall, followed by an 8-pixel gap.
        int y = updateButtonY() + CHECKBOX_HEIGHT + 8;
        // Leaves room for the "Gefunden" version line, which is drawn 24 pixels below the top of
        // the button row.
        if (OpkontorUpdateManager.getInstance().availableUpdate() != null) {
            y += 16;
        }
        return y;
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        drawWrapped(context, UPDATE_HINT, x, y + CHECKBOX_HEIGHT + 4,
                textWidth, OpkontorTheme.COLOR_TEXT_MUTED);

        // The button is at least 120 pixels wide, or the label width plus 20 pixels of padding if
        // that is larger.
        int checkWidth = Math.max(120, field_22793.method_1727(CHECK_UPDATE_LABEL) + 20);
        drawButton(context, x, updateButtonY(), checkWidth, CHECKBOX_HEIGHT,
                CHECK_UPDATE_LABEL, ID_CHECK_UPDATE, mouseX, mouseY);

        UpdateCandidate available = OpkontorUpdateManager.getInstance().availableUpdate();
        if (available != null) {
            // Only appears while the update manager holds a candidate, placed 8 pixels right of
            // the check button.
            int installWidth = Math.max(130, field_22793.method_1727(INSTALL_UPDATE_LABEL) + 20);
            drawButton(context, x + checkWidth + 8, updateButtonY(), installWidth, CHECKBOX_HEIGHT,
                    INSTALL_UPDATE_LABEL, ID_INSTALL_UPDATE, mouseX, mouseY);
            // Drawn 24 pixels below the button top, which is the 20-pixel button height plus 4.
            context.method_25303(field_22793,
                    "Gefunden: " + available.version(), x, updateButtonY() + 24, OpkontorTheme.COLOR_GOLD);
        }

        drawWrapped(context, HIDDEN_HINT, x, hiddenRowY() + CHECKBOX_HEIGHT + 4,
                textWidth, OpkontorTheme.COLOR_TEXT_MUTED);

        drawScaleRow(context, x, scaleRowY(), textWidth, mouseX, mouseY);
    }

    /**
     * Lays the stepper out from the right edge: the up arrow is flush right, the value box sits to
     * its left, and the down arrow sits left of that. Below them come the wrapped hint and a line
     * showing the level actually in effect.
     */
    private void drawScaleRow(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        // (20 - 8) / 2 = 6 pixels down centers an 8-pixel text line in the 20-pixel row.
        context.method_25303(field_22793, "OPKONTOR-Größe", x,
                y + (SCALE_ROW_HEIGHT - 8) / 2, OpkontorTheme.COLOR_GOLD);

        int level = OpkontorUiScale.level();
        String value = OpkontorUiScale.label(level);
        // The value box is at least as wide as "Wie Minecraft" plus 8, so the arrows stay put as
        // the label changes between levels.
        int valueWidth = Math.max(field_22793.method_1727("Wie Minecraft"),
                field_22793.method_1727(value)) + 8;

        // Example: x = 10 and textWidth = 300 give rowRight 310, upX 290, valueX 290 - valueWidth
        // and downX 270 - valueWidth.
        int rowRight = x + textWidth;
        int upX = rowRight - SCALE_ARROW_WIDTH;
        int valueX = upX - valueWidth;
        int downX = valueX - SCALE_ARROW_WIDTH;

        // Level -1 is the lowest this row allows, and maxLevel() is the highest. At either end the
        // matching arrow is drawn with its enabled flag false.
        boolean canDown = level > -1;
        boolean canUp = level < OpkontorUiScale.maxLevel();

        drawButton(context, downX, y, SCALE_ARROW_WIDTH, SCALE_ROW_HEIGHT,
                "◀", ID_SCALE_DOWN, -1, canDown, mouseX, mouseY);
        // The label is centered in the value box, at valueX + valueWidth / 2.
        context.method_25300(field_22793, value,
                valueX + valueWidth / 2, y + (SCALE_ROW_HEIGHT - 8) / 2, 0xFFFFFFFF);
        drawButton(context, upX, y, SCALE_ARROW_WIDTH, SCALE_ROW_HEIGHT,
                "▶", ID_SCALE_UP, -1, canUp, mouseX, mouseY);

        int hintY = y + SCALE_ROW_HEIGHT + 4;
        drawWrapped(context, SCALE_HINT, x, hintY, textWidth, OpkontorTheme.COLOR_TEXT_MUTED);
        // The status line sits 2 pixels below the wrapped hint.
        int effectiveY = hintY + wrappedHeight(SCALE_HINT, textWidth) + 2;

        int resolved = OpkontorUiScale.resolvedLevel();
        int vanilla = class_310.method_1551().method_22683().method_4495();
        // Capped only when a positive level was chosen and the resolved level is lower. For
        // example, level 3 resolving to 2 shows the gold warning, while levels 0 and -1 always
        // show the neutral line.
        boolean capped = level > 0 && resolved < level;
        context.method_25303(field_22793,
                capped
                        ? "Fenster zu klein für Stufe " + level + " – wirksam ist Stufe " + resolved + "."
                        : "Wirksam: Stufe " + resolved + " (Minecraft: " + vanilla + ")",
                x, effectiveY, capped ? OpkontorTheme.COLOR_GOLD : OpkontorTheme.COLOR_TEXT_MUTED);
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int width = 84;
        // The 84-pixel back button is right-aligned inside the panel padding, on the footer row.
        drawButton(context, panelLeft() + panelWidth() - PADDING - width, footerY(),
                width, 20, "Zurück", ID_BACK, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        // Any id not listed, including ID_BACK, falls through to back() and closes the dialog.
        switch (id) {
            // A found update adds the install button and version line, which moves the rows
            // below. relayout() brings the widgets along once the check is done, on the client thread.
            case ID_CHECK_UPDATE -> OpkontorUpdateManager.getInstance().checkForUpdates(true)
                    .thenRun(() -> class_310.method_1551().execute(this::relayout));
            case ID_INSTALL_UPDATE -> installAvailableUpdate();
            case ID_SCALE_DOWN -> changeScale(-1);
            case ID_SCALE_UP -> changeScale(1);
            default -> back();
        }
    }

    /**
     * step returns the current level when no further step is possible. In that case nothing is
     * stored and no relayout happens.
     */
    private void changeScale(int direction) {
        int level = OpkontorUiScale.level();
        int next = OpkontorUiScale.step(level, direction);
        if (next == level) {
            return;
        }
        // The level is stored in the config before relayout, so the new layout is computed with
        // the new scale.
        config.setUiScaleLevel(next);
        relayout();
    }

    private void installAvailableUpdate() {
        // The player sees the loading notice at once. The install's result then picks a success or
        // error notice and supplies its message.
        OpkontorSyncManager.getInstance().notifyPlayer(
                OpkontorSyncManager.NoticeType.INFO,
                "Update wird geladen...");
        OpkontorUpdateManager.getInstance()
                .updateToLatestNow()
                .thenAccept(result -> OpkontorSyncManager.getInstance().notifyPlayer(
                        result.success ? OpkontorSyncManager.NoticeType.SUCCESS
                                : OpkontorSyncManager.NoticeType.ERROR,
                        result.message))
                // The install button goes away with the result, so the rows move up again.
                .thenRun(() -> class_310.method_1551().execute(this::relayout));
    }
}
