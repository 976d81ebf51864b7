// Stand-in for Minecraft's EntityRenderState (the game can't be had here): the name tag and the
// score text drawn under it.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public Component nameTag;
    public Component scoreText;
    public Object nameTagAttachment;
}
