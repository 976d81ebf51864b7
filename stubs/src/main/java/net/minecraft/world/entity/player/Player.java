// Stand-in for Minecraft's Player (the game can't be had here): an entity with a profile, whose
// display name is its plain name.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final GameProfile profile;

    public Player(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Component getDisplayName() {
        return Component.literal(profile.name());
    }
}
