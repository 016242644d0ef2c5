package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.game.OpkontorTabList;
import com.telteria.opkontor.client.item.ItemRestrictions;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    private ListingView selectedListing;
    /**
     * Keys compare the payload by identity plus suffix and width, so one item trimmed to several
     * widths is cached once per width.
     */
    private final Map<NameKey, class_2561> trimmedNameCache = new HashMap<>();
    /**
     * Keyed by payload object identity, so two payloads with equal content get separate entries.
     * Like the other caches, it is emptied completely once it holds 256 entries.
     */
    private final Map<ItemPayload, OriginalityVerdict> originalityCache = new IdentityHashMap<>();
    private final Map<ItemPayload, List<RestrictionRow>> restrictionsCache = new IdentityHashMap<>();


    /**
     * Checks run in priority order: disputed, then complete, then a non-empty route, then the
     * default colour.
     */
    private int handoverStatusColor(ListingView listing) {
        HandoverView handover = listing == null ? null : listing.handover;
        if (handover != null && handover.disputed) return 0xFFFFAAAA;
        if (handover != null && handover.complete) return 0xFF55FF55;
        if (handover != null && !route(handover).isEmpty()) return handover != null && handover.complete ? 0xFF55FF55 : 0xFFFFFFAA;
        return 0xFFFFAA00;
    }

    private void removeBidFromSelectedListing(String listingBlockId, String bidBlockId) {
        if (selectedListing == null || listingBlockId == null || bidBlockId == null) return;
        if (!listingBlockId.equals(selectedListing.blockId)) return;
        // Only the selected listing is touched, and only when its block id matches. hasMyBid is
        // recomputed from the bids that remain.
        boolean removed = selectedListing.bids.removeIf(offer -> bidBlockId.equals(offer.bidBlockId));
        // Nothing is invalidated or rebuilt when no bid matched.
        if (!removed) return;
        selectedListing.hasMyBid = selectedListing.bids.stream().anyMatch(offer -> offer.mine);
        invalidateRenderCaches();
        rebuildInputs();
    }

    private void markBidRejectedInSelectedListing(String listingBlockId, String bidBlockId) {
        if (selectedListing == null || listingBlockId == null || bidBlockId == null) return;
        if (!listingBlockId.equals(selectedListing.blockId)) return;
        boolean changed = false;
        for (BidOffer offer : selectedListing.bids) {
            // Rejected bids stay in the list. A bid already rejected does not count as a change,
            // so repeated calls cause no rebuild.
            if (bidBlockId.equals(offer.bidBlockId) && !offer.rejected) {
                offer.rejected = true;
                changed = true;
            }
        }
        if (!changed) return;
        invalidateRenderCaches();
        rebuildInputs();
    }

    private String acceptedTradeMessage(ListingView listing) {
        return "Zuschlag wurde erteilt.\nGegenpartei: " + tradeCounterpartyName(listing);
    }

    private String tradeCounterpartyName(ListingView listing) {
        // The counterparty is known only when this client is the seller or holds the accepted bid.
        // A blank name falls back to the role word.
        if (listing == null || (!listing.mine && !listing.acceptedBidMine)) return "Unbekannt";
        boolean seller = isSellerOf(listing);
        String name = seller ? listing.buyerName : listing.sellerName;
        if (name != null && !name.isBlank()) return name;
        return seller ? "Käufer" : "Verkäufer";
    }

    private String trim(String text, int maxWidth) {
        if (text == null) return "";
        if (field_22793.method_1727(text) <= maxWidth) return text;
        String value = text;
        // Drops one character at a time until text plus "..." fits. It stops at 3 characters, so
        // very narrow widths can still overflow.
        while (value.length() > 3 && field_22793.method_1727(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    private static String label(String value) {
        if (value == null) return "";
        // Matching is case-insensitive with Locale.ROOT. Unknown values are returned unchanged.
        switch (value.toUpperCase(Locale.ROOT)) {
            case "HOME" -> { return "Start"; }
            case "WAFFEN" -> { return "Waffen"; }
            case "RUESTUNG" -> { return "Rüstungen"; }
            case "WERKZEUGE" -> { return "Werkzeuge"; }
            case "BLOECKE" -> { return "Blöcke"; }
            case "SPAWNER" -> { return "Spawner & Eggs"; }
            case "NAHRUNG" -> { return "Nahrung"; }
            case "TRAENKE" -> { return "Tränke"; }
            case "BUECHER" -> { return "Bücher"; }
            case "RESSOURCEN" -> { return "Ressourcen"; }
            case "SAMMELKARTEN" -> { return "Sammelkarten"; }
            case "SKINS" -> { return "Skins"; }
            case "FAHRZEUGE" -> { return "Fahrzeuge"; }
            case "DEKO" -> { return "Deko"; }
            case "UNSORTIERT" -> { return "Unsortiert"; }
            case "KEINE" -> { return "Keine"; }
            case "SELTEN" -> { return "Selten"; }
            case "LEGENDÄR", "LEGENDAER" -> { return "Legendär"; }
            case "UNBEZAHLBAR" -> { return "Unbezahlbar"; }
            case "EPISCH" -> { return "Episch"; }
            case "JACKPOT" -> { return "Jackpot"; }
            case "MEGA JACKPOT" -> { return "Mega Jackpot"; }
            default -> { return value; }
        }
    }

    private static int rarityColor(ItemPayload item) {
        Integer loreColor = rarityColorFromLore(item);
        return loreColor != null ? loreColor.intValue() : rarityFallbackColor(rarityValue(item));
    }

    private static String rarityLabel(ItemPayload item) {
        String rarity = rarityValue(item);
        return rarity.isBlank() ? "-" : label(rarity);
    }

    private static String rarityValue(ItemPayload item) {
        if (item == null) return "";
        // An explicit rarity field takes precedence over lore, with § codes removed and leading
        // separators stripped.
        if (item.rarity != null && !item.rarity.isBlank()) return stripLeadingRarityMarker(stripLegacyFormatting(item.rarity).trim());
        String loreRarity = rarityTextFromLore(item);
        return loreRarity == null ? "" : stripLeadingRarityMarker(loreRarity.trim());
    }

    private static String stripLeadingRarityMarker(String value) {
        return stripLeadingRaritySeparators(value);
    }

    private static Integer rarityColorFromLore(ItemPayload item) {
        if (item == null || item.lore == null) return null;

        for (String raw : item.lore) {
            Integer color = colorAfterAnyRarityLabel(raw);
            if (color != null) return color;
        }

        return null;
    }

    private static String rarityTextFromLore(ItemPayload item) {
        if (item == null || item.lore == null) return null;
        for (String raw : item.lore) {
            String rarity = textAfterAnyRarityLabel(raw);
            if (rarity != null && !rarity.isBlank()) return rarity;
        }
        return null;
    }

    private static Integer colorAfterAnyRarityLabel(String formattedLine) {
        for (String label : rarityLabels()) {
            Integer color = colorAfterLabel(formattedLine, label);
            if (color != null) return color;
        }
        return null;
    }

    private static String textAfterAnyRarityLabel(String formattedLine) {
        String plain = stripLegacyFormatting(formattedLine);
        String lower = plain.toLowerCase(Locale.ROOT);
        for (String label : rarityLabels()) {
            int index = lower.indexOf(label.toLowerCase(Locale.ROOT));
            if (index >= 0) return stripLeadingRaritySeparators(plain.substring(index + label.length()));
        }
        return null;
    }

    /**
     * The first matching label wins, so each colon form is listed before its bare form.
     */
    private static List<String> rarityLabels() {
        return List.of("Seltenheit:", "Seltenheit", "Rarität:", "Rarität", "Rarity:", "Rarity");
    }

    /**
     * Walks the formatted line and tracks the colour set by § codes. It returns the colour active
     * at the first visible character after the label that is neither whitespace nor a separator.
     * For "§7Seltenheit: §6Episch" it returns the colour of the code before "Episch", with the
     * alpha byte forced to 0xFF. It returns null if the label is absent or nothing follows it.
     */
    private static Integer colorAfterLabel(String formattedLine, String label) {
        if (formattedLine == null || label == null) return null;

        String lowerLabel = label.toLowerCase(Locale.ROOT);
        int plainIndex = 0;
        int markerEnd = -1;
        Integer activeColor = null;

        for (int i = 0; i < formattedLine.length(); i++) {
            char c = formattedLine.charAt(i);
            // A lone § at the very end has no code after it and is treated as visible text.
            if (c == '§' && i + 1 < formattedLine.length()) {
                i++;
                class_124 formatting = class_124.method_544(formattedLine.charAt(i));
                // Only a reset or a code carrying a colour value changes activeColor. Any other
                // code leaves the current colour in place.
                if (formatting == class_124.field_1070) activeColor = null;
                else if (formatting != null && formatting.method_543() && formatting.method_532() != null) activeColor = 0xFF000000 | formatting.method_532();
                continue;
            }

            // The label is matched case-insensitively against the visible text seen so far. The
            // first occurrence fixes markerEnd as a plain-text index.
            if (markerEnd < 0) {
                String visibleSoFar = plainTextPrefix(formattedLine, i + 1).toLowerCase(Locale.ROOT);
                int markerStart = visibleSoFar.indexOf(lowerLabel);
                if (markerStart >= 0) markerEnd = markerStart + lowerLabel.length();
            }

            // plainIndex counts visible characters only, so it is on the same scale as markerEnd.
            if (markerEnd >= 0 && plainIndex >= markerEnd) {
                if (!Character.isWhitespace(c) && !isRaritySeparator(c)) return activeColor;
            }

            plainIndex++;
        }

        return null;
    }

    /**
     * Strips leading whitespace and separator characters, e.g. " : » Episch" becomes "Episch".
     * Null becomes "".
     */
    private static String stripLeadingRaritySeparators(String text) {
        if (text == null) return "";
        int index = 0;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (!Character.isWhitespace(c) && !isRaritySeparator(c)) break;
            index++;
        }
        return text.substring(index).trim();
    }

    private static boolean isRaritySeparator(char c) {
        return c == ':' || c == '-' || c == '>' || c == '»' || c == '›';
    }

    private static String plainTextPrefix(String formattedLine, int endIndex) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < endIndex && i < formattedLine.length(); i++) {
            char c = formattedLine.charAt(i);
            if (c == '§' && i + 1 < formattedLine.length()) {
                i++;
                continue;
            }
            plain.append(c);
        }
        return plain.toString();
    }

    private static String stripLegacyFormatting(String formattedLine) {
        if (formattedLine == null) return "";
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < formattedLine.length(); i++) {
            char c = formattedLine.charAt(i);
            if (c == '§' && i + 1 < formattedLine.length()) {
                i++;
                continue;
            }
            plain.append(c);
        }
        return plain.toString();
    }

    private static int itemNameColor(ItemPayload item) {
        // A stored colour of 0 is treated as unset and falls back to opaque white.
        return item != null && item.displayNameColor != 0 ? item.displayNameColor : 0xFFFFFFFF;
    }

    private int drawWrappedComponent(class_332 context, class_2561 text, int x, int y, int maxWidth, int color, int lineHeight) {
        // Width is clamped to at least 1 so a zero or negative width still wraps.
        List<class_5481> lines = field_22793.method_1728(text, Math.max(1, maxWidth));
        int currentY = y;
        for (class_5481 line : lines) {
            context.method_35720(field_22793, line, x, currentY, color);
            currentY += lineHeight;
        }
        // Returns at least 1 even when nothing was drawn, so callers always advance by one line.
        return Math.max(1, lines.size());
    }

    private int wrappedLineCount(class_2561 text, int maxWidth) {
        return Math.max(1, field_22793.method_1728(text, Math.max(1, maxWidth)).size());
    }

    private class_2561 fullItemName(ItemPayload item) {
        return cachedItemName(item, "", 0);
    }

    private int headerBlockHeight(ItemPayload item, int nameWidth) {
        int nameLines = wrappedLineCount(fullItemName(item), nameWidth);
        // One name line gives 3 + 12 + 12 + 7 = 34, the minimum. Two lines give 46.
        return Math.max(34, 3 + nameLines * 12 + 12 + 7);
    }

    private int loreLineCount(List<String> loreLines, List<List<ItemPayload.FormattedSegment>> richLore, int index, int maxWidth) {
        // Rich lore is used only when both lists are parallel (same size) and this entry has
        // segments. Otherwise the plain line is wrapped. index must be valid for loreLines.
        boolean useRich = richLore.size() == loreLines.size() && !richLore.get(index).isEmpty();
        class_2561 line = useRich ? formattedSegmentsComponent(richLore.get(index), "", 0) : class_2561.method_43470(loreLines.get(index));
        return wrappedLineCount(line, maxWidth);
    }

    private void drawFormattedItemName(class_332 context, ItemPayload item, String suffix, int x, int y, int maxWidth) {
        context.method_27535(field_22793, cachedItemName(item, suffix, maxWidth), x, y, 0xFFFFFFFF);
    }

    private class_2561 cachedItemName(ItemPayload item, String suffix, int maxWidth) {
        NameKey key = new NameKey(item, suffix, maxWidth);
        class_2561 cached = trimmedNameCache.get(key);
        if (cached == null) {
            // The whole map is dropped instead of evicting single entries. This keeps memory
            // bounded, and later lookups simply rebuild.
            if (trimmedNameCache.size() >= 256) trimmedNameCache.clear();
            cached = formattedSegmentsComponent(itemNameSegments(item), suffix, maxWidth);
            trimmedNameCache.put(key, cached);
        }
        return cached;
    }

    @Environment(EnvType.CLIENT)
    private record RestrictionRow(String label, String value, int color, String note) {
    }

    /**
     * A null suffix is normalised to "" so equals and hashCode never see null.
     */
    @Environment(EnvType.CLIENT)
    private static final class NameKey {
        private final ItemPayload item;
        private final String suffix;
        private final int maxWidth;

        NameKey(ItemPayload item, String suffix, int maxWidth) {
            this.item = item;
            this.suffix = suffix == null ? "" : suffix;
            this.maxWidth = maxWidth;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof NameKey key
                    && item == key.item
                    && maxWidth == key.maxWidth
                    && suffix.equals(key.suffix);
        }

        @Override
        public int hashCode() {
            // The identity hash matches the == comparison of the item in equals.
            int result = System.identityHashCode(item);
            result = 31 * result + suffix.hashCode();
            return 31 * result + maxWidth;
        }
    }

    private OriginalityVerdict originality(ItemPayload item) {
        if (item == null) return OriginalityVerdict.UNKNOWN;

        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        if (!database.hasEntries()) return OriginalityVerdict.UNKNOWN;

        // Looked up only after the database reports entries. An empty database returns UNKNOWN
        // uncached, so real verdicts are computed once entries exist.
        OriginalityVerdict cached = originalityCache.get(item);
        if (cached == null) {
            if (originalityCache.size() >= 256) originalityCache.clear();
            cached = database.checkOriginality(item);
            originalityCache.put(item, cached);
        }
        return cached;
    }

    private List<RestrictionRow> restrictionRows(ItemPayload item) {
        if (item == null) return List.of();
        List<RestrictionRow> cached = restrictionsCache.get(item);
        if (cached == null) {
            if (restrictionsCache.size() >= 256) restrictionsCache.clear();
            cached = buildRestrictionRows(item);
            restrictionsCache.put(item, cached);
        }
        return cached;
    }

    private List<RestrictionRow> buildRestrictionRows(ItemPayload item) {
        ItemRestrictions.Notes listed = ItemRestrictions.of(item.lore);

        // A use counter in the listing itself wins; otherwise the catalog entry's maximum is shown.
        ItemDbEntry entry = catalogEntry(item);
        ItemRestrictions.Notes catalog = entry == null
                ? ItemRestrictions.NONE
                : ItemRestrictions.of(entry.displayLore());

        boolean repairBlocked = listed.repairBlocked() || catalog.repairBlocked();
        // Both sources are OR-ed for the repair block, while the use maximum comes from one source
        // only.
        long max = listed.limitedUses() ? listed.usesMax() : catalog.usesMax();

        // Items with neither restriction yield an empty list, which is also cached.
        if (!repairBlocked && max <= 0L) return List.of();

        List<RestrictionRow> rows = new ArrayList<>(2);
        if (max > 0L) {
            String maxText = zaehler(max);
            if (!listed.limitedUses()) {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "begrenzt – " + maxText + " Nutzungen, Stand unbekannt",
                        0xFFFF8844,
                        "Dieser Eintrag nennt keinen eigenen Zählerstand. Gezeigt wird deshalb "
                                + "der Katalog-Eintrag, und der führt jedes Item unbenutzt – "
                                + "wie viel verbraucht ist, weiß hier niemand. Als zugesagt "
                                + "gilt damit „unbenutzt\": Kommt bei der Übergabe ein Item mit "
                                + "fortgeschrittenem Zähler an, warnt OPKONTOR dich beim "
                                + "Wareneingang."));
            } else if (listed.usedUp()) {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "aufgebraucht – alle " + maxText + " Nutzungen verbraucht",
                        0xFFFF5555,
                        "Der Zählerstand stammt aus den Itemdaten des Eintrags und ist die "
                                + "Momentaufnahme vom Einstellen. Wer verkauft, kann das Item "
                                + "bis zur Übergabe weiter benutzen. Was wirklich ankommt, "
                                + "hält OPKONTOR beim Wareneingang gegen diese Angabe und "
                                + "warnt dich, wenn der Zähler weiter fortgeschritten ist."));
            } else {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "begrenzt – " + zaehler(listed.usesSpent()) + " von " + maxText
                                + " Nutzungen verbraucht",
                        0xFFFF8844,
                        "Der Zählerstand stammt aus den Itemdaten des Eintrags und ist die "
                                + "Momentaufnahme vom Einstellen. Wer verkauft, kann das Item "
                                + "bis zur Übergabe weiter benutzen. Was wirklich ankommt, "
                                + "hält OPKONTOR beim Wareneingang gegen diese Angabe und "
                                + "warnt dich, wenn der Zähler weiter fortgeschritten ist."));
            }
        }
        if (repairBlocked) {
            rows.add(new RestrictionRow("Reparatur:", "gesperrt – dieses Item lässt sich nicht reparieren", 0xFFFF8844, ""));
        }
        // The cached list is immutable, so callers cannot alter the shared entry.
        return List.copyOf(rows);
    }

    private static String zaehler(long value) {
        return OpkontorFormat.amount(BigDecimal.valueOf(value));
    }

    private boolean counterpartyOnline(ListingView listing) {
        // The lookup uses tradeCounterpartyName, which can return a fallback word such as
        // "Unbekannt" instead of a player name.
        return listing.counterpartyOnline || OpkontorTabList.isOnline(tradeCounterpartyName(listing));
    }

    private ItemDbEntry catalogEntry(ItemPayload item) {
        if (item == null) return null;
        return OpkontorItemDatabase.getInstance()
                .findForItem(item.itemDbKey, item.displayName, item.itemId, item.customModelData);
    }

    /**
     * A maxWidth of 0 or less means no trimming. A suffix is appended as plain white segments
     * before measuring.
     */
    private class_2561 formattedSegmentsComponent(List<ItemPayload.FormattedSegment> sourceSegments, String suffix, int maxWidth) {
        List<ItemPayload.FormattedSegment> segments = new ArrayList<>(sourceSegments);
        if (suffix != null && !suffix.isEmpty()) segments.addAll(plainSegments(suffix, 0xFFFFFFFF));
        class_5250 full = segmentsComponent(segments);
        if (maxWidth <= 0 || field_22793.method_27525(full) <= maxWidth) return full;

        class_5250 trimmed = class_2561.method_43470("");
        int usedWidth = 0;
        int ellipsisWidth = field_22793.method_1727("...");

        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
            ItemPayload.FormattedSegment segment = segments.get(segmentIndex);
            if (segment.text == null || segment.text.isEmpty()) continue;
            class_2583 style = segmentStyle(segment);
            boolean moreSegments = hasNonEmptySegmentAfter(segments, segmentIndex);
            int segmentWidth = field_22793.method_27525(class_2561.method_43470(segment.text).method_27696(style));
            // Room for "..." is reserved only while more text follows, so the last segment may
            // fill the width exactly.
            if (usedWidth + segmentWidth + (moreSegments ? ellipsisWidth : 0) <= maxWidth) {
                trimmed.method_10852(class_2561.method_43470(segment.text).method_27696(style));
                usedWidth += segmentWidth;
                continue;
            }

            int visibleEnd = 0;
            int offset = 0;
            while (offset < segment.text.length()) {
                // Text is cut by code point, so surrogate pairs are never split.
                int codePoint = segment.text.codePointAt(offset);
                int charCount = Character.charCount(codePoint);
                String piece = segment.text.substring(offset, offset + charCount);
                int pieceWidth = field_22793.method_27525(class_2561.method_43470(piece).method_27696(style));
                boolean hasMoreText = offset + charCount < segment.text.length() || moreSegments;
                if (usedWidth + pieceWidth + (hasMoreText ? ellipsisWidth : 0) > maxWidth) break;
                usedWidth += pieceWidth;
                offset += charCount;
                visibleEnd = offset;
            }
            // If not even one character fits, only the unstyled "..." is appended.
            if (visibleEnd > 0) {
                trimmed.method_10852(class_2561.method_43470(segment.text.substring(0, visibleEnd)).method_27696(style));
            }
            trimmed.method_10852(class_2561.method_43470("..."));
            return trimmed;
        }
        // Reached only when every segment fit, and then no ellipsis is added.
        return trimmed;
    }

    private static boolean hasNonEmptySegmentAfter(List<ItemPayload.FormattedSegment> segments, int index) {
        for (int i = index + 1; i < segments.size(); i++) {
            ItemPayload.FormattedSegment segment = segments.get(i);
            if (segment.text != null && !segment.text.isEmpty()) return true;
        }
        return false;
    }

    private static class_5250 segmentsComponent(List<ItemPayload.FormattedSegment> segments) {
        class_5250 component = class_2561.method_43470("");
        for (ItemPayload.FormattedSegment segment : segments) {
            if (segment.text == null || segment.text.isEmpty()) continue;
            component.method_10852(segmentComponent(segment.text, segment));
        }
        return component;
    }

    private static class_2561 segmentComponent(String text, ItemPayload.FormattedSegment segment) {
        return class_2561.method_43470(text).method_27696(segmentStyle(segment));
    }

    private static class_2583 segmentStyle(ItemPayload.FormattedSegment segment) {
        class_2583 style = class_2583.field_24360;
        // A colour of 0 means unset and keeps the default style. The alpha byte is masked off
        // before use.
        if (segment.color != 0) style = style.method_36139(segment.color & 0x00FFFFFF);
        if (segment.bold) style = style.method_10982(true);
        if (segment.italic) style = style.method_10978(true);
        if (segment.underlined) style = style.method_30938(true);
        if (segment.strikethrough) style = style.method_36140(true);
        if (segment.obfuscated) style = style.method_36141(true);
        return style;
    }
}
