// Stand-in for Minecraft's Options (the game can't be had here): the key bindings a mixin extends.
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
