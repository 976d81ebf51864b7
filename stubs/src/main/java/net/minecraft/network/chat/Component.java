// Stand-in for Minecraft's Component (the game can't be had here): a text with a style and the parts
// appended to it.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The text itself, without the appended parts. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit((style, text) -> builder.append(text));
        return builder.toString();
    }

    /** Hands each non-empty run of text on with its style, unset parts taken from the enclosing text. */
    default void visit(BiConsumer<Style, String> consumer) {
        visit(consumer, Style.EMPTY);
    }

    private void visit(BiConsumer<Style, String> consumer, Style outer) {
        Style style = getStyle().applyTo(outer);
        if (!text().isEmpty()) consumer.accept(style, text());
        for (Component sibling : getSiblings()) sibling.visit(consumer, style);
    }
}
