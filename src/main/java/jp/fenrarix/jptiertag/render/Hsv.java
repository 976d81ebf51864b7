/*
 * Converts colours between 24-bit RGB and hue, saturation and value. Each channel is rounded on
 * the way back, so an 8-bit colour comes out of fromRgb then toRgb unchanged.
 */
package jp.fenrarix.jptiertag.render;

/**
 * A colour as hue in degrees (0 to 360, where 360 is red again), saturation and value (0 to 1).
 */
public record Hsv(float hue, float saturation, float value) {
    public static Hsv fromRgb(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0F;
        if (delta > 0F) {
            if (max == r) {
                // Adding 6 before the modulo keeps a red-dominant hue in sectors 0 to 6 when g is
                // below b.
                hue = 60F * (((g - b) / delta + 6F) % 6F);
            } else if (max == g) {
                hue = 60F * ((b - r) / delta + 2F);
            } else {
                hue = 60F * ((r - g) / delta + 4F);
            }
        }
        // Black has max 0, so saturation is set to 0 there instead of dividing by zero; greys have
        // delta 0 and keep hue 0.
        return new Hsv(hue, max == 0F ? 0F : delta / max, max);
    }

    /** 24-bit RGB. */
    public int toRgb() {
        // Folds any hue, negative or 360 and over, into 0 to 360 before splitting it into six
        // 60-degree sectors: hue 360 becomes sector 0, red.
        float sector = (hue % 360F + 360F) % 360F / 60F;
        float chroma = value * saturation;
        float second = chroma * (1F - Math.abs(sector % 2F - 1F));
        float r;
        float g;
        float b;
        switch ((int) sector) {
            case 0 -> { r = chroma; g = second; b = 0F; }
            case 1 -> { r = second; g = chroma; b = 0F; }
            case 2 -> { r = 0F; g = chroma; b = second; }
            case 3 -> { r = 0F; g = second; b = chroma; }
            case 4 -> { r = second; g = 0F; b = chroma; }
            default -> { r = chroma; g = 0F; b = second; }
        }
        // Example: hue 200, saturation 0, value 128/255 gives chroma 0, so m alone puts 128 in
        // every channel, 0x808080.
        float m = value - chroma;
        return channel(r + m) << 16 | channel(g + m) << 8 | channel(b + m);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0F, Math.min(1F, value)) * 255F);
    }
}
