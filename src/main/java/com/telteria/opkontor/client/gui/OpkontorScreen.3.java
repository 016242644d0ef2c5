package com.telteria.opkontor.client.gui;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    private static final class_1792 SETTINGS_ICON = class_1802.field_8857;

    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

    private ItemPayload selectedDatabaseItem;
    private int twitchLinkX;
    private int twitchLinkY;
    private int twitchLinkW;
    private int twitchLinkH;
    private boolean twitchLinkVisible;

    private int leftX;
    private int leftW;
    private int midX;
    private int midW;
    private int rightX;
    private int rightW;
    private int topY;
    private int panelH;

    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;
    private final List<ActionHit> actionButtons = new ArrayList<>();
    private class_342 searchField;
    private SearchMode searchMode = SearchMode.OFFERS;
    private class_342 requestAmountField;
    private class_342 listingPriceField;
    private AmountUnit requestAmountUnit = AmountUnit.PIECES;
    private class_342 unitPriceField;
    private boolean priceCalculatorOpen;
    private final List<ActionHit> priceCalculatorButtons = new ArrayList<>();
    private int calculatorBoxX;
    private int calculatorBoxY;
    private int calculatorBoxW;
    private int calculatorBoxH;
    private class_2561 hoverTooltip;

    @Environment(EnvType.CLIENT)
    private enum SearchMode {
        OFFERS("Angebote"),
        REQUESTS("Gesuche");

        final String label;

        SearchMode(String label) {
            this.label = label;
        }

        SearchMode toggle() {
            return this == OFFERS ? REQUESTS : OFFERS;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum AmountUnit {
        PIECES("Stück ⇄", "Stück", 1),
        STACKS("Stack ⇄", "Stacks", 64),
        /**
         * One double chest holds 54 slots of 64, so this unit converts 1 to 3456 pieces.
         */
        DOUBLE_CHESTS("DK ⇄", "DK", 54 * 64);

        final String label;
        final String unitName;
        final int multiplier;

        AmountUnit(String label, String unitName, int multiplier) {
            this.label = label;
            this.unitName = unitName;
            this.multiplier = multiplier;
        }

        AmountUnit next() {
            return switch (this) {
                case PIECES -> STACKS;
                case STACKS -> DOUBLE_CHESTS;
                case DOUBLE_CHESTS -> PIECES;
            };
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ActionType {
        REFRESH,
        SUBMIT_BID,
        AMOUNT_UNIT,
        SELL_FROM_HAND,
        REQUEST_FROM_HAND,
        USE_HAND_ITEM,
        ITEM_DATABASE,
        SEARCH_MODE,
        SETTINGS,
        PRICE_CALCULATOR,
        PRICE_CALCULATOR_APPLY
    }

    @Environment(EnvType.CLIENT)
    private record FooterLayout(int footerY, int handX, int handW, int databaseX, int databaseW, int amountX,
                                int amountW, int unitX, int unitW, int priceLabelX, int priceX, int priceW,
                                int calculatorX, int calculatorW, int sellX, int sellW, int requestX, int requestW) {
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionHit {
        final int x;
        final int y;
        final int w;
        final int h;
        final ActionType action;

        ActionHit(int x, int y, int w, int h, ActionType action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        /**
         * Both edges are inclusive, so the hit area is one pixel wider and taller than w and h.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private void drawPanels(class_332 context) {
        context.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, -15329770);
        OpkontorTheme.drawGoldWindowBorder(context, frameX, frameY, frameW, frameH);

        context.method_25294(leftX, topY, leftX + leftW, topY + panelH, -15329770);
        context.method_25294(midX, topY, midX + midW, topY + panelH, -15329770);
        context.method_25294(rightX, topY, rightX + rightW, topY + panelH, -15329770);

        // Each divider sits 4 px right of the panel to its left.
        int dividerA = leftX + leftW + 4;
        int dividerB = midX + midW + 4;
        OpkontorTheme.drawVerticalDivider(context, dividerA, topY, panelH);
        OpkontorTheme.drawVerticalDivider(context, dividerB, topY, panelH);
        // The header divider runs 41 px below the frame top, inset 5 px on both sides.
        OpkontorTheme.drawHorizontalDivider(context, frameX + 5, frameY + 46 - 5, frameW - 10);
        OpkontorTheme.drawInset3DBorder(context, leftX, topY, leftW, panelH);
        OpkontorTheme.drawInset3DBorder(context, midX, topY, midW, panelH);
        OpkontorTheme.drawInset3DBorder(context, rightX, topY, rightW, panelH);

        // Headings are placed 15 px above the panels, using fixed offsets to centre them roughly.
        context.method_25303(field_22793, "Kategorien", leftX + (leftW / 2) - 25, topY - 15, -2838729);
        context.method_25303(field_22793, "Markt", midX + (midW / 2) - 15, topY - 15, -2838729);
        context.method_25303(field_22793, "Details", rightX + (rightW / 2) - 15, topY - 15, -2838729);
    }

    private void drawSearchModeAction(class_332 context, int mouseX, int mouseY) {
        if (searchField == null) {
            return;
        }

        int x;
        int y;
        int w;
        int h = 20;
        // Narrow market panels move the switch below the search field
        boolean compact = midW < 310;
        if (compact) {
            x = midX + 10;
            y = topY + 32;
            // The switch takes the panel width minus 10 px margins on each side, but never less
            // than 40 px.
            w = Math.clamp(midW - 20, 40, Integer.MAX_VALUE);
        } else {
            w = 122;
            x = midX + midW - w - 10;
            y = topY + 8;
        }

        drawSearchModeSwitch(context, x, y, w, h, mouseX, mouseY);
    }

    private void drawSearchModeSwitch(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
        boolean hover = hovered(x, y, width, height, mouseX, mouseY);
        boolean requestsActive = searchMode == SearchMode.REQUESTS;
        int trackColor = hover ? -15198184 : -14540254;
        int topShade = hover ? -8326 : -11908532;
        int bottomShade = hover ? -10861290 : -13816523;
        int knobColor = hover ? -8326 : -2838729;
        // The knob covers half the switch, at least 20 px, and sits on the side of the active
        // mode.
        int knobWidth = Math.clamp(width / 2, 20, Integer.MAX_VALUE);
        int knobX = requestsActive ? x + width - knobWidth : x;

        drawSwitchPill(context, x, y, width, height, trackColor);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, topShade, bottomShade);
        // The knob is inset 2 px inside the track on every side.
        drawSwitchPill(context, knobX + 2, y + 2, knobWidth - 4, height - 4, knobColor);
        OpkontorTheme.draw3DBorder(context, knobX + 2, y + 2, knobWidth - 4, height - 4, -1996488705, -10861290);

        // Each label is centred where the knob would sit for that mode.
        int offersCenter = x + knobWidth / 2;
        int requestsCenter = x + width - knobWidth / 2;
        context.method_25300(field_22793, "Angebote", offersCenter, y + (height - 8) / 2, requestsActive ? -7434605 : -1);
        context.method_25300(field_22793, "Gesuche", requestsCenter, y + (height - 8) / 2, requestsActive ? -1 : -7434605);
        // The hit area is added on every draw, at whichever position the layout chose.
        actionButtons.add(new ActionHit(x, y, width, height, ActionType.SEARCH_MODE));
    }

    private void drawSwitchPill(class_332 context, int x, int y, int width, int height, int color) {
        // Nothing is drawn for a non-positive size.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Three overlapping fills give the pill its rounded corners
        context.method_25294(x + 2, y, x + width - 2, y + height, color);
        context.method_25294(x, y + 2, x + width, y + height - 2, color);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, color);
    }

    private void drawFooterCredits(class_332 context, int mouseX, int mouseY) {
        String leadIn = "Created by ";
        String creator = "Creator+ ExampleAuthor";
        String live = "    https://twitch.tv/examplestreamer";

        boolean twitchLive = sync.isTwitchLive();
        // The 14 px reserved for the live marker is the 6 px gap, the 5 px dot and the 3 px gap
        // before its text.
        int liveTextW = twitchLive ? 14 + field_22793.method_1727("jetzt live") : 0;

        int footerY = frameY + frameH - 13;
        int creditsWidth = field_22793.method_1727(leadIn) + field_22793.method_1727(creator) + field_22793.method_1727(live) + liveTextW;
        // The credits are right-aligned 10 px inside the frame.
        int startX = frameX + frameW - creditsWidth - 10;
        int versionX = frameX + 10;
        // The version text gets the space left of the credits but at least 40 px, even if that
        // overlaps them.
        int maxVersionWidth = Math.clamp(startX - versionX - 8, 40, Integer.MAX_VALUE);
        String versionText = trim("Version " + modVersion(), maxVersionWidth);
        context.method_25303(field_22793, versionText, versionX, footerY, -7434605);

        int x = startX;
        context.method_25303(field_22793, leadIn, x, footerY, -1);
        x += field_22793.method_1727(leadIn);
        context.method_25303(field_22793, creator, x, footerY, -65281);
        x += field_22793.method_1727(creator);

        // The link text starts after the leading spaces of the URL string
        int urlX = x + field_22793.method_1727("    ");
        // Only the trimmed URL is measured, so the underline and the click area cover the visible
        // link and not the padding.
        int urlW = field_22793.method_1727(live.trim());
        int urlH = 9;
        boolean hover = mouseX >= urlX && mouseX <= urlX + urlW
                && mouseY >= footerY && mouseY <= footerY + urlH;

        // The link bounds are recorded on every draw so the clickable area follows the current
        // layout.
        twitchLinkX = urlX;
        twitchLinkY = footerY;
        twitchLinkW = urlW;
        twitchLinkH = urlH;
        twitchLinkVisible = true;

        int linkColor = hover ? -2064129 : -5242625;
        // The string is drawn from x with its leading spaces, so the visible URL lands exactly at
        // urlX.
        context.method_25303(field_22793, live, x, footerY, linkColor);
        context.method_25294(urlX, footerY + urlH - 1, urlX + urlW, footerY + urlH, linkColor);

        if (twitchLive) {
            int dotX = urlX + urlW + 6;
            int dotY = footerY + (urlH - 5) / 2;
            // Two overlapping fills form a 5 by 5 dot with clipped corners.
            context.method_25294(dotX + 1, dotY, dotX + 5 - 1, dotY + 5, -43691);
            context.method_25294(dotX, dotY + 1, dotX + 5, dotY + 5 - 1, -43691);
            context.method_25303(field_22793, "jetzt live", dotX + 5 + 3, footerY, -43691);
        }
    }

    private String modVersion() {
        // If no mod container with this id is found, the version reads "unbekannt".
        return FabricLoader.getInstance().getModContainer("opkontor")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unbekannt");
    }

    private void drawFooterActionButtons(class_332 context, int mouseX, int mouseY) {
        // The footer row sits 45 px above the frame bottom, and the item line 16 px above that.
        int footerY = frameY + frameH - 45;
        FooterLayout layout = footerLayout();
        // The text fields are repositioned on every draw because the footer layout depends on the
        // frame size.
        if (listingPriceField != null) {
            listingPriceField.method_46421(layout.priceX());
            listingPriceField.method_46419(footerY);
            listingPriceField.method_25358(layout.priceW());
        }
        if (requestAmountField != null) {
            requestAmountField.method_46421(layout.amountX());
            requestAmountField.method_46419(footerY);
            requestAmountField.method_25358(layout.amountW());
        }
        boolean selectedItem = selectedDatabaseItem != null;
        String itemSourceLabel = selectedItem ? "DB-Auswahl: " : "Hand: ";
        int itemY = footerY - 16;
        int itemX = frameX + 11;
        // The item line may use the frame width minus its margins, at least 40 px.
        int maxItemWidth = Math.clamp(frameX + frameW - itemX - 20, 40, Integer.MAX_VALUE);
        List<ItemPayload.FormattedSegment> itemDisplayName = selectedItem
                ? itemNameSegments(selectedDatabaseItem)
                : mainHandItemNameSegments();
        class_2561 itemDisplayText = formattedSegmentsComponent(
                itemDisplayName,
                "",
                Math.clamp(maxItemWidth - field_22793.method_1727(itemSourceLabel), 12, Integer.MAX_VALUE)
        );
        context.method_25303(field_22793, itemSourceLabel, itemX, itemY, -7434605);
        context.method_27535(field_22793, itemDisplayText, itemX + field_22793.method_1727(itemSourceLabel), itemY, -1);
        drawActionButton(context, layout.handX(), footerY, layout.handW(), 20, "Aus Hand", ActionType.USE_HAND_ITEM, mouseX, mouseY);
        drawActionButton(context, layout.databaseX(), footerY, layout.databaseW(), 20, "Item-DB", ActionType.ITEM_DATABASE, mouseX, mouseY);
        drawActionButton(context, layout.unitX(), footerY, layout.unitW(), 20, requestAmountUnit.label, ActionType.AMOUNT_UNIT, mouseX, mouseY, true);
        context.method_25303(field_22793, "Preislimit: ", layout.priceLabelX(), footerY + 6, -7434605);
        drawActionButton(context, layout.calculatorX(), footerY, layout.calculatorW(), 20, "Rechner", ActionType.PRICE_CALCULATOR, mouseX, mouseY, priceCalculatorOpen);
        drawActionButton(context, layout.sellX(), footerY, layout.sellW(), 20, "Verkaufen", ActionType.SELL_FROM_HAND, mouseX, mouseY);
        drawActionButton(context, layout.requestX(), footerY, layout.requestW(), 20, "Ankaufen", ActionType.REQUEST_FROM_HAND, mouseX, mouseY);
    }

    private void drawPriceCalculator(class_332 context, int mouseX, int mouseY) {
        // The calculator's hit list is rebuilt on each draw and stays empty while the calculator
        // is closed.
        priceCalculatorButtons.clear();
        if (!priceCalculatorOpen) {
            // A zero-size box means the calculator occupies no area while closed.
            calculatorBoxW = 0;
            calculatorBoxH = 0;
            if (unitPriceField != null) {
                // While closed, the unit price field is hidden and inactive.
                unitPriceField.field_22764 = false;
                unitPriceField.field_22763 = false;
            }
            return;
        }
        FooterLayout layout = footerLayout();

        // The preview lines are built first because their widths decide the box width.
        Integer previewPieces = calculatorPieces();
        String quantityLine = "Menge: " + calculatorAmountText(previewPieces);
        String totalLine = "Gesamt: " + calculatorTotalText(previewPieces);

        int fieldW = 58;
        int applyW = field_22793.method_1727("Übernehmen") + 16;
        int pad = 8;
        int inputGap = 4;
        // The box is wide enough for the input row or for the longer of the two result lines.
        int textW = Math.max(fieldW + inputGap + applyW,
                Math.max(field_22793.method_1727(quantityLine),
                        field_22793.method_1727(totalLine)));
        calculatorBoxW = textW + pad * 2;
        int lineGap = 6;
        // Height is top padding, label, gap, 20 px input row, gap, two text lines and bottom
        // padding; with a 9 px font that is 6+9+4+20+6+9+2+9+6 = 71.
        calculatorBoxH = 6 + field_22793.field_2000 + inputGap + 20 + lineGap + field_22793.field_2000 + 2 + field_22793.field_2000 + 6;
        // The box starts 8 px left of the price field but is kept at least 6 px inside both frame
        // edges.
        calculatorBoxX = Math.clamp(layout.priceX() - 8, frameX + 6, frameX + frameW - calculatorBoxW - 6);
        // The box sits 6 px above the footer row and is never pushed above 4 px below the frame
        // top.
        calculatorBoxY = Math.max(frameY + 4, layout.footerY() - 6 - calculatorBoxH);

        context.method_25294(calculatorBoxX, calculatorBoxY, calculatorBoxX + calculatorBoxW, calculatorBoxY + calculatorBoxH, -14540254);
        OpkontorTheme.draw3DBorder(context, calculatorBoxX, calculatorBoxY, calculatorBoxW, calculatorBoxH, -2838729, -10861290);

        int inputX = calculatorBoxX + pad;
        int labelY = calculatorBoxY + 6;
        context.method_25303(field_22793, "Preis pro Stück", inputX, labelY, -2838729);
        int inputY = labelY + field_22793.field_2000 + inputGap;
        if (unitPriceField != null) {
            unitPriceField.method_46421(inputX);
            unitPriceField.method_46419(inputY);
            unitPriceField.method_25358(fieldW);
            unitPriceField.field_22764 = true;
            unitPriceField.field_22763 = true;
        }
        drawCalculatorButton(context, inputX + fieldW + inputGap, inputY, applyW, 20, "Übernehmen", ActionType.PRICE_CALCULATOR_APPLY, mouseX, mouseY);

        int lineY = inputY + 20 + lineGap;
        context.method_25303(field_22793, quantityLine, inputX, lineY, -7434605);
        lineY += field_22793.field_2000 + 2;
        context.method_25303(field_22793, totalLine, inputX, lineY, -2838729);
    }

    // Draws a regular action button but moves its hit area into the calculator's own list
    private void drawCalculatorButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY) {
        int beforeSize = actionButtons.size();
        drawActionButton(context, x, y, width, height, text, action, mouseX, mouseY);
        // Every hit area added since beforeSize is moved, so calculator buttons are tested only
        // through priceCalculatorButtons.
        while (actionButtons.size() > beforeSize) {
            priceCalculatorButtons.add(actionButtons.remove(actionButtons.size() - 1));
        }
    }

    private String calculatorAmountText(Integer pieces) {
        if (pieces == null) {
            return "-";
        }
        if (requestAmountUnit == AmountUnit.PIECES) {
            return pieces + " Stück";
        }
        // Other units show the typed amount next to its piece count, e.g. "2 Stacks (128 Stück)".
        return requestAmountField.method_1882().trim() + " " + requestAmountUnit.unitName + " (" + pieces + " Stück)";
    }

    private String calculatorTotalText(Integer pieces) {
        BigDecimal total = calculatorTotal(pieces);
        return total == null ? "-" : OpkontorFormat.amount(total);
    }

    private Integer calculatorPieces() {
        return requestedAmountOrNull();
    }

    private BigDecimal calculatorTotal(Integer pieces) {
        BigDecimal unitPrice = calculatorUnitPrice();
        if (pieces == null || unitPrice == null) {
            return null;
        }
        // The total is rounded half up to two decimals, e.g. 0.125 per piece times 3 pieces gives
        // 0.375, shown as 0.38.
        return unitPrice.multiply(BigDecimal.valueOf(pieces)).setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal calculatorUnitPrice() {
        // A comma is accepted as the decimal separator, so "1,5" parses as 1.5; a missing field
        // counts as blank input.
        String raw = unitPriceField == null ? "" : unitPriceField.method_1882().trim().replace(',', '.');
        if (raw.isBlank()) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(raw);
            // Zero and negative prices are treated like missing input, so the total and the apply
            // action both refuse them.
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void togglePriceCalculator() {
        if (priceCalculatorOpen) {
            closePriceCalculator();
            return;
        }

        priceCalculatorOpen = true;
        if (unitPriceField != null) {
            unitPriceField.field_22764 = true;
            unitPriceField.field_22763 = true;
            // The field receives focus on opening so typing goes straight into the unit price.
            method_25395(unitPriceField);
            unitPriceField.method_25365(true);
        }
    }

    private void closePriceCalculator() {
        priceCalculatorOpen = false;
        priceCalculatorButtons.clear();
        if (unitPriceField != null) {
            unitPriceField.method_25365(false);
            unitPriceField.field_22764 = false;
            unitPriceField.field_22763 = false;
            // Focus is cleared only when this field holds it, so another focused widget keeps its
            // focus.
            if (method_25399() == unitPriceField) {
                method_25395(null);
            }
        }
    }

    private void applyPriceCalculator() {
        if (listingPriceField == null) {
            return;
        }
        // The unit price is checked before the amount, so a bad price is reported first.
        if (calculatorUnitPrice() == null) {
            notifyError("Bitte einen gültigen positiven Stückpreis eingeben.");
            return;
        }
        int pieces;
        try {
            // An invalid amount surfaces as IllegalArgumentException, and its message is shown to
            // the user.
            pieces = readRequestedAmount();
        } catch (IllegalArgumentException exception) {
            notifyError(safeScreenMessage(exception));
            return;
        }
        // pieces is non-null here, so a null total can only come from the unit price.
        BigDecimal total = calculatorTotal(pieces);
        if (total == null) {
            notifyError("Der Preis konnte nicht berechnet werden.");
            return;
        }

        listingPriceField.method_1852(OpkontorFormat.amountNoGrouping(total));
        // The calculator closes only after the price limit has been written.
        closePriceCalculator();
        addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470(
                "Preislimit für " + pieces + " Stück übernommen: " + OpkontorFormat.amount(total)));
    }

    private void drawSettingsButton(class_332 context, int mouseX, int mouseY) {
        int size = 28;
        int x = frameX + frameW - size - 8;
        int y = frameY + 6;
        // Hover uses inclusive edges, matching ActionHit.contains.
        boolean hover = mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;

        context.method_25294(x, y, x + size, y + size, hover ? -15198184 : -14540254);
        OpkontorTheme.draw3DBorder(context, x, y, size, size,
                hover ? -8326 : -11908532,
                hover ? -10861290 : -13816523);
        // A 16 px item icon offset by 6 px is centred in the 28 px button, since (28 - 16) / 2 =
        // 6.
        context.method_51427(new class_1799(SETTINGS_ICON), x + 6, y + 6);
        if (hover) {
            hoverTooltip = class_2561.method_43470("Einstellungen");
        }
        actionButtons.add(new ActionHit(x, y, size, size, ActionType.SETTINGS));
    }

    private List<ItemPayload.FormattedSegment> mainHandItemNameSegments() {
        class_310 client = class_310.method_1551();
        // Without a player there is no hand to read, so a placeholder is shown.
        if (client.field_1724 == null) {
            return plainSegments("Kein Item", -7434605);
        }
        class_1799 stack = client.field_1724.method_6047();
        if (stack.method_7960()) {
            return plainSegments("Leere Hand", -7434605);
        }
        List<ItemPayload.FormattedSegment> segments = componentSegments(stack.method_7964());
        // If the display name yields no segments, the item's registry id is shown instead.
        if (!segments.isEmpty()) {
            return segments;
        }
        return plainSegments(class_7923.field_41178.method_10221(stack.method_7909()).toString(), -1);
    }

}
