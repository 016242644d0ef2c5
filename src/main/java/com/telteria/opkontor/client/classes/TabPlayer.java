/*
 * A uuid and name pair; the no-argument constructor leaves both null, and the two-argument one
 * sets both.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TabPlayer {
    public String uuid;
    public String name;

    public TabPlayer() {
    }

    public TabPlayer(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
