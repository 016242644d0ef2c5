// Stand-in for Minecraft's enchantment, with a registry of the vanilla ids (OPKONTOR test host; not the real game).
package net.minecraft;

public final class class_1887 {
    static final class_2378<class_1887> REGISTRY = new class_2378<>(class_2960.method_60656("enchantment"), null);

    static {
        for (String id : ("aqua_affinity bane_of_arthropods binding_curse blast_protection breach channeling density"
                + " depth_strider efficiency feather_falling fire_aspect fire_protection flame fortune frost_walker impaling"
                + " infinity knockback looting loyalty luck_of_the_sea lunge lure mending multishot piercing power"
                + " projectile_protection protection punch quick_charge respiration riptide sharpness silk_touch smite"
                + " soul_speed sweeping_edge swift_sneak thorns unbreaking vanishing_curse wind_burst").split(" ")) {
            // Descriptions are literal English names built from the id, such as "Silk Touch".
            // Minecraft's are translatable text.
            REGISTRY.register(class_2960.method_60656(id), new class_1887(class_2561.method_43470(class_1792.prettify(id))));
        }
    }

    private final class_2561 description;

    private class_1887(class_2561 description) { this.description = description; }

    public class_2561 comp_2686() { return description; }
}
