/*
 * Calls JpTierTag.clientTick with the client instance at the end of every client tick. The cast
 * through Object is needed because the mixin class is not typed as Minecraft.
 */
package jp.fenrarix.jptiertag.mixin;

import jp.fenrarix.jptiertag.JpTierTag;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    @Inject(method = "tick", at = @At("RETURN"))
    private void jptiertag$afterTick(final CallbackInfo callbackInfo) {
        JpTierTag.clientTick((Minecraft)(Object)this);
    }
}
