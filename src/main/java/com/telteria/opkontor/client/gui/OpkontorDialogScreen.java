package com.telteria.opkontor.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Shared base for the follow-up dialog screens ("Gebot bestätigen" and
 * "Gegenangebot"). Both draw the same bordered panel, centred and sized to
 * its content, with a title, a body and a row of footer buttons.
 *
 * <p>The space the content needs at its minimum width is reported through
 * {@link #minUiWidth()}/{@link #minUiHeight()} to the scaled screen.</p>
 */
@Environment(EnvType.CLIENT)
public abstract class OpkontorDialogScreen extends OpkontorScaledScreen implements OpkontorNoticeOverlay.NoticeHost {
    /**
     * Shared by subclasses' layout math. The content top is panelY + HEADER_HEIGHT and the footer
     * starts FOOTER_HEIGHT above the panel bottom.
     */
    protected static final int PADDING = 20;
    protected static final int LINE_HEIGHT = 12;
    protected static final int HEADER_HEIGHT = 50;
    protected static final int FOOTER_HEIGHT = 32;
    private static final int MARGIN = 16;

    private final class_437 parent;
    private final List<ButtonHit> buttons = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Used only until the first init replaces them.
     */
    private int requiredWidth = 320;
    private int requiredHeight = 200;

    protected OpkontorDialogScreen(class_437 parent, String title) {
        super(class_2561.method_43470(title).method_27692(class_124.field_1067));
        this.parent = parent;
    }

    /** Preferred panel width; additionally capped to the screen width minus the margins. */
    protected abstract int preferredPanelWidth();

    /** Minimum panel width the content still needs. */
    protected int minPanelWidth() {
        return 280;
    }

    /** Height of the body area, sized for the panel's inner text width. */
    protected abstract int contentHeight(int textWidth);

    /** Draw the text/body inside the panel. */
    protected abstract void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY);

    /** Draw the buttons along the bottom; register every hit via {@link #drawButton}. */
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
    }

    /** Called when a registered button is clicked. */
    protected void onButton(String id) {
    }

    /** Override to add widgets; they must stay inside the panel (use the geometry accessors). */
    protected void initWidgets() {
    }

    protected int dimColor() {
        return 0x99000000;
    }

    protected int titleColor() {
        return OpkontorTheme.COLOR_GOLD;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Hit areas are registered anew by drawFooter on each render, so old ones are dropped
        // here.
        buttons.clear();

        // Declared before applyUiScale() so the scaled screen knows the space
        // the content needs. 32px = the panel's 2x16 margin.
        requiredWidth = minPanelWidth() + MARGIN * 2;
        // For a 270 minimum width, this declares 302 wide, and 50 + contentHeight(230) + 32 + 32
        // high.
        requiredHeight = HEADER_HEIGHT + contentHeight(minPanelWidth() - PADDING * 2)
                + FOOTER_HEIGHT + MARGIN * 2;
        applyUiScale();

        // Taking the larger of the two keeps Math.clamp valid when a subclass prefers less than
        // its minimum.
        int maxWidth = Math.max(minPanelWidth(), preferredPanelWidth());
        // On a 400 wide screen with preferred width 430 and minimum 270, this gives clamp(368,
        // 270, 430) = 368.
        panelW = Math.clamp(field_22789 - MARGIN * 2, minPanelWidth(), maxWidth);

        // Content-sized: the panel is exactly as tall as its text needs.
        panelH = HEADER_HEIGHT + contentHeight(panelW - PADDING * 2) + FOOTER_HEIGHT;
        panelX = (field_22789 - panelW) / 2;
        // The panel is never placed above the top margin, even when it is taller than the screen.
        panelY = Math.max(MARGIN, (field_22790 - panelH) / 2);

        // Called last, because widgets position themselves from the panel geometry computed above.
        initWidgets();
    }

    @Override
    protected final int minUiWidth() {
        return requiredWidth;
    }

    @Override
    protected final int minUiHeight() {
        return requiredHeight;
    }

    /**
     * Rebuild the layout while the dialog stays open. Call this after changing
     * the content (and with it {@link #contentHeight(int)}) so the panel
     * resizes and re-centres to the new size.
     */
    protected final void relayout() {
        method_41843();
    }

    @Override
    protected final void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, dimColor());
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, OpkontorTheme.COLOR_WINDOW_BACKGROUND);
        OpkontorTheme.drawGoldWindowBorder(context, panelX, panelY, panelW, panelH);
        OpkontorTheme.drawHorizontalDivider(context, panelX + 10, panelY + HEADER_HEIGHT - 14, panelW - 20);
        context.method_27534(field_22793, field_22785, field_22789 / 2, panelY + 12, titleColor());

        // Buttons are re-registered on every frame, so only buttons drawn in the last frame can be
        // clicked.
        buttons.clear();
        drawBody(context, panelX + PADDING, panelY + HEADER_HEIGHT, panelW - PADDING * 2, mouseX, mouseY);
        drawFooter(context, mouseX, mouseY);

        // Let subclass widgets (added for text entry) render inside the panel.
        renderWidgets(context, mouseX, mouseY, delta);
        // Drawn last so notices appear above the panel and its widgets.
        OpkontorNoticeOverlay.drawHudNotices(context, field_22793, field_22789, mouseX, mouseY);
    }

    /** Draw {@code text} wrapped to {@code maxWidth}; returns the y after the last line. */
    protected final int drawWrapped(class_332 context, String text, int x, int y, int maxWidth, int color) {
        for (String line : wrap(text, maxWidth)) {
            context.method_25303(field_22793, line, x, y, color);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /** Lines {@link #drawWrapped(class_332, String, int, int, int, int)} would emit. */
    protected final List<String> wrap(String text, int maxWidth) {
        return OpkontorTheme.wrap(field_22793, text, maxWidth);
    }

    /** Pixel height of {@code text} wrapped to {@code maxWidth}. */
    protected final int wrappedHeight(String text, int maxWidth) {
        return wrap(text, maxWidth).size() * LINE_HEIGHT;
    }

    protected final void drawButton(class_332 context, int x, int y, int w, int h, String label,
                                    String id, int mouseX, int mouseY) {
        drawButton(context, x, y, w, h, label, id, 0xFFFFFFFF, mouseX, mouseY);
    }

    protected final void drawButton(class_332 context, int x, int y, int w, int h, String label,
                                    String id, int labelColor, int mouseX, int mouseY) {
        drawButton(context, x, y, w, h, label, id, labelColor, true, mouseX, mouseY);
    }

    /** {@code enabled=false} draws the button greyed out and registers no hit. */
    protected final void drawButton(class_332 context, int x, int y, int w, int h, String label,
                                    String id, int labelColor, boolean enabled, int mouseX, int mouseY) {
        // The edges are inclusive, like ButtonHit.contains, so hover and click agree on the same
        // area.
        boolean hover = enabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int background = !enabled ? 0xFF1A1A1A : hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND;
        int light = !enabled ? 0xFF333333 : hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT;
        int shadow = !enabled ? 0xFF050505 : hover ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK;
        int textColor = !enabled ? 0xFF888888 : hover ? OpkontorTheme.COLOR_GOLD_HOVER : labelColor;

        context.method_25294(x, y, x + w, y + h, background);
        OpkontorTheme.draw3DBorder(context, x, y, w, h, light, shadow);
        // (h - 8) / 2 centres a label 8px tall; for h = 20 the label is drawn 6px down.
        context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, textColor);

        if (enabled) {
            buttons.add(new ButtonHit(x, y, w, h, id));
        }
    }

    protected final int panelLeft() {
        return panelX;
    }

    protected final int panelTop() {
        return panelY;
    }

    protected final int panelWidth() {
        return panelW;
    }

    protected final int panelHeight() {
        return panelH;
    }

    protected final int footerY() {
        return panelY + panelH - FOOTER_HEIGHT;
    }

    protected final int contentX() {
        return panelX + PADDING;
    }

    protected final int contentY() {
        return panelY + HEADER_HEIGHT;
    }

    protected final int contentWidth() {
        return panelW - PADDING * 2;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Converted first so the click uses the same coordinates the buttons were drawn in.
        click = toVirtual(click);
        for (ButtonHit button : buttons) {
            if (button.contains(click.comp_4798(), click.comp_4799())) {
                // The first registered button containing the point wins, and the click stops
                // there.
                onButton(button.id());
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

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
        // Only the position is converted; the scroll amounts pass through unchanged.
        return super.method_25401(toVirtual(mouseX), toVirtual(mouseY), horizontalAmount, verticalAmount);
    }

    protected final void back() {
        // When field_22787 is null, back() does nothing.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    protected final class_437 parent() {
        return parent;
    }

    /**
     * Closing returns to the parent screen. Only without field_22787 does the default close run.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
            return;
        }
        super.method_25419();
    }

    @Environment(EnvType.CLIENT)
    private record ButtonHit(int x, int y, int w, int h, String id) {
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }
}
