/*
 * Registers a client-side chat command with Brigadier through Fabric's command registration
 * callback; register only adds a listener, and the command tree is built when that event fires.
 * Running the bare command checks the server guard first, then the version gate, and only then
 * schedules the main screen. Each refusal returns 0 and a successful start returns 1. A testitem
 * subtree, visible only in a development environment, looks up a catalog entry by name and hands
 * out every variant or one chosen variant, reporting each outcome as a chat message.
 */
package com.telteria.opkontor.client.command;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.telteria.opkontor.client.dev.OpkontorDevItems;
import com.telteria.opkontor.client.gui.OpkontorOutdatedScreen;
import com.telteria.opkontor.client.gui.OpkontorScreen;
import com.telteria.opkontor.client.gui.OpkontorVersionGate;
import com.telteria.opkontor.client.itemdb.ItemDbEntry;
import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class OpkontorCommand {
    /**
     * The private constructor means the class is never instantiated; all members are static.
     */
    private OpkontorCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            literal("opkontor")
                .executes(context -> {
                    class_310 client = class_310.method_1551();
                    // The guard runs before the version check, so on a blocked server the user
                    // gets the block notice rather than any screen, even when the version is also
                    // outdated.
                    if (!OpsuchtServerGuard.canUseOpkontor(client)) {
                        OpsuchtServerGuard.notifyBlocked(client);
                        return 0;
                    }
                    if (OpkontorVersionGate.isCriticalOutdated()) {
                        // Screens are deferred through client.execute rather than opened inside
                        // the command handler; the outdated screen takes the place of the normal
                        // one and the command reports 0.
                        client.execute(() -> client.method_1507(new OpkontorOutdatedScreen()));
                        return 0;
                    }
                    client.execute(() -> client.method_1507(new OpkontorScreen()));
                    // field_1724 may be null, so the start message is sent only when it is set;
                    // the screen is scheduled either way.
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("OPKONTOR wird gestartet."), false);
                    }
                    return 1;
                })
                .then(devItemsNode())
        ));
    }

    // /opkontor testitem <name> gibt alle Varianten aus;
    // /opkontor testitem ori|unori-name|unori-sig|unori-ench <name> nur eine einzelne.
    // Nur in der Entwicklungsumgebung verfuegbar.
    private static LiteralArgumentBuilder<FabricClientCommandSource> devItemsNode() {
        // The requires predicate hides the whole subtree outside a development environment. Every
        // branch ends in a greedy string, so names containing spaces are taken whole. The bare
        // form passes null to mean all variants.
        return literal("testitem")
            .requires(source -> devItemsAvailable())
            .then(argument("name", StringArgumentType.greedyString())
                .executes(context -> giveTestItems(StringArgumentType.getString(context, "name"), null)))
            .then(literal("ori")
                .then(argument("name", StringArgumentType.greedyString())
                    .executes(context -> giveTestItems(
                        StringArgumentType.getString(context, "name"), OpkontorDevItems.Variant.ORIGINAL))))
            .then(literal("unori-name")
                .then(argument("name", StringArgumentType.greedyString())
                    .executes(context -> giveTestItems(
                        StringArgumentType.getString(context, "name"), OpkontorDevItems.Variant.RENAMED))))
            .then(literal("unori-sig")
                .then(argument("name", StringArgumentType.greedyString())
                    .executes(context -> giveTestItems(
                        StringArgumentType.getString(context, "name"), OpkontorDevItems.Variant.RESIGNED))))
            .then(literal("unori-ench")
                .then(argument("name", StringArgumentType.greedyString())
                    .executes(context -> giveTestItems(
                        StringArgumentType.getString(context, "name"), OpkontorDevItems.Variant.ENCHANTED))));
    }

    private static boolean devItemsAvailable() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    /**
     * Returns the number of variants actually given, which becomes the command result, so 0 means
     * nothing was handed out. A null onlyVariant expands to allVariants(); otherwise the list
     * holds just that one variant.
     */
    private static int giveTestItems(String name, OpkontorDevItems.Variant onlyVariant) {
        class_310 client = class_310.method_1551();
        ItemDbEntry entry = OpkontorDevItems.find(name);
        if (entry == null) {
            tell(client, class_2561.method_43470("Kein Katalog-Eintrag zu \"" + name + "\" gefunden.")
                .method_27692(class_124.field_1061));
            return 0;
        }
        List<OpkontorDevItems.Variant> variants = onlyVariant == null
            ? OpkontorDevItems.allVariants() : List.of(onlyVariant);
        int given = 0;
        // Each variant is tried separately: an exception is reported in red and the loop goes on,
        // and a give that returns false counts as neither success nor error. Example: with four
        // variants, one throwing and one returning false, given ends at 2, with two description
        // lines and one error line.
        for (OpkontorDevItems.Variant variant : variants) {
            try {
                if (OpkontorDevItems.give(client, entry, variant)) {
                    tell(client, OpkontorDevItems.describe(entry, variant));
                    given++;
                }
            } catch (Exception exception) {
                // A null exception message falls back to a generic text, so the red chat line is
                // never blank.
                tell(client, class_2561.method_43470(exception.getMessage() == null
                    ? "Testitem konnte nicht ausgegeben werden." : exception.getMessage())
                    .method_27692(class_124.field_1061));
            }
        }
        // The hint appears only when no variant was given at all, and it comes in addition to any
        // per-variant error lines.
        if (given == 0) {
            tell(client, class_2561.method_43470("Nichts ausgegeben - laeuft die Welt im Einzelspieler?")
                .method_27692(class_124.field_1061));
        }
        return given;
    }

    /**
     * Drops the message silently when field_1724 is null, so callers need no check of their own.
     */
    private static void tell(class_310 client, class_2561 message) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(message, false);
        }
    }
}
