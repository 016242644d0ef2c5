/*
 * Sync parameters: last known block index, an AuthContext, a list of TabPlayer entries and a
 * ratings version.
 */
package com.telteria.opkontor.client.classes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class SyncRequest {
    public long lastIndex;
    public AuthContext auth;
    /**
     * Empty by default, not null, so players can be added at once.
     */
    public List<TabPlayer> tabPlayers = new ArrayList<>();
    /** Eigene Rating-Version; leer bei Erst-Sync. */
    public String ratingsVersion = "";
}
