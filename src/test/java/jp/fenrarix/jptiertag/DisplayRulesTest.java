/*
 * Checks the display and settings rules directly on a fresh JpTierTagConfig and RankFormatter,
 * with no loaded mod, server or ticks. Output is compared through getString, which drops styles,
 * and colours are checked separately with colorOf.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static jp.fenrarix.jptiertag.ModTestBase.colorOf;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.Hsv;
import jp.fenrarix.jptiertag.render.RankFormatter;
import jp.fenrarix.jptiertag.update.ModVersion;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The rules of the rank display, the source settings and the colour and version values. */
class DisplayRulesTest {
    private static final Component NAME = Component.literal("Name");
    /**
     * As the expected strings show, SWORD reads HT2 and UHC reads LT3, so a second field of 0
     * gives H and 1 gives L. The AXE rank, with its last field true, reads RLT1.
     */
    private static final PlayerRanks PLAYER = new PlayerRanks(UUID.randomUUID(), "Name", Map.of(
            Kit.SWORD, new TierRank(2, 0, null, null, null, false),
            Kit.AXE, new TierRank(1, 1, null, null, null, true),
            Kit.UHC, new TierRank(3, 1, null, null, null, false)));

    private static String shown(JpTierTagConfig config, Map<TierSource, PlayerRanks> bySource) {
        return RankFormatter.prepend(bySource, NAME, config, true).getString();
    }

    @Test
    void displayModesPickTheRanksShown() {
        JpTierTagConfig config = new JpTierTagConfig();
        config.showIcons(false);
        Map<TierSource, PlayerRanks> jp = Map.of(TierSource.JPTIERS, PLAYER);
        // The default mode shows one best rank: the retired AXE tier 1 wins over HT2, and with
        // retired ranks excluded HT2 wins over LT3.
        assertEquals("RLT1 | Name", shown(config, jp));
        config.includeRetired(false);
        assertEquals("HT2 | Name", shown(config, jp));
        config.displayMode(JpTierTagConfig.DisplayMode.SELECTED);
        config.selectedKit(Kit.UHC);
        assertEquals("LT3 | Name", shown(config, jp));
        config.selectedKit(Kit.AXE);
        // AXE holds only a retired rank, so with retired ranks excluded the selected kit leaves
        // the name bare.
        assertEquals("Name", shown(config, jp));
        config.selectedKit(Kit.MANHUNT);
        assertEquals("Name", shown(config, Map.of(TierSource.JPTIERS, new PlayerRanks(UUID.randomUUID(), "Name",
                Map.of(Kit.MANHUNT, new TierRank(1, 0, null, null, null, false))))));

        config.displayMode(JpTierTagConfig.DisplayMode.ALL);
        config.includeRetired(true);
        config.showIcons(true);
        // ALL lists every kit, each with its glyph and a two-letter kit code, separated by two
        // spaces.
        assertEquals("\uE001 AX:RLT1  \uE006 SW:HT2  \uE007 UH:LT3 | Name", shown(config, jp));
        config.maxLineWidth(100);
        // With width 100 the second line holds SW and UH without the name. One line at most leaves
        // no second line, so the result is null.
        assertEquals("\uE006 SW:HT2  \uE007 UH:LT3", RankFormatter.secondaryLine(jp, config).getString());
        config.maxLines(1);
        assertNull(RankFormatter.secondaryLine(jp, config));
    }

    @Test
    void severalSourcesGiveOverlayBadgesUnderlinedInTheSourceColour() {
        JpTierTagConfig config = new JpTierTagConfig();
        config.toggleSource(TierSource.MCTIERS);
        config.lineColor(TierSource.MCTIERS, 0x00FF00);
        PlayerRanks mc = new PlayerRanks(UUID.randomUUID(), "Name", Map.of(Kit.MACE, new TierRank(1, 0, null, null, null, false)));
        Component shown = RankFormatter.prepend(Map.of(TierSource.JPTIERS, PLAYER, TierSource.MCTIERS, mc), NAME, config, false);
        // With two sources each rank carries underline glyph runs as long as its text: four each
        // after RLT1, three each after HT1. The badges are joined by one space, with JPTIERS
        // first.
        assertEquals("\uE001RLT1\uE019\uE01E\uE01E\uE01E\uE01E\uE020\uE01F\uE01F\uE01F\uE01F "
                + "\uE002HT1\uE019\uE01E\uE01E\uE01E\uE020\uE01F\uE01F\uE01F | Name", shown.getString());
        // The three-glyph run belongs to MCTIERS, so it takes that source's line colour 0x00FF00.
        assertEquals(0x00FF00, colorOf(shown, "\uE01F\uE01F\uE01F"));
        assertEquals(0xFFD700, colorOf(shown, "HT1"));

        // UNRANKED only once every enabled source has answered.
        config.showUnranked(true);
        PlayerRanks none = new PlayerRanks(UUID.randomUUID(), "Name", Map.of());
        // MCTIERS is enabled but missing from the map, so nothing is shown until it too has
        // answered with no ranks.
        assertEquals("Name", shown(config, Map.of(TierSource.JPTIERS, none)));
        assertEquals("UNRANKED | Name", shown(config, Map.of(TierSource.JPTIERS, none, TierSource.MCTIERS, none)));
    }

    @Test
    void sourcesToggleMoveAndRotateAndTheKitsFollow() {
        JpTierTagConfig config = new JpTierTagConfig();
        // Turning off the only enabled source is refused and returns false; the enabled list
        // checked below still holds JPTIERS.
        assertFalse(config.toggleSource(TierSource.JPTIERS));
        config.toggleSource(TierSource.PVPTIERS);
        config.toggleSource(TierSource.CENTRALTIERS);
        config.rotateEnabledOrder();
        assertEquals(List.of(TierSource.MCTIERS, TierSource.PVPTIERS, TierSource.SUBTIERS, TierSource.CENTRALTIERS,
                TierSource.JPTIERS), config.sourceOrder());
        // PVPTIERS is the first enabled source in that order, so it is the primary.
        assertEquals(TierSource.PVPTIERS, config.primarySource());
        // Moves past either end change nothing: only CENTRALTIERS moves, in front of SUBTIERS,
        // giving the enabled order PVPTIERS, CENTRALTIERS, JPTIERS.
        config.moveSource(TierSource.JPTIERS, 1);
        config.moveSource(TierSource.MCTIERS, -1);
        config.moveSource(TierSource.CENTRALTIERS, -1);
        assertEquals(List.of(TierSource.PVPTIERS, TierSource.CENTRALTIERS, TierSource.JPTIERS), config.enabledSourcesInOrder());

        config.exclusiveSource(TierSource.SUBTIERS);
        config.selectedKit(Kit.BED);
        config.toggleSource(TierSource.JPTIERS);
        assertEquals(List.of(Kit.SWORD, Kit.AXE, Kit.MACE, Kit.UHC, Kit.VANILLA, Kit.NETHOP, Kit.POT, Kit.SMP,
                Kit.MANHUNT), config.availableKits().subList(0, 9));
        // With SUBTIERS off only JPTIERS remains, and the selected BED gives way to SWORD, the
        // first kit in display order.
        config.toggleSource(TierSource.SUBTIERS);
        assertEquals(Kit.SWORD, config.selectedKit());
    }

    @Test
    void hsvRoundTripsRgbAndHue360IsRed() {
        for (int rgb : new int[] {0xFF69B4, 0x3B82F6, 0x888888, 0x000000, 0x00FF05, 0xCD7F32}) {
            // Each listed colour, including black and grey, must come back exactly after the trip
            // through HSV.
            assertEquals(rgb, Hsv.fromRgb(rgb).toRgb());
        }
        assertEquals(120F, Hsv.fromRgb(0x00FF00).hue());
        assertEquals(0xFF0000, new Hsv(360F, 1F, 1F).toRgb());
        // Zero saturation yields grey whatever the hue.
        assertEquals(0x808080, new Hsv(200F, 0F, 128F / 255F).toRgb());
    }

    @Test
    void versionsCompareByNumberAndTheLatestFileNeedsOne() {
        ModVersion installed = ModVersion.parse("1.7.8").orElseThrow();
        assertEquals("1.7.8", installed.toString());
        assertEquals(Optional.of(new ModVersion(1, 8, 0)), ModVersion.parseLatestFile("\n 1.8.0 \r\nnotes"));
        // Minor 7 against 10 is compared as numbers, not as text.
        assertEquals(true, installed.olderThan(new ModVersion(1, 10, 0)));
        assertEquals(false, installed.olderThan(new ModVersion(1, 7, 8)));
        assertEquals(false, new ModVersion(2, 0, 0).olderThan(new ModVersion(1, 9, 9)));
        assertEquals(Optional.empty(), ModVersion.parseLatestFile("latest"));
        assertEquals(Optional.empty(), ModVersion.parse("1.8"));
    }
}
