// Stand-in for Fabric Loader's custom metadata value (OPKONTOR test host; not the real loader).
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;

/**
 * Only object and string access exist here, while Fabric Loader's CustomValue also has getType and
 * number, boolean, array and null access.
 */
public class CustomValue {
    private final JsonElement value;

    CustomValue(JsonElement value) {
        this.value = value;
    }

    public CvObject getAsObject() {
        if (!value.isJsonObject()) {
            throw new ClassCastException("not an object");
        }
        return new CvObject(value);
    }

    public String getAsString() {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new ClassCastException("not a string");
        }
        return value.getAsString();
    }

    public static final class CvObject extends CustomValue {
        private final JsonElement object;

        CvObject(JsonElement object) {
            super(object);
            this.object = object;
        }

        public CustomValue get(String key) {
            JsonElement element = object.getAsJsonObject().get(key);
            return element == null ? null : new CustomValue(element);
        }
    }
}
