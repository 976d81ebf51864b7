/*
 * Draws an HSV colour picker: a square whose columns run from no to full saturation and whose rows
 * fade from full value at the top to black at the bottom, a hue strip 8 pixels to its right, a
 * swatch of the current colour below, and white pointer marks for the current saturation/value and
 * hue.
 */
package jp.fenrarix.jptiertag.config;

import jp.fenrarix.jptiertag.render.Hsv;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ColorPickerMetrics {
    static final int HUE_WIDTH = 14;
    static final int POINTER = 5;

    private ColorPickerMetrics() {}

    static void paint(GuiGraphicsExtractor graphics, Hsv hsv, int pickerX, int pickerY, int svSize) {
        for (int column = 0; column < svSize; column++) {
            // Dividing by svSize - 1 lets the last column reach exactly 1; with 96 columns, column
            // 95 gives 95/95.
            float saturation = (float) column / (svSize - 1);
            int top = argb(new Hsv(hsv.hue(), saturation, 1f).toRgb());
            int bottom = argb(new Hsv(hsv.hue(), saturation, 0f).toRgb());
            graphics.fillGradient(pickerX + column, pickerY, pickerX + column + 1, pickerY + svSize, top, bottom);
        }
        int hueX = pickerX + svSize + 8;
        for (int row = 0; row < svSize; row++) {
            float hue = 360f * row / (svSize - 1);
            graphics.fill(hueX, pickerY + row, hueX + HUE_WIDTH, pickerY + row + 1, argb(new Hsv(hue, 1f, 1f).toRgb()));
        }
        graphics.fill(
            pickerX,
            pickerY + svSize + 8,
            pickerX + svSize + HUE_WIDTH + 8,
            pickerY + svSize + 28,
            argb(hsv.toRgb()));
        // Subtracting 2 centres the 5-pixel pointer on its pixel; saturation 0.5 with svSize 96
        // gives round(47.5) = 48, so the pointer covers columns 46 to 50.
        int pointerX = pickerX + Math.round(hsv.saturation() * (svSize - 1)) - 2;
        int pointerY = pickerY + Math.round((1f - hsv.value()) * (svSize - 1)) - 2;
        graphics.fill(pointerX, pointerY, pointerX + POINTER, pointerY + POINTER, 0xFFFFFFFF);
        graphics.fill(pointerX + 1, pointerY + 1, pointerX + POINTER - 1, pointerY + POINTER - 1, 0xFF000000);
        int huePointerY = pickerY + Math.round(hsv.hue() / 360f * (svSize - 1)) - 1;
        graphics.fill(hueX - 2, huePointerY, hueX + HUE_WIDTH + 2, huePointerY + 3, 0xFFFFFFFF);
    }

    private static int argb(int rgb) {
        // Forces full opacity and keeps only the low 24 colour bits.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
