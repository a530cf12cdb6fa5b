/* Stand-in for NeoForge SPI's IModInfo (stubs/): a mod's version as the mods.toml gives it. */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getVersion();
}
