// Stand-in for Minecraft's ClientLevel (the game can't be had here): its players, its sky darkness
// (0 to 15) and its dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel {
    private final List<Player> players = new ArrayList<>();
    private final DimensionType dimensionType;
    public int skyDarken;

    public ClientLevel(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public List<Player> players() {
        return players;
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }
}
