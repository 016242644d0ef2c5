/*
 * Builds the market window of the client: a framed screen with three columns (categories and
 * personal lists on the left, home content or filtered listings in the middle, details and trade
 * controls on the right) and a footer for creating offers and requests from the held or selected
 * item. Each frame, renderContent recomputes the layout, clears the hit lists, draws each column
 * inside its own clip band and records a hit rectangle for every control it draws. method_25402
 * then walks those lists in a fixed order to route a click. Data comes from the shared
 * OpkontorSyncManager state; the screen registers as its listener, and onStateChanged drops every
 * derived cache and re-finds the selected listing by block id. Filtered listings, home bids,
 * right-pane height, item text, icons and name components are cached and must be invalidated
 * whenever their source changes.
 */
package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.classes.RatingSummary;
import com.telteria.opkontor.client.game.OpkontorTabList;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.item.ItemRestrictions;
import com.telteria.opkontor.client.item.PseudoEnchantments;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.market.OpkontorBidSteps;
import com.telteria.opkontor.client.market.OpkontorMarketPrices;
import com.telteria.opkontor.client.state.OpkontorHiddenListings;
import com.telteria.opkontor.client.state.OpkontorStateStore;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorBuild;
import com.telteria.opkontor.client.util.OpkontorFormat;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * The market screen itself. Layout fields are recomputed on every frame, hit lists are rebuilt on
 * every frame, and the caches declared further down are keyed on object identity, so they stay
 * valid only until invalidateRenderCaches runs.
 */
@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    /**
     * One card on the home view: an own open listing, its best open bid (pending bids included),
     * how many open bids it has, and the parsed bid time that refreshHomeData sorts on, newest
     * first.
     */
    @Environment(EnvType.CLIENT)
    private record HomeBid(ListingView listing, BidOffer bid, int openBids, Instant createdAt) {}

    /**
     * Decides what the middle column lists. HOME and CATEGORY show other players' listings
     * filtered by search mode; MY_SELL and MY_REQUESTS show only own entries of one type; MY_BIDS
     * shows the sync state's own-bids list.
     */
    @Environment(EnvType.CLIENT)
    private enum Mode {
        HOME,
        MY_SELL,
        MY_REQUESTS,
        MY_BIDS,
        CATEGORY
    }

    /** Whether the search looks through offers or requests. */
    @Environment(EnvType.CLIENT)
    private enum SearchMode {
        OFFERS("Angebote"),
        REQUESTS("Gesuche");

        final String label;

        SearchMode(String label) {
            this.label = label;
        }

        /**
         * Flips between the two modes; the click handler also clears the selection and both scroll
         * offsets, because the old selection may no longer be listed.
         */
        SearchMode toggle() {
            return this == OFFERS ? REQUESTS : OFFERS;
        }
    }

    /**
     * Id used to look up this mod's container in the Fabric loader, so that the footer can show
     * the installed version.
     */
    private static final String MOD_ID = "opkontor";
    /**
     * Upper bound for the width of the handover, report, rating and hide buttons on an accepted
     * trade; narrower panels shrink them to the panel width.
     */
    private static final int ACCEPTED_BUTTON_WIDTH = 140;
    /**
     * Distance from the bottom frame edge to the footer button row; the credits line sits
     * FOOTER_CREDITS_OFFSET above the same edge, below the buttons.
     */
    private static final int FOOTER_ACTION_OFFSET = 45;
    private static final int FOOTER_CREDITS_OFFSET = 13;
    /**
     * Three 22 px mode buttons plus two 6 px gaps: 3 * 22 + 2 * 6 = 78. drawLeftModeButtons uses
     * these same sizes, so both must change together.
     */
    private static final int LEFT_MODE_BUTTONS_HEIGHT = 78;
    /**
     * Thickness of the gold line and of its shadow line in the divider above the mode buttons.
     */
    private static final int LEFT_DIVIDER_GOLD_HEIGHT = 1;
    private static final int LEFT_DIVIDER_SHADOW_HEIGHT = 1;
    /**
     * Shown in place of the bid hint when the viewer's own bid was rejected;
     * computeRightContentHeight wraps this same text to reserve its height.
     */
    private static final String REJECTED_BID_MESSAGE = "Dein Gebot wurde abgelehnt. Du kannst es löschen oder ein neues Gegenangebot unterbreiten.";
    /**
     * Explains the hide button on an accepted trade. Its wrapped height is counted in
     * computeRightContentHeight, so any change in length moves the bid field and the scroll range
     * correctly without further edits.
     */
    private static final String HIDE_LISTING_HINT = "Blendet den Handel nur bei dir aus – dein Handelspartner behält seinen Beleg. Zurückholen über die Einstellungen. Sieben Tage nach dem Zuschlag verschwindet er ohnehin bei allen.";
    /**
     * Shown under the rating button for as long as canRateTrade holds.
     */
    private static final String RATING_OPEN_HINT = "Dieser Handel bleibt sichtbar, bis du ihn bewertet hast. „Später“ im Bewertungsfenster blendet ihn hier aus; unter „Offene Bewertungen“ auf der Startseite bleibt er stehen, bis du bewertest.";
    private static final String SHOW_LISTING_HINT = "Dieser Handel ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist.";
    /**
     * Hide and show hints for open listings; which one appears depends on whether the block id is
     * currently in the hidden set.
     */
    private static final String HIDE_OPEN_LISTING_HINT = "Nimmt diese Position nur aus deinen Listen – der Eintrag bleibt bestehen, und wer ihn eingestellt hat, merkt nichts davon. Zurückholen über die Einstellungen.";
    private static final String SHOW_OPEN_LISTING_HINT = "Diese Position ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist.";
    /**
     * Color of a durability or repair restriction row; RESTRICTION_COLOR_CRITICAL is used for a
     * used-up item.
     */
    private static final int RESTRICTION_COLOR = 0xFFFF8844;
    /**
     * The info badge is 9 px square; its click area adds a 2 px inset on each side, giving 13 px.
     */
    private static final int INFO_BADGE_SIZE = 9;
    private static final int INFO_BADGE_GAP = 4;
    private static final int INFO_BADGE_HIT_SIZE = INFO_BADGE_SIZE + 4;
    private static final int RESTRICTION_COLOR_CRITICAL = 0xFFFF5555;
    /**
     * Note behind the info badge when the listing's own lore states a use counter.
     */
    private static final String USAGE_LISTED_NOTE = "Der Zählerstand stammt aus den Itemdaten des Eintrags und ist die Momentaufnahme vom Einstellen. Wer verkauft, kann das Item bis zur Übergabe weiter benutzen. Was wirklich ankommt, hält OPKONTOR beim Wareneingang gegen diese Angabe und warnt dich, wenn der Zähler weiter fortgeschritten ist.";
    /**
     * Note behind the info badge when only the catalog entry supplies the maximum use count.
     */
    private static final String USAGE_UNKNOWN_NOTE = "Dieser Eintrag nennt keinen eigenen Zählerstand. Gezeigt wird deshalb der Katalog-Eintrag, und der führt jedes Item unbenutzt – wie viel verbraucht ist, weiß hier niemand. Als zugesagt gilt damit „unbenutzt\": Kommt bei der Übergabe ein Item mit fortgeschrittenem Zähler an, warnt OPKONTOR dich beim Wareneingang.";
    private static final String DELETE_LISTING_HINT = "Beim Löschen verfallen die vorliegenden Gebote.";
    /**
     * Item whose icon is drawn on the settings button.
     */
    private static final class_1792 SETTINGS_ICON = class_1802.field_8857;
    private static final String PRICE_LABEL = "Preislimit: ";
    private static final String CALCULATOR_BUTTON_LABEL = "Rechner";
    private static final String SELL_BUTTON_LABEL = "Verkaufen";
    private static final String REQUEST_BUTTON_LABEL = "Ankaufen";
    private static final String CALCULATOR_APPLY_LABEL = "Übernehmen";
    /**
     * Width shared by the footer price field and the calculator's per-piece field, so the two line
     * up.
     */
    private static final int CALCULATOR_FIELD_W = 58;
    /**
     * Horizontal gap between footer groups (item source, amount and price, buy and sell), wider
     * than the 4 px gap inside a group.
     */
    private static final int GROUP_GAP = 16;
    /**
     * Category keys in button order. label() turns each one into its display text, and
     * maxLeftScroll counts them to size the left column.
     */
    private static final String[] CATEGORIES = new String[]{"WAFFEN", "RUESTUNG", "WERKZEUGE", "BLOECKE", "SPAWNER", "NAHRUNG", "TRAENKE", "BUECHER", "RESSOURCEN", "SAMMELKARTEN", "SKINS", "FAHRZEUGE", "DEKO", "SONSTIGES", "UNSORTIERT"};
    /**
     * Each margin is 3 % of the screen size but at least 16 px; computeLayout drops to
     * SCREEN_PADDING when that would not leave room for the minimum frame.
     */
    private static final float WINDOW_MARGIN_RATIO = 0.03F;
    private static final int MIN_WINDOW_MARGIN = 16;
    /**
     * Header and footer heights are subtracted from the frame height to get the panel height.
     */
    private static final int HEADER_HEIGHT = 46;
    private static final int FOOTER_HEIGHT = 74;
    private static final int SCREEN_PADDING = 8;
    private static final int INNER_GAP = 10;
    /**
     * Lower bounds for the three column widths; the left one is raised further by minLeftWidth to
     * fit the longest category label.
     */
    private static final int MIN_LEFT_W = 96;
    private static final int MIN_MID_W = 150;
    private static final int MIN_RIGHT_W = 130;
    /**
     * Dot size for the counterparty presence marker; PRESENCE_DOT_SPACE also reserves 6 px of
     * spacing on the listing card line.
     */
    private static final int PRESENCE_DOT_SIZE = 4;
    private static final int PRESENCE_DOT_SPACE = PRESENCE_DOT_SIZE + 6;
    /**
     * A listing card shows its status text only if at least this much width is still left for the
     * card's second line.
     */
    private static final int LISTING_LINE_MIN_WIDTH = 44;
    private static final int COLOR_PRESENCE_ONLINE = 0xFF5BD16A;
    private static final int COLOR_PRESENCE_OFFLINE = 0xFF6A6A6A;
    /**
     * Reference height passed to the UI scaling base class.
     */
    private static final int MIN_UI_HEIGHT = 256;
    private static final String HOME_INTRO = "Willkommen bei OPKONTOR. Links wählst du Item-Kategorien. In der Mitte erscheinen Verkaufsangebote. Rechts kannst du Details ansehen, Gebote abgeben oder als Verkäufer anonymisierte Gebote annehmen.";
    /**
     * The home view shows at most this many bid cards, newest first.
     */
    private static final int HOME_BID_LIMIT = 6;
    /**
     * Shared sync manager; the screen reads all listing, rating and handover data through
     * sync.state() and sends every trade action through it.
     */
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    /**
     * Side length of the framed item box in the detail pane.
     */
    private static final int ITEM_BOX_SIZE = 24;

    /**
     * Only meaningful in Mode.CATEGORY; it is cleared when switching to any other mode.
     */
    private String selectedCategory;
    private Mode mode = Mode.HOME;
    /**
     * The ListingView shown on the right. State refreshes swap in a new instance with the same
     * blockId, so compare listings by blockId rather than by reference when they may come from
     * different refreshes.
     */
    private ListingView selectedListing;
    /**
     * Copy of a payload picked in the item database. While set, the footer uses it instead of the
     * held item, and a sell action is refused.
     */
    private ItemPayload selectedDatabaseItem;
    /**
     * Scroll offsets in pixels per column, kept between 0 and each column's max*Scroll value.
     */
    private int leftScroll;
    private int middleScroll;
    private int rightScroll;
    /**
     * Height the right pane actually took in the last draw; maxRightScroll takes the larger of
     * this and the predicted height.
     */
    private int rightDrawnHeight;
    /**
     * Home bid cards for the current frame; homeBidsCache, homeSource and homeSearchMode form the
     * cache that refreshHomeData checks before rebuilding.
     */
    private List<HomeBid> homeBids = List.of();
    private List<HomeBid> homeBidsCache;
    private List<ListingView> homeSource;
    private SearchMode homeSearchMode;
    /**
     * Whether the viewer has any open own listing in the current search mode, which decides if the
     * bid section is drawn on the home view.
     */
    private boolean homeHasOwnListingsCache;
    private boolean homeHasOwnListings;
    private static final int SCROLL_THUMB_HEIGHT = 18;
    private static final int SCROLL_GRAB_PADDING = 4;
    /**
     * Column whose scroll thumb is being dragged, or null; scrollDragGrabOffset keeps the pixel
     * distance between cursor and thumb top during the drag.
     */
    private ScrollColumn draggingScroll;
    private int scrollDragGrabOffset;
    /**
     * Link text drawn in the footer credits.
     */
    private static final String TWITCH_URL = "https://twitch.tv/examplestreamer";
    /**
     * Label, color and spacing of the live indicator drawn after the link while sync reports the
     * stream as live.
     */
    private static final String LIVE_LABEL = "jetzt live";
    private static final int COLOR_LIVE = 0xFFFF5555;
    private static final int LIVE_DOT_SIZE = 5;
    private static final int LIVE_GAP = 6;
    private static final int LIVE_DOT_TEXT_GAP = 3;
    /**
     * Link rectangle recorded by drawFooterCredits in the last frame and tested by the click
     * handler.
     */
    private int twitchLinkX;
    private int twitchLinkY;
    private int twitchLinkW;
    private int twitchLinkH;
    private boolean twitchLinkVisible;
    /**
     * Bid input for the selected listing, or null when no bid can be placed; bidFieldListingId
     * keeps the blockId it was built for, so typed text survives a state refresh.
     */
    private class_342 bidField;
    private String bidFieldListingId;
    /**
     * Column and frame geometry, recomputed by computeLayout on every frame and read by every draw
     * and hit-test method.
     */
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

    /**
     * Columns that own a scrollbar; each one maps to an offset field in setScroll and a track in
     * scrollGeom.
     */
    @Environment(EnvType.CLIENT)
    private enum ScrollColumn {
        LEFT,
        MIDDLE,
        RIGHT
    }
    /** Klickbare Zeilen im mittleren Bereich. */
    private final List<RowHit> middleRows = new ArrayList<>();

    /** Klickbare Gebotszeilen auf Home. */
    private final List<RowHit> homeBidRows = new ArrayList<>();
    /**
     * Pending-rating cards on the home view; a click opens the rating screen for that trade.
     */
    private final List<PendingRatingHit> pendingRatingRows = new ArrayList<>();

	/**
	 * Hit rectangles for the bid controls in the right pane. renderContent clears each list before
	 * drawing, so a click can only match a control that was drawn in the last frame.
	 */
	private final List<RowHit> acceptButtons = new ArrayList<>();
    private final List<RowHit> counterOfferButtons = new ArrayList<>();
    private final List<RowHit> acceptCounterOfferButtons = new ArrayList<>();
    private final List<RowHit> recounterOfferButtons = new ArrayList<>();
    private final List<RowHit> rejectCounterOfferButtons = new ArrayList<>();
    private final List<RowHit> deleteBidButtons = new ArrayList<>();
    private final List<RowHit> rejectBidButtons = new ArrayList<>();
    private final List<RowHit> withdrawBidButtons = new ArrayList<>();
    private final List<RowHit> rejectedBidDeleteButtons = new ArrayList<>();
    private final List<RowHit> rejectedBidCounterButtons = new ArrayList<>();
    /**
     * Listing-level buttons in the right pane, each tied to the listing that was shown when it was
     * drawn.
     */
    private final List<ListingHit> deleteListingButtons = new ArrayList<>();
    private final List<ListingHit> priceLimitButtons = new ArrayList<>();
    private final List<ListingHit> ratingButtons = new ArrayList<>();
    private final List<ListingHit> hideListingButtons = new ArrayList<>();
    /**
     * Info badges next to restriction rows; each carries the title and text for the message screen
     * that a click opens.
     */
    private final List<NoteHit> restrictionNoteButtons = new ArrayList<>();
    private final List<ListingHit> reportButtons = new ArrayList<>();
    private final List<ListingHit> handoverButtons = new ArrayList<>();
	private final List<CategoryHit> categoryButtons = new ArrayList<>();
    /**
     * Footer, header and search-switch buttons; drawCalculatorButton moves its own entries out of
     * this list into priceCalculatorButtons.
     */
    private final List<ActionHit> actionButtons = new ArrayList<>();
    /**
     * The three personal-list buttons at the bottom of the left column.
     */
    private final List<RowHit> leftModeButtons = new ArrayList<>();
    private class_342 searchField;
    private SearchMode searchMode = SearchMode.OFFERS;
    /**
     * Amount entered in the footer; readRequestedAmount multiplies it by requestAmountUnit's
     * multiplier.
     */
    private class_342 requestAmountField;
    /**
     * Price limit for new entries; the calculator's apply action writes its computed total here.
     */
    private class_342 listingPriceField;
    private AmountUnit requestAmountUnit = AmountUnit.PIECES;
    /**
     * Per-piece price input of the calculator; it is only visible and active while
     * priceCalculatorOpen is true.
     */
    private class_342 unitPriceField;
    private boolean priceCalculatorOpen;
    /**
     * Kept apart from actionButtons so the click handler can test them before a click inside the
     * calculator box is handed to the widgets.
     */
    private final List<ActionHit> priceCalculatorButtons = new ArrayList<>();
    /**
     * Last drawn calculator box; a width of 0 means closed, which makes the click handler skip its
     * box test.
     */
    private int calculatorBoxX;
    private int calculatorBoxY;
    private int calculatorBoxW;
    private int calculatorBoxH;
    /**
     * Notices shown in the top-right corner, newest at index 0 and at most four.
     */
    private final List<OpkontorNoticeOverlay.Notice> screenNotices = new ArrayList<>();
    /**
     * Tooltip chosen while drawing; it is reset at frame start and drawn last, so it sits above
     * everything else.
     */
    private class_2561 hoverTooltip;
    /**
     * The open-ended loading notice, kept so it can be removed once the database is ready.
     */
    private OpkontorNoticeOverlay.Notice databaseLoadingNotice;
    /**
     * Entry limit for each render cache. A full cache is emptied completely rather than trimmed.
     */
    private static final int RENDER_CACHE_LIMIT = 256;
    /**
     * Filtered list from currentListings together with the inputs it was built from; any changed
     * input forces a rebuild.
     */
    private List<ListingView> currentListingsCache;
    private List<ListingView> currentListingsSource;
    private Mode currentListingsMode;
    private String currentListingsCategory;
    private SearchMode currentListingsSearchMode;
    private String currentListingsQuery;
    /**
     * Predicted right-pane height, valid for rightContentHeightListing at rightContentHeightWidth;
     * -1 means nothing is cached.
     */
    private int rightContentHeightCache = -1;
    private ListingView rightContentHeightListing;
    private int rightContentHeightWidth;
    /**
     * Caches keyed by payload identity (NameKey also compares the item by identity). A new
     * ItemPayload instance from a state refresh misses them, and invalidateRenderCaches empties
     * them all.
     */
    private final Map<NameKey, class_2561> trimmedNameCache = new HashMap<>();
    private final Map<ItemPayload, class_1799> renderStackCache = new IdentityHashMap<>();
    private final Map<ItemPayload, ItemText> itemTextCache = new IdentityHashMap<>();
    private final Map<ItemPayload, OriginalityVerdict> originalityCache = new IdentityHashMap<>();
    private final Map<ItemPayload, List<RestrictionRow>> restrictionsCache = new IdentityHashMap<>();
    /**
     * In alpha builds a second title line warns that trades are not binding.
     */
    private static final boolean ALPHA_TEST = OpkontorBuild.isAlpha();
    private static final class_2561 ALPHA_TITLE_LINE = class_2561.method_43470("[" + OpkontorBuild.label()
            + " - Handel derzeit nicht verbindlich!]").method_27692(class_124.field_1067);

    /**
     * The bold title is what renderContent centers in the header.
     */
    public OpkontorScreen() {
        super(class_2561.method_43470("OPKONTOR - Verkaufen, was andere suchen.").method_27692(class_124.field_1067));
    }

    /**
     * Puts a database item into the footer as the current item. The payload is copied, and the
     * selected listing and right scroll are cleared because the right pane no longer refers to a
     * listing; rebuildInputs then drops the bid field.
     */
    public void selectItemFromDatabase(ItemPayload item) {
        this.selectedDatabaseItem = copyItemPayload(item);
        this.selectedListing = null;
        this.rightScroll = 0;
        this.addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470("Item aus der Datenbank übernommen."));
        this.rebuildInputs();
    }

    protected void method_25426() {
        // The reference layout is recorded before the scale is applied, so the scaling base class
        // can size the UI against the minimum width and height.
        OpkontorUiScale.rememberReferenceLayout(this.minUiWidth(), this.minUiHeight());
        this.applyUiScale();
        // Removing before adding keeps a re-initialised screen from being registered twice.
        this.sync.removeListener(this);
        this.sync.addListener(this);
        this.sync.setScreenOpen(true);
        // Both background loads are started here; their results arrive later through the listener
        // and the caches.
        OpkontorItemDatabase.getInstance().synchronizeAsync();
        OpkontorMarketPrices.getInstance().prefetch();
        // Layout must exist before any widget is created, because every widget position is derived
        // from it.
        this.computeLayout();
        this.method_37067();
        // Cached views may belong to data from before the screen was reopened, so they are dropped
        // and the selection is re-resolved before the inputs are rebuilt around it.
        this.invalidateRenderCaches();
        this.refreshSelectedListing();
        this.initSearchWidgets();
        this.initFooterInputWidgets();
        this.rebuildInputs();
    }

    /**
     * Recreates the search field at the current layout and carries over the previous query.
     * Example: with midW 361 the panel is not narrow and the field is 361 - 150 = 211 px wide,
     * leaving room for the 122 px mode switch to its right; below 310 px it takes the full width
     * and the switch moves underneath.
     */
    private void initSearchWidgets() {
        String previousQuery = this.searchField == null ? "" : this.searchField.method_1882();
        int searchX = this.midX + 10;
        int searchY = this.topY + 8;


        boolean narrow = this.midW < 310;
        int searchW = Math.max(narrow ? this.midW - 20 : this.midW - 150, 60);
        this.searchField = new class_342(this.field_22793, searchX, searchY, searchW, 20, class_2561.method_43470("Itemsuche"));
        this.searchField.method_47404(class_2561.method_43470("Item suchen..."));
        this.searchField.method_1852(previousQuery);
        this.method_37063(this.searchField);
    }

    /**
     * Recreates the footer inputs at their layout slots and carries over what was typed; the
     * amount defaults to "1" when no earlier field exists.
     */
    private void initFooterInputWidgets() {
        String previousAmount = this.requestAmountField == null ? "1" : this.requestAmountField.method_1882();
        String previousPrice = this.listingPriceField == null ? "" : this.listingPriceField.method_1882();
        String previousUnitPrice = this.unitPriceField == null ? "" : this.unitPriceField.method_1882();
        // The layout is read once so all three fields share the same footer row.
        FooterLayout layout = this.footerLayout();
        this.requestAmountField = new class_342(this.field_22793, layout.amountX(), layout.footerY(), layout.amountW(), 20, class_2561.method_43470("Menge"));
        this.requestAmountField.method_1852(previousAmount);
        this.method_37063(this.requestAmountField);
        this.listingPriceField = new class_342(this.field_22793, layout.priceX(), layout.footerY(), layout.priceW(), 20, class_2561.method_43470("Preislimit"));
        this.listingPriceField.method_47404(class_2561.method_43470("Preis"));
        OpkontorPriceInput.attach(this.listingPriceField);
        this.listingPriceField.method_1852(previousPrice);
        this.method_37063(this.listingPriceField);
        // The per-piece price field starts hidden and inactive.
        this.unitPriceField = new class_342(this.field_22793, layout.priceX(), layout.footerY(), CALCULATOR_FIELD_W, 20, class_2561.method_43470("Stückpreis"));
        this.unitPriceField.method_47404(class_2561.method_43470("pro Stück"));
        OpkontorPriceInput.attach(this.unitPriceField);
        this.unitPriceField.method_1852(previousUnitPrice);
        this.unitPriceField.field_22764 = false;
        this.unitPriceField.field_22763 = false;
        this.method_37063(this.unitPriceField);
    }

    /**
     * Layout for the live frame, with the button row FOOTER_ACTION_OFFSET above the frame bottom.
     */
    private FooterLayout footerLayout() {
        return this.footerLayout(this.frameX, this.frameY + this.frameH - FOOTER_ACTION_OFFSET);
    }

    /**
     * Width the footer needs: the right edge of the last button when laid out from origin 0, plus
     * a 10 px margin. minFrameWidth uses it so the footer never overflows the frame.
     */
    private int footerMinFrameWidth() {
        FooterLayout layout = this.footerLayout(0, 0);
        return layout.requestX() + layout.requestW() + 10;
    }

    /**
     * Computes every footer slot for the given origin X and footer row Y.
     */
    private FooterLayout footerLayout(int originX, int footerY) {
        // Slots are chained left to right: hand button, database button, group gap, amount field,
        // unit button, price label and field, calculator button, group gap, sell and request
        // buttons. Example with origin 0: hand at 10, database at 10 + 68 + 4 = 82, amount at 82 +
        // 72 + 16 = 170, unit at 170 + 42 + 4 = 216, price label at 216 + 50 + 4 = 270.
        int gap = 4;
        int margin = 10;
        int handW = 68;
        int databaseW = 72;
        int amountW = 42;
        int unitW = 50;
        int priceW = CALCULATOR_FIELD_W;
        // Button widths follow their label widths so longer labels still fit.
        int calculatorW = this.field_22793.method_1727(CALCULATOR_BUTTON_LABEL) + 16;
        int sellW = this.field_22793.method_1727(SELL_BUTTON_LABEL) + 20;
        int requestW = this.field_22793.method_1727(REQUEST_BUTTON_LABEL) + 20;
        int groupGap = GROUP_GAP;
        int handX = originX + margin;
        int databaseX = handX + handW + gap;
        int amountX = databaseX + databaseW + groupGap;
        int unitX = amountX + amountW + gap;
        int priceLabelX = unitX + unitW + gap;
        int priceX = priceLabelX + this.field_22793.method_1727(PRICE_LABEL) + 3;
        int calculatorX = priceX + priceW + gap;
        int sellX = calculatorX + calculatorW + groupGap;
        int requestX = sellX + sellW + gap;
        return new FooterLayout(footerY, handX, handW, databaseX, databaseW, amountX, amountW,
                unitX, unitW, priceLabelX, priceX, priceW, calculatorX, calculatorW,
                sellX, sellW, requestX, requestW);
    }

    /**
     * Cache key for a name component: the payload by identity, the suffix (null counts as "") and
     * the width limit. hashCode uses System.identityHashCode to match the identity comparison in
     * equals.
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

        public boolean equals(Object other) {
            return other instanceof NameKey key && (this.item == key.item && this.maxWidth == key.maxWidth && this.suffix.equals(key.suffix));
        }

        public int hashCode() {
            return (System.identityHashCode(this.item) * 31 + this.suffix.hashCode()) * 31 + this.maxWidth;
        }
    }

    /**
     * Rectangle of one footer or header button; contains includes all four edges.
     */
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

        boolean contains(double mx, double my) {
            return mx >= this.x && mx <= this.x + this.w && my >= this.y && my <= this.y + this.h;
        }
    }

    /**
     * Rectangle of a listing-level button. y and h are mutable so clipTo can shrink the rectangle
     * to the visible band after drawing.
     */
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
            return this.h > 0 && mx >= this.x && mx <= this.x + this.w && my >= this.y && my <= this.y + this.h;
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    /**
     * Rectangle of an info badge, carrying the message screen's title and text.
     */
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
            return this.h > 0 && mouseX >= this.x && mouseX <= this.x + this.w && mouseY >= this.y && mouseY <= this.y + this.h;
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    /**
     * Rectangle of a pending-rating card on the home view.
     */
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
            return this.h > 0 && mouseX >= this.x && mouseX <= this.x + this.w && mouseY >= this.y && mouseY <= this.y + this.h;
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    /**
     * Rectangle of a category button; the home button uses the sentinel "__HOME__" as its
     * category.
     */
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

        boolean contains(double mx, double my) {
            return this.h > 0 && mx >= this.x && mx <= this.x + this.w && my >= this.y && my <= this.y + this.h;
        }

        /**
         * Confines the row to the band between top and bottom: a partially visible row is shortened,
         * a row entirely outside the band collapses to zero height, which {@link #contains} rejects.
         */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

    /**
     * What a footer or header button does when clicked; method_25402 switches on this value.
     */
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

    /**
     * Recreates the bid field for the selected listing. Typed text and focus carry over only when
     * the old field belonged to the same blockId, so a refresh that swaps the ListingView instance
     * keeps the input, while switching to another listing starts empty.
     */
    private void rebuildInputs() {
        boolean sameListing = bidField != null && bidFieldListingId != null && selectedListing != null
                && bidFieldListingId.equals(selectedListing.blockId);
        String previousBid = sameListing ? bidField.method_1882() : "";
        boolean wasFocused = sameListing && bidField.method_25370();
        // The old field is removed first so at most one bid field is ever registered.
        if (bidField != null) {
            method_37066(bidField);
            bidField = null;
        }
        bidFieldListingId = null;

        // Only listings open for bidding get a field. The button label depends on the listing
        // type.
        if (canBidOnListing(selectedListing)) {
            String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
            int gap = 4;
            int inputX = rightX + 12;
            int inputRight = rightX + rightW - 12;
            // The field keeps room for the submit button, which drawBidSubmitButton draws 4 px to
            // its right, but never shrinks below the width of "999" plus padding. Example: rightW
            // 205 gives inputX rightX+12, inputRight rightX+193, and with a 70 px button the field
            // is 181 - 4 - 70 = 107 px wide.
            int minFieldW = field_22793.method_1727("999") + 12;
            int buttonW = Math.max(field_22793.method_1727(buttonText) + 20, 70);
            int fieldW = Math.max(inputRight - inputX - gap - buttonW, minFieldW);
            int inputY = rightBidInputY();
            bidField = new class_342(field_22793, inputX, inputY, fieldW, 20, class_2561.method_43470("Preis"));
            OpkontorPriceInput.attach(bidField);
            bidField.method_1852(previousBid);
            bidFieldListingId = selectedListing.blockId;
            method_37063(bidField);
            // Refocusing restores the typing position after a refresh.
            if (wasFocused) {
                method_25395(bidField);
                bidField.method_25365(true);
                bidField.method_1872(false);
            }
        }
    }

    private boolean canShowBidInput() {
        return canBidOnListing(selectedListing);
    }

    /**
     * Bidding requires a listing that is not the viewer's own, not shown in the matching own-list
     * mode, not yet accepted, validated, and without an existing bid from the viewer.
     */
    private boolean canBidOnListing(ListingView listing) {
        return listing != null && !listing.mine && !isOwnListingsMode(listing) && !listing.accepted && listing.valid && !listing.hasMyBid;
    }

    /**
     * In the own-list modes a listing of the matching type counts as the viewer's own even if its
     * mine flag is false, so no bid field is offered there.
     */
    private boolean isOwnListingsMode(ListingView listing) {
        return listing != null && ((mode == Mode.MY_SELL && !isRequest(listing)) || (mode == Mode.MY_REQUESTS && isRequest(listing)));
    }

    /**
     * Screen y of the bid field: the right pane's content origin, shifted by the scroll offset,
     * plus the field's offset inside the content.
     */
    private int rightBidInputY() {
        return topY + 16 - rightScroll + rightBidInputContentY();
    }

    /**
     * The field occupies the last 20 px of the predicted content height, which is why every
     * bidding branch of computeRightContentHeight ends with + 20.
     */
    private int rightBidInputContentY() {
        return Math.max(rightContentHeight() - 20, 0);
    }

    /**
     * Repositions the bid field on every frame after the right pane is drawn. The field is drawn
     * by renderWidgets, after the clipped panel drawing, so it is shown and active only while it
     * lies fully inside the panel; a partly scrolled-out field is hidden rather than spilling over
     * the frame.
     */
    private void updateBidInputLayout() {
        if (bidField == null) return;

        if (!canShowBidInput()) {
            bidField.field_22764 = false;
            bidField.field_22763 = false;
            return;
        }

        String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
        int gap = 4;
        int inputX = rightX + 12;
        int inputRight = rightX + rightW - 12;
        int minFieldW = field_22793.method_1727("999") + 12;
        int buttonW = Math.max(field_22793.method_1727(buttonText) + 20, 70);
        int fieldW = Math.max(inputRight - inputX - gap - buttonW, minFieldW);
        int inputY = rightBidInputY();
        boolean fullyInsideRightPanel = inputY >= topY + 1 && inputY + 20 <= topY + panelH - 1;

        bidField.method_46421(inputX);
        bidField.method_46419(inputY);
        bidField.method_25358(fieldW);
        bidField.field_22764 = fullyInsideRightPanel;
        bidField.field_22763 = fullyInsideRightPanel;
    }

    /**
     * The submit button is drawn after the widgets, next to the field, and only while the field is
     * visible; its SUBMIT_BID hit sends the click to submitBid.
     */
    private void drawBidSubmitButton(class_332 context, int mouseX, int mouseY) {
        if (bidField == null || !bidField.field_22764 || !canShowBidInput()) return;
        String buttonText = isRequest(selectedListing) ? "Anbieten" : "Bieten";
        int buttonW = Math.max(field_22793.method_1727(buttonText) + 20, 70);
        int buttonX = bidField.method_46426() + bidField.method_25368() + 4;
        int buttonY = bidField.method_46427();
        drawActionButton(context, buttonX, buttonY, buttonW, 20, buttonText, ActionType.SUBMIT_BID, mouseX, mouseY);
    }

    @Override
    protected int minUiWidth() {
        // Adds 16 px for the two 8 px SCREEN_PADDING margins that computeLayout falls back to on
        // narrow screens.
        return minFrameWidth() + 16;
    }

    @Override
    protected int minUiHeight() {
        return MIN_UI_HEIGHT;
    }

    /**
     * The left column must fit the widest category label plus 8 px of text inset and 16 px of
     * button inset, and never drops below MIN_LEFT_W.
     */
    private int minLeftWidth() {
        int widest = field_22793.method_1727(label("HOME"));
        for (String category : CATEGORIES) {
            widest = Math.max(widest, field_22793.method_1727(label(category)));
        }
        return Math.max(MIN_LEFT_W, widest + 8 + 16);
    }

    /**
     * The three column minimums plus 40 px (20 px content padding and two 10 px gaps between
     * columns), or the footer's need, whichever is wider.
     */
    private int minFrameWidth() {
        return Math.max(
                minLeftWidth() + MIN_MID_W + MIN_RIGHT_W + 40,
                footerMinFrameWidth());
    }

    /**
     * Splits the screen into frame and columns. Example for an 800 x 450 screen: marginX =
     * round(24) = 24, frameW = 752, contentW = 732, leftW = max(146, minLeftWidth), rightW =
     * max(205, 130), midW = 732 - 146 - 205 - 20 = 361; panelH = frameH - 46 - 74.
     */
    private void computeLayout() {
        int marginX = Math.max(Math.round(field_22789 * WINDOW_MARGIN_RATIO), MIN_WINDOW_MARGIN);
        int marginY = Math.max(Math.round(field_22790 * WINDOW_MARGIN_RATIO), MIN_WINDOW_MARGIN);
        int minNeededW = minFrameWidth();
        // When the proportional margins would leave less than the minimum frame width (or less
        // than 180 px of height), the margins fall back to 8 px padding.
        if (field_22789 - marginX * 2 < minNeededW) marginX = SCREEN_PADDING;
        if (field_22790 - marginY * 2 < 180) marginY = SCREEN_PADDING;

        frameX = marginX;
        frameY = marginY;
        frameW = Math.max(field_22789 - marginX * 2, 1);
        frameH = Math.max(field_22790 - marginY * 2, 1);
        topY = frameY + HEADER_HEIGHT;
        // Keeps a 60 px panel even on very short screens; content then scrolls.
        panelH = Math.max(frameH - HEADER_HEIGHT - FOOTER_HEIGHT, 60);

        int contentW = Math.max(frameW - 20, 1);
        leftW = Math.max(Math.round(contentW * 0.20F), minLeftWidth());
        rightW = Math.max(Math.round(contentW * 0.28F), MIN_RIGHT_W);
        midW = contentW - leftW - rightW - 20;
        // Middle column too narrow: take the missing width from the right column first, then from the left one
        if (midW < MIN_MID_W) {
            int missing = MIN_MID_W - midW;
            // rightW is never below MIN_RIGHT_W here, so the lower bound of this clamp never
            // exceeds its upper bound.
            int reduceRight = Math.clamp(rightW - MIN_RIGHT_W, 0, missing);
            rightW -= reduceRight;
            missing -= reduceRight;
            int reduceLeft = Math.min(Math.max(leftW - minLeftWidth(), 0), missing);
            leftW -= reduceLeft;
            // After taking width from both side columns the middle is floored at 60 px, even if
            // that lets the frame overflow.
            midW = Math.max(contentW - leftW - rightW - 20, 60);
        }

        leftX = frameX + 10;
        midX = leftX + leftW + INNER_GAP;
        rightX = midX + midW + INNER_GAP;

        // Clamps the right column so it never crosses the frame's inner right edge, with a floor
        // of 40 px.
        int maxRightEdge = frameX + frameW - 10;
        if (rightX + rightW > maxRightEdge) {
            rightW = Math.max(maxRightEdge - rightX, 40);
        }
    }

    /**
     * Both close paths mark the screen as gone and detach the listener, so later state changes
     * stop reaching this screen.
     */
    @Override
    public void method_25419() {
        sync.setScreenOpen(false);
        sync.removeListener(this);
        super.method_25419();
    }

    @Override
    public void method_25432() {
        sync.setScreenOpen(false);
        sync.removeListener(this);
        super.method_25432();
    }

    @Override
    protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        // Dims the whole screen behind the frame.
        context.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        // Layout is recomputed every frame, so a resize or scale change takes effect without
        // reinitialising.
        computeLayout();
        // The home view only shows while no search text is typed; a query switches HOME into
        // listing mode.
        boolean home = mode == Mode.HOME && !hasSearchQuery();
        refreshHomeData(home);
        // Content size may have shrunk since the last frame, so offsets are clamped before
        // anything is drawn with them.
        clampScrolls();
        // Every hit list is rebuilt by the draw calls below; a stale entry would react to a click
        // on a control that is no longer drawn.
        middleRows.clear();
        homeBidRows.clear();
        pendingRatingRows.clear();
        acceptButtons.clear();
        counterOfferButtons.clear();
        acceptCounterOfferButtons.clear();
        recounterOfferButtons.clear();
        rejectCounterOfferButtons.clear();
        deleteBidButtons.clear();
        rejectBidButtons.clear();
        withdrawBidButtons.clear();
        rejectedBidDeleteButtons.clear();
        rejectedBidCounterButtons.clear();
        deleteListingButtons.clear();
        priceLimitButtons.clear();
        ratingButtons.clear();
        hideListingButtons.clear();
        restrictionNoteButtons.clear();
        reportButtons.clear();
        handoverButtons.clear();
        categoryButtons.clear();
        actionButtons.clear();
        leftModeButtons.clear();
        hoverTooltip = null;

        drawPanels(context);
        drawSearchModeAction(context, mouseX, mouseY);
        drawFooterCredits(context, mouseX, mouseY);
        drawFooterActionButtons(context, mouseX, mouseY);
        drawSettingsButton(context, mouseX, mouseY);
        // The left column is drawn in two bands: categories above leftCategoryClipBottom and mode
        // buttons below, so scrolling the categories never covers the mode buttons.
        if (enableScissorIfVisible(context, leftX + 1, topY + 1, leftX + leftW - 1, leftCategoryClipBottom())) {
            // hoverClip limits hover highlighting to the same band as the scissor, so a row
            // clipped out of view does not light up under the cursor.
            hoverClip(topY + 1, leftCategoryClipBottom());
            drawCategoryButtons(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        if (enableScissorIfVisible(context, leftX + 1, leftCategoryClipBottom(), leftX + leftW - 1, topY + panelH - 1)) {
            hoverClip(leftCategoryClipBottom(), topY + panelH - 1);
            drawLeftModeButtons(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        context.method_27534(this.field_22793, field_22785, frameX + frameW / 2, frameY + 4, OpkontorTheme.COLOR_GOLD);
        if (ALPHA_TEST) {
            context.method_27534(this.field_22793, ALPHA_TITLE_LINE, frameX + frameW / 2, frameY + 4 + this.field_22793.field_2000 + 1, OpkontorTheme.COLOR_GOLD);
        }
        // The middle band starts below the search controls, so scrolled cards pass under them
        // instead of over them.
        if (enableScissorIfVisible(context, midX + 1, middleContentClipTop(), midX + midW - 1, topY + panelH - 1)) {
            hoverClip(middleContentClipTop(), topY + panelH - 1);
            drawMiddle(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        if (enableScissorIfVisible(context, rightX + 1, topY + 1, rightX + rightW - 1, topY + panelH - 1)) {
            hoverClip(topY + 1, topY + panelH - 1);
            drawRight(context, mouseX, mouseY);
            hoverClipOff();
            context.method_44380();
        }
        // Shrinks every recorded hit rectangle to its visible band, so a click on a clipped part
        // of a row does nothing.
        clipPanelHits();
        drawScrollHint(context);

        // Runs after drawRight so the field follows the content height just computed for this
        // frame.
        updateBidInputLayout();

        // The calculator box is drawn after the panels and before the widgets, so its per-piece
        // field is drawn on top of the box.
        drawPriceCalculator(context, mouseX, mouseY);

        renderWidgets(context, mouseX, mouseY, delta);
        drawBidSubmitButton(context, mouseX, mouseY);
        drawScreenNotices(context, mouseX, mouseY);
        if (hoverTooltip != null) {
            drawGoldTooltip(context, hoverTooltip.getString(), mouseX, mouseY);
        }
    }

    /**
     * Draws a single-line tooltip 12 px right of and 12 px above the cursor, clamped so it stays
     * on screen.
     */
    private void drawGoldTooltip(class_332 context, String text, int mouseX, int mouseY) {
        int padX = 5;
        int padY = 4;
        int boxW = field_22793.method_1727(text) + padX * 2;
        int boxH = field_22793.field_2000 + padY * 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        // The inner max keeps the upper bound at least 2. Without it, Math.clamp would throw
        // when the box is wider or taller than the screen.
        x = Math.clamp(x, 2, Math.max(field_22789 - boxW - 2, 2));
        y = Math.clamp(y, 2, Math.max(field_22790 - boxH - 2, 2));
        context.method_25294(x, y, x + boxW, y + boxH, OpkontorTheme.COLOR_PANEL_BACKGROUND);
        OpkontorTheme.draw3DBorder(context, x, y, boxW, boxH, OpkontorTheme.COLOR_GOLD, OpkontorTheme.COLOR_GOLD_SHADOW);
        context.method_25303(field_22793, text, x + padX, y + padY, -1);
    }

    /**
     * Draws a scrollbar for each column; drawScrollBar skips tracks with no height.
     */
    private void drawScrollHint(class_332 context) {
        drawScrollBar(context, scrollGeom(ScrollColumn.LEFT));
        drawScrollBar(context, scrollGeom(ScrollColumn.MIDDLE));
        drawScrollBar(context, scrollGeom(ScrollColumn.RIGHT));
    }

    /**
     * A 2 px track with a 4 px wide, 18 px tall gold thumb, drawn only when the column can scroll.
     */
    private void drawScrollBar(class_332 context, ScrollGeom g) {
        if (g.trackBottom <= g.trackTop) return;
        context.method_25294(g.barX, g.trackTop, g.barX + 2, g.trackBottom, 1429024053);
        if (g.hasThumb()) {
            int thumbY = g.thumbY();
            context.method_25294(g.barX - 1, thumbY, g.barX + 2 + 1, thumbY + SCROLL_THUMB_HEIGHT, OpkontorTheme.COLOR_GOLD);
        }
    }

    /**
     * The left track ends at the category clip bottom, so it covers only the scrolling category
     * list and not the mode buttons.
     */
    private ScrollGeom scrollGeom(ScrollColumn column) {
        return switch (column) {
            case LEFT -> new ScrollGeom(leftX + leftW - 5, topY + 4, leftCategoryClipBottom() - 4, maxLeftScroll(), leftScroll);
            case MIDDLE -> new ScrollGeom(midX + midW - 5, topY + 4, topY + panelH - 4, maxMiddleScroll(), middleScroll);
            case RIGHT -> new ScrollGeom(rightX + rightW - 5, topY + 4, topY + panelH - 4, maxRightScroll(), rightScroll);
        };
    }

    /**
     * Stores a new offset for a column, clamped to that column's range.
     */
    private void setScroll(ScrollColumn column, int value) {
        switch (column) {
            case LEFT -> leftScroll = clampScroll(value, maxLeftScroll());
            case MIDDLE -> middleScroll = clampScroll(value, maxMiddleScroll());
            case RIGHT -> rightScroll = clampScroll(value, maxRightScroll());
        }
    }

    /**
     * Scrollbar geometry for one column, built fresh on every call. Example: track 100 to 300
     * gives thumb positions 102 to 280 and a travel of max(200 - 8, 18) - 18 = 174 px; with scroll
     * 50 of 100 the thumb top is 102 + round(174 * 0.5) = 189.
     */
    @Environment(EnvType.CLIENT)
    private static final class ScrollGeom {
        final int barX;
        final int trackTop;
        final int trackBottom;
        final int maxScroll;
        final int scroll;

        ScrollGeom(int barX, int trackTop, int trackBottom, int maxScroll, int scroll) {
            this.barX = barX;
            this.trackTop = trackTop;
            this.trackBottom = trackBottom;
            this.maxScroll = maxScroll;
            this.scroll = scroll;
        }

        /**
         * A thumb is drawn only when there is something to scroll and the track is tall enough to
         * hold it.
         */
        boolean hasThumb() {
            return maxScroll > 0 && trackBottom > trackTop && thumbMaxY() >= thumbMinY();
        }

        private int thumbMinY() {
            return trackTop + 2;
        }

        private int thumbMaxY() {
            return trackBottom - SCROLL_THUMB_HEIGHT - 2;
        }

        /**
         * Usable travel for the thumb top; the track height is floored at the thumb height so
         * travel is never negative.
         */
        private int thumbTravel() {
            int trackHeight = Math.max(trackBottom - trackTop - 8, SCROLL_THUMB_HEIGHT);
            return trackHeight - SCROLL_THUMB_HEIGHT;
        }

        /**
         * Maps the scroll offset linearly onto the travel; a zero maxScroll puts the thumb at the
         * top.
         */
        int thumbY() {
            int minY = thumbMinY();
            int maxY = thumbMaxY();
            if (maxScroll <= 0 || maxY < minY) return minY;
            return Math.clamp(minY + Math.round(thumbTravel() * ((float) scroll / (float) maxScroll)), minY, maxY);
        }

        /**
         * Inverse of thumbY: 189 on the example track gives rel = 189 - 102 = 87 and scroll
         * round(87 / 174 * 100) = 50. A desired top above or below the track clamps to 0 or
         * maxScroll.
         */
        int scrollForThumbTop(int desiredThumbTop) {
            int travel = thumbTravel();
            if (travel <= 0) return 0;
            int rel = Math.clamp(desiredThumbTop - (trackTop + 2), 0, travel);
            return Math.round((float) rel / (float) travel * maxScroll);
        }

        /**
         * The grab area reaches 4 px past each side of the 2 px bar, giving a 10 px wide target.
         */
        boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= barX - SCROLL_GRAB_PADDING && mouseX <= barX + 2 + SCROLL_GRAB_PADDING
                    && mouseY >= trackTop && mouseY <= trackBottom;
        }
    }

    /**
     * Starts a thumb drag when a click lands on a scrollable track. Grabbing the thumb keeps the
     * cursor's offset inside it; a click elsewhere on the track jumps there first.
     */
    private boolean tryBeginScrollDrag(double mouseX, double mouseY) {
        for (ScrollColumn column : ScrollColumn.values()) {
            ScrollGeom g = scrollGeom(column);
            if (!g.hasThumb() || !g.containsTrack(mouseX, mouseY)) continue;

            int thumbTop = g.thumbY();
            if (mouseY >= thumbTop && mouseY < thumbTop + SCROLL_THUMB_HEIGHT) {
                // Keeping this offset during the drag stops the thumb from snapping its top to the
                // cursor.
                scrollDragGrabOffset = (int) Math.round(mouseY - thumbTop);
            } else {
                // Clicked on the track outside the thumb: center the thumb on the cursor
                scrollDragGrabOffset = 9;
                // 9 is half the 18 px thumb height.
                setScroll(column, g.scrollForThumbTop((int) Math.round(mouseY) - scrollDragGrabOffset));
            }
            draggingScroll = column;
            return true;
        }
        return false;
    }

    /**
     * New notices go to the front and the oldest are dropped beyond four, so at most four are
     * shown.
     */
    public void addScreenNotice(OpkontorSyncManager.NoticeType type, class_2561 message) {
        screenNotices.add(0, new OpkontorNoticeOverlay.Notice(type, message, System.currentTimeMillis()));
        while (screenNotices.size() > 4) screenNotices.remove(screenNotices.size() - 1);
    }

    /**
     * Runs action at once when the item database has entries; otherwise shows a loading notice,
     * starts a forced sync and runs the action once that finishes. whenComplete ignores the error
     * argument, so the action also runs after a failed sync, and marketItemRejection then applies
     * its no-catalog rules.
     */
    private void withDatabaseReady(Runnable action) {
        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        if (database.hasEntries()) {
            action.run();
            return;
        }
        showDatabaseLoadingNotice();
        // The completion is passed to the client's execute instead of running directly inside the
        // callback.
        database.synchronizeAsync(true).whenComplete((entries, error) -> class_310.method_1551().execute(() -> {
            clearDatabaseLoadingNotice();
            action.run();
        }));
    }

    /**
     * Long.MAX_VALUE keeps the notice from expiring on its own; it stays until
     * clearDatabaseLoadingNotice removes it.
     */
    private void showDatabaseLoadingNotice() {
        clearDatabaseLoadingNotice();
        databaseLoadingNotice = new OpkontorNoticeOverlay.Notice(
                OpkontorSyncManager.NoticeType.INFO,
                class_2561.method_43470("Item-Datenbank wird geladen…"),
                System.currentTimeMillis(),
                Long.MAX_VALUE);
        screenNotices.add(0, databaseLoadingNotice);
        while (screenNotices.size() > 4) screenNotices.remove(screenNotices.size() - 1);
    }

    private void clearDatabaseLoadingNotice() {
        if (databaseLoadingNotice != null) {
            screenNotices.remove(databaseLoadingNotice);
            databaseLoadingNotice = null;
        }
    }

    /**
     * Expired notices are dropped before drawing; the box width follows the frame but stays
     * between 180 and 360 px.
     */
    private void drawScreenNotices(class_332 context, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        screenNotices.removeIf(notice -> notice.expired(now));
        if (screenNotices.isEmpty()) return;

        int noticeW = Math.clamp(frameW - 32, 180, 360);
        OpkontorNoticeOverlay.draw(context, field_22793, screenNotices, now, frameX + frameW - noticeW - 14, frameY + 14, noticeW, mouseX, mouseY);
    }

    private int darken(int argb, float factor) {
        return OpkontorTheme.darken(argb, factor);
    }

    /**
     * Unit for the footer amount: the amount is multiplied by multiplier, so 5 in STACKS means 320
     * pieces. next cycles PIECES, STACKS, DOUBLE_CHESTS and back.
     */
    @Environment(EnvType.CLIENT)
    private enum AmountUnit {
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

        AmountUnit next() {
            return switch (this) {
                case PIECES -> STACKS;
                case STACKS -> DOUBLE_CHESTS;
                case DOUBLE_CHESTS -> PIECES;
            };
        }
    }

    /**
     * Absolute x positions and widths of every footer slot for one footer row y, as computed by
     * footerLayout.
     */
    @Environment(EnvType.CLIENT)
    private record FooterLayout(int footerY, int handX, int handW, int databaseX, int databaseW, int amountX,
                                int amountW, int unitX, int unitW, int priceLabelX, int priceX, int priceW,
                                int calculatorX, int calculatorW, int sellX, int sellW, int requestX, int requestW) {
    }

    /**
     * Draws the frame, the three panel backgrounds, the dividers in the middle of each 10 px gap,
     * inset borders and the column headings above each panel.
     */
    private void drawPanels(class_332 context) {
        context.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, OpkontorTheme.COLOR_WINDOW_BACKGROUND);
        OpkontorTheme.drawGoldWindowBorder(context, frameX, frameY, frameW, frameH);

        context.method_25294(leftX, topY, leftX + leftW, topY + panelH, OpkontorTheme.COLOR_PANEL_BACKGROUND);
        context.method_25294(midX, topY, midX + midW, topY + panelH, OpkontorTheme.COLOR_PANEL_BACKGROUND);
        context.method_25294(rightX, topY, rightX + rightW, topY + panelH, OpkontorTheme.COLOR_PANEL_BACKGROUND);

        int dividerA = leftX + leftW + 4;
        int dividerB = midX + midW + 4;
        OpkontorTheme.drawVerticalDivider(context, dividerA, topY, panelH);
        OpkontorTheme.drawVerticalDivider(context, dividerB, topY, panelH);
        OpkontorTheme.drawHorizontalDivider(context, frameX + 5, frameY + HEADER_HEIGHT - 5, frameW - 10);
        OpkontorTheme.drawInset3DBorder(context, leftX, topY, leftW, panelH);
        OpkontorTheme.drawInset3DBorder(context, midX, topY, midW, panelH);
        OpkontorTheme.drawInset3DBorder(context, rightX, topY, rightW, panelH);

        // The heading offsets are fixed approximations of half the text width, not measured
        // widths.
        context.method_25303(field_22793, "Kategorien", leftX + (leftW / 2) - 25, topY - 15, OpkontorTheme.COLOR_GOLD);
        context.method_25303(field_22793, "Markt", midX + (midW / 2) - 15, topY - 15, OpkontorTheme.COLOR_GOLD);
        context.method_25303(field_22793, "Details", rightX + (rightW / 2) - 15, topY - 15, OpkontorTheme.COLOR_GOLD);
    }

    /**
     * Places the search mode switch using the same 310 px threshold as initSearchWidgets: beside
     * the search field on wide panels, on its own row 32 px below the panel top on narrow ones.
     */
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
            w = Math.max(midW - 20, 40);
        } else {
            w = 122;
            x = midX + midW - w - 10;
            y = topY + 8;
        }

        drawSearchModeSwitch(context, x, y, w, h, mouseX, mouseY);
    }

    /**
     * Draws a two-sided switch with a gold knob over the active side; the active label is drawn
     * white and the other muted. The whole switch is a single SEARCH_MODE hit, so a click anywhere
     * on it toggles the mode.
     */
    private void drawSearchModeSwitch(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
        boolean hover = hovered(x, y, width, height, mouseX, mouseY);
        boolean requestsActive = searchMode == SearchMode.REQUESTS;
        int trackColor = hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND;
        int topShade = hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT;
        int bottomShade = hover ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK;
        int knobColor = hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD;
        // The knob covers half the switch but is at least 20 px wide.
        int knobWidth = Math.max(width / 2, 20);
        int knobX = requestsActive ? x + width - knobWidth : x;

        drawSwitchPill(context, x, y, width, height, trackColor);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, topShade, bottomShade);
        drawSwitchPill(context, knobX + 2, y + 2, knobWidth - 4, height - 4, knobColor);
        OpkontorTheme.draw3DBorder(context, knobX + 2, y + 2, knobWidth - 4, height - 4, 0x88FFFFFF, OpkontorTheme.COLOR_GOLD_SHADOW);

        int offersCenter = x + knobWidth / 2;
        int requestsCenter = x + width - knobWidth / 2;
        context.method_25300(field_22793, "Angebote", offersCenter, y + (height - 8) / 2, requestsActive ? OpkontorTheme.COLOR_TEXT_MUTED : -1);
        context.method_25300(field_22793, "Gesuche", requestsCenter, y + (height - 8) / 2, requestsActive ? -1 : OpkontorTheme.COLOR_TEXT_MUTED);
        actionButtons.add(new ActionHit(x, y, width, height, ActionType.SEARCH_MODE));
    }

    private void drawSwitchPill(class_332 context, int x, int y, int width, int height, int color) {
        // Widths or heights of zero or less draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Three overlapping fills give the pill its rounded corners
        context.method_25294(x + 2, y, x + width - 2, y + height, color);
        context.method_25294(x, y + 2, x + width, y + height - 2, color);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, color);
    }

    /**
     * Draws the version on the left and the credits with the link on the right, aligned to the
     * frame edge. The live indicator's width is 14 px plus its label: LIVE_GAP 6 + LIVE_DOT_SIZE 5
     * + LIVE_DOT_TEXT_GAP 3.
     */
    private void drawFooterCredits(class_332 context, int mouseX, int mouseY) {
        String leadIn = "Created by ";
        String creator = "Creator+ ExampleAuthor";
        String live = "    " + TWITCH_URL;

        boolean twitchLive = sync.isTwitchLive();
        int liveTextW = twitchLive ? 14 + field_22793.method_1727(LIVE_LABEL) : 0;

        int footerY = frameY + frameH - FOOTER_CREDITS_OFFSET;
        int creditsWidth = field_22793.method_1727(leadIn) + field_22793.method_1727(creator) + field_22793.method_1727(live) + liveTextW;
        int startX = frameX + frameW - creditsWidth - 10;
        int versionX = frameX + 10;
        // The version text gets whatever room the credits leave, at least 40 px, and is trimmed
        // with "..." to fit.
        int maxVersionWidth = Math.max(startX - versionX - 8, 40);
        String versionText = trim("Version " + modVersion(), maxVersionWidth);
        context.method_25303(field_22793, versionText, versionX, footerY, OpkontorTheme.COLOR_TEXT_MUTED);

        int x = startX;
        context.method_25303(field_22793, leadIn, x, footerY, -1);
        x += field_22793.method_1727(leadIn);
        context.method_25303(field_22793, creator, x, footerY, 0xFFFF00FF);
        x += field_22793.method_1727(creator);

        // The link text starts after the leading spaces of the URL string
        int urlX = x + field_22793.method_1727("    ");
        int urlW = field_22793.method_1727(live.trim());
        int urlH = 9;
        boolean hover = mouseX >= urlX && mouseX <= urlX + urlW
                && mouseY >= footerY && mouseY <= footerY + urlH;

        // The link rectangle is saved for the click handler; twitchLinkVisible becomes true on the
        // first draw.
        twitchLinkX = urlX;
        twitchLinkY = footerY;
        twitchLinkW = urlW;
        twitchLinkH = urlH;
        twitchLinkVisible = true;

        int linkColor = hover ? 0xFFE080FF : 0xFFB000FF;
        context.method_25303(field_22793, live, x, footerY, linkColor);
        // A one-pixel underline on the last row of the link text.
        context.method_25294(urlX, footerY + urlH - 1, urlX + urlW, footerY + urlH, linkColor);

        if (twitchLive) {
            int dotX = urlX + urlW + LIVE_GAP;
            int dotY = footerY + (urlH - LIVE_DOT_SIZE) / 2;
            // Two overlapping rectangles give the dot rounded corners.
            context.method_25294(dotX + 1, dotY, dotX + LIVE_DOT_SIZE - 1, dotY + LIVE_DOT_SIZE, COLOR_LIVE);
            context.method_25294(dotX, dotY + 1, dotX + LIVE_DOT_SIZE, dotY + LIVE_DOT_SIZE - 1, COLOR_LIVE);
            context.method_25303(field_22793, LIVE_LABEL, dotX + LIVE_DOT_SIZE + LIVE_DOT_TEXT_GAP, footerY, COLOR_LIVE);
        }
    }

    /**
     * Friendly version string of the installed mod, or "unbekannt" when the loader does not know
     * it.
     */
    private String modVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unbekannt");
    }

    /**
     * Lays out and draws the footer. The fields are moved on every frame because the frame can
     * change size; the line above the buttons names the item the footer acts on, the database pick
     * when one is set and the main-hand item otherwise.
     */
    private void drawFooterActionButtons(class_332 context, int mouseX, int mouseY) {
        int footerY = frameY + frameH - FOOTER_ACTION_OFFSET;
        FooterLayout layout = footerLayout();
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
        int maxItemWidth = Math.max(frameX + frameW - itemX - 20, 40);
        List<ItemPayload.FormattedSegment> itemDisplayName = selectedItem
                ? itemNameSegments(selectedDatabaseItem)
                : mainHandItemNameSegments();
        // The name is trimmed to the line width left after the source label, but to no less than
        // 12 px.
        class_2561 itemDisplayText = formattedSegmentsComponent(
                itemDisplayName,
                "",
                Math.max(maxItemWidth - field_22793.method_1727(itemSourceLabel), 12)
        );
        context.method_25303(field_22793, itemSourceLabel, itemX, itemY, OpkontorTheme.COLOR_TEXT_MUTED);
        context.method_27535(field_22793, itemDisplayText, itemX + field_22793.method_1727(itemSourceLabel), itemY, -1);
        drawActionButton(context, layout.handX(), footerY, layout.handW(), 20, "Aus Hand", ActionType.USE_HAND_ITEM, mouseX, mouseY);
        drawActionButton(context, layout.databaseX(), footerY, layout.databaseW(), 20, "Item-DB", ActionType.ITEM_DATABASE, mouseX, mouseY);
        // The unit button always uses the gold switch colors; the calculator button uses them only
        // while the calculator is open.
        drawActionButton(context, layout.unitX(), footerY, layout.unitW(), 20, requestAmountUnit.label, ActionType.AMOUNT_UNIT, mouseX, mouseY, true);
        context.method_25303(field_22793, PRICE_LABEL, layout.priceLabelX(), footerY + 6, OpkontorTheme.COLOR_TEXT_MUTED);
        drawActionButton(context, layout.calculatorX(), footerY, layout.calculatorW(), 20, CALCULATOR_BUTTON_LABEL, ActionType.PRICE_CALCULATOR, mouseX, mouseY, priceCalculatorOpen);
        drawActionButton(context, layout.sellX(), footerY, layout.sellW(), 20, SELL_BUTTON_LABEL, ActionType.SELL_FROM_HAND, mouseX, mouseY);
        drawActionButton(context, layout.requestX(), footerY, layout.requestW(), 20, REQUEST_BUTTON_LABEL, ActionType.REQUEST_FROM_HAND, mouseX, mouseY);
    }

    /**
     * Draws the calculator box above the price field, or hides the per-piece field and zeroes the
     * box size when closed. The height is the sum of its rows: 6 + label line + 4 + 20 (field) + 6
     * + line + 2 + line + 6, which with a 9 px font is 71 px. The box stays inside the frame
     * horizontally and at least 4 px below its top.
     */
    private void drawPriceCalculator(class_332 context, int mouseX, int mouseY) {
        priceCalculatorButtons.clear();
        if (!priceCalculatorOpen) {
            calculatorBoxW = 0;
            calculatorBoxH = 0;
            if (unitPriceField != null) {
                unitPriceField.field_22764 = false;
                unitPriceField.field_22763 = false;
            }
            return;
        }
        FooterLayout layout = footerLayout();

        // The preview uses the non-throwing amount reader, so half-typed input shows "-" instead
        // of raising an error.
        Integer previewPieces = calculatorPieces();
        String quantityLine = "Menge: " + calculatorAmountText(previewPieces);
        String totalLine = "Gesamt: " + calculatorTotalText(previewPieces);

        int fieldW = CALCULATOR_FIELD_W;
        int applyW = field_22793.method_1727(CALCULATOR_APPLY_LABEL) + 16;
        int pad = 8;
        int inputGap = 4;
        int textW = Math.max(fieldW + inputGap + applyW,
                Math.max(field_22793.method_1727(quantityLine),
                        field_22793.method_1727(totalLine)));
        calculatorBoxW = textW + pad * 2;
        int lineGap = 6;
        calculatorBoxH = 6 + field_22793.field_2000 + inputGap + 20 + lineGap + field_22793.field_2000 + 2 + field_22793.field_2000 + 6;
        calculatorBoxX = Math.clamp(layout.priceX() - 8, frameX + 6, frameX + frameW - calculatorBoxW - 6);
        calculatorBoxY = Math.max(frameY + 4, layout.footerY() - 6 - calculatorBoxH);

        context.method_25294(calculatorBoxX, calculatorBoxY, calculatorBoxX + calculatorBoxW, calculatorBoxY + calculatorBoxH, OpkontorTheme.COLOR_CARD_BACKGROUND);
        OpkontorTheme.draw3DBorder(context, calculatorBoxX, calculatorBoxY, calculatorBoxW, calculatorBoxH, OpkontorTheme.COLOR_GOLD, OpkontorTheme.COLOR_GOLD_SHADOW);

        int inputX = calculatorBoxX + pad;
        int labelY = calculatorBoxY + 6;
        context.method_25303(field_22793, "Preis pro Stück", inputX, labelY, OpkontorTheme.COLOR_GOLD);
        int inputY = labelY + field_22793.field_2000 + inputGap;
        if (unitPriceField != null) {
            unitPriceField.method_46421(inputX);
            unitPriceField.method_46419(inputY);
            unitPriceField.method_25358(fieldW);
            unitPriceField.field_22764 = true;
            unitPriceField.field_22763 = true;
        }
        drawCalculatorButton(context, inputX + fieldW + inputGap, inputY, applyW, 20, CALCULATOR_APPLY_LABEL, ActionType.PRICE_CALCULATOR_APPLY, mouseX, mouseY);

        int lineY = inputY + 20 + lineGap;
        context.method_25303(field_22793, quantityLine, inputX, lineY, OpkontorTheme.COLOR_TEXT_MUTED);
        lineY += field_22793.field_2000 + 2;
        context.method_25303(field_22793, totalLine, inputX, lineY, OpkontorTheme.COLOR_GOLD);
    }

    // Draws a regular action button but moves its hit area into the calculator's own list
    private void drawCalculatorButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY) {
        // Any hit that drawActionButton appended is moved to priceCalculatorButtons, so the button
        // is found by the calculator-first check in the click handler.
        int beforeSize = actionButtons.size();
        drawActionButton(context, x, y, width, height, text, action, mouseX, mouseY);
        while (actionButtons.size() > beforeSize) {
            priceCalculatorButtons.add(actionButtons.remove(actionButtons.size() - 1));
        }
    }

    /**
     * Example: amount "2" in STACKS gives "2 Stacks (128 Stück)"; in PIECES only the piece count
     * is shown.
     */
    private String calculatorAmountText(Integer pieces) {
        if (pieces == null) {
            return "-";
        }
        if (requestAmountUnit == AmountUnit.PIECES) {
            return pieces + " Stück";
        }
        return requestAmountField.method_1882().trim() + " " + requestAmountUnit.unitName + " (" + pieces + " Stück)";
    }

    private String calculatorTotalText(Integer pieces) {
        BigDecimal total = calculatorTotal(pieces);
        return total == null ? "-" : OpkontorFormat.amount(total);
    }

    private Integer calculatorPieces() {
        return requestedAmountOrNull();
    }

    /**
     * Multiplies and rounds half up to cents: 2.5 per piece for 128 pieces gives 320.00. Either
     * input missing yields null.
     */
    private BigDecimal calculatorTotal(Integer pieces) {
        BigDecimal unitPrice = calculatorUnitPrice();
        if (pieces == null || unitPrice == null) {
            return null;
        }
        return unitPrice.multiply(BigDecimal.valueOf(pieces)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Accepts a decimal comma, so "1,5" reads as 1.5; blank, unparsable, zero or negative input
     * yields null.
     */
    private BigDecimal calculatorUnitPrice() {
        String raw = unitPriceField == null ? "" : unitPriceField.method_1882().trim().replace(',', '.');
        if (raw.isBlank()) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(raw);
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Opening shows and activates the per-piece field and focuses it for typing; calling again
     * closes.
     */
    private void togglePriceCalculator() {
        if (priceCalculatorOpen) {
            closePriceCalculator();
            return;
        }

        priceCalculatorOpen = true;
        if (unitPriceField != null) {
            unitPriceField.field_22764 = true;
            unitPriceField.field_22763 = true;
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
            // Screen focus is cleared only if it is still on the per-piece field, so focus
            // elsewhere is left alone.
            if (method_25399() == unitPriceField) {
                method_25395(null);
            }
        }
    }

    /**
     * Uses the strict amount reader so a bad amount produces its error notice. The total is
     * written without digit grouping so readOptionalPriceLimit can parse it back later, and the
     * calculator closes on success.
     */
    private void applyPriceCalculator() {
        if (listingPriceField == null) {
            return;
        }
        if (calculatorUnitPrice() == null) {
            notifyError("Bitte einen gültigen positiven Stückpreis eingeben.");
            return;
        }
        int pieces;
        try {
            pieces = readRequestedAmount();
        } catch (IllegalArgumentException exception) {
            notifyError(safeScreenMessage(exception));
            return;
        }
        BigDecimal total = calculatorTotal(pieces);
        if (total == null) {
            notifyError("Der Preis konnte nicht berechnet werden.");
            return;
        }

        listingPriceField.method_1852(OpkontorFormat.amountNoGrouping(total));
        closePriceCalculator();
        addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470(
                "Preislimit für " + pieces + " Stück übernommen: " + OpkontorFormat.amount(total)));
    }

    /**
     * A 28 px square button in the frame's top-right corner.
     */
    private void drawSettingsButton(class_332 context, int mouseX, int mouseY) {
        int size = 28;
        int x = frameX + frameW - size - 8;
        int y = frameY + 6;
        boolean hover = mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;

        context.method_25294(x, y, x + size, y + size, hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        OpkontorTheme.draw3DBorder(context, x, y, size, size,
                hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT,
                hover ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK);
        context.method_51427(new class_1799(SETTINGS_ICON), x + 6, y + 6);
        if (hover) {
            hoverTooltip = class_2561.method_43470("Einstellungen");
        }
        actionButtons.add(new ActionHit(x, y, size, size, ActionType.SETTINGS));
    }

    /**
     * Name of the held item for the footer: placeholder text without a player or with an empty
     * hand, else the stack's name segments, else the registry id when the name has no text.
     */
    private List<ItemPayload.FormattedSegment> mainHandItemNameSegments() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return plainSegments("Kein Item", OpkontorTheme.COLOR_TEXT_MUTED);
        }
        class_1799 stack = client.field_1724.method_6047();
        if (stack.method_7960()) {
            return plainSegments("Leere Hand", OpkontorTheme.COLOR_TEXT_MUTED);
        }
        List<ItemPayload.FormattedSegment> segments = componentSegments(stack.method_7964());
        if (!segments.isEmpty()) {
            return segments;
        }
        return plainSegments(class_7923.field_41178.method_10221(stack.method_7909()).toString(), -1);
    }

    /** Gecachte, zusammengefuehrte Item-Ansicht - siehe {@link #itemText}. */
    @Environment(EnvType.CLIENT)
    private record ItemText(List<String> enchantments, List<String> lore,
                            List<List<ItemPayload.FormattedSegment>> loreSegments) {
    }

    /**
     * One restriction line in the detail pane; a blank note means no info badge.
     */
    @Environment(EnvType.CLIENT)
    private record RestrictionRow(String label, String value, int color, String note) {
    }

	/**
	 * HOME takes a 28 px step and each category a 24 px step, matching maxLeftScroll. Rows
	 * entirely outside the band are neither drawn nor recorded, yet y still advances so later rows
	 * keep their places.
	 */
	private void drawCategoryButtons(class_332 context, int mouseX, int mouseY) {
		int x = leftX + 8;
		int yy = topY + 10 - leftScroll;
		int buttonW = leftW - 16;
		int buttonH = 20;

		boolean homeSelected = mode == Mode.HOME;
		boolean homeHovered = mouseX >= x && mouseX < x + buttonW && mouseY >= yy && mouseY < yy + buttonH;
		int clipBottom = leftCategoryClipBottom();
		if (yy + buttonH >= topY && yy <= clipBottom) {
			drawCategoryButton(context, label("HOME"), x, yy, buttonW, buttonH, homeSelected, homeHovered);
			categoryButtons.add(new CategoryHit(x, yy, buttonW, buttonH, "__HOME__"));
		}
		yy += 28;

		for (String category : CATEGORIES) {
			boolean selected = category.equals(selectedCategory) && mode == Mode.CATEGORY;
			boolean hovered = hovered(x, yy, buttonW, buttonH, mouseX, mouseY);
			if (yy + buttonH >= topY && yy <= clipBottom) {
				drawCategoryButton(context, label(category), x, yy, buttonW, buttonH, selected, hovered);
				categoryButtons.add(new CategoryHit(x, yy, buttonW, buttonH, category));
			}
			yy += 24;
		}
	}

	/**
	 * A selected button gets inverted border shading and a gold bar on its left; a hovered one
	 * gets a gold underline.
	 */
	private void drawCategoryButton(class_332 context, String categoryName, int x, int y, int cardWidth, int cardHeight,
			boolean selected, boolean hovered) {
		int bg = selected ? OpkontorTheme.COLOR_CARD_SELECTED : hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND;
		int borderTopLeft = selected ? OpkontorTheme.COLOR_SHADOW_DARK : OpkontorTheme.COLOR_SHADOW_LIGHT;
		int borderBottomRight = selected ? OpkontorTheme.COLOR_SHADOW_LIGHT : OpkontorTheme.COLOR_SHADOW_DARK;
		int textAndAccentColor = selected ? OpkontorTheme.COLOR_GOLD : hovered ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_TEXT_MUTED;
		
		context.method_25294(x,y,x + cardWidth,y + cardHeight,bg);
		OpkontorTheme.draw3DBorder(context,x,y,cardWidth,cardHeight,borderTopLeft,borderBottomRight);
		if (selected) {
			context.method_25294(x + 2,y + 3,x + 4,y + cardHeight - 3,OpkontorTheme.COLOR_GOLD);
			context.method_25294(x + 5,y + 3,x + 6,y + cardHeight - 3,OpkontorTheme.COLOR_GOLD_GHOST);
		} else if (hovered) {
			context.method_25294(x + 2,y + cardHeight - 3,x + cardWidth - 2,y + cardHeight - 2,OpkontorTheme.COLOR_GOLD_HOVER);
		}
		context.method_25300(field_22793,trim(categoryName,cardWidth - 8),x + cardWidth / 2,y + (cardHeight - 8) / 2, textAndAccentColor);
	}
	private int middleContentTop() {
		// Preferred spacing is only used when the panel has enough vertical room.
		int preferredOffset = midW < 310 ? 62 : 38;
		int maxOffset = Math.max(12, panelH - 10);
		return topY + Math.min(preferredOffset, maxOffset);
	}

	private int middleContentClipTop() { return middleContentTop() - 2; }

	/**
	 * The mode buttons sit 8 px above the panel bottom.
	 */
	private int leftModeButtonsTop() { return topY + panelH - 8 - LEFT_MODE_BUTTONS_HEIGHT; }

	/**
	 * The category band ends 8 px above the mode buttons, but reaches at least 24 px below the top
	 * and never past the panel.
	 */
	private int leftCategoryClipBottom() { int preferredBottom = Math.max(topY + 24, leftModeButtonsTop() - 8); return Math.min(preferredBottom, topY + panelH - 1); }

	/**
	 * Shrinks the hits recorded during drawing to the band each column was clipped to; a row
	 * entirely outside ends with height 0 and its contains returns false.
	 */
	private void clipPanelHits() {
		int panelBottom = topY + panelH - 1;
		categoryButtons.forEach(hit -> hit.clipTo(topY + 1, leftCategoryClipBottom()));
		leftModeButtons.forEach(hit -> hit.clipTo(leftCategoryClipBottom(), panelBottom));
		int middleTop = middleContentClipTop();
		middleRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		homeBidRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		pendingRatingRows.forEach(hit -> hit.clipTo(middleTop, panelBottom));
		int rightTop = topY + 1;
		deleteListingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		priceLimitButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		ratingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		hideListingButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		restrictionNoteButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		reportButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		handoverButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		acceptButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		counterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		acceptCounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		recounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectCounterOfferButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		deleteBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		withdrawBidButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectedBidDeleteButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
		rejectedBidCounterButtons.forEach(hit -> hit.clipTo(rightTop, panelBottom));
	}
	/**
	 * Vertical band used by hovered; the defaults mean unlimited.
	 */
	private int hoverClipTop = Integer.MIN_VALUE;
	private int hoverClipBottom = Integer.MAX_VALUE;
	private void hoverClip(int top, int bottom) {
		hoverClipTop = top; hoverClipBottom = bottom;
	}

	private void hoverClipOff() {
		hoverClipTop = Integer.MIN_VALUE; hoverClipBottom = Integer.MAX_VALUE;
	}

	/**
	 * Hover test that also requires the cursor inside the current clip band; all edges are
	 * inclusive.
	 */
	private boolean hovered(int x, int y, int w, int h, int mouseX, int mouseY) {
		return mouseY >= hoverClipTop && mouseY <= hoverClipBottom
				&& mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
	}
	/**
	 * A false return tells the caller to skip both drawing and disabling the scissor, since none
	 * was enabled.
	 */
	private boolean enableScissorIfVisible(class_332 context,int minX,int minY,int maxX,int maxY) {
		// Empty rectangles get no scissor.
		if (maxX <= minX || maxY <= minY) return false;
		context.method_44379(minX,minY,maxX,maxY);
		return true;
	}

	/**
	 * Extra space below the last item so it can scroll clear of the panel bottom.
	 */
	private int scrollExtraPadding() { return 12; }

	/**
	 * Clamps each offset to its column's current range; content may have shrunk since the last
	 * frame.
	 */
	private void clampScrolls() {
		leftScroll = Math.min(leftScroll, maxLeftScroll());
		middleScroll = Math.min(middleScroll, maxMiddleScroll());
		rightScroll = Math.min(rightScroll, maxRightScroll());
		leftScroll = Math.max(leftScroll, 0);
		middleScroll = Math.max(middleScroll, 0);
		rightScroll = Math.max(rightScroll, 0);
	}
	/**
	 * Example: 15 categories give 28 + 15 * 24 - 4 = 384 px of content; with 200 px visible the
	 * range is 384 - 200 + 12 = 196.
	 */
	private int maxLeftScroll() {
		int visibleHeight = Math.max(leftCategoryClipBottom() - topY - 10, 1);
		// HOME button's 28 px step plus the category list.
		int contentHeight = 28 + (CATEGORIES.length * 24) - 4;
		return Math.max(contentHeight - visibleHeight + scrollExtraPadding(), 0);
	}
	/**
	 * Visible height runs from the middle clip top to 8 px above the panel bottom.
	 */
	private int maxMiddleScroll() {
		int visibleHeight = Math.max(topY + panelH - 8 - middleContentClipTop(), 1);
		int contentHeight = middleContentHeight();
		return Math.max(contentHeight - visibleHeight + scrollExtraPadding(), 0);
	}
	/**
	 * Must match what drawHome and drawMiddle lay out. Home: intro lines at 12 px, 40 for the own
	 * rating (12 + 14 + 14), 26 for a pending heading plus 28 per pending card, and 26 for the bid
	 * heading plus 38 per bid card minus the last 4 px gap. A listing view is 38 per card minus 4,
	 * or 12 for the empty message.
	 */
	private int middleContentHeight() {
		if (mode == Mode.HOME && !hasSearchQuery()) {
			int height = wrap(HOME_INTRO, midW - 20).size() * 12 + HOME_OWN_RATING_HEIGHT;
			int pendingCount = sync.state().pendingRatings().size();
			if (pendingCount > 0) height += 26 + pendingCount * 28;
			if (homeHasOwnListings) {
				height += HOME_BID_HEADING_HEIGHT;
				height += homeBids.isEmpty() ? 12 : homeBids.size() * 38 - 4;
			}
			return height;
		}
		int listingCount = currentListings().size();
		if (listingCount == 0) return 12;
		return listingCount * 38 - 4;
	}
	/**
	 * Uses the larger of predicted and drawn height, so a prediction that falls short still lets
	 * the user scroll to the end.
	 */
	private int maxRightScroll() {
		int visibleHeight = Math.max(panelH - 20, 1);
		int contentHeight = Math.max(rightContentHeight(), rightDrawnHeight);
		return Math.max(contentHeight - visibleHeight + scrollExtraPadding(), 0);
	}
	/**
	 * Cached per listing instance and right width; onStateChanged resets the cache when data
	 * changes.
	 */
	private int rightContentHeight() {
		if (rightContentHeightCache >= 0 && rightContentHeightListing == selectedListing && rightContentHeightWidth == rightW) return rightContentHeightCache;
		int height = computeRightContentHeight();
		rightContentHeightCache = height;
		rightContentHeightListing = selectedListing;
		rightContentHeightWidth = rightW;
		return height;
	}
	/**
	 * Predicts the right pane's height section by section, mirroring drawRightContent. When the
	 * two disagree, the bid field (placed 20 px above this height) lands in the wrong place, so
	 * every change in drawRightContent needs the same change here.
	 */
	private int computeRightContentHeight() {
		if (selectedListing == null) return wrap("Wähle ein Item aus der Mitte aus, um Itembild, Lore, Status und Handelsoptionen zu sehen.", rightW - 24).size() * 12;
		ItemPayload item = selectedListing.item;
		if (item == null) return wrap("Itemdaten fehlen für diesen Eintrag.", rightW - 24).size() * 12;
		ItemText detail = itemText(item);
		List<String> enchantLines = detail.enchantments();
		List<String> loreLines = detail.lore();
		int textWidth = rightW - 24;
		// The header block, 14 for the amount row and 12 for the lore heading.
		int height = headerBlockHeight(item, rightW - 54) + 14 + 12;
		// Originality notice with its optional reason.
		OriginalityVerdict verdict = originality(item);
		// 14 for the condition line, and the reason wrapped 6 px narrower plus 2 px.
		if (verdict.status() != OriginalityVerdict.Status.UNKNOWN) {
			height += 14;
			if (!verdict.reason().isBlank()) height += wrap(verdict.reason(), rightW - 30).size() * 12 + 2;
		}
		for (RestrictionRow row : restrictionRows(item)) {
			height += labelledRowHeight(row.label(), row.value(), textWidth);
			// Notes that do not fit beside their row wrap below it.
			if (!row.note().isBlank() && !infoBadgeFitsBeside(row, textWidth)) height += 13;
		}
		if (loreLines.isEmpty()) height += 12;
		else {
			List<List<ItemPayload.FormattedSegment>> richLore = detail.loreSegments();
			// Lore lines use 11 px steps, the same as drawWrappedComponent in the lore loop.
			for (int i = 0; i < loreLines.size(); i++) height += loreLineCount(loreLines, richLore, i, textWidth) * 11;
		}
		if (!enchantLines.isEmpty()) {
			int enchantHeight = 0;
			for (String line : enchantLines) enchantHeight += wrappedLineCount(class_2561.method_43470(line), textWidth) * 11;
			// 12 for the heading, the wrapped enchantment lines, and 11 px of space after them.
			height += 12 + enchantHeight + 11;
		}
		// 15 px gap after the lore, and 16 more when the witness status line is shown.
		height += 15;
		if (OpkontorStateStore.witnessesEnabled()) height += 16;
		int labelWidth = rightW - 24;
		String createdText = OpkontorFormat.dateTime(selectedListing.createdAt);
		if (!createdText.isEmpty()) height += labelledRowHeight("Eingestellt:", createdText, labelWidth);
		height += labelledRowHeight(isRequest(selectedListing) ? "Zielpreis:" : "Mindestpreis:", priceLimitText(selectedListing), labelWidth);
		height += labelledRowHeight(isRequest(selectedListing) ? "Bestpreis:" : "Höchstpreis:", highestBidText(selectedListing), labelWidth);
		if (!selectedListing.mine) {
			RatingSummary owner = sync.state().rating(selectedListing.ownerPublicId);
			String ownerLabel = isRequest(selectedListing) ? "Nachfrager:" : "Anbieter:";
			if (owner == null) height += labelledRowHeight(ownerLabel, OWNER_RATING_NEW, labelWidth);
			else {
				// Stars fit beside the label if the label fits the label column and the stars plus
				// count tier fit after it; otherwise 25 = 11 + 8 + 6, as in drawOwnerRating.
				int starsWidth = OpkontorStars.width(field_22793) + 4 + field_22793.method_1727("(" + owner.countTier + ")");
				boolean beside = field_22793.method_1727(ownerLabel) + 8 <= LABEL_COLUMN_WIDTH && LABEL_COLUMN_WIDTH + starsWidth <= labelWidth;
				height += beside ? 14 : 25;
			}
		}
		if (canHideOpenListing(selectedListing)) {
			String openHint = OpkontorHiddenListings.isHidden(selectedListing.blockId)
					? SHOW_OPEN_LISTING_HINT
					: HIDE_OPEN_LISTING_HINT;
			// 32 = 6 px space plus a 26 px button row, then the wrapped hint.
			height += 32 + wrap(openHint, rightW - 24).size() * 12;
		}
		if (selectedListing.accepted) {
			// The message wraps 12 px narrower than the text width, matching
			// drawAcceptedTradeMessage, plus the 6 px after it.
			int extra = wrap(acceptedTradeMessage(selectedListing), rightW - 36).size() * 12 + 6;
			if (canReportAcceptedTrade(selectedListing)) {
				// Handover status line plus two button rows.
				extra += wrap(handoverStatusText(selectedListing), rightW - 24).size() * 12 + 4
						+ 26 + 26;
			}
			if (canRateTrade(selectedListing)) {
				// Rating button plus its explanation.
				extra += 26 + wrap(RATING_OPEN_HINT, rightW - 24).size() * 12;
			}
			if (canHideListing(selectedListing)) {
				String hint = OpkontorHiddenListings.isHidden(selectedListing.blockId)
						? SHOW_LISTING_HINT
						: HIDE_LISTING_HINT;
				extra += 26 + wrap(hint, rightW - 24).size() * 12;
			}
			return height + extra;
		}
		if (selectedListing.mine) {
			height += 14;
			// Each own bid row is 24 px plus 4 px spacing; an empty list shows a 12 px line.
			height += selectedListing.bids.isEmpty() ? 12 : selectedListing.bids.size() * 28;
			if (selectedListing.hiddenBidCount > 0) height += wrap(hiddenBidsHint(selectedListing), rightW - 24).size() * 12;
			height += 4;
			// 38 = 12 px space plus the 26 px price limit button row.
			if (canChangePriceLimit(selectedListing)) height += 38;
			// Delete button, with a warning when bids are active.
			if (canDeleteListing(selectedListing)) {
				// 12 px space plus the 20 px delete button, and the wrapped warning when active
				// bids exist.
				height += 32;
				if (hasActiveBids(selectedListing)) {
					height += 6 + wrap(DELETE_LISTING_HINT, rightW - 24).size() * 12;
				}
			}
			return height;
		}
		if (!selectedListing.valid) return height + wrap("Dieses Verkaufsangebot wartet noch auf Zeugen. Gebote sind erst nach Validierung möglich.", rightW - 24).size() * 12 + 18 + 20;
		height += 10;
		BidOffer myBid = myActiveBid(selectedListing);
		if (myBid != null && myBid.rejected) {
			// A rejected bid replaces the hint: 10 px, the message, 6 px and the 20 px row of
			// delete and counter buttons.
			return height + 10 + wrap(REJECTED_BID_MESSAGE, rightW - 24).size() * 12 + 6 + 20;
		}
		height += wrap(bidHintText(selectedListing), rightW - 24).size() * 12;
		// Open counter offer: 10 px space, the 14 px price line and the 18 px icon buttons.
		if (myOpenCounterOffer(selectedListing) != null) return height + 10 + 14 + 18;
		if (myBid != null) return height + 14 + 20;
		// Remaining branches end with the 20 px row that rightBidInputContentY reserves for the
		// bid field.
		return height + 8 + 20;
	}

	/**
	 * Draws the home view, or one 34 px card per listing at 38 px steps. Cards above the panel are
	 * skipped but still advance y, and the loop stops below the bottom. Each drawn card records a
	 * RowHit with no mode, which selects its listing on click.
	 */
	private void drawMiddle(class_332 context, int mouseX, int mouseY) {
		int x = midX + 10;
		int y = middleContentTop() - middleScroll;
		int bottom = topY + panelH - 8;
		if (mode == Mode.HOME && !hasSearchQuery()) {
			drawHome(context, x, y, bottom, mouseX, mouseY);
			return;
		}
		List<ListingView> listings = currentListings();
		if (listings.isEmpty()) {
			context.method_25303(field_22793, "Keine passenden Einträge.", x, y, 0xFFBBBBBB);
			return;
		}
		for (ListingView listing : listings) {
			if (y > bottom) break;
			if (y + 34 >= topY) {
				int cardW = midW - 20;
				boolean hovered = hovered(x,y,cardW,34,mouseX,mouseY);
				drawListingCard(context,listing,x,y,cardW,34,hovered,mouseX,mouseY);
				middleRows.add(new RowHit(x, y, cardW, 34, listing, (Mode) null));
			}
			y += 38;
		}
	}

	/**
	 * Heading block of the home bid section: 12 px space plus a 14 px heading line.
	 */
	private static final int HOME_BID_HEADING_HEIGHT = 26;
	private static final String HOME_OWN_RATING_HEADING = "Deine Bewertung";
	private static final String HOME_OWN_RATING_NEW = "Noch keine \u2013 ab drei Bewertungen wird sie angezeigt.";
	/**
	 * drawOwnRating uses 12 px space, a 14 px heading line and a 14 px rating line.
	 */
	private static final int HOME_OWN_RATING_HEIGHT = 40;
	private static final boolean ENFORCE_TRADEABLE_ITEM_CHECK = true;
	private static final String NOT_TRADEABLE_MESSAGE = "Dieses Item kann nicht gehandelt werden. Es muss ein Bau-Block, ein stapelbares Item oder ein bekanntes Custom-Item sein.";
	private static final String RENAMED_ITEM_MESSAGE = "Dieses Item tr\u00e4gt den Namen eines Katalog-Items, aber keine seiner Beschreibungszeilen. Ein umbenanntes gew\u00f6hnliches Item l\u00e4sst sich nicht als Katalogware handeln.";
	/**
	 * Values in label/value rows start this far right of the label; fitsBeside and drawOwnerRating
	 * test against it.
	 */
	private static final int LABEL_COLUMN_WIDTH = 84;
	private static final String OWNER_RATING_NEW = "neu \u2013 noch keine Bewertungen";

    private void drawHome(class_332 context, int x, int y, int bottom, int mouseX, int mouseY) {
        // Each step returns the next y, so sections stack in the order intro, own rating, pending
        // ratings, bids.
        y = this.drawWrapped(context, HOME_INTRO, x, y, this.midW - 20, 0xFFDDDDDD);
        y = this.drawOwnRating(context, x, y, mouseX, mouseY);
        y = this.drawPendingRatings(context, x, y, bottom, mouseX, mouseY);
        // The bid section appears only if the viewer has an open own listing in the current search
        // mode.
        if (!this.homeHasOwnListings) {
            return;
        }
        y += 12;
        context.method_25303(this.field_22793, this.trim(this.homeBidHeading(), this.midW - 20), x, y, OpkontorTheme.COLOR_GOLD);
        y += 14;
        if (this.homeBids.isEmpty()) {
            context.method_25303(this.field_22793, this.trim(this.searchMode == SearchMode.REQUESTS ? "Noch keine Gebote auf deine Gesuche." : "Noch keine Gebote auf deine Angebote.", this.midW - 20), x, y, OpkontorTheme.COLOR_TEXT_MUTED);
        } else {
            for (HomeBid entry : this.homeBids) {
                if (y > bottom) break;
                if (y + 34 >= this.topY) {
                    int cardW = this.midW - 20;
                    boolean hovered = this.hovered(x, y, cardW, 34, mouseX, mouseY);
                    this.drawHomeBidCard(context, entry, x, y, cardW, 34, hovered);
                    this.homeBidRows.add(new RowHit(x, y, cardW, 34, entry.listing(), entry.bid()));
                }
                y += 38;
            }
        }
    }

    /**
     * Draws the viewer's own rating on the home screen as half stars plus the count tier, the same
     * way it appears to everyone else.
     */
    private int drawOwnRating(class_332 context, int x, int y, int mouseX, int mouseY) {
        RatingSummary rating = this.sync.state().rating(this.sync.state().viewerPublicId());
        int width = this.midW - 20;
        y += 12;
        context.method_25303(this.field_22793, this.trim(HOME_OWN_RATING_HEADING, width), x, y, OpkontorTheme.COLOR_GOLD);
        y += 14;
        if (rating == null) {
            context.method_25303(this.field_22793, this.trim(HOME_OWN_RATING_NEW, width), x, y, OpkontorTheme.COLOR_TEXT_MUTED);
        } else {
            int starsWidth = OpkontorStars.width(this.field_22793);
            String tier = OpkontorStars.label(rating.halfStars) + "/5  (" + rating.countTier + ")";
            OpkontorStars.draw(context, this.field_22793, x, y, rating.halfStars, OpkontorTheme.COLOR_GOLD);
            context.method_25303(this.field_22793, this.trim(tier, Math.max(0, width - starsWidth - 6)), x + starsWidth + 6, y, OpkontorTheme.COLOR_TEXT_MUTED);
        }
        // The hover area covers the rating line, starting 1 px above it.
        if (this.hovered(x, y - 1, width, 15, mouseX, mouseY)) {
            this.hoverTooltip = class_2561.method_43470(rating == null ? "Unter drei Bewertungen sagt ein Schnitt nichts aus – bis dahin giltst du als „neu\"." : "So sehen dich andere: Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft.");
        }
        return y + 14;
    }

    /**
     * Draws one 24 px card per pending rating at 28 px steps, with fallback texts for missing item
     * or counterparty names. Returns y unchanged when nothing is pending, so no heading appears.
     */
    private int drawPendingRatings(class_332 context, int x, int y, int bottom, int mouseX, int mouseY) {
        List<PendingRating> pending = this.sync.state().pendingRatings();
        if (pending.isEmpty()) {
            return y;
        }
        y += 12;
        context.method_25303(this.field_22793, this.trim("Offene Bewertungen", this.midW - 20), x, y, OpkontorTheme.COLOR_GOLD);
        y += 14;
        for (PendingRating rating : pending) {
            if (y > bottom) break;
            if (y + 24 >= this.topY) {
                int cardW = this.midW - 20;
                boolean hovered = this.hovered(x, y, cardW, 24, mouseX, mouseY);
                context.method_25294(x, y, x + cardW, y + 24, hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
                OpkontorTheme.draw3DBorder(context, x, y, cardW, 24, hovered ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT, hovered ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK);
                String item = rating.itemName != null && !rating.itemName.isBlank() ? rating.itemName : "Handel";
                String name = rating.counterpartyName != null && !rating.counterpartyName.isBlank() ? rating.counterpartyName : "Gegenseite";
                context.method_25303(this.field_22793, this.trim(item + "  ·  " + name, cardW - 12), x + 6, y + 8, -1);
                this.pendingRatingRows.add(new PendingRatingHit(x, y, cardW, 24, rating));
            }
            y += 28;
        }
        return y;
    }

    /**
     * Draws a home bid card with the bid amount right-aligned and the item name in the remaining
     * width. Example second line: "#12  Angebot  ·  Höchstgebot von 3  ·  Gegenangebot läuft". The
     * "von" part appears only with more than one open bid, and a running counter offer takes
     * precedence over the pending marker.
     */
    private void drawHomeBidCard(class_332 context, HomeBid entry, int x, int y, int cardWidth, int cardHeight, boolean hovered) {
        ListingView listing = entry.listing();
        BidOffer bid = entry.bid();
        boolean selected = listing == this.selectedListing;
        int bodyColor = selected ? OpkontorTheme.COLOR_CARD_SELECTED : (hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        int light = selected ? OpkontorTheme.COLOR_GOLD : (hovered ? OpkontorTheme.COLOR_GOLD_HOVER : 872415231);
        int shadow = selected || hovered ? OpkontorTheme.COLOR_GOLD_SHADOW : 0xFF000000;
        int rarity = OpkontorScreen.rarityColor(listing.item);
        context.method_25294(x, y, x + cardWidth, y + cardHeight, bodyColor);
        OpkontorTheme.draw3DBorder(context, x, y, cardWidth, cardHeight, light, shadow);
        context.method_25294(x + 5, y + 4, x + 7, y + cardHeight - 4, rarity);
        int textX = x + 12;
        if (listing.item != null) {
            class_1799 stack = this.renderStack(listing.item);
            context.method_51427(stack, x + 12, y + 9);
            context.method_51431(this.field_22793, stack, x + 12, y + 9);
            textX = x + 34;
        }
        String amountText = OpkontorFormat.amount(bid.amount) + " " + bid.currency;
        int amountWidth = this.field_22793.method_1727(amountText);
        context.method_25303(this.field_22793, amountText, x + cardWidth - 8 - amountWidth, y + 6, OpkontorTheme.COLOR_GOLD);
        int nameWidth = Math.max(x + cardWidth - 14 - amountWidth - textX, 12);
        this.drawFormattedItemName(context, listing.item, "", textX, y + 6, nameWidth);
        StringBuilder second = new StringBuilder();
        second.append('#').append(listing.index).append("  ").append(this.isRequest(listing) ? "Gesuch" : "Angebot");
        if (entry.openBids() > 1) {
            second.append("  ·  ").append(this.isRequest(listing) ? "Bestpreis" : "Höchstgebot").append(" von ").append(entry.openBids());
        }
        if (bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank()) {
            second.append("  ·  Gegenangebot läuft");
        } else if (bid.pending) {
            second.append("  ·  Wartet auf Zeugen");
        }
        context.method_25303(this.field_22793, this.trim(second.toString(), x + cardWidth - 8 - textX), textX, y + 19, OpkontorTheme.COLOR_TEXT_MUTED);
    }

    private String homeBidHeading() {
        return this.searchMode == SearchMode.REQUESTS ? "Neueste Gebote auf deine Gesuche" : "Neueste Gebote auf deine Angebote";
    }

    /**
     * Rebuilds the home bid list only when the sync state's listing list is a different instance
     * or the search mode changed. Own open listings contribute their best bid including pending
     * ones, sorted newest first and capped at HOME_BID_LIMIT. Away from home both values are reset
     * so the middle height does not count them.
     */
    private void refreshHomeData(boolean home) {
        if (!home) {
            this.homeBids = List.of();
            this.homeHasOwnListings = false;
            return;
        }
        List<ListingView> source = this.sync.state().listings();
        if (this.homeBidsCache != null && this.homeSource == source && this.homeSearchMode == this.searchMode) {
            this.homeBids = this.homeBidsCache;
            this.homeHasOwnListings = this.homeHasOwnListingsCache;
            return;
        }
        ArrayList<HomeBid> bids = new ArrayList<>();
        boolean anyOwn = false;
        for (ListingView listing : source) {
            if (!this.isOpenOwnListing(listing)) continue;
            anyOwn = true;
            BidOffer best = this.bestBid(listing, true);
            if (best == null) continue;
            bids.add(new HomeBid(listing, best, this.openBidCount(listing), OpkontorScreen.bidCreatedAt(best)));
        }
        // Bids without a parsable time sort as Instant.EPOCH, so they fall to the end.
        bids.sort(Comparator.comparing(HomeBid::createdAt).reversed());
        if (bids.size() > HOME_BID_LIMIT) {
            bids = new ArrayList<>(bids.subList(0, HOME_BID_LIMIT));
        }
        this.homeBidsCache = List.copyOf(bids);
        this.homeHasOwnListingsCache = anyOwn;
        this.homeSource = source;
        this.homeSearchMode = this.searchMode;
        this.homeBids = this.homeBidsCache;
        this.homeHasOwnListings = anyOwn;
    }

    /**
     * Own, not accepted, with item data, of the current search type and not hidden.
     */
    private boolean isOpenOwnListing(ListingView listing) {
        if (listing == null || !listing.mine || listing.accepted || listing.item == null) {
            return false;
        }
        return this.matchesSearchMode(listing) && !OpkontorHiddenListings.isHidden(listing.blockId);
    }

    /**
     * Parses an ISO-8601 instant; a missing or unparsable time becomes EPOCH instead of failing
     * the sort.
     */
    private static Instant bidCreatedAt(BidOffer bid) {
        if (bid == null || bid.createdAt == null || bid.createdAt.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(bid.createdAt);
        }
        catch (DateTimeParseException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * Selects the card's listing and resets the right scroll; rebuildInputs then finds it to be an
     * own listing and builds no bid field.
     */
    private void selectListingFromHome(ListingView listing) {
        if (listing == null) {
            return;
        }
        this.selectedListing = listing;
        this.rightScroll = 0;
        this.rebuildInputs();
    }

    /**
     * Card with a rarity bar on the left and, for own or bid-on listings, a gold marker on the
     * right. Suffixes are added to the name, for example "  [Gebot abgegeben]  [Ausgeblendet]";
     * the own-position tag is left out in the own-list modes, where every card is own.
     */
    private void drawListingCard(class_332 context, ListingView listing, int x, int y, int cardWidth, int cardHeight, boolean hovered, int mouseX, int mouseY) {
        boolean selected = listing == this.selectedListing;
        int bodyColor = selected ? OpkontorTheme.COLOR_CARD_SELECTED : (hovered ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        int light = selected ? OpkontorTheme.COLOR_GOLD : (hovered ? 0xFF000000 : 872415231);
        int shadow = selected ? OpkontorTheme.COLOR_GOLD_SHADOW : (hovered ? 587202559 : 0xFF000000);
        int rarity = OpkontorScreen.rarityColor(listing.item);
        context.method_25294(x, y, x + cardWidth, y + cardHeight, bodyColor);
        OpkontorTheme.draw3DBorder(context, x, y, cardWidth, cardHeight, light, shadow);
        context.method_25294(x + 5, y + 4, x + 7, y + cardHeight - 4, rarity);
        if (listing.mine) {
            context.method_25294(x + cardWidth - 7, y + 4, x + cardWidth - 5, y + cardHeight - 4, OpkontorTheme.COLOR_GOLD);
        } else if (listing.hasMyBid) {
            context.method_25294(x + cardWidth - 7, y + 4, x + cardWidth - 5, y + cardHeight - 4, OpkontorTheme.COLOR_GOLD_HOVER);
        }
        String suffix = listing.mine ? (this.showsOnlyOwnListings() ? "" : "  [Eigene Position]") : (listing.hasMyBid ? "  [Gebot abgegeben]" : "");
        if (listing.pending) {
            suffix = suffix + "  [Ausstehend]";
        }
        if (listing.accepted) {
            suffix = suffix + "  [Vergeben]";
        }
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            suffix = suffix + "  [Ausgeblendet]";
        }
        this.drawFormattedItemName(context, listing.item, suffix, x + 14, y + 6, cardWidth - 28);
        String amount = listing.item == null ? "" : this.formatAmount(listing.item);
        String type = this.isRequest(listing) ? "Gesuch" : "Angebot";
        String secondLine = "#" + listing.index + "  " + type;
        if (!amount.isBlank()) {
            secondLine = secondLine + "  ·  " + amount;
        }
        boolean showPresence = this.showsPresence(listing);
        int secondLineWidth = cardWidth - 28 - (showPresence ? PRESENCE_DOT_SPACE : 0);
        // The status is drawn right-aligned on the second line only if at least
        // LISTING_LINE_MIN_WIDTH remains for the rest; otherwise it is left out.
        ListingStatus status = this.ownListingStatus(listing);
        if (status != null) {
            int statusWidth = this.field_22793.method_1727(status.text());
            if (secondLineWidth - statusWidth - 8 >= LISTING_LINE_MIN_WIDTH) {
                context.method_25303(this.field_22793, status.text(), x + 14 + secondLineWidth - statusWidth, y + 19, status.color());
                secondLineWidth -= statusWidth + 8;
            }
        }
        String secondLineText = this.trim(secondLine, secondLineWidth);
        context.method_25303(this.field_22793, secondLineText, x + 14, y + 19, 0xFFAAAAAA);
        // The presence dot follows the trimmed second line, 4 px after its end.
        if (showPresence) {
            this.drawPresenceDot(context, x + 14 + this.field_22793.method_1727(secondLineText) + 4, y + 20, listing, mouseX, mouseY);
        }
    }

    /**
     * Status text for own listings only: the agreed amount once accepted, a counter offer state,
     * or the number of open bids, counting pending ones, with German singular and plural. Example:
     * 3 open bids on an offer give "3 Gebote".
     */
    private ListingStatus ownListingStatus(ListingView listing) {
        if (listing == null || !listing.mine) {
            return null;
        }
        if (listing.accepted) {
            BigDecimal agreed = this.acceptedAmount(listing);
            if (agreed == null) {
                return null;
            }
            return new ListingStatus(OpkontorFormat.amount(agreed) + " $", OpkontorTheme.COLOR_GOLD);
        }
        BidOffer counter = this.openCounterOffer(listing);
        if (counter != null) {
            return counter.counterMine ? new ListingStatus("Gegenangebot läuft", OpkontorTheme.COLOR_TEXT_MUTED) : new ListingStatus("Gegenangebot erhalten", OpkontorTheme.COLOR_GOLD);
        }
        int open = this.openBidCount(listing);
        if (open <= 0) {
            return new ListingStatus(this.isRequest(listing) ? "Keine Angebote" : "Keine Gebote", OpkontorTheme.COLOR_TEXT_MUTED);
        }
        String word = this.isRequest(listing) ? (open == 1 ? "Angebot" : "Angebote") : (open == 1 ? "Gebot" : "Gebote");
        return new ListingStatus(open + " " + word, OpkontorTheme.COLOR_GOLD);
    }

    /**
     * The handover's agreed amount wins; otherwise the first accepted bid with an amount.
     */
    private BigDecimal acceptedAmount(ListingView listing) {
        if (listing == null) {
            return null;
        }
        if (listing.handover != null && listing.handover.agreedAmount != null) {
            return listing.handover.agreedAmount;
        }
        for (BidOffer bid : listing.bids) {
            if (!bid.accepted || bid.amount == null) continue;
            return bid.amount;
        }
        return null;
    }

    /**
     * First bid carrying a counter offer that is not accepted and still open (pending bids
     * included).
     */
    private BidOffer openCounterOffer(ListingView listing) {
        if (listing == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            if (bid.counterOfferBlockId == null || bid.counterOfferBlockId.isBlank() || bid.accepted || !this.isOpenBid(bid, true)) continue;
            return bid;
        }
        return null;
    }

    /**
     * The dot shows only on accepted trades with an unfinished handover that the viewer is part
     * of, as owner or as accepted bidder.
     */
    private boolean showsPresence(ListingView listing) {
        return listing != null && listing.accepted && listing.handover != null && !listing.handover.complete && (listing.mine || listing.acceptedBidMine);
    }

    /**
     * A black shadow offset by 1 px, then the colored dot; the hover area extends 2 px past the
     * dot on every side.
     */
    private void drawPresenceDot(class_332 context, int x, int y, ListingView listing, int mouseX, int mouseY) {
        boolean online = this.counterpartyOnline(listing);
        int color = online ? COLOR_PRESENCE_ONLINE : COLOR_PRESENCE_OFFLINE;
        context.method_25294(x + 1, y + 1, x + 1 + PRESENCE_DOT_SIZE, y + 1 + PRESENCE_DOT_SIZE, 0xFF000000);
        context.method_25294(x, y, x + PRESENCE_DOT_SIZE, y + PRESENCE_DOT_SIZE, color);
        if (mouseX >= x - 2 && mouseX <= x + PRESENCE_DOT_SIZE + 2 && mouseY >= y - 2 && mouseY <= y + PRESENCE_DOT_SIZE + 2) {
            String name = this.tradeCounterpartyName(listing);
            this.hoverTooltip = class_2561.method_43470(online ? name + " ist gerade online." : name + " wurde in den letzten Minuten nicht gesehen.");
        }
    }

    /**
     * Draws the divider 5 px above the first button, then three 22 px buttons at 28 px steps, for
     * the 78 px reserved by LEFT_MODE_BUTTONS_HEIGHT.
     */
    private void drawLeftModeButtons(class_332 context, int mouseX, int mouseY) {
        int buttonX = this.leftX + 8;
        int buttonW = this.leftW - 16;
        int buttonH = 22;
        int buttonY = this.leftModeButtonsTop();
        int dividerY = buttonY - 5;
        int dividerGoldBottom = dividerY + LEFT_DIVIDER_GOLD_HEIGHT;
        int dividerShadowBottom = dividerGoldBottom + LEFT_DIVIDER_SHADOW_HEIGHT;
        context.method_25294(this.leftX + 8, dividerY, this.leftX + this.leftW - 8, dividerGoldBottom, OpkontorTheme.COLOR_GOLD);
        context.method_25294(this.leftX + 8, dividerGoldBottom, this.leftX + this.leftW - 8, dividerShadowBottom, OpkontorTheme.COLOR_GOLD_SHADOW);
        this.drawLeftModeButton(context, buttonX, buttonY, buttonW, buttonH, "Meine Verkäufe", Mode.MY_SELL, mouseX, mouseY);
        this.drawLeftModeButton(context, buttonX, buttonY += buttonH + 6, buttonW, buttonH, "Meine Gesuche", Mode.MY_REQUESTS, mouseX, mouseY);
        this.drawLeftModeButton(context, buttonX, buttonY += buttonH + 6, buttonW, buttonH, "Meine Gebote", Mode.MY_BIDS, mouseX, mouseY);
    }

    private void drawLeftModeButton(class_332 context, int x, int y, int width, int height, String text, Mode target, int mouseX, int mouseY) {
        boolean selected = this.mode == target;
        boolean hover = this.hovered(x, y, width, height, mouseX, mouseY);
        int bg = selected ? OpkontorTheme.COLOR_CARD_SELECTED : (hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        context.method_25294(x, y, x + width, y + height, bg);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, hover || selected ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT, hover || selected ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK);
        context.method_25300(this.field_22793, this.trim(text, width - 8), x + width / 2, y + (height - 8) / 2, hover || selected ? OpkontorTheme.COLOR_GOLD_HOVER : -1);
        // The RowHit carries the target mode and no listing; the click handler switches to that
        // mode.
        this.leftModeButtons.add(new RowHit(x, y, width, height, null, target));
    }

    private void drawActionButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY) {
        this.drawActionButton(context, x, y, width, height, text, action, mouseX, mouseY, false);
    }

    /**
     * useSwitchColors draws a gold face regardless of hover; otherwise the button is a plain card
     * that turns gold when hovered. Every call records an ActionHit.
     */
    private void drawActionButton(class_332 context, int x, int y, int width, int height, String text, ActionType action, int mouseX, int mouseY, boolean useSwitchColors) {
        boolean hover = this.hovered(x, y, width, height, mouseX, mouseY);
        int bg = useSwitchColors ? (hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD) : (hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        int light = useSwitchColors ? (hover ? OpkontorTheme.COLOR_GOLD_HOVER : 0x88FFFFFF) : (hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT);
        int shadow = useSwitchColors ? OpkontorTheme.COLOR_GOLD_SHADOW : (hover ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK);
        int textColor = useSwitchColors ? -1 : (hover ? OpkontorTheme.COLOR_GOLD_HOVER : -1);
        context.method_25294(x, y, x + width, y + height, bg);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, light, shadow);
        context.method_25300(this.field_22793, text, x + width / 2, y + (height - 8) / 2, textColor);
        this.actionButtons.add(new ActionHit(x, y, width, height, action));
    }

    /**
     * Records how tall the drawn content was, so maxRightScroll can rely on it when the prediction
     * falls short.
     */
    private void drawRight(class_332 context, int mouseX, int mouseY) {
        int contentTop = this.topY + 12 - this.rightScroll;
        int contentBottom = this.drawRightContent(context, mouseX, mouseY);
        this.rightDrawnHeight = Math.max(contentBottom - contentTop, 0);
    }

    /**
     * Text and color of the status drawn on an own listing card.
     */
    @Environment(EnvType.CLIENT)
    private record ListingStatus(String text, int color) {
    }

	/**
	 * Draws the detail pane for the selected listing and returns the y below the last line. Order:
	 * header with icon, name and rarity; amount; condition; restrictions; enchantments; lore;
	 * status; dates and prices; owner rating; hide button; then either the accepted trade section,
	 * the own listing section, the waiting notice, or the bidding section.
	 */
	private int drawRightContent(class_332 context, int mouseX, int mouseY) {
		int x = rightX + 12;
		int y = topY + 12 - rightScroll;

		if (selectedListing == null) {
			return drawWrapped(
				context,
				"Wähle ein Item aus der Mitte aus, um Itembild, Lore, Status und Handelsoptionen zu sehen.",
				x,
				y,
				rightW - 24,
				0xFFCCCCCC
			);
		}

		ItemPayload item = selectedListing.item;
		if (item == null) {
			return drawWrapped(context, "Itemdaten fehlen für diesen Eintrag.", x, y, rightW - 24, 0xFFFFFFAA);
		}

		class_1799 renderStack = renderStack(item);
		int boxPadding = 4;
		context.method_25294(
			x - boxPadding,
			y - boxPadding,
			x - boxPadding + ITEM_BOX_SIZE,
			y - boxPadding + ITEM_BOX_SIZE,
			0xFF222222
		);
		OpkontorTheme.drawRaised3DBorder(context, x - boxPadding, y - boxPadding, ITEM_BOX_SIZE, ITEM_BOX_SIZE);
		context.method_51427(renderStack, x, y);
		context.method_51431(field_22793, renderStack, x, y);

		int subLineX = x + 28;
		int subLineMaxWidth = rightW - 54;
		// The name may wrap; the rarity line sits below the last name line.
		int nameLines = drawWrappedComponent(context, fullItemName(item), subLineX, y + 3, subLineMaxWidth, 0xFFFFFFFF, 12);
		int subLineY = y + 3 + nameLines * 12;
		String rarityPart = trim(rarityLabel(item), subLineMaxWidth);
		context.method_25303(field_22793, rarityPart, subLineX, subLineY, rarityColor(item));

		int rarityPartWidth = field_22793.method_1727(rarityPart);
		context.method_25303(
			field_22793,
			trim(" / " + label(item.category), subLineMaxWidth - rarityPartWidth),
			subLineX + rarityPartWidth,
			subLineY,
			0xFFFFFFFF
		);

		// headerBlockHeight is at least 34 px, so the icon box fits even for a one-line name.
		y += headerBlockHeight(item, subLineMaxWidth);

		context.method_25303(field_22793, "Menge:", x, y, OpkontorTheme.COLOR_GOLD);
		context.method_25303(field_22793, trim(formatAmount(item), rightW - 70), x + 48, y, 0xFFFFFFFF);
		y += 14;

		OriginalityVerdict verdict = originality(item);
		if (verdict.status() != OriginalityVerdict.Status.UNKNOWN) {
			// Green for an original item, orange for anything else.
			int color = verdict.isOriginal() ? 0xFF55FF55 : 0xFFFF8844;
			String label = "Zustand:";
			context.method_25303(field_22793, label, x, y, OpkontorTheme.COLOR_GOLD);
			context.method_25303(field_22793, verdict.label(), x + field_22793.method_1727(label) + 5, y, color);
			y += 14;
			if (!verdict.reason().isBlank()) {
				y = drawWrapped(context, verdict.reason(), x + 6, y, rightW - 30, color) + 2;
			}
		}

		for (RestrictionRow row : restrictionRows(item)) {
			y = drawRestrictionRow(context, row, x, y, rightW - 24, mouseX, mouseY);
		}

		ItemText detail = itemText(item);

		List<String> enchantLines = detail.enchantments();
		if (!enchantLines.isEmpty()) {
			context.method_25303(field_22793, "Verzauberungen:", x, y, OpkontorTheme.COLOR_GOLD);
			y += 12;
			for (String line : enchantLines) {
				y += drawWrappedComponent(context, class_2561.method_43470(line), x, y, rightW - 24, 0xFFAFAFFF, 11) * 11;
			}
			y += 11;
		}

		context.method_25303(field_22793, "Lore:", x, y, OpkontorTheme.COLOR_GOLD);
		y += 12;

		List<String> loreLines = detail.lore();
		List<List<ItemPayload.FormattedSegment>> richLore = detail.loreSegments();
		// Formatted lore is used only when it runs parallel to the plain lore lines; an empty
		// formatted entry falls back to the plain line.
		boolean useRich = richLore.size() == loreLines.size();

		if (loreLines.isEmpty()) {
			context.method_25303(field_22793, "(keine Lore)", x, y, 0xFF999999);
			y += 12;
		} else {
			for (int i = 0; i < loreLines.size(); i++) {
				class_2561 line = useRich && !richLore.get(i).isEmpty()
					? formattedSegmentsComponent(richLore.get(i), "", 0)
					: class_2561.method_43470(loreLines.get(i));
				y += drawWrappedComponent(context, line, x, y, rightW - 24, 0xFFCCCCCC, 11) * 11;
			}
		}

		y += 15;

		if (OpkontorStateStore.witnessesEnabled()) {
			context.method_25303(
				field_22793,
				selectedListing.valid ? "Status: ok" : "Status: wird geprüft",
				x,
				y,
				selectedListing.valid ? 0xFF55FF55 : 0xFFFFFFAA
			);
			y += 16;
		}

		String createdText = OpkontorFormat.dateTime(selectedListing.createdAt);
		if (!createdText.isEmpty()) {
			y = drawLabelledRow(context, "Eingestellt:", createdText, x, y, rightW - 24, OpkontorTheme.COLOR_TEXT_MUTED);
		}

		y = drawLabelledRow(
			context,
			isRequest(selectedListing) ? "Zielpreis:" : "Mindestpreis:",
			priceLimitText(selectedListing),
			x,
			y,
			rightW - 24,
			0xFFFFFFFF
		);
		y = drawLabelledRow(
			context,
			isRequest(selectedListing) ? "Bestpreis:" : "Höchstpreis:",
			highestBidText(selectedListing),
			x,
			y,
			rightW - 24,
			0xFFFFFFFF
		);

		if (!selectedListing.mine) {
			y = drawOwnerRating(context, selectedListing, x, y, rightW, mouseX, mouseY);
		}

		// The width is only capped, here at 140 px.
		if (canHideOpenListing(selectedListing)) {
			boolean hidden = OpkontorHiddenListings.isHidden(selectedListing.blockId);
			y += 6;
			drawListingInlineButton(
				context,
				x,
				y,
				Math.min(rightW - 24, 140),
				20,
				hidden ? "Einblenden" : "Ausblenden",
				selectedListing,
				hideListingButtons,
				mouseX,
				mouseY
			);
			y += 26;
			y = drawWrapped(
				context,
				hidden
					? SHOW_OPEN_LISTING_HINT
					: HIDE_OPEN_LISTING_HINT,
				x,
				y,
				rightW - 24,
				0xFFAAAAAA
			);
		}

		// An accepted trade ends the pane here; no bid controls follow.
		if (selectedListing.accepted) {
			y = drawAcceptedTradeMessage(context, selectedListing, x, y, rightW - 24, mouseX, mouseY);

			y += 6;

			if (canReportAcceptedTrade(selectedListing)) {
				y = drawWrapped(context, handoverStatusText(selectedListing), x, y, rightW - 24, handoverStatusColor(selectedListing));
				y += 4;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, ACCEPTED_BUTTON_WIDTH),
					20,
					"Übergabe",
					selectedListing,
					handoverButtons,
					mouseX,
					mouseY
				);
				y += 26;
				// The label names the other side: on a request the owner buys, so an owner reports
				// the seller; on an offer the owner sells and reports the buyer.
				String reportLabel;
				if (isRequest(selectedListing)) {
					reportLabel = selectedListing.mine ? "Verkäufer melden" : "Käufer melden";
				} else {
					reportLabel = selectedListing.mine ? "Käufer melden" : "Verkäufer melden";
				}

				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, ACCEPTED_BUTTON_WIDTH),
					20,
					reportLabel,
					selectedListing,
					reportButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			if (canRateTrade(selectedListing)) {
				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, ACCEPTED_BUTTON_WIDTH),
					20,
					"Bewerten",
					selectedListing,
					ratingButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			// The hint belongs to the rating button above and is shown under the same condition.
			if (canRateTrade(selectedListing)) {
				y = drawWrapped(
					context,
					RATING_OPEN_HINT,
					x,
					y,
					rightW - 24,
					0xFFAAAAAA
				);
			}

			if (canHideListing(selectedListing)) {
				boolean hidden = OpkontorHiddenListings.isHidden(selectedListing.blockId);
				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, ACCEPTED_BUTTON_WIDTH),
					20,
					hidden ? "Einblenden" : "Ausblenden",
					selectedListing,
					hideListingButtons,
					mouseX,
					mouseY
				);
				y += 26;
				y = drawWrapped(
					context,
					hidden
						? SHOW_LISTING_HINT
						: HIDE_LISTING_HINT,
					x,
					y,
					rightW - 24,
					0xFFAAAAAA
				);
			}

			return y;
		}

		if (selectedListing.mine) {
			if (isRequest(selectedListing)) {
				context.method_25303(field_22793, "Anonyme Angebote:", x, y, OpkontorTheme.COLOR_GOLD);
			} else {
				context.method_25303(field_22793, "Anonyme Kaufangebote:", x, y, OpkontorTheme.COLOR_GOLD);
			}
			y += 14;

			if (selectedListing.bids.isEmpty()) {
				context.method_25303(field_22793, "Noch keine.", x, y, 0xFFAAAAAA);
				y += 12;
			}

			// Every row advances y, but only rows inside the panel are drawn, which keeps their
			// buttons out of the hit lists when off screen.
			for (BidOffer bid : selectedListing.bids) {
				int rowH = 24;

				// Only rows inside the visible panel area are drawn
				if (y + rowH >= topY && y <= topY + panelH - 36) {
					drawBidRow(context, bid, x, y, rightW - 24, rowH, mouseX, mouseY);
				}

				y += rowH + 4;
			}

			if (selectedListing.hiddenBidCount > 0) {
				y = drawWrapped(context, hiddenBidsHint(selectedListing), x, y, rightW - 24, 0xFFAAAAAA);
			}

			y += 4;

			if (canChangePriceLimit(selectedListing)) {
				y += 12;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, 128),
					20,
					priceLimitButtonLabel(selectedListing),
					selectedListing,
					priceLimitButtons,
					mouseX,
					mouseY
				);
				y += 26;
			}

			if (canDeleteListing(selectedListing)) {
				y += 12;
				drawListingInlineButton(
					context,
					x,
					y,
					Math.min(rightW - 24, 128),
					20,
					"Eintrag löschen",
					selectedListing,
					deleteListingButtons,
					mouseX,
					mouseY
				);
				y += 20;

				if (hasActiveBids(selectedListing)) {
					y += 6;
					y = drawWrapped(context, DELETE_LISTING_HINT, x, y, rightW - 24, 0xFFAAAAAA);
				}
			}
		} else if (!selectedListing.valid) {
			y = drawWrapped(context, "Dieses Verkaufsangebot wartet noch auf Zeugen. Gebote sind erst nach Validierung möglich.", x, y, rightW - 24, 0xFFFFFFAA);
		} else {
			y += 10;
			BidOffer myBid = myActiveBid(selectedListing);
			BidOffer counter = myOpenCounterOffer(selectedListing);
			boolean rejected = myBid != null && myBid.rejected;

			// The hint is replaced by the rejection message when the viewer's bid was rejected.
			if (!rejected) {
				y = drawWrapped(context, bidHintText(selectedListing), x, y, rightW - 24, 0xFFCCCCCC);
			}

			if (rejected) {
				y += 10;
				y = drawWrapped(context, REJECTED_BID_MESSAGE, x, y, rightW - 24, 0xFFFFAAAA);
				y += 6;
				int btnH = 20;
				int gap = 6;
				// Two buttons of equal width between 40 and 120 px. Example: rightW 205 gives (205
				// - 24 - 6) / 2 = 87.
				int half = Math.clamp((rightW - 24 - gap) / 2, 40, 120);
				boolean delHover = drawBidButtonBase(context, x, y, half, btnH, true, mouseX, mouseY);
				context.method_25300(field_22793, "Löschen", x + half / 2, y + 6, delHover ? OpkontorTheme.COLOR_GOLD_HOVER : 0xFFFFAAAA);
				rejectedBidDeleteButtons.add(new RowHit(x, y, half, btnH, selectedListing, myBid));
				int cx = x + half + gap;
				boolean coHover = drawBidButtonBase(context, cx, y, half, btnH, true, mouseX, mouseY);
				context.method_25300(field_22793, "Gegenangebot", cx + half / 2, y + 6, coHover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD);
				rejectedBidCounterButtons.add(new RowHit(cx, y, half, btnH, selectedListing, myBid));
				y += btnH;
			} else if (counter != null) {
				y += 10;
				String text = "Gegenpreis: " + OpkontorFormat.amount(counter.counterAmount) + " " + counter.counterCurrency +
					(counter.counterPending ? " [Pending]" : "");
				context.method_25303(field_22793, trim(text, rightW - 24), x, y, OpkontorTheme.COLOR_GOLD);
				y += 14;
				// Counter buttons react only to a validated counter offer from the other side;
				// otherwise they are drawn grey and no hits are recorded.
				boolean active = !counter.counterPending && !counter.counterMine;
				int btnH = 18;
				int iconW = btnH;
				int gap = 4;
				drawBidTextButton(context, x, y, iconW, btnH, "✔", "Annehmen", true, active, OpkontorTheme.COLOR_GOLD, mouseX, mouseY);
				if (active) acceptCounterOfferButtons.add(new RowHit(x, y, iconW, btnH, selectedListing, counter));
				int rx = x + iconW + gap;
				drawBidTextButton(context, rx, y, iconW, btnH, "⇄", "Erneuter Gegenpreis", true, active, OpkontorTheme.COLOR_GOLD, mouseX, mouseY);
				if (active) recounterOfferButtons.add(new RowHit(rx, y, iconW, btnH, selectedListing, counter));
				int ax = rx + iconW + gap;
				drawBidTextButton(context, ax, y, iconW, btnH, "✖", "Ablehnen", true, active, 0xFFFFAAAA, mouseX, mouseY);
				if (active) rejectCounterOfferButtons.add(new RowHit(ax, y, iconW, btnH, selectedListing, counter));
				y += btnH;
			} else if (myBid != null) {
				y += 14;
				// Withdraw asks for confirmation first; the click handler opens a message screen.
				int btnW = Math.min(rightW - 24, 160);
				boolean hover = drawBidButtonBase(context, x, y, btnW, 20, true, mouseX, mouseY);
				context.method_25300(field_22793, "Gebot zurückziehen", x + btnW / 2, y + 6, hover ? OpkontorTheme.COLOR_GOLD_HOVER : 0xFFFFAAAA);
				withdrawBidButtons.add(new RowHit(x, y, btnW, 20, selectedListing, myBid));
				y += 20;
			}
		}

		return y;
	}

	/**
	 * First own bid that is not accepted; none once the listing itself is accepted.
	 */
	private BidOffer myActiveBid(ListingView listing) {
		if (listing == null || listing.bids == null || listing.accepted) return null;
		for (BidOffer bid : listing.bids) {
			if (bid.mine && !bid.accepted) return bid;
		}
		return null;
	}

	/**
	 * Draws one bid row for the listing owner: amount or counter amount with status tags, then
	 * accept, counter and reject buttons right-aligned in the panel. A disabled button records no
	 * hit, so only allowed actions can be clicked.
	 */
	private void drawBidRow(class_332 context, BidOffer bid, int x, int y, int rowWidth, int rowHeight, int mouseX, int mouseY) {
		int cardColor = bid.pending ? 0xFF242018 : OpkontorTheme.COLOR_CARD_BACKGROUND;
		context.method_25294(x, y, x + rowWidth, y + rowHeight, cardColor);

		OpkontorTheme.draw3DBorder(
			context,
			x,
			y,
			rowWidth,
			rowHeight,
			bid.pending ? OpkontorTheme.COLOR_GOLD : OpkontorTheme.COLOR_SHADOW_LIGHT,
			bid.pending ? OpkontorTheme.COLOR_GOLD_SHADOW : OpkontorTheme.COLOR_SHADOW_DARK
		);

		// A request owner sees "OK" instead of "Zuschlag", with a narrower minimum width.
		boolean requestOwner = selectedListing != null && selectedListing.mine && isRequest(selectedListing);

		String aliasPrefix = bid.bidderAlias != null && !bid.bidderAlias.isBlank() ? bid.bidderAlias + ": " : "";
		// A counter offer shows the counter amount instead of the original bid.
		boolean hasCounter = bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank() && bid.counterAmount != null;
		String text;
		if (hasCounter) {
			text = aliasPrefix +
				OpkontorFormat.amount(bid.counterAmount) + " " + bid.counterCurrency +
				(bid.counterPending ? " [Pending]" : "") +
				(bid.accepted ? " [Zuschlag]" : "") +
				(bid.rejected ? " [Abgelehnt]" : "");
		} else {
			text = aliasPrefix +
				OpkontorFormat.amount(bid.amount) + " " + bid.currency +
				(bid.pending ? " [Pending]" : "") +
				(bid.accepted ? " [Zuschlag]" : "") +
				(bid.rejected ? " [Abgelehnt]" : "");
		}

		RatingSummary bidderRating = sync.state().rating(bid.bidderPublicId);

		String acceptLabel = requestOwner ? "OK" : "Zuschlag";
		String acceptTooltip = requestOwner ? "Gebot annehmen" : "Zuschlag erteilen";
		int gap = 4;
		int btnH = 18;
		int acceptTextW = Math.max(requestOwner ? 34 : 58, field_22793.method_1727(acceptLabel) + 12);
		int counterTextW = field_22793.method_1727("Gegenangebot") + 12;
		int rejectTextW = field_22793.method_1727("Ablehnen") + 12;
		int textButtonsWidth = acceptTextW + gap + counterTextW + gap + rejectTextW;
		int iconW = btnH;
		int compactButtonsWidth = 3 * iconW + 2 * gap;
		// Narrow rows switch to icon buttons
		boolean compact = rowWidth - textButtonsWidth - 14 < 60;
		int buttonsWidth = compact ? compactButtonsWidth : textButtonsWidth;

		if (!compact) {
			text += "  ·  " + OpkontorStars.compact(bidderRating);
		}

		String bidText = trim(text, Math.max(rowWidth - buttonsWidth - 14, 1));
		context.method_25303(field_22793, bidText, x + 5, y + 8, 0xFFFFFFFF);

		if (!compact
			&& mouseX >= x + 5 && mouseX <= x + 5 + field_22793.method_1727(bidText)
			&& mouseY >= y && mouseY <= y + rowHeight) {
			hoverTooltip = class_2561.method_43470(bidderRating == null
				? "Dieser Bieter hat noch keine belastbare Bewertung."
				: "Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft – der Bieter bleibt anonym."
			);
		}

		int bx = rightX + rightW - buttonsWidth - 20;
		int by = y + 3;

		boolean counterPendingResponse = hasPendingOwnCounterOffer(bid);
		boolean counterPendingValidation = hasCounter && bid.counterPending;
		boolean acceptsCounter = hasCounter && !bid.counterMine && !bid.counterPending;

		// Accepting is blocked while the viewer's own counter offer awaits an answer or a counter
		// offer awaits validation.
		boolean canAccept = bid.valid && !bid.rejected && !counterPendingResponse && !counterPendingValidation;
		int acceptW = compact ? iconW : acceptTextW;
		String acceptTip;
		if (counterPendingResponse) {
			acceptTip = "Warte auf Antwort der Gegenpartei auf dein Gegenangebot";
		} else if (acceptsCounter) {
			acceptTip = "Gegenpreis annehmen";
		} else {
			acceptTip = acceptTooltip;
		}
		drawBidTextButton(context, bx, by, acceptW, btnH, compact ? "✔" : acceptLabel, acceptTip, compact, canAccept, OpkontorTheme.COLOR_GOLD, mouseX, mouseY);

		if (canAccept) {
			acceptButtons.add(new RowHit(bx, by, acceptW, btnH, selectedListing, bid));
		}

		int dx = bx + acceptW + gap;
		// Another counter is allowed on a valid open bid when no counter exists, or when the
		// counter came from the bidder and is validated.
		boolean counterValid = bid.valid && !bid.accepted && !bid.rejected && (!hasCounter || (!bid.counterPending && !bid.counterMine));
		int counterW = compact ? iconW : counterTextW;
		drawBidTextButton(context, dx, by, counterW, btnH, compact ? "⇄" : "Gegenangebot", "Gegenangebot", compact, counterValid, OpkontorTheme.COLOR_GOLD, mouseX, mouseY);

		if (counterValid) {
			counterOfferButtons.add(new RowHit(dx, by, counterW, btnH, selectedListing, bid));
		}

		dx += counterW + gap;
		boolean canReject = bid.valid && !bid.accepted && !bid.rejected;
		int rejectW = compact ? iconW : rejectTextW;
		String rejectTip = bid.rejected ? "Bereits abgelehnt" : "Ablehnen";
		drawBidTextButton(context, dx, by, rejectW, btnH, compact ? "✖" : "Ablehnen", rejectTip, compact, canReject, 0xFFFFAAAA, mouseX, mouseY);

		if (canReject) {
			rejectBidButtons.add(new RowHit(dx, by, rejectW, btnH, selectedListing, bid));
		}
	}

    /**
     * Draws a button face; disabled buttons get a darker face and never count as hovered. Returns
     * the hover state for the label color.
     */
    private boolean drawBidButtonBase(class_332 context, int x, int y, int w, int h, boolean enabled, int mouseX, int mouseY) {
        boolean hover = enabled && hovered(x, y, w, h, mouseX, mouseY);
        int bg = enabled ? (hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND) : 0xFF1A1A1A;
        context.method_25294(x, y, x + w, y + h, bg);
        OpkontorTheme.draw3DBorder(context, x, y, w, h, hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT, OpkontorTheme.COLOR_SHADOW_DARK);
        return hover;
    }

    private void drawBidTextButton(class_332 context, int x, int y, int w, int h, String label, String tooltip, boolean compact, boolean enabled, int activeColor, int mouseX, int mouseY) {
        boolean hover = drawBidButtonBase(context, x, y, w, h, enabled, mouseX, mouseY);
        int color = enabled ? (hover ? OpkontorTheme.COLOR_GOLD_HOVER : activeColor) : 0xFF888888;
        if (label != null) {
            context.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2, color);
        }
        boolean over = hovered(x, y, w, h, mouseX, mouseY);
        // Text buttons already show their label, so the tooltip only appears for icon buttons or
        // to explain why a button is disabled.
        if (over && tooltip != null && (compact || !enabled)) {
            this.hoverTooltip = class_2561.method_43470(tooltip);
        }
    }

    /**
     * Draws a gold-labelled inline button and records it with its listing in the given hit list.
     */
    private void drawListingInlineButton(class_332 context, int x, int y, int width, int height, String text, ListingView listing, List<ListingHit> target, int mouseX, int mouseY) {
        boolean hover = hovered(x, y, width, height, mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, hover ? OpkontorTheme.COLOR_CARD_HOVER : OpkontorTheme.COLOR_CARD_BACKGROUND);
        OpkontorTheme.draw3DBorder(context, x, y, width, height, hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_SHADOW_LIGHT, OpkontorTheme.COLOR_SHADOW_DARK);
        context.method_25300(this.field_22793, text, x + width / 2, y + (height - 8) / 2, hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD);
        target.add(new ListingHit(x, y, width, height, listing));
    }

    /**
     * The badge is drawn as two overlapping rectangles for rounded corners; its hit starts 2 px up
     * and left and is 13 px square.
     */
    private void drawInfoBadge(class_332 context, int x, int y, RestrictionRow row, int mouseX, int mouseY) {
        int inset = 2;
        int hitX = x - inset;
        int hitY = y - inset;
        boolean hover = hovered(hitX, hitY, INFO_BADGE_HIT_SIZE, INFO_BADGE_HIT_SIZE, mouseX, mouseY);
        int color = hover ? OpkontorTheme.COLOR_GOLD_HOVER : OpkontorTheme.COLOR_GOLD;
        context.method_25294(x + 1, y, x + INFO_BADGE_SIZE - 1, y + INFO_BADGE_SIZE, color);
        context.method_25294(x, y + 1, x + INFO_BADGE_SIZE, y + INFO_BADGE_SIZE - 1, color);
        int glyphWidth = Math.max(1, this.field_22793.method_1727("i") - 1);
        context.method_51433(this.field_22793, "i", x + (INFO_BADGE_SIZE - glyphWidth) / 2, y + 1, 0xFF222222, false);
        restrictionNoteButtons.add(new NoteHit(hitX, hitY, INFO_BADGE_HIT_SIZE, INFO_BADGE_HIT_SIZE, noteTitle(row), row.note()));
    }

    /**
     * Drops a trailing colon: "Haltbarkeit:" becomes "Haltbarkeit".
     */
    private static String noteTitle(RestrictionRow row) {
        String label = row.label();
        return label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
    }

    /**
     * Checks whether the badge fits after the last line of the value, in the same layout
     * drawRestrictionRow picks: beside the label at LABEL_COLUMN_WIDTH, or wrapped at a 6 px
     * indent.
     */
    private boolean infoBadgeFitsBeside(RestrictionRow row, int width) {
        int lastLineLeft;
        int lastLineWidth;
        if (fitsBeside(row.label(), row.value(), width)) {
            lastLineLeft = LABEL_COLUMN_WIDTH;
            lastLineWidth = this.field_22793.method_1727(row.value());
        } else {
            List<String> lines = wrap(row.value(), width - 6);
            lastLineLeft = 6;
            lastLineWidth = lines.isEmpty() ? 0 : this.field_22793.method_1727(lines.get(lines.size() - 1));
        }
        return lastLineLeft + lastLineWidth + INFO_BADGE_GAP + INFO_BADGE_SIZE <= width;
    }

    /**
     * Draws a restriction row like drawLabelledRow and adds an info badge when the row has a note:
     * after the last value line if it fits, otherwise below at the indent, adding INFO_BADGE_SIZE
     * + INFO_BADGE_GAP = 13 px as computeRightContentHeight expects.
     */
    private int drawRestrictionRow(class_332 context, RestrictionRow row, int x, int y, int width, int mouseX, int mouseY) {
        context.method_25303(this.field_22793, trim(row.label(), width), x, y, OpkontorTheme.COLOR_GOLD);
        int lastLineX;
        int lastLineY;
        int lastLineWidth;
        int bottom;
        if (fitsBeside(row.label(), row.value(), width)) {
            context.method_25303(this.field_22793, row.value(), x + LABEL_COLUMN_WIDTH, y, row.color());
            lastLineX = x + LABEL_COLUMN_WIDTH;
            lastLineY = y;
            lastLineWidth = this.field_22793.method_1727(row.value());
            bottom = y + 14;
        } else {
            List<String> lines = wrap(row.value(), width - 6);
            int lineY = y + 11;
            for (String line : lines) {
                context.method_25303(this.field_22793, line, x + 6, lineY, row.color());
                lineY += 12;
            }
            lastLineX = x + 6;
            lastLineY = lineY - 12;
            lastLineWidth = lines.isEmpty() ? 0 : this.field_22793.method_1727(lines.get(lines.size() - 1));
            bottom = lineY + 3;
        }

        if (row.note().isBlank()) {
            return bottom;
        }

        if (infoBadgeFitsBeside(row, width)) {
            drawInfoBadge(context, lastLineX + lastLineWidth + INFO_BADGE_GAP, lastLineY - 1, row, mouseX, mouseY);
            return bottom;
        }

        drawInfoBadge(context, x + 6, bottom, row, mouseX, mouseY);
        return bottom + INFO_BADGE_SIZE + INFO_BADGE_GAP;
    }

    @Override
    public boolean method_25404(class_11908 keyEvent) {
        if (priceCalculatorOpen) {
            // Enter or keypad Enter
            if (keyEvent.comp_4795() == 257 || keyEvent.comp_4795() == 335) {
                applyPriceCalculator();
                return true;
            }
            // Escape
            if (keyEvent.comp_4795() == 256) {
                closePriceCalculator();
                return true;
            }
        }
        return super.method_25404(keyEvent);
    }

    /**
     * Routes a click in a fixed order: scroll thumbs, footer link, calculator buttons, calculator
     * box, action buttons, mode buttons, categories, bid buttons, listing buttons, pending
     * ratings, home bids, then middle cards. The first match handles the click and returns true.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Coordinates are converted to the scaled UI space that every recorded hit uses.
        click = toVirtual(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Scroll dragging starts only when method_74245() is 0, and before any other hit test, so
        // a track that overlaps a row wins.
        if (click.method_74245() == 0 && tryBeginScrollDrag(mouseX, mouseY)) return true;

        if (click.method_74245() == 0 && twitchLinkVisible && mouseX >= twitchLinkX && mouseX <= twitchLinkX + twitchLinkW && mouseY >= twitchLinkY && mouseY <= twitchLinkY + twitchLinkH) {
            class_407.method_49623(this, "https://stream.example/channel");
            return true;
        }

        // Calculator buttons are checked first because they sit inside the box that would
        // otherwise take the click.
        for (ActionHit hit : priceCalculatorButtons) {
            if (hit.contains(mouseX, mouseY) && hit.action == ActionType.PRICE_CALCULATOR_APPLY) {
                applyPriceCalculator();
                return true;
            }
        }

        // Any other click inside the open box goes to the widgets only, so controls behind the box
        // do not fire.
        if (priceCalculatorOpen && calculatorBoxW > 0
                && mouseX >= calculatorBoxX && mouseX <= calculatorBoxX + calculatorBoxW
                && mouseY >= calculatorBoxY && mouseY <= calculatorBoxY + calculatorBoxH) {
            return super.method_25402(click, doubled);
        }

        for (ActionHit hit : actionButtons) {
            if (hit.contains(mouseX, mouseY) && hit.action != null) {
                switch (hit.action) {
                    case REFRESH -> sync.syncManual();
                    case SUBMIT_BID -> submitBid();
                    // Cycles the unit; the calculator preview picks up the new multiplier on the
                    // next frame.
                    case AMOUNT_UNIT -> requestAmountUnit = requestAmountUnit.next();
                    // Creating an entry waits for the item database, because the tradeability
                    // check compares against the catalog.
                    case SELL_FROM_HAND -> withDatabaseReady(this::createListingFromHand);
                    case REQUEST_FROM_HAND -> withDatabaseReady(this::createRequestFromHand);
                    case USE_HAND_ITEM -> {
                        selectedDatabaseItem = null;
                        selectedListing = null;
                        rightScroll = 0;
                        addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470("Item aus der Hand ausgewählt."));
                        rebuildInputs();
                    }
                    case ITEM_DATABASE -> class_310.method_1551().method_1507(new OpkontorItemDatabaseScreen(this));
                    case SEARCH_MODE -> {
                        searchMode = searchMode.toggle();
                        selectedListing = null;
                        middleScroll = 0;
                        rightScroll = 0;
                        rebuildInputs();
                    }
                    case SETTINGS -> class_310.method_1551().method_1507(new OpkontorSettingsScreen(this));
                    case PRICE_CALCULATOR -> togglePriceCalculator();
                    case PRICE_CALCULATOR_APPLY -> applyPriceCalculator();
                    default -> {
                    }
                }
                return true;
            }
        }

        for (RowHit hit : leftModeButtons) {
            if (hit.contains(mouseX, mouseY) && hit.mode != null) {
                mode = hit.mode;
                selectedCategory = null;
                selectedListing = null;
                middleScroll = 0;
                rightScroll = 0;
                rebuildInputs();
                return true;
            }
        }

        // HOME also clears the search text, since a query would keep the listing mode instead of
        // the home view.
        for (CategoryHit hit : categoryButtons) {
            if (hit.contains(mouseX, mouseY)) {
                if ("__HOME__".equals(hit.category)) {
                    selectedCategory = null;
                    selectedListing = null;
                    mode = Mode.HOME;
                    middleScroll = 0;
                    rightScroll = 0;
                    if (searchField != null) searchField.method_1852("");
                    rebuildInputs();
                    return true;
                }
                selectedCategory = hit.category;
                selectedListing = null;
                mode = Mode.CATEGORY;
                middleScroll = 0;
                rightScroll = 0;
                rebuildInputs();
                // Opening a category asks the sync manager to refresh if a refresh is due.
                sync.syncIfDue();
                return true;
            }
        }

        for (RowHit hit : acceptButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                BidOffer b = hit.bid;
                // Accepting a row whose validated counter came from the bidder accepts that
                // counter offer; otherwise the bid itself.
                boolean acceptsCounter = b.counterOfferBlockId != null
                        && !b.counterOfferBlockId.isBlank()
                        && b.counterAmount != null
                        && !b.counterMine
                        && !b.counterPending;
                if (acceptsCounter) {
                    sync.acceptCounterOffer(hit.listing.blockId, b.bidBlockId, b.counterOfferBlockId);
                } else {
                    sync.acceptBid(hit.listing.blockId, b.bidBlockId);
                }
                return true;
            }
        }

        for (RowHit hit : counterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null && hit.listing.mine) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        for (RowHit hit : acceptCounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                sync.acceptCounterOffer(hit.listing.blockId, hit.bid.bidBlockId, hit.bid.counterOfferBlockId);
                return true;
            }
        }

        for (RowHit hit : recounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        for (RowHit hit : rejectCounterOfferButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null) {
                sync.rejectCounterOffer(hit.listing.blockId, hit.bid.bidBlockId, hit.bid.counterOfferBlockId);
                return true;
            }
        }

        for (RowHit hit : deleteBidButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.listing.mine
                    && !hit.bid.accepted) {
                sync.deleteBid(hit.listing.blockId, hit.bid.bidBlockId);
                // The local copy is updated at once so the row disappears before the next sync
                // arrives.
                removeBidFromSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        for (RowHit hit : rejectBidButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.listing.mine
                    && !hit.bid.accepted
                    && !hit.bid.rejected) {
                sync.rejectBid(hit.listing.blockId, hit.bid.bidBlockId);
                // Marks the bid rejected locally so its buttons turn off at once.
                markBidRejectedInSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        for (RowHit hit : rejectedBidDeleteButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.bid.mine
                    && !hit.bid.accepted) {
                sync.deleteBid(hit.listing.blockId, hit.bid.bidBlockId);
                removeBidFromSelectedListing(hit.listing.blockId, hit.bid.bidBlockId);
                return true;
            }
        }

        for (RowHit hit : rejectedBidCounterButtons) {
            if (hit.contains(mouseX, mouseY)
                    && hit.bid != null
                    && hit.listing != null
                    && hit.bid.mine
                    && !hit.bid.accepted) {
                createCounterOffer(hit.listing, hit.bid);
                return true;
            }
        }

        for (RowHit hit : withdrawBidButtons) {
            if (hit.contains(mouseX, mouseY) && hit.bid != null && hit.listing != null && !hit.bid.accepted && !hit.listing.accepted) {
                // Listing and bid are captured now, because the confirmation runs after this
                // screen's selection may have changed.
                ListingView listing = hit.listing;
                BidOffer bidToWithdraw = hit.bid;
                class_310.method_1551().method_1507(new OpkontorMessageScreen(
                        this,
                        "Gebot zurückziehen",
                        List.of(
                                "Möchtest du dein Gebot wirklich zurückziehen?",
                                "Betrag: " + OpkontorFormat.amount(bidToWithdraw.amount) + " " + bidToWithdraw.currency,
                                "Dies kann nicht rückgängig gemacht werden."
                        ),
                        "Zurückziehen",
                        () -> {
                            sync.deleteBid(listing.blockId, bidToWithdraw.bidBlockId);
                            removeBidFromSelectedListing(listing.blockId, bidToWithdraw.bidBlockId);
                        }
                ));
                return true;
            }
        }

        for (ListingHit hit : ratingButtons) {
            if (hit.contains(mouseX, mouseY) && canRateTrade(hit.listing)) {
                openRatingDialog(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : priceLimitButtons) {
            if (hit.contains(mouseX, mouseY) && canChangePriceLimit(hit.listing)) {
                openPriceLimitDialog(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : deleteListingButtons) {
            if (hit.contains(mouseX, mouseY) && canDeleteListing(hit.listing)) {
                ListingView toDelete = hit.listing;
                List<String> lines = new ArrayList<>();
                lines.add("Möchtest du diesen Eintrag wirklich löschen?");
                // The warning line appears only when valid, unrejected bids exist, as deleting
                // drops them.
                if (hasActiveBids(toDelete)) lines.add("Die vorliegenden Gebote verfallen dabei.");
                lines.add("Dies kann nicht rückgängig gemacht werden.");
                class_310.method_1551().method_1507(new OpkontorMessageScreen(
                        this,
                        "Eintrag löschen",
                        lines,
                        "Löschen",
                        () -> deleteListingConfirmed(toDelete)
                ));
                return true;
            }
        }

        for (NoteHit hit : restrictionNoteButtons) {
            if (hit.contains(mouseX, mouseY)) {
                class_310.method_1551().method_1507(new OpkontorMessageScreen(this, hit.title, List.of(hit.text)));
                return true;
            }
        }

        for (ListingHit hit : hideListingButtons) {
            if (hit.contains(mouseX, mouseY) && canToggleHidden(hit.listing)) {
                toggleListingHidden(hit.listing);
                return true;
            }
        }

        for (ListingHit hit : reportButtons) {
            if (hit.contains(mouseX, mouseY) && canReportAcceptedTrade(hit.listing)) {
                class_310.method_1551().method_1507(new OpkontorReportInfoScreen(this, tradeCounterpartyName(hit.listing)));
                return true;
            }
        }

        for (ListingHit hit : handoverButtons) {
            if (hit.contains(mouseX, mouseY) && canReportAcceptedTrade(hit.listing)) {
                class_310.method_1551().method_1507(new OpkontorHandoverScreen(this, hit.listing));
                return true;
            }
        }

        for (PendingRatingHit hit : pendingRatingRows) {
            if (hit.contains(mouseX, mouseY)) {
                PendingRating rating = hit.rating;
                class_310.method_1551().method_1507(new OpkontorRatingScreen(
                        this,
                        rating.listingBlockId,
                        rating.bidBlockId,
                        rating.counterpartyName,
                        rating.itemName));
                return true;
            }
        }

        // Home bid cards are tested before middle cards; they select their listing the same way.
        for (RowHit hit : homeBidRows) {
            if (hit.contains(mouseX, mouseY)) {
                selectListingFromHome(hit.listing);
                return true;
            }
        }

        for (RowHit hit : middleRows) {
            if (hit.contains(mouseX, mouseY)) {
                if (hit.mode != null) {
                    mode = hit.mode;
                    selectedCategory = null;
                    selectedListing = null;
                    middleScroll = 0;
                    rightScroll = 0;
                    rebuildInputs();
                    return true;
                }
                // A card selects its listing and resets the right scroll; rebuildInputs then
                // builds or drops the bid field for it.
                if (hit.listing != null) {
                    selectedListing = hit.listing;
                    rightScroll = 0;
                    rebuildInputs();
                    return true;
                }
            }
        }

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        // Drag positions are converted to the same scaled space as the geometry.
        click = toVirtual(click);
        dragX = toVirtual(dragX);
        dragY = toVirtual(dragY);
        // While a thumb is dragged, every move maps the cursor back to an offset via
        // scrollForThumbTop.
        if (draggingScroll != null) {
            ScrollGeom g = scrollGeom(draggingScroll);
            setScroll(draggingScroll, g.scrollForThumbTop((int) Math.round(click.comp_4799()) - scrollDragGrabOffset));
            return true;
        }
        return super.method_25403(click, dragX, dragY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = toVirtual(click);
        // Releasing when method_74245() is 0 ends the drag.
        if (draggingScroll != null && click.method_74245() == 0) {
            draggingScroll = null;
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Wheel input moves a column by 18 px per unit. The left column reacts only above the mode
     * buttons; the middle and right columns react across their whole height.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = toVirtual(mouseX);
        mouseY = toVirtual(mouseY);
        int delta = -(int) (verticalAmount * 18);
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

    /**
     * Each max*Scroll value is at least 0, so the clamp bounds are always in order.
     */
    private int clampScroll(int value, int maxScroll) {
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
        // Stacks whose item is a class_1747 are always allowed.
        if (stack.method_7909() instanceof class_1747) {
            return null;
        }
        // Any stackable item is allowed.
        if (stack.method_7914() > 1) {
            return null;
        }

        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        int customModelData = ItemCapture.customModelData(stack);
        List<String> lore = ItemCapture.storedLore(stack);

        // Ohne Katalog: nur Items mit Custom-Model-Data oder eigenem Namen durchlassen.
        if (!database.hasEntries()) {
            // Without catalog data only items with custom model data or a custom name pass.
            return customModelData <= 0 && !hasCustomName(stack)
                    ? NOT_TRADEABLE_MESSAGE
                    : null;
        }

        // A known model data value or a known signature lore line makes the item tradeable.
        if (database.knowsCustomModelData(customModelData)) {
            return null;
        }
        if (database.knowsSignature(ItemCapture.signatureLine(lore))) {
            return null;
        }

        // Trägt das Item den Namen eines Katalog-Items, muss es auch dessen Lore tragen.
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        String key = database.resolveItemDbKey(stack.method_7964().getString(),
                itemId == null ? null : itemId.toString(), customModelData);
        // A name that resolves to a catalog entry needs that entry's lore; without it the item
        // counts as a renamed ordinary item.
        if (!key.isBlank()) {
            return database.carriesCatalogLore(key, lore) ? null
                    : RENAMED_ITEM_MESSAGE;
        }

        // Without model data an unknown non-stackable item cannot be traded.
        if (customModelData <= 0) {
            return NOT_TRADEABLE_MESSAGE;
        }
        // With model data, the message tells the user how to get it added; the route depends on
        // whether catalog submissions are available.
        String weg = sync.canSubmitCatalogItem()
                ? "Schlag es über die Item-Datenbank vor, dann lässt es sich handeln."
                : "Melde dich gerne über Discord, dann nehmen wir es auf.";
        return "Dieses Custom-Item ist im OPKONTOR-Katalog nicht bekannt "
                + "(Custom-Model-Data " + customModelData + "). " + weg;
    }

    /**
     * Reads the custom name component; null means the stack has none.
     */
    private static boolean hasCustomName(class_1799 stack) {
        // Only a custom name counts: every stack carries its item's default item name.
        return stack.method_58694(class_9334.field_49631) != null;
    }

    /**
     * Offers need the item in hand. A database pick is refused with an explanation. Errors are
     * shown as notices, but only while a player exists.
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
            confirmFromHand("OFFER");
        } catch (Exception e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError(safeScreenMessage(e));
            }
        }
    }

    /**
     * A request can use a database pick with the entered amount and price, or the held item.
     * Validation errors from reading the fields surface as notices.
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
            confirmFromHand("REQUEST");
        } catch (Exception e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError(safeScreenMessage(e));
            }
        }
    }

    /** The held item, its amount and the price limit go to confirmListing as the given listing type. */
    private void confirmFromHand(String listingType) {
        // Checks the held stack, captures it, rejects untradeable items, applies the amount and
        // opens the confirmation. Each check throws IllegalArgumentException, which the callers
        // turn into a notice.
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
        int count = readRequestedAmount();
        // Non-stackable items are listed one at a time: a sword with 5 stacks entered becomes
        // count 1.
        if (stack.method_7914() <= 1) {
            count = 1;
        }
        item.count = Math.max(count, 1);
        BigDecimal priceLimit = readOptionalPriceLimit();
        confirmListing(item, listingType, priceLimit);
    }

    /**
     * Parses the amount and multiplies it by the unit, using a long so the product cannot
     * overflow. Example: 5 STACKS gives 320; 700000 DK gives 2,419,200,000, above
     * Integer.MAX_VALUE, and is refused.
     */
    private int readRequestedAmount() {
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
        // Only digit characters pass, so signs and spaces inside the text give null instead of an
        // exception.
        for (int i = 0; i < raw.length(); i++) {
            if (!Character.isDigit(raw.charAt(i))) {
                return null;
            }
        }
        // At most 10 digits keeps Long.parseLong well inside the long range; the product is then
        // checked against the int range.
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
     * Shows type, item, amount, price limit and any market hint, and sends the listing only when
     * confirmed. The payload is copied first, so what the user confirms is what gets sent.
     */
    private void confirmListing(ItemPayload item, String listingType, BigDecimal priceLimit) {
        ItemPayload copy = copyItemPayload(item);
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

    /**
     * Toggles the listing in the hidden set and refreshes the sync state's view of it. Caches are
     * cleared first, because listing filters and home bids depend on the hidden set. When show or
     * hide reports failure, nothing further happens.
     */
    private void toggleListingHidden(ListingView listing) {
        if (listing == null) {
            return;
        }
        boolean accepted = listing.accepted;
        invalidateRenderCaches();
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            if (!OpkontorHiddenListings.show(listing.blockId)) {
                return;
            }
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
        sync.deleteListing(listing.blockId);
        // The deleted listing cannot stay in the detail pane, so the selection is cleared if it is
        // the same blockId.
        if (selectedListing != null
                && selectedListing.blockId != null
                && selectedListing.blockId.equals(listing.blockId)) {
            selectedListing = null;
            rightScroll = 0;
        }
    }

    /**
     * Copies the database pick and applies the entered amount, at least 1; throws when nothing is
     * picked or the amount is invalid.
     */
    private ItemPayload selectedDatabaseItemWithRequestedAmount() {
        ItemPayload item = copyItemPayload(selectedDatabaseItem);
        if (item == null) {
            throw new IllegalArgumentException("Bitte zuerst ein Item aus der Datenbank auswählen.");
        }

        item.count = Math.max(readRequestedAmount(), 1);
        return item;
    }

    /**
     * A blank field means no limit (null); zero, negative or unparsable text throws with a user
     * message.
     */
    private BigDecimal readOptionalPriceLimit() {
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

    /**
     * Validates and confirms a bid on the selected listing. The guards mirror canBidOnListing but
     * give each case its own message; the price must be positive and pass bidPriceError before the
     * confirmation screen opens.
     */
    private void submitBid() {
        if (selectedListing == null || bidField == null) {
            return;
        }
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
            BigDecimal amount = new BigDecimal(bidField.method_1882().trim().replace(',', '.'));
            if (amount.signum() <= 0) {
                throw new NumberFormatException();
            }
            String priceError = bidPriceError(selectedListing, amount);
            if (priceError != null) {
                notifyError(priceError);
                return;
            }
            // The listing is captured so the confirmed bid goes to the listing shown when the bid
            // was typed, even if the selection changes meanwhile.
            ListingView listing = selectedListing;
            List<String> hintLines = new ArrayList<>();
            appendMarketHint(hintLines, listing);
            class_310 client = class_310.method_1551();
            client.method_1507(OpkontorConfirmBidScreen.forBid(this, amount, hintLines, () -> {
                sync.placeBid(listing.blockId, amount);
                bidField.method_1852("");
            }));
        } catch (NumberFormatException e) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                notifyError("Bitte einen gültigen positiven Preis eingeben.");
            }
        }
    }

    /**
     * Opens the counter offer screen with the current price (the counter amount if one exists),
     * market hints and the bid history; the entered amount is sent as a counter to this bid.
     */
    private void createCounterOffer(ListingView listing, BidOffer bid) {
        if (listing == null || bid == null) {
            return;
        }
        List<String> infoLines = new ArrayList<>();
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

    /**
     * Appends market price hints, separated by a blank line unless the list already ends with one.
     */
    private void appendMarketHint(List<String> infoLines, String itemId, int customModelData) {
        List<String> hints = OpkontorMarketPrices.getInstance().hintLines(itemId, customModelData);
        if (hints.isEmpty()) {
            return;
        }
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

    /**
     * True for the two modes that list only the viewer's own entries.
     */
    private boolean showsOnlyOwnListings() {
        return mode == Mode.MY_SELL || mode == Mode.MY_REQUESTS;
    }

    /**
     * Returns the listings for the middle column. The source list depends on the mode; the result
     * is reused while the source instance, mode, search mode, category and query are unchanged,
     * and rebuilt otherwise.
     */
    private List<ListingView> currentListings() {
        List<ListingView> source;
        if (mode == Mode.CATEGORY && selectedCategory != null) {
            source = sync.state().listingsByCategory(selectedCategory);
        } else if (mode == Mode.MY_BIDS) {
            source = sync.state().myBids();
        } else {
            source = sync.state().listings();
        }
        // The query is lowercased once here; matchesItemSearch compares lowercased values against
        // it.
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
            // Category and home views hide own listings and accepted trades the viewer did not
            // win.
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
     * Drops every derived view. Called on state changes and after local edits, because the caches
     * are keyed on identities that survive those edits.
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

    /** Zusammengefuehrte Item-Ansicht, je Item einmal berechnet und gecached;
     *  ab 256 Eintraegen wird der Cache geleert. */
    private ItemText itemText(ItemPayload item) {
        ItemText cached = itemTextCache.get(item);
        if (cached == null) {
            // A full cache is emptied entirely, then the new entry is added.
            if (itemTextCache.size() >= RENDER_CACHE_LIMIT) {
                itemTextCache.clear();
            }
            cached = buildItemText(item);
            itemTextCache.put(item, cached);
        }
        return cached;
    }

    /**
     * Merges the enchantments and lore through PseudoEnchantments and keeps formatted lore only
     * for the lines that survive.
     */
    private ItemText buildItemText(ItemPayload item) {
        List<String> lore = effectiveLore(item);
        PseudoEnchantments.Display display = PseudoEnchantments.merge(effectiveEnchantments(item), lore);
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
        // Formatted lore is only trusted when the catalog has exactly as many lines as the item
        // lore used, and the kept lines match their indices one to one.
        if (rich.size() != loreSize || keptLore.size() != keptIndices.size()) {
            return List.of();
        }
        List<List<ItemPayload.FormattedSegment>> out = new ArrayList<>(keptIndices.size());
        for (int k = 0; k < keptIndices.size(); k++) {
            int i = keptIndices.get(k);
            if (i < 0 || i >= rich.size()) {
                return List.of();
            }
            List<ItemPayload.FormattedSegment> segments = rich.get(i);
            // Nur verwenden, wenn die Segmente zur behaltenen Zeile passen, sonst eine leere Liste.
            out.add(segmentsMatch(segments, keptLore.get(k)) ? segments : List.of());
        }
        return List.copyOf(out);
    }

    /**
     * Compares the concatenated segment texts with the plain text of the lore line.
     */
    private static boolean segmentsMatch(List<ItemPayload.FormattedSegment> segs, String lore) {
        StringBuilder sb = new StringBuilder();
        for (ItemPayload.FormattedSegment s : segs) {
            sb.append(s.text == null ? "" : s.text);
        }
        return sb.toString().equals(ItemCapture.plainText(lore));
    }

    /** Eigene Lore des Items, sonst die aus dem Katalog. */
    private List<String> effectiveLore(ItemPayload item) {
        if (item == null) {
            return List.of();
        }
        if (!item.lore.isEmpty()) {
            return item.lore;
        }
        ItemDbEntry entry = catalogEntry(item);
        // Catalog lore is used only when the item carries no lore of its own.
        return entry == null ? item.lore : entry.displayLore();
    }

    /** Eigene Verzauberungen des Items, sonst die geordneten aus dem Katalog. */
    private List<String> effectiveEnchantments(ItemPayload item) {
        if (item == null) {
            return List.of();
        }
        if (!item.enchantments.isEmpty()) {
            return item.enchantments;
        }
        ItemDbEntry entry = catalogEntry(item);
        if (entry == null) {
            return item.enchantments;
        }
        List<String> ordered = entry.orderedEnchantmentLines();
        return ordered == null ? item.enchantments : ordered;
    }

    /**
     * Icon stack per payload identity, built by OpkontorHandoverScreen.buildIcon and cleared when
     * full.
     */
    private class_1799 renderStack(ItemPayload item) {
        class_1799 cached = renderStackCache.get(item);
        if (cached == null) {
            // Cache wird bei 256 Einträgen komplett geleert
            if (renderStackCache.size() >= RENDER_CACHE_LIMIT) {
                renderStackCache.clear();
            }
            cached = OpkontorHandoverScreen.buildIcon(item);
            renderStackCache.put(item, cached);
        }
        return cached;
    }

    /** Zeichnet den Text umgebrochen und gibt die Y-Position nach der letzten Zeile zurück. */
    private int drawWrapped(class_332 context, String text, int x, int y, int maxWidth, int color) {
        List<String> lines = wrap(text, maxWidth);
        for (String line : lines) {
            context.method_25303(field_22793, line, x, y, color);
            y += 12;
        }
        return y;
    }

    /** Passen Stichwort und Wert nebeneinander? Sonst stehen sie zweigeteilt über-
     *  einander: das Stichwort in einer Zeile, der Inhalt eingerückt darunter. */
    private boolean fitsBeside(String label, String value, int width) {
        // The label must fit the label column with 8 px to spare, and the value must fit after
        // that column. Example: at width 181 a 100 px value fits (84 + 100 = 184 fails, 84 + 97
        // passes).
        return field_22793.method_1727(label) + 8 <= LABEL_COLUMN_WIDTH
                && LABEL_COLUMN_WIDTH + field_22793.method_1727(value) <= width;
    }

    /** Hoehe einer Wort-Wert-Zeile, wie drawLabelledRow sie zeichnet. */
    private int labelledRowHeight(String label, String value, int width) {
        // 14 px when beside; otherwise 11 px for the label line, 12 per wrapped value line and 3
        // px after. Two wrapped lines give 11 + 24 + 3 = 38.
        return fitsBeside(label, value, width)
                ? 14
                : 11 + wrap(value, width - 6).size() * 12 + 3;
    }

    /**
     * Draws the label in gold and the value beside it or wrapped below at a 6 px indent, returning
     * the y for the next row.
     */
    private int drawLabelledRow(class_332 context, String label, String value, int x, int y, int width, int color) {
        context.method_25303(field_22793, trim(label, width), x, y, OpkontorTheme.COLOR_GOLD);
        if (fitsBeside(label, value, width)) {
            context.method_25303(field_22793, value, x + LABEL_COLUMN_WIDTH, y, color);
            return y + 14;
        }
        return drawWrapped(context, value, x + 6, y + 11, width - 6, color) + 3;
    }

    /**
     * Shows the owner's stars and count tier, beside the label when they fit, otherwise below it
     * (11 + 8 + 6 = 25 px). A player without a rating gets the "new" text. The hover area covers
     * whatever rows were drawn.
     */
    private int drawOwnerRating(class_332 context, ListingView listing, int x, int y, int rightW, int mx, int my) {
        RatingSummary rating = sync.state().rating(listing.ownerPublicId);
        int width = rightW - 24;
        String label = isRequest(listing) ? "Nachfrager:" : "Anbieter:";
        int base = y;
        if (rating == null) {
            y = drawLabelledRow(context, label, OWNER_RATING_NEW, x, y, width, OpkontorTheme.COLOR_TEXT_MUTED);
        } else {
            String tier = "(" + rating.countTier + ")";
            int starsW = OpkontorStars.width(field_22793) + 4 + field_22793.method_1727(tier);
            context.method_25303(field_22793, trim(label, width), x, y, OpkontorTheme.COLOR_GOLD);
            boolean inline = field_22793.method_1727(label) + 8 <= LABEL_COLUMN_WIDTH && LABEL_COLUMN_WIDTH + starsW <= width;
            int sx = inline ? x + LABEL_COLUMN_WIDTH : x + 6;
            int sy = inline ? y : y + 11;
            OpkontorStars.draw(context, field_22793, sx, sy, rating.halfStars, OpkontorTheme.COLOR_GOLD);
            context.method_25303(field_22793, tier,
                    sx + OpkontorStars.width(field_22793) + 4, sy, OpkontorTheme.COLOR_TEXT_MUTED);
            y = inline ? y + 14 : y + 11 + 8 + 6;
        }
        if (hovered(x, base - 1, width, y - base - 1, mx, my)) {
            hoverTooltip = class_2561.method_43470(rating == null
                    ? "Dieser Spieler hat noch keine belastbare Bewertung."
                    : "Durchschnitt auf halbe Sterne gerundet, Anzahl gestuft – die Gegenseite bleibt anonym.");
        }
        return y;
    }

    /**
     * Wraps the message 12 px narrower so the presence dot fits after the last line.
     */
    private int drawAcceptedTradeMessage(class_332 context, ListingView listing, int x, int y, int maxWidth, int mx, int my) {
        List<String> lines = wrap(acceptedTradeMessage(listing), maxWidth - 12);
        boolean canPing = showsPresence(listing);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            context.method_25303(field_22793, line, x, y, 0xFFFFFFAA);
            if (canPing && i == lines.size() - 1) {
                drawPresenceDot(context, x + field_22793.method_1727(line) + 4, y + 1, listing, mx, my);
            }
            y += 12;
        }
        return y;
    }

    private List<String> wrap(String text, int maxWidth) {
        return OpkontorTheme.wrap(field_22793, text, maxWidth);
    }

    /**
     * Empty for a missing item; otherwise the unit breakdown of its count.
     */
    private String formatAmount(ItemPayload item) {
        if (item == null) {
            return "";
        }
        return formatAmount(item.count);
    }

    /** Hinweis, dass Gebote jenseits des Limits ausgeblendet sind und das Limit deshalb fest ist. */
    private String hiddenBidsHint(ListingView listing) {
        // Example: 2 hidden bids on an offer give "2 Gebote liegen unter deinem Limit und werden
        // hier nicht mehr geführt…"; a request says "über" because its bids are asks.
        int hidden = listing.hiddenBidCount;
        boolean single = hidden == 1;
        String noun = isRequest(listing)
                ? (single ? "1 Angebot" : hidden + " Angebote")
                : (single ? "1 Gebot" : hidden + " Gebote");
        String side = isRequest(listing) ? "über" : "unter";
        return noun + (single ? " liegt " : " liegen ") + side
                + " deinem Limit und " + (single ? "wird" : "werden")
                + " hier nicht mehr geführt. Das Limit lässt sich deshalb nicht mehr ändern.";
    }

    /** Warnung beim ersten Setzen eines Limits, wenn schon Gebote vorliegen, sonst null. */
    private String priceLimitBidWarning(ListingView listing) {
        // Counts bids that are not rejected. For requests the highest amount matters, for offers
        // the lowest; OpkontorBidSteps turns that into the first limit that would hide bids.
        // Without any amount a general warning is returned instead.
        List<BidOffer> open = listing.bids.stream().filter(bid -> !bid.rejected).toList();
        if (open.isEmpty()) {
            return null;
        }
        boolean request = isRequest(listing);
        // bei Gesuchen zählt das höchste, sonst das niedrigste Gebot
        BigDecimal best = open.stream().map(bid -> bid.amount)
                .filter(Objects::nonNull)
                .reduce(request ? BigDecimal::max : BigDecimal::min)
                .orElse(null);
        String offers = (open.size() == 1 ? "Es liegt 1 Gebot vor" :
                "Es liegen " + open.size() + " Gebote vor");
        BigDecimal limit = best == null ? null : OpkontorBidSteps.firstLimitHiding(request, best);
        if (limit == null) {
            return offers + ". Gebote, die das Limit um mehr als einen Gebotsschritt verfehlen, verschwinden aus der Liste.";
        }
        String kind = request ? "Zielpreis bis " : "Mindestpreis ab ";
        return offers + ". Ein " + kind + OpkontorFormat.amount(limit) + " $ nimmt betroffene Gebote aus der Liste.";
    }

    /** Wie der Preislimit-Knopf nach seinem Zustand benannt ist. */
    private String priceLimitButtonLabel(ListingView listing) {
        return hasPriceLimit(listing) ? "Limit ändern" : "Limit setzen";
    }

    /**
     * Shows "-" unless the limit is positive.
     */
    private String priceLimitText(ListingView listing) {
        if (listing == null || listing.priceLimit == null || listing.priceLimit.signum() <= 0) { return "-"; }
        return OpkontorFormat.amount(listing.priceLimit) + " $";
    }

    /**
     * Returns the first reason a bid fails, or null. First the price limit, with bound and
     * percentage in the message; then, against the best valid bid, the required step: a request's
     * ask may not exceed the needed amount, an offer's bid may not fall below it.
     */
    private String bidPriceError(ListingView listing, BigDecimal amount) {
        if (listing == null || amount == null) { return null; }
        boolean sell = isRequest(listing);
        if (!OpkontorBidSteps.matchesPriceLimit(sell, listing.priceLimit, amount)) {
            BigDecimal bound = OpkontorBidSteps.priceLimitBound(sell, listing.priceLimit);
            String amt = OpkontorFormat.amount(bound);
            String limit = OpkontorFormat.amount(listing.priceLimit);
            String pct = OpkontorBidSteps.percentText(listing.priceLimit);
            return sell
                    ? "Das Angebot ist zu hoch. Zielpreis: " + limit + " $ – bis " + pct + " % darüber (" + amt + " $) sind erlaubt."
                    : "Das Gebot ist zu niedrig. Mindestpreis: " + limit + " $ – bis " + pct + " % darunter (" + amt + " $) sind erlaubt.";
        }
        BidOffer best = bestBid(listing);
        if (best == null || best.amount == null) { return null; }
        BigDecimal needed = requiredBid(listing, best.amount);
        if (isRequest(listing) && amount.compareTo(needed) > 0) {
            return "Es liegt bereits ein Angebot über " + OpkontorFormat.amount(best.amount)
                    + " $ vor. Dein Angebot darf höchstens " + OpkontorFormat.amount(needed) + " $ betragen.";
        }
        if (!isRequest(listing) && amount.compareTo(needed) < 0) {
            return "Es liegt bereits ein Gebot über " + OpkontorFormat.amount(best.amount)
                    + " $ vor. Dein Gebot muss mindestens " + OpkontorFormat.amount(needed) + " $ betragen.";
        }
        return null;
    }

    private BigDecimal requiredBid(ListingView listing, BigDecimal best) {
        return OpkontorBidSteps.requiredBid(isRequest(listing), best);
    }

    /**
     * Chooses the hint under the details: counter offer status first, then own bid status, then
     * the price limit bound when no bid exists, and finally the required next step relative to the
     * best bid.
     */
    private String bidHintText(ListingView listing) {
        BidOffer pendingCounterOffer = myOpenCounterOffer(listing);
        if (pendingCounterOffer != null) {
            return pendingCounterOffer.counterMine
                    ? "Dein Gegenangebot wurde gesendet. Warte auf die Gegenpartei."
                    : "Die Gegenpartei hat ein Gegenangebot gemacht. Entscheide unten.";
        }
        if (listing != null && listing.hasMyBid) {
            return isRequest(listing)
                    ? "Dein Angebot wurde abgegeben. Warte auf Annahme oder ein Gegenangebot."
                    : "Dein Gebot wurde abgegeben. Warte auf den Zuschlag oder ein Gegenangebot.";
        }
        BidOffer best = bestBid(listing);
        if (best == null || best.amount == null) {
            // noch kein Gebot bekannt: das Preislimit nennen, falls gesetzt
            if (listing != null && listing.priceLimit != null && listing.priceLimit.signum() > 0) {
                boolean sell = isRequest(listing);
                String amt = OpkontorFormat.amount(OpkontorBidSteps.priceLimitBound(sell, listing.priceLimit));
                String pct = OpkontorBidSteps.percentText(listing.priceLimit);
                return sell
                        ? "Zielpreis " + OpkontorFormat.amount(listing.priceLimit) + " $. Dein Angebot darf höchstens " + amt + " $ betragen (" + pct + " % darüber)."
                        : "Mindestpreis " + OpkontorFormat.amount(listing.priceLimit) + " $. Dein Gebot muss mindestens " + amt + " $ betragen (" + pct + " % darunter).";
            }
            return isRequest(listing)
                    ? "Preis eintragen und ein Verkaufsangebot für dieses Gesuch abgeben."
                    : "Preis eintragen und Gebot abschicken. Deine Identität bleibt bis zum Zuschlag verborgen.";
        }
        BigDecimal required = requiredBid(listing, best.amount);
        String pct = OpkontorBidSteps.percentText(best.amount);
        return isRequest(listing)
                ? "Nächstes Angebot: höchstens " + OpkontorFormat.amount(required)
                        + " $ (mindestens " + pct + " % unter " + OpkontorFormat.amount(best.amount) + " $)."
                : "Nächstes Gebot: mindestens " + OpkontorFormat.amount(required)
                        + " $ (mindestens " + pct + " % über " + OpkontorFormat.amount(best.amount) + " $).";
    }

    /**
     * First own bid that carries a counter offer id.
     */
    private BidOffer myOpenCounterOffer(ListingView listing) {
        if (listing == null || listing.bids == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            if (bid.mine && bid.counterOfferBlockId != null && !bid.counterOfferBlockId.isBlank()) {
                return bid;
            }
        }
        return null;
    }

    /**
     * True when the bid carries a counter offer the viewer made, which then awaits the other side.
     */
    private boolean hasPendingOwnCounterOffer(BidOffer bid) {
        return bid != null
                && bid.counterOfferBlockId != null
                && !bid.counterOfferBlockId.isBlank()
                && bid.counterMine;
    }

    /**
     * Breaks a count into double chests (3456), stacks (64) and pieces. Exact multiples use a
     * single unit; otherwise parts are joined. Example: 3530 gives 1 DK, rest 74 = 1 stack and 10
     * pieces, so "1 DK + 1 Stack + 10 Stück". Counts of 1 or less show "1 Stück".
     */
    private String formatAmount(int count) {
        if (count <= 1) {
            return "1 Stück";
        }
        final int doubleChest = 3456;
        final int stack = 64;
        if (count < stack) {
            return count + " Stück";
        }
        if (count % doubleChest == 0) {
            int dk = count / doubleChest;
            return dk == 1 ? "1 Doppelkiste" : dk + " Doppelkisten";
        }
        if (count % stack == 0) {
            int stacks = count / stack;
            return stacks == 1 ? "1 Stack" : stacks + " Stacks";
        }
        int dk = count / doubleChest;
        int restAfterDk = count % doubleChest;
        int stacks = restAfterDk / stack;
        int pieces = restAfterDk % stack;
        List<String> parts = new ArrayList<>();
        if (dk > 0) {
            parts.add(dk == 1 ? "1 DK" : dk + " DK");
        }
        if (stacks > 0) {
            parts.add(stacks == 1 ? "1 Stack" : stacks + " Stacks");
        }
        if (pieces > 0) {
            parts.add(pieces == 1 ? "1 Stück" : pieces + " Stück");
        }
        return String.join(" + ", parts);
    }

    /**
     * For an accepted listing the accepted bid's price, or its counter price if one exists;
     * otherwise the best valid bid.
     */
    private String highestBidText(ListingView listing) {
        if (listing != null && listing.accepted) {
            BidOffer accepted = acceptedBid(listing);
            if (accepted != null) {
                if (accepted.counterOfferBlockId != null
                        && !accepted.counterOfferBlockId.isBlank()
                        && accepted.counterAmount != null) {
                    return OpkontorFormat.amount(accepted.counterAmount) + " " + accepted.counterCurrency;
                }
                return OpkontorFormat.amount(accepted.amount) + " " + accepted.currency;
            }
        }
        BidOffer best = bestBid(listing);
        if (best == null) {
            return "Noch keine Gebote";
        }
        return OpkontorFormat.amount(best.amount) + " " + best.currency;
    }

    /**
     * First accepted bid in list order, or null.
     */
    private BidOffer acceptedBid(ListingView listing) {
        if (listing == null || listing.bids == null) {
            return null;
        }
        for (BidOffer bid : listing.bids) {
            if (bid.accepted) {
                return bid;
            }
        }
        return null;
    }

    /** Bestes gültiges Gebot: bei Gesuchen das niedrigste, sonst das höchste. */
    private BidOffer bestBid(ListingView listing) {
        return bestBid(listing, false);
    }

    /**
     * Best open bid: the lowest amount for requests, the highest for offers. include also admits
     * bids that are not yet valid. isOpenBid filters null amounts, so the comparator never sees
     * one.
     */
    private BidOffer bestBid(ListingView listing, boolean include) {
        if (listing == null || listing.bids.isEmpty()) {
            return null;
        }
        Comparator<BidOffer> byPrice = Comparator
                .comparing(bid -> bid.amount);
        return listing.bids.stream()
                .filter(bid -> isOpenBid(bid, include))
                .min(isRequest(listing) ? byPrice : byPrice.reversed())
                .orElse(null);
    }

    /**
     * Open means not rejected, with an amount, and valid unless include allows pending bids.
     */
    private boolean isOpenBid(BidOffer bid, boolean include) {
        return bid != null
                && (bid.valid || include)
                && !bid.rejected
                && bid.amount != null;
    }

    /**
     * Counts open bids including pending ones, matching what the home cards show.
     */
    private int openBidCount(ListingView listing) {
        if (listing == null) {
            return 0;
        }
        int count = 0;
        for (BidOffer bid : listing.bids) {
            if (isOpenBid(bid, true)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only valid, unrejected bids count; deleting a listing with such bids shows the warning.
     */
    private boolean hasActiveBids(ListingView listing) {
        return listing != null && listing.bids.stream().anyMatch(bid -> bid.valid && !bid.rejected);
    }

    /** Preislimit setzen/ändern (Gesuch = Zielpreis, Angebot = Mindestpreis). */
    private void openPriceLimitDialog(ListingView listing) {
        // Builds the dialog context: the item with its amount, the step rule, and either the note
        // that a set limit can change while no bid exists or, for a first limit, the warning about
        // bids it would hide.
        boolean request = isRequest(listing);
        String noun = request ? "Zielpreis" : "Mindestpreis";
        List<String> context = new ArrayList<>();
        context.add(listing.item == null || listing.item.displayName == null
                ? "Eintrag ändern"
                : listing.item.displayName + (listing.item.count > 0 ? " (" + formatAmount(listing.item) + ")" : ""));
        context.add(request
                ? "Ein Angebot darf diesen Preis um höchstens einen Gebotsschritt überschreiten."
                : "Ein Gebot darf diesen Preis um höchstens einen Gebotsschritt unterschreiten.");
        if (hasPriceLimit(listing)) {
            context.add("Änderbar, solange kein Gebot vorliegt.");
        } else {
            context.add("Bisher ohne Limit. Ein erstes Limit lässt sich auch jetzt noch setzen - danach ist es festgeschrieben.");
            String bestWarning = priceLimitBidWarning(listing);
            if (bestWarning != null) {
                context.add(bestWarning);
            }
        }
        class_310.method_1551().method_1507(new OpkontorPriceLimitScreen(this, noun, context,
                listing.priceLimit, value -> sync.updatePriceLimit(listing.blockId, value)));
    }

    /** Genau eine Wertung je Handel: nach Vollzug, und nur solange sie noch
     *  offensteht. */
    private boolean canRateTrade(ListingView listing) {
        // A rating is possible once the handover is complete, the viewer has not rated, and the
        // sync state still lists the trade as pending a rating.
        return listing != null
                && listing.accepted
                && listing.handover != null
                && listing.handover.complete
                && !listing.handover.ratedByMe
                && sync.state().hasPendingRating(listing.blockId);
    }

    /** Öffnet die Bewertung für einen angenommenen Handel; ohne angenommenes Gebot passiert nichts. */
    private void openRatingDialog(ListingView listing) {
        // Needs the accepted bid's block id; without it nothing opens.
        String acceptedBidBlockId = listing.acceptedBidBlockId;
        if (acceptedBidBlockId == null || acceptedBidBlockId.isBlank()) {
            return;
        }
        class_310.method_1551().method_1507(new OpkontorRatingScreen(this, listing.blockId,
                acceptedBidBlockId, tradeCounterpartyName(listing), listing.item == null
                ? null
                : listing.item.displayName));
    }

    /** Ein gesetztes Limit ist nur änderbar, solange kein Gebot vorliegt oder ausgeblendet ist. */
    private boolean canChangePriceLimit(ListingView listing) {
        // Own open listings only. A first limit can always be set; a set limit changes only while
        // no bid is hidden and none is unrejected.
        if (listing == null || !listing.mine || listing.blockId == null || listing.accepted) {
            return false;
        }
        if (!hasPriceLimit(listing)) {
            return true; //noch ohne Limit: erstes Setzen bleibt moeglich
        }
        return listing.hiddenBidCount == 0
                && listing.bids.stream().noneMatch(bid -> !bid.rejected);
    }

    private static boolean hasPriceLimit(ListingView listing) {
        return listing != null && listing.priceLimit != null && listing.priceLimit.signum() > 0;
    }

    /**
     * Only own listings that are not yet accepted can be deleted.
     */
    private boolean canDeleteListing(ListingView listing) {
        if (listing == null || !listing.mine || listing.blockId == null) {
            return false;
        }
        if (listing.accepted) {
            return false;
        }
        return true;
    }

    /** Angenommene Handel: verborgene immer, sonst erst wenn keine Bewertung mehr aussteht. */
    private boolean canHideListing(ListingView listing) {
        if (listing == null || !listing.accepted || listing.blockId == null) {
            return false;
        }
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            return true;
        }
        return !canRateTrade(listing);
    }

    /** Offene Einträge: verborgene immer, eigene nie, fremde nur ohne eigenes Gebot. */
    private boolean canHideOpenListing(ListingView listing) {
        if (listing == null || listing.accepted || listing.blockId == null) {
            return false;
        }
        if (OpkontorHiddenListings.isHidden(listing.blockId)) {
            return true;
        }
        if (listing.mine) {
            return false;
        }
        return !listing.hasMyBid;
    }

    private boolean canToggleHidden(ListingView listing) {
        return canHideListing(listing) || canHideOpenListing(listing);
    }

    /**
     * Handover and report are open to both sides of an accepted trade.
     */
    private boolean canReportAcceptedTrade(ListingView listing) {
        return listing != null
                && listing.accepted
                && (listing.mine || listing.acceptedBidMine);
    }

    /** Der gewählte Übergabeweg, leer wenn keiner. */
    private static String route(HandoverView handover) {
        // Trimmed route text, "" when none is set.
        return handover == null || handover.route == null ? "" : handover.route.trim();
    }

    /** Bin ich der Verkäufer? Bei einem Gesuch der angenommene Bieter,
     *  sonst wer das Angebot eingetragen hat. */
    private static boolean isSellerOf(ListingView listing) {
        // On a request the accepted bidder sells; on an offer the owner sells.
        if (listing == null) {
            return false;
        }
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.acceptedBidMine : listing.mine;
    }

    /**
     * Status line for the handover: disputed, complete, not started, or what is still open.
     * Example: agreed 100, paid 40, 64 items agreed and 0 received gives "Übergabe: offen sind 60
     * $ und 64 Stück." Without a route the text tells the seller to pick one.
     */
    private String handoverStatusText(ListingView listing) {
        HandoverView handover = listing == null ? null : listing.handover;
        if (handover != null && handover.disputed) {
            return "Übergabe: als strittig vermerkt.";
        }
        if (handover != null && handover.complete) {
            return "Übergabe: abgeschlossen.";
        }
        if (handover != null && !route(handover).isEmpty()) {
            if (!handover.started) {
                return "Übergabe: noch nicht begonnen.";
            }
            List<String> open = new ArrayList<>();
            BigDecimal money = handover.agreedAmount;
            if (money != null && !handover.paymentSettled()) {
                open.add(OpkontorFormat.amount(money.subtract(handover.paid)) + " $");
            }
            if (handover.agreedCount > handover.goodsReceived) {
                open.add((handover.agreedCount - handover.goodsReceived) + " Stück");
            }
            return open.isEmpty()
                    ? "Übergabe: läuft."
                    : "Übergabe: offen sind " + String.join(" und ", open) + ".";
        }
        return isSellerOf(listing)
                ? "Übergabe: kein Weg gewählt - es wird nichts automatisch erkannt. Lege ihn unter \"Übergabe\" fest."
                : "Übergabe: kein Weg gewählt - es wird nichts automatisch erkannt. Der Verkäufer legt ihn fest.";
    }

    /**
     * Colors follow the same order of cases as the status text.
     */
    private int handoverStatusColor(ListingView listing) {
        HandoverView handover = listing == null ? null : listing.handover;
        if (handover != null && handover.disputed) return 0xFFFFAAAA;
        if (handover != null && handover.complete) return 0xFF55FF55;
        if (handover != null && !route(handover).isEmpty()) return 0xFFFFFFAA;
        return 0xFFFFAA00;
    }

    /**
     * Removes the bid from the local copy so the UI reflects the deletion before the next sync,
     * recomputes hasMyBid, and rebuilds caches and inputs. Does nothing for another listing or an
     * unknown bid.
     */
    private void removeBidFromSelectedListing(String listingBlockId, String bidBlockId) {
        if (selectedListing == null || listingBlockId == null || bidBlockId == null) return;
        if (!listingBlockId.equals(selectedListing.blockId)) return;
        boolean removed = selectedListing.bids.removeIf(offer -> bidBlockId.equals(offer.bidBlockId));
        if (!removed) return;
        selectedListing.hasMyBid = selectedListing.bids.stream().anyMatch(offer -> offer.mine);
        invalidateRenderCaches();
        rebuildInputs();
    }

    /**
     * Marks matching bids rejected in the local copy; rebuilds only when something changed.
     */
    private void markBidRejectedInSelectedListing(String listingBlockId, String bidBlockId) {
        if (selectedListing == null || listingBlockId == null || bidBlockId == null) return;
        if (!listingBlockId.equals(selectedListing.blockId)) return;
        boolean changed = false;
        for (BidOffer offer : selectedListing.bids) {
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

    /**
     * Returns the other party's name for participants only. The seller sees the buyer and the
     * buyer sees the seller; generic role names stand in when the name is blank.
     */
    private String tradeCounterpartyName(ListingView listing) {
        if (listing == null || (!listing.mine && !listing.acceptedBidMine)) return "Unbekannt";
        boolean seller = isSellerOf(listing);
        String name = seller ? listing.buyerName : listing.sellerName;
        if (name != null && !name.isBlank()) return name;
        return seller ? "Käufer" : "Verkäufer";
    }

    /**
     * Cuts characters off the end until the text plus "..." fits, stopping at 3 characters; short
     * text may still overflow. Null yields "".
     */
    private String trim(String text, int maxWidth) {
        if (text == null) return "";
        if (field_22793.method_1727(text) <= maxWidth) return text;
        String value = text;
        while (value.length() > 3 && field_22793.method_1727(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    /**
     * Maps category and rarity keys, case-insensitively, to display text; unknown values pass
     * through unchanged.
     */
    private static String label(String value) {
        if (value == null) return "";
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
            case "SONSTIGES" -> { return "Sonstiges"; }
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

    /**
     * A color found in the lore after a rarity label wins; otherwise a fixed color per rarity
     * name.
     */
    private static int rarityColor(ItemPayload item) {
        Integer loreColor = rarityColorFromLore(item);
        return loreColor != null ? loreColor : rarityFallbackColor(rarityValue(item));
    }

    private static String rarityLabel(ItemPayload item) {
        String rarity = rarityValue(item);
        return rarity.isBlank() ? "-" : label(rarity);
    }

    /**
     * Uses the item's rarity field with formatting codes and leading separators removed, else the
     * text after a rarity label in the lore, else "".
     */
    private static String rarityValue(ItemPayload item) {
        if (item == null) return "";
        if (item.rarity != null && !item.rarity.isBlank()) return stripLeadingRarityMarker(stripLegacyFormatting(item.rarity).trim());
        String loreRarity = rarityTextFromLore(item);
        return loreRarity == null ? "" : stripLeadingRarityMarker(loreRarity.trim());
    }

    private static String stripLeadingRarityMarker(String value) {
        return stripLeadingRaritySeparators(value);
    }

    /**
     * First lore line that yields a color after any rarity label.
     */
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

    /**
     * Searches the plain text, case-insensitively, for each label and returns what follows,
     * without leading separators.
     */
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
     * Forms with a colon come before their bare forms, so a match usually starts after the colon.
     */
    private static List<String> rarityLabels() {
        return List.of("Seltenheit:", "Seltenheit", "Rarität:", "Rarität", "Rarity:", "Rarity");
    }

    /**
     * Walks the formatted line keeping the active § color. Once the label has appeared in the
     * visible text, the color in effect at the first visible character past it that is neither
     * whitespace nor a separator is returned; that may be null when no color code preceded it.
     */
    private static Integer colorAfterLabel(String formattedLine, String label) {
        if (formattedLine == null || label == null) return null;

        String lowerLabel = label.toLowerCase(Locale.ROOT);
        int plainIndex = 0;
        int markerEnd = -1;
        Integer activeColor = null;

        for (int i = 0; i < formattedLine.length(); i++) {
            char c = formattedLine.charAt(i);
            if (c == '§' && i + 1 < formattedLine.length()) {
                i++;
                class_124 formatting = class_124.method_544(formattedLine.charAt(i));
                // One formatting code resets the active color; any other code that passes
                // method_543 and has a method_532 value sets an opaque color.
                if (formatting == class_124.field_1070) activeColor = null;
                else if (formatting != null && formatting.method_543() && formatting.method_532() != null) activeColor = 0xFF000000 | formatting.method_532();
                continue;
            }

            if (markerEnd < 0) {
                String visibleSoFar = plainTextPrefix(formattedLine, i + 1).toLowerCase(Locale.ROOT);
                int markerStart = visibleSoFar.indexOf(lowerLabel);
                if (markerStart >= 0) markerEnd = markerStart + lowerLabel.length();
            }

            if (markerEnd >= 0 && plainIndex >= markerEnd) {
                if (!Character.isWhitespace(c) && !isRaritySeparator(c)) return activeColor;
            }

            plainIndex++;
        }

        return null;
    }

    /**
     * Skips leading whitespace and separator characters, then trims the rest.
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

    /**
     * Visible text of the first endIndex characters, skipping each § and the character after it.
     */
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

    /**
     * Removes every § code pair; a § at the very end is kept.
     */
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

    /**
     * A stored color of 0 counts as unset and falls back to white.
     */
    private static int itemNameColor(ItemPayload item) {
        return item != null && item.displayNameColor != 0 ? item.displayNameColor : 0xFFFFFFFF;
    }

    /**
     * Draws the text wrapped and returns the number of lines, at least 1, so callers that multiply
     * it by the line height always reserve one line.
     */
    private int drawWrappedComponent(class_332 context, class_2561 text, int x, int y, int maxWidth, int color, int lineHeight) {
        List<class_5481> lines = field_22793.method_1728(text, Math.max(1, maxWidth));
        int currentY = y;
        for (class_5481 line : lines) {
            context.method_35720(field_22793, line, x, currentY, color);
            currentY += lineHeight;
        }
        return Math.max(1, lines.size());
    }

    private int wrappedLineCount(class_2561 text, int maxWidth) {
        return Math.max(1, field_22793.method_1728(text, Math.max(1, maxWidth)).size());
    }

    private class_2561 fullItemName(ItemPayload item) {
        return cachedItemName(item, "", 0);
    }

    /**
     * Example: a one-line name gives max(34, 3 + 12 + 12 + 7) = 34; two lines give 46.
     */
    private int headerBlockHeight(ItemPayload item, int nameWidth) {
        int nameLines = wrappedLineCount(fullItemName(item), nameWidth);
        return Math.max(34, 3 + nameLines * 12 + 12 + 7);
    }

    /**
     * Counts wrapped lines for one lore entry, using the formatted version under the same rule as
     * drawRightContent.
     */
    private int loreLineCount(List<String> loreLines, List<List<ItemPayload.FormattedSegment>> richLore, int index, int maxWidth) {
        boolean useRich = richLore.size() == loreLines.size() && !richLore.get(index).isEmpty();
        class_2561 line = useRich ? formattedSegmentsComponent(richLore.get(index), "", 0) : class_2561.method_43470(loreLines.get(index));
        return wrappedLineCount(line, maxWidth);
    }

    private void drawFormattedItemName(class_332 context, ItemPayload item, String suffix, int x, int y, int maxWidth) {
        context.method_27535(field_22793, cachedItemName(item, suffix, maxWidth), x, y, 0xFFFFFFFF);
    }

    /**
     * Name component per item identity, suffix and width, built by formattedSegmentsComponent; a
     * width of 0 means untrimmed.
     */
    private class_2561 cachedItemName(ItemPayload item, String suffix, int maxWidth) {
        NameKey key = new NameKey(item, suffix, maxWidth);
        class_2561 cached = trimmedNameCache.get(key);
        if (cached == null) {
            if (trimmedNameCache.size() >= RENDER_CACHE_LIMIT) trimmedNameCache.clear();
            cached = formattedSegmentsComponent(itemNameSegments(item), suffix, maxWidth);
            trimmedNameCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Unknown while the database is empty, and that answer is not cached, so the check runs once
     * the data arrives.
     */
    private OriginalityVerdict originality(ItemPayload item) {
        if (item == null) return OriginalityVerdict.UNKNOWN;

        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        if (!database.hasEntries()) return OriginalityVerdict.UNKNOWN;

        OriginalityVerdict cached = originalityCache.get(item);
        if (cached == null) {
            if (originalityCache.size() >= RENDER_CACHE_LIMIT) originalityCache.clear();
            cached = database.checkOriginality(item);
            originalityCache.put(item, cached);
        }
        return cached;
    }

    private List<RestrictionRow> restrictionRows(ItemPayload item) {
        if (item == null) return List.of();
        List<RestrictionRow> cached = restrictionsCache.get(item);
        if (cached == null) {
            if (restrictionsCache.size() >= RENDER_CACHE_LIMIT) restrictionsCache.clear();
            cached = buildRestrictionRows(item);
            restrictionsCache.put(item, cached);
        }
        return cached;
    }

    /**
     * Collects the durability and repair rows. A use counter in the listing's own lore wins;
     * otherwise the catalog maximum is shown with an unknown state. Repair is blocked if either
     * source says so.
     */
    private List<RestrictionRow> buildRestrictionRows(ItemPayload item) {
        ItemRestrictions.Notes listed = ItemRestrictions.of(item.lore);

        // A use counter in the listing itself wins; otherwise the catalog entry's maximum is shown.
        ItemDbEntry entry = catalogEntry(item);
        ItemRestrictions.Notes catalog = entry == null
                ? ItemRestrictions.NONE
                : ItemRestrictions.of(entry.displayLore());

        boolean repairBlocked = listed.repairBlocked() || catalog.repairBlocked();
        long max = listed.limitedUses() ? listed.usesMax() : catalog.usesMax();

        // No rows when nothing is restricted.
        if (!repairBlocked && max <= 0L) return List.of();

        List<RestrictionRow> rows = new ArrayList<>(2);
        if (max > 0L) {
            String maxText = zaehler(max);
            if (!listed.limitedUses()) {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "begrenzt – " + maxText + " Nutzungen, Stand unbekannt",
                        RESTRICTION_COLOR,
                        USAGE_UNKNOWN_NOTE));
            } else if (listed.usedUp()) {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "aufgebraucht – alle " + maxText + " Nutzungen verbraucht",
                        RESTRICTION_COLOR_CRITICAL,
                        USAGE_LISTED_NOTE));
            } else {
                rows.add(new RestrictionRow(
                        "Haltbarkeit:",
                        "begrenzt – " + zaehler(listed.usesSpent()) + " von " + maxText
                                + " Nutzungen verbraucht",
                        RESTRICTION_COLOR,
                        USAGE_LISTED_NOTE));
            }
        }
        if (repairBlocked) {
            rows.add(new RestrictionRow("Reparatur:", "gesperrt – dieses Item lässt sich nicht reparieren", RESTRICTION_COLOR, ""));
        }
        return List.copyOf(rows);
    }

    private static String zaehler(long value) {
        return OpkontorFormat.amount(BigDecimal.valueOf(value));
    }

    /**
     * Online if the listing says so or the tab list has the counterparty's name.
     */
    private boolean counterpartyOnline(ListingView listing) {
        return listing.counterpartyOnline || OpkontorTabList.isOnline(tradeCounterpartyName(listing));
    }

    /**
     * Looks the item up by db key, name, id and model data.
     */
    private ItemDbEntry catalogEntry(ItemPayload item) {
        if (item == null) return null;
        return OpkontorItemDatabase.getInstance()
                .findForItem(item.itemDbKey, item.displayName, item.itemId, item.customModelData);
    }

    /**
     * Builds the name from segments with the suffix appended, trimmed to maxWidth. Whole segments
     * are kept while they fit with room for "..." whenever more text follows; the segment that
     * overflows is cut code point by code point, and "..." ends the result.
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
            if (usedWidth + segmentWidth + (moreSegments ? ellipsisWidth : 0) <= maxWidth) {
                trimmed.method_10852(class_2561.method_43470(segment.text).method_27696(style));
                usedWidth += segmentWidth;
                continue;
            }

            int visibleEnd = 0;
            int offset = 0;
            while (offset < segment.text.length()) {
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
            if (visibleEnd > 0) {
                trimmed.method_10852(class_2561.method_43470(segment.text.substring(0, visibleEnd)).method_27696(style));
            }
            trimmed.method_10852(class_2561.method_43470("..."));
            return trimmed;
        }
        return trimmed;
    }

    /**
     * True when any later segment has text, meaning an ellipsis is needed after the current one.
     */
    private static boolean hasNonEmptySegmentAfter(List<ItemPayload.FormattedSegment> segments, int index) {
        for (int i = index + 1; i < segments.size(); i++) {
            ItemPayload.FormattedSegment segment = segments.get(i);
            if (segment.text != null && !segment.text.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Concatenates non-empty segments, each with its own style.
     */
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

    /**
     * A color of 0 leaves the style's color unset; the alpha byte is dropped before the color is
     * set.
     */
    private static class_2583 segmentStyle(ItemPayload.FormattedSegment segment) {
        class_2583 style = class_2583.field_24360;
        if (segment.color != 0) style = style.method_36139(segment.color & 0x00FFFFFF);
        if (segment.bold) style = style.method_10982(true);
        if (segment.italic) style = style.method_10978(true);
        if (segment.underlined) style = style.method_30938(true);
        if (segment.strikethrough) style = style.method_36140(true);
        if (segment.obfuscated) style = style.method_36141(true);
        return style;
    }

    /**
     * Stored segments, else the plain name in the item's color, else "Unbekannt".
     */
    private static List<ItemPayload.FormattedSegment> itemNameSegments(ItemPayload item) {
        if (item != null && item.displayNameSegments != null && !item.displayNameSegments.isEmpty()) return item.displayNameSegments;
        if (item != null && item.displayName != null && !item.displayName.isBlank()) return plainSegments(item.displayName, itemNameColor(item));
        return plainSegments("Unbekannt", -1);
    }

    /**
     * Single segment; a null text becomes "".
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
     * Copies all fields; lore, enchantments and name segments go into the copy's own lists, so
     * later edits to the source do not reach the copy.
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

    /**
     * A null source yields an empty segment.
     */
    private static ItemPayload.FormattedSegment copySegment(ItemPayload.FormattedSegment source) {
        ItemPayload.FormattedSegment copy = new ItemPayload.FormattedSegment();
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

    /**
     * Splits a component into styled segments. The visitor returns empty to keep visiting and
     * skips empty strings.
     */
    private static List<ItemPayload.FormattedSegment> componentSegments(class_2561 component) {
        List<ItemPayload.FormattedSegment> out = new ArrayList<>();
        if (component == null) return out;
        component.method_27658((style, string) -> {
            if (string == null || string.isEmpty()) return Optional.empty();
            ItemPayload.FormattedSegment segment = new ItemPayload.FormattedSegment();
            segment.text = string;
            class_5251 color = style.method_10973();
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

    /**
     * Fallback colors by normalized rarity; unknown or blank rarities get grey.
     */
    private static int rarityFallbackColor(String rarity) {
        String key = normalizeRarity(rarity);
        if (key.isBlank()) return 0xFFAAAAAA;
        return switch (key) {
            case "KEINE" -> 0xFFAAAAAA;
            case "SELTEN" -> 0xFFFFAA00;
            case "LEGENDAR" -> 0xFFFF5555;
            case "UNBEZAHLBAR" -> 0xFF55FFFF;
            case "EPISCH" -> 0xFFAA00AA;
            case "JACKPOT", "MEGA JACKPOT" -> 0xFFAA0000;
            default -> 0xFFAAAAAA;
        };
    }

    /**
     * Uppercases and folds umlauts and their two-letter spellings, so "Legendär" and "LEGENDAER"
     * both become "LEGENDAR".
     */
    private static String normalizeRarity(String rarity) {
        if (rarity == null) return "";
        String key = stripLegacyFormatting(rarity).trim().toUpperCase(Locale.ROOT);
        key = key.replace('Ä', 'A').replace('Ö', 'O').replace('Ü', 'U');
        return key.replace("AE", "A").replace("OE", "O").replace("UE", "U");
    }

    /**
     * State changes invalidate every cache, re-resolve the selection against the new data, and
     * rebuild the bid field, keeping typed text when the listing is the same.
     */
    @Override
    public void onStateChanged() {
        invalidateRenderCaches();
        refreshSelectedListing();
        rebuildInputs();
    }

    /**
     * Looks for the selected blockId in the current filtered list first, then in all listings; if
     * it is gone the old instance stays.
     */
    private void refreshSelectedListing() {
        if (selectedListing == null) return;
        ListingView updated = findListing(currentListings(), selectedListing.blockId);
        if (updated == null) updated = findListing(sync.state().listings(), selectedListing.blockId);
        if (updated != null) selectedListing = updated;
    }

    /**
     * First listing with the given block id, skipping null entries.
     */
    private static ListingView findListing(List<ListingView> listings, String blockId) {
        if (blockId == null) return null;
        for (ListingView listing : listings) {
            if (listing != null && blockId.equals(listing.blockId)) return listing;
        }
        return null;
    }

    /**
     * Hit rectangle for middle cards, mode buttons and bid buttons. It carries either a target
     * mode or a bid, never both, plus the listing; clipTo shrinks it like the other hit types.
     */
    @Environment(EnvType.CLIENT)
    private static final class RowHit {
        final int x;
        private int y;
        final int w;
        private int h;
        final ListingView listing;
        final Mode mode;
        final BidOffer bid;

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

    /**
     * Error notice; a null message becomes "Unbekannter Fehler.".
     */
    private void notifyError(String message) {
        addScreenNotice(OpkontorSyncManager.NoticeType.ERROR, class_2561.method_43470(message == null ? "Unbekannter Fehler." : message));
    }

    /**
     * Exception message for the user, or the exception's class name when the message is blank.
     */
    private String safeScreenMessage(Exception exception) {
        if (exception == null) return "Unbekannter Fehler.";
        String message = exception.getMessage();
        if (message == null || message.isBlank()) return exception.getClass().getSimpleName();
        return message;
    }

    /**
     * Case-insensitive "REQUEST"; anything else, null included, counts as an offer.
     */
    private boolean isRequest(ListingView listing) {
        return listing != null && listing.listingType != null && listing.listingType.equalsIgnoreCase("REQUEST");
    }

    private boolean hasSearchQuery() {
        return searchField != null && !searchField.method_1882().trim().isEmpty();
    }

    /**
     * Missing or unknown types count as OFFER, so they appear in the offers search.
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

    /**
     * Matches the query against name, id, category, rarity, enchantments and lore, skipping lore
     * lines that ItemCapture classifies as rarity lines.
     */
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
                if (ItemCapture.isRarityLine(line)) continue;
                if (containsIgnoreCase(line, query)) return true;
            }
        }
        return false;
    }

    /**
     * The query is already lowercased by currentListings, so only the value is lowercased here.
     */
    private boolean containsIgnoreCase(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    private int withAlpha(int argb, int alpha) {
        return OpkontorTheme.withAlpha(argb, alpha);
    }
}
