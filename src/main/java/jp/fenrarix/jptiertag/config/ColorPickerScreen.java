/*
 * Edits the line colour of one tier source with the picker drawn by ColorPickerMetrics, holding
 * the colour as HSV so the hue is kept even when the RGB turns grey or black. A left click chooses
 * which area a drag drives, each click or drag writes the new RGB into the config at once, and the
 * config is saved on release, on reset and on close, which returns to the parent screen.
 */
package jp.fenrarix.jptiertag.config;

import jp.fenrarix.jptiertag.JpTierTag;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.Hsv;
import jp.fenrarix.jptiertag.render.RankColorSlot;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ColorPickerScreen extends Screen {
    private final Screen parent;
    private final TierSource source;
    private Hsv hsv;
    private boolean draggingSv;
    private boolean draggingHue;
    private int svSize = 96;

    public ColorPickerScreen(Screen parent, TierSource source) {
        super(Component.literal(source.displayName() + " の線"));
        this.parent = parent;
        this.source = source;
        hsv = Hsv.fromRgb(JpTierTag.config().lineColor(source));
    }

    @Override
    protected void init() {
        // Clamped to 48 to 96: it shrinks to fit the height left after title, swatch and buttons,
        // and the width left after the hue strip, but never below 48. A 400×150 window gives
        // min(58, 338) = 58.
        svSize = Math.min(96, Math.max(48, Math.min(height - 92, width - 48 - ColorPickerMetrics.HUE_WIDTH)));
        addRenderableWidget(Button.builder(Component.literal("この色に戻す"), button -> {
            JpTierTag.config().resetLineColor(source);
            // Reread from the config so the picker shows the restored colour.
            hsv = Hsv.fromRgb(JpTierTag.config().lineColor(source));
            JpTierTag.saveConfig();
        }).bounds(width / 2 - 155, height - 52, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("完了"), button -> onClose())
            .bounds(width / 2 + 5, height - 52, 150, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.text(font, source.displayName(), svX(), svY() - 14, 0xFFFFFFFF);
        ColorPickerMetrics.paint(graphics, hsv, svX(), svY(), svSize);
        graphics.text(font, RankColorSlot.hex(hsv.toRgb()), svX(), svY() + svSize + 32, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the left button picks; other buttons and clicks outside both areas fall through to
        // the buttons.
        if (event.button() == 0 && applyPointer(event.x(), event.y(), true)) {
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags only count after a left click started inside one of the areas.
        if (event.button() == 0 && (draggingSv || draggingHue) && applyPointer(event.x(), event.y(), false)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both flags clear on any release, so the next drag needs a new click.
        draggingSv = false;
        draggingHue = false;
        if (event.button() == 0) {
            JpTierTag.saveConfig();
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        JpTierTag.saveConfig();
        // The save runs first, so the colour is stored even when no screen can be switched.
        if (minecraft == null) {
            return;
        }
        minecraft.gui.setScreen(parent);
    }

    private boolean applyPointer(double mouseX, double mouseY, boolean startDrag) {
        int pickerX = svX();
        int pickerY = svY();
        // Must match the hue strip position used by ColorPickerMetrics.paint.
        int hueX = pickerX + svSize + 8;
        boolean inSv = mouseX >= pickerX && mouseX < pickerX + svSize
            && mouseY >= pickerY && mouseY < pickerY + svSize;
        boolean inHue = mouseX >= hueX && mouseX < hueX + ColorPickerMetrics.HUE_WIDTH
            && mouseY >= pickerY && mouseY < pickerY + svSize;
        if (startDrag) {
            draggingSv = inSv;
            draggingHue = inHue;
        }
        // A drag stays on the part it started on, even when the pointer moves over the other part.
        if (draggingSv || !draggingHue && inSv) {
            // Clamping pins drags past the edge to 0 or 1; value is inverted because the top row
            // is brightest. With pickerY 28 and svSize 96, y 28 gives value 1 and y 123 gives 0.
            float saturation = clamp01((float) ((mouseX - pickerX) / (svSize - 1f)));
            float value = clamp01(1f - (float) ((mouseY - pickerY) / (svSize - 1f)));
            hsv = new Hsv(hsv.hue(), saturation, value);
            JpTierTag.config().lineColor(source, hsv.toRgb());
            return true;
        }
        if (draggingHue || inHue) {
            // The top of the strip is hue 0 and the bottom 360; saturation and value are kept.
            float hue = clamp01((float) ((mouseY - pickerY) / (svSize - 1f))) * 360f;
            hsv = new Hsv(hue, hsv.saturation(), hsv.value());
            JpTierTag.config().lineColor(source, hsv.toRgb());
            return true;
        }
        return false;
    }

    private int svX() {
        // Centres the square, the 8-pixel gap and the hue strip together.
        return width / 2 - (svSize + ColorPickerMetrics.HUE_WIDTH + 8) / 2;
    }

    private int svY() {
        // Centres vertically above the buttons but never above y 28, which keeps the title drawn
        // at svY - 14 on screen.
        return Math.max(28, (height - 72 - svSize) / 2);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
