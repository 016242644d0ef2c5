/*
 * Active flag with a message and a planned end, both defaulting to empty strings.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MaintenanceInfo {
    public boolean active;
    public String message = "";
    public String plannedUntil = "";
}
