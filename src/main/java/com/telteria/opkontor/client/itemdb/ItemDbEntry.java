/*
 * Turns one item-database JSON record into an entry that can be searched and turned into an
 * ItemPayload for display. fromJson reads the plain fields, then scans the raw NBT text with a
 * small scanner (extractValue, balanced, findStringEnd) and regexes to get the name, lore and
 * enchantments as styled segments and legacy § strings. From that lore it indexes the signature
 * line and the base and variable enchantments, builds one lowercased search string, and then drops
 * the raw NBT, so every value derived from the tag must be computed before that release. Display
 * getters fill memo fields lazily. Enchantment order comes from the client's enchantment registry
 * when a world is loaded and otherwise from NBT order.
 */
package com.telteria.opkontor.client.itemdb;

import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.ItemPayload.FormattedSegment;
import com.telteria.opkontor.client.item.EnchantmentNames;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.item.ItemCategories;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9304;

/**
 * fromJson fills the public list fields. Each display getter copies them once on its first call,
 * so a list changed after that call no longer shows through that getter.
 */
@Environment(EnvType.CLIENT)
public class ItemDbEntry {
    /**
     * Captures the body of a text:"..." pair and accepts backslash escapes inside it, e.g.
     * text:"say \"hi\"" captures say \"hi\", which unescape later turns into say "hi".
     */
    private static final Pattern TEXT_PATTERN = Pattern.compile("text:\\\"((?:\\\\.|[^\\\"])*)\\\"");
    /**
     * Captures a quoted color value, either a name or a #RRGGBB hex string; colorValue handles
     * both forms.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("color:\\\"([^\\\"]+)\\\"");
    // Matches custom_model_data both when stored as a plain number and nested under "floats".
    private static final Pattern CUSTOM_MODEL_DATA_PATTERN =
            Pattern.compile("\\\"minecraft:custom_model_data\\\"\\s*:\\s*(?:\\{[^}]*?floats:\\s*\\[\\s*)?(-?\\d+(?:\\.\\d+)?)[fFdD]?");
    /**
     * A style flag counts as set only when written as 1b; any other spelling of the value does not
     * match and leaves the flag false.
     */
    private static final Pattern BOLD_PATTERN = Pattern.compile("bold:1b");
    private static final Pattern ITALIC_PATTERN = Pattern.compile("italic:1b");
    private static final Pattern UNDERLINED_PATTERN = Pattern.compile("underlined:1b");
    private static final Pattern STRIKETHROUGH_PATTERN = Pattern.compile("strikethrough:1b");
    private static final Pattern OBFUSCATED_PATTERN = Pattern.compile("obfuscated:1b");
    /**
     * Matches quoted "namespace:path": level pairs, e.g. "minecraft:unbreaking": 3 gives group 1
     * minecraft:unbreaking and group 2 3.
     */
    private static final Pattern ENCHANTMENT_ENTRY_PATTERN = Pattern.compile("\"([a-z0-9_.-]+:[a-z0-9_./-]+)\"\\s*:\\s*(\\d+)");

    public String internalname = "";
    public String displayname = "";
    public String material = "";
    /**
     * Custom model data from the JSON "cmd" key when positive, otherwise parsed from the NBT tag,
     * and 0 when neither yields a value.
     */
    public int cmd;
    // Raw NBT tag string. Kept only long enough to derive the parsed fields below, then released
    // (see fromJson).
    private String nbttag = "";
    /**
     * JSON lore lines; displayLore uses them only when the NBT tag has no lore.
     */
    public List<String> lore = new ArrayList<>();
    /**
     * Filled from custom_name, or from item_name when custom_name is missing or blank.
     */
    public List<ItemPayload.FormattedSegment> nbtNameSegments = new ArrayList<>();
    public List<String> nbtLore = new ArrayList<>();
    /**
     * Runs parallel to nbtLore; displayLoreSegments returns it only when both lists have the same
     * size.
     */
    public List<List<ItemPayload.FormattedSegment>> nbtLoreSegments = new ArrayList<>();
    /**
     * Formatted enchantment lines in raw NBT order without duplicates; the fallback for
     * orderedEnchantmentLines when registry ordering is not possible.
     */
    public List<String> nbtEnchantments = new ArrayList<>();
    /**
     * The first element is the primary rarity; the rest are only stored.
     */
    public List<String> alternativeRaritys = new ArrayList<>();
    /**
     * Null when the key is missing, JSON null, or cannot be read as an int.
     */
    public Integer shardPrice;
    /**
     * Trimmed and uppercased at load; a blank value makes toPayload derive a category through
     * ItemCategories.
     */
    public String category = "";

    // Originality data, indexed from the original display lore at load. baseEnchantments are the
    // enchantments every instance of the item bears; variableEnchantments are the ones listed in the
    // "einmalig je einen dieser permanenten" block. unbreakableAllowed is set when that block
    // offers Unzerstörbar.
    private Set<String> baseEnchantments = Set.of();
    private Set<String> variableEnchantments = Set.of();
    private boolean unbreakableAllowed;
    /**
     * Whatever ItemCapture.signatureLine returns for the display lore at load time.
     */
    private String signature = "";

    /** Raw enchantment ids and levels from the NBT, in encounter order. */
    private final List<String> rawEnchantIds = new ArrayList<>();
    /**
     * Index i here pairs with index i of rawEnchantIds; entries from enchantments come before
     * those from stored_enchantments.
     */
    private final List<Integer> rawEnchantLevels = new ArrayList<>();

    /**
     * Set only when the registry ordering succeeds, so without a world it stays null and each
     * later call tries the registry again.
     */
    private List<String> orderedEnchantmentsCache;
    // Presentation memos, filled lazily from the raw fields above.
    private List<FormattedSegment> displayNameSegmentsCache;
    private String plainDisplayNameCache;
    private List<String> displayLoreCache;
    private List<List<FormattedSegment>> displayLoreSegmentsCache;

    // Lowercased searchable text. Built once at load time so a search is a single contains().
    private String searchBlob = "";

    /**
     * Compared against lowercased plain lore text, so it must itself stay lowercase.
     */
    private static final String VARIATION_HEADER = "einmalig je einen dieser permanenten";

    /**
     * The order of steps matters: the cmd fallback and parseNbtDisplayData need the raw tag, both
     * index builders read displayLore and enchantments and the search index also reads the rarity,
     * and releaseNbtTag must come last. Missing or null keys become empty strings.
     */
    public static ItemDbEntry fromJson(JsonObject json) {
        ItemDbEntry entry = new ItemDbEntry();
        entry.internalname = string(json, "internalname");
        entry.displayname = string(json, "displayname");
        entry.material = string(json, "material");
        entry.cmd = integer(json, "cmd", 0);
        entry.nbttag = string(json, "nbttag");
        // A cmd of 0 or a negative number counts as absent and falls back to the tag.
        if (entry.cmd <= 0) {
            entry.cmd = parseCustomModelData(entry.nbttag);
        }
        entry.shardPrice = nullableInteger(json, "shardPrice");
        // For example " weapon " becomes "WEAPON".
        entry.category = string(json, "category").trim().toUpperCase(Locale.ROOT);

        // A "lore" value that is not an array is ignored, leaving the list empty.
        JsonArray lore = json.has("lore") && json.get("lore").isJsonArray() ? json.getAsJsonArray("lore") : null;
        if (lore != null) {
            for (JsonElement line : lore) {
                if (line != null && !line.isJsonNull()) {
                    entry.lore.add(line.getAsString());
                }
            }
        }

        entry.parseNbtDisplayData();

        JsonArray rarities = json.has("alternative_raritys") && json.get("alternative_raritys").isJsonArray()
                ? json.getAsJsonArray("alternative_raritys")
                : null;
        if (rarities != null) {
            for (JsonElement rarity : rarities) {
                if (rarity != null && !rarity.isJsonNull()) {
                    entry.alternativeRaritys.add(rarity.getAsString());
                }
            }
        }
        // Rarities are read before this point because buildSearchIndex includes primaryRarity.
        // displayLore caches on its first call here, so the lore fields must not change after this
        // line.
        entry.buildOriginalityIndex();
        entry.buildSearchIndex();
        entry.releaseNbtTag();
        return entry;
    }

    /** Indexes the signature, base and variable enchantments from the original display lore. */
    private void buildOriginalityIndex() {
        signature = ItemCapture.signatureLine(displayLore());
        // Set.copyOf drops duplicate lines, and a set makes the order irrelevant, so the result is
        // the same whether the registry or NBT order was used.
        baseEnchantments = Set.copyOf(orderedEnchantmentLines());
        parseVariableEnchantments();
    }

    /** Reads the "einmalig je einen dieser permanenten" section of the original lore. */
    private void parseVariableEnchantments() {
        // Example: after the header line, "• Label: 3, 4 oder Unzerstörbar" gives label "Label"
        // and tokens 3, 4 and Unzerstörbar, so two withLevel entries are added and
        // unbreakableAllowed becomes true.
        List<String> lore = displayLore();
        int start = -1;
        for (int i = 0; i < lore.size(); i++) {
            // Only the first header line counts; start points to the line after it.
            if (plainLegacy(lore.get(i)).toLowerCase(Locale.ROOT).contains(VARIATION_HEADER)) {
                start = i + 1;
                break;
            }
        }
        // Without a header, variableEnchantments stays empty and unbreakableAllowed stays false.
        if (start < 0) {
            return;
        }
        Set<String> allowed = new HashSet<>();
        for (int i = start; i < lore.size(); i++) {
            String line = plainLegacy(lore.get(i)).trim();
            if (line.isEmpty()) {
                break; // the block ends at the first empty line
            }
            // A line without a colon is skipped but does not end the block; only an empty line
            // does.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String label = stripBullet(line.substring(0, colon));
            if (label.isEmpty()) {
                continue;
            }
            // Splits on a comma or on the word oder with a space on each side.
            for (String token : line.substring(colon + 1).split("[,]| oder ")) {
                String value = token.trim();
                if (value.equalsIgnoreCase("Unzerstörbar")) {
                    unbreakableAllowed = true;
                    continue;
                }
                // Only decimal levels are accepted; a token such as "V" fails parseInt and is
                // skipped.
                try {
                    allowed.add(EnchantmentNames.withLevel(label, Integer.parseInt(value)));
                } catch (NumberFormatException ignored) {
                    // Non-enchant tokens in the block are ignored.
                }
            }
        }
        // Set.copyOf yields an unmodifiable set, so the accessor can hand it out directly.
        variableEnchantments = allowed.isEmpty() ? Set.of() : Set.copyOf(allowed);
    }

    /** Drops leading non-alphanumeric glyphs such as bullets before a label. */
    private static String stripBullet(String label) {
        // Example: "• Label" becomes "Label". A label made only of symbols becomes "", which the
        // caller skips.
        int start = 0;
        while (start < label.length() && !Character.isLetterOrDigit(label.charAt(start))) {
            start++;
        }
        return label.substring(start).trim();
    }

    /**
     * Always an unmodifiable set, built by Set.of or Set.copyOf.
     */
    public Set<String> baseEnchantments() {
        return baseEnchantments;
    }

    public Set<String> variableEnchantments() {
        return variableEnchantments;
    }

    public boolean unbreakableAllowed() {
        return unbreakableAllowed;
    }

    public String signature() {
        return signature;
    }

    /** Parsed fields (names, lore, enchantments) have been derived; the raw NBT is no longer needed. */
    private void releaseNbtTag() {
        isProbablyEnchanted(); // memoizes the flag before the tag disappears
        nbttag = "";
    }

    /** Precomputes the lowercased free-text search haystack once, at load time. */
    private void buildSearchIndex() {
        // Fields are joined with NUL characters, so a query without a NUL cannot match text that
        // spans two fields.
        StringBuilder blob = new StringBuilder(256);
        blob.append(plainDisplayName()).append('\0')
                .append(displayname).append('\0')
                .append(internalname).append('\0')
                .append(material).append('\0')
                .append(primaryRarity());
        // At load time no world is usually loaded, so these lines mostly come in NBT order; that
        // order does not matter for a contains() search.
        for (String line : orderedEnchantmentLines()) {
            blob.append('\0').append(line);
        }
        for (String line : displayLore()) {
            // Rarity lines are left out here because the rarity is already added once through
            // primaryRarity.
            if (!ItemCapture.isRarityLine(line)) {
                blob.append('\0').append(plainLegacy(line));
            }
        }
        // Uses Locale.ROOT to match the lowercasing in matches.
        searchBlob = blob.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a new payload on each call. A count below 1 is raised to 1, e.g. 0 becomes 1.
     */
    public ItemPayload toPayload(int count) {
        ItemPayload payload = new ItemPayload();
        class_1792 item = resolveItem();
        // resolveItem falls back to stone, and a null registry id also yields "minecraft:stone".
        class_2960 itemId = class_7923.field_41178.method_10221(item);
        payload.itemId = itemId == null ? "minecraft:stone" : itemId.toString();
        payload.displayName = plainDisplayName();
        payload.displayNameSegments.addAll(displayNameSegments());
        // Takes the color of the first segment that has one, or opaque white 0xFFFFFFFF when no
        // segment is colored.
        payload.displayNameColor = firstSegmentColor(payload.displayNameSegments, 0xFFFFFFFF);
        // A negative cmd is sent as 0.
        payload.customModelData = Math.max(this.cmd, 0);
        payload.count = Math.max(count, 1);
        payload.rarity = primaryRarity();
        payload.category = category(payload.itemId, plainDisplayName(), item);
        payload.enchanted = isProbablyEnchanted();
        payload.blockItem = item instanceof class_1747;
        payload.itemDbItem = true;
        payload.maxStackSize = item.method_7882();
        payload.itemDbKey = this.internalname == null ? "" : this.internalname;

        // When there is no lore but a rarity exists, a single formatted "Seltenheit" line is added
        // so the rarity still shows.
        List<String> payloadLore = displayLore();
        if (!payloadLore.isEmpty()) {
            payload.lore.addAll(payloadLore);
        } else if (!primaryRarity().isBlank()) {
            payload.lore.add("" + class_124.field_1080 + "Seltenheit: " + class_124.field_1070 + primaryRarity());
        }
        // Uses registry order when a world is loaded, otherwise NBT order.
        List<String> orderedEnchants = orderedEnchantmentLines();
        if (orderedEnchants != null && !orderedEnchants.isEmpty()) {
            payload.enchantments.addAll(orderedEnchants);
        }
        return payload;
    }

    /**
     * Joins the segment texts, e.g. segments "Gold" and "schwert" give "Goldschwert". The legacy
     * branch runs only when no segments exist, e.g. when the name holds nothing but format codes.
     */
    public String plainDisplayName() {
        String cached = plainDisplayNameCache;
        if (cached != null) {
            return cached;
        }
        List<FormattedSegment> segments = displayNameSegments();
        if (!segments.isEmpty()) {
            StringBuilder plain = new StringBuilder();
            for (FormattedSegment segment : segments) {
                plain.append(segment.text == null ? "" : segment.text);
            }
            cached = plain.toString();
        } else {
            cached = plainLegacy(displayname.isBlank() ? internalname : displayname);
        }
        plainDisplayNameCache = cached;
        return cached;
    }

    public List<FormattedSegment> displayNameSegments() {
        List<FormattedSegment> cached = displayNameSegmentsCache;
        if (cached == null) {
            // The NBT name takes precedence over displayname, and internalname is used when
            // displayname is blank. The cached list is unmodifiable.
            cached = nbtNameSegments != null && !nbtNameSegments.isEmpty()
                    ? List.copyOf(nbtNameSegments)
                    : List.copyOf(legacySegments(displayname.isBlank() ? internalname : displayname));
            displayNameSegmentsCache = cached;
        }
        return cached;
    }

    public List<String> displayLore() {
        List<String> cached = displayLoreCache;
        if (cached == null) {
            // NBT lore takes precedence over JSON lore; both are copied into an unmodifiable list.
            if (nbtLore != null && !nbtLore.isEmpty()) {
                cached = List.copyOf(nbtLore);
            } else if (lore != null && !lore.isEmpty()) {
                cached = List.copyOf(lore);
            } else {
                cached = List.of();
            }
            displayLoreCache = cached;
        }
        return cached;
    }

    public List<List<FormattedSegment>> displayLoreSegments() {
        List<List<FormattedSegment>> cached = displayLoreSegmentsCache;
        if (cached == null) {
            // The size check keeps segment list i aligned with lore line i. Any mismatch, or lore
            // that came from JSON, gives an empty list.
            cached = nbtLore != null && !nbtLore.isEmpty() && nbtLoreSegments != null && nbtLoreSegments.size() == nbtLore.size()
                    ? List.copyOf(nbtLoreSegments)
                    : List.of();
            displayLoreSegmentsCache = cached;
        }
        return cached;
    }

    /**
     * Falls back to stone when the material is blank or not a valid id, and when the registry
     * answers with air.
     */
    public class_1792 resolveItem() {
        class_2960 id = materialIdentifier();
        if (id == null) {
            return class_7923.field_41178.method_63535(class_2960.method_60656("stone"));
        }
        class_1792 item = class_7923.field_41178.method_63535(id);
        // The item registry answers an unknown id with air.
        return item == null || item == class_1802.field_8162 ? class_7923.field_41178.method_63535(class_2960.method_60656("stone")) : item;
    }

    public String primaryRarity() {
        // The first rarity is trimmed; a null first element gives "".
        if (alternativeRaritys == null || alternativeRaritys.isEmpty()) {
            return "";
        }
        String rarity = alternativeRaritys.getFirst();
        return rarity == null ? "" : rarity.trim();
    }

    public boolean matches(String query) {
        // A null or blank query matches every entry.
        if (query == null || query.isBlank()) {
            return true;
        }
        // Lowercase the query once per call; callers filtering many entries should prefer
        // matchesLowercase with a pre-lowercased query to avoid doing this per item.
        return matchesLowercase(query.toLowerCase(Locale.ROOT));
    }

    /** {@code lowerQuery} must already be lowercased. */
    public boolean matchesLowercase(String lowerQuery) {
        // An empty query matches everything. Unlike matches, a whitespace-only query is searched
        // for literally.
        if (lowerQuery.isEmpty()) {
            return true;
        }
        return searchBlob.contains(lowerQuery);
    }

    private void parseNbtDisplayData() {
        // Without a tag, the parsed lists keep their empty initial values.
        if (nbttag == null || nbttag.isBlank()) {
            return;
        }

        // extractValue takes the first occurrence of the key anywhere in the tag text, nested or
        // not.
        String nameComponent = extractValue(nbttag, "\"minecraft:custom_name\":");
        if (nameComponent == null || nameComponent.isBlank()) {
            nameComponent = extractValue(nbttag, "\"minecraft:item_name\":");
        }
        // A name value that is not an object, array or quoted string comes back null and leaves
        // nbtNameSegments empty.
        if (nameComponent != null) {
            nbtNameSegments = parseComponentSegments(nameComponent);
        }

        String loreValue = extractValue(nbttag, "\"minecraft:lore\":");
        // Both passes split the array the same way, so nbtLore and nbtLoreSegments end up the same
        // size.
        if (loreValue != null && loreValue.startsWith("[")) {
            nbtLore = parseLoreArray(loreValue);
            nbtLoreSegments = parseLoreArraySegments(loreValue);
        }

        parseEnchantments();
    }

    private void parseEnchantments() {
        // Regular enchantments are collected before stored ones, so both parallel lists keep that
        // order.
        collectRawEnchants(extractValue(nbttag, "\"minecraft:enchantments\":"));
        collectRawEnchants(extractValue(nbttag, "\"minecraft:stored_enchantments\":"));

        // Lines in raw NBT order, used while the registries are not available.
        List<String> formatted = new ArrayList<>();
        for (int i = 0; i < rawEnchantIds.size(); i++) {
            String line = EnchantmentNames.format(rawEnchantIds.get(i), rawEnchantLevels.get(i));
            // Empty formatted results are dropped, and a line that repeats is kept only once.
            if (!line.isEmpty() && !formatted.contains(line)) {
                formatted.add(line);
            }
        }
        // With nothing formatted, nbtEnchantments keeps its initial empty list.
        if (!formatted.isEmpty()) {
            nbtEnchantments = formatted;
        }
    }

    private void collectRawEnchants(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        // When the value holds a levels: object, only pairs inside it are read; otherwise pairs
        // anywhere in the value are read. Example: {levels:{"minecraft:unbreaking":3}} adds
        // minecraft:unbreaking with level 3.
        String levels = extractValue(value, "levels:");
        String source = levels != null ? levels : value;
        Matcher matcher = ENCHANTMENT_ENTRY_PATTERN.matcher(source);
        while (matcher.find()) {
            rawEnchantIds.add(matcher.group(1));
            rawEnchantLevels.add(parseLevel(matcher.group(2)));
        }
    }

    /**
     * Enchantment lines in the order produced by the client's enchantment registry component.
     * Falls back to the raw NBT order (uncached) when no world is loaded.
     */
    public List<String> orderedEnchantmentLines() {
        // Only a registry-ordered result is cached; the NBT fallback is returned uncached so a
        // later call with a world loaded can still order the lines.
        if (orderedEnchantmentsCache != null) {
            return orderedEnchantmentsCache;
        }
        List<String> ordered = orderLikeTooltip();
        if (ordered != null) {
            orderedEnchantmentsCache = ordered;
            return ordered;
        }
        return nbtEnchantments;
    }

    /**
     * Returns null when there are no raw ids, no world, or no enchantment registry; the caller
     * then falls back to NBT order.
     */
    private List<String> orderLikeTooltip() {
        if (rawEnchantIds.isEmpty()) {
            return null;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return null;
        }
        class_5455 access = client.field_1687.method_30349();
        var registry = access.method_46759(class_7924.field_41265).orElse(null);
        if (registry == null) {
            return null;
        }
        // Starts from the empty component; building it after adding every holder yields the
        // component's own entry order.
        class_9304.class_9305 mutable = new class_9304.class_9305(class_9304.field_49385);
        boolean any = false;
        // Ids the client registry cannot resolve cannot be put into the component; they are
        // appended after the resolved ones instead of being dropped.
        List<String> unresolved = new ArrayList<>();
        for (int i = 0; i < rawEnchantIds.size(); i++) {
            class_2960 id = class_2960.method_12829(rawEnchantIds.get(i));
            // An id that does not parse, or that the registry does not know, gets null and goes to
            // the unresolved list.
            var holder = id == null ? null : registry.method_10223(id).orElse(null);
            if (holder == null) {
                String line = EnchantmentNames.format(rawEnchantIds.get(i), rawEnchantLevels.get(i));
                if (!line.isEmpty() && !unresolved.contains(line)) {
                    unresolved.add(line);
                }
                continue;
            }
            mutable.method_57547(holder, rawEnchantLevels.get(i));
            any = true;
        }
        // Reached only when nothing resolved and every unresolved id also formatted to an empty
        // line.
        if (!any && unresolved.isEmpty()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        if (any) {
            for (var entry : mutable.method_57549().method_57539()) {
                // The line id comes from the holder's registry key, or "" when the holder has
                // none.
                String id = entry.getKey().method_40230()
                        .map(key -> key.method_29177().toString())
                        .orElse("");
                String line = EnchantmentNames.format(id, entry.getIntValue());
                if (!line.isEmpty() && !lines.contains(line)) {
                    lines.add(line);
                }
            }
        }
        // Unresolved lines follow the resolved ones in raw order, and duplicates are skipped.
        for (String line : unresolved) {
            if (!lines.contains(line)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * The regex supplies only digits, so parsing fails only on overflow, e.g. "99999999999", which
     * gives level 1.
     */
    private static int parseLevel(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Examples: "minecraft:custom_model_data": 7 gives 7, and
     * "minecraft:custom_model_data":{floats:[12.5f]} gives 12.5, which the int cast truncates to
     * 12. No match gives 0.
     */
    private static int parseCustomModelData(String nbttag) {
        if (nbttag == null || nbttag.isBlank()) {
            return 0;
        }
        Matcher matcher = CUSTOM_MODEL_DATA_PATTERN.matcher(nbttag);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return (int) Float.parseFloat(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns the raw value text after the key, brackets or quotes included, e.g. ["a",{text:"b"}]
     * for the lore key. It returns null when the key is missing, nothing follows it, the value is
     * a bare token such as a number, or brackets or quotes never close.
     */
    private static String extractValue(String source, String key) {
        int keyIndex = source.indexOf(key);
        if (keyIndex < 0) {
            return null;
        }

        int start = keyIndex + key.length();
        while (start < source.length() && Character.isWhitespace(source.charAt(start))) {
            start++;
        }
        if (start >= source.length()) {
            return null;
        }

        char opener = source.charAt(start);
        if (opener == '{') {
            return balanced(source, start, '{', '}');
        }
        if (opener == '[') {
            return balanced(source, start, '[', ']');
        }
        if (opener == '"') {
            int end = findStringEnd(source, start);
            return end < 0 ? null : source.substring(start, end + 1);
        }
        return null;
    }

    /**
     * Brackets inside double-quoted strings are skipped, and backslash escapes are honored there.
     * Returns the text from start through the matching closer, or null when depth never returns to
     * 0.
     */
    private static String balanced(String source, int start, char open, char close) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth == 0) {
                    return source.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the closing quote, skipping any quote escaped with a backslash, or -1
     * when the string never closes.
     */
    private static int findStringEnd(String source, int start) {
        boolean escaped = false;
        for (int i = start + 1; i < source.length(); i++) {
            char c = source.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index 1 skips the opening bracket, and the loop stops before the last character, the closing
     * one. Each element must be an object or a quoted string; the first element of any other kind
     * stops the scan, so later elements are not read.
     */
    private static List<String> parseLoreArray(String loreArray) {
        List<String> result = new ArrayList<>();
        int i = 1;
        while (i < loreArray.length() - 1) {
            char c = loreArray.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
                continue;
            }
            String value = null;
            if (c == '{') {
                value = balanced(loreArray, i, '{', '}');
            } else if (c == '"') {
                int end = findStringEnd(loreArray, i);
                value = end < 0 ? null : loreArray.substring(i, end + 1);
            }
            if (value == null) {
                break;
            }
            result.add(componentToLegacy(value));
            // Moves past the whole element just read; separators are skipped at the top of the
            // loop.
            i += value.length();
        }
        return result;
    }

    /**
     * Uses the same tokenizing as parseLoreArray, so element i here matches line i there.
     */
    private static List<List<FormattedSegment>> parseLoreArraySegments(String loreArray) {
        List<List<FormattedSegment>> result = new ArrayList<>();
        int i = 1;
        while (i < loreArray.length() - 1) {
            char c = loreArray.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
                continue;
            }
            String value = null;
            if (c == '{') {
                value = balanced(loreArray, i, '{', '}');
            } else if (c == '"') {
                int end = findStringEnd(loreArray, i);
                value = end < 0 ? null : loreArray.substring(i, end + 1);
            }
            if (value == null) {
                break;
            }
            result.add(parseComponentSegments(value));
            i += value.length();
        }
        return result;
    }

    /**
     * Each text:"..." match becomes one segment whose color and flags are read from its enclosing
     * braces. Example: {text:"A",color:"gold",bold:1b} gives one segment "A", gold and bold.
     */
    private static List<FormattedSegment> parseComponentSegments(String component) {
        List<FormattedSegment> segments = new ArrayList<>();
        // A plain quoted string is a text without style.
        if (component.startsWith("\"")) {
            // A bare string such as "Hi" is wrapped into {text:"Hi"} so the same regex handles it.
            component = "{text:" + component + "}";
        }
        Matcher matcher = TEXT_PATTERN.matcher(component);
        while (matcher.find()) {
            // The style comes only from the nearest braces around the match, so style set on an
            // outer object is not carried into nested text.
            String object = surroundingObject(component, matcher.start());
            FormattedSegment segment = new FormattedSegment();
            segment.text = unescape(matcher.group(1));
            segment.color = colorValue(matchFirst(COLOR_PATTERN, object));
            segment.bold = BOLD_PATTERN.matcher(object).find();
            segment.italic = ITALIC_PATTERN.matcher(object).find();
            segment.underlined = UNDERLINED_PATTERN.matcher(object).find();
            segment.strikethrough = STRIKETHROUGH_PATTERN.matcher(object).find();
            segment.obfuscated = OBFUSCATED_PATTERN.matcher(object).find();
            // Segments with empty text are dropped.
            if (segment.text != null && !segment.text.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Each segment is written as its § style codes followed by its text; an empty string literal
     * gives "".
     */
    private static String componentToLegacy(String component) {
        if (component == null || component.equals("\"\"")) {
            return "";
        }
        StringBuilder legacy = new StringBuilder();
        for (FormattedSegment segment : parseComponentSegments(component)) {
            appendLegacyStyle(legacy, segment);
            legacy.append(segment.text);
        }
        return legacy.toString();
    }

    /**
     * Takes the nearest { before the index and the nearest } after it. When either is missing, the
     * whole source is used instead.
     */
    private static String surroundingObject(String source, int index) {
        int start = source.lastIndexOf('{', index);
        int end = source.indexOf('}', index);
        if (start < 0 || end < 0 || end < start) {
            return source;
        }
        return source.substring(start, end + 1);
    }

    private static String matchFirst(Pattern pattern, String source) {
        Matcher matcher = pattern.matcher(source == null ? "" : source);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The color code is written first because a color code clears earlier format codes, as
     * StyleState.apply also does.
     */
    private static void appendLegacyStyle(StringBuilder legacy, FormattedSegment segment) {
        class_124 color = legacyColor(segment.color);
        if (color != null) {
            legacy.append('§').append(color.method_36145());
        }
        if (segment.obfuscated) {
            legacy.append('§').append(class_124.field_1051.method_36145());
        }
        if (segment.bold) {
            legacy.append('§').append(class_124.field_1067.method_36145());
        }
        if (segment.strikethrough) {
            legacy.append('§').append(class_124.field_1055.method_36145());
        }
        if (segment.underlined) {
            legacy.append('§').append(class_124.field_1073.method_36145());
        }
        if (segment.italic) {
            legacy.append('§').append(class_124.field_1056.method_36145());
        }
    }

    /**
     * "#FFAA00" becomes 0xFFFFAA00, and names are looked up as formatting names. 0 means no color,
     * and the opaque alpha keeps even black (0xFF000000) apart from 0.
     */
    private static int colorValue(String color) {
        if (color == null || color.isBlank()) {
            return 0;
        }
        if (color.startsWith("#")) {
            try {
                return 0xFF000000 | Integer.parseInt(color.substring(1), 16);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        class_124 formatting = class_124.method_533(color.toLowerCase(Locale.ROOT));
        Integer value = formatting == null ? null : formatting.method_532();
        return value == null ? 0 : 0xFF000000 | value;
    }

    /**
     * Maps 24-bit RGB values to color formatting constants; putIfAbsent keeps the first constant
     * in enum order when two share a value.
     */
    private static final Map<Integer, class_124> LEGACY_COLORS = buildLegacyColors();

    private static Map<Integer, class_124> buildLegacyColors() {
        Map<Integer, class_124> colors = new HashMap<>();
        for (class_124 formatting : class_124.values()) {
            Integer color = formatting.method_532();
            if (formatting.method_543() && color != null) {
                colors.putIfAbsent(color, formatting);
            }
        }
        return Map.copyOf(colors);
    }

    /**
     * The alpha byte is masked off before lookup. A hex color outside the palette gives null, so
     * the legacy string gets no color code, while the segment keeps its color.
     */
    private static class_124 legacyColor(int argb) {
        if (argb == 0) {
            return null;
        }
        return LEGACY_COLORS.get(argb & 0xFFFFFF);
    }

    /**
     * Turns escaped quotes, backslashes and \n sequences back into their characters.
     */
    private static String unescape(String value) {
        return value == null ? "" : value.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n");
    }

    /**
     * Example: " Diamond Sword " becomes minecraft:diamond_sword; a value with its own namespace
     * keeps it. resolveItem treats a null result as stone.
     */
    public class_2960 materialIdentifier() {
        if (material == null || material.isBlank()) {
            return null;
        }
        String normalized = material.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return class_2960.method_12829(normalized);
    }

    public boolean enchanted() {
        return isProbablyEnchanted();
    }

    // Memoized so the flag survives the release of the raw NBT tag.
    private Boolean enchantedCache;

    /**
     * True when "enchant" appears anywhere in the lowercased tag, stored enchantments included.
     * After the tag is released, only the memoized value holds, which is why releaseNbtTag calls
     * this first.
     */
    private boolean isProbablyEnchanted() {
        Boolean cached = enchantedCache;
        if (cached == null) {
            cached = nbttag != null && nbttag.toLowerCase(Locale.ROOT).contains("enchant");
            enchantedCache = cached;
        }
        return cached;
    }

    /**
     * An explicit category from the JSON always wins over the derived one.
     */
    private String category(String itemId, String displayName, class_1792 item) {
        if (!this.category.isBlank()) {
            return this.category;
        }
        return ItemCategories.of(itemId, displayName, item instanceof class_1747, true, categoryHints());
    }

    /**
     * Enchantment lines and plain lore lines joined with spaces, passed to ItemCategories as hint
     * text.
     */
    private String categoryHints() {
        StringBuilder text = new StringBuilder();
        for (String line : orderedEnchantmentLines()) {
            text.append(line).append(' ');
        }
        for (String line : displayLore()) {
            text.append(plainLegacy(line)).append(' ');
        }
        return text.toString();
    }

    /**
     * Returns "" for a missing key or a JSON null.
     */
    private static String string(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }

    private static int integer(JsonObject json, String key, int fallback) {
        Integer value = nullableInteger(json, key);
        return value == null ? fallback : value;
    }

    /**
     * Any failure to read the value as an int, e.g. the text "abc", gives null instead of an
     * exception.
     */
    private static Integer nullableInteger(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        try {
            return json.get(key).getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int firstSegmentColor(List<FormattedSegment> segments, int fallback) {
        for (FormattedSegment segment : segments) {
            if (segment.color != 0) {
                return segment.color;
            }
        }
        return fallback;
    }

    /**
     * A § or & is removed together with the character after it, e.g. "§6Gold" becomes "Gold"; a
     * marker at the very end is kept.
     */
    private static String plainLegacy(String legacy) {
        if (legacy == null || legacy.isEmpty()) {
            return "";
        }
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if ((c == '§' || c == '&') && i + 1 < legacy.length()) {
                i++;
                continue;
            }
            plain.append(c);
        }
        return plain.toString();
    }

    /**
     * A new segment starts at each code. An unknown code character is still consumed but leaves
     * the style unchanged. Example: "§6Gold§lX" gives "Gold" in gold, then "X" in gold and bold.
     */
    private static List<FormattedSegment> legacySegments(String legacy) {
        List<FormattedSegment> segments = new ArrayList<>();
        if (legacy == null || legacy.isEmpty()) {
            return segments;
        }
        StyleState state = new StyleState();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if ((c == '§' || c == '&') && i + 1 < legacy.length()) {
                flushSegment(segments, text, state);
                i++;
                class_124 formatting = class_124.method_544(legacy.charAt(i));
                state.apply(formatting);
                continue;
            }
            text.append(c);
        }
        flushSegment(segments, text, state);
        return segments;
    }

    /**
     * Copies the current style into a new segment and clears the buffer; an empty buffer adds
     * nothing.
     */
    private static void flushSegment(List<FormattedSegment> segments, StringBuilder text, StyleState state) {
        if (text.isEmpty()) {
            return;
        }
        FormattedSegment segment = new FormattedSegment();
        segment.text = text.toString();
        segment.color = state.color;
        segment.bold = state.bold;
        segment.italic = state.italic;
        segment.underlined = state.underlined;
        segment.strikethrough = state.strikethrough;
        segment.obfuscated = state.obfuscated;
        segments.add(segment);
        text.setLength(0);
    }

    /**
     * The running style while legacySegments scans a string; color 0 means uncolored.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyleState {
        int color;
        boolean bold;
        boolean italic;
        boolean underlined;
        boolean strikethrough;
        boolean obfuscated;

        void apply(class_124 formatting) {
            if (formatting == null) {
                return;
            }
            // This constant resets the style, clearing the color and every flag.
            if (formatting == class_124.field_1070) {
                color = 0;
                bold = false;
                italic = false;
                underlined = false;
                strikethrough = false;
                obfuscated = false;
                return;
            }
            Integer formattingColor = formatting.method_532();
            // A color code sets an opaque color and clears every format flag, as legacy codes
            // behave.
            if (formatting.method_543() && formattingColor != null) {
                color = 0xFF000000 | formattingColor;
                bold = false;
                italic = false;
                underlined = false;
                strikethrough = false;
                obfuscated = false;
                return;
            }
            // Format codes set their flag and leave the color alone; any other constant changes
            // nothing.
            switch (formatting) {
                case field_1067 -> bold = true;
                case field_1056 -> italic = true;
                case field_1073 -> underlined = true;
                case field_1055 -> strikethrough = true;
                case field_1051 -> obfuscated = true;
                default -> {
                }
            }
        }
    }
}
