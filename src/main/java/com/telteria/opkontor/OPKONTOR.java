package com.telteria.opkontor;

/**
 * Gemeinsame Kennzeichen fuer das Fabric-Grundgeruest.
 */
public final class OPKONTOR {
    /** Interne und maschinenlesbare Mod-ID. */
    public static final String MOD_ID = "opkontor";

    /**
     * Holds only constants; the private constructor keeps the class from being instantiated.
     */
    private OPKONTOR() {
    }
}
