// Stand-in for Minecraft's CameraRenderState (the game can't be had here): only named by a mixin.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
