package jp.fenrarix.jptiertag.namechange;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Readability guard for coloured names: bright colours are darkened slightly on
 * bright scenes and dark colours lightened slightly on dark scenes.
 */
public final class NameContrast {
    public static final int OFF = 0x8000_0000;

    /** Maximum lightness shift. */
    private static final float MAX_SHIFT = 0.14F;

    private NameContrast() {
    }

    /** Adapts against the current scene brightness. */
    public static int adapt(int rgb) {
        return adapt(rgb, sceneLuma());
    }

    /**
     * @param background approximate surface luminance in [0, 1]
     */
    public static int adapt(int rgb, float background) {
        float luminance = luma(rgb);
        float shift = 0F;
        // For example, luminance 0.75 on a bright scene shifts by -0.07. Between the thresholds
        // nothing changes.
        if (background > 0.58F && luminance > 0.50F) {
            shift = -MAX_SHIFT * Mth.clamp((luminance - 0.50F) / 0.50F, 0F, 1F);
        } else if (background < 0.36F && luminance < 0.42F) {
            shift = MAX_SHIFT * Mth.clamp((0.42F - luminance) / 0.42F, 0F, 1F);
        }
        // Shifts under 0.01 are skipped, but the alpha byte is still cleared.
        if (Math.abs(shift) < 0.01F) {
            return rgb & 0x00FFFFFF;
        }
        return apply(rgb, shift);
    }

    /**
     * Negative values scale toward black and positive ones move toward white. The shift is clamped
     * to ±MAX_SHIFT, and the result has no alpha.
     */
    public static int apply(int rgb, float signedValueShift) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        signedValueShift = Mth.clamp(signedValueShift, -MAX_SHIFT, MAX_SHIFT);
        if (signedValueShift < 0F) {
            // For example, a channel of 200 with shift -0.07 becomes 186.
            float keep = 1F + signedValueShift;
            r = Math.round(r * keep);
            g = Math.round(g * keep);
            b = Math.round(b * keep);
        } else {
            r = Math.round(r + (255 - r) * signedValueShift);
            g = Math.round(g + (255 - g) * signedValueShift);
            b = Math.round(b + (255 - b) * signedValueShift);
        }
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /**
     * Weighted luminance of 0..1 channels: white gives 1.0 and pure green about 0.72.
     */
    public static float luma(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        return 0.2126F * r + 0.7152F * g + 0.0722F * b;
    }

    /**
     * Estimates the average brightness of the visible scene in [0.12, 0.92];
     * 0.5 when no level is loaded.
     */
    public static float sceneLuma() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.gameRenderer == null) {
            return 0.5F;
        }

        ClientLevel level = client.level;
        // Dimensions without skylight count as dim.
        float daylight = 1F - Mth.clamp(level.getSkyDarken() / 15F, 0F, 1F);
        if (!level.dimensionType().hasSkyLight()) {
            daylight = 0.22F;
        }
        // X rotation in vanilla camera space is -90 when looking straight up.
        float skyView = Mth.clamp(-client.gameRenderer.mainCamera().xRot() / 90F, 0F, 1F);
        // Full daylight looking level gives 0.60; looking straight up reaches 1.0 before the clamp
        // to 0.92.
        float background = 0.22F + daylight * (0.38F + skyView * 0.40F);
        return Mth.clamp(background, 0.12F, 0.92F);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
