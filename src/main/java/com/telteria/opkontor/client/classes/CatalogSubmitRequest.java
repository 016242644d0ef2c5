/*
 * Single-item form: an AuthContext plus item id, display name, custom model data, SNBT string and
 * category; customModelData defaults to 0.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CatalogSubmitRequest {
    public AuthContext auth;
    public String itemId;
    public String displayName;
    public int customModelData;
    public String itemSnbt;
    public String category;
}
