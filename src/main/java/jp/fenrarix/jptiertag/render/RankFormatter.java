/*
 * Builds the rank prefix shown beside player names and in search results. lines collects (source,
 * kit, rank) entries from each enabled source, in config order and according to the display mode.
 * It joins them into one line, or for ALL wraps them by estimated width; prepend and secondaryLine
 * then use the first or second line. Each entry is either text (optional kit icon, abbreviation,
 * and rank label in tier colour) or an overlay badge built from custom-font glyphs. Colours come
 * from the config when one is given, otherwise from RankColorSlot defaults.
 */
package jp.fenrarix.jptiertag.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class RankFormatter {
    public static final Identifier ICON_FONT = Identifier.fromNamespaceAndPath("jptiertag", "icons");
    public static final Identifier COMPACT_FONT = Identifier.fromNamespaceAndPath("jptiertag", "compact");
    public static final Identifier MINI_FONT = Identifier.fromNamespaceAndPath("jptiertag", "mini");

    /**
     * The 8 variants of the backing and underline glyphs are added only when icons are shown. The
     * 6 variants are repeated once per label character.
     */
    public static final String BACK8_GLYPH = "\uE019";

    public static final String BACK6_GLYPH = "\uE01E";

    public static final String UNDERLINE8_GLYPH = "\uE020";

    public static final String UNDERLINE6_GLYPH = "\uE01F";

    private static final Style ICON_STYLE = Style.EMPTY
        .withFont(new FontDescription.Resource(ICON_FONT))
        .withColor(0xFFFFFF);
    private static final Style COMPACT_STYLE = Style.EMPTY
        .withFont(new FontDescription.Resource(COMPACT_FONT))
        .withColor(0xFFFFFF);
    // No colour here; the tier colour is applied per badge.
    private static final Style MINI_STYLE = Style.EMPTY
        .withFont(new FontDescription.Resource(MINI_FONT));
    private static final Style TEXT_STYLE = Style.EMPTY.withFont(FontDescription.DEFAULT);

    private RankFormatter() {
    }

    /**
     * Wraps the single player under the primary source, so only that source can contribute, and
     * only if it is enabled.
     */
    public static List<Component> lines(PlayerRanks player, JpTierTagConfig config) {
        return lines(Map.of(config.primarySource(), player), config);
    }

    public static List<Component> lines(Map<TierSource, PlayerRanks> bySource, JpTierTagConfig config) {
        List<SourcedKit> rankings = collect(bySource, config);
        if (rankings.isEmpty()) {
            return List.of();
        }

        boolean overlay = config.overlayBadges();
        // HIGHEST and SELECTED give at most one entry per source, joined on one line. Overlay
        // badges use a one-space separator, text entries two spaces.
        if (config.displayMode() != JpTierTagConfig.DisplayMode.ALL) {
            MutableComponent line = Component.empty();
            for (int index = 0; index < rankings.size(); index++) {
                if (index > 0) {
                    line.append(text(overlay ? " " : "  ", ChatFormatting.DARK_GRAY));
                }
                line.append(entry(rankings.get(index), config, overlay, false));
            }
            return List.of(line);
        }
        return wrap(rankings, config, overlay);
    }

    public static Component prepend(PlayerRanks player, Component original,
                                    JpTierTagConfig config, boolean flattenLines) {
        return prepend(Map.of(config.primarySource(), player), original, config, flattenLines);
    }

    /**
     * With no entries, "UNRANKED | " is shown only if showUnranked is on and every enabled source
     * has an entry in the map. Otherwise the original comes back unchanged. flattenLines joins all
     * lines with " / "; without it only the first line is used.
     */
    public static Component prepend(Map<TierSource, PlayerRanks> bySource, Component original,
                                    JpTierTagConfig config, boolean flattenLines) {
        List<Component> lines = lines(bySource, config);
        if (lines.isEmpty()) {
            boolean ready = bySource.keySet().containsAll(config.enabledSourcesInOrder());
            return ready && config.showUnranked()
                ? text("UNRANKED | ", ChatFormatting.DARK_GRAY).append(original)
                : original;
        }
        MutableComponent prefix = Component.empty();
        int lineCount = flattenLines ? lines.size() : 1;
        for (int index = 0; index < lineCount; index++) {
            if (index > 0) {
                prefix.append(text(" / ", ChatFormatting.DARK_GRAY));
            }
            prefix.append(lines.get(index));
        }
        return prefix.append(text(" | ", ChatFormatting.DARK_GRAY)).append(original);
    }

    public static Component secondaryLine(PlayerRanks player, JpTierTagConfig config) {
        return secondaryLine(Map.of(config.primarySource(), player), config);
    }

    public static Component secondaryLine(Map<TierSource, PlayerRanks> bySource, JpTierTagConfig config) {
        List<Component> lines = lines(bySource, config);
        // Only ALL mode can wrap past one line, so other modes always return null.
        return lines.size() > 1 ? lines.get(1) : null;
    }

    public static Component searchEntry(Kit kit, TierRank rank) {
        return searchEntry(kit, rank, false);
    }

    public static Component searchEntry(Kit kit, TierRank rank, boolean compact) {
        return searchEntry(kit, rank, compact, null);
    }

    /**
     * Formats one search result: kit icon, label and the rank in its tier colour.
     * Compact mode shows the kit abbreviation instead of its display name.
     */
    public static Component searchEntry(Kit kit, TierRank rank, boolean compact,
                                        JpTierTagConfig colorConfig) {
        // A null rank is shown as a grey "-" instead of a coloured label.
        MutableComponent result = Component.empty();
        result.append(Component.literal(kit.glyph()).withStyle(ICON_STYLE));
        String label = compact ? kit.abbreviation() : kit.displayName();
        result.append(text(" " + label + ": ", ChatFormatting.GRAY));
        if (rank == null) {
            return result.append(text("-", ChatFormatting.DARK_GRAY));
        }
        return result.append(Component.literal(rank.label())
            .withStyle(TEXT_STYLE.withColor(tierColor(rank, colorConfig))));
    }

    /**
     * Sources missing from the map are skipped. SELECTED skips sources that do not support the
     * selected kit, and retired ranks are left out unless includeRetired is set.
     */
    private static List<SourcedKit> collect(Map<TierSource, PlayerRanks> bySource,
                                            JpTierTagConfig config) {
        List<SourcedKit> result = new ArrayList<>();
        for (TierSource source : config.enabledSourcesInOrder()) {
            PlayerRanks player = bySource.get(source);
            if (player == null) {
                continue;
            }
            switch (config.displayMode()) {
                case HIGHEST -> player.highest(config.includeRetired())
                    .ifPresent(ranked -> result.add(new SourcedKit(source, ranked.kit(), ranked.rank())));
                case SELECTED -> {
                    if (!source.supportedKits().contains(config.selectedKit())) {
                        continue;
                    }
                    TierRank rank = player.rankings().get(config.selectedKit());
                    if (rank != null && (!rank.retired() || config.includeRetired())) {
                        result.add(new SourcedKit(source, config.selectedKit(), rank));
                    }
                }
                case ALL -> {
                    for (PlayerRanks.RankedKit ranked : player.sorted(config.includeRetired())) {
                        result.add(new SourcedKit(source, ranked.kit(), ranked.rank()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Width estimate: a fixed 32 for overlay badges; otherwise 12 for the icon, plus 6 per
     * character of abbreviation and label, plus 6. Example with icons, "SW" and "HT3": 12+12+18+6
     * = 48. A new line starts only if the current line is non-empty, would overflow, and the limit
     * allows. Later entries stay on the last line, whatever its width.
     */
    private static List<Component> wrap(List<SourcedKit> rankings,
                                        JpTierTagConfig config,
                                        boolean overlay) {
        if (rankings.isEmpty()) {
            return List.of();
        }
        List<MutableComponent> lines = new ArrayList<>();
        MutableComponent current = Component.empty();
        int estimatedWidth = 0;
        for (SourcedKit ranked : rankings) {
            // Wrapped entries pass compact=true so the kit abbreviation is shown; single-line
            // entries omit it.
            MutableComponent value = entry(ranked, config, overlay, true);
            int entryWidth = overlay
                ? 32
                : (config.showIcons() ? 12 : 0)
                    + ranked.kit().abbreviation().length() * 6
                    + ranked.rank().label().length() * 6
                    + 6;
            if (estimatedWidth > 0 && estimatedWidth + entryWidth > config.maxLineWidth()
                && lines.size() + 1 < config.maxLines()) {
                lines.add(current);
                current = Component.empty();
                estimatedWidth = 0;
            }
            if (estimatedWidth > 0) {
                current.append(text(overlay ? " " : "  ", ChatFormatting.DARK_GRAY));
            }
            current.append(value);
            estimatedWidth += entryWidth;
        }
        lines.add(current);
        // Returns an unmodifiable copy.
        return List.copyOf(lines);
    }

    private static MutableComponent entry(SourcedKit ranked, JpTierTagConfig config,
                                          boolean overlay, boolean compact) {
        if (overlay) {
            return overlayBadge(ranked, config);
        }
        MutableComponent result = Component.empty();
        if (config.showIcons()) {
            result.append(Component.literal(ranked.kit().glyph()).withStyle(ICON_STYLE));
            result.append(text(" ", ChatFormatting.WHITE));
        }
        if (compact) {
            result.append(text(ranked.kit().abbreviation() + ":", ChatFormatting.GRAY));
        }
        return result.append(Component.literal(ranked.rank().label()).withStyle(TEXT_STYLE.withColor(tierColor(ranked.rank(), config))));
    }

    /**
     * Appends, in order: the kit glyph in the compact font, the label in the mini font, the
     * backing glyphs, then the underline glyphs in the source's line colour. Glyph counts follow
     * the label length and the icon setting.
     */
    private static MutableComponent overlayBadge(SourcedKit ranked, JpTierTagConfig config) {
        MutableComponent result = Component.empty();
        Style line = ICON_STYLE.withColor(config.lineColor(ranked.source()));
        // The label uses the mini font in the tier colour; backing and underline
        // glyphs are repeated once per label character.
        Style mini = MINI_STYLE.withColor(tierColor(ranked.rank(), config));
        String label = ranked.rank().label();
        if (config.showIcons()) {
            result.append(Component.literal(ranked.kit().glyph()).withStyle(COMPACT_STYLE));
        }
        result.append(Component.literal(label).withStyle(mini));
        if (config.showIcons()) {
            result.append(Component.literal(BACK8_GLYPH).withStyle(ICON_STYLE));
        }
        result.append(Component.literal(BACK6_GLYPH.repeat(label.length())).withStyle(ICON_STYLE));
        if (config.showIcons()) {
            result.append(Component.literal(UNDERLINE8_GLYPH).withStyle(line));
        }
        result.append(Component.literal(UNDERLINE6_GLYPH.repeat(label.length())).withStyle(line));
        return result;
    }

    private static MutableComponent text(String value, ChatFormatting color) {
        return Component.literal(value).withStyle(TEXT_STYLE.withColor(color));
    }

    public static int tierColor(TierRank rank) {
        return tierColor(rank, null);
    }

    /**
     * A non-null config decides the colour through colorFor; otherwise the slot default is used.
     */
    public static int tierColor(TierRank rank, JpTierTagConfig config) {
        if (config != null) {
            return config.colorFor(rank);
        }
        return RankColorSlot.of(rank).defaultColor();
    }

    /**
     * One collected entry, keeping which source supplied the rank so overlay badges can use that
     * source's line colour.
     */
    private record SourcedKit(TierSource source, Kit kit, TierRank rank) {
    }
}
