package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_342;
import net.minecraft.class_5251;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

    private Mode mode = Mode.HOME;
    private ListingView selectedListing;
    private class_342 searchField;
    private SearchMode searchMode = SearchMode.OFFERS;

    /**
     * Returns the item's own segment list, not a copy, so callers must not change it. The
     * fallbacks are: formatted segments, then plain display name, then "Unbekannt".
     */
    private static List<ItemPayload.FormattedSegment> itemNameSegments(ItemPayload item) {
        if (item != null && item.displayNameSegments != null && !item.displayNameSegments.isEmpty()) return item.displayNameSegments;
        if (item != null && item.displayName != null && !item.displayName.isBlank()) return plainSegments(item.displayName, itemNameColor(item));
        return plainSegments("Unbekannt", -1);
    }

    /**
     * A null text becomes "" so a segment never carries null text.
     */
    private static List<ItemPayload.FormattedSegment> plainSegments(String text, int color) {
        List<ItemPayload.FormattedSegment> out = new ArrayList<>();
        ItemPayload.FormattedSegment segment = new ItemPayload.FormattedSegment();
        segment.text = text == null ? "" : text;
        segment.color = color;
        out.add(segment);
        return out;
    }

    /**
     * Makes a new segment object for each name segment, so editing the copy leaves the source's
     * segments untouched. Lore and enchantment entries are added to the copy's own lists.
     */
    private static ItemPayload copyItemPayload(ItemPayload source) {
        if (source == null) return null;
        ItemPayload copy = new ItemPayload();
        copy.itemId = source.itemId;
        copy.displayName = source.displayName;
        copy.displayNameColor = source.displayNameColor;
        copy.customModelData = source.customModelData;
        copy.rarity = source.rarity;
        copy.category = source.category;
        copy.count = source.count;
        copy.enchanted = source.enchanted;
        copy.blockItem = source.blockItem;
        copy.itemDbItem = source.itemDbItem;
        copy.maxStackSize = source.maxStackSize;
        copy.itemDbKey = source.itemDbKey;
        copy.lore.addAll(source.lore);
        copy.enchantments.addAll(source.enchantments);
        for (ItemPayload.FormattedSegment segment : source.displayNameSegments) {
            copy.displayNameSegments.add(copySegment(segment));
        }
        return copy;
    }

    private static ItemPayload.FormattedSegment copySegment(ItemPayload.FormattedSegment source) {
        ItemPayload.FormattedSegment copy = new ItemPayload.FormattedSegment();
        // A null source gives a default segment instead of null, so copied lists never hold null
        // entries.
        if (source == null) return copy;
        copy.text = source.text;
        copy.color = source.color;
        copy.bold = source.bold;
        copy.italic = source.italic;
        copy.underlined = source.underlined;
        copy.strikethrough = source.strikethrough;
        copy.obfuscated = source.obfuscated;
        return copy;
    }

    private static List<ItemPayload.FormattedSegment> componentSegments(class_2561 component) {
        List<ItemPayload.FormattedSegment> out = new ArrayList<>();
        if (component == null) return out;
        // The visitor returns Optional.empty() every time so the walk continues through all parts.
        // A non-empty return would stop it early.
        component.method_27658((style, string) -> {
            // Empty parts are dropped, so the result has no empty-text segments.
            if (string == null || string.isEmpty()) return Optional.empty();
            ItemPayload.FormattedSegment segment = new ItemPayload.FormattedSegment();
            segment.text = string;
            class_5251 color = style.method_10973();
            // Forces the top byte of the color to 0xFF. Segments whose style has no color keep the
            // segment's default color.
            if (color != null) segment.color = 0xFF000000 | color.method_27716();
            segment.bold = style.method_10984();
            segment.italic = style.method_10966();
            segment.underlined = style.method_10965();
            segment.strikethrough = style.method_10986();
            segment.obfuscated = style.method_10987();
            out.add(segment);
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    private static int rarityFallbackColor(String rarity) {
        String key = normalizeRarity(rarity);
        // Blank input and unknown names (the default branch) get the same color as KEINE.
        if (key.isBlank()) return -5592406;
        return switch (key) {
            case "KEINE" -> -5592406;
            case "SELTEN" -> -22016;
            case "LEGENDAR" -> -43691;
            case "UNBEZAHLBAR" -> -11141121;
            case "EPISCH" -> -5635926;
            case "JACKPOT", "MEGA JACKPOT" -> -5636096;
            default -> -5592406;
        };
    }

    /**
     * Folds umlauts and their two-letter spellings to one key. For example, "Legendär" and
     * "LEGENDAER" both become "LEGENDAR". Rarity names are always compared in this folded form.
     */
    private static String normalizeRarity(String rarity) {
        if (rarity == null) return "";
        String key = stripLegacyFormatting(rarity).trim().toUpperCase(Locale.ROOT);
        key = key.replace('Ä', 'A').replace('Ö', 'O').replace('Ü', 'U');
        // Runs after the umlaut replacement, so any AE, OE or UE in the key is shortened too, not
        // only spelled-out umlauts.
        return key.replace("AE", "A").replace("OE", "O").replace("UE", "U");
    }

    @Override
    public void onStateChanged() {
        // The selection is refreshed before rebuildInputs runs, so rebuilt inputs see the updated
        // listing.
        invalidateRenderCaches();
        refreshSelectedListing();
        rebuildInputs();
    }

    /**
     * Looks the listing up in the shown list first, then in the full synced state. If neither has
     * it, the old object is kept rather than cleared, so the detail view stays open on stale data.
     */
    private void refreshSelectedListing() {
        if (selectedListing == null) return;
        ListingView updated = findListing(currentListings(), selectedListing.blockId);
        if (updated == null) updated = findListing(sync.state().listings(), selectedListing.blockId);
        if (updated != null) selectedListing = updated;
    }

    /**
     * The first match by blockId wins. A null blockId never matches, and null entries are skipped.
     */
    private static ListingView findListing(List<ListingView> listings, String blockId) {
        if (blockId == null) return null;
        for (ListingView listing : listings) {
            if (listing != null && blockId.equals(listing.blockId)) return listing;
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private enum Mode { HOME, MY_SELL, MY_REQUESTS, MY_BIDS, CATEGORY }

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
        /**
         * The multiplier converts a count in this unit to pieces. For example, 3 Stacks = 3 × 64 =
         * 192 pieces, and 1 DK = 3456 = 54 × 64 pieces.
         */
        PIECES("Stück ⇄", "Stück", 1),
        STACKS("Stack ⇄", "Stacks", 64),
        DOUBLE_CHESTS("DK ⇄", "DK", 3456);

        final String label;
        final String unitName;
        final int multiplier;

        AmountUnit(String label, String unitName, int multiplier) {
            this.label = label;
            this.unitName = unitName;
            this.multiplier = multiplier;
        }

        /**
         * Cycles PIECES → STACKS → DOUBLE_CHESTS → PIECES.
         */
        AmountUnit next() {
            return switch (this) {
                case PIECES -> STACKS;
                case STACKS -> DOUBLE_CHESTS;
                case DOUBLE_CHESTS -> PIECES;
            };
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class CategoryHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final String category;

        CategoryHit(int x, int y, int w, int h, String category) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.category = category;
        }

        /**
         * Edges are inclusive, so two boxes sharing an edge both match a point on it. A box
         * clipped to zero height never matches.
         */
        boolean contains(double mx, double my) {
            return h > 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        /**
         * Trims the box to the visible band between top and bottom. For example, y=90, h=20
         * clipped to top=100 gives y=100, h=10. A box fully outside ends with h=0.
         */
        void clipTo(int top, int bottom) {
            int newTop = Math.max(y, top);
            int newBottom = Math.min(y + h, bottom);
            y = newTop;
            h = Math.max(0, newBottom - newTop);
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
    private record FooterLayout(
            int footerY,
            int handX,
            int handW,
            int databaseX,
            int databaseW,
            int amountX,
            int amountW,
            int unitX,
            int unitW,
            int priceLabelX,
            int priceX,
            int priceW,
            int calculatorX,
            int calculatorW,
            int sellX,
            int sellW,
            int requestX,
            int requestW
    ) {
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
         * This box is never clipped, so unlike the other hit boxes there is no zero-height check.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ListingHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final ListingView listing;

        ListingHit(int x, int y, int w, int h, ListingView listing) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.listing = listing;
        }

        boolean contains(double mx, double my) {
            return h > 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        void clipTo(int top, int bottom) {
            int newTop = Math.max(y, top);
            int newBottom = Math.min(y + h, bottom);
            y = newTop;
            h = Math.max(0, newBottom - newTop);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class NoteHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final String title;
        final String text;

        NoteHit(int x, int y, int w, int h, String title, String text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.title = title;
            this.text = text;
        }

        boolean contains(double mouseX, double mouseY) {
            return h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        void clipTo(int top, int bottom) {
            int newTop = Math.max(y, top);
            int newBottom = Math.min(y + h, bottom);
            y = newTop;
            h = Math.max(0, newBottom - newTop);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PendingRatingHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final PendingRating rating;

        PendingRatingHit(int x, int y, int w, int h, PendingRating rating) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rating = rating;
        }

        boolean contains(double mouseX, double mouseY) {
            return h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        void clipTo(int top, int bottom) {
            int newTop = Math.max(y, top);
            int newBottom = Math.min(y + h, bottom);
            y = newTop;
            h = Math.max(0, newBottom - newTop);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RowHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final ListingView listing;
        final Mode mode;
        final BidOffer bid;

        /**
         * Exactly one of mode and bid is set; the other is always null.
         */
        RowHit(int x, int y, int w, int h, ListingView listing, Mode mode) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.listing = listing;
            this.mode = mode;
            this.bid = null;
        }

        RowHit(int x, int y, int w, int h, ListingView listing, BidOffer bid) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.listing = listing;
            this.mode = null;
            this.bid = bid;
        }

        boolean contains(double mx, double my) {
            return h > 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        void clipTo(int top, int bottom) {
            int newTop = Math.max(y, top);
            int newBottom = Math.min(y + h, bottom);
            y = newTop;
            h = Math.max(0, newBottom - newTop);
        }
    }

    private void notifyError(String message) {
        addScreenNotice(OpkontorSyncManager.NoticeType.ERROR, class_2561.method_43470(message == null ? "Unbekannter Fehler." : message));
    }

    private String safeScreenMessage(Exception exception) {
        if (exception == null) return "Unbekannter Fehler.";
        String message = exception.getMessage();
        // Without a usable message the exception's simple class name is shown, so the notice is
        // never blank.
        if (message == null || message.isBlank()) return exception.getClass().getSimpleName();
        return message;
    }

    private boolean isRequest(ListingView listing) {
        return listing != null && listing.listingType != null && listing.listingType.equalsIgnoreCase("REQUEST");
    }

    private boolean hasSearchQuery() {
        // Input that is only whitespace does not count as a query.
        return searchField != null && !searchField.method_1882().trim().isEmpty();
    }

    /**
     * Null, blank or unrecognised listing types count as OFFER here. isRequest, by contrast, only
     * accepts an explicit "REQUEST" in any case.
     */
    private boolean matchesSearchMode(ListingView listing) {
        if (listing == null) return false;
        String type = listing.listingType;
        if (type == null || type.isBlank()) type = "OFFER";
        type = type.toUpperCase(Locale.ROOT);
        if (!"OFFER".equals(type) && !"REQUEST".equals(type)) type = "OFFER";
        if (searchMode == SearchMode.OFFERS) return "OFFER".equals(type);
        return "REQUEST".equals(type);
    }

    private boolean matchesItemSearch(ListingView listing, String query) {
        if (listing == null || listing.item == null) return false;
        ItemPayload item = listing.item;
        if (containsIgnoreCase(item.displayName, query)) return true;
        if (containsIgnoreCase(item.itemId, query)) return true;
        if (containsIgnoreCase(item.category, query)) return true;
        if (containsIgnoreCase(item.rarity, query)) return true;
        if (item.enchantments != null) {
            for (String line : item.enchantments) if (containsIgnoreCase(line, query)) return true;
        }
        if (item.lore != null) {
            for (String line : item.lore) {
                // Lore lines that ItemCapture.isRarityLine accepts are skipped. Rarity is matched
                // through item.rarity above instead.
                if (ItemCapture.isRarityLine(line)) continue;
                if (containsIgnoreCase(line, query)) return true;
            }
        }
        return false;
    }

    /**
     * Only the value is lowercased (with Locale.ROOT). The query must already be lowercase, or
     * mixed-case queries will never match.
     */
    private boolean containsIgnoreCase(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    private int withAlpha(int argb, int alpha) {
        return OpkontorTheme.withAlpha(argb, alpha);
    }

}
