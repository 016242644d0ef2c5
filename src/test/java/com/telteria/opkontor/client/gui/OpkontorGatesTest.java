/*
 * Both gates keep static state, so each step builds on what the previous one left. The version
 * gate is fed by update(critical, message, latest), and its screen change is checked after
 * mc.runTasks(). The maintenance gate is fed either by restore, with a saved window and message,
 * or by update, with a MaintenanceInfo. What explainUnreachable returns depends on how far the
 * current time lies from plannedUntil.
 */
package com.telteria.opkontor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.classes.MaintenanceInfo;

import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

/** The version gate swaps only the mod's screens; the maintenance gate explains an unreachable backend around its window. */
class OpkontorGatesTest {
    /**
     * Minimal screen subclass that the version gate replaces, unlike the chat screen opened later.
     */
    static final class KontorScreen extends class_437 {
        KontorScreen() {
            super(class_2561.method_43470("Kontor"));
        }
    }

    @Test
    void versionGate() throws Exception {
        System.setProperty("fabric.gameDir", Files.createTempDirectory("opkontor-gate").toString());
        class_310 mc = class_310.method_1551();
        mc.method_1507(new KontorScreen());
        // Not critical: the open screen and the outdated flag stay as they are.
        OpkontorVersionGate.update(false, "", "1.0.1");
        mc.runTasks();
        assertTrue(mc.field_1755 instanceof KontorScreen && !OpkontorVersionGate.isCriticalOutdated());
        // Critical: after the task run the mod screen is swapped for the outdated screen, and the
        // message and latest version are kept.
        OpkontorVersionGate.update(true, "Zu alt", "1.0.5");
        mc.runTasks();
        assertTrue(mc.field_1755 instanceof OpkontorOutdatedScreen);
        assertEquals("Zu alt|1.0.5", OpkontorVersionGate.message() + "|" + OpkontorVersionGate.latestVersion());
        class_437 chat = new class_408("", false);
        mc.method_1507(chat);
        OpkontorVersionGate.update(true, "Zu alt", "1.0.5");
        mc.runTasks();
        assertTrue(mc.field_1755 == chat, "a foreign screen stays");
    }

    @Test
    void maintenanceGate() {
        Instant now = Instant.now();
        // The saved window ends one hour ahead, so the text appends the expected end to the saved
        // message.
        OpkontorMaintenanceGate.restore(now.plus(1, ChronoUnit.HOURS).toString(), "Gespeichert");
        assertFalse(OpkontorMaintenanceGate.isActive(), "restore never activates");
        assertTrue(OpkontorMaintenanceGate.explainUnreachable().startsWith("Gespeichert Voraussichtlich bis "));

        MaintenanceInfo info = new MaintenanceInfo();
        info.active = true;
        // Still active ten minutes past the planned end, so the text says maintenance is
        // overrunning.
        info.plannedUntil = now.minus(10, ChronoUnit.MINUTES).toString();
        OpkontorMaintenanceGate.update(info);
        assertTrue(OpkontorMaintenanceGate.isActive() && OpkontorMaintenanceGate.message().startsWith("OPKONTOR wird gerade gewartet."));
        assertTrue(OpkontorMaintenanceGate.explainUnreachable().startsWith("Die Wartung dauert länger als geplant."));
        OpkontorMaintenanceGate.restore(now.plus(1, ChronoUnit.HOURS).toString(), "Alt");
        assertEquals(info.plannedUntil, OpkontorMaintenanceGate.plannedUntilIso(), "restore keeps a known window");

        // Twenty minutes past the end lies beyond the span still blamed on maintenance, so no
        // explanation is given.
        info.plannedUntil = now.minus(20, ChronoUnit.MINUTES).toString();
        OpkontorMaintenanceGate.update(info);
        assertNull(OpkontorMaintenanceGate.explainUnreachable(), "15 minutes past the end");
        // Not an instant string with a zone, so parsing fails and the stored window is empty.
        info.plannedUntil = "2030-01-01 10:00";
        OpkontorMaintenanceGate.update(info);
        assertEquals("", OpkontorMaintenanceGate.plannedUntilIso());
        // A null info switches the gate off.
        OpkontorMaintenanceGate.update(null);
        assertFalse(OpkontorMaintenanceGate.isActive());
    }
}
