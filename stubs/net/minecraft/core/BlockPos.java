// Stand-in for the Minecraft host: the block an entity stands in.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
