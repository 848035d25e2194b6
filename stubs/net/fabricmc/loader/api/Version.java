/* Stand-in for the Fabric class of this name, not Fabric's code: only what this project calls, written from its callers. */
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
