// Stand-in for Mod Menu's config screen factory (Mod Menu can't be had here): Mod Menu hands in its
// own screen as the parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
