/*
 * Turns a client-side item stack into an ItemPayload or an SNBT string, and compares live stacks
 * and received payloads against expected ones. fromMainHand and fromStack fill a fresh payload
 * with these values: the registry id, the name text with its colour and styled segments, the
 * custom model data, the count, a rarity read from lore, a category, the lore lines with legacy §
 * codes and the enchantment lines. categorize reuses the same lore and enchantment readers on a
 * throwaway payload to build hint text for ItemCategories. The comparison methods return null when
 * they find no difference. The only shared state is a static colour lookup table and a debug flag,
 * and both are fixed when the class loads.
 */
package com.telteria.opkontor.client.item;

import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.util.OpkontorLog;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5251;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ItemCapture {
    private ItemCapture() { }

    /**
     * Fails with a user-facing IllegalStateException when there is no player or the main hand is
     * empty. snbt then also requires a loaded world.
     */
    public static String mainHandSnbt(class_310 client) {
        if (client.field_1724 == null) throw new IllegalStateException("Kein Spieler verfügbar.");
        class_1799 stack = client.field_1724.method_6047();
        if (stack == null || stack.method_7960()) {
            throw new IllegalStateException("Du hältst kein Item in der Hand.");
        }
        return snbt(client, stack);
    }

    /** Kodiert den Stapel mit den Registries der geladenen Welt als SNBT. */
    public static String snbt(class_310 client, class_1799 stack) {
        if (client.field_1687 == null) throw new IllegalStateException("Keine Welt geladen.");
        if (stack == null || stack.method_7960()) throw new IllegalStateException("Kein Item.");
        // The ops come from the loaded world's registry access, so registry references inside the
        // stack can be encoded. getOrThrow turns an encoding failure into an exception instead of
        // returning a partial tag.
        class_6903<class_2520> ops = client.field_1687.method_30349().method_57093(class_2509.field_11560);
        class_2520 tag = class_1799.field_24671.encodeStart(ops, stack).getOrThrow();
        return tag.toString();
    }

    /**
     * Applies the same player and empty-hand checks as mainHandSnbt. The dump is written only when
     * the debug property is set.
     */
    public static ItemPayload fromMainHand(class_310 client) {
        if (client.field_1724 == null) throw new IllegalStateException("Kein Spieler verfügbar.");
        class_1799 stack = client.field_1724.method_6047();
        if (stack == null || stack.method_7960()) {
            throw new IllegalStateException("Du hältst kein Item in der Hand.");
        }

        ItemPayload item = fromStack(stack);
        if (LOG_CAPTURED_ITEMS) logCapturedItem(item);
        return item;
    }

    public static ItemPayload fromStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            throw new IllegalStateException("Leerer Item-Stack.");
        }

        ItemPayload item = new ItemPayload();
        item.itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        item.displayName = stack.method_7964().getString();
        // The fallback 0xFFFFFFFF (opaque white) is kept when no part of the name carries a
        // colour.
        item.displayNameColor = componentColor(stack.method_7964(), 0xFFFFFFFF);
        item.displayNameSegments.addAll(toFormattedSegments(stack.method_7964()));
        item.customModelData = customModelData(stack);
        item.count = stack.method_7947();
        item.rarity = extractRarityFromLore(stack);
        item.category = categorize(stack);
        item.enchanted = stack.method_7942();
        item.blockItem = stack.method_7909() instanceof class_1747;
        item.maxStackSize = stack.method_7914();
        // The lookup uses displayName, itemId and customModelData, so those assignments must stay
        // above this call.
        item.itemDbKey = OpkontorItemDatabase.getInstance()
                .resolveItemDbKey(item.displayName, item.itemId, item.customModelData);
        addStoredLore(item, stack);
        addEnchantments(item, stack);
        return item;
    }

    /**
     * Requires an equal registry id string and equal custom model data. A null stack, null payload
     * or null payload id gives false. For example, a payload with model data 0 and no itemDbKey
     * matches any stack of the same item without model data, whatever its name.
     */
    public static boolean matches(class_1799 stack, ItemPayload p) {
        if (stack == null || stack.method_7960() || p == null || p.itemId == null) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id == null || !id.toString().equals(p.itemId)) return false;
        // Both sides go through the same conversion, so a stack without the component (0) only
        // matches a payload whose value is 0.
        if (customModelData(stack) != p.customModelData) return false;
        // Ohne CustomModelData, aber mit itemDbKey erkennt sich das Custom-Item
        // über das gleiche Item und einen identischen Anzeigenamen.
        if (p.customModelData == 0 && p.itemDbKey != null && !p.itemDbKey.isBlank()) {
            return stack.method_7964().getString().equals(p.displayName);
        }
        return true;
    }

    /**
     * Runs three checks in this order: trimmed name with null treated as empty, then the
     * enchantment set, then the signature line ignoring case. The first difference found decides
     * the message, and null means no difference was found.
     */
    public static String describeDeviation(ItemPayload received, ItemPayload expected) {
        if (received == null || expected == null) return null;

        if (!nullToEmpty(received.displayName).trim().equals(nullToEmpty(expected.displayName).trim())) {
            return "anderer Name";
        }

        // Set comparison ignores order and repeats, so ["A","B"] equals ["B","A"].
        Set<String> receivedEnchantments = Set.copyOf(received.enchantments == null ? List.of() : received.enchantments);
        Set<String> expectedEnchantments = Set.copyOf(expected.enchantments == null ? List.of() : expected.enchantments);
        if (!receivedEnchantments.equals(expectedEnchantments)) return "andere Verzauberungen";

        String receivedSignature = signatureLine(received.lore);
        String expectedSignature = signatureLine(expected.lore);
        if (!receivedSignature.equalsIgnoreCase(expectedSignature)) {
            // If only the received item is signed, the result is "zusätzliche Signatur". A missing
            // or different signature on the received side gives "andere Signatur".
            return expectedSignature.isBlank() ? "zusätzliche Signatur" : "andere Signatur";
        }

        return null;
    }
    
    /** Beschreibt eine Abweichung der eingesetzten Haltbarkeit. */
    public static String describeUsageDeviation(ItemPayload received, ItemPayload expected) {
        if (received == null || expected == null) return null;

        ItemRestrictions.Notes recv = ItemRestrictions.of(received.lore);
        if (!recv.limitedUses()) return null;

        ItemRestrictions.Notes exp = ItemRestrictions.of(expected.lore);
        long expectedSpent = exp.limitedUses() ? exp.usesSpent() : 0L;
        if (recv.usesSpent() > expectedSpent) {
            return "Haltbarkeit stärker verbraucht: " + grouped(recv.usesSpent())
                    + " statt " + grouped(expectedSpent)
                    + " von " + grouped(recv.usesMax()) + " Nutzungen";
        }
        return null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String grouped(long value) {
        // Locale.GERMANY groups thousands with dots, so 1234567 becomes "1.234.567".
        return String.format(Locale.GERMANY, "%,d", value);
    }
    
    /**
     * The system property is read once at class initialisation. It is true only when its value is
     * "true", ignoring case.
     */
    private static final boolean LOG_CAPTURED_ITEMS = Boolean.getBoolean("opkontor.debug.itemCapture");

    private static void logCapturedItem(ItemPayload item) {
        String nl = System.lineSeparator();
        StringBuilder b = new StringBuilder();
        b.append("===== Hand-Item erfasst =====").append(nl);
        b.append(String.format("itemId=%s | displayName='%s' | itemDbKey='%s' | rarity='%s' | category=%s",
                item.itemId, item.displayName, item.itemDbKey, item.rarity, item.category)).append(nl);
        b.append(String.format("customModelData=%d | maxStackSize=%d | blockItem=%b",
                item.customModelData, item.maxStackSize, item.blockItem)).append(nl);

        b.append("Namens-Segmente (").append(item.displayNameSegments.size()).append("):").append(nl);
        for (int i = 0; i < item.displayNameSegments.size(); i++) {
            ItemPayload.FormattedSegment seg = item.displayNameSegments.get(i);
            String text = seg.text == null ? "" : seg.text;
            // A segment without colour has colour value 0 and is printed as "#0".
            b.append(String.format("  Name[%d]='%s' (len=%d, color=#%s)",
                    i, text, text.length(), Integer.toHexString(seg.color))).append(nl);
        }

        b.append("Echte Enchantments (").append(item.enchantments.size()).append("): ")
                .append(item.enchantments).append(nl);
        b.append("Lore-Zeilen (").append(item.lore.size()).append("):").append(nl);
        for (int i = 0; i < item.lore.size(); i++) {
            // Swapping § for & keeps the formatting codes visible as plain characters in the log.
            String readable = item.lore.get(i).replace('§', '&');
            b.append(String.format("  Lore[%d]='%s'", i, readable)).append(nl);
        }
        b.append("============================");

        OpkontorLog.debug(b.toString());
    }

    /**
     * Reads two enchantment component types one after the other. appendEnchantments drops a line
     * that the first component already produced.
     */
    private static void addEnchantments(ItemPayload item, class_1799 stack) {
        appendEnchantments(item, stack.method_58694(class_9334.field_49633));
        appendEnchantments(item, stack.method_58694(class_9334.field_49643));
    }

    /**
     * Each entry is first formatted by its registry id. If that yields an empty string, the
     * entry's own description plus its level is used instead. Empty lines and exact duplicates are
     * skipped, so the first occurrence keeps its position.
     */
    private static void appendEnchantments(ItemPayload item, class_9304 component) {
        if (component == null || component.method_57543()) return;

        for (Object2IntMap.Entry<class_6880<class_1887>> e : component.method_57539()) {
            String line = EnchantmentNames.format(enchantmentId(e.getKey()), e.getIntValue());
            if (line.isEmpty()) line = EnchantmentNames.withLevel(describe(e.getKey()), e.getIntValue());
            if (!line.isEmpty() && !item.enchantments.contains(line)) item.enchantments.add(line);
        }
    }

    private static String enchantmentId(class_6880<class_1887> ench) {
        // An entry without a registry key yields "", which sends appendEnchantments to its
        // description fallback.
        return ench.method_40230().map(k -> k.method_29177().toString()).orElse("");
    }

    private static String describe(class_6880<class_1887> ench) {
        try {
            return ench.comp_349().comp_2686().getString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Takes the first float in the component's list and truncates it, so 1234.9 becomes 1234. A
     * missing component, an empty list or a null first element gives 0.
     */
    public static int customModelData(class_1799 stack) {
        class_9280 component = stack.method_58694(class_9334.field_49637);
        if (component == null || component.comp_3354().isEmpty()) return 0;
        Float value = component.comp_3354().getFirst();
        return value == null ? 0 : value.intValue();
    }

    /**
     * Ein Custom-Item erkennt sich am ItemDb-Eintrag (itemDbKey) oder an einer
     * gesetzten CustomModelData – reine Vanilla-Items tragen beides nicht.
     */
    public static boolean isCustomItem(ItemPayload item) {
        if (item == null) return false;
        // Model data must be greater than zero, so a zero or negative value counts only when an
        // itemDbKey is set.
        return item.customModelData > 0 || (item.itemDbKey != null && !item.itemDbKey.isBlank());
    }

    /**
     * Scans lore lines in order and, for each line, the labels in order, matching anywhere in the
     * line and ignoring case. It returns the text after the first label hit with every colon
     * removed and trimmed, so "Seltenheit: Episch" becomes "Episch". A hit with nothing after the
     * label still ends the search with "".
     */
    private static String extractRarityFromLore(class_1799 stack) {
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore == null) return "";
        for (class_2561 line : lore.comp_2401()) {
            String plain = line == null ? "" : line.getString();
            String lower = plain.toLowerCase(Locale.ROOT);
            for (String label : rarityLabels()) {
                int idx = lower.indexOf(label.toLowerCase(Locale.ROOT));
                if (idx >= 0) {
                    String tail = plain.substring(idx + label.length()).replace(":", "").trim();
                    return tail;
                }
            }
        }
        return "";
    }

    private static List<String> rarityLabels() {
        return List.of("Seltenheit:", "Seltenheit", "Rarität:", "Rarität", "Rarity:", "Rarity");
    }

    /**
     * Unlike the rarity extraction, this strips legacy codes first and accepts a label only at the
     * start of the line.
     */
    public static boolean isRarityLine(String loreLine) {
        if (loreLine == null || loreLine.isBlank()) return false;
        String plain = stripFormatting(loreLine).trim().toLowerCase(Locale.ROOT);
        for (String label : rarityLabels()) {
            if (plain.startsWith(label.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static final String SIGNATURE_MARKER = "Signiert von ";

    /**
     * Liefert die Signatur-Zeile ("Signiert von Name") aus den Lore-Zeilen oder
     * einen leeren String, wenn das Item nicht signiert ist.
     */
    public static String signatureLine(List<String> lore) {
        // Returns the text from the marker onward in the first line that contains it, after
        // stripping codes. For example, "§7- Signiert von Name" gives "Signiert von Name". The
        // marker match is case-sensitive.
        if (lore == null) return "";
        for (String line : lore) {
            if (line == null) continue;
            String plain = stripFormatting(line).trim();
            int index = plain.indexOf(SIGNATURE_MARKER);
            if (index >= 0) return plain.substring(index).trim();
        }
        return "";
    }

    /** Lore-Zeile (inkl. §-Codes) auf normalen Text ohne Formatierung. */
    public static String plainText(String legacy) {
        return legacy == null ? "" : stripFormatting(legacy);
    }

    /**
     * Removes each § or & together with the character after it, so "&aGrün §lFett" becomes "Grün
     * Fett". A lone marker at the very end of the string is kept.
     */
    private static String stripFormatting(String legacy) {
        StringBuilder plain = new StringBuilder(legacy.length());
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if ((c == '§' || c == '&') && i + 1 < legacy.length()) { i++; continue; }
            plain.append(c);
        }
        return plain.toString();
    }

    public static List<String> storedLore(class_1799 stack) {
        // A null stack or a missing lore component gives an immutable empty list. Otherwise the
        // result is a new mutable list with one legacy-coded string per lore line.
        class_9290 lore = stack == null ? null : stack.method_58694(class_9334.field_49632);
        if (lore == null) return List.of();
        List<String> lines = new ArrayList<>();
        for (class_2561 line : lore.comp_2401()) {
            lines.add(toLegacyFormattedString(line));
        }
        return lines;
    }

    private static void addStoredLore(ItemPayload item, class_1799 stack) {
        item.lore.addAll(storedLore(stack));
    }

    private static String toLegacyFormattedString(class_2561 component) {
        StringBuilder formatted = new StringBuilder();
        // The visitor returns Optional.empty so that every styled piece is visited. Each piece's
        // text is preceded by the codes for its own style.
        component.method_27658((style, text) -> {
            appendLegacyStyle(formatted, style);
            formatted.append(text);
            return Optional.empty();
        }, class_2583.field_24360);
        return formatted.toString();
    }

    private static void appendLegacyStyle(StringBuilder formatted, class_2583 style) {
        // Only a colour whose RGB value exactly equals a legacy colour gets a code. Any other RGB
        // colour is left out of the string.
        class_124 color = legacyColor(style.method_10973());
        if (color != null) appendLegacyCode(formatted, color);
        // Format codes follow the colour code because a legacy colour code cancels formats written
        // before it.
        if (style.method_10987()) appendLegacyCode(formatted, class_124.field_1051);
        if (style.method_10984()) appendLegacyCode(formatted, class_124.field_1067);
        if (style.method_10986()) appendLegacyCode(formatted, class_124.field_1055);
        if (style.method_10965()) appendLegacyCode(formatted, class_124.field_1073);
        if (style.method_10966()) appendLegacyCode(formatted, class_124.field_1056);
    }

    /**
     * Built once when the class loads and then made immutable. It maps an RGB value to its legacy
     * formatting.
     */
    private static final Map<Integer, class_124> LEGACY_COLORS = buildLegacyColors();

    private static Map<Integer, class_124> buildLegacyColors() {
        Map<Integer, class_124> colors = new HashMap<>();
        for (class_124 formatting : class_124.values()) {
            Integer color = formatting.method_532();
            // Only formatting entries that are colours with a defined RGB value are kept.
            // putIfAbsent keeps the first entry when two share an RGB value.
            if (formatting.method_543() && color != null) colors.putIfAbsent(color, formatting);
        }
        return Map.copyOf(colors);
    }

    private static class_124 legacyColor(class_5251 color) {
        if (color == null) return null;
        return LEGACY_COLORS.get(color.method_27716());
    }

    private static void appendLegacyCode(StringBuilder formatted, class_124 formatting) {
        formatted.append('§').append(formatting.method_36145());
    }

    /** Erste im Namen vorkommende RGB-Farbe als 0xAARRGGBB, sonst Fallback. */
    private static int componentColor(class_2561 component, int fallback) {
        if (component == null) return fallback;
        int[] color = { fallback };
        // Returning a value stops the visit at the first coloured piece. The alpha is forced to
        // FF, so 0x55FF55 becomes 0xFF55FF55.
        component.method_27658((style, text) -> {
            class_5251 textColor = style.method_10973();
            if (textColor != null) {
                color[0] = 0xFF000000 | textColor.method_27716();
                return Optional.of(color[0]);
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return color[0];
    }

    /**
     * Namens-Segmente mit Text, Farbe und Formatierung.
     */
    private static List<ItemPayload.FormattedSegment> toFormattedSegments(class_2561 component) {
        List<ItemPayload.FormattedSegment> segments = new ArrayList<>();
        if (component == null) return segments;
        component.method_27658((style, text) -> {
            // Empty pieces are skipped. A colour of 0 means "no colour", which stays distinct from
            // opaque black 0xFF000000.
            if (text == null || text.isEmpty()) return Optional.empty();
            ItemPayload.FormattedSegment seg = new ItemPayload.FormattedSegment();
            seg.text = text;
            class_5251 color = style.method_10973();
            seg.color = color == null ? 0 : 0xFF000000 | color.method_27716();
            seg.bold = style.method_10984();
            seg.italic = style.method_10966();
            seg.underlined = style.method_10965();
            seg.strikethrough = style.method_10986();
            seg.obfuscated = style.method_10987();
            segments.add(seg);
            return Optional.empty();
        }, class_2583.field_24360);
        return segments;
    }

    /**
     * Here custom means positive customModelData or a custom name (every stack carries a default
     * item name), not itemDbKey as in isCustomItem. Expects a non-null stack.
     */
    public static String categorize(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        // A stack counts as custom here when its model data is greater than zero or when a
        // particular component is present on it.
        boolean customItem = customModelData(stack) > 0
                || stack.method_58694(class_9334.field_49631) != null;
        return ItemCategories.of(id.toString(), stack.method_7964().getString(),
                stack.method_7909() instanceof class_1747, customItem, categoryHints(stack));
    }

    /**
     * Lore + echte Verzauberungen als flacher Text für die Kategorie-Erkennung.
     */
    private static String categoryHints(class_1799 stack) {
        ItemPayload probe = new ItemPayload();
        addStoredLore(probe, stack);
        addEnchantments(probe, stack);
        StringBuilder text = new StringBuilder();
        for (String e : probe.enchantments) text.append(e).append(' ');
        for (String l : probe.lore) text.append(plainText(l)).append(' ');
        return text.toString();
    }
}
