/*
 * Builds real item stacks with an optional name, custom model data and lore, and checks what
 * fromStack records in an ItemPayload. It also checks how payloads are compared. A stack matches a
 * payload on item id and model data, and additionally on the name once the payload has an
 * itemDbKey. describeDeviation gives one short reason or null, with enchantment differences ranked
 * above signature ones. describeUsageDeviation speaks only when the received item has more uses
 * spent.
 */
package com.telteria.opkontor.client.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.ItemPayload;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

/** The payload captured from a stack, and the comparisons of payloads with stacks and each other. */
class ItemCaptureTest {
    /**
     * Each component is set only when given, so a null name, a cmd of 0 or no lore leaves the
     * stack's defaults. Every lore line gets a colour, and that colour shows up as the
     * formatting-code prefix on captured lore.
     */
    static class_1799 stack(String id, String name, float cmd, String... lore) {
        class_1799 s = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)));
        if (name != null) s.method_57379(class_9334.field_49631, class_2561.method_43470(name).method_27692(class_124.field_1065));
        // The float becomes the first custom-model-data entry; the payload keeps only its integer
        // part, so 1001.9 is recorded as 1001, not 1002.
        if (cmd != 0) s.method_57379(class_9334.field_49637, new class_9280(List.of(cmd), List.of(), List.of(), List.of()));
        if (lore.length > 0) {
            s.method_57379(class_9334.field_49632, new class_9290(List.of(lore).stream()
                    .map(line -> (class_2561) class_2561.method_43470(line).method_27692(class_124.field_1080)).toList()));
        }
        return s;
    }

    @Test
    void payloadFromStack() {
        class_1799 s = stack("minecraft:diamond_sword", "Klinge", 1001.9f, "Eine Klinge", "Seltenheit: Legendär", "Signiert von X");
        // Sharpness level 5 is added through a builder seeded with the stack's current
        // enchantments and then written back onto the stack.
        var reg = new class_5455().method_46759(class_7924.field_41265).orElseThrow();
        var b = new class_9304.class_9305(class_1890.method_57532(s));
        b.method_57547(reg.method_10223(class_2960.method_60654("minecraft:sharpness")).orElseThrow(), 5);
        class_1890.method_57530(s, b.method_57549());

        ItemPayload p = ItemCapture.fromStack(s);
        assertEquals("minecraft:diamond_sword", p.itemId);
        assertEquals("Klinge", p.displayName);
        assertEquals(0xFFFFAA00, p.displayNameColor);
        assertEquals("Klinge", p.displayNameSegments.getFirst().text);
        assertEquals(1001, p.customModelData);
        // Rarity comes from the "Seltenheit:" lore line, while the full lore below keeps that
        // line, the signature line and their formatting codes.
        assertEquals("Legendär", p.rarity);
        assertEquals("WAFFEN", p.category);
        assertTrue(p.enchanted && !p.blockItem && !p.itemDbItem);
        assertEquals(1, p.maxStackSize);
        assertEquals(List.of("§7Eine Klinge", "§7Seltenheit: Legendär", "§7Signiert von X"), p.lore);
        // The enchantment is stored as a German name with a Roman level.
        assertEquals(List.of("Schärfe V"), p.enchantments);
        // The signature line is returned without its formatting code.
        assertEquals("Signiert von X", ItemCapture.signatureLine(p.lore));
        // The named sword with model data counts as custom; the plain planks below do not.
        assertTrue(ItemCapture.isCustomItem(p));
        // An empty stack cannot be captured.
        assertThrows(IllegalStateException.class, () -> ItemCapture.fromStack(class_1799.field_8037));

        ItemPayload planks = ItemCapture.fromStack(stack("minecraft:oak_planks", null, 0));
        // Without a custom name, the display name is the item's default name.
        assertEquals("Oak Planks", planks.displayName);
        assertEquals("BLOECKE", planks.category);
        assertEquals("", planks.rarity);
        assertFalse(ItemCapture.isCustomItem(planks) || planks.enchanted);
        // categorize reads the lore too: paper with the Sammelkarte line becomes SAMMELKARTEN.
        assertEquals("SAMMELKARTEN", ItemCapture.categorize(stack("minecraft:paper", "Karte", 0, "Sammle diese Sammelkarte!")));
    }

    @Test
    void stackMatchesPayload() {
        ItemPayload p = ItemCapture.fromStack(stack("minecraft:paper", "Karte", 7));
        // The name is ignored while id and model data agree; a different model data or a different
        // item id fails.
        assertTrue(ItemCapture.matches(stack("minecraft:paper", "Anders", 7), p));
        assertFalse(ItemCapture.matches(stack("minecraft:paper", "Karte", 8), p));
        assertFalse(ItemCapture.matches(stack("minecraft:book", "Karte", 7), p));
        ItemPayload keyed = ItemCapture.fromStack(stack("minecraft:paper", "Karte", 0));
        // With itemDbKey set and model data 0, the name decides, so "Karte 2" no longer matches.
        keyed.itemDbKey = "karte";
        assertTrue(ItemCapture.matches(stack("minecraft:paper", "Karte", 0), keyed));
        assertFalse(ItemCapture.matches(stack("minecraft:paper", "Karte 2", 0), keyed));
    }

    @Test
    void deviations() {
        ItemPayload expected = ItemCapture.fromStack(stack("minecraft:paper", "Karte", 7, "Haltbarkeit: 0 / 20.000"));
        // Surrounding spaces in the name are ignored, and a missing usage line alone is no
        // deviation.
        assertNull(ItemCapture.describeDeviation(ItemCapture.fromStack(stack("minecraft:paper", " Karte ", 7)), expected));
        assertEquals("anderer Name", ItemCapture.describeDeviation(ItemCapture.fromStack(stack("minecraft:paper", "Korte", 7)), expected));
        ItemPayload received = ItemCapture.fromStack(stack("minecraft:paper", "Karte", 7, "Signiert von A"));
        // Expected has no signature line, so any on the received side is extra; once expected has
        // one, a different signer is reported instead.
        assertEquals("zusätzliche Signatur", ItemCapture.describeDeviation(received, expected));
        expected.lore.add("Signiert von B");
        assertEquals("andere Signatur", ItemCapture.describeDeviation(received, expected));
        received.enchantments.add("Glanz");
        // Reported ahead of the signatures, which still differ.
        assertEquals("andere Verzauberungen", ItemCapture.describeDeviation(received, expected));

        received.lore.add("Haltbarkeit: 1.500 / 20.000");
        // Both usage lines share the maximum 20.000; 1.500 spent against 0 means more wear.
        assertEquals("Haltbarkeit stärker verbraucht: 1.500 statt 0 von 20.000 Nutzungen",
                ItemCapture.describeUsageDeviation(received, expected));
        // Reversed, the received item is less worn, and that is not reported.
        assertNull(ItemCapture.describeUsageDeviation(expected, received));
    }
}
