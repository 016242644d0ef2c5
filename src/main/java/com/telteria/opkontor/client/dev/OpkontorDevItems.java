package com.telteria.opkontor.client.dev;

import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.item.ItemCapture;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.itemdb.OpkontorItemDatabase;
import com.telteria.opkontor.client.itemdb.OriginalityVerdict;
import com.telteria.opkontor.client.util.OpkontorLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7924;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

/**
 * Entwicklungs-Hilfe: gibt nach dem Laden ein Katalog-Item in mehreren Varianten ins
 * Inventar&nbsp;des Spielers - unverändert, umbenannt, zusätzlich verzaubert und umsigniert - und
 * protokolliert, wie die Originalitätsprüfung jede Variante einstuft.
 *
 * <p>Aktiv nur mit der Eigenschaft {@code opkontor.debug.testItem} (Value = ein Fragment des
 * Item-Namens, z.&nbsp;B. {@code -Dopkontor.debug.testItem=Maske}) und nur unter Fabric-Loader in
 * der Entwicklungsumgebung. Ist noch kein Katalog da, wird er einmal asynchron synchronisiert.</p>
 */
@Environment(EnvType.CLIENT)
public final class OpkontorDevItems {

    private static final String PROPERTY = "opkontor.debug.testItem";

    /** Nach so vielen Ticks (drei Minuten) ohne Welt, Spieler oder Katalog wird aufgegeben. */
    private static final int MAX_ATTEMPT_TICKS = 20 * 180;

    /** Die Verzauberung, die die ENCHANTED-Variante zusätzlich bekommt. */
    private static final class_2960 EXTRA_ENCHANTMENT = class_2960.method_60654("minecraft:thorns");

    /** Welche Variante ins Inventar kommt. */
    @Environment(EnvType.CLIENT)
    public enum Variant {
        /** Unverändert aus dem Katalog. */
        ORIGINAL,
        /** Mit neuem Anzeigenamen. */
        RENAMED,
        /** Mit zusätzlicher Verzauberung (Dornen III). */
        ENCHANTED,
        /** Mit ersetzter Signatur-Zeile in der Lore. */
        RESIGNED
    }

    private static int attempts;
    private static boolean done;
    private static boolean syncRequested;

    private OpkontorDevItems() {
    }

    /** Klinkt sich in den Ticker - ohne Eigenschaft (oder außerhalb der Entwicklungsumgebung) passiert nichts. */
    public static void initialize() {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
            return;
        }
        String wanted = System.getProperty(PROPERTY);
        if (wanted == null || wanted.isBlank()) {
            return;
        }
        OpkontorLog.info("Entwicklungsumgebung: Testitems zu \"" + wanted + "\" werden nach dem Laden ausgegeben (" + PROPERTY + ").");
        // Only the value passed on is trimmed. The log line above shows it untrimmed.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick(client, wanted.trim()));
    }

    private static void tick(class_310 client, String wanted) {
        if (done) {
            return;
        }
        // Counted from registration, so the 3600 ticks (180 s) also cover the wait for the catalog
        // sync.
        if (++attempts > MAX_ATTEMPT_TICKS) {
            return;
        }
        class_1132 server = client.method_1576();
        if (server == null || client.field_1724 == null || client.field_1687 == null) {
            return; // Welt noch nicht auf dem Schirm
        }
        OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
        if (!database.hasEntries()) {
            // Noch kein Katalog da - einmal asynchron nachziehen und bis dahin weiter warten.
            if (!syncRequested) {
                // Only one sync is ever requested. If it brings no entries, the loop keeps waiting
                // until the timeout.
                syncRequested = true;
                database.synchronizeAsync();
            }
            return;
        }
        ItemDbEntry entry = find(wanted);
        if (entry == null) {
            // A miss is final; there is no retry if the catalog grows later.
            done = true;
            OpkontorLog.warn("Kein Katalog-Eintrag zu \"" + wanted + "\" - nichts ausgegeben.", null);
            return;
        }
        // This is set before giving, so an exception below cannot cause the items to be handed out
        // again on the next tick.
        done = true;
        for (Variant variant : allVariants()) {
            // Each variant has its own try, so one variant that throws does not stop the others.
            try {
                if (give(client, entry, variant)) {
                    // Here `true` only means the build was queued on the server. This chat line
                    // can appear even if building fails there later.
                    client.field_1724.method_7353(describe(entry, variant), false);
                }
            } catch (Exception exception) {
                // Ein Fehler bei einer Variante soll die übrigen nicht verhindern.
                OpkontorLog.warn("Testitem (" + variant + ") konnte nicht ausgegeben werden.", exception);
            }
        }
    }

    /**
     * Sucht den Katalog-Eintrag zum Fragment - bevorzugt einen exakten (Klein-)Namenstreffer, sonst
     * den ersten Eintrag, dessen Anzeigename oder interner Name das Fragment enthält.
     */
    public static ItemDbEntry find(String query) {
        if (query == null || query.isBlank()) {
            return null;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        ItemDbEntry fallback = null;
        for (ItemDbEntry entry : OpkontorItemDatabase.getInstance().entries()) {
            String name = entry.plainDisplayName().toLowerCase(Locale.ROOT);
            // An exact name match wins even over a fragment match found earlier. For example, with
            // the query "maske" and entries "Goldene Maske" then "Maske", the result is "Maske".
            // The internal name is only checked for containment.
            if (name.equals(needle)) {
                return entry;
            }
            if (fallback == null && (name.contains(needle) || entry.internalname.toLowerCase(Locale.ROOT).contains(needle))) {
                fallback = entry;
            }
        }
        return fallback;
    }

    /**
     * Baut die Variante und gibt sie auf dem Server-Thread ins Inventar des Spielers.
     *
     * @return {@code false}, wenn kein integrierter Server bzw. kein Spieler bekannt ist (also gar
     *     nicht erst eingereiht wird).
     */
    public static boolean give(class_310 client, ItemDbEntry entry, Variant variant) {
        class_1132 server = client.method_1576();
        if (server == null || client.field_1724 == null) {
            return false;
        }
        // Das SNBT noch auf dem Client-Thread lesen; Lesefehler gehen so an den Aufrufer.
        String snbt = readSnbt(entry);
        // Only the UUID goes across threads. The server looks up its own player object by it, and
        // if the player has left by then, the variant is skipped without a message.
        UUID playerId = client.field_1724.method_5667();
        // This returns right after queuing. Building, checking and inserting all run later on the
        // server thread.
        server.execute(() -> {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                return;
            }
            try {
                class_1799 stack = build(server.method_30611(), snbt, entry, variant);
                String name = stack.method_7964().getString();
                // Selbst-Probe der Prüfkette am frischen Stapel: das Log zeigt, wie die Variante
                // eingestuft wird.
                OpkontorItemDatabase database = OpkontorItemDatabase.getInstance();
                ItemPayload payload = ItemCapture.fromStack(stack);
                OriginalityVerdict verdict = database.checkOriginality(payload);
                OpkontorLog.info("Entwicklungsumgebung: Testitem ausgegeben - " + name
                    + " -> Pruefung sagt: " + verdict.status()
                    + (verdict.reason().isBlank() ? "" : " (" + verdict.reason() + ")")
                    + " | handelbar: " + (database.knowsCustomModelData(payload.customModelData)
                        || database.knowsSignature(ItemCapture.signatureLine(payload.lore))
                        || database.carriesCatalogLore(payload.itemDbKey, payload.lore))
                    + " | itemDbKey: '" + payload.itemDbKey + "'");
                // If the stack does not fit in the inventory, it is dropped at the player.
                if (!player.method_31548().method_7394(stack)) {
                    // Volles Inventar: das Item wird fallen gelassen.
                    player.method_7328(stack, false);
                }
            } catch (Exception exception) {
                OpkontorLog.warn("Testitem (" + variant + ") konnte nicht gebaut werden.", exception);
            }
        });
        return true;
    }

    /** Baustein: das Katalog-Item in der Variante. */
    private static class_1799 build(class_5455 access, String snbt, ItemDbEntry entry, Variant variant) {
        class_2487 nbt;
        try {
            nbt = class_2522.method_67315(snbt);
        } catch (Exception exception) {
            throw new IllegalStateException("SNBT von " + entry.internalname + " ist nicht lesbar.", exception);
        }
        class_6903<class_2520> ops = access.method_57093(class_2509.field_11560);
        // The ops carry the server's registry access, which the parse needs for registry
        // references.
        class_1799 stack = class_1799.field_24671.parse(ops, nbt)
            .getOrThrow(message -> new IllegalStateException("Item aus " + entry.internalname + " nicht baubar: " + message));
        switch (variant) {
            case ORIGINAL -> {
                // bleibt unverändert
            }
            case RENAMED -> stack.method_57379(class_9334.field_49631,
                class_2561.method_43470("Geklaute " + entry.plainDisplayName()).method_27694(style -> style.method_10978(false)));
            case ENCHANTED -> addExtraEnchantment(access, stack);
            case RESIGNED -> replaceSignature(stack);
        }
        return stack;
    }

    /** Liest das SNBT des Katalog-Eintrags aus seiner Datei im Item-Verzeichnis. */
    private static String readSnbt(ItemDbEntry entry) {
        Path file = OpkontorItemDatabase.getInstance().itemsDir().resolve(entry.internalname + ".json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or JSON-null "nbttag" becomes "", which the next check rejects.
            String snbt = json.has("nbttag") && !json.get("nbttag").isJsonNull() ? json.get("nbttag").getAsString() : "";
            if (snbt.isBlank()) {
                throw new IllegalStateException("Eintrag " + entry.internalname + " hat kein SNBT.");
            }
            return snbt;
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Katalogdatei " + file.getFileName() + " nicht lesbar.", exception);
        }
    }

    /** Tauscht die erste Signatur-Zeile der Lore gegen eine fremde aus. */
    private static void replaceSignature(class_1799 stack) {
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore == null) {
            return;
        }
        List<class_2561> lines = new ArrayList<>();
        boolean replaced = false;
        for (class_2561 line : lore.comp_2400()) {
            // Only the first matching line is replaced. If the lore has none, or there is no lore
            // at all, the RESIGNED variant stays identical to ORIGINAL.
            if (!replaced && line.getString().contains("Signiert von ")) {
                lines.add(class_2561.method_43470("Signiert von Betrueger am 01.01.2020").method_27694(style -> style.method_10978(false)));
                replaced = true;
            } else {
                lines.add(line);
            }
        }
        if (replaced) {
            stack.method_57379(class_9334.field_49632, new class_9290(lines));
        }
    }

    /** Fügt den vorhandenen Verzauberungen Dornen III hinzu. */
    private static void addExtraEnchantment(class_5455 access, class_1799 stack) {
        class_2378<class_1887> registry = access.method_46759(class_7924.field_41265).orElse(null);
        // Without the registry or the enchantment, the stack stays unchanged, so ENCHANTED then
        // equals ORIGINAL.
        if (registry == null) {
            return;
        }
        class_6880<class_1887> holder = registry.method_10223(EXTRA_ENCHANTMENT)
            .orElse(null);
        if (holder == null) {
            return;
        }
        // The builder starts from the stack's current enchantments, so the existing ones are kept.
        class_9304.class_9305 builder = new class_9304.class_9305(class_1890.method_57532(stack));
        builder.method_57547(holder, 3);
        class_1890.method_57530(stack, builder.method_57549());
    }

    /** Einzeiler für den Chat: welche Variante es ist und wie sie eingestuft werden muss. */
    public static class_2561 describe(ItemDbEntry entry, Variant variant) {
        String suffix = switch (variant) {
            case ORIGINAL -> " - unveraendert, muss als \"Original\" gelten";
            case RENAMED -> " - umbenannt, muss als \"Nicht-Original\" gelten";
            case ENCHANTED -> " - Dornen III dazu, muss als \"Nicht-Original\" gelten";
            case RESIGNED -> " - umsigniert, muss als \"Nicht-Original\" gelten";
        };
        // ORIGINAL gets one formatting and every other variant another, so the expected verdict
        // can be told apart at a glance.
        return class_2561.method_43470(entry.plainDisplayName() + suffix)
            .method_27692(variant == Variant.ORIGINAL ? class_124.field_1060 : class_124.field_1065);
    }

    /** Die Reihenfolge der ausgegebenen Varianten. */
    public static List<Variant> allVariants() {
        // This order is the order in which the variants are given and announced.
        return List.of(Variant.ORIGINAL, Variant.RENAMED, Variant.ENCHANTED, Variant.RESIGNED);
    }
}
