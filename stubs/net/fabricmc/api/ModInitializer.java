/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.api;

/** A "main" entrypoint: the loader creates it and calls onInitialize once. */
public interface ModInitializer {
    void onInitialize();
}
