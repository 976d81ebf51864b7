// Stand-in for Minecraft's PoseStack (the game can't be had here): only named by a mixin.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
