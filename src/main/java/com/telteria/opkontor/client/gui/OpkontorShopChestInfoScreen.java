/*
 * Shows advice on using a shop chest for a trade listing. A list of sections is built once in the
 * constructor, and the wording depends on whether the listing is a request, the player's own
 * offer, or someone else's offer. contentHeight and drawBody walk the same list with the same
 * Section.height, so the measured size matches what is drawn. When a sign board section is
 * present, the board shows four lines derived from the listing: an empty line, the item count, "B"
 * plus the price, and "?". The footer button copies all four lines, and a click on a single line
 * copies just that line, using the sign position that drawBody stored.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class OpkontorShopChestInfoScreen extends OpkontorDialogScreen {
    private static final String ID_CLOSE = "close";
    private static final String ID_COPY_SIGN = "copy-sign";

    /** Line height of the text on the sign. */
    private static final int SIGN_LINE_HEIGHT = 12;
    private static final int SIGN_HEIGHT = 74;

    /** Width of the sign board. */
    private static final int SIGN_WIDTH = 150;

    private final ListingView listing;
    /**
     * Filled once by buildSections and never changed afterwards, since the listing is final.
     */
    private final List<Section> sections = new ArrayList<>();

    /** Where the sign was drawn last frame - read by single-line click copies. */
    private int signX = -1;
    /**
     * Both stay -1 until the sign has been drawn, so clicks arriving before the first frame are
     * ignored.
     */
    private int signY = -1;

    public OpkontorShopChestInfoScreen(class_437 parent, ListingView listing) {
        super(parent, "OPKONTOR Shop-Kiste");
        this.listing = listing;
        // Needs listing to be assigned first, because every branch reads it.
        buildSections();
    }

    private void buildSections() {
        // A null listing fails the first two checks and gets the general buyer advice in the else
        // branch.
        if (isRequest()) {
            sections.add(Section.text("Zur Sicherheit empfehle ich eine Shop-Kiste zu benutzen.",
                    0xFFFFFFFF));
        } else if (listing != null && listing.mine) {
            sections.add(Section.text("Zur Sicherheit empfehle ich eine Shop-Kiste zu benutzen!",
                    0xFFFFFFFF));
            // The sign instructions appear only for the player's own listing with an item count
            // below 64. A missing item, or a count of 64 or more, leaves just the opening
            // sentence.
            if (isPiecesAmount()) {
                sections.add(Section.gap(8));
                sections.add(Section.text("Hierfür einfach eine Kiste aufstellen und ein Schild daran "
                                + "platzieren mit folgendem Inhalt:",
                        0xFFFFFFFF));
                sections.add(Section.gap(8));
                sections.add(Section.signBoard());
                sections.add(Section.text("Klick auf eine Schildzeile legt sie einzeln in die Zwischenablage - "
                                + "im Schild selbst lässt sich nur zeilenweise einfügen.",
                        OpkontorTheme.COLOR_GOLD));
                sections.add(Section.gap(6));
                sections.add(Section.text("Nun musst du den Gegenstand in die Hand nehmen, rechtsklick auf das "
                                + "Schild machen und aus dem ? wird eine Item-ID, nun legst du den Gegenstand "
                                + "in die Kiste und der Käufer kann darüber kaufen.",
                        OpkontorTheme.COLOR_TEXT_MUTED));
            }
        } else {
            sections.add(Section.text("Zur Sicherheit empfehle ich eine Shop-Kiste zu benutzen. "
                            + "Achte darauf, dass auf dem Preisschild der ausgehandelte Preis steht und prüfe "
                            + "den Inhalt der Kiste vor dem Kauf durch sneaken und linksklick auf das Preisschild.",
                    0xFFFFFFFF));
        }

        // The closing advice about recording the handover is added in every branch.
        sections.add(Section.gap(8));
        sections.add(Section.text("Solltest du keine Shopkiste nutzen, empfehle ich von der Übergabe einen "
                        + "Clip zu erstellen (zBsp mit medal.tv).",
                0xFFFFFFFF));
    }

    @Override
    protected int preferredPanelWidth() {
        return 520;
    }

    @Override
    protected int minPanelWidth() {
        return 210;
    }

    @Override
    protected int contentHeight(int textWidth) {
        int height = 0;
        for (Section section : sections) {
            height += section.height(this, textWidth);
        }
        // The 8 extra pixels leave a bottom margin under the last section.
        return height + 8;
    }

    @Override
    protected void drawBody(class_332 context, int x, int y, int textWidth, int mouseX, int mouseY) {
        for (Section section : sections) {
            if (section.sign) {
                // Centers the board in the text column, e.g. textWidth 400 gives an offset of (400
                // - 150) / 2 = 125. The max(0, ...) keeps the board at x when the column is
                // narrower than the sign.
                signX = x + Math.max(0, (textWidth - SIGN_WIDTH) / 2);
                signY = y;
                drawOakSign(context, signX, signY);
            } else if (section.text != null) {
                drawWrapped(context, section.text, x, y, textWidth, section.color);
            }
            // Advances by the same height contentHeight used, so drawing and measurement stay in
            // step.
            y += section.height(this, textWidth);
        }
    }

    @Override
    protected void drawFooter(class_332 context, int mouseX, int mouseY) {
        int width = 98;
        int closeX = panelLeft() + panelWidth() - PADDING - width;

        if (showsSign()) {
            // The copy button is capped at 170 pixels. It is left out entirely when fewer than 90
            // pixels remain between the left padding and the close button, after an 8-pixel gap.
            int copyWidth = Math.min(170, closeX - (panelLeft() + PADDING) - 8);
            if (copyWidth >= 90) {
                drawButton(context, panelLeft() + PADDING, footerY(), copyWidth, 20,
                        "Schildtext kopieren", ID_COPY_SIGN, mouseX, mouseY);
            }
        }
        drawButton(context, closeX, footerY(), width, 20, "Verstanden", ID_CLOSE, mouseX, mouseY);
    }

    @Override
    protected void onButton(String id) {
        if (ID_COPY_SIGN.equals(id)) {
            // Lines are joined with the platform line separator, and the empty first line is kept.
            copyToClipboard(String.join(System.lineSeparator(), signLines()),
                    "Schildtext in der Zwischenablage - im Schild zeilenweise einfügen.");
            return;
        }
        // Every other id, including ID_CLOSE, closes the dialog.
        back();
    }

    /**
     * Clicking a sign line (all but the empty first one) copies just that line.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // signX >= 0 means the sign has been drawn at least once and its position is known.
        if (showsSign() && signX >= 0) {
            // The click is passed through toVirtual before being compared with signX/signY, which
            // hold the coordinates drawBody drew in.
            class_11909 virtual = toVirtual(click);
            List<String> lines = signLines();
            // Starts at 1 to skip the empty first line.
            for (int line = 1; line < lines.size(); line++) {
                int top = signY + 6 + line * SIGN_LINE_HEIGHT;
                boolean inside = virtual.comp_4798() >= signX
                        && virtual.comp_4798() <= signX + SIGN_WIDTH
                        && virtual.comp_4799() >= top
                        && virtual.comp_4799() <= top + SIGN_LINE_HEIGHT;
                if (inside) {
                    copyToClipboard(lines.get(line), "Zeile kopiert: " + lines.get(line));
                    return true;
                }
            }
        }
        // Clicks outside the sign lines fall through to the normal dialog handling, including the
        // footer buttons.
        return super.method_25402(click, doubled);
    }

    private void copyToClipboard(String text, String message) {
        // Writes the text to the system clipboard, then confirms with a success notice.
        field_22787.field_1774.method_1455(text);
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.SUCCESS, message);
    }

    private List<String> signLines() {
        List<String> lines = new ArrayList<>();
        lines.add("");
        // The count falls back to 1 when there is no listing or no item.
        lines.add(String.valueOf(listing != null && listing.item != null ? listing.item.count : 1));
        lines.add("B " + priceText());
        lines.add("?");
        return lines;
    }

    private boolean showsSign() {
        for (Section section : sections) {
            if (section.sign) {
                return true;
            }
        }
        return false;
    }

    private void drawOakSign(class_332 context, int x, int y) {
        // The board is 58 pixels tall, and the post adds 16 below it, giving 74 = SIGN_HEIGHT.
        int signH = 58;
        // Oak planks board with a plain post.
        context.method_25294(x, y, x + SIGN_WIDTH, y + signH, 0xFFD6A35C);
        // A lighter panel inset 5 pixels on each side forms the face of the board.
        context.method_25294(x + 5, y + 5, x + SIGN_WIDTH - 5, y + signH - 5, 0xFFE1B66F);
        OpkontorTheme.draw3DBorder(context, x, y, SIGN_WIDTH, signH,
                0xFFFFD68A, 0xFF6F471F);
        // The post is 6 pixels wide, centered under the board.
        context.method_25294(x + SIGN_WIDTH / 2 - 3, y + signH,
                x + SIGN_WIDTH / 2 + 3, y + signH + 16, 0xFF8B5A2B);

        List<String> lines = signLines();
        // Line 1 stays empty; show a hint in its place.
        drawCenteredNoShadow(context, "Diese Zeile leer lassen",
                x + SIGN_WIDTH / 2, y + 8, 0xFF3C2412);
        // Each line is drawn at y + 8 + line * 12, which is the spacing the click bands in
        // method_25402 follow.
        for (int line = 1; line < lines.size(); line++) {
            drawCenteredNoShadow(context, lines.get(line),
                    x + SIGN_WIDTH / 2, y + 8 + line * SIGN_LINE_HEIGHT, 0xFF3C2412);
        }
    }

    private void drawCenteredNoShadow(class_332 context, String text, int centerX, int y, int color) {
        // The false argument draws without a text shadow. Subtracting half the text width centers
        // the text on centerX.
        context.method_51433(field_22793, text,
                centerX - field_22793.method_1727(text) / 2, y, color, false);
    }

    private boolean isRequest() {
        // The listing type is compared case-insensitively.
        return listing != null && "REQUEST".equalsIgnoreCase(listing.listingType);
    }

    private boolean isPiecesAmount() {
        return listing != null && listing.item != null && listing.item.count < 64;
    }

    private String priceText() {
        // The agreed amount of the trade (as in the handover) takes precedence over priceLimit.
        // "-" is used when neither exists.
        BigDecimal accepted = acceptedPrice();
        if (accepted != null) {
            return OpkontorFormat.amountNoGrouping(accepted);
        }
        return listing != null && listing.priceLimit != null
                ? OpkontorFormat.amountNoGrouping(listing.priceLimit)
                : "-";
    }

    private BigDecimal acceptedPrice() {
        // With no accepted bid id there is no accepted price, even if a handover amount is
        // present.
        if (listing == null || listing.acceptedBidBlockId == null) {
            return null;
        }
        // A handover amount takes precedence over any matching bid amount.
        if (listing.handover != null && listing.handover.agreedAmount != null) {
            return listing.handover.agreedAmount;
        }
        // Otherwise the first bid with a non-null amount whose bidBlockId matches wins. Null bids are
        // skipped.
        for (BidOffer bid : listing.bids) {
            // equals is called on acceptedBidBlockId, which is known to be non-null here, so a bid
            // with a null bidBlockId simply does not match.
            if (bid != null && bid.amount != null && listing.acceptedBidBlockId.equals(bid.bidBlockId)) {
                return bid.amount;
            }
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private record Section(String text, int color, int gap, boolean sign) {
        static Section text(String text, int color) {
            return new Section(text, color, 0, false);
        }

        static Section gap(int height) {
            return new Section(null, 0, height, false);
        }

        static Section signBoard() {
            return new Section(null, 0, 8, true);
        }

        int height(OpkontorShopChestInfoScreen screen, int textWidth) {
            if (sign) {
                // The sign takes 74 + 8 = 82 pixels.
                return SIGN_HEIGHT + gap;
            }
            if (text == null) {
                return gap;
            }
            // Text sections ignore gap; their height is only the wrapped text height.
            return screen.wrappedHeight(text, textWidth);
        }
    }
}
