/*
 * Keeps a client-side mirror of marketplace chain blocks keyed by block index and replays them in
 * ascending index order to derive the listings, bids, counter-offers, accepted trades and handover
 * progress shown to the viewer. Derived lists are built lazily by listings() and cached until a
 * merge, a replace, a change of reveals, pending ratings, mine flags, witness mode or hidden
 * listings clears them, or the item catalog reports a new generation. The find methods scan a
 * freshly loaded page of blocks against the stored state to produce notices for the viewer.
 * Several of them look the page's listings up through listings(), so the page must already be
 * merged. prune() trims old history once the mirror is large enough. Every public instance method
 * synchronizes on the store, while the witness switch is a static volatile flag shared by all
 * instances.
 */
package com.telteria.opkontor.client.state;

import com.telteria.opkontor.client.classes.AcceptedTradeNotice;
import com.telteria.opkontor.client.classes.BidOffer;
import com.telteria.opkontor.client.classes.CWBCBlock;
import com.telteria.opkontor.client.classes.HandoverNotice;
import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.IncomingBid;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.classes.NegotiationStep;
import com.telteria.opkontor.client.classes.PendingRating;
import com.telteria.opkontor.client.classes.RatingSummary;
import com.telteria.opkontor.client.classes.ReceivedRating;
import com.telteria.opkontor.client.classes.TradeReveal;
import com.telteria.opkontor.client.cwbc.BlockVerifier;
import com.telteria.opkontor.client.item.ItemCategories;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.market.OpkontorBidSteps;
import com.telteria.opkontor.client.util.OpkontorBuild;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Leitet Marktplatzansicht, Kauf-/Verkaufflaechen und Angebotshistorien lokal aus der Chain ab.
 *
 * Die Chain bleibt Quelle der Wahrheit. Diese Store-Ansicht muss nur preisgeben, welche
 * Listings, Gebote und Gegenangebote fuer den aktuellen Spieler sichtbar sein sollen.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorStateStore {
    // Regulärer Build: nur gültige Blöcke. Der alpha-Build zeigt ausstehende Blöcke bereits an.
    private static final boolean ALPHA_TREAT_PENDING_AS_VALID = OpkontorBuild.isAlpha();
    // Nur im IDE-Lauf freischalten, der echte Jar-Build bleibt streng.
    private static final boolean DEVELOPMENT_ENVIRONMENT =
            FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * One window serves two purposes: bids older than this many days are dropped, and accepted
     * trades older than this many days leave the view unless their handover is still unsettled.
     */
    private static final int TRADE_VISIBILITY_DAYS = 7;
    /**
     * Blocks created less than this many days before now are never removed by prune().
     */
    private static final int PRUNE_AFTER_DAYS = 14;
    /**
     * prune() does nothing while the mirror holds fewer blocks than this.
     */
    private static final int PRUNE_MIN_BLOCKS = 400;
    /**
     * A prune pass that would remove fewer blocks than this leaves the mirror untouched and
     * reports 0.
     */
    private static final int PRUNE_MIN_REMOVED = 50;

    /**
     * Degradierter Modus ohne Zeugen: ist der Schalter aus, behandelt {@link #isUsable}
     * ausstehende Bloecke wie die Alpha-Version - alles sofort sichtbar.
     */
    private static volatile boolean witnessesEnabled = true;

    /**
     * Keyed by chain index, so a block arriving with an index that is already present replaces the
     * stored one. Insertion order is not relied on: derivation and pruning re-sort by index
     * through sortedBlocks().
     */
    private final Map<Long, CWBCBlock> blocks = new LinkedHashMap<>();
    /**
     * Server-supplied seller and buyer names plus online flags, keyed by listing block id. When
     * present, they take precedence over the names written into SALE_ACCEPT payloads.
     */
    private final Map<String, TradeReveal> tradeRevealsByListing = new HashMap<>();
    /**
     * Ids of blocks that count as usable without any pending override: each block that itself has
     * valid status, plus each id named by a valid BLOCK_VALIDATED block. Filled by
     * indexValidatedBlocks and read by isUsable.
     */
    private final Set<String> validatedBlockIds = new HashSet<>();
    /** Chain-Cursor fuer inkrementelle Seiten. */
    private long lastIndex = 0L;
    /**
     * The cursor starts at the genesis hash and index 0 until replaceAll or setCursor moves it.
     */
    private String lastHash = BlockVerifier.GENESIS_HASH;

    /** Ableitungs-Caches (Listings/Bids) - nur fuer den Client, kein Konsens-Status. */
    private List<ListingView> listingsCache;
    /**
     * Built on demand by listingsByCategory from the cached listings, with upper-cased category
     * keys; null means not built yet.
     */
    private Map<String, List<ListingView>> listingsByCategoryCache;
    /**
     * Subset of the cached listings that carry at least one visible bid from the viewer; null
     * means not built yet.
     */
    private List<ListingView> myBidsCache;
    /** Katalog-Generation beim letzten Ableitungslauf - ein neuer Katalog verwirft die Ableitungen. */
    private long derivedCatalogGeneration = -1L;

    /** In-RAM-Ratings, nicht persistiert. */
    private final Map<String, RatingSummary> ratingsByPublicId = new HashMap<>();
    /**
     * Stays empty until mergeRatings receives a non-blank version; null or blank versions never
     * overwrite it.
     */
    private String ratingsVersion = "";
    /** Offene Bewertungen des Spielers. */
    private List<PendingRating> pendingRatings = List.of();

    /**
     * Set only through markMineByPublicId; empty until then.
     */
    private String viewerPublicId = "";

    /**
     * Ersetzt den kompletten lokalen Block-Snapshot.
     */
    public synchronized void replaceAll(Collection<CWBCBlock> newBlocks, long lastIndex, String lastHash) {
        // Everything is cleared before the merge so that validated ids from the old snapshot
        // cannot make new blocks look usable.
        blocks.clear();
        validatedBlockIds.clear();
        invalidateDerived();
        // merge builds the validated-id index from the new blocks and clears the derived caches
        // again.
        merge(newBlocks);
        // The cursor comes from the arguments, not from the merged blocks, so the caller decides
        // where the next incremental page starts.
        this.lastIndex = lastIndex;
        this.lastHash = lastHash;
    }

    /**
     * Mischt inkrementelle Seiten in den aktuellen Store.
     */
    public synchronized void merge(Collection<CWBCBlock> incoming) {
        // A null page is a no-op and leaves the caches intact, whereas an empty page still clears
        // them.
        if (incoming == null) {
            return;
        }

        for (CWBCBlock block : incoming) {
            // A later page wins for an index already present; the mine flag on the incoming block
            // object is taken as it arrives.
            blocks.put(block.index, block);
        }
        // Only the incoming blocks are indexed. Ids recorded earlier stay in the set, so
        // validation learned from an older page is kept.
        indexValidatedBlocks(incoming);
        invalidateDerived();
    }

    /** Verwirft alle abgeleiteten Caches. */
    private void invalidateDerived() {
        // Resetting the generation makes the next listings() call see a mismatch, record the
        // current catalog generation and rebuild from scratch.
        derivedCatalogGeneration = -1;
        listingsCache = null;
        listingsByCategoryCache = null;
        myBidsCache = null;
    }

    /** Snapshot aller Bloecke. */
    public synchronized List<CWBCBlock> allBlocks() {
        // Returns a new list, so callers can iterate without holding the lock, but the block
        // objects inside are the same instances the store uses.
        return new ArrayList<>(blocks.values());
    }

    /** Mischt eine Ladeseite Bewertungen in den In-RAM-Stand. Nie persistieren. */
    public synchronized void mergeRatings(Collection<RatingSummary> incoming, String version) {
        // Entries without a usable public id are skipped. A later summary for the same id replaces
        // the earlier one, so pages can be merged repeatedly.
        if (incoming != null) {
            for (RatingSummary summary : incoming) {
                if (summary != null && summary.publicId != null && !summary.publicId.isBlank()) {
                    ratingsByPublicId.put(summary.publicId, summary);
                    // Kein invalidateDerived(): Bewertungen fliessen nicht in die Ableitungen ein.
                }
            }
        }
        // The version is updated independently of whether any summary was accepted, which allows a
        // page with no entries to still advance the version.
        if (version != null && !version.isBlank()) {
            this.ratingsVersion = version;
        }
    }

    public synchronized RatingSummary rating(String publicId) {
        // A null or blank id returns null immediately instead of looking it up.
        return publicId == null || publicId.isBlank() ? null : ratingsByPublicId.get(publicId);
    }

    public synchronized String viewerPublicId() {
        return viewerPublicId;
    }

    public synchronized String ratingsVersion() {
        return ratingsVersion;
    }

    /** Ersetzt die Bewertungsschuld des Servers. */
    public synchronized void replacePendingRatings(Collection<PendingRating> incoming) {
        // A null argument becomes an empty immutable list; otherwise an immutable copy is stored
        // so later changes to the caller's collection do not leak in.
        List<PendingRating> updated = incoming == null ? List.of() : List.copyOf(incoming);
        // Only the listing and bid ids are compared, position by position, so the same debts in a
        // different order count as a change and clear the caches.
        if (samePendingRatings(updated)) {
            return; // unveraendert - Caches bleiben
        }
        this.pendingRatings = updated;
        invalidateDerived();
    }

    public synchronized List<PendingRating> pendingRatings() {
        return pendingRatings;
    }

    /**
     * Two lists are equal here when they have the same size and each position pairs the same
     * listingBlockId and bidBlockId; all other fields are ignored.
     */
    private boolean samePendingRatings(List<PendingRating> updated) {
        if (updated.size() != pendingRatings.size()) {
            return false;
        }
        for (int i = 0; i < updated.size(); i++) {
            PendingRating a = pendingRatings.get(i);
            PendingRating b = updated.get(i);
            if (!Objects.equals(a.listingBlockId, b.listingBlockId) || !Objects.equals(a.bidBlockId, b.bidBlockId)) {
                return false;
            }
        }
        return true;
    }

    /** Gibt es noch eine offene Schuld fuer dieses Listing? */
    public synchronized boolean hasPendingRating(String listingBlockId) {
        if (listingBlockId == null) {
            return false;
        }
        // Linear scan over the current debts; a null id was already answered false above.
        return pendingRatings.stream().anyMatch(p -> listingBlockId.equals(p.listingBlockId));
    }

    /** Ersetzt den In-RAM-Stand der Trade-Rolleninfos durch die serverseitige Wahrheit. Nie persistieren. */
    public synchronized void replaceTradeReveals(Collection<TradeReveal> reveals) {
        // The new map is built first so it can be compared with the current one before anything is
        // replaced.
        Map<String, TradeReveal> updated = new HashMap<>();
        if (reveals != null) {
            for (TradeReveal reveal : reveals) {
                // Reveals without a listing id are dropped; if two reveals share a listing id, the
                // one later in iteration order wins.
                if (reveal != null && reveal.listingBlockId != null && !reveal.listingBlockId.isBlank()) {
                    updated.put(reveal.listingBlockId, reveal);
                }
            }
        }
        // An identical set of reveals keeps the derived listings, since names and online flags are
        // all that buildListings reads from them.
        if (sameTradeReveals(updated)) {
            return; // unveraendert - kein Ableitungs-Rebuild
        }
        tradeRevealsByListing.clear();
        tradeRevealsByListing.putAll(updated);
        invalidateDerived();
    }

    /**
     * Equal means same key set size, every key present, and the same seller name, buyer name and
     * both online flags.
     */
    private boolean sameTradeReveals(Map<String, TradeReveal> updated) {
        if (updated.size() != tradeRevealsByListing.size()) {
            return false;
        }
        for (Map.Entry<String, TradeReveal> entry : updated.entrySet()) {
            var current = tradeRevealsByListing.get(entry.getKey());
            if (current == null
                    || !Objects.equals(current.sellerName, entry.getValue().sellerName)
                    || !Objects.equals(current.buyerName, entry.getValue().buyerName)
                    || current.sellerOnline != entry.getValue().sellerOnline
                    || current.buyerOnline != entry.getValue().buyerOnline) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or blank id is ignored and the previous viewer stays in place.
     */
    public synchronized void markMineByPublicId(String publicId) {
        if (publicId == null || publicId.isBlank()) {
            return;
        }
        this.viewerPublicId = publicId;
        boolean changed = false;
        for (CWBCBlock block : blocks.values()) {
            // Ownership is decided case-insensitively against the submitter id; a block with a
            // null submitter becomes not mine.
            boolean mine = publicId.equalsIgnoreCase(block.submitterPublicId);
            // Flags are rewritten on every block currently stored, and the caches are cleared only
            // if at least one flag actually flipped.
            if (block.mine != mine) {
                block.mine = mine;
                changed = true;
            }
        }
        if (changed) {
            invalidateDerived(); // "mein" hat sich geaendert
        }
    }

    public synchronized boolean isEmpty() {
        return blocks.isEmpty();
    }

    /**
     * Moves the incremental-page cursor without touching any blocks or caches.
     */
    public synchronized void setCursor(long lastIndex, String lastHash) {
        this.lastIndex = lastIndex;
        this.lastHash = lastHash;
    }

    public synchronized long getLastIndex() {
        return lastIndex;
    }

    public synchronized String getLastHash() {
        return lastHash;
    }

    /** Alle sichtbaren Listings inkl. sichtbarer Gebote. */
    public synchronized List<ListingView> listings() {
        // Item categories are resolved through the catalog during derivation, so a new catalog
        // generation drops all three derived caches before the lookup below.
        long catalog = OpkontorItemDatabase.getInstance().generation();
        if (derivedCatalogGeneration != catalog) {
            listingsCache = null;
            listingsByCategoryCache = null;
            myBidsCache = null;
            derivedCatalogGeneration = catalog;
        }
        List<ListingView> cached = listingsCache;
        if (cached == null) {
            // The cached list is wrapped as unmodifiable so every caller shares the same instance
            // without being able to alter it.
            cached = Collections.unmodifiableList(buildListings());
            listingsCache = cached;
        }
        return cached;
    }

    /**
     * Replays all stored blocks in ascending index order. Each action type fills its own map,
     * later blocks can override or cancel earlier ones, and the maps are joined onto the listing
     * views only after the replay. A block that refers to a listing or bid that has not appeared
     * yet at its index finds nothing to update for price changes, and deletions recorded earlier
     * hide anything that follows.
     */
    private List<ListingView> buildListings() {
        Map<String, ListingView> listings = new HashMap<>();
        Map<String, List<BidOffer>> bidsByListing = new HashMap<>();
        Set<String> acceptedListings = new HashSet<>();
        Map<String, String> acceptedBidByListing = new HashMap<>();
        Map<String, String> acceptedAtByListing = new HashMap<>();
        Map<String, BigDecimal> acceptedAmountByListing = new HashMap<>();
        Map<String, String> sellerNameByListing = new HashMap<>();
        Map<String, String> buyerNameByListing = new HashMap<>();
        Map<String, List<CWBCBlock>> counterOffersByBid = new HashMap<>();
        Map<String, Boolean> rejectedByBid = new HashMap<>();
        Map<String, HandoverView> handoverByListing = new HashMap<>();
        Set<String> deletedBidIds = new HashSet<>();
        Set<String> deletedListingIds = new HashSet<>();
        // Both cutoffs are now minus the same seven-day window but are applied separately: one to
        // bid creation times, the other to acceptance times.
        Instant bidExpiryCutoff = Instant.now().minus(TRADE_VISIBILITY_DAYS, ChronoUnit.DAYS);
        Instant tradeExpiryCutoff = Instant.now().minus(TRADE_VISIBILITY_DAYS, ChronoUnit.DAYS);

        for (CWBCBlock block : sortedBlocks()) {
            // The parsed payload is cached on the block, so parsing each block only once across
            // all derivation methods.
            JsonObject payload = parsePayload(block);
            boolean usable = isUsable(block);

            if ("LISTING_CREATE".equals(block.actionType)) {
                // Own listings and, in the development environment, all listings appear even while
                // still unvalidated; they are then marked pending and not valid.
                if ((usable || block.mine || isLocalDevelopment()) && !deletedListingIds.contains(block.blockId)) {
                    ListingView view = new ListingView();
                    view.blockId = block.blockId;
                    view.index = block.index;
                    view.createdAt = block.createdAt;
                    view.listingType = listingTypeOf(payload);
                    // A missing or non-object item field becomes an empty object, which parseItem
                    // fills with its defaults.
                    JsonObject itemJson = payload.has("item") && payload.get("item").isJsonObject()
                            ? payload.getAsJsonObject("item")
                            : new JsonObject();
                    view.item = parseItem(itemJson);
                    view.priceLimit = decimalValueOrNull(payload, "priceLimit");
                    view.ownerPublicId = block.submitterPublicId;
                    view.mine = block.mine;
                    view.pending = !usable;
                    view.valid = usable;
                    listings.put(view.blockId, view);
                }
                continue;
            }

            if ("LISTING_PRICE_UPDATE".equals(block.actionType)) {
                String listingBlockId = stringValue(payload, "listingBlockId");
                // A price update applies only to a listing already created earlier in this replay;
                // with several updates, the one with the highest index is applied last and wins.
                ListingView target = listingBlockId == null ? null : listings.get(listingBlockId);
                if (target != null && (usable || block.mine || isLocalDevelopment())) {
                    // An update without a readable priceLimit clears the limit to null rather than
                    // keeping the old one.
                    target.priceLimit = decimalValueOrNull(payload, "priceLimit");
                }
                continue;
            }

            if ("BID_CREATE".equals(block.actionType)) {
                // Bids are not filtered by usability here; unvalidated bids are kept and carry the
                // pending flag instead. Bids older than seven days are dropped before any other
                // check.
                if (deletedBidIds.contains(block.blockId) || isOlderThan(block.createdAt, bidExpiryCutoff)) {
                    continue;
                }
                String listingBlockId = stringValue(payload, "listingBlockId");
                // A bid whose listing never appears is still collected here and falls away in the
                // join below, since no listing view matches its key.
                if (listingBlockId != null && !deletedListingIds.contains(listingBlockId)) {
                    BidOffer offer = new BidOffer();
                    offer.bidBlockId = block.blockId;
                    offer.createdAt = block.createdAt;
                    offer.amount = decimalValue(payload, "amount");
                    // Bids default to the currency items, while counter-offers and accepted trades
                    // default to $.
                    offer.currency = stringValue(payload, "currency", "items");
                    offer.mine = block.mine;
                    offer.valid = isUsable(block);
                    offer.pending = !offer.valid;
                    offer.bidderAlias = "";
                    offer.bidderPublicId = block.submitterPublicId;
                    bidsByListing.computeIfAbsent(listingBlockId, ignored -> new ArrayList<>()).add(offer);
                }
                continue;
            }

            // Counter-offers are appended in index order, so the last element of each list is the
            // latest one.
            if ("COUNTER_OFFER_CREATE".equals(block.actionType)) {
                if (usable || block.mine || isLocalDevelopment()) {
                    String bidBlockId = stringValue(payload, "bidBlockId");
                    String listingBlockId = stringValue(payload, "listingBlockId");
                    if (bidBlockId != null && listingBlockId != null && !deletedBidIds.contains(bidBlockId)) {
                        counterOffersByBid.computeIfAbsent(bidBlockId, ignored -> new ArrayList<>()).add(block);
                        // A counter-offer clears any earlier rejection of the same bid, so reject
                        // followed by counter shows the bid as open again, and counter followed by
                        // reject shows it rejected.
                        rejectedByBid.put(bidBlockId, Boolean.FALSE);
                    }
                }
                continue;
            }

            // Unlike listings and counter-offers, a rejection has no development-environment
            // bypass: it must be usable or the viewer's own.
            if ("BID_REJECT".equals(block.actionType) && (isUsable(block) || block.mine)) {
                String bidBlockId = stringValue(payload, "bidBlockId");
                if (bidBlockId != null && !deletedBidIds.contains(bidBlockId)) {
                    rejectedByBid.put(bidBlockId, Boolean.TRUE);
                }
                continue;
            }

            // A later usable SALE_ACCEPT for the same listing overwrites the accepted bid, time
            // and names; the amount is overwritten only when the new block carries one.
            if ("SALE_ACCEPT".equals(block.actionType) && isUsable(block)) {
                String listingBlockId = stringValue(payload, "listingBlockId");
                String bidBlockId = stringValue(payload, "bidBlockId");
                if (listingBlockId != null) {
                    acceptedListings.add(listingBlockId);
                    acceptedBidByListing.put(listingBlockId, bidBlockId);
                    acceptedAtByListing.put(listingBlockId, block.createdAt);
                    BigDecimal acceptedAmount = decimalValueOrNull(payload, "amount");
                    if (acceptedAmount != null) {
                        acceptedAmountByListing.put(listingBlockId, acceptedAmount);
                    }
                    sellerNameByListing.put(listingBlockId, stringValue(payload, "sellerName"));
                    buyerNameByListing.put(listingBlockId, stringValue(payload, "buyerName"));
                }
                continue;
            }

            // Deletion removes the bid from every listing's list and drops its counter-offers. Its
            // id is remembered, so a copy appearing at a higher index is skipped too. The
            // rejection entry is left behind but no longer matters without the bid.
            if ("BID_DELETE".equals(block.actionType) && isUsable(block)) {
                String bidBlockId = stringValue(payload, "bidBlockId");
                if (bidBlockId != null) {
                    deletedBidIds.add(bidBlockId);
                    bidsByListing.values().forEach(bids -> bids.removeIf(bid -> bidBlockId.equals(bid.bidBlockId)));
                    counterOffersByBid.remove(bidBlockId);
                }
                continue;
            }

            // Sterne-Abgabe: nur der Zeichner sieht eigene Sterne, die andere Seite sieht
            // lediglich DASS bewertet wurde (kein Rueckschluss auf die Hoehe).
            if ("TRADE_RATING".equals(block.actionType) && isUsable(block)) {
                String ratedListingId = stringValue(payload, "listingBlockId");
                if (ratedListingId != null && !deletedListingIds.contains(ratedListingId)) {
                    HandoverView view = handoverByListing.computeIfAbsent(ratedListingId, ignored -> new HandoverView());
                    // Only the viewer's own rating exposes its star value; a rating by anyone else
                    // merely sets the counterparty flag.
                    if (block.mine) {
                        view.ratedByMe = true;
                        // Missing or unreadable stars fall back to 0.
                        view.myStars = intValue(payload, "stars", 0);
                    } else {
                        view.ratedByCounterparty = true;
                    }
                }
                continue;
            }

            if (isHandoverAction(block.actionType) && isUsable(block)) {
                String handoverListingId = stringValue(payload, "listingBlockId");
                if (handoverListingId != null && !deletedListingIds.contains(handoverListingId)) {
                    // Handover views are created on first use and accumulated block by block, so
                    // counts and payments add up across several blocks.
                    applyHandoverBlock(handoverByListing.computeIfAbsent(handoverListingId, ignored -> new HandoverView()), block, payload);
                }
                continue;
            }

            // Deleting a listing drops its view and its collected bids; later blocks referring to
            // it are excluded by the deletedListingIds checks in the branches above.
            if ("LISTING_DELETE".equals(block.actionType) && isUsable(block)) {
                String listingBlockId = stringValue(payload, "listingBlockId");
                if (listingBlockId != null) {
                    deletedListingIds.add(listingBlockId);
                    listings.remove(listingBlockId);
                    bidsByListing.remove(listingBlockId);
                }
            }
        }

        for (Map.Entry<String, List<BidOffer>> entry : bidsByListing.entrySet()) {
            ListingView listing = listings.get(entry.getKey());
            if (listing != null) {
                String acceptedBidBlockId = acceptedBidByListing.get(entry.getKey());
                // The hidden count covers bids that fail the price-limit rule and are not
                // rejected. Example: bids 5, 8 and 20 on an offer whose limit hides 5 and 8, with
                // 8 rejected, give a count of 1.
                listing.hiddenBidCount = (int) entry.getValue().stream()
                        .filter(bid -> !isBidVisibleForListing(listing, bid))
                        .filter(bid -> !rejectedByBid.getOrDefault(bid.bidBlockId, Boolean.FALSE))
                        .count();
                // Invisible bids are removed after counting, so every later step, including
                // hasMyBid and the accepted-bid lookups, sees only visible bids.
                entry.getValue().removeIf(bid -> !isBidVisibleForListing(listing, bid));
                // Requests list the lowest amount first, other listings the highest. Example:
                // amounts 5, 12 and 8 sort to 12, 8, 5 for an offer and 5, 8, 12 for a request.
                entry.getValue().sort(isRequest(listing)
                        ? Comparator.comparing(bid -> bid.amount)
                        : Comparator.comparing(bid -> bid.amount, Comparator.reverseOrder()));
                // The accepted flag is written only when the listing has an accepted bid;
                // otherwise each bid keeps its default.
                if (acceptedBidBlockId != null) {
                    entry.getValue().forEach(bid -> bid.accepted = acceptedBidBlockId.equals(bid.bidBlockId));
                }
                // Negotiation history is attached after sorting, and each bid's rejected flag is
                // then taken from the final state of the replay.
                entry.getValue().forEach(bid -> attachNegotiation(bid, counterOffersByBid.get(bid.bidBlockId)));
                entry.getValue().forEach(bid -> bid.rejected = rejectedByBid.getOrDefault(bid.bidBlockId, Boolean.FALSE));
                listing.bids.addAll(entry.getValue());
                listing.hasMyBid = entry.getValue().stream().anyMatch(bid -> bid.mine);
            }
        }

        // Runs after the bid join because acceptedBidMine and the handover amount fallback read
        // the listing's final visible bids.
        for (String listingBlockId : acceptedListings) {
            ListingView listing = listings.get(listingBlockId);
            if (listing != null) {
                listing.accepted = true;
                listing.acceptedBidBlockId = acceptedBidByListing.get(listingBlockId);
                listing.acceptedAt = acceptedAtByListing.get(listingBlockId);
                // Wahrheit = serverseitiger Reveal (Rolle + Online); der Chainname
                // bleibt nur der Fallback ohne Reveal.
                var reveal = tradeRevealsByListing.get(listingBlockId);
                listing.sellerName = reveal == null ? sellerNameByListing.get(listingBlockId) : reveal.sellerName;
                listing.buyerName = reveal == null ? buyerNameByListing.get(listingBlockId) : reveal.buyerName;
                // This becomes true only if the accepted bid is still among the visible bids and
                // is the viewer's.
                listing.acceptedBidMine = listing.bids.stream()
                        .anyMatch(bid -> listing.acceptedBidBlockId != null && listing.acceptedBidBlockId.equals(bid.bidBlockId) && bid.mine);
                // Without a reveal the counterparty always shows as offline; with one, the
                // viewer's role picks which side's flag applies.
                listing.counterpartyOnline = reveal != null
                        && (isSellerOf(listing) ? reveal.buyerOnline : reveal.sellerOnline);
                // Every accepted listing receives a handover view, even without any handover
                // blocks, so agreed count and amount are always present.
                listing.handover = attachHandover(listing, handoverByListing.get(listingBlockId),
                        acceptedAmountByListing.get(listingBlockId));
            }
        }

        List<ListingView> list = new ArrayList<>();
        for (ListingView listing : listings.values()) {
            // Versteckte Listings nur zeigen, wenn showHidden aktiv ist.
            if (!OpkontorHiddenListings.showHidden() && OpkontorHiddenListings.isHidden(listing.blockId)) {
                continue;
            }
            // Example: a trade accepted nine days ago with a started but incomplete handover stays
            // listed; the same trade with no handover blocks is dropped. An unparsable acceptance
            // time never counts as older, so such trades stay.
            if (!listing.accepted
                    || !isOlderThan(listing.acceptedAt, tradeExpiryCutoff)
                    || isHandoverUnsettled(listing.handover)) {
                // Angenommene Trades bleiben 7 Tage sichtbar, ungeklaerte Uebergaben darueber hinaus.
                list.add(listing);
            }
        }
        // Highest index first, so the newest listings lead the list.
        list.sort(Comparator.comparingLong((ListingView listing) -> listing.index).reversed());
        return list;
    }

    /** Listings einer Kategorie, aus gecachtem Index. */
    public synchronized List<ListingView> listingsByCategory(String category) {
        // Calling listings() first applies any catalog-generation reset, which also clears the
        // category index, before the cached index is read.
        List<ListingView> alle = listings();
        Map<String, List<ListingView>> index = listingsByCategoryCache;
        if (index == null) {
            index = new HashMap<>();
            for (ListingView listing : alle) {
                if (listing.item != null && listing.item.category != null) {
                    // Keys are upper-cased with the root locale, and the lookup below does the
                    // same, so category matching ignores case. Listings without an item or
                    // category are left out of the index.
                    index.computeIfAbsent(listing.item.category.toUpperCase(Locale.ROOT),
                                    ignored -> new ArrayList<>())
                            .add(listing);
                }
            }
            // Each bucket is wrapped as unmodifiable before the index is cached and shared.
            index.replaceAll((key, value) -> Collections.unmodifiableList(value));
            listingsByCategoryCache = index;
        }
        // A null category looks up the empty key, which only listings whose category is the empty
        // string fill; a missing bucket returns an empty list.
        List<ListingView> hit = index.get(category == null ? "" : category.toUpperCase(Locale.ROOT));
        return hit == null ? List.of() : hit;
    }

    public synchronized List<ListingView> myBids() {
        // listings() runs first for the same reason as in listingsByCategory; hasMyBid reflects
        // only visible bids.
        List<ListingView> alle = listings();
        List<ListingView> cached = myBidsCache;
        if (cached == null) {
            List<ListingView> result = new ArrayList<>();
            for (ListingView listing : alle) {
                if (listing.hasMyBid) {
                    result.add(listing);
                }
            }
            cached = Collections.unmodifiableList(result);
            myBidsCache = cached;
        }
        return cached;
    }

    /**
     * Gebote Dritter auf MEINE Listings, zum Ableiten aus Ladeseiten. Nur sichtbare
     * Gebote (Preislimit-/Frist-Logik wie in {@code buildListings}); Gebote warten hier
     * NICHT auf Validierung.
     */
    public synchronized List<IncomingBid> findIncomingBidsOnMyListings(Collection<CWBCBlock> incoming) {
        // First collects from the stored blocks the viewer's listings, deleted listings, deleted
        // bids and the newest usable price update per listing, then scans the page for other
        // people's bids on those listings. Own listings are taken regardless of validation status.
        if (incoming == null || incoming.isEmpty()) {
            return List.of();
        }
        Map<String, CWBCBlock> myListings = new HashMap<>();
        Set<String> deletedListingIds = new HashSet<>();
        Set<String> deletedBidIds = new HashSet<>();
        Map<String, CWBCBlock> priceUpdates = new HashMap<>();
        for (CWBCBlock block : blocks.values()) {
            if ("LISTING_CREATE".equals(block.actionType)) {
                if (block.mine) {
                    myListings.put(block.blockId, block);
                }
            } else if ("LISTING_PRICE_UPDATE".equals(block.actionType) && isUsable(block)) {
                String listingBlockId = stringValue(parsePayload(block), "listingBlockId");
                if (listingBlockId != null) {
                    CWBCBlock current = priceUpdates.get(listingBlockId);
                    // The update with the highest index is kept, matching the last-wins order in
                    // buildListings.
                    if (current == null || block.index > current.index) {
                        priceUpdates.put(listingBlockId, block);
                    }
                }
            } else if ("LISTING_DELETE".equals(block.actionType) && isUsable(block)) {
                String listingBlockId = stringValue(parsePayload(block), "listingBlockId");
                if (listingBlockId != null) {
                    deletedListingIds.add(listingBlockId);
                }
            } else if ("BID_DELETE".equals(block.actionType) && isUsable(block)) {
                String bidBlockId = stringValue(parsePayload(block), "bidBlockId");
                if (bidBlockId != null) {
                    deletedBidIds.add(bidBlockId);
                }
            }
        }
        // Without own listings no bid on the page can qualify, so the page is not scanned.
        if (myListings.isEmpty()) {
            return List.of();
        }
        Instant bidExpiryCutoff = Instant.now().minus(TRADE_VISIBILITY_DAYS, ChronoUnit.DAYS);
        List<CWBCBlock> ordered = new ArrayList<>(incoming);
        // The page is sorted by index on a copy, so notices come out in chain order without
        // changing the caller's collection.
        ordered.sort(Comparator.comparingLong(block -> block.index));
        List<IncomingBid> result = new ArrayList<>();
        for (CWBCBlock block : ordered) {
            // Only others' bids pass, and neither deleted nor older-than-seven-day bids;
            // validation status of the bid is not checked.
            if (!"BID_CREATE".equals(block.actionType) || block.mine
                    || deletedBidIds.contains(block.blockId)
                    || isOlderThan(block.createdAt, bidExpiryCutoff)) {
                continue;
            }
            JsonObject payload = parsePayload(block);
            String listingBlockId = stringValue(payload, "listingBlockId");
            if (listingBlockId == null || deletedListingIds.contains(listingBlockId)) {
                continue;
            }
            CWBCBlock listingBlock = myListings.get(listingBlockId);
            if (listingBlock == null) {
                continue;
            }
            JsonObject listingPayload = parsePayload(listingBlock);
            // Sichtbarkeit wie im Listing selbst, mit dem neuesten Preislimit
            String listingType = listingTypeOf(listingPayload);
            BigDecimal amount = decimalValue(payload, "amount");
            CWBCBlock priceUpdate = priceUpdates.get(listingBlockId);
            // The newest price update supplies the limit when present, even if it carries none, in
            // which case the limit is null; otherwise the listing's own limit applies.
            BigDecimal effectiveLimit = decimalValueOrNull(
                    priceUpdate == null ? listingPayload : parsePayload(priceUpdate), "priceLimit");
            // Uses the same price-limit rule as the listing view, so a bid hidden in the market
            // does not produce a notice either.
            if (!isBidVisible(listingType, effectiveLimit, amount)) {
                continue;
            }
            JsonObject itemJson = listingPayload.has("item") && listingPayload.get("item").isJsonObject()
                    ? listingPayload.getAsJsonObject("item")
                    : new JsonObject();
            IncomingBid bid = new IncomingBid();
            bid.bidBlockId = block.blockId;
            bid.listingBlockId = listingBlockId;
            // The item name comes from the listing's payload and defaults to an empty string.
            bid.itemName = stringValue(itemJson, "displayName", "");
            bid.amount = amount;
            bid.currency = stringValue(payload, "currency", "items");
            // The request flag lets callers tell whether the bid offers to sell to or buy from the
            // viewer.
            bid.request = isRequestType(listingType);
            result.add(bid);
        }
        return result;
    }

    /**
     * Neuer Uebergabe-Fortschritt auf meinen angenommenen Trades, zum Ableiten aus
     * Ladeseiten. Eigene Sende-, Empfangs- und Meldebloecke werden ignoriert.
     */
    public synchronized List<HandoverNotice> findHandoverProgress(
            Collection<CWBCBlock> incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return List.of();
        }
        Map<String, ListingView> byId = new HashMap<>();
        // The candidate trades come from the derived listings: accepted and either listed by the
        // viewer or won by the viewer's bid. The page's SALE_ACCEPT must therefore already be
        // merged for its trade to be found here.
        for (ListingView listing : listings()) {
            if (listing.blockId != null && listing.accepted && (listing.mine || listing.acceptedBidMine)) {
                byId.put(listing.blockId, listing);
            }
        }
        if (byId.isEmpty()) {
            return List.of();
        }
        List<CWBCBlock> ordered = new ArrayList<>(incoming);
        ordered.sort(Comparator.comparingLong(block -> block.index));
        List<HandoverNotice> result = new ArrayList<>();
        for (CWBCBlock block : ordered) {
            boolean complete = "TRADE_COMPLETE".equals(block.actionType);
            boolean received = "GOODS_RECEIVED".equals(block.actionType);
            boolean disputed = "TRADE_DISPUTED".equals(block.actionType);
            boolean sent = "GOODS_SENT".equals(block.actionType);
            // Nur Abschluss sowie fremde Sende-, Empfangs- und Meldesignale.
            if ((!complete && !received && !disputed && !sent) || (received || disputed || sent) && block.mine) {
                continue;
            }
            // Unusable blocks produce no notice; once they become usable they must arrive again in
            // a later page to be reported.
            if (!isUsable(block)) {
                continue;
            }
            JsonObject payload = parsePayload(block);
            String listingBlockId = stringValue(payload, "listingBlockId");
            ListingView listing = listingBlockId == null ? null : byId.get(listingBlockId);
            if (listing == null) {
                continue;
            }
            HandoverNotice notice = new HandoverNotice();
            notice.listingBlockId = listingBlockId;
            notice.itemName = listing.item != null && listing.item.displayName != null
                    ? listing.item.displayName : "";
            notice.counterpartyName = counterpartyNameOf(listing);
            // Only sent and received signals carry an item count; completion and dispute notices
            // report 0.
            notice.count = received || sent ? intValue(payload, "count", 0) : 0;
            notice.goodsSent = sent;
            notice.complete = complete;
            notice.disputed = disputed;
            // A dispute reason is read only for disputes and defaults to an empty string.
            notice.reason = disputed ? stringValue(payload, "reason", "") : "";
            result.add(notice);
        }
        return result;
    }

    /**
     * SALE_ACCEPTs der Gegenseite auf meine angenommenen Trades, zum Ableiten aus Ladeseiten.
     */
    public synchronized List<AcceptedTradeNotice> findAcceptedTrades(
            Collection<CWBCBlock> incoming) {
        if (incoming == null || incoming.isEmpty()) {
            return List.of();
        }
        // As in findHandoverProgress, a listing is found only if the derived view already marks it
        // accepted, so this must run after the page is merged.
        Map<String, ListingView> byId = new HashMap<>();
        for (ListingView listing : listings()) {
            if (listing.blockId != null && listing.accepted && (listing.mine || listing.acceptedBidMine)) {
                byId.put(listing.blockId, listing);
            }
        }
        if (byId.isEmpty()) {
            return List.of();
        }
        List<CWBCBlock> ordered = new ArrayList<>(incoming);
        ordered.sort(Comparator.comparingLong(block -> block.index));
        List<AcceptedTradeNotice> result = new ArrayList<>();
        for (CWBCBlock block : ordered) {
            // The viewer's own acceptance produces no notice; only the other side's acceptance
            // counts.
            if (!"SALE_ACCEPT".equals(block.actionType) || block.mine) {
                continue;
            }
            if (!isUsable(block)) {
                continue; // nur gueltige Bloecke
            }
            JsonObject payload = parsePayload(block);
            String listingBlockId = stringValue(payload, "listingBlockId");
            ListingView listing = listingBlockId == null ? null : byId.get(listingBlockId);
            if (listing == null) {
                continue; // kein eigener angenommener Trade
            }
            AcceptedTradeNotice notice = new AcceptedTradeNotice();
            notice.listingBlockId = listingBlockId;
            notice.bidBlockId = stringValue(payload, "bidBlockId");
            notice.itemName = listing.item != null && listing.item.displayName != null
                    ? listing.item.displayName : "";
            notice.counterpartyName = counterpartyNameOf(listing);
            // A missing amount becomes zero rather than null.
            notice.amount = decimalValue(payload, "amount");
            notice.currency = stringValue(payload, "currency", "$");
            // The count is the listing item's count, so a listing without an item reports 0.
            notice.count = listing.item == null ? 0 : listing.item.count;
            // Seller role follows isSellerOf: for a request the winner of the accepted bid sells,
            // otherwise the listing owner does.
            notice.iAmSeller = isSellerOf(listing);
            result.add(notice);
        }
        return result;
    }

    /**
     * Bewertungen der Gegenseite (TRADE_RATING) auf MEINE Trades, zum Ableiten aus
     * Ladeseiten. Eigene TRADE_RATINGs (mine) werden nicht gezaehlt.
     */
    public synchronized List<ReceivedRating> findReceivedRatings(
            Collection<CWBCBlock> incoming) {
        // Unlike the other finders, this one does not go through the derived listings; it resolves
        // the listing and bid creation blocks directly in the stored mirror, so it works even for
        // trades no longer shown.
        if (incoming == null || incoming.isEmpty()) {
            return List.of();
        }
        List<CWBCBlock> ordered = new ArrayList<>(incoming);
        ordered.sort(Comparator.comparingLong(block -> block.index));
        List<ReceivedRating> result = new ArrayList<>();
        for (CWBCBlock block : ordered) {
            if (!"TRADE_RATING".equals(block.actionType) || block.mine) {
                continue;
            }
            if (!isUsable(block)) {
                continue; // nur gueltige Bloecke
            }
            JsonObject payload = parsePayload(block);
            String listingBlockId = stringValue(payload, "listingBlockId");
            String bidBlockId = stringValue(payload, "bidBlockId");
            if (listingBlockId == null || bidBlockId == null) {
                continue;
            }
            // Both the listing and the bid creation blocks must be stored; a rating pointing at
            // pruned or unknown blocks is skipped.
            CWBCBlock listingBlock = blockById(listingBlockId, "LISTING_CREATE");
            CWBCBlock bidBlock = blockById(bidBlockId, "BID_CREATE");
            if (listingBlock == null || bidBlock == null) {
                continue;
            }
            boolean ownListing = listingBlock.mine;
            // The rating counts only if the viewer owns the listing or placed the bid it refers
            // to.
            if (!ownListing && !bidBlock.mine) {
                continue; // die Sterne gelten nur den eigenen Trades
            }
            JsonObject listingPayload = parsePayload(listingBlock);
            JsonObject itemJson = listingPayload.has("item") && listingPayload.get("item").isJsonObject()
                    ? listingPayload.getAsJsonObject("item")
                    : new JsonObject();
            ReceivedRating rating = new ReceivedRating();
            rating.listingBlockId = listingBlockId;
            rating.itemName = stringValue(itemJson, "displayName", "");
            rating.stars = intValue(payload, "stars", 0);
            // The rater's name is taken from the reveal only; without one the name is empty.
            rating.counterpartyName = raterNameOf(listingBlockId, listingTypeOf(listingPayload), ownListing);
            result.add(rating);
        }
        return result;
    }

    /** Name des bewertenden Counterparts aus dem Reveal; ohne Reveal leer. */
    private String raterNameOf(String listingBlockId, String listingType, boolean ownListing) {
        var reveal = tradeRevealsByListing.get(listingBlockId);
        if (reveal == null) {
            return "";
        }
        // The viewer sells when exactly one of these holds: the listing is a request, or the
        // viewer owns it. Example: own offer gives true, so the buyer rated; own request gives
        // false, so the seller rated; a bid on another's offer gives false as well.
        boolean iAmSeller = isRequestType(listingType) != ownListing;
        String name = iAmSeller ? reveal.buyerName : reveal.sellerName;
        return name == null ? "" : name;
    }

    /**
     * Linear scan over all stored blocks, matching both action type and id; the first match in map
     * order is returned.
     */
    private CWBCBlock blockById(String blockId, String actionType) {
        for (CWBCBlock block : blocks.values()) {
            if (actionType.equals(block.actionType) && blockId.equals(block.blockId)) {
                return block;
            }
        }
        return null;
    }

    private static boolean isSellerOf(ListingView listing) {
        // On a request the viewer sells when their bid was accepted; on any other listing type the
        // viewer sells when the listing is theirs.
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.acceptedBidMine : listing.mine;
    }

    private static String counterpartyNameOf(ListingView listing) {
        // The counterparty is the buyer when the viewer sells and the seller otherwise; a missing
        // name becomes an empty string.
        String name = isSellerOf(listing) ? listing.buyerName : listing.sellerName;
        return name == null ? "" : name;
    }

    /** Hat der Spieler mindestens ein offenes eigenes Listing? */
    public synchronized boolean hasOpenOwnListings() {
        // Accepted listings count as closed, so only own listings still without an accepted bid
        // return true.
        for (ListingView listing : listings()) {
            if (listing.mine && !listing.accepted) {
                return true;
            }
        }
        return false;
    }

    /** Existiert mindestens ein angenommener Trade ohne bestaetigte Auslieferung? */
    public synchronized boolean hasUnfinishedTrade() {
        // A trade counts as unfinished from acceptance until a TRADE_COMPLETE block is replayed;
        // disputes alone do not finish it.
        for (ListingView listing : listings()) {
            if (listing.accepted && (listing.mine || listing.acceptedBidMine)
                    && (listing.handover == null || !listing.handover.complete)) {
                return true;
            }
        }
        return false;
    }

    // Uebergaben ohne Aktivitaet seit 10 Minuten gelten nicht mehr als aktiv.
    private static final Duration HANDOVER_ACTIVE_WINDOW = Duration.ofMinutes(10);

    /**
     * Existiert eine eigene Uebergabe, die begonnen, aber nicht abgeschlossen ist und
     * deren letzte Aktivitaet innerhalb von {@link #HANDOVER_ACTIVE_WINDOW} liegt?
     */
    public synchronized boolean hasActiveHandover() {
        // Cutoff is ten minutes before now; handovers whose last activity is older than that are
        // treated as idle.
        Instant cutoff = Instant.now().minus(HANDOVER_ACTIVE_WINDOW);
        for (ListingView listing : listings()) {
            if (!listing.accepted || !(listing.mine || listing.acceptedBidMine)) {
                continue;
            }
            // Only handovers that have started and not completed are considered.
            if (listing.handover == null || !listing.handover.started || listing.handover.complete) {
                continue;
            }
            if (listing.handover.lastActivityAt == null || listing.handover.lastActivityAt.isBlank()) {
                return true; // ohne Zeitstempel als aktiv werten
            }
            // A timestamp that cannot be parsed never counts as older, so such a handover is
            // treated as active as well.
            if (!isOlderThan(listing.handover.lastActivityAt, cutoff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entfernt alte Bloecke aus dem lokalen Spiegel.
     *
     * Geloescht wird nur, was aelter als 14 Tage ist:
     *  - alle Bloecke eines abgeschlossenen Listings (LISTING_DELETE, oder SALE_ACCEPT
     *    aelter als diese Grenze);
     *  - bei offenen Listings alle Folgebloecke ausser LISTING_CREATE und SALE_ACCEPT;
     *  - BLOCK_VALIDATED-Marker zu allem, was entfernt wurde.
     *
     * Juengere Geschichte und Bloecke ohne Listing-Bezug bleiben bestehen.
     *
     * @return Anzahl entfernter Bloecke (0, wenn es sich nicht lohnt)
     */
    public synchronized int prune() {
        // Small mirrors are left alone entirely, even if they hold old blocks.
        if (blocks.size() < PRUNE_MIN_BLOCKS) {
            return 0;
        }

        Instant cutoff = Instant.now().minus(PRUNE_AFTER_DAYS, ChronoUnit.DAYS);
        List<CWBCBlock> ordered = sortedBlocks();

        // Welche Listings gelten als abgeschlossen? LISTING_DELETE beliebig, SALE_ACCEPT
        // nur, wenn er aelter als die Aufbewahrungsgrenze ist.
        Set<String> finishedListingIds = new HashSet<>();
        // A LISTING_DELETE finishes its listing regardless of its age or validation status; a
        // SALE_ACCEPT finishes it only once older than fourteen days.
        for (CWBCBlock block : ordered) {
            JsonObject payload = parsePayload(block);
            if ("LISTING_DELETE".equals(block.actionType)) {
                addIfPresent(finishedListingIds, stringValue(payload, "listingBlockId"));
            } else if ("SALE_ACCEPT".equals(block.actionType) && isOlderThan(block.createdAt, cutoff)) {
                addIfPresent(finishedListingIds, stringValue(payload, "listingBlockId"));
            }
        }

        // The keep decision runs in ascending index order because validation markers check
        // keptBlockIds, which holds only targets already decided; a marker with a lower index than
        // its target is therefore dropped.
        Set<String> keptBlockIds = new HashSet<>();
        List<CWBCBlock> kept = new ArrayList<>();
        for (CWBCBlock block : ordered) {
            if (keepWhenPruning(block, cutoff, finishedListingIds, keptBlockIds)) {
                kept.add(block);
                if (block.blockId != null) {
                    keptBlockIds.add(block.blockId);
                }
            }
        }

        // Example: 500 blocks of which 460 would be kept gives 40 removed, below the minimum, so
        // the method returns 0 and the mirror is unchanged.
        int removed = ordered.size() - kept.size();
        if (removed < PRUNE_MIN_REMOVED) {
            return 0; // nicht genug zu gewinnen
        }

        // The map is rebuilt from the kept blocks in index order, and the validated-id set is
        // recomputed from them so ids of removed blocks disappear.
        blocks.clear();
        for (CWBCBlock block : kept) {
            blocks.put(block.index, block);
        }
        validatedBlockIds.clear();
        indexValidatedBlocks(kept);
        invalidateDerived();
        return removed;
    }

    /**
     * Bleibt ein Block nach dem Aufraeumen erhalten?
     */
    private static boolean keepWhenPruning(CWBCBlock block, Instant cutoff,
                                           Set<String> finishedListingIds, Set<String> keptBlockIds) {
        JsonObject payload = parsePayload(block);

        // Validierungsmarker bleiben nur, solange der Block, auf den sie zeigen, bleibt.
        if ("BLOCK_VALIDATED".equals(block.actionType)) {
            String validatedBlockId = stringValue(payload, "validatedBlockId");
            return validatedBlockId != null && keptBlockIds.contains(validatedBlockId);
        }

        // Frisches bleibt.
        if (!isOlderThan(block.createdAt, cutoff)) {
            return true;
        }

        // Zu welchem Listing gehoert dieser Block?
        String listingBlockId = "LISTING_CREATE".equals(block.actionType)
                ? block.blockId
                : stringValue(payload, "listingBlockId");

        // Kein Bezug zu einem Listing -> nicht anfassen.
        if (listingBlockId == null) {
            return true;
        }
        // Abgeschlossen -> fort.
        if (finishedListingIds.contains(listingBlockId)) {
            return false;
        }

        // Offenes Listing: Listing und Annahme bleiben, alte Folgebloecke fallen weg.
        return "LISTING_CREATE".equals(block.actionType) || "SALE_ACCEPT".equals(block.actionType);
    }

    private static void addIfPresent(Set<String> target, String value) {
        // Null and blank ids are ignored so they never mark a listing as finished.
        if (value != null && !value.isBlank()) {
            target.add(value);
        }
    }

    private List<CWBCBlock> sortedBlocks() {
        List<CWBCBlock> list = new ArrayList<>(blocks.values());
        // Sorting a copy keeps the map untouched while callers replay the blocks in chain order.
        list.sort(Comparator.comparingLong(block -> block.index));
        return list;
    }

    private boolean isUsable(CWBCBlock block) {
        // A block is usable when pending blocks count as valid in this build or mode, when it has
        // valid status itself, or when a valid block or marker put its id in the validated set.
        return treatPendingAsValid() || block.isValidStatus() || validatedBlockIds.contains(block.blockId);
    }

    private static boolean isLocalDevelopment() {
        return DEVELOPMENT_ENVIRONMENT;
    }

    /** Ausstehende Bloecke gelten im Dev-/Alpha-Build oder ohne Zeugen als gueltig. */
    private static boolean treatPendingAsValid() {
        // True in the development environment, in the alpha build, or while witnesses are switched
        // off.
        return TREAT_PENDING_AS_VALID_BY_BUILD || !witnessesEnabled;
    }

    /**
     * Computed once at class load from the two build flags, both of which are initialized earlier
     * in textual order.
     */
    private static final boolean TREAT_PENDING_AS_VALID_BY_BUILD =
            DEVELOPMENT_ENVIRONMENT || ALPHA_TREAT_PENDING_AS_VALID;

    /** false = degradierter Modus ohne Zeugen, siehe witnessesEnabled. */
    public static boolean witnessesEnabled() {
        // Static and unsynchronized; the field is volatile, so the latest value set by any store
        // instance is visible.
        return witnessesEnabled;
    }

    public synchronized void setWitnessesEnabled(boolean enabled) {
        // Setting the same value again keeps the caches.
        if (witnessesEnabled == enabled) {
            return;
        }
        // The flag is static, so the change applies to every store, but only this instance's
        // caches are cleared here.
        witnessesEnabled = enabled;
        invalidateDerived(); // jetzt sind mehr oder weniger Bloecke sichtbar
    }

    /** Versteckte Listings haben sich geaendert; Ableitungen neu aufbauen. */
    public synchronized void refreshHiddenListings() {
        // The hidden-listing filter is applied during buildListings, so a change only shows after
        // the caches are dropped.
        invalidateDerived();
    }

    private void indexValidatedBlocks(Collection<CWBCBlock> incoming) {
        for (CWBCBlock block : incoming) {
            // Only a marker that is itself valid vouches for the block it names; a pending marker
            // adds nothing.
            if ("BLOCK_VALIDATED".equals(block.actionType) && block.isValidStatus()) {
                JsonObject payload = parsePayload(block);
                String validatedBlockId = stringValue(payload, "validatedBlockId");
                if (validatedBlockId != null) {
                    validatedBlockIds.add(validatedBlockId);
                }
            }
            // Merkt jeden gueltigen Block, nicht nur BLOCK_VALIDATED-Zeugnisse.
            if (block.isValidStatus()) {
                validatedBlockIds.add(block.blockId);
            }
        }
    }

    /** Payload-JSON parsen; pro Block cachen, weil Ableitungen ihn mehrfach brauchen. */
    private static JsonObject parsePayload(CWBCBlock block) {
        // The parsed object is cached on the block itself, so it survives cache resets and is
        // shared by all derivation passes.
        JsonObject cached = block.parsedPayload;
        if (cached != null) {
            return cached;
        }
        JsonObject parsed;
        try {
            // A null payload string is parsed as an empty object.
            JsonElement element = JsonParser.parseString(block.payloadCanonicalJson == null
                    ? "{}" : block.payloadCanonicalJson);
            // A payload that is valid JSON but not an object, such as an array, also yields an
            // empty object.
            parsed = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception ignored) {
            // Parse failures become an empty object, which is cached too, so every field lookup on
            // that block falls back to its default.
            parsed = new JsonObject();
        }
        block.parsedPayload = parsed;
        return parsed;
    }

    private static ItemPayload parseItem(JsonObject object) {
        ItemPayload item = new ItemPayload();
        // buildListings always passes an object, so these defaults apply only when a caller hands
        // in null.
        if (object == null) {
            item.displayName = "Unbekanntes Item";
            item.displayNameColor = -1;
            item.itemId = "minecraft:air";
            item.category = "SONSTIGES";
            item.rarity = "COMMON";
            return item;
        }

        item.itemId = stringValue(object, "itemId", "minecraft:air");
        // Without a display name the item id is shown.
        item.displayName = stringValue(object, "displayName", item.itemId);
        item.displayNameColor = intValue(object, "displayNameColor", -1);
        JsonElement displayNameSegmentsElement = object.get("displayNameSegments");
        if (displayNameSegmentsElement != null && displayNameSegmentsElement.isJsonArray()) {
            displayNameSegmentsElement.getAsJsonArray().forEach(segmentElement -> {
                if (!segmentElement.isJsonObject()) {
                    return;
                }
                JsonObject segmentObject = segmentElement.getAsJsonObject();
                ItemPayload.FormattedSegment segment = new ItemPayload.FormattedSegment();
                segment.text = stringValue(segmentObject, "text", "");
                // Segments without a color get 0, whereas the whole name defaults to -1.
                segment.color = intValue(segmentObject, "color", 0);
                segment.bold = booleanValue(segmentObject, "bold", false);
                segment.italic = booleanValue(segmentObject, "italic", false);
                segment.underlined = booleanValue(segmentObject, "underlined", false);
                segment.strikethrough = booleanValue(segmentObject, "strikethrough", false);
                segment.obfuscated = booleanValue(segmentObject, "obfuscated", false);
                // Segments with empty text are dropped after parsing.
                if (!segment.text.isEmpty()) {
                    item.displayNameSegments.add(segment);
                }
            });
        }
        // An object missing the rarity field gets an empty rarity, while the null branch above
        // uses COMMON.
        item.rarity = stringValue(object, "rarity", "");
        item.category = stringValue(object, "category", "SONSTIGES");
        item.customModelData = intValue(object, "customModelData", 0);
        // Count defaults to 1 and max stack size to 64 when missing or unreadable.
        item.count = intValue(object, "count", 1);
        item.enchanted = booleanValue(object, "enchanted", false);
        item.blockItem = booleanValue(object, "blockItem", false);
        item.itemDbItem = booleanValue(object, "itemDbItem", false);
        item.itemDbKey = stringValue(object, "itemDbKey", "");
        item.maxStackSize = intValue(object, "maxStackSize", 64);
        addStringLines(item.lore, object.get("lore"));
        addStringLines(item.enchantments, object.get("enchantments"));
        // Runs last because the category lookup reads the database key, name, id, model data,
        // enchantments and lore filled in above.
        applyCategory(item);
        return item;
    }

    /**
     * Kategorie aus dem Katalog, sonst materialbasierte Heuristik fuer Spawner- und
     * Traeger-Materialien.
     */
    private static void applyCategory(ItemPayload item) {
        // Item-Datenbank ist kanonisch: ein bekannter Eintrag schlaegt jede Heuristik.
        if (applyCatalogCategory(item)) {
            // A catalog hit ends the lookup, so the material heuristics below never override it.
            return;
        }
        if (ItemCategories.isSpawnerMaterial(item.itemId)) {
            // Items that are neither spawner nor carrier materials keep the category from the
            // payload or its SONSTIGES default.
            item.category = ItemCategories.of(item.itemId, item.displayName, item.blockItem);
        } else if (ItemCategories.isCarrierMaterial(item.itemId)) {
            // Verzauberungen und Lore fliessen als Zusatztext in die Einordnung ein.
            item.category = ItemCategories.of(item.itemId, item.displayName, item.blockItem, true,
                    String.join(" ", item.enchantments) + " " + String.join(" ", item.lore));
        }
    }

    /** Uebernimmt die Kategorie des passenden Katalog-Eintrags, falls vorhanden. */
    private static boolean applyCatalogCategory(ItemPayload item) {
        // Lookup uses the database key, display name, item id and model data; the catalog decides
        // how they are matched.
        ItemDbEntry entry = OpkontorItemDatabase.getInstance()
                .findForItem(item.itemDbKey, item.displayName, item.itemId, item.customModelData);
        // An entry with a blank category is treated as no hit, so the heuristics still apply.
        if (entry != null && !entry.category.isBlank()) {
            item.category = entry.category;
            return true;
        }
        return false;
    }

    private static void addStringLines(List<String> target, JsonElement element) {
        // Missing or non-array fields add nothing.
        if (element == null || !element.isJsonArray()) {
            return;
        }
        for (JsonElement line : element.getAsJsonArray()) {
            // Only primitive entries are added; objects, arrays and JSON nulls inside the array
            // are skipped.
            if (line != null && line.isJsonPrimitive()) {
                try {
                    target.add(line.getAsString());
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static boolean isHandoverAction(String actionType) {
        // The six handover action types; buildListings routes each of them to applyHandoverBlock.
        return "HANDOVER_START".equals(actionType)
                || "PAYMENT_CONFIRMED".equals(actionType)
                || "GOODS_SENT".equals(actionType)
                || "GOODS_RECEIVED".equals(actionType)
                || "TRADE_COMPLETE".equals(actionType)
                || "TRADE_DISPUTED".equals(actionType);
    }

    private static void applyHandoverBlock(HandoverView handover, CWBCBlock block, JsonObject payload) {
        // Each branch updates the accumulated view, and all but the default fall through to record
        // the block's time as the last activity.
        switch (block.actionType) {
            case "HANDOVER_START" -> {
                handover.started = true;
                handover.route = stringValue(payload, "route", "");
            }
            case "PAYMENT_CONFIRMED" -> {
                // Eine Zahlung gilt auch als Beginn der Uebergabe.
                handover.started = true;
                // The gross amount is preferred; the plain amount is used only when grossAmount is
                // missing or unreadable, and becomes zero if that is missing too.
                BigDecimal gross = decimalValueOrNull(payload, "grossAmount");
                if (gross == null) {
                    gross = decimalValue(payload, "amount"); // Alt-Bloecke ohne grossAmount-Feld
                }
                // Payments accumulate. Example: confirmed payments of 100 and 50 give a paid total
                // of 150.
                handover.paid = handover.paid.add(gross);
            }
            case "GOODS_SENT" -> {
                handover.started = true;
                // Sent and received counts accumulate over blocks in the same way, each missing
                // count adding 0.
                handover.goodsSent += intValue(payload, "count", 0);
            }
            case "GOODS_RECEIVED" -> {
                handover.started = true;
                handover.goodsReceived += intValue(payload, "count", 0);
            }
            // Completion does not mark the handover as started, so a complete view may still have
            // started false.
            case "TRADE_COMPLETE" -> handover.complete = true;
            case "TRADE_DISPUTED" -> {
                // Any dispute sets the flag; disputedByMe is set additionally only for the
                // viewer's own dispute.
                handover.disputed = true;
                if (block.mine) {
                    handover.disputedByMe = true;
                }
            }
            // Unknown action types return early, leaving the last activity time unchanged.
            default -> { return; }
        }
        // Zeitpunkt der letzten Uebergabe-Aktivitaet.
        handover.lastActivityAt = block.createdAt;
    }

    private static HandoverView attachHandover(ListingView listing, HandoverView handover, BigDecimal acceptedAmount) {
        // A fresh view is created when no handover blocks exist, so accepted listings always get
        // one.
        HandoverView view = handover == null ? new HandoverView() : handover;
        // The agreed count is the item count of the listing, or 0 without an item.
        view.agreedCount = listing.item == null ? 0 : listing.item.count;
        // An amount written into the acceptance block takes precedence over the bid amount.
        if (acceptedAmount != null) {
            view.agreedAmount = acceptedAmount;
            return view;
        }
        // The fallback searches only visible bids; if the accepted bid is hidden or missing, the
        // agreed amount stays unset.
        for (BidOffer bid : listing.bids) {
            if (listing.acceptedBidBlockId != null && listing.acceptedBidBlockId.equals(bid.bidBlockId)) {
                view.agreedAmount = bid.amount;
                break;
            }
        }
        return view;
    }

    /**
     * Gemeldete oder begonnene, aber nicht abgeschlossene Uebergaben heben die
     * 7-Tage-Grenze auf.
     */
    private static boolean isHandoverUnsettled(HandoverView handover) {
        if (handover == null) {
            return false;
        }
        // Disputed handovers always count as unsettled, even after completion; otherwise started
        // without completion does.
        return handover.disputed || (handover.started && !handover.complete);
    }

    private static String stringValue(JsonObject object, String name) {
        return stringValue(object, name, null);
    }

    /**
     * Missing or JSON null fields return the fallback, and arrays or objects make getAsString
     * throw, which also returns the fallback.
     */
    private static String stringValue(JsonObject object, String name, String fallback) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }

        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Missing, null or unreadable values return the fallback instead of throwing.
     */
    private static int intValue(JsonObject object, String name, int fallback) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }

        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule for booleans; values Gson cannot read as a boolean return the fallback.
     */
    private static boolean booleanValue(JsonObject object, String name, boolean fallback) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }

        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Never returns null: missing or unreadable amounts become zero.
     */
    private static BigDecimal decimalValue(JsonObject object, String name) {
        BigDecimal value = decimalValueOrNull(object, name);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns null for missing, JSON null or unreadable values, which lets callers tell an absent
     * limit from zero.
     */
    private static BigDecimal decimalValueOrNull(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }

        try {
            return element.getAsBigDecimal();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The history always starts with the bid itself, followed by each counter-offer in index
     * order; the latest counter also fills the bid's counter fields.
     */
    private void attachNegotiation(BidOffer bid, List<CWBCBlock> counterOffers) {
        if (bid == null) {
            return;
        }

        bid.history.add(new NegotiationStep(
                NegotiationStep.Kind.BID,
                bid.amount,
                bid.currency,
                bid.mine,
                bid.pending,
                bid.createdAt));

        if (counterOffers == null || counterOffers.isEmpty()) {
            return;
        }

        for (CWBCBlock block : counterOffers) {
            JsonObject payload = parsePayload(block);
            BigDecimal amount = decimalValueOrNull(payload, "amount");
            // A missing counter amount becomes zero, and counters default to the currency $.
            bid.history.add(new NegotiationStep(
                    NegotiationStep.Kind.COUNTER_OFFER,
                    amount == null ? BigDecimal.ZERO : amount,
                    stringValue(payload, "currency", "$"),
                    block.mine,
                    !isUsableStatus(block),
                    block.createdAt));
        }

        // The last list element is the newest counter because buildListings appended them in index
        // order.
        attachCounterOffer(counterOffers.get(counterOffers.size() - 1), bid);
    }

    private void attachCounterOffer(CWBCBlock block, BidOffer bid) {
        if (block == null || bid == null) {
            return;
        }

        JsonObject payload = parsePayload(block);
        bid.counterOfferBlockId = block.blockId;
        BigDecimal amount = decimalValueOrNull(payload, "amount");
        bid.counterAmount = amount == null ? BigDecimal.ZERO : amount;
        bid.counterCurrency = stringValue(payload, "currency", "$");
        bid.counterMine = block.mine;
        // The pending flag for the counter follows the same usability rule as everything else in
        // the replay.
        bid.counterPending = !isUsableStatus(block);
    }

    private boolean isUsableStatus(CWBCBlock block) {
        // A null block is reported as not usable instead of failing.
        return block != null && isUsable(block);
    }

    private static boolean isBidVisibleForListing(ListingView listing, BidOffer bid) {
        if (listing == null || bid == null) {
            // A missing listing or bid counts as visible, so nothing is hidden by default.
            return true;
        }

        return isBidVisible(listing.listingType, listing.priceLimit, bid.amount);
    }

    /** Zentrale Sichtbarkeitsregel fuer Gebote anhand des Preislimits. Reine Ansicht:
     *  die Chain haelt weiter jedes gueltige Gebot. */
    private static boolean isBidVisible(String listingType, BigDecimal priceLimit, BigDecimal amount) {
        // The request flag, the limit and the amount go to OpkontorBidSteps, which decides
        // visibility; a null limit is passed through as is.
        return OpkontorBidSteps.matchesPriceLimit(isRequestType(listingType), priceLimit, amount);
    }

    private static boolean isRequest(ListingView listing) {
        // A null listing is not a request.
        return listing != null && isRequestType(listing.listingType);
    }

    private static boolean isRequestType(String listingType) {
        // Comparison ignores case, so request and REQUEST both qualify.
        return listingType != null && listingType.equalsIgnoreCase("REQUEST");
    }

    private static String listingTypeOf(JsonObject listingPayload) {
        // Missing or blank types default to OFFER, and the result is upper-cased so comparisons
        // elsewhere can use exact strings.
        String listingType = stringValue(listingPayload, "listingType", "OFFER");
        if (listingType == null || listingType.isBlank()) {
            listingType = "OFFER";
        }
        return listingType.toUpperCase(Locale.ROOT);
    }

    private static boolean isOlderThan(String createdAt, Instant cutoff) {
        Instant created = parseInstant(createdAt);
        // A missing or unparsable time never counts as older, so such blocks survive expiry and
        // pruning checks.
        return created != null && created.isBefore(cutoff);
    }

    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Instant.parse expects an ISO-8601 instant in UTC; anything else is reported as null.
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
