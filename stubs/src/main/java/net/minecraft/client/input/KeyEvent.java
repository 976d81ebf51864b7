// Stand-in for Minecraft's KeyEvent (the game can't be had here): a GLFW key code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
