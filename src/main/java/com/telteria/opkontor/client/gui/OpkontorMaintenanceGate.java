package com.telteria.opkontor.client.gui;

import com.telteria.opkontor.client.classes.MaintenanceInfo;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side state of the server's maintenance mode: whether it is active,
 * its message and the planned end.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorMaintenanceGate {
    /**
     * How long past the planned end an unreachable server is still explained
     * as an overrunning maintenance.
     */
    private static final Duration OVERRUN_GRACE = Duration.ofMinutes(15);

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Each field is volatile on its own. A reader may see a new value in one field next to an old
     * value in another.
     */
    private static volatile boolean active;
    private static volatile String message = "";
    private static volatile Instant plannedUntil;

    private OpkontorMaintenanceGate() {
    }

    public static void update(MaintenanceInfo info) {
        if (info == null) {
            clear();
            return;
        }
        // update replaces all three values. restore only fills gaps.
        active = info.active;
        message = info.message == null ? "" : info.message;
        // A blank or unparseable end yields null, which drops the planned window.
        plannedUntil = parseInstant(info.plannedUntil);
    }

    /**
     * Restore the planned window and message from stored values. Never
     * overwrites an already-known window or message, and never activates the
     * gate.
     */
    public static void restore(String plannedUntilIso, String storedMessage) {
        if (plannedUntil == null) {
            plannedUntil = parseInstant(plannedUntilIso);
        }
        // A stored message only fills a blank one; a null storedMessage is ignored.
        if (message.isBlank() && storedMessage != null) {
            message = storedMessage;
        }
    }

    private static void clear() {
        active = false;
        message = "";
        plannedUntil = null;
    }

    public static boolean isActive() {
        return active;
    }

    public static String message() {
        return message.isBlank() ? "OPKONTOR wird gerade gewartet. Ansehen geht weiter, neue Einträge und Gebote erst danach." : message;
    }

    /** The planned end as ISO-8601 text; empty without one. */
    public static String plannedUntilIso() {
        // Read once so the null check and the use see the same value.
        Instant until = plannedUntil;
        return until == null ? "" : until.toString();
    }

    /**
     * Explains an unreachable server by the planned maintenance window.
     * Null when no planned maintenance explains it.
     */
    public static String explainUnreachable() {
        Instant until = plannedUntil;
        if (until == null) {
            return null;
        }
        Instant now = Instant.now();
        // With a planned end at 14:00, this returns the message with the time until 14:00. From
        // 14:00 to 14:15 it returns the overrun text, and from 14:15 on it returns null.
        if (now.isBefore(until)) {
            return message() + " Voraussichtlich bis " + localTime(until) + ".";
        }
        if (now.isBefore(until.plus(OVERRUN_GRACE))) {
            return "Die Wartung dauert länger als geplant. OPKONTOR meldet sich, sobald es weitergeht.";
        }
        return null;
    }

    private static String localTime(Instant instant) {
        // Shown in the system's default time zone.
        return TIME_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
    }

    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Instant.parse needs a UTC instant or an offset. Text without a zone fails and yields
            // null.
            return Instant.parse(value.trim());
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
