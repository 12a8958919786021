// Stand-in for Fabric Loader's EnvType (net.fabricmc.api.EnvType): the physical side.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
