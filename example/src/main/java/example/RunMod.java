// Does the game's and Fabric's part to start the mod on the stand-ins in stubs/, then prints what a
// player would see. Not part of the mod's jar.
//
// Arguments: [--game DIR] [--mods ID,ID] [--seconds N] [--singleplayer] LOCAL_PLAYER [PLAYER ...],
// each player as NAME or NAME=UUID (an offline-style UUID from the name when none is given).
package example;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import jp.fenrarix.jptiertag.JpTierTag;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.DimensionType;

public final class RunMod {
    public static void main(String[] args) throws Exception {
        Path game = Path.of("run");
        List<String> mods = List.of();
        int seconds = 5;
        boolean singleplayer = false;
        List<Player> players = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--game" -> game = Path.of(args[++index]);
                case "--mods" -> mods = Arrays.asList(args[++index].split(","));
                case "--seconds" -> seconds = Integer.parseInt(args[++index]);
                case "--singleplayer" -> singleplayer = true;
                default -> players.add(player(args[index]));
            }
        }
        if (players.isEmpty()) throw new IllegalArgumentException("Name the local player");

        // Fabric: the game folder, the other loaded mods, then the client entrypoints of fabric.mod.json.
        FabricLoader.getInstance().setGameDir(game);
        FabricLoader.getInstance().setLoadedMods(mods);
        Minecraft client = new Minecraft();
        JsonObject modJson;
        try (var reader = new InputStreamReader(RunMod.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            modJson = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement entrypoint : modJson.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }

        // The game: join the players in a level, on a remote server unless singleplayer.
        ClientLevel level = new ClientLevel(new DimensionType(true));
        ClientPacketListener connection = new ClientPacketListener();
        for (Player player : players) {
            level.players().add(player);
            connection.getOnlinePlayers().add(new PlayerInfo(player.getGameProfile()));
        }
        client.level = level;
        client.player = players.getFirst();
        client.connection = connection;
        client.singleplayerServer = singleplayer;

        for (int tick = 0; tick < seconds * 20; tick++) {
            client.tick();
            JpTierTag.clientTick(client); // MinecraftMixin, after each tick
            if (tick == 1) JpTierTag.requestTabPlayers(); // PlayerTabOverlayMixin, the tab list opens
            for (Player player : players) render(player);
            Thread.sleep(50);
        }

        for (Player player : players) {
            System.out.println(player.getGameProfile().name() + " (" + player.getUUID() + ")");
            Component nametag = nametag(player);
            System.out.println("  nametag:  " + colored(nametag));
            System.out.println("  2nd line: " + colored(secondLine(player, nametag)));
            System.out.println("  tab list: " + colored(tabName(player)));
        }
        System.out.println("chat:");
        for (Component message : client.gui.hud.getChat().messages()) {
            System.out.println("  " + colored(message));
        }
        System.exit(0);
    }

    private static Player player(String argument) {
        String[] parts = argument.split("=", 2);
        UUID id = parts.length > 1 ? UUID.fromString(parts[1])
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + parts[0]).getBytes(StandardCharsets.UTF_8));
        return new Player(new GameProfile(id, parts[0]));
    }

    /** What the game asks for each frame a player is drawn and listed. */
    private static void render(Player player) {
        secondLine(player, nametag(player));
        tabName(player);
    }

    private static Component nametag(Player player) {
        // PlayerMixin, on Player.getDisplayName
        return JpTierTag.decorate(player.getUUID(), player.getGameProfile().name(), player.getDisplayName(), false);
    }

    private static Component secondLine(Player player, Component nametag) {
        // EntityRendererMixin, with the name tag just built
        return JpTierTag.secondaryNametagLine(player.getUUID(), player.getGameProfile().name(), nametag);
    }

    private static Component tabName(Player player) {
        // PlayerTabOverlayMixin, on getNameForDisplay
        return JpTierTag.decorate(player.getGameProfile().id(), player.getGameProfile().name(),
                Component.literal(player.getGameProfile().name()), true);
    }

    /** Each run of text after its colour, such as {#FFD700}HT1. */
    private static String colored(Component component) {
        if (component == null) return "(none)";
        StringBuilder out = new StringBuilder();
        Integer[] last = {null};
        component.visit((style, text) -> {
            Integer color = style.color() == null ? 0xFFFFFF : style.color();
            if (!color.equals(last[0])) out.append("{#%06X}".formatted(color));
            last[0] = color;
            // The mod's icon glyphs are private-use characters: shown by code point.
            text.codePoints().forEach(point -> out.append(point >= 0xE000 && point <= 0xF8FF
                    ? "<U+%04X>".formatted(point) : Character.toString(point)));
        });
        return out.toString();
    }
}
