/*
 * Recolours the player-name part of a chat component one character at a time, using the active
 * NameStyle that NameChangeService holds for that player. apply chooses the style, and the AUTHOR
 * name gets a built-in fallback style and a "[Dev] " prefix. paint splits the text around the
 * name, and gradient builds one literal per character. Each character's colour is sampled from the
 * fill list, then passed through pulse, shine, sparkle and NameContrast in that order. Time comes
 * from System.nanoTime, so every call yields a new animation frame and callers must call apply
 * again to animate.
 */
package jp.fenrarix.jptiertag.namechange;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Applies the stored animated style to player names. */
public final class NameChangeStyler {
    public static final String AUTHOR = "Sample_creator";

    /**
     * Used only for the AUTHOR name when it has no active stored style, so that name is always
     * painted.
     */
    private static final NameChangeBook.NameStyle AUTHOR_FALLBACK = new NameChangeBook.NameStyle(
        AUTHOR,
        List.of(0xFF2A2A, 0xFF4040, 0xFF6A6A, 0xFF3030, 0xE10D0D),
        NameChangeBook.Motion.WAVE,
        1.8F,
        0.88F,
        null,
        0F,
        null,
        0F,
        false,
        false,
        false,
        NameChangeBook.NameTag.NONE,
        null
    );

    private NameChangeStyler() {
    }

    /**
     * Case-insensitive match; a null name returns false.
     */
    public static boolean author(String playerName) {
        return playerName != null && playerName.equalsIgnoreCase(AUTHOR);
    }

    /**
     * A null original gives null. The AUTHOR name is always painted, with the fallback style if
     * needed. Other players come back unchanged unless they have an active style.
     */
    public static Component apply(String playerName, Component original) {
        if (original == null) {
            return null;
        }
        if (author(playerName)) {
            NameChangeBook.NameStyle style = NameChangeService.current()
                .of(playerName)
                .filter(NameChangeBook.NameStyle::active)
                .orElse(AUTHOR_FALLBACK);
            return paint(playerName, original, style, true);
        }
        return NameChangeService.current()
            .of(playerName)
            .filter(NameChangeBook.NameStyle::active)
            .map(style -> paint(playerName, original, style, false))
            .orElse(original);
    }

    /**
     * Rebuilds the text from getString, so styling outside the name is replaced by plain(). The
     * player name is searched first, then the style's stored player. Example: "<Steve> hi" with
     * playerName "steve" gives index 1, before "<", target "Steve", after "> hi".
     */
    private static Component paint(String playerName, Component original, NameChangeBook.NameStyle style, boolean author) {
        String text = original.getString();
        if (text.isEmpty()) {
            return original;
        }

        int index = indexOfIgnoreCase(text, playerName);
        String match = playerName;
        if (index < 0) {
            index = indexOfIgnoreCase(text, style.player());
            match = style.player();
        }
        if (index < 0) {
            // No name found in the text: colour all of it.
            return withDev(gradient(text, style), style, author);
        }

        String before = text.substring(0, index);
        // The index comes from lower-cased copies, whose length can differ from the original, so
        // the match is cut at the text end instead of running past it.
        int endOffset = Math.min(match.length(), text.length() - index);
        if (endOffset <= 0) {
            return original;
        }
        String target = text.substring(index, index + endOffset);
        String after = text.substring(index + endOffset);

        MutableComponent result = Component.empty();
        if (!before.isEmpty()) {
            result.append(Component.literal(before).withStyle(plain()));
        }
        result.append(withDev(gradient(target, style), style, author));
        if (!after.isEmpty()) {
            result.append(Component.literal(after).withStyle(plain()));
        }
        return result;
    }

    /**
     * Only author names get the prefix; everyone else gets the gradient component back as is.
     */
    private static Component withDev(Component name, NameChangeBook.NameStyle style, boolean author) {
        if (!author) {
            return name;
        }
        MutableComponent result = Component.empty();
        result.append(Component.literal("[Dev] ").withStyle(prefixStyle()));
        result.append(name);
        return result;
    }

    /**
     * position spreads characters evenly over 0..1. progress is the fraction of the current period
     * that has passed: at 10.0 s with a 1.8 s cycle, 10/1.8 = 5.556, so progress is about 0.556.
     * Contrast is applied last so it acts on the final colour.
     */
    private static Component gradient(String text, NameChangeBook.NameStyle style) {
        MutableComponent result = Component.empty();
        Style base = baseStyle(style);
        List<Integer> fill = style.fill();
        int length = text.length();
        double seconds = System.nanoTime() / 1_000_000_000.0D;
        float cycle = style.periodSeconds();
        float progress = (float) (seconds / cycle - Math.floor(seconds / cycle));

        for (int index = 0; index < length; index++) {
            // A single character sits at 0, the first fill colour, which avoids a division by
            // zero.
            float position = length == 1 ? 0F : (float) index / (length - 1);
            float sample = switch (style.motion()) {
                // PULSE slides the gradient by up to ±0.18 and wraps it round. The other motions
                // keep a fixed gradient and animate only through shine.
                case PULSE -> wrap(position + (float) (0.18F * Math.sin(seconds * Math.PI * 2.0D / cycle)));
                case WAVE, DRIFT, NONE -> position;
            };

            int color = sampleGradient(fill, sample);
            color = applyPulse(color, style, seconds, cycle);
            color = applyShine(color, style, index, length, progress);
            color = applySparkle(color, style, text, index, seconds);
            // Nudge lightness for legibility against the current scene.
            color = NameContrast.adapt(color);

            result.append(Component.literal(String.valueOf(text.charAt(index)))
                .withStyle(base.withColor(color)));
        }
        return result;
    }

    private static int applyPulse(int color, NameChangeBook.NameStyle style, double seconds, float cycle) {
        if (style.motion() != NameChangeBook.Motion.PULSE) {
            return color;
        }
        // wave runs 0..1 once per cycle, so the colour moves between 8% and 26% of the way toward
        // white.
        float wave = (float) (0.5D + 0.5D * Math.sin(seconds * Math.PI * 2.0D / cycle));
        return mix(color, 0xFFFFFF, 0.08F + 0.18F * wave);
    }

    /**
     * WAVE and DRIFT widen the band to 0.42 and supply a default strength of 0.55 or 0.34 when the
     * stored shine is zero or less. Other motions use width 0.28 and no shine unless one is
     * stored.
     */
    private static int applyShine(int color, NameChangeBook.NameStyle style, int index, int length, float progress) {
        float shine = style.shine();
        float width = 0.28F;
        if (style.motion() == NameChangeBook.Motion.WAVE) {
            width = 0.42F;
            if (shine <= 0F) {
                shine = 0.55F;
            }
        } else if (style.motion() == NameChangeBook.Motion.DRIFT) {
            width = 0.42F;
            if (shine <= 0F) {
                shine = 0.34F;
            }
        }
        if (shine <= 0F) {
            return color;
        }
        float highlight = travelingBand(index, length, progress, width);
        if (highlight <= 0F) {
            return color;
        }
        return mix(color, 0xFFFFFF, shine * highlight);
    }

    private static float travelingBand(int index, int length, float progress, float width) {
        float position = length <= 1 ? 0.5F : (float) index / (length - 1);
        // The centre moves from -width to 1+width over a period, so the band enters and leaves
        // fully. Example: width 0.42 and progress 0.5 give centre 0.5. A character at 0.71 has
        // distance 0.5, and smoothstep gives 0.5.
        float center = progress * (1F + width * 2F) - width;
        float distance = Math.abs(position - center) / width;
        if (distance >= 1F) {
            return 0F;
        }
        float eased = 1F - distance;
        return eased * eased * (3F - 2F * eased);
    }

    private static int applySparkle(int color, NameChangeBook.NameStyle style, String text, int index, double seconds) {
        if (style.sparkle() <= 0F || style.sparkleColor() == null) {
            return color;
        }
        // Four twinkle phases per second.
        int bucket = (int) Math.floor(seconds * 4.0D);
        int mixed = hash(text.toLowerCase(Locale.ROOT).hashCode(), index, bucket);
        // Bits 16–23 set the threshold between 35% and 100% of sparkle. The low 16 bits act as a
        // draw in 0..1, and bits 8–15 set the strength between 0.55 and 0.90.
        float requiredBrightness = style.sparkle() * (0.35F + 0.65F * ((mixed >>> 16) & 0xFF) / 255F);
        if ((mixed & 0xFFFF) / 65535F > requiredBrightness) {
            return color;
        }
        float strength = 0.55F + 0.35F * ((mixed >>> 8) & 0xFF) / 255F;
        return mix(color, style.sparkleColor(), strength);
    }

    private static Style baseStyle(NameChangeBook.NameStyle style) {
        // Default font with shadow colour 0; bold and italic are added only if the style asks for
        // them.
        Style result = Style.EMPTY.withFont(FontDescription.DEFAULT).withShadowColor(0);
        if (style.bold()) {
            result = result.withBold(true);
        }
        if (style.italic()) {
            result = result.withItalic(true);
        }
        return result;
    }

    private static Style prefixStyle() {
        int color = NameContrast.adapt(0xF8FAFC);
        return Style.EMPTY
            .withFont(FontDescription.DEFAULT)
            .withColor(color)
            .withShadowColor(0);
    }

    private static Style plain() {
        return Style.EMPTY.withFont(FontDescription.DEFAULT);
    }

    /**
     * An empty fill gives white and a single entry gives that colour. Position 1 is kept at 1
     * rather than wrapped to 0, so the last character gets the last colour. Example with 5
     * colours: 0.6 gives scaled 2.4, left 2, local 0.4. 1.0 gives left 3, local 1, which is
     * fill[4].
     */
    private static int sampleGradient(List<Integer> fill, float position) {
        if (fill.isEmpty()) {
            return 0xFFFFFF;
        }
        if (fill.size() == 1) {
            return fill.getFirst();
        }
        float scaled = (position == 1F ? 1F : wrap(position)) * (fill.size() - 1);
        int left = Math.min(fill.size() - 2, Math.max(0, (int) Math.floor(scaled)));
        float local = scaled - left;
        return mix(fill.get(left), fill.get(left + 1), local);
    }

    /**
     * Linear blend per channel with amount clamped to 0..1; alpha bits are dropped. Example:
     * mix(0xFF0000, 0xFFFFFF, 0.5) gives 0xFF8080.
     */
    private static int mix(int left, int right, float amount) {
        amount = Math.max(0F, Math.min(1F, amount));
        int lr = (left >> 16) & 0xFF;
        int lg = (left >> 8) & 0xFF;
        int lb = left & 0xFF;
        int rr = (right >> 16) & 0xFF;
        int rg = (right >> 8) & 0xFF;
        int rb = right & 0xFF;
        int red = Math.round(lr + (rr - lr) * amount);
        int green = Math.round(lg + (rg - lg) * amount);
        int blue = Math.round(lb + (rb - lb) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Keeps the fractional part in [0, 1); for example -0.2 becomes 0.8.
     */
    private static float wrap(float value) {
        float wrapped = value - (float) Math.floor(value);
        return wrapped < 0F ? wrapped + 1F : wrapped;
    }

    private static int indexOfIgnoreCase(String text, String needle) {
        // A missing or empty needle returns -1, so paint moves on to the next candidate or to
        // colouring the whole text.
        if (needle == null || needle.isEmpty()) {
            return -1;
        }
        return text.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Mixes the three inputs with multiplications, sums and an xor-shift. int overflow wraps
     * silently, and callers read only bit fields of the result.
     */
    private static int hash(int colorHash, int index, int bucket) {
        int hash = colorHash * 0x1656_67B1;
        hash += index * 0x27D4_EB2F;
        hash += bucket * 1274126177;
        hash ^= hash >> 13;
        hash *= 1274126177;
        return hash;
    }
}
