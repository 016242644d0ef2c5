package com.telteria.opkontor.client.game;

import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Verfolgt für einen Handel, wie viel der vereinbarten Ware im Inventar
 * bewegt wurde und wie viel davon noch nicht gemeldet ist.
 *
 * <p>Zwei Richtungen, über {@code expectGain} gespiegelt:
 * <ul>
 *   <li>Verkäufer – die vereinbarte Ware <b>verschwindet</b> aus dem Inventar.</li>
 *   <li>Käufer – die vereinbarte Ware <b>erscheint</b> im Inventar.</li>
 * </ul>
 *
 * <p>Gezählt wird nur, solange der Partner vor höchstens
 * {@link #PRESENCE_GRACE_MILLIS} zuletzt in der Nähe war; sonst wird der
 * Basiswert verworfen. Eine Bewegung zählt erst bei der nächsten zählbaren
 * Beobachtung zur bewegten Menge. Gemeldet wird sie nach {@link #QUIET_MILLIS}
 * Stillstand oder sofort, wenn sie den offenen Rest deckt.
 */
@Environment(EnvType.CLIENT)
final class HandoverItemTracker {

    /** Wie lange Stillstand herrschen muss, bis wir eine Bewegung für fertig halten. */
    static final long QUIET_MILLIS = 30_000L;
    /** Wie lange wir zählen, nachdem der Partner zuletzt in der Nähe war. */
    static final long PRESENCE_GRACE_MILLIS = 10_000L;
    /** Wie lange Schweigen bleiben darf, bis wir die Meldung für verloren halten. */
    static final long RETRY_MILLIS = 2L * 60L * 1000L;

    /** Wo sich der Handelspartner relativ zum Spieler befindet. */
    @Environment(EnvType.CLIENT)
    enum Presence {
        /** Der Partner ist in der Nähe - die Zählung läuft. */
        NEARBY,
        /** Der Partner ist weit weg. */
        AWAY,
        /** Die Position des Partners ist nicht bekannt. */
        UNKNOWN
    }

    /** {@code true} für den Käufer (Bestand soll wachsen), {@code false} für den Verkäufer. */
    private final boolean expectGain;

    /** Letzter beobachteter Bestand der vereinbarten Ware; {@code -1} = noch kein Basiswert. */
    private int lastSeen = -1;
    /** Insgesamt bewegte Menge. */
    private int moved;
    /** Bereits gemeldete Gesamtmenge (für die Wiederhol-Logik). */
    private int reported;
    /** Zeitpunkt der letzten Bewegung. */
    private long lastMovementAt;
    /** Wann zuletzt gemeldet wurde; {@code 0} = keine offene Meldung. */
    private long reportedAt;
    /** Zuletzt gesehener Zeitpunkt, an dem der Partner in der Nähe war. */
    private long counterpartySeenAt;
    /** Letztbekannte Position des Partners. */
    private Presence presence = Presence.UNKNOWN;
    /** Ob der Bestand gerade nicht eindeutig zuzuordnen ist. */
    private boolean ambiguous;
    /** Zuletzt gesehene Bewegung, die erst bei der nächsten zählbaren Beobachtung zu {@link #moved} kommt. */
    private int pendingMoved;

    /** @param expectGain {@code true} im Käufer-Modus (Bestand soll wachsen). */
    HandoverItemTracker(boolean expectGain) {
        this.expectGain = expectGain;
    }

    /** Beobachtet den aktuellen Bestand der vereinbarten Ware. */
    void observe(IntSupplier currentCountSupplier, Presence presence, long now) {
        this.presence = presence;
        // AWAY and UNKNOWN do not refresh the timestamp, so counting goes on for up to
        // PRESENCE_GRACE_MILLIS after the last NEARBY.
        if (presence == Presence.NEARBY) counterpartySeenAt = now;
        if (!counting(now)) { // Partner zu lange nicht in der Nähe: Basiswert verwerfen.
            lastSeen = -1;
            pendingMoved = 0;
            return;
        }
        int current = currentCountSupplier.getAsInt();
        // The first countable look only sets the baseline, so stock already held before counting
        // started is never treated as moved.
        if (lastSeen < 0) { // erster zählbarer Blick: nur Basiswert setzen.
            lastSeen = current;
            pendingMoved = 0;
            return;
        }
        // Die zuvor gesehene Bewegung blieb bis hierher zählbar und wird jetzt übernommen.
        if (pendingMoved > 0) { moved += pendingMoved; pendingMoved = 0; }
        int delta = current - lastSeen;          // positiv = hinzugekommen, negativ = verschwunden
        lastSeen = current;
        if (delta == 0) return;
        // Example as seller: stock 64 to 40 gives delta -24 and relevant 24. Movement the other
        // way still moves the baseline but never lowers moved.
        int relevant = expectGain ? delta : -delta; // nur Bewegung in der erwarteten Richtung zählt
        if (relevant <= 0) return;
        pendingMoved = relevant;
        lastMovementAt = now;
    }

    /**
     * Menge, die jetzt gemeldet werden soll, oder 0. Deckt die ungemeldete
     * Menge den offenen Rest, wird sofort gemeldet, sonst erst nach
     * {@link #QUIET_MILLIS} Stillstand.
     */
    int pendingReport(int outstanding, long now) {
        // The unreported amount is capped at outstanding. Example: moved 64, reported 0,
        // outstanding 64 gives 64 at once; moved 30, reported 10, outstanding 32 gives 20,
        // held until 30 000 ms without movement.
        int unreported = Math.min(moved - reported, outstanding);
        if (unreported <= 0) return 0;
        if (unreported >= outstanding) return unreported;
        return now - lastMovementAt >= QUIET_MILLIS ? unreported : 0;
    }

    /** Vermerkt eine abgeschickte Meldung, noch ohne Bestätigung. */
    void markReported(int amount, long now) {
        reported += amount;
        reportedAt = now;
    }

    /**
     * Gleicht die vom Server bestätigte Gesamtmenge ab. Zwei Richtungen:
     * <ul>
     *   <li>Bestätigung ≥ gemeldet ⇒ Meldung angekommen.</li>
     *   <li>Zu wenig nach {@link #RETRY_MILLIS} ⇒ die Meldung gilt als verloren ⇒
     *       gleichziehen, damit erneut gemeldet wird.</li>
     * </ul>
     */
    void reconcile(int confirmedAmount, long now) {
        if (confirmedAmount >= reported) {
            // A server total at or above our own raises reported, so confirmed amounts are never
            // reported again.
            reported = confirmedAmount;
            reportedAt = 0L;
        } else if (reportedAt > 0L && now - reportedAt >= RETRY_MILLIS) {
            reported = confirmedAmount;
            reportedAt = 0L;
        }
    }

    /** Ob der Partner vor höchstens {@link #PRESENCE_GRACE_MILLIS} in der Nähe war. */
    boolean counting(long now) {
        // 0 means the partner was never seen nearby, so nothing counts before the first NEARBY.
        // The bound is inclusive: exactly 10 000 ms still counts.
        return counterpartySeenAt > 0L && now - counterpartySeenAt <= PRESENCE_GRACE_MILLIS;
    }

    /** Setzt den Mehrdeutigkeits-Zustand; bei Mehrdeutigkeit wird der Basiswert vergessen. */
    void setAmbiguous(boolean ambiguous, long now) {
        this.ambiguous = ambiguous;
        if (ambiguous) forgetBaseline();
    }

    boolean ambiguous() { return ambiguous; }
    Presence presence() { return presence; }

    /** Vergisst den Basiswert und jede noch nicht übernommene Bewegung. */
    void forgetBaseline() {
        lastSeen = -1;
        pendingMoved = 0;
    }

    /** Bisher bewegte Gesamtmenge. */
    int moved() { return moved; }
}
