// Stand-in for Minecraft's ClickEvent (the game can't be had here): opening a link.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
