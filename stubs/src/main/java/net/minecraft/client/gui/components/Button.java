// Stand-in for Minecraft's Button (the game can't be had here): a label, its row (y), an active flag
// and an action run when it is pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button {
    public boolean active = true;
    private final Component message;
    private final OnPress onPress;
    private final int y;

    private Button(Component message, OnPress onPress, int y) {
        this.message = message;
        this.onPress = onPress;
        this.y = y;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public int getY() {
        return y;
    }

    /** A click on the button: an inactive one does nothing. */
    public void onPress() {
        if (active) onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int y;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.y = y;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, y);
        }
    }
}
