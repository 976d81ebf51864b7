/*
 * Passes the player's display name, UUID and profile name through JpTierTag.decorate, with false
 * as the last argument; the tab list passes true. Priority 900, below the default 1000, changes
 * the order relative to other mixins on Player.
 */
package jp.fenrarix.jptiertag.mixin;

import jp.fenrarix.jptiertag.JpTierTag;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 900)
abstract class PlayerMixin {
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void jptiertag$decorateNametag(final CallbackInfoReturnable<Component> cir) {
        final Player player = (Player)(Object)this;
        cir.setReturnValue(JpTierTag.decorate(player.getUUID(), player.getGameProfile().name(), cir.getReturnValue(), false));
    }
}
