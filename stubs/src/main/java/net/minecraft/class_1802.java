// Stand-in for Minecraft's item constants: a small table of vanilla items (OPKONTOR test host; not the real game).
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792(64);
    static final class_2378<class_1792> REGISTRY = new class_2378<>(class_2960.method_60656("item"), field_8162);

    /** id[:b for block item][:max stack size, default 64] */
    private static final String TABLE = "air stone:b cobblestone:b dirt:b grass_block:b oak_log:b oak_planks:b bricks:b glass:b"
            + " chest:b comparator:b player_head:b carved_pumpkin:b spawner:b redstone:b diamond_block:b diamond emerald"
            + " iron_ingot gold_ingot netherite_ingot netherite_scrap coal paper book enchanted_book:1 written_book:16 map"
            + " bread golden_apple enchanted_golden_apple ender_pearl:16 egg:16 snowball:16 nether_star name_tag"
            + " experience_bottle totem_of_undying:1 potion:1 splash_potion:1 bow:1 crossbow:1 trident:1 mace:1 shield:1"
            + " elytra:1 fishing_rod:1 shears:1 iron_sword:1 diamond_sword:1 netherite_sword:1 diamond_pickaxe:1"
            + " netherite_pickaxe:1 diamond_axe:1 netherite_axe:1 diamond_shovel:1 diamond_hoe:1 diamond_helmet:1"
            + " diamond_chestplate:1 diamond_leggings:1 diamond_boots:1 netherite_helmet:1 netherite_chestplate:1"
            + " netherite_leggings:1 netherite_boots:1 leather_horse_armor:1 iron_horse_armor:1 golden_horse_armor:1"
            + " diamond_horse_armor:1";

    static {
        // Only the items in TABLE exist here. Any other id, though a vanilla item in Minecraft,
        // resolves to air through the registry fallback.
        for (String entry : TABLE.split(" ")) {
            String[] p = entry.split(":");
            int max = p.length > 1 && !p[1].equals("b") ? Integer.parseInt(p[1]) : 64;
            class_1792 item = p[0].equals("air") ? field_8162 : p.length > 1 && p[1].equals("b") ? new class_1747(max) : new class_1792(max);
            REGISTRY.register(class_2960.method_60656(p[0]), item);
        }
    }

    public static final class_1792 field_8857 = REGISTRY.method_63535(class_2960.method_60656("comparator"));

    private class_1802() { }
}
