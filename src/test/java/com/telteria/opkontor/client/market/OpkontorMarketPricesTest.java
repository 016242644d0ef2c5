/*
 * Starts a local BackendServer with a written price list, then checks the hint lines
 * OpkontorMarketPrices builds for an item id. A loading placeholder comes first, then buy and sell
 * lines for /markt and the shop. Prices arrive in the background, so the test polls until the
 * placeholder is gone.
 */
package com.telteria.opkontor.client.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** The reference-price hint lines from the backend stand-in's price list. */
class OpkontorMarketPricesTest {
    @Test
    void hintLines() throws Exception {
        Path dir = Files.createTempDirectory("opkontor-prices");
        BackendServer.Settings settings = new BackendServer.Settings();
        settings.port = 0;
        settings.data = dir;
        // The list mixes upper- and lower-case material keys and null prices; shopPrices supplies
        // the second line.
        settings.prices = Files.writeString(dir.resolve("prices.json"), ("{'prices':{'DIAMOND':{'buy':120.0,'sell':95.0},"
                + "'NETHERITE_SWORD':{'buy':5000,'sell':null},'oak_log':{'buy':null,'sell':1.5},'BREAD':{'buy':null,'sell':null}},"
                + "'shopPrices':{'DIAMOND':{'buy':150,'sell':80},'NETHERITE_SWORD':{'buy':9,'sell':null}}}").replace('\'', '"'));
        BackendServer backend = BackendServer.start(settings);
        System.setProperty("fabric.development", "true");
        System.setProperty("opkontor.apiBase", "http://127.0.0.1:" + backend.port());
        OpkontorMarketPrices prices = OpkontorMarketPrices.getInstance();

        // Right after getInstance both lines read 'Noch nicht geladen'.
        assertEquals(List.of("/markt: Noch nicht geladen", "/sw abc: Noch nicht geladen"), prices.hintLines("minecraft:diamond", 0));
        // Polls up to 100 times at 100 ms, about ten seconds, until the first line changes.
        for (int i = 0; i < 100 && prices.hintLines("minecraft:diamond", 0).getFirst().contains("Noch nicht"); i++) {
            Thread.sleep(100);
        }
        // Prices print without trailing zeros: 5000 with a dot as thousands separator, 1.5 with a
        // comma. A null side is left out, and both null gives 'Nicht handelbar'.
        assertEquals(List.of("/markt: Ankauf 120$ · Verkauf 95$", "/sw abc: Ankauf 150$ · Verkauf 80$"), prices.hintLines("minecraft:diamond", 0));
        assertEquals(List.of("/markt: Verkauf 1,5$"), prices.hintLines("oak_log", 0));
        assertEquals(List.of("/markt: Ankauf 5.000$"), prices.hintLines("minecraft:netherite_sword", 0), "no shop hint for weapons");
        assertEquals(List.of("/markt: Nicht handelbar"), prices.hintLines("minecraft:bread", 0));
        // A non-zero cmd or a namespace other than minecraft gives no lines.
        assertEquals(List.of(), prices.hintLines("minecraft:diamond", 1001), "custom items get no hint");
        assertEquals(List.of(), prices.hintLines("mymod:diamond", 0));
        // materialForItemId trims, drops the minecraft: prefix and upper-cases, and an id
        // containing a dot yields null.
        assertEquals("OAK_LOG", OpkontorMarketPrices.materialForItemId(" minecraft:oak_log"));
        assertNull(OpkontorMarketPrices.materialForItemId("minecraft:a.b"));
        backend.stop();
    }
}
