/*
 * Static core of a Fabric client mod that adds tier ranks to player names in nametags and the tab
 * list. `initialize` loads the config, deletes an old cache file, builds the shared `RankingHub`
 * through `reloadSource`, and starts the name-change and update-check services. `clientTick` then
 * drives those services every tick, spots world joins to request ranks for nearby players,
 * delivers join notices once the update check is ready, and handles three key bindings. Rendering
 * code calls `decorate` and `secondaryNametagLine`, which go inert whenever the update check
 * reports the mod outdated. `reloadSource`, `cycleSource` and `saveConfig` use `config` without a
 * null check, so `initialize` must run first.
 */
package jp.fenrarix.jptiertag;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.fenrarix.jptiertag.cache.RankingHub;
import jp.fenrarix.jptiertag.config.JpTierTagConfig;
import jp.fenrarix.jptiertag.config.JpTierTagConfigScreen;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.namechange.NameChangeService;
import jp.fenrarix.jptiertag.namechange.NameChangeStyler;
import jp.fenrarix.jptiertag.render.RankFormatter;
import jp.fenrarix.jptiertag.search.TierViewPlayerSearchScreen;
import jp.fenrarix.jptiertag.update.CreatorNoticeService;
import jp.fenrarix.jptiertag.update.UpdateCheckService;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JpTierTag {
    public static final String MOD_ID = "jptiertag";
    public static final String VERSION = "1.7.8";
    public static final Logger LOGGER = LoggerFactory.getLogger("TierView");
    /**
     * The category uses a namespaced id. Each mapping below starts with key code -1, GLFW's
     * unknown key, so it stays unbound until the player assigns it.
     */
    public static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "tierview"));
    public static final KeyMapping OPEN_CONFIG_KEY = new KeyMapping(
            "key.jptiertag.open_config", InputConstants.Type.KEYSYM, -1, KEY_CATEGORY);
    public static final KeyMapping CYCLE_SOURCE_KEY = new KeyMapping(
            "key.jptiertag.cycle_source", InputConstants.Type.KEYSYM, -1, KEY_CATEGORY);
    public static final KeyMapping SEARCH_PLAYER_KEY = new KeyMapping(
            "key.jptiertag.search_player", InputConstants.Type.KEYSYM, -1, KEY_CATEGORY);
    private static Path configPath;
    private static JpTierTagConfig config;
    private static RankingHub hub;
    private static NameChangeService nameChanges;
    private static UpdateCheckService updateCheck;
    /**
     * Holds the previous tick's in-world state, so that `clientTick` sees the false-to-true edge
     * of a join exactly once.
     */
    private static boolean wasInWorld;
    /**
     * Set on join. Cleared once notices are delivered or the world is left.
     */
    private static boolean joinPending;
    /**
     * True when the joined world is not an integrated singleplayer server. Creator notices need
     * this.
     */
    private static boolean joinRemote;
    /**
     * Computed once in `initialize`, so mods are only checked at startup.
     */
    private static boolean conflictingTierModLoaded;
    // Matches tier tags such as "HT1" or "RLT3" that another mod already put into a name.
    private static final Pattern TIER_TAG_PATTERN =
            Pattern.compile("(?i)(?:^|\\s)R?(?:HT|LT)[1-5](?:\\s|\\||$)");

    private JpTierTag() {
    }

    public static void initialize() {
        // Resolves to `<config dir>/jptiertag/config.json`.
        Path directory = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        configPath = directory.resolve("config.json");
        config = JpTierTagConfig.load(configPath);
        conflictingTierModLoaded = hasConflictingTierMod();
        try {
            // A failed delete is only logged at debug level, and startup carries on.
            Files.deleteIfExists(directory.resolve("rankings-cache.json"));
        } catch (Exception exception) {
            LOGGER.debug("Could not remove legacy persistent cache", exception);
        }
        // `hub` is still null here, so this call creates it before the first sync.
        reloadSource();
        // The timeout is read once at construction, so later config edits do not reach this
        // service. The hub instead gets a fresh timeout on every `reloadSource`.
        nameChanges = new NameChangeService(Duration.ofSeconds(config.requestTimeoutSeconds()),
                "TierView/1.7.8 (Unofficial Minecraft Mod; Made by ExampleDev)",
                message -> LOGGER.info("[namechange] {}", message));
        nameChanges.refresh();
        updateCheck = new UpdateCheckService(Duration.ofSeconds(config.requestTimeoutSeconds()),
                "TierView/1.7.8 (Unofficial Minecraft Mod; Made by ExampleDev)", VERSION,
                message -> LOGGER.info("[update] {}", message));
        updateCheck.refresh();
        LOGGER.info("Initialized unofficial TierView {} by ExampleDev", VERSION);
        if (conflictingTierModLoaded) {
            LOGGER.info("Detected another tier display mod; AUTO_SUPPRESS compatibility mode prevents duplicate tags");
        }
    }

    public static void clientTick(Minecraft client) {
        // Returns early if ticks arrive before `initialize` has set `config`.
        if (client == null || config == null) {
            return;
        }
        if (!featuresFrozen() && nameChanges != null) {
            nameChanges.tick();
        }
        if (!featuresFrozen() && hub != null) {
            hub.tick();
        }
        // Being "in world" needs both a level and a connection. Requiring both keeps a half-loaded
        // state from firing the join logic.
        boolean inWorld = client.level != null && client.getConnection() != null;
        if (inWorld && !wasInWorld) {
            onWorldJoin(client);
        }
        // Drops undelivered notices when the player leaves, so they are not shown in the next
        // world.
        if (!inWorld) {
            joinPending = false;
        }
        wasInWorld = inWorld;
        // Retried every tick until `tryDeliverJoinNotices` finds the update check ready.
        if (joinPending) {
            tryDeliverJoinNotices(client);
        }
        // Sampled once before the loops. Clicks are drained even while a screen is open, so they
        // do not pile up and open a screen later.
        boolean noScreen = client.gui.screen() == null;
        while (OPEN_CONFIG_KEY.consumeClick()) {
            if (noScreen) {
                client.gui.setScreen(new JpTierTagConfigScreen(null));
            }
        }
        while (CYCLE_SOURCE_KEY.consumeClick()) {
            cycleSource(client);
        }
        while (SEARCH_PLAYER_KEY.consumeClick()) {
            if (noScreen) {
                client.gui.setScreen(new TierViewPlayerSearchScreen(null));
            }
        }
    }

    /**
     * The rename is applied first, so every later early return still carries it. Only the frozen
     * state returns the untouched original. `tabList` chooses which visibility toggle applies.
     */
    public static Component decorate(UUID uuid, String fallbackName, Component original, boolean tabList) {
        if (featuresFrozen()) {
            return original;
        }
        Component renamed = NameChangeStyler.apply(fallbackName, original);
        if (hub == null || config == null || !config.enabled()) return renamed;
        if (shouldKeepExistingTag(renamed)) return renamed;
        if (tabList ? !config.showInTabList() : !config.showInNametags()) return renamed;
        Minecraft client = Minecraft.getInstance();
        if (!config.showSelf() && client.player != null && client.player.getUUID().equals(uuid)) return renamed;
        return RankFormatter.prepend(hub.ranks(uuid, fallbackName), renamed, config, tabList);
    }

    /**
     * Returns null when no second line should be drawn. A line is drawn only in `DisplayMode.ALL`,
     * and never when another mod's tier tag is already in the current name under `AUTO_SUPPRESS`.
     */
    public static Component secondaryNametagLine(UUID uuid, String fallbackName, Component currentName) {
        if (featuresFrozen() || hub == null || config == null || !config.enabled()
                || !config.showInNametags()
                || config.displayMode() != JpTierTagConfig.DisplayMode.ALL) {
            return null;
        }
        if (compatibilitySuppressesDisplay() && currentName != null
                && TIER_TAG_PATTERN.matcher(currentName.getString()).find()) return null;
        return RankFormatter.secondaryLine(hub.ranks(uuid, fallbackName), config);
    }

    public static JpTierTagConfig config() { return config; }
    public static RankingHub hub() { return hub; }
    /**
     * The hub is created once, with suppliers bound to the current `config` object so refresh
     * settings are read live. Each later call only re-syncs the enabled sources and the timeout.
     */
    public static void reloadSource() {
        if (hub == null) {
            hub = new RankingHub(config::refreshMinutes, config::maxStaleMinutes,
                    JpTierTag::localPlayerId,
                    message -> LOGGER.info("[cache] {}", message));
        }
        hub.sync(config.enabledSourcesInOrder(),
                Duration.ofSeconds(config.requestTimeoutSeconds()));
    }
    public static void reloadSourceAndRefreshVisible() {
        reloadSource();
        requestVisiblePlayers(Minecraft.getInstance(), false);
    }
    /**
     * Uses the connection's tab-list entries, which include players outside render range. Requests
     * are not forced.
     */
    public static void requestTabPlayers() {
        Minecraft client = Minecraft.getInstance();
        if (featuresFrozen() || hub == null || client == null || client.getConnection() == null) return;
        client.getConnection().getOnlinePlayers().forEach(info -> hub.request(
                info.getProfile().id(), info.getProfile().name(), false));
    }
    public static boolean conflictingTierModLoaded() { return conflictingTierModLoaded; }
    /**
     * Reads `config` without a null check.
     */
    public static boolean compatibilitySuppressesDisplay() {
        return conflictingTierModLoaded
                && config.compatibilityMode() == JpTierTagConfig.CompatibilityMode.AUTO_SUPPRESS;
    }

    private static boolean shouldKeepExistingTag(Component original) {
        return compatibilitySuppressesDisplay() && original != null
                && TIER_TAG_PATTERN.matcher(original.getString()).find();
    }

    /**
     * With two or more enabled sources, it rotates their order. Otherwise it makes the next enum
     * constant the only source, wrapping around. For example, with five constants, ordinal 4 gives
     * (4+1)%5 = 0.
     */
    private static void cycleSource(Minecraft client) {
        if (config.enabledSourcesInOrder().size() > 1) {
            config.rotateEnabledOrder();
        } else {
            TierSource[] values = TierSource.values();
            TierSource next = values[(config.primarySource().ordinal() + 1) % values.length];
            config.exclusiveSource(next);
        }
        // Re-syncs the hub before the forced request, so visible players are fetched again under
        // the new source order. The change is saved even when there is no player to notify.
        reloadSource();
        requestVisiblePlayers(client, true);
        saveConfig();
        if (client.player == null) return;
        tell(client, Component.literal(shortSource(config.primarySource()) + " にしました")
                .withStyle(ChatFormatting.AQUA));
    }

    public static void requestVisiblePlayersNow() {
        requestVisiblePlayers(Minecraft.getInstance(), true);
    }

    /**
     * `force` is handed to `hub.request`. Cycling passes true. Joins and config reloads pass
     * false.
     */
    private static void requestVisiblePlayers(Minecraft client, boolean force) {
        if (featuresFrozen() || hub == null || client == null || client.level == null) return;
        client.level.players().forEach(player -> hub.request(
                player.getUUID(), player.getGameProfile().name(), force));
    }

    /**
     * The mod is frozen only after the update service has built and reported outdated. Before
     * that, everything runs.
     */
    public static boolean featuresFrozen() {
        return updateCheck != null && updateCheck.outdated();
    }

    /**
     * Supplies the hub with the local player's id, or null when no player exists.
     */
    private static UUID localPlayerId() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null ? client.player.getUUID() : null;
    }

    /**
     * The update refresh runs even while frozen, because it feeds the state that `featuresFrozen`
     * reads.
     */
    private static void onWorldJoin(Minecraft client) {
        joinPending = true;
        joinRemote = !client.hasSingleplayerServer();
        if (!featuresFrozen() && hub != null) requestVisiblePlayers(client, false);
        if (!featuresFrozen() && nameChanges != null) nameChanges.refresh();
        if (updateCheck != null) updateCheck.refresh();
    }

    /**
     * Waits for a player, a ready update check and a live connection. `joinPending` is cleared
     * before any output, so notices are sent at most once per join.
     */
    private static void tryDeliverJoinNotices(Minecraft client) {
        if (!joinPending || client.player == null || updateCheck == null || !updateCheck.ready()) {
            return;
        }
        if (client.level == null || client.getConnection() == null) return;
        joinPending = false;
        // When outdated, the player gets two red chat lines and the clickable download line, and
        // creator notices are skipped.
        if (updateCheck.outdated()) {
            tell(client, Component.literal("[TierView]あなたは古いバージョンを使用しているため、更新が必要です。")
                    .withStyle(ChatFormatting.RED));
            tell(client, Component.literal("[TierView]更新されるまで、Modは停止します。")
                    .withStyle(ChatFormatting.RED));
            tell(client, downloadMessage());
            return;
        }
        // Creator notices are only for remote servers with the option enabled.
        if (!joinRemote || !config.showCreatorNotices()) {
            return;
        }
        // The callback may run off the client thread, so it is posted back with `client.execute`.
        // State is checked again because the player may have left, or the option changed, while
        // waiting. `show` is null if the future failed.
        CreatorNoticeService.shouldShow(client.player.getUUID(), client.player.getGameProfile().name(),
                        Duration.ofSeconds(config.requestTimeoutSeconds()))
                .whenComplete((show, throwable) -> client.execute(() -> {
                    if (show == null || !show || client.player == null || client.level == null
                            || !config.showCreatorNotices() || featuresFrozen()) {
                        return;
                    }
                    tell(client, Component.literal("[TierView] 制作者へのMod制作依頼や機能追加依頼はDiscordで行えます。")
                            .withStyle(ChatFormatting.AQUA));
                    tell(client, Component.literal("[TierView] あと単純に制作者が話したいのでぜひexample_contactにdmよろしくお願いします！")
                            .withStyle(ChatFormatting.AQUA));
                }));
    }

    /**
     * The click opens `UpdateCheckService.DOWNLOAD`, which may differ from the text shown.
     */
    private static Component downloadMessage() {
        return Component.literal("[TierView] https://tierview.example/")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(UpdateCheckService.DOWNLOAD)));
    }

    /**
     * Skips the message when no GUI exists yet.
     */
    private static void tell(Minecraft client, Component message) {
        if (client == null || client.gui == null) {
            return;
        }
        client.gui.hud.getChat().addClientSystemMessage(message);
    }

    /**
     * This switch has no default, so it must name every `TierSource` constant. Adding a constant
     * breaks compilation here until it gets a label.
     */
    private static String shortSource(TierSource source) {
        return switch (source) {
            case JPTIERS -> "JP";
            case MCTIERS -> "MC";
            case PVPTIERS -> "PvP";
            case SUBTIERS -> "Sub";
            case CENTRALTIERS -> "Central";
        };
    }

    /**
     * Any one of these mod ids turns on compatibility detection.
     */
    private static boolean hasConflictingTierMod() {
        FabricLoader loader = FabricLoader.getInstance();
        return loader.isModLoaded("tiers")
                || loader.isModLoaded("tiertagger")
                || loader.isModLoaded("tier_tagger")
                || loader.isModLoaded("tier-tagger")
                || loader.isModLoaded("ctl-tiertagger");
    }
    /**
     * Save failures are logged and not thrown, so callers such as `cycleSource` keep running.
     */
    public static void saveConfig() {
        try { config.save(configPath); }
        catch (Exception exception) { LOGGER.error("Could not save config", exception); }
    }
}
