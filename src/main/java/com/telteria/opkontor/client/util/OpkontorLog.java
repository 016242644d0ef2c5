/*
 * Prints the mod's log lines to standard output for info and debug, or to standard error for warn
 * and error. Each line is prefixed with the tag and the level, and a stack trace follows when a
 * throwable is given.
 */
package com.telteria.opkontor.client.util;

import java.io.PrintStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Schreibt die Protokollzeilen des Mods in die Spielkonsole.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorLog {
    private static final String PREFIX = "[OPKONTOR] ";

    private OpkontorLog() {
    }

    public static void info(String message) {
        write(System.out, "INFO", message, null);
    }

    /** Only printed in alpha builds and in the development environment. */
    public static void debug(String message) {
        // This check runs on every call, so debug lines are dropped whenever
        // OpkontorBuild.isDebugLoggingEnabled() returns false at that moment.
        if (OpkontorBuild.isDebugLoggingEnabled()) {
            write(System.out, "DEBUG", message, null);
        }
    }

    public static void warn(String message, Throwable throwable) {
        write(System.err, "WARN", message, throwable);
    }

    public static void error(String message, Throwable throwable) {
        write(System.err, "ERROR", message, throwable);
    }

    private static void write(PrintStream out, String level, String message, Throwable throwable) {
        // Example: level WARN with message x prints "[OPKONTOR] WARN x", and any stack trace goes
        // to the same stream so it stays under its line.
        out.println(PREFIX + level + " " + message);
        if (throwable != null) {
            throwable.printStackTrace(out);
        }
    }
}
