/*
 * Pure checks on four item helpers using plain strings and lists, with no game state.
 * ItemCategories.of maps an item id, display name and flags, plus a custom flag and lore in its
 * longer form, to a category code. ItemRestrictions.of scans lore for usage counts and a repair
 * lock. PseudoEnchantments separates enchantment-like lore lines from the description, and
 * EnchantmentNames turns ids and levels into display names.
 */
package com.telteria.opkontor.client.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Categories, lore restrictions, display-only enchantments and enchantment names. */
class ItemRulesTest {
    @Test
    void categories() {
        assertEquals("WAFFEN", ItemCategories.of("minecraft:diamond_sword", "x", false));
        assertEquals("WERKZEUGE", ItemCategories.of("minecraft:diamond_pickaxe", "x", false));
        assertEquals("RUESTUNG", ItemCategories.of("minecraft:elytra", "x", false));
        assertEquals("RESSOURCEN", ItemCategories.of("minecraft:diamond", "x", false));
        // Redstone stays a resource despite the true flag that puts oak planks into BLOECKE.
        assertEquals("RESSOURCEN", ItemCategories.of("minecraft:redstone", "x", true));
        assertEquals("BLOECKE", ItemCategories.of("minecraft:oak_planks", "x", true));
        assertEquals("SONSTIGES", ItemCategories.of("minecraft:name_tag", "x", false));
        assertEquals("SONSTIGES", ItemCategories.of("minecraft:bowl", "x", false));
        // A spawner counts as SPAWNER only when the name reads as one, so "Spawner-Finder" falls
        // back to SONSTIGES.
        assertEquals("SPAWNER", ItemCategories.of("minecraft:spawner", "Zombie-Spawner", true));
        assertEquals("SONSTIGES", ItemCategories.of("minecraft:spawner", "Spawner-Finder", true));
        assertTrue(ItemCategories.isSpawnerOrSpawnEgg("minecraft:cow_spawn_egg", "Kuh"));
        // Custom items: the lore names the type; a carrier material needs armour signs.
        assertEquals("SAMMELKARTEN", ItemCategories.of("minecraft:paper", "Karte", false, true, "Sammle diese Sammelkarte"));
        assertEquals("SKINS", ItemCategories.of("minecraft:paper", "Skin", false, true, "Nur einmal verwendbar"));
        assertEquals("FAHRZEUGE", ItemCategories.of("minecraft:paper", "Auto", false, true, "OP Cars"));
        // With the custom flag, a horse-armour carrier is armour only when the name or lore shows
        // it (a helmet name or a thorns line) and is UNSORTIERT otherwise; without the flag, the
        // id alone makes it armour.
        assertEquals("RUESTUNG", ItemCategories.of("minecraft:iron_horse_armor", "Drachenhelm", false, true, ""));
        assertEquals("RUESTUNG", ItemCategories.of("minecraft:iron_horse_armor", "Ding", false, true, "Dornen III"));
        assertEquals("UNSORTIERT", ItemCategories.of("minecraft:iron_horse_armor", "Ding", false, true, ""));
        assertEquals("RUESTUNG", ItemCategories.of("minecraft:iron_horse_armor", "Ding", false, false, ""));
    }

    @Test
    void restrictionsFromLore() {
        // Formatting codes are stripped and "1.500" reads as 1500; the first usage line wins over
        // the later "9 / 9", which would count as used up.
        ItemRestrictions.Notes notes = ItemRestrictions.of(List.of("§7Haltbarkeit: 1.500 / 20.000", "§cReparatursperre", "Haltbarkeit: 9 / 9"));
        assertTrue(notes.repairBlocked() && notes.limitedUses() && !notes.usedUp());
        assertEquals(1500, notes.usesSpent());
        assertEquals(20000, notes.usesMax());
        // "0 / 0" is passed over, so "20 / 20" decides and the item is used up.
        assertTrue(ItemRestrictions.of(List.of("Haltbarkeit: 0 / 0", "Haltbarkeit: 20 / 20")).usedUp(), "zero maximum skipped");
        // Near misses, an enchantment level or a count missing its maximum, return the shared NONE
        // instance, as null lore does.
        assertSame(ItemRestrictions.NONE, ItemRestrictions.of(List.of("Haltbarkeit III", "Haltbarkeit: 3 /")));
        assertSame(ItemRestrictions.NONE, ItemRestrictions.of(null));
    }

    @Test
    void pseudoEnchantmentsSplitFromLore() {
        // merge starts from the real enchantments and adds enchantment-like lore lines. It
        // compares case-insensitively and without formatting codes, so "schärfe v" and the second
        // "Seelenraub II" are not added again.
        PseudoEnchantments.Display display = PseudoEnchantments.merge(List.of("Schärfe V"),
                List.of("§9Seelenraub II", "schärfe v", "§7", "Beschreibung", "Seelenraub II"));
        assertEquals(List.of("Schärfe V", "Seelenraub II"), display.enchantments());
        assertEquals(List.of("Beschreibung"), display.lore());
        // loreIndices maps the kept lore back to its input position: Beschreibung was at index 3,
        // after the block and its blank separator.
        assertEquals(List.of(3), display.loreIndices());
        // One unfit line keeps the whole lore as it is.
        for (String unfit : List.of("Seltenheit: Episch", "§oKursiv", "----", "vier Wörter sind zu viel", "» Markiert")) {
            PseudoEnchantments.Split split = PseudoEnchantments.fromLore(List.of("Glanz", unfit, "", "Text"));
            assertEquals(List.of(), split.enchantments(), unfit);
            assertEquals(4, split.lore().size());
        }
        // The block needs at least one line and must end at a blank line; with no separator, or
        // with the separator first, the boundary is -1.
        assertEquals(-1, PseudoEnchantments.loreBoundary(List.of("Glanz", "Text")), "no blank line, no block");
        assertEquals(-1, PseudoEnchantments.loreBoundary(List.of("", "Glanz")));
        // Null enchantments are treated as none.
        assertEquals(List.of("Beschreibung"), PseudoEnchantments.merge(null, List.of("Beschreibung")).lore());
    }

    @Test
    void enchantmentNames() {
        // Known ids get German names, with or without namespace; levels up to 10 become Roman
        // numerals, 1 drops the numeral, and 11 stays Arabic.
        assertEquals("Schärfe V", EnchantmentNames.format("minecraft:sharpness", 5));
        assertEquals("Reparatur", EnchantmentNames.format("mending", 1));
        assertEquals("Dornen 11", EnchantmentNames.format("minecraft:thorns", 11));
        // Unknown ids are title-cased from the path, with underscores turned into spaces.
        assertEquals("Frost Step II", EnchantmentNames.format("mymod:frost_step", 2));
        // A blank id, or a path made only of underscores, gives an empty string.
        assertEquals("", EnchantmentNames.format(" ", 2));
        assertEquals("", EnchantmentNames.format("mymod:__", 2));
        // withLevel trims the name, leaves it bare at level 0, and turns null into an empty
        // string.
        assertEquals("Glanz X", EnchantmentNames.withLevel(" Glanz ", 10));
        assertEquals("Glanz", EnchantmentNames.withLevel("Glanz", 0));
        assertEquals("", EnchantmentNames.withLevel(null, 3));
    }
}
