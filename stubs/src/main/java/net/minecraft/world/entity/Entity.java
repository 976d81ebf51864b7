// Stand-in for Minecraft's Entity (the game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
