/*
 * Batch form of CatalogSubmitRequest: one AuthContext covers a list of items whose fields match
 * those of the single request.
 */
package com.telteria.opkontor.client.classes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CatalogBatchSubmitRequest {
    public AuthContext auth;
    /**
     * Starts as an empty list, not null, so items can be added at once.
     */
    public List<Item> items = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    public static class Item {
        public String itemId;
        public String displayName;
        public int customModelData;
        public String itemSnbt;
        public String category;
    }
}
