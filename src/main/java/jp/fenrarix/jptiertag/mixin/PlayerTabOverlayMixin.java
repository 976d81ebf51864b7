/*
 * Hooks the player tab list in two places. When the list is about to be shown, tab player data is
 * requested. Each displayed entry name is passed through JpTierTag.decorate with the profile id
 * and name, using true as the last argument where name tags use false.
 */
package jp.fenrarix.jptiertag.mixin;

import jp.fenrarix.jptiertag.JpTierTag;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerTabOverlay.class, priority = 900)
abstract class PlayerTabOverlayMixin {
    @Inject(method = "setVisible", at = @At("HEAD"))
    private void jptiertag$fetchTabPlayers(final boolean visible, final CallbackInfo ci) {
        // Only showing the list triggers a request; hiding it does nothing.
        if (visible) JpTierTag.requestTabPlayers();
    }

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void jptiertag$decoratePlayerList(final PlayerInfo info, final CallbackInfoReturnable<Component> cir) {
        cir.setReturnValue(JpTierTag.decorate(info.getProfile().id(), info.getProfile().name(), cir.getReturnValue(), true));
    }
}
