package com.telteria.opkontor.client.game;

import com.telteria.opkontor.client.util.OpkontorFormat;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Erkennt OPSUCHT's fest formulierte Chat-Texte: Überweisungen an uns und von
 * uns, Käufe und Verkäufe in Shops, die Steuer beim Verkauf sowie Meldungen zu
 * ausverkauften Items und vollem Inventar.
 *
 * <p><b>Sicherheit:</b> Matcht wird ausschließlich auf dem Text nach dem
 * {@code OPSUCHT » }-Präfix, und nur wenn davor höchstens harmlose Zeichen
 * stehen. Nachrichten fremder Plugins mit freiem Text vor dem Präfix werden
 * dadurch schon ausgefiltert — kein Matcher darf deren freien Text
 * interpretieren, sonst entstünden Scheinbuchungen.
 */
@Environment(EnvType.CLIENT)
public final class OpsuchtChatMessages {
	private static final String PREFIX = "OPSUCHT » ";
	/** Geldbetrag in EU-Formatierung, als Capture-Gruppe ohne {@code $}. */
	private static final String AMOUNT = "([0-9][0-9.]*(?:,[0-9]+)?)\\$";

	private static final Pattern MONEY_IN = Pattern.compile("^(\\S+) hat dir " + AMOUNT + " gegeben\\.$");
	private static final Pattern MONEY_OUT = Pattern.compile("^Du hast (\\S+) " + AMOUNT + " gegeben\\.$");
	/**
	 * The greedy item group backtracks to the last " von " followed by a single-token name. For
	 * example, "Du hast 3 Buch von Alex von Bob zum Preis von 10$ gekauft." yields the item "Buch
	 * von Alex" and the counterparty "Bob".
	 */
	private static final Pattern SHOP_PURCHASE = Pattern.compile("^Du hast ([0-9]+) (.+) von (\\S+) zum Preis von " + AMOUNT + " gekauft\\.$");
	private static final Pattern SHOP_SALE = Pattern.compile("^(\\S+) hat ([0-9]+) (.+) zum Preis von " + AMOUNT + " gekauft\\.$");
	private static final Pattern SHOP_DELIVERY = Pattern.compile("^Du hast ([0-9]+) (.+) an (\\S+) zum Preis von " + AMOUNT + " verkauft\\.$");
	private static final Pattern SHOP_TAX = Pattern.compile("^Bei deinem Verkauf wurde eine Steuer von " + AMOUNT + " erhoben\\.$");

	private static final char FORMATTING_CHAR = '§';
	/** Zeichen, die legitime Chat-Prefixe trennen dürfen. */
	private static final String LEAD_IN_SEPARATORS = ":.,-|│┃»›[]()";

	/** Exakte Meldungen ohne Betrag. */
	private static final String SOLD_OUT = "Dieses Item ist ausverkauft.";
	private static final String NO_SPACE = "Du hast nicht genügend Platz in deinem Inventar!";
	private static final String INVENTORY_FULL = "Dein Inventar ist voll!";

	private OpsuchtChatMessages() {
	}

	@Environment(EnvType.CLIENT)
	public enum Kind {
		/** {@code X hat dir N$ gegeben.} — Geld an uns. */
		MONEY_IN,
		/** {@code Du hast X N$ gegeben.} — Geld von uns. */
		MONEY_OUT,
		/** {@code Du hast <n> <item> von <spieler> zum Preis von X$ gekauft.} */
		SHOP_PURCHASE,
		/** {@code <spieler> hat <n> <item> zum Preis von X$ gekauft.} */
		SHOP_SALE,
		/** {@code Du hast <n> <item> an <spieler> zum Preis von X$ verkauft.} */
		SHOP_DELIVERY,
		/** {@code Bei deinem Verkauf wurde eine Steuer von X$ erhoben.} */
		SHOP_TAX,
		/** {@code Dieses Item ist ausverkauft.} */
		SHOP_SOLD_OUT,
		/** Inventar voll/kein Platz. */
		INVENTORY_FULL
	}

	/**
	 * @param counterparty Gegenpartei: Absender bzw. Empfänger bei Geldtransfers,
	 *        Spieler bei Laden-Ereignissen, sonst leer
	 * @param itemName Item-Bezeichnung, ggf. inkl. {@code #}-Suffix
	 * @param count gekaufte/verkaufte Stückzahl (0 falls nicht vorhanden)
	 * @param amount Geldbetrag (null bei Ausverkauft- und Inventar-Meldungen)
	 */
	@Environment(EnvType.CLIENT)
	public record Event(Kind kind, String counterparty, String itemName, int count, BigDecimal amount) {
		/** Item-Name ohne den {@code #}-Suffix. */
		public String baseItemName() {
			// Splits at the first '#'. "Schwert#2" gives the base "Schwert" and the suffix "2".
			int hash = itemName.indexOf('#');
			return hash < 0 ? itemName : itemName.substring(0, hash);
		}

		/** Suffix des Items nach {@code #}, leer wenn keiner angegeben ist. */
		public String itemSuffix() {
			int hash = itemName.indexOf('#');
			return hash < 0 ? "" : itemName.substring(hash + 1);
		}
	}

	/**
	 * Parst eine Chat-Nachricht. Liefert null, wenn es nicht die bekannte
	 * OPSUCHT-Funktionsnachricht ist.
	 */
	public static Event parse(String message) {
		String body = stripPrefix(message);
		if (body == null) {
			return null;
		}
		if (body.isEmpty()) {
			return null;
		}

		Matcher matcher = MONEY_IN.matcher(body);
		// matches() plus ^…$ anchors require the whole body to fit. A pattern embedded in longer
		// text is never accepted.
		if (matcher.matches()) {
			return money(Kind.MONEY_IN, matcher.group(1), matcher.group(2));
		}

		matcher = MONEY_OUT.matcher(body);
		if (matcher.matches()) {
			return money(Kind.MONEY_OUT, matcher.group(1), matcher.group(2));
		}

		matcher = SHOP_PURCHASE.matcher(body);
		if (matcher.matches()) {
			return goods(Kind.SHOP_PURCHASE, matcher.group(3), matcher.group(2), matcher.group(1), matcher.group(4));
		}

		matcher = SHOP_DELIVERY.matcher(body);
		if (matcher.matches()) {
			return goods(Kind.SHOP_DELIVERY, matcher.group(3), matcher.group(2), matcher.group(1), matcher.group(4));
		}

		matcher = SHOP_SALE.matcher(body);
		if (matcher.matches()) {
			// The group order differs here: group 1 is the buyer, group 2 the count and group 3
			// the item.
			return goods(Kind.SHOP_SALE, matcher.group(1), matcher.group(3), matcher.group(2), matcher.group(4));
		}

		matcher = SHOP_TAX.matcher(body);
		if (matcher.matches()) {
			return money(Kind.SHOP_TAX, "", matcher.group(1));
		}

		if (SOLD_OUT.equals(body)) {
			return new Event(Kind.SHOP_SOLD_OUT, "", "", 0, null);
		}
		if (NO_SPACE.equals(body) || INVENTORY_FULL.equals(body)) {
			return new Event(Kind.INVENTORY_FULL, "", "", 0, null);
		}
		return null;
	}

	/**
	 * Liefert den Text nach dem {@code OPSUCHT » }-Präfix, oder null wenn der
	 * Präfix fehlt bzw. verdächtig ist oder kein Text folgt. Davor sind nur
	 * {@code §}-Codes, Leerzeichen, Trennzeichen und Ziffern (nur zusammen mit
	 * einem {@code :}) erlaubt — freier Klartext davor bedeutet eine fremde
	 * Nachricht und wird verworfen.
	 */
	private static String stripPrefix(String message) {
		if (message == null) {
			return null;
		}
		// Only the first occurrence of the prefix counts. Everything after it, including any later
		// prefix, becomes the body.
		int start = message.indexOf(PREFIX);
		if (start < 0 || !isHarmlessLeadIn(message, start)) {
			return null;
		}
		String body = message.substring(start + PREFIX.length()).trim();
		return body.isEmpty() ? null : body;
	}

	private static boolean isHarmlessLeadIn(String message, int end) {
		boolean sawDigit = false;
		boolean sawColon = false;
		for (int i = 0; i < end; i++) {
			char c = message.charAt(i);
			if (c == FORMATTING_CHAR) {
				// A § as the last lead-in character pushes i to end and ends the loop. The prefix
				// itself is never inspected here.
				i++; // §-Code samt Folgezeichen überspringen
			} else if (Character.isDigit(c)) {
				sawDigit = true; // z.B. "[12:34]"
			} else if (c == ':') {
				sawColon = true;
			} else if (!Character.isWhitespace(c) && LEAD_IN_SEPARATORS.indexOf(c) < 0) {
				return false;
			}
		}
		// Zeitstempel ("[12:34] …") sind ok, Ziffern ohne Doppelpunkt nicht.
		return !sawDigit || sawColon;
	}

	private static Event money(Kind kind, String counterparty, String rawAmount) {
		BigDecimal amount = OpkontorFormat.parseAmount(rawAmount);
		// An amount parseAmount rejects drops the whole event rather than booking zero.
		return amount == null ? null : new Event(kind, counterparty, "", 0, amount);
	}

	private static Event goods(Kind kind, String counterparty, String itemName, String rawCount, String rawAmount) {
		BigDecimal amount = OpkontorFormat.parseAmount(rawAmount);
		if (amount == null) {
			return null;
		}
		int count;
		try {
			// Counts beyond int range throw here, so the message is ignored.
			count = Integer.parseInt(rawCount);
		} catch (NumberFormatException exception) {
			return null;
		}
		return new Event(kind, counterparty, itemName, count, amount);
	}
}
