package com.telteria.opkontor.client.item;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * German display names for vanilla enchantments, keyed by their registry id.
 *
 * <p>Unknown ids fall back to prettified path segments
 * ({@code minecraft:my_custom_ench} to &quot;My Custom Ench&quot;), and blank ids render as empty so
 * callers can fall back to their own label.
 */
@Environment(EnvType.CLIENT)
public final class EnchantmentNames {
    private EnchantmentNames() {
    }

    /** Vanilla ids and their display names. */
    private static final Map<String, String> GERMAN = Map.ofEntries(
            Map.entry("minecraft:aqua_affinity", "Wasseraffinität"),
            Map.entry("minecraft:bane_of_arthropods", "Nemesis der Gliederfüßer"),
            Map.entry("minecraft:binding_curse", "Fluch der Bindung"),
            Map.entry("minecraft:blast_protection", "Explosionsschutz"),
            Map.entry("minecraft:breach", "Durchbruch"),
            Map.entry("minecraft:channeling", "Entladung"),
            Map.entry("minecraft:density", "Dichte"),
            Map.entry("minecraft:depth_strider", "Wasserläufer"),
            Map.entry("minecraft:efficiency", "Effizienz"),
            Map.entry("minecraft:feather_falling", "Federfall"),
            Map.entry("minecraft:fire_aspect", "Verbrennung"),
            Map.entry("minecraft:fire_protection", "Feuerschutz"),
            Map.entry("minecraft:flame", "Flamme"),
            Map.entry("minecraft:fortune", "Glück"),
            Map.entry("minecraft:frost_walker", "Eisläufer"),
            Map.entry("minecraft:impaling", "Harpune"),
            Map.entry("minecraft:infinity", "Unendlichkeit"),
            Map.entry("minecraft:knockback", "Rückstoß"),
            Map.entry("minecraft:looting", "Plünderung"),
            Map.entry("minecraft:loyalty", "Treue"),
            Map.entry("minecraft:luck_of_the_sea", "Glück des Meeres"),
            Map.entry("minecraft:lunge", "Ausfallschritt"),
            Map.entry("minecraft:lure", "Köder"),
            Map.entry("minecraft:mending", "Reparatur"),
            Map.entry("minecraft:multishot", "Mehrfachschuss"),
            Map.entry("minecraft:piercing", "Durchschuss"),
            Map.entry("minecraft:power", "Stärke"),
            Map.entry("minecraft:projectile_protection", "Schussschutz"),
            Map.entry("minecraft:protection", "Schutz"),
            Map.entry("minecraft:punch", "Schlag"),
            Map.entry("minecraft:quick_charge", "Schnellladen"),
            Map.entry("minecraft:respiration", "Atmung"),
            Map.entry("minecraft:riptide", "Sog"),
            Map.entry("minecraft:sharpness", "Schärfe"),
            Map.entry("minecraft:silk_touch", "Behutsamkeit"),
            Map.entry("minecraft:smite", "Bann"),
            Map.entry("minecraft:soul_speed", "Seelenläufer"),
            Map.entry("minecraft:sweeping", "Schwungkraft"),
            Map.entry("minecraft:sweeping_edge", "Schwungkraft"),
            Map.entry("minecraft:swift_sneak", "Huschen"),
            Map.entry("minecraft:thorns", "Dornen"),
            Map.entry("minecraft:unbreaking", "Haltbarkeit"),
            Map.entry("minecraft:vanishing_curse", "Fluch des Verschwindens"),
            Map.entry("minecraft:wind_burst", "Windstoß")
    );

    /**
     * German `Name II` display label for an enchantment id and level (level 1 prints no suffix, the
     * way vanilla tooltips do).
     */
    public static String format(String enchantmentId, int level) {
        if (enchantmentId == null || enchantmentId.isBlank()) {
            return "";
        }
        // The lookup uses the canonical id, but the fallback is prettified from the raw id. A path
        // holding only underscores or spaces prettifies to empty and is then treated like a blank
        // id.
        String name = GERMAN.getOrDefault(normalize(enchantmentId), prettify(enchantmentId));
        if (name.isEmpty()) {
            return "";
        }
        // Levels of 1 and below, including 0 and negatives, print the bare name.
        return level > 1 ? name + " " + romanNumeral(level) : name;
    }

    /**
     * Appends the level to an already known display name using the {@link #format} rules (level 1 or
     * lower keeps the bare name, higher levels print a roman suffix).
     */
    public static String withLevel(String name, int level) {
        // Null or blank names give an empty result, so callers can fall back to their own label.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return level > 1 ? trimmed + " " + romanNumeral(level) : trimmed;
    }

    /** Canonical `namespace:path` form so bare paths and full ids share one table key. */
    private static String normalize(String enchantmentId) {
        // A bare path such as "sharpness" parses with the minecraft namespace and hits the table.
        // An id that does not parse is kept as is and so falls through to prettify.
        class_2960 id = class_2960.method_12829(enchantmentId);
        return id == null ? enchantmentId : id.toString();
    }

    /**
     * Path segments of an unknown id with underscores as word separators and each word capitalized
     * ({@code minecraft:frost_step} becomes &quot;Frost Step&quot;).
     */
    private static String prettify(String enchantmentId) {
        class_2960 id = class_2960.method_12829(enchantmentId);
        String path = id == null ? enchantmentId : id.method_12832();
        StringBuilder result = new StringBuilder();
        // Trimming before the split means leading separators give no empty first word. An empty
        // path still yields one empty token, which is skipped below. Characters other than
        // underscore and whitespace, such as '/', do not split words.
        for (String word : path.replace('_', ' ').trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            // Only the first letter is raised and the rest is lowered, so "DEEP_sea" becomes "Deep
            // Sea".
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return result.toString();
    }

    private static String romanNumeral(int value) {
        // Only 1 to 10 get numerals; 11 prints as "Name 11".
        if (value < 1 || value > 10) {
            return Integer.toString(value);
        }
        String[] numerals = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return numerals[value - 1];
    }
}
