// Stand-in for Minecraft's chat (the game can't be had here): keeps the messages it was given.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
