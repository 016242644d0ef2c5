package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.item.PseudoEnchantments;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.market.OpkontorMarketPrices;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();

    private String selectedCategory;
    private Mode mode = Mode.HOME;
    private ListingView selectedListing;
    private ItemPayload selectedDatabaseItem;
    private int leftScroll;
    private int middleScroll;
    private int rightScroll;
    private List<HomeBid> homeBidsCache;
    private List<ListingView> homeSource;
    private ScrollColumn draggingScroll;
    /**
     * Distance from the thumb top to the cursor when the thumb was grabbed. It is kept for the
     * whole drag.
     */
    private int scrollDragGrabOffset;
    private class_342 bidField;
    private int leftX;
    private int leftW;
    private int midX;
    private int midW;
    private int rightX;
    private int rightW;
    private class_342 searchField;
    private SearchMode searchMode = SearchMode.OFFERS;
    private class_342 requestAmountField;
    private class_342 listingPriceField;
    private AmountUnit requestAmountUnit = AmountUnit.PIECES;
    private List<ListingView> currentListingsCache;
    private List<ListingView> currentListingsSource;
    private Mode currentListingsMode;
    private String currentListingsCategory;
    private SearchMode currentListingsSearchMode;
    private String currentListingsQuery;
    /**
     * -1 means not yet computed. The value belongs to rightContentHeightListing.
     */
    private int rightContentHeightCache = -1;
    private ListingView rightContentHeightListing;
    private final Map<NameKey, class_2561> trimmedNameCache = new HashMap<>();
    /**
     * These caches are keyed by ItemPayload instance, not by equals. invalidateRenderCaches clears
     * them all.
     */
    private final Map<ItemPayload, class_1799> renderStackCache = new IdentityHashMap<>();
    private final Map<ItemPayload, ItemText> itemTextCache = new IdentityHashMap<>();
    private final Map<ItemPayload, OriginalityVerdict> originalityCache = new IdentityHashMap<>();
    private final Map<ItemPayload, List<RestrictionRow>> restrictionsCache = new IdentityHashMap<>();

    @Environment(EnvType.CLIENT)
    private enum Mode {
        HOME,
        MY_SELL,
        MY_REQUESTS,
        MY_BIDS,
        CATEGORY
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        click = toVirtual(click);
        dragX = toVirtual(dragX);
        dragY = toVirtual(dragY);
        if (draggingScroll != null) {
            ScrollGeom g = scrollGeom(draggingScroll);
            // The grabbed point stays under the cursor. The thumb top is the cursor y minus
            // scrollDragGrabOffset, turned back into a scroll value.
            setScroll(draggingScroll, g.scrollForThumbTop((int) Math.round(click.comp_4799()) - scrollDragGrabOffset));
            return true;
        }
        return super.method_25403(click, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = toVirtual(click);
        // Only releasing button 0 ends a drag. Other buttons go on to super while the drag
        // continues.
        if (draggingScroll != null && click.method_74245() == 0) {
            draggingScroll = null;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        // One wheel notch moves 18 virtual pixels. The sign is flipped, so verticalAmount 1.0
        // gives a delta of -18 and moves toward the top.
        int delta = -(int) (verticalAmount * 18);
        // The left column takes the wheel only above leftCategoryClipBottom(). Lower down, the
        // event falls through to the other column checks and then to super.
        if (mouseX >= leftX && mouseX <= leftX + leftW && mouseY <= leftCategoryClipBottom()) {
            leftScroll = clampScroll(leftScroll + delta, maxLeftScroll());
            return true;
        }
        if (mouseX >= midX && mouseX <= midX + midW) {
            middleScroll = clampScroll(middleScroll + delta, maxMiddleScroll());
            return true;
        }
        if (mouseX >= rightX && mouseX <= rightX + rightW) {
            rightScroll = clampScroll(rightScroll + delta, maxRightScroll());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private int clampScroll(int value, int maxScroll) {
        // Math.clamp throws IllegalArgumentException when maxScroll is below 0, so every
        // max...Scroll() method must return at least 0.
        return Math.clamp(value, 0, maxScroll);
    }

    private boolean isAllowedMarketItem(class_1799 stack) {
        return marketItemRejection(stack) == null;
    }

    /**
     * Grund, warum ein Item nicht gehandelt werden darf, oder {@code null}, wenn es erlaubt ist.
     */
    private String marketItemRejection(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "Du musst ein Item in der Hand halten.";
        }
        // Any class_1747 item passes before any catalog lookup, even when the catalog is empty.
        if (stack.method_7909() instanceof class_1747) {
            return null;
        }
        // Items whose method_7914() exceeds 1 pass without a catalog lookup. The create methods
        // use the same value to force the count to 1.
        if (stack.method_7914() > 1) {
            return null;
        }

        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        int customModelData = ItemCapture.customModelData(stack);
        List<String> lore = ItemCapture.storedLore(stack);

        // Ohne Katalog: nur Items mit Custom-Model-Data oder eigenem Namen durchlassen.
        if (!database.hasEntries()) {
            return customModelData <= 0 && !hasCustomName(stack)
                    ? "Dieses Item kann nicht gehandelt werden. Es muss ein Bau-Block, ein stapelbares Item oder ein bekanntes Custom-Item sein."
                    : null;
        }

        if (database.knowsCustomModelData(customModelData)) {
            return null;
        }
        if (database.knowsSignature(ItemCapture.signatureLine(lore))) {
            return null;
        }

        // Trägt das Item den Namen eines Katalog-Items, muss es auch dessen Lore tragen.
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        // This is reached only when neither the custom model data nor the signature line is known,
        // so a catalog name never admits an item without its lore. It must stay before the custom
        // model data check so a renamed item gets the more specific message.
        String key = database.resolveItemDbKey(stack.method_7964().getString(),
                itemId == null ? null : itemId.toString(), customModelData);
        // A blank key means no catalog item matched the name, id and custom model data.
        if (!key.isBlank()) {
            return database.carriesCatalogLore(key, lore) ? null
                    : "Dieses Item trägt den Namen eines Katalog-Items, aber keine seiner Beschreibungszeilen. "
                    + "Ein umbenanntes gewöhnliches Item lässt sich nicht als Katalogware handeln.";
        }

        if (customModelData <= 0) {
            return "Dieses Item kann nicht gehandelt werden. Es muss ein Bau-Block, ein stapelbares Item oder ein bekanntes Custom-Item sein.";
        }
        // The hint shown depends on whether the sync manager allows catalog submissions.
        String weg = sync.canSubmitCatalogItem()
                ? "Schlag es über die Item-Datenbank vor, dann lässt es sich handeln."
                : "Melde dich gerne über Discord, dann nehmen wir es auf.";
        return "Dieses Custom-Item ist im OPKONTOR-Katalog nicht bekannt "
                + "(Custom-Model-Data " + customModelData + "). " + weg;
    }

    private static boolean hasCustomName(class_1799 stack) {
        return stack.method_58694(class_9334.field_49631) != null
                || stack.method_58694(class_9334.field_50239) != null;
    }

    /**
     * Errors are raised as IllegalArgumentException and shown as notices. When there is no client
     * or player, they are dropped without a message.
     */
    private void createListingFromHand() {
        try {
            // Items aus der Item-Datenbank besitzt man nicht.
            if (selectedDatabaseItem != null) {
                class_310.method_1551().method_1507(new OpkontorMessageScreen(this,
                        "Verkauf nicht möglich",
                        List.of("Items aus der Item-Datenbank können nicht zum",
                                "Verkauf eingestellt werden.",
                                "",
                                "Nimm das Item in die Hand, um es zu verkaufen.",
                                "Die Item-Datenbank ist nur für Ankaufgesuche gedacht.")));
                return;
            }

            class_310 client = class_310.method_1551();
            // Without a player the method returns silently instead of reporting an error.
            if (client.field_1724 == null) {
                return;
            }
            class_1799 stack = client.field_1724.method_6047();
            // The empty hand is checked here so that ItemCapture.fromMainHand never runs on it.
            // marketItemRejection checks it again.
            if (stack.method_7960()) {
                throw new IllegalArgumentException("Du musst ein Item in der Hand halten.");
            }
            ItemPayload item = ItemCapture.fromMainHand(client);
            String rejection = marketItemRejection(stack);
            if (rejection != null) {
                throw new IllegalArgumentException(rejection);
            }
            // The amount is read even when the count is then forced to 1, so invalid input still
            // fails.
            int sellCount = readRequestedAmount();
            if (stack.method_7914() <= 1) {
                sellCount = 1;
            }
            item.count = Math.clamp(sellCount, 1, Integer.MAX_VALUE);
            // The price limit is read after the amount, so an invalid amount is reported first.
            BigDecimal priceLimit = readOptionalPriceLimit();
            confirmListing(item, "OFFER", priceLimit);
        } catch (Exception e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError(safeScreenMessage(e));
            }
        }
    }

    /**
     * Same flow as createListingFromHand, except that a selected database item replaces the hand
     * item and needs no player.
     */
    private void createRequestFromHand() {
        try {
            // Gesuch auf ein Datenbank-Item: das Item steckt schon in der Auswahl.
            if (selectedDatabaseItem != null) {
                ItemPayload item = selectedDatabaseItemWithRequestedAmount();
                BigDecimal priceLimit = readOptionalPriceLimit();
                confirmListing(item, "REQUEST", priceLimit);
                return;
            }

            class_310 client = class_310.method_1551();
            if (client.field_1724 == null) {
                return;
            }
            class_1799 stack = client.field_1724.method_6047();
            if (stack.method_7960()) {
                throw new IllegalArgumentException("Du musst ein Item in der Hand halten.");
            }
            ItemPayload item = ItemCapture.fromMainHand(client);
            String rejection = marketItemRejection(stack);
            if (rejection != null) {
                throw new IllegalArgumentException(rejection);
            }
            int requestedCount = readRequestedAmount();
            if (stack.method_7914() <= 1) {
                requestedCount = 1;
            }
            item.count = Math.clamp(requestedCount, 1, Integer.MAX_VALUE);
            BigDecimal priceLimit = readOptionalPriceLimit();
            confirmListing(item, "REQUEST", priceLimit);
        } catch (Exception e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError(safeScreenMessage(e));
            }
        }
    }

    private int readRequestedAmount() {
        // A missing field counts as "1". An empty field fails parsing and gets the invalid amount
        // message.
        String raw = requestAmountField == null ? "1" : requestAmountField.method_1882().trim();
        int value;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bitte eine gültige Menge eingeben.");
        }
        if (value <= 0) {
            throw new IllegalArgumentException("Die Menge muss größer als 0 sein.");
        }
        // Multiplying in long catches overflow. For example, 2,000,000,000 with a multiplier of 2
        // gives 4,000,000,000, which is above Integer.MAX_VALUE and is rejected.
        long result = (long) value * requestAmountUnit.multiplier;
        if (result > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Die Menge ist zu groß.");
        }
        return (int) result;
    }

    /** Wie {@link #readRequestedAmount()}, liefert aber null statt einer Exception bei ungültiger Eingabe. */
    private Integer requestedAmountOrNull() {
        String raw = requestAmountField == null ? "1" : requestAmountField.method_1882().trim();
        if (raw.isEmpty()) {
            return null;
        }
        for (int i = 0; i < raw.length(); i++) {
            if (!Character.isDigit(raw.charAt(i))) {
                return null;
            }
        }
        // At most ten digits are checked before parsing, so Long.parseLong cannot overflow. The
        // digit loop already rejects a sign, so "-5" returns null here.
        if (raw.length() > 10) {
            return null;
        }
        long value = Long.parseLong(raw);
        if (value <= 0) {
            return null;
        }
        long result = value * requestAmountUnit.multiplier;
        return result > Integer.MAX_VALUE ? null : (int) result;
    }

    /**
     * The confirm callback sends copy, not item. If copy is null, the lines show "Unbekannt" and
     * "1" and no market hint is added.
     */
    private void confirmListing(ItemPayload item, String listingType, BigDecimal priceLimit) {
        ItemPayload copy = copyItemPayload(item);
        // The type check ignores case. Anything other than "REQUEST" is shown as a sales offer.
        boolean request = "REQUEST".equalsIgnoreCase(listingType);
        List<String> lines = new ArrayList<>(List.of(
                "Typ: " + (request ? "Ankaufgesuch" : "Verkaufsangebot"),
                "Item: " + (copy == null || copy.displayName == null ? "Unbekannt" : copy.displayName),
                "Menge: " + (copy == null ? "1" : String.valueOf(copy.count)),
                "Preislimit: " + (priceLimit == null ? "-" : OpkontorFormat.amount(priceLimit))));
        if (copy != null) {
            appendMarketHint(lines, copy.itemId, copy.customModelData);
        }
        lines.add("");
        lines.add("Diesen Auftrag wirklich einstellen?");

        class_310.method_1551().method_1507(new OpkontorMessageScreen(
                this,
                "Auftrag bestätigen",
                lines,
                "Bestätigen",
                () -> sync.createListing(copy, listingType, priceLimit)));
    }

    private void toggleListingHidden(ListingView listing) {
        if (listing == null) {
            return;
        }
        boolean accepted = listing.accepted;
        // Caches are cleared before the toggle, even when show or hide then returns false.
        invalidateRenderCaches();
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            // A false result ends the method with no state refresh and no notice.
            if (!OpkontorHiddenListings.show(listing.blockId)) {
                return;
            }
            // The state is refreshed after every successful change so that filtered lists pick up
            // the new hidden set.
            sync.state().refreshHiddenListings();
            addScreenNotice(OpkontorSyncManager.NoticeType.INFO,
                    class_2561.method_43470(accepted ? "Handel wieder eingeblendet." : "Position wieder eingeblendet."));
            return;
        }
        if (!OpkontorHiddenListings.hide(listing.blockId)) {
            return;
        }
        sync.state().refreshHiddenListings();
        // Sonst bliebe rechts ein Detail stehen, das links nicht mehr vorkommt.
        if (!OpkontorHiddenListings.showHidden()
                && selectedListing != null && selectedListing.blockId != null
                && selectedListing.blockId.equals(listing.blockId)) {
            selectedListing = null;
            rightScroll = 0;
        }
        addScreenNotice(OpkontorSyncManager.NoticeType.INFO,
                class_2561.method_43470(accepted
                        ? "Handel ausgeblendet. Dein Handelspartner sieht ihn weiterhin."
                        : "Position ausgeblendet. Wer sie eingestellt hat, merkt nichts davon."));
    }

    /** Läuft erst nach der Bestätigung. */
    private void deleteListingConfirmed(ListingView listing) {
        if (listing == null) {
            return;
        }
        // The selection is cleared only when it has the same blockId. A selection without a
        // blockId stays.
        sync.deleteListing(listing.blockId);
        if (selectedListing != null
                && selectedListing.blockId != null
                && selectedListing.blockId.equals(listing.blockId)) {
            selectedListing = null;
            rightScroll = 0;
        }
    }

    private ItemPayload selectedDatabaseItemWithRequestedAmount() {
        ItemPayload item = copyItemPayload(selectedDatabaseItem);
        if (item == null) {
            throw new IllegalArgumentException("Bitte zuerst ein Item aus der Datenbank auswählen.");
        }

        // readRequestedAmount already rejects values below 1, and the clamp keeps the count at
        // least 1.
        item.count = Math.clamp(readRequestedAmount(), 1, Integer.MAX_VALUE);
        return item;
    }

    private BigDecimal readOptionalPriceLimit() {
        // Commas become dots, so "12,5" reads as 12.5. Blank input means no limit and returns
        // null. Zero and negative values are rejected.
        String raw = listingPriceField == null ? "" : listingPriceField.method_1882().trim().replace(',', '.');
        if (raw.isBlank()) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(raw);
            if (value.signum() <= 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bitte einen gültigen positiven Preis eingeben.");
        }
    }

    private void submitBid() {
        if (selectedListing == null || bidField == null) {
            return;
        }
        // Own entries, an existing bid, an accepted entry and an unvalidated entry are checked in
        // that order. Only the first failing check is reported.
        if (selectedListing.mine || isOwnListingsMode(selectedListing)) {
            notifyError("Du kannst auf eigene Einträge keine Gebote abgeben.");
            return;
        }
        if (selectedListing.hasMyBid) {
            notifyError("Du hast bereits geboten. Die Verhandlung läuft über das Gegenangebot.");
            return;
        }
        if (selectedListing.accepted) {
            notifyError("Für diesen Eintrag wurde bereits ein Zuschlag erteilt.");
            return;
        }
        if (!selectedListing.valid) {
            notifyError("Gebote sind erst nach Validierung des Eintrags möglich.");
            return;
        }

        try {
            // An empty field makes BigDecimal throw NumberFormatException, which leads to the same
            // price message.
            BigDecimal amount = new BigDecimal(bidField.method_1882().trim().replace(',', '.'));
            if (amount.signum() <= 0) {
                throw new NumberFormatException();
            }
            String priceError = bidPriceError(selectedListing, amount);
            if (priceError != null) {
                notifyError(priceError);
                return;
            }
            // The listing is held in a local so the callback bids on it even if the selection
            // changes before confirmation.
            ListingView listing = selectedListing;
            List<String> hintLines = new ArrayList<>();
            appendMarketHint(hintLines, listing);
            class_310 client = class_310.method_1551();
            client.method_1507(OpkontorConfirmBidScreen.forBid(this, amount, hintLines, () -> {
                sync.placeBid(listing.blockId, amount);
                // The field is cleared only after confirmation, so cancelling keeps the typed
                // amount.
                bidField.method_1852("");
            }));
        } catch (NumberFormatException e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError("Bitte einen gültigen positiven Preis eingeben.");
            }
        }
    }

    private void createCounterOffer(ListingView listing, BidOffer bid) {
        if (listing == null || bid == null) {
            return;
        }
        List<String> infoLines = new ArrayList<>();
        // A counter offer counts only with a non-blank block id and an amount. Otherwise the
        // original bid is shown.
        boolean hasCounter = bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank() && bid.counterAmount != null;
        if (hasCounter) {
            infoLines.add("Aktueller Gegenpreis: "
                    + OpkontorFormat.amount(bid.counterAmount)
                    + " " + bid.counterCurrency
                    + (bid.counterPending ? " [Pending]" : ""));
        } else {
            infoLines.add("Aktuelles Gebot: "
                    + OpkontorFormat.amount(bid.amount)
                    + " " + bid.currency);
        }
        appendMarketHint(infoLines, listing);
        class_310.method_1551().method_1507(new OpkontorCounterOfferScreen(this, infoLines, bid.history, amount -> sync.createCounterOffer(listing.blockId, bid.bidBlockId, amount)));
    }

    private void appendMarketHint(List<String> infoLines, String itemId, int customModelData) {
        List<String> hints = OpkontorMarketPrices.getInstance().hintLines(itemId, customModelData);
        if (hints.isEmpty()) {
            return;
        }
        // A blank separator is added only after a non-blank last line, so the hints never start a
        // list with a blank line and never follow a blank line.
        if (!infoLines.isEmpty() && !infoLines.get(infoLines.size() - 1).isBlank()) {
            infoLines.add("");
        }
        infoLines.addAll(hints);
    }

    private void appendMarketHint(List<String> infoLines, ListingView listing) {
        if (listing == null || listing.item == null) {
            return;
        }
        appendMarketHint(infoLines, listing.item.itemId, listing.item.customModelData);
    }

    private boolean showsOnlyOwnListings() {
        return mode == Mode.MY_SELL || mode == Mode.MY_REQUESTS;
    }

    /**
     * The cache holds only while sync.state() returns the same list instance. Changed contents
     * need a new instance or a call to invalidateRenderCaches.
     */
    private List<ListingView> currentListings() {
        List<ListingView> source;
        // CATEGORY without a selectedCategory falls back to all listings.
        if (mode == Mode.CATEGORY && selectedCategory != null) {
            source = sync.state().listingsByCategory(selectedCategory);
        } else if (mode == Mode.MY_BIDS) {
            source = sync.state().myBids();
        } else {
            source = sync.state().listings();
        }
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        // Bei unveränderten Eingaben die zuletzt gefilterte Liste wiederverwenden.
        if (currentListingsCache != null
                && currentListingsSource == source
                && currentListingsMode == mode
                && currentListingsSearchMode == searchMode
                && Objects.equals(currentListingsCategory, selectedCategory)
                && query.equals(currentListingsQuery)) {
            return currentListingsCache;
        }
        List<ListingView> result = new ArrayList<>();
        for (ListingView listing : source) {
            if (listing == null) {
                continue;
            }
            // HOME and CATEGORY hide your own listings and listings accepted for someone else's
            // bid. Listings where your bid was accepted stay visible.
            if ((mode == Mode.CATEGORY || mode == Mode.HOME) && (listing.mine || listing.accepted && !listing.acceptedBidMine)) {
                continue;
            }
            if (mode == Mode.MY_REQUESTS) {
                if (!listing.mine || !isRequest(listing)) {
                    continue;
                }
            } else if (mode == Mode.MY_SELL) {
                if (!listing.mine || isRequest(listing)) {
                    continue;
                }
            } else if (!matchesSearchMode(listing)) {
                continue;
            }
            if (!query.isEmpty() && !matchesItemSearch(listing, query)) {
                continue;
            }
            result.add(listing);
        }
        // Angenommene Einträge zuerst; die Sortierung ist stabil, die übrige Reihenfolge bleibt.
        if (showsOnlyOwnListings()) {
            result.sort(Comparator.comparingInt(listing -> listing.accepted ? 0 : 1));
        }
        currentListingsCache = result;
        currentListingsSource = source;
        currentListingsMode = mode;
        currentListingsSearchMode = searchMode;
        currentListingsCategory = selectedCategory;
        currentListingsQuery = query;
        return result;
    }

    /**
     * Nulling the cache and its source is enough to force a rebuild, so the other key fields may
     * keep their values.
     */
    private void invalidateRenderCaches() {
        rightContentHeightCache = -1;
        rightContentHeightListing = null;
        currentListingsCache = null;
        currentListingsSource = null;
        trimmedNameCache.clear();
        renderStackCache.clear();
        itemTextCache.clear();
        originalityCache.clear();
        restrictionsCache.clear();
        homeBidsCache = null;
        homeSource = null;
    }

    /** Gecachte, zusammengefuehrte Item-Ansicht - siehe {@link #itemText}. */
    @Environment(EnvType.CLIENT)
    private record ItemText(List<String> enchantments, List<String> lore,
                            List<List<ItemPayload.FormattedSegment>> loreSegments) {
    }

    /** Zusammengefuehrte Item-Ansicht, je Item einmal berechnet und gecached;
     *  ab 256 Eintraegen wird der Cache geleert. */
    private ItemText itemText(ItemPayload item) {
        // An equal but distinct ItemPayload instance is built again.
        ItemText cached = itemTextCache.get(item);
        if (cached == null) {
            // The whole cache is dropped at 256 entries instead of evicting single ones.
            if (itemTextCache.size() >= 256) {
                itemTextCache.clear();
            }
            cached = buildItemText(item);
            itemTextCache.put(item, cached);
        }
        return cached;
    }

    private ItemText buildItemText(ItemPayload item) {
        List<String> lore = effectiveLore(item);
        PseudoEnchantments.Display display = PseudoEnchantments.merge(effectiveEnchantments(item), lore);
        // The original lore size is passed because catalog segments are indexed by original line,
        // and the kept indices point back into that lore.
        return new ItemText(display.enchantments(), display.lore(),
                keptLoreSegments(item, lore.size(), display.loreIndices(), display.lore()));
    }

    /**
     * Formatierte Segmente der behaltenen Lore-Zeilen, parallel zu keptLore, oder eine leere Liste,
     * wenn kein Katalog-Eintrag da ist oder dessen Lore nicht zur Item-Lore passt.
     */
    private List<List<ItemPayload.FormattedSegment>> keptLoreSegments(ItemPayload item, int loreSize,
            List<Integer> keptIndices, List<String> keptLore) {
        ItemDbEntry entry = catalogEntry(item);
        if (entry == null) {
            return List.of();
        }
        List<List<ItemPayload.FormattedSegment>> rich = entry.displayLoreSegments();
        // Catalog segments must cover every original lore line, and each kept line needs a kept
        // index. Otherwise no segments are used.
        if (rich.size() != loreSize || keptLore.size() != keptIndices.size()) {
            return List.of();
        }
        List<List<ItemPayload.FormattedSegment>> out = new ArrayList<>(keptIndices.size());
        for (int k = 0; k < keptIndices.size(); k++) {
            int i = keptIndices.get(k);
            // A single out-of-range index discards the segments for every line, not just that one.
            if (i < 0 || i >= rich.size()) {
                return List.of();
            }
            List<ItemPayload.FormattedSegment> segments = rich.get(i);
            // Nur verwenden, wenn die Segmente zur behaltenen Zeile passen, sonst eine leere Liste.
            out.add(segmentsMatch(segments, keptLore.get(k)) ? segments : List.of());
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }
}
