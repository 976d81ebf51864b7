/*
 * Adds to every entity render state a field for an extra name-tag line. The field is read and
 * written through SecondaryLineHolder, so other code can cast any render state to that interface.
 */
package jp.fenrarix.jptiertag.mixin;

import jp.fenrarix.jptiertag.render.SecondaryLineHolder;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
abstract class EntityRenderStateMixin implements SecondaryLineHolder {
    @Unique private Component jptiertag$secondaryLine;

    @Override
    public Component jptiertag$getSecondaryLine() { return this.jptiertag$secondaryLine; }

    @Override
    public void jptiertag$setSecondaryLine(final Component line) { this.jptiertag$secondaryLine = line; }
}
