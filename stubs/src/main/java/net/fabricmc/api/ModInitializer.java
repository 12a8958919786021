// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer): the "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
