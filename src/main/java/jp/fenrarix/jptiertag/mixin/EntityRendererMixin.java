/*
 * After vanilla fills an entity's name-tag render state, this asks JpTierTag for an extra line for
 * each player that has a name tag. That line is placed in the render state's score text, ahead of
 * any score already there. The SecondaryLineHolder field is not used here.
 */
package jp.fenrarix.jptiertag.mixin;

import jp.fenrarix.jptiertag.JpTierTag;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
abstract class EntityRendererMixin {
    @Inject(method = "extractNameTags(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;FDD)V",
            at = @At("RETURN"))
    private void jptiertag$addWrappedLine(
            final Entity entity,
            final EntityRenderState renderState,
            final float partialTicks,
            final double cameraDistanceSq,
            final double scale,
            final CallbackInfo ci
    ) {
        this.jptiertag$storeLine(entity, renderState);
    }

    private void jptiertag$storeLine(final Entity entity, final EntityRenderState renderState) {
        // Non-player entities, and players whose name tag was not set this frame, are left
        // untouched.
        if (!(entity instanceof Player player) || renderState.nameTag == null) return;
        final Component line = JpTierTag.secondaryNametagLine(
                player.getUUID(),
                player.getGameProfile().name(),
                renderState.nameTag
        );
        if (line == null) return;

        // Copying keeps the component returned by JpTierTag unchanged; with line "X" and score
        // "12", scoreText becomes "X | 12".
        renderState.scoreText = renderState.scoreText == null
                ? line
                : line.copy().append(Component.literal(" | ")).append(renderState.scoreText);
    }
}
