/*
 * Checks how ItemDbEntry.fromJson turns one catalogue JSON object into an entry, and what that
 * entry then reports. The entry reports normalised material, custom model data, names, lore,
 * signature, rarities, enchantments, search matches, variable enchantments and the ItemPayload
 * from toPayload. When nbttag carries a name or lore, those win over the plain file fields.
 */
package com.telteria.opkontor.client.itemdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.telteria.opkontor.client.classes.ItemPayload;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** How one catalogue file becomes an entry. */
class ItemDbEntryTest {
    /**
     * Single quotes become double quotes so JSON can be written inline. A backslash-quote inside
     * nbttag turns into an escaped double quote, so it stays inside that string instead of closing
     * it.
     */
    static ItemDbEntry entry(String json) {
        return ItemDbEntry.fromJson(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
    }

    @Test
    void materialFormsAndCustomModelData() {
        // A full id, a bare id and a spaced, capitalised name all normalise to
        // minecraft:diamond_sword. An empty material falls back to minecraft:stone.
        for (String material : List.of("minecraft:diamond_sword", "diamond_sword", "Diamond Sword")) {
            assertEquals("minecraft:diamond_sword", entry("{'internalname':'a','material':'" + material + "'}").toPayload(1).itemId);
        }
        assertEquals("minecraft:stone", entry("{'internalname':'a','material':''}").toPayload(1).itemId);

        // The tag holds custom model data as a float list, and 1001.0f reads as 1001.
        String nbt = "'nbttag':'{components:{\\'minecraft:custom_model_data\\':{floats:[1001.0f]}}}'";
        assertEquals(1001, entry("{'internalname':'a'," + nbt + "}").cmd);
        assertEquals(7, entry("{'internalname':'a','cmd':7," + nbt + "}").cmd, "a positive cmd wins over the tag");
        // A cmd of 0 counts as absent, so the tag's 1001 is used. A bare integer component (5) is
        // read too, and a non-numeric cmd yields 0.
        assertEquals(1001, entry("{'internalname':'a','cmd':0," + nbt + "}").cmd);
        assertEquals(5, entry("{'internalname':'a','nbttag':'{components:{\\'minecraft:custom_model_data\\':5}}'}").cmd);
        assertEquals(0, entry("{'internalname':'a','cmd':'viel'}").cmd);
    }

    @Test
    void namesLoreRaritiesEnchantmentsFromTagOrFile() {
        // The tag's custom_name, lore and enchantments override the file's displayname and lore,
        // so 'Anders' and 'Nicht diese' never show up below. bold:1b becomes a bold first name
        // segment.
        ItemDbEntry tagged = entry("{'internalname':'klinge','displayname':'§6Anders','material':'diamond_sword','category':' waffen ',"
                + "'nbttag':'{components:{\\'minecraft:custom_name\\':{text:\\'Klinge\\',color:\\'gold\\',bold:1b},"
                + "\\'minecraft:enchantments\\':{levels:{\\'minecraft:sharpness\\':5,\\'minecraft:unbreaking\\':1}},"
                + "\\'minecraft:lore\\':[{text:\\'Alt\\',color:\\'gray\\'},\\'Schlicht\\',{text:\\'Signiert von Kontorist\\'}]}}',"
                + "'lore':['Nicht diese'],'alternative_raritys':[' Legendär ','Episch']}");
        assertEquals("Klinge", tagged.plainDisplayName());
        assertTrue(tagged.displayNameSegments().getFirst().bold);
        // A lore object with color gray becomes '§7Alt', and a plain string passes through
        // unchanged.
        assertEquals(List.of("§7Alt", "Schlicht", "Signiert von Kontorist"), tagged.displayLore());
        assertEquals("Signiert von Kontorist", tagged.signature());
        // sharpness 5 is rendered as 'Schärfe V', while unbreaking at level 1 gets no numeral.
        assertEquals(Set.of("Schärfe V", "Haltbarkeit"), tagged.baseEnchantments());
        assertEquals("Legendär", tagged.primaryRarity());
        assertTrue(tagged.enchanted());
        // matches ignores case across the primary rarity, lore and enchantment names. The first
        // alternative rarity, trimmed, is primary, and the second one, 'Episch', is not searched.
        assertTrue(tagged.matches("LEGENDÄR") && tagged.matches("kontorist") && tagged.matches("schärfe v"));
        assertFalse(tagged.matches("episch"));
        ItemPayload payload = tagged.toPayload(0);
        // toPayload(0) still yields a count of 1, and the category comes out trimmed and
        // upper-cased.
        assertEquals(1, payload.count);
        assertEquals("WAFFEN", payload.category);
        assertEquals("klinge", payload.itemDbKey);
        assertTrue(payload.itemDbItem);
        assertEquals(0xFFFFAA00, payload.displayNameColor);
        assertEquals(List.of("Schärfe V", "Haltbarkeit"), payload.enchantments);

        // With no nbttag the file fields are used: the & code is stripped from the name and lore
        // keeps its § codes. The signature is the text of the 'Signiert von' line without codes.
        ItemDbEntry plain = entry("{'internalname':'karte','displayname':'&bKarte','lore':['§7Erste','§8Signiert von A'],"
                + "'alternative_raritys':['Selten']}");
        assertEquals("Karte", plain.plainDisplayName());
        assertEquals(List.of("§7Erste", "§8Signiert von A"), plain.displayLore());
        assertEquals("Signiert von A", plain.signature());
        assertFalse(plain.enchanted());
        assertEquals("Karte", entry("{'internalname':'Karte'}").plainDisplayName());
        // Without lore, the payload still gets a rarity line.
        assertEquals(List.of("§7Seltenheit: §rSelten"), entry("{'internalname':'k','alternative_raritys':['Selten']}").toPayload(1).lore);
    }

    @Test
    void variableEnchantmentsBlock() {
        // Only lines after the 'Einmalig je einen dieser permanenten Boni:' header count. The
        // bullet line yields Plünderung II and III and allows unbreakable, and the lines without a
        // colon or with a non-numeric level add nothing. 'Effizienz: 5', after the blank line, is
        // not taken.
        ItemDbEntry entry = entry("{'internalname':'a','lore':['Text','§7Einmalig je einen dieser permanenten Boni:',"
                + "'• Plünderung: 2, 3 oder Unzerstörbar','ohne Doppelpunkt','Glück: viel','','Effizienz: 5']}");
        assertEquals(Set.of("Plünderung II", "Plünderung III"), entry.variableEnchantments());
        assertTrue(entry.unbreakableAllowed());
        // The same kind of line without the header gives no variable enchantments.
        assertEquals(Set.of(), entry("{'internalname':'a','lore':['Plünderung: 2']}").variableEnchantments());
    }
}
