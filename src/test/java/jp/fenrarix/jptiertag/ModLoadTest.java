/*
 * Covers loading the mod through its fabric.mod.json entrypoints and the files that go with it. At
 * load the config is read and an older cache removed; Mod Menu opens the config screen; the mixin
 * list must match the compiled mixin classes; and the config file is saved, clamped, migrated, or
 * set aside when broken.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.config.JpTierTagConfigScreen;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.namechange.NameChangeService;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadTest extends ModTestBase {
    @Test
    void clientEntrypointReadsTheConfigDropsTheLegacyCacheAndFetchesNameStyles(@TempDir Path folder) throws Exception {
        writeConfig("{\"enabledSources\": [\"MCTIERS\"]}");
        // A leftover rankings-cache.json next to the config must be deleted by loading the mod.
        Path legacy = configFile().resolveSibling("rankings-cache.json");
        Files.writeString(legacy, "{}");
        try (var server = startServer(data(folder, "1.7.8\n", "@Fresh_Load { fill gold }"))) {
            loadMod();
            assertFalse(Files.exists(legacy));
            assertEquals(List.of(TierSource.MCTIERS), JpTierTag.config().enabledSourcesInOrder());
            tickUntil(() -> NameChangeService.current().of("Fresh_Load").isPresent());
        }
    }

    @Test
    void modMenuOpensTheConfigScreenAndReturnsToItsOwnScreen() throws Exception {
        loadMod();
        // Instantiates the first modmenu entrypoint the way Mod Menu does, through its no-argument
        // constructor.
        String entrypoint = modJson().getAsJsonObject("entrypoints").getAsJsonArray("modmenu").get(0).getAsString();
        ModMenuApi api = (ModMenuApi) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        Screen modMenu = new Screen(Component.literal("Mod Menu")) { };
        client.gui.setScreen(modMenu);
        client.gui.setScreen(api.getModConfigScreenFactory().create(modMenu));
        assertInstanceOf(JpTierTagConfigScreen.class, client.gui.screen());
        // The button labelled 完了 must return to the screen that opened the config, not to a fixed
        // one.
        press("完了");
        assertSame(modMenu, client.gui.screen());
    }

    @Test
    void mixinConfigNamesEveryMixinClass() throws Exception {
        JsonObject mixins;
        try (var reader = new java.io.InputStreamReader(getClass().getResourceAsStream("/jptiertag.mixins.json"))) {
            mixins = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The mixin package is found under the directory that holds the compiled JpTierTag class,
        // so this expects classes on disk, not in a jar.
        Path root = Path.of(JpTierTag.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(mixins.get("package").getAsString().replace('.', '/'));
        Set<String> classes;
        try (Stream<Path> files = Files.walk(root)) {
            // Names are made relative to the mixin package, as the client list names them, and
            // nested classes, whose names contain $, are left out.
            classes = files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .map(name -> name.replace(".class", "").replace('/', '.'))
                    .collect(Collectors.toSet());
        }
        Set<String> named = mixins.getAsJsonArray("client").asList().stream()
                .map(JsonElement::getAsString).collect(Collectors.toSet());
        // Set equality fails both for a class the list lacks and for a listed name with no class.
        assertEquals(classes, named);
    }

    @Test
    void configFileIsSavedAtomicallyAndLoadedClampedAndMigrated() throws Exception {
        // Every value here is out of range, mistyped or in an older form, to exercise clamping and
        // migration.
        writeConfig("""
                {"tierSource": "pvptiers", "maxLines": 9, "backgroundAlpha": -4, "maxLineWidth": 2.9,
                 "refreshMinutes": 30, "maxStaleMinutes": 180, "requestTimeoutSeconds": 99,
                 "selectedKit": "MANHUNT", "rankColors": {"HT1": "#abc", "LT1": "junk", "HT2": 255}}""");
        JpTierTagConfig config = JpTierTagConfig.load(configFile());
        // The single lower-case tierSource becomes the enabled list PVPTIERS.
        assertEquals(List.of(TierSource.PVPTIERS), config.enabledSourcesInOrder());
        // Clamped results: maxLines 9 to 2, alpha -4 to 0, width 2.9 to 80, refresh 30 and stale
        // 180 both to 90, timeout 99 to 30.
        assertEquals(List.of(2, 0, 80, 90, 90, 30), List.of(config.maxLines(), config.backgroundAlpha(),
                config.maxLineWidth(), config.refreshMinutes(), config.maxStaleMinutes(), config.requestTimeoutSeconds()));
        // A kit PvPTiers does not rank falls back to its first kit in display order.
        assertEquals(Kit.SWORD, config.selectedKit());
        // Colour values: #abc expands to 0xAABBCC, junk gives 0xFFD700, and the number 255 is
        // taken as 0x0000FF.
        assertEquals(List.of(0xAABBCC, 0xFFD700, 0xFF),
                List.of(config.color(jp.fenrarix.jptiertag.render.RankColorSlot.HT1),
                        config.color(jp.fenrarix.jptiertag.render.RankColorSlot.LT1),
                        config.color(jp.fenrarix.jptiertag.render.RankColorSlot.HT2)));

        config.save(configFile());
        // Only config.json is left in the folder, so saving leaves no temporary file behind.
        assertEquals(List.of("config.json"), List.of(configFile().getParent().toFile().list()));
        assertEquals(config.toMap(), JpTierTagConfig.load(configFile()).toMap());

        // Refresh and stale minutes are checked together: 2 and 4 give refresh 90, while 7 and 4
        // give 7 and 15.
        writeConfig("{\"refreshMinutes\": 2, \"maxStaleMinutes\": 4}");
        assertEquals(90, JpTierTagConfig.load(configFile()).refreshMinutes());
        writeConfig("{\"refreshMinutes\": 7, \"maxStaleMinutes\": 4}");
        assertEquals(List.of(7, 15), List.of(JpTierTagConfig.load(configFile()).refreshMinutes(),
                JpTierTagConfig.load(configFile()).maxStaleMinutes()));
    }

    @Test
    void brokenConfigFileIsMovedAsideAndDefaultsAreUsed() throws Exception {
        writeConfig("{\"enabled\": fal");
        JpTierTagConfig config = JpTierTagConfig.load(configFile());
        assertTrue(config.enabled());
        String[] left = configFile().getParent().toFile().list();
        assertEquals(1, left.length);
        // The unreadable file is renamed to config.json.broken- followed by digits, and loading
        // goes on with defaults.
        assertTrue(left[0].matches("config\\.json\\.broken-\\d+"), left[0]);
        writeConfig("[1, 2]");
        // JSON that parses but is not an object also gives every default.
        assertEquals(new JpTierTagConfig().toMap(), JpTierTagConfig.load(configFile()).toMap());
    }
}
