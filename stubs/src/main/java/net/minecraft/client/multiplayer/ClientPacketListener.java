// Stand-in for Minecraft's ClientPacketListener (the game can't be had here): the connection to a
// server and the players it lists online.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;

public class ClientPacketListener {
    private final Collection<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }
}
