package com.telteria.opkontor.client.game;

import com.telteria.opkontor.client.classes.HandoverView;
import com.telteria.opkontor.client.classes.ListingView;
import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.util.OpkontorFormat;
import com.telteria.opkontor.client.util.OpkontorLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Bucht erkannte OPSucht-Chatmeldungen als Zahlungs- und Warenbewegung zu
 * offenen Kontor-Handeln.
 *
 * <ul>
 *   <li><b>Geldeingang</b>: Zahlung des Käufers an den Verkäufer.</li>
 *   <li><b>Shopkisten-Verkauf/-Lieferung</b>: Zahlung und gelieferte Ware;
 *       eine unmittelbar vorher gemeldete Steuer zählt zum Bruttobetrag.</li>
 *   <li><b>Shopkisten-Kauf</b>: Warenempfang beim Käufer.</li>
 * </ul>
 *
 * <p>Passt eine Meldung auf mehrere Handel, wird nichts gebucht und der
 * Spieler gewarnt.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorHandoverManager implements OpkontorChatWatcher.Listener {

    private static final OpkontorHandoverManager INSTANCE = new OpkontorHandoverManager();

    /** Toleranz, mit der eine Chatzeile und ein Kontor-Geldbetrag als gleich gelten. */
    private static final BigDecimal EPSILON = new BigDecimal("0.01");

    /** Wie lange eine gemeldete Steuer dem folgenden Shopkisten-Verkauf zugeordnet werden darf. */
    private static final long FEE_PAIRING_MILLIS = 2_000L;

    /** Zuletzt gemeldete Steuer und ihr Zeitpunkt. */
    private BigDecimal pendingFee;
    private long pendingFeeAt;

    /** Bis wann nach mehrdeutigen Steuermeldungen keine Steuer zugeordnet wird. */
    private long feeAmbiguousUntil;

    private OpkontorHandoverManager() {
    }

    public static OpkontorHandoverManager getInstance() {
        return INSTANCE;
    }

    public static void initialize() {
        OpkontorChatWatcher.addListener(INSTANCE);
    }

    @Override
    public void onOpsuchtMessage(OpsuchtChatMessages.Event event) {
        long now = System.currentTimeMillis();
        switch (event.kind()) {
            case MONEY_IN -> bookPayment(event, "DIRECT");
            case SHOP_TAX -> rememberFee(event, now);
            // A delivery never takes the pending tax, so it stays available for a following sale.
            case SHOP_SALE -> bookShopSale(event, takeFee(now));
            case SHOP_DELIVERY -> bookShopSale(event, BigDecimal.ZERO);
            case SHOP_PURCHASE -> bookGoodsReceived(event);
            default -> { }
        }
    }

    /**
     * Merkt sich eine Steuer für die unmittelbar folgende Verkaufszeile.
     * Mehrere frische Steuern zugleich sind mehrdeutig: dann wird keine
     * zugeordnet, statt eine zu raten.
     */
    private void rememberFee(OpsuchtChatMessages.Event event, long now) {
        // Two taxes within 2000 ms are both dropped and the block is extended. Example: taxes at 0
        // and 1500 block until 3500; another at 3000 pushes it to 5000.
        boolean freshPending = pendingFee != null && now - pendingFeeAt <= FEE_PAIRING_MILLIS;
        if (freshPending || now < feeAmbiguousUntil) {
            pendingFee = null;
            feeAmbiguousUntil = now + FEE_PAIRING_MILLIS;
            return;
        }
        pendingFee = event.amount();
        pendingFeeAt = now;
    }

    /** Übernimmt die frische, eindeutige Steuer oder liefert null. */
    private BigDecimal takeFee(long now) {
        BigDecimal fee = pendingFee;
        pendingFee = null;
        // The pending tax is cleared on every sale, even when it is stale or blocked. Only a tax
        // at most 2000 ms old, outside a blocked window, counts.
        if (fee == null || now < feeAmbiguousUntil || now - pendingFeeAt > FEE_PAIRING_MILLIS) return null;
        return fee;
    }

    /** Direkter Geldeingang beim Verkäufer: bucht nur die Zahlung. */
    private void bookPayment(OpsuchtChatMessages.Event event, String route) {
        List<ListingView> candidates = tradesWith(event, true, false);
        // Trades with settled payment are removed, so a second payment cannot land on them.
        candidates.removeIf(t -> t.handover != null && t.handover.paymentSettled());
        ListingView listing = single(candidates, event, event.amount(), "Zahlung");
        if (listing == null) return;
        OpkontorSyncManager.getInstance().confirmPayment(listing.blockId, listing.acceptedBidBlockId,
                event.amount(), null, route);
    }

    /** Shopkisten-Verkauf: Brutto = Einnahme + Steuer; bucht Zahlung und gelieferte Ware. */
    private void bookShopSale(OpsuchtChatMessages.Event event, BigDecimal fee) {
        // Example: income 95 and tax 5 give gross 100, which is matched against the open rest.
        // confirmPayment still gets income and tax separately.
        BigDecimal gross = fee == null ? event.amount() : event.amount().add(fee);
        List<ListingView> candidates = tradesWith(event, true, true);
        // A trade drops out only when payment is settled and all agreed goods are sent. One of the
        // two alone still matches.
        candidates.removeIf(t -> t.handover != null && t.handover.paymentSettled()
                && t.handover.goodsSent >= t.handover.agreedCount);
        ListingView listing = single(candidates, event, gross, "Shopkisten-Verkauf");
        if (listing == null) return;
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        HandoverView handover = listing.handover;
        // Each part is booked only while it is still open, so a repeated sale line does not book a
        // settled payment again.
        if (handover == null || !handover.paymentSettled()) {
            sync.confirmPayment(listing.blockId, listing.acceptedBidBlockId, event.amount(), fee, "SHOP_CHEST");
        }
        // A count of 0 books no goods, only the payment.
        if (event.count() > 0 && (handover == null || handover.goodsSent < handover.agreedCount)) {
            sync.confirmGoodsSent(listing.blockId, listing.acceptedBidBlockId, event.count(), "SHOP_CHEST");
        }
    }

    /** Shopkisten-Kauf beim Käufer: bucht nur den Warenempfang. */
    private void bookGoodsReceived(OpsuchtChatMessages.Event event) {
        List<ListingView> candidates = tradesWith(event, false, true);
        candidates.removeIf(t -> t.handover != null && t.handover.goodsSettled());
        ListingView listing = single(candidates, event, event.amount(), "Shopkisten-Kauf");
        if (listing != null && event.count() > 0) {
            OpkontorSyncManager.getInstance().confirmGoodsReceived(listing.blockId, listing.acceptedBidBlockId,
                    event.count(), "SHOP_CHEST");
        }
    }

    /**
     * Angenommene, nicht abgeschlossene Handel mit dem genannten Partner in der
     * passenden Rolle und optional für diesen Artikel. Handel ohne
     * acceptedBidBlockId werden übersprungen.
     */
    private List<ListingView> tradesWith(OpsuchtChatMessages.Event event, boolean asSeller, boolean matchItem) {
        List<ListingView> result = new ArrayList<>();
        try {
            for (ListingView listing : OpkontorSyncManager.getInstance().state().listings()) {
                // The confirm calls need acceptedBidBlockId, so trades without it are never
                // candidates.
                if (!listing.accepted || listing.acceptedBidBlockId == null) continue;
                if (listing.handover != null && listing.handover.complete) continue;
                if (asSeller != isSeller(listing)) continue;
                if (!sameName(counterpartyName(listing), event.counterparty())) continue;
                if (matchItem && !itemMatches(listing, event.baseItemName())) continue;
                result.add(listing);
            }
        } catch (Exception exception) {
            OpkontorLog.warn("Handel zur Servermeldung konnte nicht gesucht werden.", exception);
        }
        return result;
    }

    /**
     * Genau ein Treffer darf automatisch buchen. Bei mehreren engt ein zum
     * offenen Rest passender Betrag ein; bleibt es mehrdeutig, wird der
     * Spieler gewarnt und nichts gebucht.
     */
    private ListingView single(List<ListingView> candidates, OpsuchtChatMessages.Event event,
                               BigDecimal amount, String what) {
        if (candidates.isEmpty()) return null;
        // A single candidate is booked without checking the amount.
        if (candidates.size() == 1) return candidates.get(0);
        // Mehrere Kandidaten: passt der Betrag auf genau einen offenen Rest?
        List<ListingView> matching = new ArrayList<>();
        for (ListingView t : candidates) {
            if (matchesOpenAmount(t, amount)) matching.add(t);
        }
        if (matching.size() == 1) return matching.get(0);
        // If the amount matches none or several open rests, the player is warned and nothing is
        // booked.
        OpkontorSyncManager.getInstance().notifyPlayer(OpkontorSyncManager.NoticeType.WARNING,
                what + " von " + event.counterparty() + " über "
                        + OpkontorFormat.amount(amount) + " $ passt auf mehrere offene Handel"
                        + " - bitte im Kontor selbst zuordnen.", true);
        return null;
    }

    /** Ob der Betrag bis auf {@link #EPSILON} dem offenen Rest der vereinbarten Summe entspricht. */
    private boolean matchesOpenAmount(ListingView listing, BigDecimal amount) {
        HandoverView handover = listing.handover;
        // Trades without a handover or agreed amount never match, so among several candidates they
        // can never be chosen.
        if (handover == null || handover.agreedAmount == null || amount == null) return false;
        // Example: agreed 100.00 and paid 40.00 leave 60.00, so amounts from 59.99 to 60.01 match.
        BigDecimal open = handover.agreedAmount.subtract(handover.paid);
        return open.subtract(amount).abs().compareTo(EPSILON) <= 0;
    }

    /** Bei REQUEST-Inseraten ist der Verkäufer der Bieter, sonst der Inserent. */
    private static boolean isSeller(ListingView listing) {
        return "REQUEST".equalsIgnoreCase(listing.listingType) ? listing.acceptedBidMine : listing.mine;
    }

    private static String counterpartyName(ListingView listing) {
        return isSeller(listing) ? listing.buyerName : listing.sellerName;
    }

    private static boolean sameName(String own, String other) {
        // A blank own name never matches. Only the chat name is trimmed; the comparison ignores
        // case.
        return own != null && other != null && !own.isBlank()
                && own.equalsIgnoreCase(other.trim());
    }

    /**
     * Vergleicht den Registry-Pfad der Item-ID mit dem Itemnamen aus dem Chat
     * (klein geschrieben, Leerzeichen als Unterstrich). Fehlt eine der Angaben,
     * wird nicht weggefiltert.
     */
    private static boolean itemMatches(ListingView listing, String baseItemName) {
        if (baseItemName == null || baseItemName.isBlank()) return true;
        if (listing.item == null || listing.item.itemId == null || listing.item.itemId.isBlank()) return true;
        String path = listing.item.itemId;
        int colon = path.indexOf(':');
        if (colon >= 0) path = path.substring(colon + 1);
        // Example: "Diamond Sword" becomes "diamond_sword" and matches the item ID
        // "minecraft:diamond_sword".
        String normalizedName = baseItemName.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return path.equalsIgnoreCase(normalizedName);
    }
}
