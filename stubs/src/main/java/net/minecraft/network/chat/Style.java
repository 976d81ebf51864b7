// Stand-in for Minecraft's Style (the game can't be had here): colour, bold, italic, underline,
// font, shadow colour and click event; an unset (null) part is taken from the enclosing text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined,
        FontDescription font, Integer shadowColor, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, font, shadowColor, clickEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return withColor(formatting.getColor());
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, font, shadowColor, clickEvent);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, font, shadowColor, clickEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, font, shadowColor, clickEvent);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, bold, italic, underlined, value, shadowColor, clickEvent);
    }

    public Style withShadowColor(int value) {
        return new Style(color, bold, italic, underlined, font, value, clickEvent);
    }

    public Style withClickEvent(ClickEvent value) {
        return new Style(color, bold, italic, underlined, font, shadowColor, value);
    }

    /** This style with each unset part taken from the enclosing one. */
    public Style applyTo(Style outer) {
        return new Style(color != null ? color : outer.color, bold != null ? bold : outer.bold,
                italic != null ? italic : outer.italic, underlined != null ? underlined : outer.underlined,
                font != null ? font : outer.font, shadowColor != null ? shadowColor : outer.shadowColor,
                clickEvent != null ? clickEvent : outer.clickEvent);
    }
}
