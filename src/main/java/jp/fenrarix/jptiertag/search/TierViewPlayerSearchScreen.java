/*
 * Screen for looking up one player's ranks across tier sources, with one tab button per source. It
 * keeps a Result per source. Submitting a valid name starts a lookup for the selected tab only,
 * and switching to a tab that is still idle fetches it for the last submitted name. Lookups go
 * through a TierSearchService owned by this screen, and their completions are posted back to the
 * client thread with minecraft.execute. Every state change calls rebuildWidgets, which runs init
 * again and redraws from the stored results. Removing the screen closes the service and discards
 * late results.
 */
package jp.fenrarix.jptiertag.search;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import jp.fenrarix.jptiertag.JpTierTag;
import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.config.ScrollableScreen;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.RankFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class TierViewPlayerSearchScreen extends ScrollableScreen {
    private enum State {
        IDLE,
        LOADING,
        FOUND,
        NOT_FOUND,
        ERROR
    }

    /**
     * player is only set for FOUND; message is the text of the coloured status line.
     */
    private record Result(State state, PlayerRanks player, String message) {
        private static Result idle() {
            return new Result(State.IDLE, null, "Enter a Minecraft player name");
        }
    }

    /**
     * Left-to-right order of the tab buttons; shortName has a label for each entry here.
     */
    private static final TierSource[] TAB_ORDER = {
            TierSource.PVPTIERS,
            TierSource.JPTIERS,
            TierSource.MCTIERS,
            TierSource.SUBTIERS,
            TierSource.CENTRALTIERS
    };

    private final Screen parent;
    private final TierSearchService searchService;
    private final Map<TierSource, Result> results = new EnumMap<>(TierSource.class);

    private EditBox playerName;
    private TierSource selectedSource;
    /**
     * Last accepted query, compared case-insensitively to tell whether an arriving result still
     * belongs to it; empty until the first valid submit.
     */
    private String submittedName = "";
    /**
     * Set by removed so that completions arriving after the screen is gone neither store results
     * nor rebuild widgets.
     */
    private boolean closed;

    public TierViewPlayerSearchScreen(Screen parent) {
        super(Component.literal("TierView Player Search"));
        this.parent = parent;
        this.selectedSource = JpTierTag.config().primarySource();
        // The config value is in seconds; the service and its clients live exactly as long as this
        // screen.
        this.searchService = new TierSearchService(Duration.ofSeconds(JpTierTag.config().requestTimeoutSeconds()));
        for (TierSource source : TierSource.values()) {
            results.put(source, Result.idle());
        }
    }

    @Override
    protected void init() {
        // init runs again on every rebuild and resize, replacing the EditBox, so the typed text is
        // read from the old box first; on the first run there is no box yet and the last submitted
        // name is used.
        String currentInput = playerName == null ? submittedName : playerName.getValue();
        int center = width / 2;

        addLabel(center - 100, 8, 200, Component.literal("TierView Player Search"));

        int tabWidth = 50;
        int tabGap = 3;
        // Five tabs give 5*50 + 4*3 = 262 px, so tabStart = center - 131 and the row is centred.
        int tabsWidth = TAB_ORDER.length * tabWidth + (TAB_ORDER.length - 1) * tabGap;
        int tabStart = center - tabsWidth / 2;
        for (int index = 0; index < TAB_ORDER.length; index++) {
            TierSource source = TAB_ORDER[index];
            Component label = Component.literal(shortName(source))
                    .withStyle(source == selectedSource ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
            addRenderableWidget(Button.builder(label, button -> selectSource(source))
                    .bounds(tabStart + index * (tabWidth + tabGap), 32, tabWidth, 20)
                    .build());
        }

        playerName = new EditBox(font, center - 102, 58, 148, 20, Component.literal("Player name"));
        playerName.setMaxLength(16);
        playerName.setValue(currentInput);
        addRenderableWidget(playerName);
        addRenderableWidget(Button.builder(Component.literal("Search"), button -> submitSearch())
                .bounds(center + 50, 58, 52, 20)
                .build());

        Result result = results.get(selectedSource);
        // The status line sits at y 84, above the content area, whose top viewportTop puts at 106.
        addLabel(center - 136, 84, 272, statusText(result));

        beginContent();
        // Kit buttons appear only for a FOUND result; the other states show just the status line.
        if (result.state() == State.FOUND && result.player() != null) {
            addKitResults(result.player(), selectedSource);
        }
        finishContent();

        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
                .bounds(center - 75, height - 28, 150, 20)
                .build());
        // Focusing the box lets the player type straight away after each rebuild.
        playerName.setFocused(true);
    }

    @Override
    protected int viewportTop() {
        return 106;
    }

    private void addKitResults(PlayerRanks player, TierSource source) {
        int center = width / 2;
        List<Kit> kits = source.supportedKits();
        // More than 8 kits switch to three columns: (272 - 8) / 3 = 88 px buttons, versus (272 -
        // 4) / 2 = 134 px with two.
        int columns = kits.size() > 8 ? 3 : 2;
        int gap = 4;
        int totalWidth = 272;
        int buttonWidth = (totalWidth - gap * (columns - 1)) / columns;
        int startX = center - totalWidth / 2;
        int rowY = nextRow(22);
        for (int index = 0; index < kits.size(); index++) {
            // A new row is requested each time the index wraps to column 0; the first row was
            // taken before the loop.
            if (index > 0 && index % columns == 0) {
                rowY = nextRow(22);
            }
            // Rows that rowVisible rejects still advance rowY, so later rows keep their positions
            // and only off-screen buttons are skipped.
            if (!rowVisible(rowY, 20)) {
                continue;
            }
            Kit kit = kits.get(index);
            int column = index % columns;
            // The buttons only display text, so their click handler does nothing;
            // rankings().get(kit) yields null for a kit without an entry, and the boolean tells
            // the formatter whether the three-column layout is in use.
            addRenderableWidget(Button.builder(RankFormatter.searchEntry(kit, player.rankings().get(kit), columns == 3,
                            JpTierTag.config()), button -> {
                    })
                    .bounds(startX + column * (buttonWidth + gap), rowY, buttonWidth, 20)
                    .build());
        }
    }

    /**
     * Text labels are built as disabled buttons with an empty handler, so they draw like buttons
     * but cannot be clicked.
     */
    private void addLabel(int x, int y, int width, Component text) {
        Button label = Button.builder(text, button -> {
                })
                .bounds(x, y, width, 20)
                .build();
        label.active = false;
        addRenderableWidget(label);
    }

    private void selectSource(TierSource source) {
        selectedSource = source;
        // A fetch happens only once a name has been submitted and this tab is still IDLE; tabs
        // that are loading, found, not found or errored keep their state.
        if (!submittedName.isEmpty() && results.get(source).state() == State.IDLE) {
            search(source, submittedName);
        }
        rebuildWidgets();
    }

    private void submitSearch() {
        String query = playerName.getValue().trim();
        // An invalid name marks only the selected tab as an error and leaves submittedName and the
        // other tabs unchanged.
        if (!TierApiClient.isValidPlayerName(query)) {
            results.put(selectedSource, new Result(State.ERROR, null, "Use 3-16 letters, numbers, or underscores"));
            rebuildWidgets();
            return;
        }

        // A different name (ignoring case) resets every tab to idle; resubmitting the same name
        // keeps the other tabs and reruns only the selected one, which the service answers from
        // its cached future if the earlier fetch succeeded.
        if (!query.equalsIgnoreCase(submittedName)) {
            submittedName = query;
            for (TierSource source : TierSource.values()) {
                results.put(source, Result.idle());
            }
        }
        search(selectedSource, query);
    }

    private void search(TierSource source, String query) {
        results.put(source, new Result(State.LOADING, null, "Loading " + source.displayName() + "..."));
        rebuildWidgets();
        // The completion may run off the client thread, so the result is handed to
        // minecraft.execute; if minecraft is null the result is dropped and the tab stays LOADING.
        searchService.search(source, query).whenComplete((player, error) -> {
            if (minecraft == null) {
                return;
            }
            minecraft.execute(() -> applyResult(source, query, player, error));
        });
    }

    private void applyResult(TierSource source, String query, PlayerRanks player, Throwable error) {
        // Drops stale answers: if "Alex" is searched and "Bob" submitted before it returns, the
        // Alex completion fails the equalsIgnoreCase check and is ignored.
        if (closed || !query.equalsIgnoreCase(submittedName)) {
            return;
        }

        if (error == null) {
            // A blank name from the API falls back to the query as typed.
            String name = player.name().isBlank() ? query : player.name();
            String message = player.rankings().isEmpty()
                    ? name + " has no ranks on " + source.displayName()
                    : name + " - " + source.displayName();
            results.put(source, new Result(State.FOUND, player, message));
        } else {
            Throwable cause = unwrap(error);
            // The client's not-found exception is shown as NOT_FOUND; any other failure becomes
            // ERROR with a shortened message.
            if (cause instanceof TierApiClient.PlayerNotFoundException) {
                results.put(source, new Result(State.NOT_FOUND, null, "Player not found"));
            } else {
                results.put(source, new Result(State.ERROR, null, "API error: " + shorten(cause.getMessage())));
            }
        }

        // Results for background tabs are only stored; init shows them when that tab is selected.
        if (source == selectedSource) {
            rebuildWidgets();
        }
    }

    /**
     * Strips CompletionException and plain RuntimeException wrappers (exact class only, not
     * subclasses) so the underlying exception can be matched; it stops at the first wrapper
     * without a cause.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException
                || current.getClass() == RuntimeException.class)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static Component statusText(Result result) {
        ChatFormatting color = switch (result.state()) {
            case IDLE -> ChatFormatting.GRAY;
            case LOADING -> ChatFormatting.YELLOW;
            case FOUND -> ChatFormatting.GREEN;
            case NOT_FOUND, ERROR -> ChatFormatting.RED;
        };
        return Component.literal(result.message()).withStyle(color);
    }

    private static String shortName(TierSource source) {
        return switch (source) {
            case PVPTIERS -> "PvP";
            case JPTIERS -> "JP";
            case MCTIERS -> "MC";
            case SUBTIERS -> "Sub";
            case CENTRALTIERS -> "CTL";
        };
    }

    /**
     * Keeps messages to at most 42 characters: a 50-character message becomes its first 39
     * characters plus "...".
     */
    private static String shorten(String message) {
        if (message == null || message.isBlank()) {
            return "Unknown error";
        }
        if (message.length() <= 42) {
            return message;
        }
        return message.substring(0, 39) + "...";
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both Enter keys submit and consume the event, whatever widget has focus.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            submitSearch();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // closed is set before the service is closed, so applyResult tasks already queued on the
        // client thread return early.
        closed = true;
        searchService.close();
        super.removed();
    }

    @Override
    public void onClose() {
        if (minecraft == null) {
            return;
        }
        // Returns to the screen that opened this one; removed then runs and performs the cleanup.
        minecraft.gui.setScreen(parent);
    }
}
