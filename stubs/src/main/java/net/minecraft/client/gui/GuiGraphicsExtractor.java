// Stand-in for Minecraft's GuiGraphicsExtractor (the game can't be had here): records what is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add("fill %d,%d %d,%d #%08X".formatted(x1, y1, x2, y2, argb));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        drawn.add("gradient %d,%d %d,%d #%08X #%08X".formatted(x1, y1, x2, y2, top, bottom));
    }

    public void text(Font font, String text, int x, int y, int argb) {
        drawn.add("text %d,%d #%08X %s".formatted(x, y, argb, text));
    }
}
