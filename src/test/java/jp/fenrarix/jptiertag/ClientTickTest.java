/*
 * Drives the mod through client ticks after loading it as Fabric would: joining a server, the
 * update check freezing the mod, name styles from the server, and the source-cycling key. Each
 * test loads the mod, joins, then ticks until a state appears, so a check that never holds fails
 * on the base class's timeout.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.fenrarix.jptiertag.config.JpTierTagConfigScreen;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.namechange.NameChangeService;
import jp.fenrarix.jptiertag.namechange.NameChangeStyler;
import jp.fenrarix.jptiertag.update.UpdateCheckService;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTickTest extends ModTestBase {
    @Test
    void joiningARemoteServerRequestsVisiblePlayersAndGreetsAHighTierPlayer() throws Exception {
        loadMod();
        join(false, "Kenta_PvP", "Yuki_Blade");
        // Waits for both chat lines and for the hub to stop refreshing.
        tickUntil(() -> chat().size() == 2 && !JpTierTag.hub().refreshing());
        assertTrue(chat().get(0).startsWith("[TierView] 制作者へのMod制作依頼"), chat().get(0));
        assertTrue(chat().get(1).startsWith("[TierView] あと単純に"), chat().get(1));
        // Requested on join, so the first nametag already has the rank.
        assertEquals("\uE007 LT3 | Yuki_Blade", decorated("Yuki_Blade", false));
    }

    @Test
    void aNewerVersionFreezesTheModAndTheJoinSaysSo(@TempDir Path folder) throws Exception {
        // This server publishes 1.8.0 as the latest version, which the test expects to be newer
        // than the mod. Closing it at the end leaves the next test's set-up to point back at the
        // shared server.
        try (var server = startServer(data(folder, "1.8.0\n", ""))) {
            loadMod();
            // Freezing is awaited before the join so the join's chat already reports it.
            tickUntil(JpTierTag::featuresFrozen);
            join(false, "Kenta_PvP", "Sample_creator");
            tickUntil(() -> chat().size() == 3);
            assertEquals(List.of("[TierView]あなたは古いバージョンを使用しているため、更新が必要です。",
                    "[TierView]更新されるまで、Modは停止します。"), chat().subList(0, 2));
            // The third chat line is the clickable one, and its click opens the download address.
            Component download = client.gui.hud.getChat().messages().get(2);
            assertEquals(new ClickEvent.OpenUrl(UpdateCheckService.DOWNLOAD), download.getStyle().clickEvent());
            // While the mod is frozen, the author's name gets no decoration and no refresh runs.
            assertEquals("Sample_creator", decorated("Sample_creator", false));
            assertFalse(JpTierTag.hub().refreshing());
            client.gui.setScreen(new JpTierTagConfigScreen(null));
            press("情報");
            // button throws AssertionError when no label starts with this text, so finding the
            // button is the check.
            button("古いバージョンのため、機能を停止しています。");
        }
    }

    @Test
    void nameStylesAreFetchedAndPaintedOnTheNameOnly(@TempDir Path folder) throws Exception {
        try (var server = startServer(data(folder, "1.7.8\n", "@Fresh_Style { fill #F00 }  # red\n@Two_Tone { fill #F00 -> #00F }\n"))) {
            loadMod();
            // The style is looked up with a lower-case key, though the file spells the name in
            // mixed case.
            tickUntil(() -> NameChangeService.current().of("fresh_style").isPresent());
            Component painted = JpTierTag.decorate(player("Fresh_Style").getUUID(), "Fresh_Style",
                    Component.literal("<Fresh_Style> hi"), true);
            // Collects only the text drawn in pure red; expecting just the name proves the rest of
            // the chat line keeps its own style.
            StringBuilder red = new StringBuilder();
            painted.visit((style, text) -> {
                if (Integer.valueOf(0xFF0000).equals(style.color())) red.append(text);
            });
            assertEquals("Fresh_Style", red.toString());
            assertTrue(painted.getString().endsWith("<Fresh_Style> hi"));
            // The gradient ends on its last colour.
            assertEquals(0x0000FF, colorOf(NameChangeStyler.apply("Two_Tone", Component.literal("Two_Tone")), "e"));
            // The author is always painted, with the [Dev] prefix, style or no style.
            assertTrue(decorated("Sample_creator", true).endsWith("[Dev] Sample_creator"));
        }
    }

    @Test
    void cycleKeyStepsTheSingleSourceRefreshesSavesAndSaysSo() throws Exception {
        // Notices are turned off so the chat holds only the message the key produces.
        writeConfig("{\"showCreatorNotices\": false}");
        loadMod();
        join(false, "Kenta_PvP");
        JpTierTag.CYCLE_SOURCE_KEY.press();
        tickUntil(() -> chat().equals(List.of("MC にしました")));
        assertEquals(List.of(TierSource.MCTIERS), JpTierTag.config().enabledSourcesInOrder());
        assertTrue(Files.readString(configFile()).contains("\"tierSource\": \"MCTIERS\""));
        tickUntil(() -> decorated("Kenta_PvP", false).equals("\uE006 HT2 | Kenta_PvP"));

        JpTierTag.config().toggleSource(TierSource.CENTRALTIERS);
        // With two sources enabled, the press puts CENTRALTIERS first and keeps both sources
        // enabled.
        JpTierTag.CYCLE_SOURCE_KEY.press();
        tickUntil(() -> chat().size() == 2);
        assertEquals("Central にしました", chat().get(1));
        assertEquals(List.of(TierSource.CENTRALTIERS, TierSource.MCTIERS), JpTierTag.config().enabledSourcesInOrder());
    }
}
