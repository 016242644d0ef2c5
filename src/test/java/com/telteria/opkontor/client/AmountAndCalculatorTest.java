/*
 * Walks the amount unit toggle and the price calculator. It switches units, enters an amount and
 * opens the calculator, where a non-numeric unit price is refused and 10 is accepted and carried
 * into the price limit. It then checks the errors for a zero and an oversized amount and toggles
 * the unit back.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J7: the amount unit button and the "Rechner" that fills the price limit with unit price × pieces. */
class AmountAndCalculatorTest {
    @Test
    void unitsAndPriceCalculator() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        world.play("key K");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Stück ⇄");
        world.expectScreen("Stack ⇄", 5);
        world.play("click Stack ⇄", "click 200 425", "key BACKSPACE", "type 2", "click Rechner", "type x", "key ENTER");
        world.expectScreen("Bitte einen gültigen positiven Stückpreis eingeben.", 5);
        world.play("key BACKSPACE", "type 10");
        // Worked example: 2 DK count as 6912 pieces here, and 6912 × 10 gives 69.120, with a dot
        // as the thousands separator.
        String calculator = world.expectScreen("Gesamt: 69.120", 5);
        assertTrue(calculator.contains("Menge: 2 DK (6912 Stück)"), calculator);
        world.play("key ENTER");
        String screen = world.expectScreen("Preislimit für 6912 Stück übernommen: 69.120", 5);
        // The price limit field at that position holds the same total without a separator.
        assertTrue(screen.contains("[375,425] 69120"), screen);

        world.play("click 200 425", "key BACKSPACE", "key BACKSPACE", "type 0", "click Rechner", "key ENTER");
        world.expectScreen("Die Menge muss größer als 0 sein.", 5);
        world.play("key ESCAPE", "click 200 425", "key BACKSPACE", "type 1000000", "click Rechner", "key ENTER");
        world.expectScreen("Die Menge ist zu groß.", 5);
        world.play("key ESCAPE", "click DK ⇄");
        world.expectScreen("Stück ⇄", 5);
    }
}
