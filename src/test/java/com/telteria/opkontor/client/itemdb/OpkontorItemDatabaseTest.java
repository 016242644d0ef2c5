/*
 * Serves a temporary items directory through a local BackendServer and checks OpkontorItemDatabase
 * end to end. It covers synchronisation, which files are rejected, ordering and status text, and
 * lookup by key, name, material and custom model data. It also covers the signature and lore
 * checks and the originality verdicts with their reasons. The database is one shared instance
 * loaded once in load(), so every test reads the same four entries.
 */
package com.telteria.opkontor.client.itemdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.ItemPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** The catalogue as the backend stand-in serves it: download, bad files, lookups and originality verdicts. */
class OpkontorItemDatabaseTest {
    /**
     * Shared by all tests and filled once by load().
     */
    static OpkontorItemDatabase db;

    @BeforeAll
    static void load() throws Exception {
        Path dir = Files.createTempDirectory("opkontor-itemdb");
        Path items = Files.createDirectories(dir.resolve("items"));
        // Four well-formed files plus four the database drops: displayname as an object, a lore
        // line as an object, a top-level array, and a file without internalname.
        String[][] files = {
            {"drachenklinge", "{'internalname':'drachenklinge','displayname':'Drachenklinge','material':'minecraft:diamond_sword',"
                + "'nbttag':'{components:{\\'minecraft:custom_model_data\\':{floats:[1001.0f]},\\'minecraft:enchantments\\':"
                + "{levels:{\\'minecraft:sharpness\\':5,\\'minecraft:unbreaking\\':3}}}}','alternative_raritys':['Legendär'],"
                + "'lore':['§7Eine Klinge','Einmalig je einen dieser permanenten Boni:','Plünderung: 3','','§8Signiert von Kontorist']}"},
            {"drachenzahn", "{'internalname':'drachenzahn','displayname':'Drachenzahn','material':'diamond_sword','cmd':1001,"
                + "'lore':['Signiert von Zahnwerk']}"},
            {"karte", "{'internalname':'karte','displayname':'Kartenrolle','material':'Paper','lore':['Signiert von Kartograf']}"},
            {"bretter", "{'internalname':'bretter','displayname':'Eichenholzbretter','material':'oak_planks'}"},
            {"kaputt1", "{'internalname':'x','displayname':{'text':'x'}}"},
            {"kaputt2", "{'internalname':'y','lore':[{'text':'y'}]}"},
            {"kaputt3", "[1,2]"},
            {"leer", "{'material':'stone'}"},
        };
        for (String[] file : files) {
            Files.writeString(items.resolve(file[0] + ".json"), file[1].replace('\'', '"'));
        }
        BackendServer.Settings settings = new BackendServer.Settings();
        // Port 0 lets the server pick a free port, which backend.port() reports.
        settings.port = 0;
        settings.data = dir.resolve("backend");
        settings.items = items;
        BackendServer backend = BackendServer.start(settings);
        // All three properties are set before getInstance() and the first synchronisation.
        System.setProperty("fabric.development", "true");
        System.setProperty("fabric.gameDir", dir.resolve("game").toString());
        System.setProperty("opkontor.apiBase", "http://127.0.0.1:" + backend.port());
        db = OpkontorItemDatabase.getInstance();
        // Waits up to 20 seconds for the forced download, so every test starts with a loaded
        // catalogue.
        db.synchronizeAsync(true).get(20, TimeUnit.SECONDS);
    }

    @Test
    void downloadKeepsGoodFilesSortedByName() throws Exception {
        // Only the four good files remain, ordered by plain display name.
        assertEquals(List.of("Drachenklinge", "Drachenzahn", "Eichenholzbretter", "Kartenrolle"),
                db.entries().stream().map(ItemDbEntry::plainDisplayName).toList());
        assertEquals("Item-Datenbank aktualisiert: 4 Items.", db.status());
        // The download leaves a non-blank commit.sha beside the items directory.
        assertFalse(Files.readString(db.itemsDir().resolveSibling("commit.sha")).isBlank());
        // A second forced sync with nothing new reports 'aktuell' instead of 'aktualisiert'.
        db.synchronizeAsync(true).get(20, TimeUnit.SECONDS);
        assertEquals("Item-Datenbank aktuell: 4 Items.", db.status());
        // Search trims the query and ignores case. 'kartograf' hits karte through its signature
        // lore line.
        assertEquals(List.of("drachenklinge"), db.search(" LEGENDÄR").stream().map(e -> e.internalname).toList());
        assertEquals(List.of("karte"), db.search("kartograf").stream().map(e -> e.internalname).toList());
    }

    @Test
    void lookupByKeyNameMaterialAndCmd() {
        // Names match ignoring case and surrounding space. An entry with cmd 1001 needs that cmd,
        // so cmd 0 gives the empty string. bretter has no cmd and accepts 77, but not a different
        // material.
        assertEquals("drachenklinge", db.resolveItemDbKey("Drachenklinge", "minecraft:diamond_sword", 1001));
        assertEquals("drachenzahn", db.resolveItemDbKey(" drachenZAHN ", null, 1001));
        assertEquals("", db.resolveItemDbKey("Drachenklinge", "minecraft:diamond_sword", 0), "cmd entries need the cmd");
        assertEquals("bretter", db.resolveItemDbKey("Eichenholzbretter", "minecraft:oak_planks", 77));
        assertEquals("", db.resolveItemDbKey("Eichenholzbretter", "minecraft:stone", 0));
        assertSame(db.findByKey("bretter"), db.findForItem("bretter", "Eichenholzbretter", "", 0));
        // The entry whose name matches wins: key drachenklinge with name Drachenzahn returns
        // drachenzahn. A name fitting no entry gives null even with a valid key.
        assertSame(db.findByKey("drachenzahn"), db.findForItem("drachenklinge", "Drachenzahn", "minecraft:diamond_sword", 1001));
        assertNull(db.findForItem("bretter", "Anders", "minecraft:oak_planks", 0));
        // 1001 comes from both dragon entries, one through its tag and one through its cmd field;
        // 0 and 5 are unknown.
        assertTrue(db.knowsCustomModelData(1001) && !db.knowsCustomModelData(0) && !db.knowsCustomModelData(5));
        assertTrue(db.knowsSignature("signiert von KONTORIST") && !db.knowsSignature(""));
        // Trailing space in a lore line is tolerated. Null lore fails when the entry has lore and
        // passes when it has none, and an unknown key fails.
        assertTrue(db.carriesCatalogLore("drachenklinge", List.of("§7Eine Klinge ")));
        assertFalse(db.carriesCatalogLore("drachenklinge", List.of("Andere Zeile")));
        assertFalse(db.carriesCatalogLore("drachenklinge", null));
        assertTrue(db.carriesCatalogLore("bretter", null), "no catalogue lore, nothing to check");
        assertFalse(db.carriesCatalogLore("nix", List.of()));
    }

    @Test
    void originalityReasons() {
        // Each case starts from a payload built from the catalogue entry and changes one thing.
        assertEquals(OriginalityVerdict.Status.ORIGINAL, db.checkOriginality(klinge()).status());
        ItemPayload item = klinge();
        item.itemId = "minecraft:iron_sword";
        assertEquals("anderes Grundmaterial", db.checkOriginality(item).reason());
        item = klinge();
        item.displayName = "Geklaute Drachenklinge";
        assertEquals("umbenannt", db.checkOriginality(item).reason());
        item = klinge();
        // removeLast drops the signature, the last lore line of drachenklinge.
        item.lore.removeLast();
        assertEquals("Signatur entfernt", db.checkOriginality(item).reason());
        item.lore.add("Signiert von Betrueger");
        assertEquals("umsigniert", db.checkOriginality(item).reason());
        item = klinge();
        // Drops the last of the two enchantments taken from the tag.
        item.enchantments.removeLast();
        assertEquals("Verzauberung fehlt oder wurde geändert", db.checkOriginality(item).reason());
        item = klinge();
        // Plünderung III is accepted because the entry's lore lists 'Plünderung: 3' under the
        // variable-bonus header; Dornen III is not listed.
        item.enchantments.add("Plünderung III");
        assertTrue(db.checkOriginality(item).isOriginal(), "variable enchantment allowed");
        item.enchantments.add("Dornen III");
        assertEquals("zusätzliche Verzauberung", db.checkOriginality(item).reason());
        // Two entries share the cmd: the reason comes from the one matched deepest.
        item = klinge();
        // With cmd 1001 kept and the name Drachenzahn, the item is checked against drachenzahn.
        // That entry's signature line is missing, so the verdict is not 'umbenannt'.
        item.displayName = "Drachenzahn";
        item.lore.clear();
        item.enchantments.clear();
        assertEquals("Signatur entfernt", db.checkOriginality(item).reason());

        // karte has no cmd; it is found through its signature, compared without case or colour
        // codes.
        ItemPayload karte = payload("minecraft:paper", "Kartenrolle", 0, "§8Signiert von KARTOGRAF");
        assertTrue(db.checkOriginality(karte).isOriginal(), "found by signature");
        karte.displayName = "Rolle";
        assertEquals("umbenannt", db.checkOriginality(karte).reason());
        // An item matching nothing gets the shared UNKNOWN instance. Paper with cmd 5 and no
        // signature line is not matched either.
        assertSame(OriginalityVerdict.UNKNOWN, db.checkOriginality(payload("minecraft:diamond", "Diamond", 0)));
        assertSame(OriginalityVerdict.UNKNOWN, db.checkOriginality(payload("minecraft:paper", "Kartenrolle", 5)));
    }

    static ItemPayload klinge() {
        return db.findByKey("drachenklinge").toPayload(1);
    }

    static ItemPayload payload(String itemId, String name, int cmd, String... lore) {
        ItemPayload item = new ItemPayload();
        item.itemId = itemId;
        item.displayName = name;
        item.customModelData = cmd;
        // Copied into an ArrayList so the checks can add and remove lines.
        item.lore = new ArrayList<>(List.of(lore));
        return item;
    }
}
