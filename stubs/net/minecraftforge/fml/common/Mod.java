// Stand-in for the Forge host: marks the mod's main class.
package net.minecraftforge.fml.common;

public @interface Mod {
    String value();
}
