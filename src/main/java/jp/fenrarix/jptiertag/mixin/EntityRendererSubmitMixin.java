/*
 * Runs after each name-tag submission and reads the secondary line stored on the render state
 * through SecondaryLineHolder. It stops when there is no line or no name-tag attachment point.
 * Because require = 0, Mixin does not fail if submitNameTag with this signature is not found.
 */
package jp.fenrarix.jptiertag.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.fenrarix.jptiertag.render.SecondaryLineHolder;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
abstract class EntityRendererSubmitMixin {
    @Inject(method = "submitNameTag", at = @At("RETURN"), require = 0)
    private void jptiertag$submitWrappedLine(
            final EntityRenderState state,
            final PoseStack pose,
            final SubmitNodeCollector collector,
            final CameraRenderState camera,
            final CallbackInfo ci
    ) {
        // The cast works because EntityRenderStateMixin makes every EntityRenderState implement
        // SecondaryLineHolder.
        final Component line = ((SecondaryLineHolder)state).jptiertag$getSecondaryLine();
        if (line == null || state.nameTagAttachment == null) return;
    }
}
