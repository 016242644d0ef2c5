/*
 * Batch result with ok defaulting to true, counts of submitted, duplicate and failed entries, a
 * message, a url and per-item results.
 */
package com.telteria.opkontor.client.classes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class CatalogBatchSubmitResponse {
    public boolean ok = true;
    public int submitted;
    public int duplicates;
    public int failed;
    public String message = "";
    public String url;
    public List<Item> items = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    public static class Item {
        /**
         * Defaults to -1, so an item with no index set is told apart from position 0.
         */
        public int index = -1;
        public String displayName = "";
        public String internalname = "";
        public String status = "";
        public String message = "";
    }
}
