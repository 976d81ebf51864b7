/*
 * Changes how a third-party cosmetics renderer places its nameplate icon, so the name is no longer
 * shifted sideways and the icon is drawn smaller, lower and to the right of the name. Every
 * injection uses require = 0, so a missing target method or constant is skipped and does not stop
 * the mixin from loading.
 */
package jp.fenrarix.jptiertag.mixin.essential;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "gg.essential.cosmetics.IconCosmeticRenderer", remap = false)
abstract class IconCosmeticRendererMixin {
    @Inject(
            method = "getNameplateXOffset",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void jptiertag$keepNameInPlace(CallbackInfoReturnable<Float> callback) {
        // Setting a return value at the head cancels the original offset calculation, so the name
        // stays centred.
        callback.setReturnValue(0.0F);
    }

    @ModifyConstant(
            method = "drawNameTagIconAndVersionConsistentPadding",
            constant = @Constant(floatValue = 7.0F),
            require = 0)
    private float jptiertag$tinyIcon(float size) {
        return 3.0F;
    }

    @ModifyConstant(
            method = "drawNameTagIconAndVersionConsistentPadding",
            constant = @Constant(floatValue = 3.5F),
            require = 0)
    private float jptiertag$lowerIcon(float centreY) {
        return 8.0F;
    }

    @ModifyConstant(
            method = "drawNameTagIconAndVersionConsistentPadding",
            constant = @Constant(intValue = 9),
            require = 0)
    private int jptiertag$noLeftPad(int padding) {
        return 0;
    }

    @ModifyVariable(
            method = "drawNameTagIconAndVersionConsistentPadding",
            at = @At("STORE"),
            ordinal = 2,
            require = 0)
    private float jptiertag$iconRight(float centreX) {
        // Adds back the original 5.5 shift, then moves right by twice that point's distance from
        // the centre, plus 2. For example, a stored -20 becomes -14.5, the width is 29, and the
        // result is 16.5.
        float vanillaX = centreX + 5.5F;
        float width = Math.abs(vanillaX) * 2.0F;
        return vanillaX + width + 2.0F;
    }
}
