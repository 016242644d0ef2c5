package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.market.OpkontorMarketPrices;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorBuild;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_342;

@Environment(EnvType.CLIENT)
public class OpkontorScreen extends OpkontorScaledScreen implements OpkontorSyncManager.Listener {
    @Environment(EnvType.CLIENT)
    private record HomeBid(ListingView listing, BidOffer bid, int openBids, Instant createdAt) {}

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

        SearchMode toggle() {
            // With only two modes, toggling always flips to the other one.
            return this == OFFERS ? REQUESTS : OFFERS;
        }
    }

    private static final String MOD_ID = "opkontor";
    private static final int ACCEPTED_BUTTON_WIDTH = 140;
    private static final int FOOTER_ACTION_OFFSET = 45;
    private static final int FOOTER_CREDITS_OFFSET = 13;
    private static final int LEFT_MODE_BUTTONS_HEIGHT = 78;
    private static final int LEFT_DIVIDER_GOLD_HEIGHT = 1;
    private static final int LEFT_DIVIDER_SHADOW_HEIGHT = 1;
    private static final String REJECTED_BID_MESSAGE = "Dein Gebot wurde abgelehnt. Du kannst es löschen oder ein neues Gegenangebot unterbreiten.";
    private static final String HIDE_LISTING_HINT = "Blendet den Handel nur bei dir aus – dein Handelspartner behält seinen Beleg. Zurückholen über die Einstellungen. Sieben Tage nach dem Zuschlag verschwindet er ohnehin bei allen.";
    private static final String RATING_OPEN_HINT = "Dieser Handel bleibt sichtbar, bis du ihn bewertet hast. „Später“ im Bewertungsfenster blendet ihn hier aus; unter „Offene Bewertungen“ auf der Startseite bleibt er stehen, bis du bewertest.";
    private static final String SHOW_LISTING_HINT = "Dieser Handel ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist.";
    private static final String HIDE_OPEN_LISTING_HINT = "Nimmt diese Position nur aus deinen Listen – der Eintrag bleibt bestehen, und wer ihn eingestellt hat, merkt nichts davon. Zurückholen über die Einstellungen.";
    private static final String SHOW_OPEN_LISTING_HINT = "Diese Position ist bei dir ausgeblendet und nur sichtbar, weil die Einstellung „Ausgeblendete Einträge anzeigen“ aktiv ist.";
    private static final int RESTRICTION_COLOR = 0xFFFF8844;
    private static final int INFO_BADGE_SIZE = 9;
    private static final int INFO_BADGE_GAP = 4;
    /**
     * The clickable area is 4 px larger than the drawn badge (13 against 9), so the small icon is
     * easier to hit.
     */
    private static final int INFO_BADGE_HIT_SIZE = INFO_BADGE_SIZE + 4;
    private static final int RESTRICTION_COLOR_CRITICAL = 0xFFFF5555;
    private static final String USAGE_LISTED_NOTE = "Der Zählerstand stammt aus den Itemdaten des Eintrags und ist die Momentaufnahme vom Einstellen. Wer verkauft, kann das Item bis zur Übergabe weiter benutzen. Was wirklich ankommt, hält OPKONTOR beim Wareneingang gegen diese Angabe und warnt dich, wenn der Zähler weiter fortgeschritten ist.";
    private static final String USAGE_UNKNOWN_NOTE = "Dieser Eintrag nennt keinen eigenen Zählerstand. Gezeigt wird deshalb der Katalog-Eintrag, und der führt jedes Item unbenutzt – wie viel verbraucht ist, weiß hier niemand. Als zugesagt gilt damit „unbenutzt\": Kommt bei der Übergabe ein Item mit fortgeschrittenem Zähler an, warnt OPKONTOR dich beim Wareneingang.";
    private static final String DELETE_LISTING_HINT = "Beim Löschen verfallen die vorliegenden Gebote.";
    private static final class_1792 SETTINGS_ICON = class_1802.field_8857;
    private static final String PRICE_LABEL = "Preislimit: ";
    private static final String CALCULATOR_BUTTON_LABEL = "Rechner";
    private static final String SELL_BUTTON_LABEL = "Verkaufen";
    private static final String REQUEST_BUTTON_LABEL = "Ankaufen";
    private static final String CALCULATOR_APPLY_LABEL = "Übernehmen";
    private static final int CALCULATOR_FIELD_W = 58;
    private static final int GROUP_GAP = 16;
    private static final String[] CATEGORIES = new String[]{"WAFFEN", "RUESTUNG", "WERKZEUGE", "BLOECKE", "SPAWNER", "NAHRUNG", "TRAENKE", "BUECHER", "RESSOURCEN", "SAMMELKARTEN", "SKINS", "FAHRZEUGE", "DEKO", "SONSTIGES", "UNSORTIERT"};
    private static final float WINDOW_MARGIN_RATIO = 0.03F;
    private static final int MIN_WINDOW_MARGIN = 16;
    private static final int HEADER_HEIGHT = 46;
    private static final int FOOTER_HEIGHT = 74;
    private static final int SCREEN_PADDING = 8;
    private static final int INNER_GAP = 10;
    private static final int MIN_LEFT_W = 96;
    private static final int MIN_MID_W = 150;
    private static final int MIN_RIGHT_W = 130;
    private static final int PRESENCE_DOT_SIZE = 4;
    /**
     * The dot plus a 6 px gap reserves 10 px before the name.
     */
    private static final int PRESENCE_DOT_SPACE = PRESENCE_DOT_SIZE + 6;
    private static final int LISTING_LINE_MIN_WIDTH = 44;
    /**
     * Negative values here are ARGB colours with the top alpha bit set.
     */
    private static final int COLOR_PRESENCE_ONLINE = -10759830;
    private static final int COLOR_PRESENCE_OFFLINE = -9803158;
    private static final int MIN_UI_HEIGHT = 256;
    private static final String HOME_INTRO = "Willkommen bei OPKONTOR. Links wählst du Item-Kategorien. In der Mitte erscheinen Verkaufsangebote. Rechts kannst du Details ansehen, Gebote abgeben oder als Verkäufer anonymisierte Gebote annehmen.";
    private static final int HOME_BID_LIMIT = 6;
    private final OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
    private static final int ITEM_BOX_SIZE = 24;
    private String selectedCategory;
    private Mode mode = Mode.HOME;
    private ListingView selectedListing;
    private ItemPayload selectedDatabaseItem;
    private int leftScroll;
    private int middleScroll;
    private int rightScroll;
    private int rightDrawnHeight;
    /**
     * The list starts empty rather than null, so it can be read before the first home refresh.
     */
    private List<HomeBid> homeBids = List.of();
    private List<HomeBid> homeBidsCache;
    private List<ListingView> homeSource;
    private SearchMode homeSearchMode;
    private boolean homeHasOwnListingsCache;
    private boolean homeHasOwnListings;
    private static final int SCROLL_THUMB_HEIGHT = 18;
    private static final int SCROLL_GRAB_PADDING = 4;
    private ScrollColumn draggingScroll;
    private int scrollDragGrabOffset;
    private static final String TWITCH_URL = "https://twitch.tv/examplestreamer";
    private static final String LIVE_LABEL = "jetzt live";
    private static final int COLOR_LIVE = -43691;
    private static final int LIVE_DOT_SIZE = 5;
    private static final int LIVE_GAP = 6;
    private static final int LIVE_DOT_TEXT_GAP = 3;
    private int twitchLinkX;
    private int twitchLinkY;
    private int twitchLinkW;
    private int twitchLinkH;
    private boolean twitchLinkVisible;
    private class_342 bidField;
    private String bidFieldListingId;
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

    @Environment(EnvType.CLIENT)
    private enum ScrollColumn {
        LEFT,
        MIDDLE,
        RIGHT
    }

    private final List<RowHit> middleRows = new ArrayList<>();
    private final List<RowHit> homeBidRows = new ArrayList<>();
    private final List<PendingRatingHit> pendingRatingRows = new ArrayList<>();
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
    private final List<ListingHit> deleteListingButtons = new ArrayList<>();
    private final List<ListingHit> priceLimitButtons = new ArrayList<>();
    private final List<ListingHit> ratingButtons = new ArrayList<>();
    private final List<ListingHit> hideListingButtons = new ArrayList<>();
    private final List<NoteHit> restrictionNoteButtons = new ArrayList<>();
    private final List<ListingHit> reportButtons = new ArrayList<>();
    private final List<ListingHit> handoverButtons = new ArrayList<>();
    private final List<CategoryHit> categoryButtons = new ArrayList<>();
    private final List<ActionHit> actionButtons = new ArrayList<>();
    private final List<RowHit> leftModeButtons = new ArrayList<>();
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
    private final List<OpkontorNoticeOverlay.Notice> screenNotices = new ArrayList<>();
    private class_2561 hoverTooltip;
    private OpkontorNoticeOverlay.Notice databaseLoadingNotice;
    private static final int RENDER_CACHE_LIMIT = 256;
    private List<ListingView> currentListingsCache;
    private List<ListingView> currentListingsSource;
    private Mode currentListingsMode;
    private String currentListingsCategory;
    private SearchMode currentListingsSearchMode;
    private String currentListingsQuery;
    /**
     * -1 marks the height as not yet computed. It is valid only for the listing and width stored
     * beside it.
     */
    private int rightContentHeightCache = -1;
    private ListingView rightContentHeightListing;
    private int rightContentHeightWidth;
    /**
     * These caches are keyed by payload identity, not by equals. A new payload object with the
     * same content misses the cache and gets its own entry.
     */
    private final Map<NameKey, class_2561> trimmedNameCache = new HashMap<>();
    private final Map<ItemPayload, class_1799> renderStackCache = new IdentityHashMap<>();
    private final Map<ItemPayload, ItemText> itemTextCache = new IdentityHashMap<>();
    private final Map<ItemPayload, OriginalityVerdict> originalityCache = new IdentityHashMap<>();
    private final Map<ItemPayload, List<RestrictionRow>> restrictionsCache = new IdentityHashMap<>();
    /**
     * This is read once when the class loads; a change to the build flag needs a restart to show.
     */
    private static final boolean ALPHA_TEST = OpkontorBuild.isAlpha();
    private static final class_2561 ALPHA_TITLE_LINE = class_2561.method_43470("[" + OpkontorBuild.label()
            + " - Handel derzeit nicht verbindlich!]").method_27692(class_124.field_1067);

    public OpkontorScreen() {
        super(class_2561.method_43470("OPKONTOR - Verkaufen, was andere suchen.").method_27692(class_124.field_1067));
    }

    public void selectItemFromDatabase(ItemPayload item) {
        // Picking a database item drops any selected listing and scrolls the detail column to the
        // top, so the right column never shows both.
        this.selectedDatabaseItem = copyItemPayload(item);
        this.selectedListing = null;
        this.rightScroll = 0;
        this.addScreenNotice(OpkontorSyncManager.NoticeType.INFO, class_2561.method_43470("Item aus der Datenbank übernommen."));
        this.rebuildInputs();
    }

    protected void method_25426() {
        OpkontorUiScale.rememberReferenceLayout(this.minUiWidth(), this.minUiHeight());
        this.applyUiScale();
        // This method can run again on the same screen instance, so the listener is removed before
        // it is added; that keeps exactly one registration and stops every sync event from
        // arriving twice.
        this.sync.removeListener(this);
        this.sync.addListener(this);
        this.sync.setScreenOpen(true);
        OpkontorItemDatabase.getInstance().synchronizeAsync();
        OpkontorMarketPrices.getInstance().prefetch();
        // The layout must be computed before the widgets are built: the search and footer fields
        // read midX, midW, topY, frameX, frameY and frameH when they are created.
        this.computeLayout();
        this.method_37067();
        this.invalidateRenderCaches();
        this.refreshSelectedListing();
        this.initSearchWidgets();
        this.initFooterInputWidgets();
        this.rebuildInputs();
    }

    private void initSearchWidgets() {
        // The widget is rebuilt on every init, so the typed query is carried over from the old
        // instance. On the first build there is no field yet, and the query starts empty.
        String previousQuery = this.searchField == null ? "" : this.searchField.method_1882();
        int searchX = this.midX + 10;
        int searchY = this.topY + 8;


        boolean narrow = this.midW < 310;
        // The search field is at least 60 wide. A middle column narrower than 310 gives it the
        // full width minus 20; a wider one leaves 150 beside it. Examples: midW 400 gives 250,
        // midW 200 gives 180, and midW 70 gives 50, which is raised to 60.
        int searchW = Math.clamp(narrow ? this.midW - 20 : this.midW - 150, 60, Integer.MAX_VALUE);
        this.searchField = new class_342(this.field_22793, searchX, searchY, searchW, 20, class_2561.method_43470("Itemsuche"));
        this.searchField.method_47404(class_2561.method_43470("Item suchen..."));
        this.searchField.method_1852(previousQuery);
        this.method_37063(this.searchField);
    }

    private void initFooterInputWidgets() {
        // The amount keeps what the user typed across rebuilds and starts at "1" when the field is
        // built for the first time.
        String previousAmount = this.requestAmountField == null ? "1" : this.requestAmountField.method_1882();
        String previousPrice = this.listingPriceField == null ? "" : this.listingPriceField.method_1882();
        String previousUnitPrice = this.unitPriceField == null ? "" : this.unitPriceField.method_1882();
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
        // The field starts invisible and ignores input until the price calculator opens it.
        this.unitPriceField.field_22764 = false;
        this.unitPriceField.field_22763 = false;
        this.method_37063(this.unitPriceField);
    }

    private FooterLayout footerLayout() {
        // The footer row sits 45 px above the bottom edge of the frame.
        return this.footerLayout(this.frameX, this.frameY + this.frameH - FOOTER_ACTION_OFFSET);
    }

    private int footerMinFrameWidth() {
        FooterLayout layout = this.footerLayout(0, 0);
        // With the layout placed at origin 0, the right edge of the "Ankaufen" button plus a 10 px
        // margin is the smallest frame width that fits the whole footer row.
        return layout.requestX() + layout.requestW() + 10;
    }

    /**
     * Computes every footer slot for the given origin X and footer row Y.
     */
    private FooterLayout footerLayout(int originX, int footerY) {
        // These local sizes repeat class constants: groupGap equals GROUP_GAP and priceW equals
        // CALCULATOR_FIELD_W. The label texts equal the label constants. A change to one side must
        // be made on the other as well.
        int gap = 4;
        int margin = 10;
        int handW = 68;
        int databaseW = 72;
        int amountW = 42;
        int unitW = 50;
        int priceW = 58;
        // The button widths follow the rendered text width plus padding, so the footer grows or
        // shrinks with the font.
        int calculatorW = this.field_22793.method_1727("Rechner") + 16;
        int sellW = this.field_22793.method_1727("Verkaufen") + 20;
        int requestW = this.field_22793.method_1727("Ankaufen") + 20;
        int groupGap = 16;
        // The slots are chained from left to right, so widening any slot shifts every slot after
        // it. Example at originX 0: hand 10, database 82, amount 170, unit 216, price label 270,
        // and the price field at 270 + label width + 3.
        int handX = originX + margin;
        int databaseX = handX + handW + gap;
        int amountX = databaseX + databaseW + groupGap;
        int unitX = amountX + amountW + gap;
        int priceLabelX = unitX + unitW + gap;
        int priceX = priceLabelX + this.field_22793.method_1727("Preislimit: ") + 3;
        int calculatorX = priceX + priceW + gap;
        int sellX = calculatorX + calculatorW + groupGap;
        int requestX = sellX + sellW + gap;
        return new FooterLayout(footerY, handX, handW, databaseX, databaseW, amountX, amountW,
                unitX, unitW, priceLabelX, priceX, priceW, calculatorX, calculatorW,
                sellX, sellW, requestX, requestW);
    }

    @Environment(EnvType.CLIENT)
    private static final class NameKey {
        private final ItemPayload item;
        private final String suffix;
        private final int maxWidth;

        NameKey(ItemPayload item, String suffix, int maxWidth) {
            this.item = item;
            // A null suffix is stored as "", so equals and hashCode never see null, and null and
            // "" make the same key.
            this.suffix = suffix == null ? "" : suffix;
            this.maxWidth = maxWidth;
        }

        public boolean equals(Object other) {
            // The item is compared by reference, to match the identityHashCode used in hashCode;
            // two equal but distinct payloads give different keys.
            return other instanceof NameKey key && (this.item == key.item && this.maxWidth == key.maxWidth && this.suffix.equals(key.suffix));
        }

        public int hashCode() {
            return (System.identityHashCode(this.item) * 31 + this.suffix.hashCode()) * 31 + this.maxWidth;
        }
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

        boolean contains(double mx, double my) {
            // This type has no clipTo and no height check, and its edges are inclusive, so even a
            // zero-size action still matches its own corner point.
            return mx >= (double)this.x && mx <= (double)(this.x + this.w) && my >= (double)this.y && my <= (double)(this.y + this.h);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ListingHit {
        final int x;
        /**
         * y and h are mutable, unlike x and w, because clipTo narrows them in place after the row
         * is recorded.
         */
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
            // The edges are inclusive, so a hit of width w covers w + 1 pixel columns. A height of
            // 0 means the row was clipped out.
            return this.h > 0 && mx >= (double)this.x && mx <= (double)(this.x + this.w) && my >= (double)this.y && my <= (double)(this.y + this.h);
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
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
            return this.h > 0 && mouseX >= (double)this.x && mouseX <= (double)(this.x + this.w) && mouseY >= (double)this.y && mouseY <= (double)(this.y + this.h);
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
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
            return this.h > 0 && mouseX >= (double)this.x && mouseX <= (double)(this.x + this.w) && mouseY >= (double)this.y && mouseY <= (double)(this.y + this.h);
        }

        /** Same contract as {@link CategoryHit#clipTo}. */
        void clipTo(int top, int bottom) {
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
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

        boolean contains(double mx, double my) {
            return this.h > 0 && mx >= (double)this.x && mx <= (double)(this.x + this.w) && my >= (double)this.y && my <= (double)(this.y + this.h);
        }

        /**
         * Confines the row to the band between top and bottom: a partially visible row is shortened,
         * a row entirely outside the band collapses to zero height, which {@link #contains} rejects.
         */
        void clipTo(int top, int bottom) {
            // Clipping is idempotent: a second call with the same band changes nothing. A row that
            // was clipped to zero height stays unclickable until it is rebuilt.
            int visibleTop = Math.max(this.y, top);
            int visibleBottom = Math.min(this.y + this.h, bottom);
            this.y = visibleTop;
            this.h = Math.max(0, visibleBottom - visibleTop);
        }
    }

}
