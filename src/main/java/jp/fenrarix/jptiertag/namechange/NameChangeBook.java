/*
 * Maps lowercase player names to custom name styles, which are looked up case-insensitively
 * through of. NameStyle cleans up its own inputs and reports whether it should be applied.
 */
package jp.fenrarix.jptiertag.namechange;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public record NameChangeBook(int version, Map<String, NameStyle> players) {
    public NameChangeBook {
        // Map.copyOf makes the map unmodifiable and throws NullPointerException if players is null
        // or has a null key or value.
        players = Map.copyOf(players);
    }

    public static NameChangeBook empty() {
        return new NameChangeBook(1, Map.of());
    }

    public Optional<NameStyle> of(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return Optional.empty();
        }
        // Only the query is lowercased, so a key stored with capital letters is never found.
        return Optional.ofNullable(players.get(playerName.toLowerCase(Locale.ROOT)));
    }

    public record NameStyle(
            String player,
            List<Integer> fill,
            Motion motion,
            float periodSeconds,
            float shine,
            Integer sparkleColor,
            float sparkle,
            Integer glow,
            float aura,
            boolean bold,
            boolean italic,
            boolean off,
            NameTag tag,
            Integer outline) {
        public NameStyle {
            fill = List.copyOf(fill);
            // A zero or negative period falls back to 2 seconds, and a null tag falls back to
            // NONE. fill must be non-null and contain no nulls, or List.copyOf throws.
            if (periodSeconds <= 0.0F) {
                periodSeconds = 2.0F;
            }
            if (tag == null) {
                tag = NameTag.NONE;
            }
        }

        public boolean active() {
            // A style counts only when it is not switched off and has at least one fill entry.
            return !off && !fill.isEmpty();
        }

        public boolean outlineOff() {
            // An outline of Integer.MIN_VALUE means off. Null and every other value return false.
            return outline != null && outline == Integer.MIN_VALUE;
        }
    }

    public enum Motion {
        NONE, WAVE, DRIFT, PULSE
    }

    public enum NameTag {
        NONE, DEVELOPER, PRO
    }
}
