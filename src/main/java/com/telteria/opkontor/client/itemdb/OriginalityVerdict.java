package com.telteria.opkontor.client.itemdb;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Urteil über die Originalität eines Items gegenüber dem Katalog.
 *
 * <p>{@link #UNKNOWN} steht für Items, zu denen der Katalog keine Aussage erlaubt; sie gelten weder als
 * original noch als verändert.
 */
@Environment(EnvType.CLIENT)
public record OriginalityVerdict(OriginalityVerdict.Status status, String reason) {

    @Environment(EnvType.CLIENT)
    public enum Status { ORIGINAL, MODIFIED, UNKNOWN }

    /**
     * Shared instance; an unknown verdict always carries an empty reason.
     */
    public static final OriginalityVerdict UNKNOWN = new OriginalityVerdict(Status.UNKNOWN, "");

    public static OriginalityVerdict original() {
        return new OriginalityVerdict(Status.ORIGINAL, "");
    }

    public static OriginalityVerdict modified(String reason) {
        // A null reason becomes "", so reason is never null.
        return new OriginalityVerdict(Status.MODIFIED, reason == null ? "" : reason);
    }

    public boolean isOriginal() {
        return status == Status.ORIGINAL;
    }

    public boolean isModified() {
        return status == Status.MODIFIED;
    }

    /** Kurzlabel fürs HUD; leer bei {@link Status#UNKNOWN}. */
    public String label() {
        // UNKNOWN yields an empty label, so the HUD shows nothing for items the catalog cannot
        // judge.
        return switch (status) {
            case ORIGINAL -> "Original";
            case MODIFIED -> "Nicht-Original";
            case UNKNOWN -> "";
        };
    }
}
