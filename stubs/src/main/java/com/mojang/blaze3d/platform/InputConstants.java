// Stand-in for Minecraft's InputConstants (the game can't be had here): the key type the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
