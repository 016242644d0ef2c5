// Stand-in for Fabric Loader's client entrypoint interface (OPKONTOR test host; not the real loader).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
