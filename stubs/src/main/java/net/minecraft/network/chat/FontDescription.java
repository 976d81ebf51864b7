// Stand-in for Minecraft's FontDescription (the game can't be had here): which font draws a text.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
