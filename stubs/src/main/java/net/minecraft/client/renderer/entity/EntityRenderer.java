// Stand-in for Minecraft's EntityRenderer (the game can't be had here): the target of two mixins.
package net.minecraft.client.renderer.entity;

public class EntityRenderer {
}
