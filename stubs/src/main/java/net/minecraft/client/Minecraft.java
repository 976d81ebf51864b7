// Stand-in for Minecraft's client (the game can't be had here): the level, the local player and the
// connection the host joins it to, the screens and chat, and the tasks queued for the next tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public Player player;
    public ClientPacketListener connection;
    public boolean singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: runs the tasks queued before it. */
    public void tick() {
        for (int count = tasks.size(); count > 0; count--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
    }
}
