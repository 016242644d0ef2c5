/*
 * Maps an item id, display name, block flag and lore hint text to a German category key through an
 * ordered series of substring tests, where the first match wins. Custom items are first checked
 * for collection markers in the lore. Horse-armour carriers are then checked for armour hints and
 * otherwise return UNSORTIERT. Everything else falls through to id rules for weapons, armour,
 * tools, potions, books, resources and food, then BLOECKE or SONSTIGES.
 */
package com.telteria.opkontor.client.item;

import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ItemCategories {

    public static final String SPAWNER = "SPAWNER";
    public static final String OTHER = "SONSTIGES";
    public static final String UNSORTED = "UNSORTIERT";

    private ItemCategories() { }

    /**
     * Treats the item as not custom and passes no hints, so only the spawner and id rules apply.
     */
    public static String of(String itemId, String displayName, boolean blockItem) {
        return of(itemId, displayName, blockItem, false, "");
    }

    /** Vollständige Erkennung inkl. Sammelkarten/Skins/Fahrzeuge aus Lore-Hinweisen. */
    public static String of(String itemId, String displayName, boolean blockItem,
                            boolean customItem, String loreHints) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);

        // Custom-Items tragen ihren Typ in der Lore; ein Trägermaterial ohne
        // Rüstungsmerkmale fällt auf UNSORTIERT.
        if (customItem) {
            String typed = collectionCategory(loreHints);
            if (typed != null) return typed;
            if (isCarrierMaterial(id)) {
                return looksLikeArmor(displayName, loreHints) ? "RUESTUNG" : UNSORTED;
            }
        }

        // A spawner or spawn egg id gives SPAWNER, unless the name contains "finder", which gives
        // SONSTIGES.
        if (isSpawnerMaterial(id)) return looksLikeSpawnerTool(displayName) ? OTHER : SPAWNER;

        // Order matters. "minecraft:diamond_sword" contains "diamond" but gives WAFFEN because
        // this test runs first. endsWith("bow") matches "minecraft:bow" but not "minecraft:bowl".
        if (id.contains("sword") || id.endsWith("bow") || id.contains("crossbow")
                || id.contains("trident") || id.contains("mace") || id.contains("spear")) {
            return "WAFFEN";
        }
        if (id.contains("helmet") || id.contains("chestplate") || id.contains("leggings")
                || id.contains("boots") || id.contains("shield") || id.contains("elytra")
                || id.contains("horse_armor") || id.contains("nautilus_armor")
                || id.contains("wolf_armor")) {
            return "RUESTUNG";
        }
        // "minecraft:diamond_pickaxe" ends up here as WERKZEUGE rather than RESSOURCEN, because
        // the resource test comes later.
        if (id.contains("pickaxe") || id.contains("axe") || id.contains("shovel")
                || id.contains("hoe") || id.contains("fishing_rod") || id.contains("shears")
                || id.contains("brush")) {
            return "WERKZEUGE";
        }
        if (id.contains("potion") || id.contains("elixir")) return "TRAENKE";
        if (id.contains("book") || id.contains("map") || id.contains("paper")) return "BUECHER";
        // The RESOURCE_IDS lookup uses the part after the colon, so "minecraft:flint" is looked up
        // as "flint".
        if (id.contains("ingot") || id.contains("nugget") || id.contains("diamond")
                || id.contains("emerald") || id.contains("lapis") || id.contains("quartz")
                || id.contains("ore") || id.contains("raw_") || id.contains("coal")
                || id.contains("shard") || id.contains("dust") || RESOURCE_IDS.contains(path(id))) {
            return "RESSOURCEN";
        }
        if (id.contains("apple") || id.contains("bread") || id.contains("beef")
                || id.contains("pork") || id.contains("chicken") || id.contains("mutton")
                || id.contains("cookie") || id.contains("cake") || id.contains("stew")
                || id.contains("carrot") || id.contains("potato")) {
            return "NAHRUNG";
        }
        // The block flag is checked only after all id rules, so "minecraft:diamond_block" gives
        // RESSOURCEN.
        if (blockItem) return "BLOECKE";
        return OTHER;
    }

    /**
     * Checks collection cards, then skins, then vehicles on the lowercased hints. It returns null
     * when none match, which lets the caller continue with its other rules.
     */
    private static String collectionCategory(String loreHints) {
        String l = loreHints == null ? "" : loreHints.toLowerCase(Locale.ROOT);
        if (l.contains("sammle diese sammelkarte") || l.contains("/album")) return "SAMMELKARTEN";
        if (l.contains("nur einmal verwendbar")) return "SKINS";
        if (l.contains("op cars") || l.contains("luxury island import")) return "FAHRZEUGE";
        return null;
    }

    /**
     * Material, das als Träger für Custom-Items dient.
     */
    public static boolean isCarrierMaterial(String itemId) {
        // Only ids containing "horse_armor" count as carriers.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        return id.contains("horse_armor");
    }

    /**
     * Rüstungs-Erkennung über Lore-Merkmale oder den Anzeigenamen.
     */
    private static boolean looksLikeArmor(String displayName, String loreHints) {
        // Markers are searched anywhere in the combined hints, which include enchantment lines as
        // well as lore. The name stems are tried only when no marker matches.
        String lore = loreHints == null ? "" : loreHints.toLowerCase(Locale.ROOT);
        for (String marker : ARMOR_MARKERS) {
            if (lore.contains(marker)) return true;
        }
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        return name.contains("helm") || name.contains("krone") || name.contains("maske")
                || name.contains("rüstung") || name.contains("ruestung") || name.contains("haube");
    }

    private static final Set<String> ARMOR_MARKERS = Set.of(
            "schutz", "feuerschutz", "schussschutz", "explosionsschutz", "dornen",
            "huschen", "federfall", "atmung", "wasseraffinität", "tiefenläufer");

    private static String path(String id) {
        // An id without a colon is returned whole.
        int idx = id.indexOf(':');
        return idx < 0 ? id : id.substring(idx + 1);
    }

    /**
     * Same test as the spawner branch in of(): a spawner or spawn egg id whose name does not
     * contain "finder".
     */
    public static boolean isSpawnerOrSpawnEgg(String itemId, String displayName) {
        return isSpawnerMaterial(itemId) && !looksLikeSpawnerTool(displayName);
    }

    /**
     * Spawner-Block oder Spawn-Ei anhand der Item-ID.
     */
    public static boolean isSpawnerMaterial(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        return id.contains("spawner") || id.contains("spawn_egg");
    }

    private static boolean looksLikeSpawnerTool(String displayName) {
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        return name.contains("finder");
    }

    private static final Set<String> RESOURCE_IDS = Set.of(
            "redstone", "redstone_block", "netherite_scrap", "ancient_debris",
            "prismarine_crystals", "blaze_rod", "breeze_rod", "nether_star", "clay_ball",
            "flint", "honeycomb", "slime_ball", "resin_clump", "resin_brick", "turtle_scute",
            "armadillo_scute", "iron_block", "gold_block", "copper_block", "netherite_block");
}
