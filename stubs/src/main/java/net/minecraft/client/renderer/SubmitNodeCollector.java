// Stand-in for Minecraft's SubmitNodeCollector (the game can't be had here): only named by a mixin.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
