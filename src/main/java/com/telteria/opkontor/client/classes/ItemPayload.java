/*
 * Describes an item: id, display name with a default color and per-segment formatting, model data,
 * rarity, category, count, lore and enchantment lists, several flags and stack size.
 */
package com.telteria.opkontor.client.classes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ItemPayload {
    public String itemId;
    public String displayName;
    /**
     * All 32 bits set, which as a Java int equals -1.
     */
    public int displayNameColor = 0xFFFFFFFF;
    /**
     * Empty by default; each FormattedSegment carries its text, an int color and five style flags.
     */
    public List<FormattedSegment> displayNameSegments = new ArrayList<>();
    public int customModelData;
    public String rarity;
    public String category;
    public int count;
    public List<String> lore = new ArrayList<>();
    public List<String> enchantments = new ArrayList<>();
    public boolean enchanted;
    public boolean blockItem;
    public boolean itemDbItem;
    public int maxStackSize;
    /**
     * Defaults to an empty string rather than null, unlike itemId and rarity.
     */
    public String itemDbKey = "";

    @Environment(EnvType.CLIENT)
    public static class FormattedSegment {
        public String text;
        public int color;
        public boolean bold;
        public boolean italic;
        public boolean underlined;
        public boolean strikethrough;
        public boolean obfuscated;
    }
}
