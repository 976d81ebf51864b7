/*
 * Drives the mod's screens by their buttons and mouse events, as a player would. It opens them by
 * key press, changes config rows, scrolls, picks colours and searches players. Buttons are found
 * by label text or by their y coordinate, so the Japanese labels and pixel positions are part of
 * what is checked. Saving is checked by reading the config file back after each change.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import jp.fenrarix.jptiertag.config.ColorPickerScreen;
import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.config.JpTierTagConfigScreen;
import jp.fenrarix.jptiertag.config.TierColorScreen;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.RankColorSlot;
import jp.fenrarix.jptiertag.search.TierViewPlayerSearchScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ScreensTest extends ModTestBase {
    /**
     * The key press is only acted on during a tick, so the test ticks until the config screen is
     * open.
     */
    private JpTierTagConfigScreen openConfig() throws Exception {
        loadMod();
        JpTierTag.OPEN_CONFIG_KEY.press();
        tickUntil(() -> client.gui.screen() instanceof JpTierTagConfigScreen);
        return (JpTierTagConfigScreen) client.gui.screen();
    }

    /** The button with the label on the same line as a source's name. */
    private Button row(String source, String label) {
        int y = button(source).getY();
        return buttons().stream().filter(button -> button.getY() == y && button.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
    }

    private String saved() throws Exception {
        return Files.readString(configFile());
    }

    @Test
    void configScreenRowsChangeTheSettingSaveAndRedraw() throws Exception {
        Screen screen = openConfig();
        JpTierTagConfig config = JpTierTag.config();
        press("Mod: ");
        assertEquals("Mod: OFF", button("Mod: ").getMessage().getString());
        // Toggling writes the file straight away, with no separate save step.
        assertTrue(saved().contains("\"enabled\": false"));
        // Pressing the display-mode row switches it from the best rank only to ALL.
        press("表示の仕方: 最高ランク");
        assertEquals(JpTierTagConfig.DisplayMode.ALL, config.displayMode());

        press("データ");
        row("JPTiers", "ON").onPress();
        assertEquals(List.of(TierSource.JPTIERS), config.enabledSourcesInOrder());
        row("MCTiers", "OFF").onPress();
        // "↑" moves MCTiers ahead of JPTiers, and the new order is written under "sourceOrder".
        row("MCTiers", "↑").onPress();
        assertEquals(List.of(TierSource.MCTIERS, TierSource.JPTIERS), config.enabledSourcesInOrder());
        assertTrue(saved().contains("\"sourceOrder\": [\n    \"MCTIERS\",\n    \"JPTIERS\""), saved());
        // Scrolls down so that the lower rows on the data tab can be reached.
        screen.mouseScrolled(200, 100, 0, -10);
        press("通信の待ち時間: 10秒");
        press("再取得の間隔: 1時間30分");
        // One press moves the timeout from 10 to 15 seconds and the refresh interval from 90 to
        // 180 minutes.
        assertEquals(List.of(15, 180), List.of(config.requestTimeoutSeconds(), config.refreshMinutes()));
        // Finding the new label shows that the row was redrawn after the change.
        button("通信の待ち時間: 15秒");

        press("情報");
        // Pressing the auto-suppress setting switches it to FORCE_SHOW.
        press("競合時: 自動で抑制");
        assertEquals(JpTierTagConfig.CompatibilityMode.FORCE_SHOW, config.compatibilityMode());
    }

    @Test
    void wheelScrollsTheRowsWithinTheContent() throws Exception {
        Screen screen = openConfig();
        press("データ");
        assertEquals(42, button("JPTiers").getY());
        assertTrue(screen.mouseScrolled(200, 100, 0, -1));
        // One notch down moves the rows up by 16 pixels, from 42 to 26.
        assertEquals(26, button("JPTiers").getY());
        // Past the end the scroll stops at the last row; above or below the rows the wheel does nothing.
        assertTrue(screen.mouseScrolled(200, 100, 0, -10));
        assertEquals(184, button("見えている人を更新").getY());
        assertTrue(buttons().stream().noneMatch(button -> button.getMessage().getString().equals("JPTiers")));
        assertFalse(screen.mouseScrolled(200, 20, 0, 10));
        assertTrue(screen.mouseScrolled(200, 100, 0, 10));
        // Scrolling back up stops at the top, returning JPTiers to y 42.
        assertEquals(42, button("JPTiers").getY());
    }

    @Test
    void rankColourIsPickedInTheHueBarAndSquareSavedAndReset() throws Exception {
        openConfig();
        press("外観");
        press("ランクの色");
        Screen screen = assertInstanceOf(TierColorScreen.class, client.gui.screen());
        JpTierTagConfig config = JpTierTag.config();
        press("LT1");
        // A click at the top of the hue bar (x 406, y 48) sets pure red.
        screen.mouseClicked(new MouseButtonEvent(406, 48, 0), false);
        assertEquals(0xFF0000, config.color(RankColorSlot.LT1));
        // The bottom-left of the square (x 301, 95 pixels below its top) gives black, and the file
        // is checked after the release.
        screen.mouseClicked(new MouseButtonEvent(301, 48 + 95, 0), false);
        screen.mouseReleased(new MouseButtonEvent(301, 48 + 95, 0));
        assertTrue(saved().contains("\"LT1\": \"#000000\""));
        press("この色に戻す");
        // Resetting one slot brings back its default, 0xFFD700 for LT1.
        assertEquals(0xFFD700, config.color(RankColorSlot.LT1));
        config.color(RankColorSlot.HT2, 0x123456);
        press("すべて元に戻す");
        // Resetting everything restores HT2 to #FFE8A3, dropping the custom 0x123456.
        assertTrue(saved().contains("\"HT2\": \"#FFE8A3\""));
    }

    @Test
    void sourceLineColourIsPickedSavedAndResetThenTheConfigScreenReturns() throws Exception {
        Screen configScreen = openConfig();
        press("データ");
        row("JPTiers", "線の色").onPress();
        Screen picker = assertInstanceOf(ColorPickerScreen.class, client.gui.screen());
        // A drag that did not start on the picker changes nothing.
        picker.mouseDragged(new MouseButtonEvent(154, 36 + 95, 0), 0, 0);
        // The line colour is still the JPTiers default, 0xFF69B4.
        assertEquals(0xFF69B4, JpTierTag.config().lineColor(TierSource.JPTIERS));
        // A drag that starts on the hue bar stays on the hue over the square.
        picker.mouseClicked(new MouseButtonEvent(258, 36, 0), false);
        int hued = JpTierTag.config().lineColor(TierSource.JPTIERS);
        picker.mouseDragged(new MouseButtonEvent(154, 36, 0), 0, 0);
        assertEquals(hued, JpTierTag.config().lineColor(TierSource.JPTIERS));
        picker.mouseClicked(new MouseButtonEvent(154, 36 + 95, 0), false);
        picker.mouseReleased(new MouseButtonEvent(154, 36 + 95, 0));
        assertTrue(saved().contains("\"JPTIERS\": \"#000000\""));
        press("この色に戻す");
        assertTrue(saved().contains("\"JPTIERS\": \"#FF69B4\""));
        press("完了");
        // Done goes back to the same config screen object that opened the picker.
        assertSame(configScreen, client.gui.screen());
    }

    /**
     * The status text is whichever button sits at y 84.
     */
    private String status() {
        return buttons().stream().filter(button -> button.getY() == 84).findFirst().orElseThrow()
                .getMessage().getString();
    }

    /**
     * The name field is the first EditBox among the screen's children.
     */
    private EditBox nameBox() {
        return client.gui.screen().children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow();
    }

    @Test
    void searchShowsEachSourcesAnswerKeepsItAndResolvesSubTiersNames() throws Exception {
        loadMod();
        JpTierTag.SEARCH_PLAYER_KEY.press();
        tickUntil(() -> client.gui.screen() instanceof TierViewPlayerSearchScreen);
        nameBox().setValue("kenta_pvp");
        client.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER));
        // The loading status shows straight after Enter, before any tick.
        assertEquals("Loading JPTiers...", status());
        // The name was typed in lower case, but the status shows "Kenta_PvP" as the source
        // returned it.
        tickUntil(() -> status().equals("Kenta_PvP - JPTiers"));
        button("\uE006 Sword: HT1");
        press("Sub");
        // The SubTiers answer names the player as typed.
        tickUntil(() -> status().equals("kenta_pvp has no ranks on SubTiers"));
        press("JP");
        // Going back to JP shows the earlier answer at once with no tick, so each tab keeps its
        // own result.
        assertEquals("Kenta_PvP - JPTiers", status());

        press("Sub");
        nameBox().setValue("YUKI_blade");
        press("Search");
        // Searching on Sub resolves the typed "YUKI_blade" to "Yuki_Blade".
        tickUntil(() -> status().equals("Yuki_Blade - SubTiers"));
        button("\uE00B BD: HT2");
        button("\uE009 MH: LT4");
        press("Close");
        // Close leaves no screen open.
        assertNull(client.gui.screen());
    }

    @Test
    void searchRefusesBadNamesOnThatTabAndReportsMissingPlayersAndErrors() throws Exception {
        try (var server = startServer(DATA)) {
            server.override("pvptiers.com", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            loadMod();
            // The screen can also be opened directly, with a null parent.
            client.gui.setScreen(new TierViewPlayerSearchScreen(null));
            nameBox().setValue("Nobody_Here");
            press("Search");
            tickUntil(() -> status().equals("Player not found"));
            press("Sub");
            tickUntil(() -> status().equals("Player not found"));
            press("PvP");
            tickUntil(() -> status().equals("API error: PvPTiers API returned HTTP 500"));
            nameBox().setValue("no spaces");
            press("Search");
            // The bad name is refused on the current tab without a fetch.
            assertEquals("Use 3-16 letters, numbers, or underscores", status());
            press("Sub");
            // Sub still shows its own earlier "Player not found".
            assertEquals("Player not found", status());
        }
    }
}
