/*
 * Parentless dialog that explains the client version is too old and offers an in-place update. The
 * description text is rebuilt from the update manager and the version gate each time it is
 * measured or drawn. Pressing update starts an asynchronous download. Its result is applied
 * through `execute`, which sets the status line and calls `relayout`. After a successful update
 * the update button disappears, leaving only close.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.update.OpkontorUpdateManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Dialog shown when this client's OPKONTOR version is critically outdated
 * (see {@link OpkontorVersionGate}); offers an in-place update.
 */
@Environment(EnvType.CLIENT)
public class OpkontorOutdatedScreen extends OpkontorDialogScreen {

    private static final String ID_UPDATE = "update";
    private static final String ID_CLOSE = "close";

    /**
     * Empty until an update starts; it then holds progress text and later the result message.
     */
    private String status = "";
    private boolean updating;
    /**
     * Set only when the update result reports success. It hides the update button, colours the
     * status green and blocks further `startUpdate` calls.
     */
    private boolean updateDone;

    public OpkontorOutdatedScreen() {
        super(null, "OPKONTOR – Version veraltet");
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected int dimColor() {
        return 0xCC000000;
    }

    @Override
    protected int titleColor() {
        return 0xFFFF5555;
    }

    @Override
    protected int preferredPanelWidth() {
        return 440;
    }

    @Override
    protected int minPanelWidth() {
        return 300;
    }

    @Override
    protected int contentHeight(int textWidth) {
        int height = 0;
        for (String paragraph : descriptionParagraphs()) {
            height += paragraph.isBlank() ? 12 : wrappedHeight(paragraph, textWidth);
        }
        // While the status is blank, one placeholder's wrapped height is reserved. The progress
        // text set in `startUpdate` then has room without a `relayout`.
        return height + 8 + wrappedHeight(this.status.isBlank() ? "Platzhalter" : this.status, textWidth) + 8;
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        for (String paragraph : descriptionParagraphs()) {
            if (paragraph.isBlank()) {
                y += 12;
                continue;
            }
            y = drawWrapped(context, paragraph, x, y, textWidth, 0xFFFFFFFF);
        }
        if (!this.status.isBlank()) {
            drawWrapped(context, this.status, x, y + 8, textWidth, this.updateDone ? 0xFF55FF55 : 0xFFD4AF37);
        }
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int closeWidth = 84;
        // The close button is right-aligned 20px inside the panel; the update button gets the
        // space to its left, minus margins and an 8px gap.
        int closeX = panelLeft() + panelWidth() - 20 - closeWidth;
        if (!this.updateDone) {
            int updateWidth = Math.clamp(this.field_22793.method_1727("Jetzt aktualisieren") + 20, 120,
                    (closeX - panelLeft() - 20 - 8));
            drawButton(context, panelLeft() + 20, footerY(), updateWidth, 20,
                    this.updating ? "Aktualisiere..." : "Jetzt aktualisieren", ID_UPDATE, 0xFFFFFFFF, !this.updating, mouseX, mouseY);
        }
        drawButton(context, closeX, footerY(), closeWidth, 20, "Schließen", ID_CLOSE, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        if (ID_UPDATE.equals(id)) {
            startUpdate();
            return;
        }
        // Any id other than update closes the screen.
        method_25419();
    }

    /**
     * Blank entries are 12px spacers. The server message block is added only when the gate
     * supplies non-blank text.
     */
    private List<String> descriptionParagraphs() {
        List<String> paragraphs = new ArrayList<>();
        String current = OpkontorUpdateManager.getInstance().getCurrentVersion();
        String latest = OpkontorVersionGate.latestVersion();

        paragraphs.add("Deine OPKONTOR-Version (" + current + ") ist kritisch veraltet und kann nicht weiter genutzt werden.");

        String serverMessage = OpkontorVersionGate.message();
        if (serverMessage != null && !serverMessage.isBlank()) {
            paragraphs.add("");
            paragraphs.add(serverMessage);
        }

        paragraphs.add("");
        paragraphs.add(latest != null && !latest.isBlank()
                ? "Bitte aktualisiere auf die neueste Version (" + latest + ")."
                : "Bitte aktualisiere über die Internet-Update-Funktion auf die neueste Version.");
        return paragraphs;
    }

    private void startUpdate() {
        if (this.updating || this.updateDone) {
            return;
        }
        this.updating = true;
        this.status = "Update wird heruntergeladen...";
        // The completion handler goes through `execute` on the class_310 instance, so the state
        // fields and `relayout` are changed there rather than on the future's completing thread.
        OpkontorUpdateManager.getInstance().updateToLatestNow().thenAccept(result -> class_310.method_1551().execute(() -> {
            this.updating = false;
            this.updateDone = result.success;
            this.status = result.message;
            relayout();
        }));
    }

    @Override
    public void method_25419() {
        // The screen was built with a null parent, so when `field_22787` is set `method_1507` is
        // given null instead of running super's close.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(null);
        } else {
            super.method_25419();
        }
    }
}
