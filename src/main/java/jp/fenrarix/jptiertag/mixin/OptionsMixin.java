/*
 * Appends the mod's three key mappings to the options key array at the start of load, so they are
 * in the array when load runs. @Mutable allows the final field to be reassigned with a new, larger
 * array.
 */
package jp.fenrarix.jptiertag.mixin;

import java.util.ArrayList;
import java.util.Arrays;

import jp.fenrarix.jptiertag.JpTierTag;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
abstract class OptionsMixin {
    @Shadow @Final @Mutable
    public KeyMapping[] keyMappings;

    @Inject(method = "load", at = @At("HEAD"))
    private void jptiertag$registerConfigKeyBeforeLoadingBindings(final CallbackInfo callbackInfo) {
        final ArrayList<KeyMapping> mappings = new ArrayList<>(Arrays.asList(this.keyMappings));
        // The contains checks keep each key from being added twice when load runs more than once.
        if (!mappings.contains(JpTierTag.OPEN_CONFIG_KEY)) mappings.add(JpTierTag.OPEN_CONFIG_KEY);
        if (!mappings.contains(JpTierTag.CYCLE_SOURCE_KEY)) mappings.add(JpTierTag.CYCLE_SOURCE_KEY);
        if (!mappings.contains(JpTierTag.SEARCH_PLAYER_KEY)) mappings.add(JpTierTag.SEARCH_PLAYER_KEY);
        this.keyMappings = mappings.toArray(KeyMapping[]::new);
    }
}
