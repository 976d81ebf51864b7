// Stand-in for Minecraft's DimensionType (the game can't be had here).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
