// Stand-in for Fabric Loader's mod metadata, backed by the parsed fabric.mod.json (OPKONTOR test host).
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final JsonObject json;

    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    public Version getVersion() {
        return new Version(json.get("version").getAsString());
    }

    public CustomValue getCustomValue(String key) {
        JsonObject custom = json.getAsJsonObject("custom");
        return custom == null || !custom.has(key) ? null : new CustomValue(custom.get(key));
    }
}
