/*
 * Feeds single server chat lines to parse and compares the whole Event, so kind, counterpart, item
 * text, count and amount must all match. Amounts use German notation, with a dot grouping
 * thousands and a comma as decimal mark, and come back as BigDecimal. A line that fits no pattern
 * exactly yields null.
 */
package com.telteria.opkontor.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telteria.opkontor.client.game.OpsuchtChatMessages.Event;
import com.telteria.opkontor.client.game.OpsuchtChatMessages.Kind;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class OpsuchtChatMessagesTest {
    private static final String P = "OPSUCHT » ";

    private static Event parse(String body) {
        return OpsuchtChatMessages.parse(P + body);
    }

    private static void check(Event e, Kind kind, String who, String item, int count, String amount) {
        // Events are compared with equals, so absent fields are given as empty strings and 0; only
        // the amount may be null.
        assertEquals(new Event(kind, who, item, count, amount == null ? null : new BigDecimal(amount)), e);
    }

    @Test
    void eachServerLineIsRecognised() {
        check(parse("Kaeufer hat dir 1.234,5$ gegeben."), Kind.MONEY_IN, "Kaeufer", "", 0, "1234.5");
        check(parse("Du hast Bob 20$ gegeben."), Kind.MONEY_OUT, "Bob", "", 0, "20");
        // The item text itself contains " von ", yet only Bob is split off as the counterpart.
        check(parse("Du hast 3 Buch von Alex von Bob zum Preis von 10$ gekauft."),
                Kind.SHOP_PURCHASE, "Bob", "Buch von Alex", 3, "10");
        check(parse("Bob hat 32 Diamond zum Preis von 902,5$ gekauft."), Kind.SHOP_SALE, "Bob", "Diamond", 32, "902.5");
        check(parse("Du hast 2 Schwert#7 an Bob zum Preis von 1.000$ verkauft."),
                Kind.SHOP_DELIVERY, "Bob", "Schwert#7", 2, "1000");
        check(parse("Bei deinem Verkauf wurde eine Steuer von 47,5$ erhoben."), Kind.SHOP_TAX, "", "", 0, "47.5");
        check(parse("Dieses Item ist ausverkauft."), Kind.SHOP_SOLD_OUT, "", "", 0, null);
        check(parse("Du hast nicht genügend Platz in deinem Inventar!"), Kind.INVENTORY_FULL, "", "", 0, null);
        check(parse("Dein Inventar ist voll!"), Kind.INVENTORY_FULL, "", "", 0, null);
        Event sword = parse("Du hast 2 Schwert#7 an Bob zum Preis von 1.000$ verkauft.");
        // The full "Schwert#7" stays the item; the part after "#" is the suffix.
        assertEquals("Schwert", sword.baseItemName());
        assertEquals("7", sword.itemSuffix());
    }

    @Test
    void malformedAmountsCountsAndTailsAreDropped() {
        // A dot followed by a single digit is not a thousands group, so the line is rejected.
        assertNull(parse("Bob hat dir 1.5$ gegeben."));
        assertNull(parse("Bob hat dir 01$ gegeben."));
        // A count beyond int range is dropped rather than overflowing.
        assertNull(parse("Bob hat 99999999999 Diamond zum Preis von 5$ gekauft."));
        assertNull(parse("Bob hat dir 5$ gegeben. Danke!"));
        assertNull(parse(""));
        assertNull(OpsuchtChatMessages.parse("Bob hat dir 5$ gegeben."));
    }

    @Test
    void onlyHarmlessLeadInIsAccepted() {
        String line = "Bob hat dir 5$ gegeben.";
        // Formatting codes, a bracketed clock time and a bar before the prefix are tolerated.
        check(OpsuchtChatMessages.parse("§8[12:34] §7│ " + P + line), Kind.MONEY_IN, "Bob", "", 0, "5");
        check(OpsuchtChatMessages.parse("§x" + P + line), Kind.MONEY_IN, "Bob", "", 0, "5");
        // Any other text before the prefix rejects the line: a bare bracketed number, a name in
        // angle brackets or a "Name:" lead-in.
        assertNull(OpsuchtChatMessages.parse("[12] " + P + line));
        assertNull(OpsuchtChatMessages.parse("<Mallory> " + P + line));
        assertNull(OpsuchtChatMessages.parse("Mallory: " + P + line));
    }
}
