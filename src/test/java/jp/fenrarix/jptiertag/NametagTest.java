/*
 * Runs the mod end to end and checks the text it adds to nametags and the tab list. Each test
 * writes a config, loads the mod and joins a world with named players. It then ticks until the
 * fetched ranks show up, and reads decorated strings with false for the nametag and true for the
 * tab list. Settings changed later through JpTierTag.config() show on the very next decorate call,
 * with no refetch. The cases cover the cached reply to a revalidation, unranked players, hiding
 * one's own name, configured tier colours, showing every source, and yielding to another tier
 * mod's tag.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.model.TierSource;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class NametagTest extends ModTestBase {
    /**
     * One id is used for both the decorate calls and the hub lookups, taken from the same player
     * helper the join uses.
     */
    private static final UUID KENTA = player("Kenta_PvP").getUUID();

    @Test
    void ranksReachTheNametagThroughTheHubAndA304KeepsThem() throws Exception {
        loadMod();
        join(false, "Steve_Local", "Kenta_PvP");
        // Ranks arrive from background fetches, so the test polls by ticking until the decorated
        // text appears.
        tickUntil(() -> decorated("Kenta_PvP", false).equals("\uE006 HT1 | Kenta_PvP"));
        // A forced refetch sends the ETag; the 304 keeps the cached player.
        JpTierTag.requestVisiblePlayersNow();
        tickUntil(() -> !JpTierTag.hub().refreshing());
        assertEquals("\uE006 HT1 | Kenta_PvP", decorated("Kenta_PvP", false));
    }

    @Test
    void unknownPlayerHasNoRanksAndShowsUnrankedWhenAsked() throws Exception {
        writeConfig("{\"showUnranked\": true, \"enabledSources\": [\"JPTIERS\", \"CENTRALTIERS\"]}");
        loadMod();
        join(false, "Steve_Local", "Nobody_Here");
        // With showUnranked on and both sources enabled, a player that neither source ranks gets
        // "UNRANKED" in place of a rank.
        tickUntil(() -> decorated("Nobody_Here", false).equals("UNRANKED | Nobody_Here"));
        JpTierTag.config().showUnranked(false);
        // Turning the option off changes the very next call; no new fetch is needed.
        assertEquals("Nobody_Here", decorated("Nobody_Here", false));
    }

    @Test
    void ownNameFollowsTheOptionAndTierColoursComeFromTheConfig() throws Exception {
        // showIcons false drops the leading glyph, so the tag reads "LT3 | Yuki_Blade".
        writeConfig("{\"showSelf\": false, \"showIcons\": false, \"rankColors\": {\"LT3\": \"#123456\"}}");
        loadMod();
        join(false, "Kenta_PvP", "Yuki_Blade");
        tickUntil(() -> decorated("Yuki_Blade", false).equals("LT3 | Yuki_Blade"));
        // The "LT3" part takes the configured #123456 from rankColors.
        assertEquals(0x123456, colorOf(JpTierTag.decorate(player("Yuki_Blade").getUUID(), "Yuki_Blade",
                Component.literal("Yuki_Blade"), false), "LT3"));
        // The test waits until the own ranks are cached. That way the bare name on the next line
        // comes from showSelf false, not from missing data.
        tickUntil(() -> JpTierTag.hub().ranks(KENTA, "Kenta_PvP").containsKey(TierSource.JPTIERS));
        assertEquals("Kenta_PvP", decorated("Kenta_PvP", false));
        JpTierTag.config().showSelf(true);
        assertEquals("HT1 | Kenta_PvP", decorated("Kenta_PvP", false));
    }

    @Test
    void tabListFlattensAllLinesAndOpeningItRequestsTheListedPlayers() throws Exception {
        // ALL mode with an 80-wide line: the tab list joins every line with " / ", while the
        // nametag keeps only the first line.
        writeConfig("{\"displayMode\": \"ALL\", \"maxLineWidth\": 80}");
        loadMod();
        join(false, "Steve_Local");
        // The player is only added to the online list, not to the joined ones, so only the tab
        // request fetches it.
        client.connection.getOnlinePlayers().add(new PlayerInfo(player("Kenta_PvP").getGameProfile()));
        tickUntil(() -> !JpTierTag.hub().refreshing());
        JpTierTag.requestTabPlayers();
        // Refreshing is true right after the request, so the fetch starts at once rather than on a
        // later tick.
        assertTrue(JpTierTag.hub().refreshing());
        tickUntil(() -> !JpTierTag.hub().refreshing());
        assertEquals("\uE006 SW:HT1 / \uE001 AX:LT2  \uE002 MC:RHT3 | Kenta_PvP", decorated("Kenta_PvP", true));
        assertEquals("\uE006 SW:HT1 | Kenta_PvP", decorated("Kenta_PvP", false));
        JpTierTag.config().showInTabList(false);
        assertEquals("Kenta_PvP", decorated("Kenta_PvP", true));
    }

    @Test
    void anotherTierModsTagIsLeftAloneUnlessForcedToShowBoth() throws Exception {
        // Marks a mod with the id "tiertagger" as loaded, which switches on the yielding
        // behaviour.
        FabricLoader.getInstance().setLoadedMods(List.of("tiertagger"));
        writeConfig("{\"displayMode\": \"ALL\", \"maxLineWidth\": 80}");
        loadMod();
        join(false, "Steve_Local", "Kenta_PvP");
        tickUntil(() -> decorated("Kenta_PvP", false).startsWith("\uE006 SW:HT1"));
        Component tagged = Component.literal("Kenta_PvP rlt2|");
        // A name that already carries a tag such as "rlt2|" is returned untouched on both the
        // nametag and the tab list, and it gets no second line.
        assertEquals("Kenta_PvP rlt2|", JpTierTag.decorate(KENTA, "Kenta_PvP", tagged, false).getString());
        assertEquals("Kenta_PvP rlt2|", JpTierTag.decorate(KENTA, "Kenta_PvP", tagged, true).getString());
        assertNull(JpTierTag.secondaryNametagLine(KENTA, "Kenta_PvP", tagged));
        // Not a tag: HT6 and XHT1.
        assertEquals("\uE006 SW:HT1 | Kenta XHT1 HT6", JpTierTag.decorate(KENTA, "Kenta_PvP",
                Component.literal("Kenta XHT1 HT6"), false).getString());

        // FORCE_SHOW decorates even the tagged name and adds the second line.
        JpTierTag.config().compatibilityMode(JpTierTagConfig.CompatibilityMode.FORCE_SHOW);
        assertEquals("\uE006 SW:HT1 | Kenta_PvP rlt2|", JpTierTag.decorate(KENTA, "Kenta_PvP", tagged, false).getString());
        assertFalse(JpTierTag.secondaryNametagLine(KENTA, "Kenta_PvP", tagged).getString().isEmpty());
    }
}
