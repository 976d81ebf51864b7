// Stand-in for Minecraft's tab list (the game can't be had here): the target of a mixin.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}
