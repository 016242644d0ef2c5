/*
 * Result holder with an ok flag, a status string and a message, all unset by default.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CatalogSubmitResponse {
    public boolean ok;
    public String status;
    public String message;
}
