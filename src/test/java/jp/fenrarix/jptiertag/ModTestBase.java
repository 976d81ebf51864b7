/*
 * Gives each test a fresh game folder and client, with the mod loaded through its fabric.mod.json
 * client entrypoints. One shared server starts when the class loads; a test may start its own on
 * data(), and the next newGame points https.proxyPort back at the shared one. Tests then join
 * players, tick until a condition holds, and read chat strings, decorated names and screen
 * buttons.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Shared set-up: the stand-in server on the sample data, a fresh game folder and client, and the mod
 * loaded through the client entrypoint of fabric.mod.json, as Fabric loads it.
 */
public abstract class ModTestBase {
    /**
     * The standin.data system property must be set, or Path.of gets null and class set-up fails.
     */
    protected static final Path DATA = Path.of(System.getProperty("standin.data"));
    protected static final StandInServer SERVER = startServer(DATA);

    @TempDir
    protected Path game;
    protected Minecraft client;

    /**
     * Wraps checked exceptions so it can run in a field initialiser; every call overwrites
     * https.proxyPort with the newest server's port.
     */
    protected static StandInServer startServer(Path data) {
        try {
            StandInServer server = StandInServer.start(data, 0);
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            return server;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    @BeforeEach
    void newGame() {
        // Resets the port that a test's own server may have left set.
        System.setProperty("https.proxyPort", String.valueOf(SERVER.port()));
        FabricLoader.getInstance().setGameDir(game);
        FabricLoader.getInstance().setLoadedMods(List.of());
        client = new Minecraft();
    }

    @AfterEach
    void leaveWorld() {
        client.level = null;
        client.connection = null;
        // One tick with no level or connection lets the mod react to leaving before the next
        // test's client starts.
        JpTierTag.clientTick(client);
    }

    protected Path configFile() {
        return game.resolve("config/jptiertag/config.json");
    }

    protected void writeConfig(String json) throws Exception {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), json);
    }

    /** Calls each client entrypoint named in fabric.mod.json, then forgets players cached before. */
    protected void loadMod() throws Exception {
        for (var entrypoint : modJson().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((net.fabricmc.api.ClientModInitializer) Class.forName(entrypoint.getAsString())
                    .getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        // The hub's cache is cleared after loading, so players cached by an earlier test don't
        // carry over.
        JpTierTag.hub().clear();
    }

    protected static JsonObject modJson() throws Exception {
        try (var reader = new InputStreamReader(ModTestBase.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * The name-based UUID is the same on every call with a given name, so decorated() and join()
     * agree on each player.
     */
    protected static Player player(String name) {
        return new Player(new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    /** Joins the players in a level (the first is the local player), as the game does. */
    protected List<Player> join(boolean singleplayer, String... names) {
        List<Player> players = new ArrayList<>();
        // Each call replaces the level and connection, so an earlier join's players are gone.
        client.level = new ClientLevel(new DimensionType(true));
        client.connection = new ClientPacketListener();
        for (String name : names) {
            Player player = player(name);
            players.add(player);
            client.level.players().add(player);
            client.connection.getOnlinePlayers().add(new PlayerInfo(player.getGameProfile()));
        }
        client.player = players.getFirst();
        client.singleplayerServer = singleplayer;
        return players;
    }

    /** Runs client ticks, as MinecraftMixin does, until the state is reached. */
    protected void tickUntil(BooleanSupplier done) throws InterruptedException {
        // Fifteen seconds of ticks at most; the 10 ms sleep lets other threads progress between
        // checks.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            client.tick();
            JpTierTag.clientTick(client);
            Thread.sleep(10);
        }
    }

    /** The nametag PlayerMixin would give, or the tab-list name. */
    protected static String decorated(String name, boolean tabList) {
        Player player = player(name);
        return JpTierTag.decorate(player.getUUID(), name, Component.literal(name), tabList).getString();
    }

    /** The colour of the first run of the text, or null when no run has it. */
    protected static Integer colorOf(Component component, String text) {
        Integer[] found = {null};
        // Only the first run equal to the text counts; a run that merely contains it does not
        // match.
        component.visit((style, run) -> {
            if (found[0] == null && run.equals(text)) found[0] = style.color();
        });
        return found[0];
    }

    /** A copy of the sample data with its own latest-version.txt and namechanges.sd. */
    protected static Path data(Path folder, String latestVersion, String nameChanges) throws Exception {
        // Files.copy fails if players.json already exists, so the folder must be a fresh
        // directory.
        Files.copy(DATA.resolve("players.json"), folder.resolve("players.json"));
        Files.writeString(folder.resolve("latest-version.txt"), latestVersion);
        Files.writeString(folder.resolve("namechanges.sd"), nameChanges);
        return folder;
    }

    protected List<String> chat() {
        return client.gui.hud.getChat().messages().stream().map(Component::getString).toList();
    }

    protected List<Button> buttons() {
        return client.gui.screen().children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    protected Button button(String labelStart) {
        // Matches the first button whose label starts with the text; when none does, the
        // AssertionError fails the test.
        return buttons().stream().filter(button -> button.getMessage().getString().startsWith(labelStart))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + labelStart));
    }

    protected void press(String labelStart) {
        button(labelStart).onPress();
    }
}
