// Stand-in for Fabric Loader's mod version (OPKONTOR test host; not the real loader).
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
