/*
 * Builds a four-tab settings screen on top of the scrolling row layout. A tab press stores the
 * chosen page and rebuilds every widget, and init then lays out the tab strip, the rows of the
 * current page between beginContent and finishContent, and a fixed button that closes the screen.
 * Most rows are full-width buttons whose label shows the current config value and whose press
 * changes it, saves the config and rebuilds, so the label reflects the new value. Color rows open
 * sub-screens with this screen as their parent. Closing saves once more and returns to the screen
 * this one was opened from.
 */
package jp.fenrarix.jptiertag.config;

import java.util.List;

import jp.fenrarix.jptiertag.JpTierTag;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.TierSource;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class JpTierTagConfigScreen extends ScrollableScreen {
	private final Screen parent;

	private enum Page {
		DISPLAY("表示"),
		APPEARANCE("外観"),
		DATA("データ"),
		INFO("情報");

		private final String label;

		Page(String label) {
			this.label = label;
		}
	}

	/**
	 * Kept as a field so the chosen tab survives rebuildWidgets, which clears the widgets and runs
	 * init again.
	 */
	private Page page = Page.DISPLAY;

	public JpTierTagConfigScreen(Screen parent) {
		super(Component.literal("TierView 設定"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Four tabs share the width minus a 30-pixel margin, kept between 48 and 95. At width 430
		// that is 400/4 = 100, capped to 95, and the strip starts at (430-380)/2 = 25. At width
		// 200, 170/4 = 42 is raised to 48. Each button is drawn 2 pixels narrower than its slot to
		// leave a gap.
		int tabWidth = Math.min(95, Math.max(48, (width - 30) / Page.values().length));
		int tabStart = (width - tabWidth * Page.values().length) / 2;
		for (int index = 0; index < Page.values().length; index++) {
			Page target = Page.values()[index];
			Component label = Component.literal(target.label)
					.withStyle(target == page ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
			addRenderableWidget(Button.builder(label, button -> {
				page = target;
				// 別のページのスクロール量をそのまま持ち越さないようにする。
				scroll = 0;
				rebuildWidgets();
			}).bounds(tabStart + tabWidth * index, 16, tabWidth - 2, 20).build());
		}

		// The page rows must be reserved between these two calls, so finishContent can clamp
		// scroll against the height they add up to.
		beginContent();
		switch (page) {
			case DISPLAY -> displayPage();
			case APPEARANCE -> appearancePage();
			case DATA -> dataPage();
			case INFO -> infoPage();
		}
		finishContent();

		// Sits at height-28, below viewportBottom (height-32), so this button is never moved by
		// scrolling.
		addRenderableWidget(Button.builder(Component.literal("完了"), button -> onClose())
				.bounds(width / 2 - 75, height - 28, 150, 20).build());
	}

	private void displayPage() {
		JpTierTagConfig config = JpTierTag.config();
		addSetting(labeled("Mod: ", onOff(config.enabled())), () -> config.enabled(!config.enabled()));
		addSetting(labeled("表示の仕方: ", displayMode(config.displayMode())), () -> {
			JpTierTagConfig.DisplayMode[] values = JpTierTagConfig.DisplayMode.values();
			// The next ordinal modulo the count wraps the last mode back to the first.
			config.displayMode(values[(config.displayMode().ordinal() + 1) % values.length]);
		});
		addSetting(Component.literal("選択キット: " + config.selectedKit().displayName()), () -> {
			List<Kit> kits = config.availableKits();
			// A selected kit that is not in the list gives -1, so the next press picks the first
			// kit.
			int index = kits.indexOf(config.selectedKit());
			config.selectedKit(kits.get((index + 1) % kits.size()));
		});
		addSetting(labeled("ネームタグ: ", onOff(config.showInNametags())),
				() -> config.showInNametags(!config.showInNametags()));
		addSetting(labeled("TABリスト: ", onOff(config.showInTabList())),
				() -> config.showInTabList(!config.showInTabList()));
		addSetting(labeled("引退ランク: ", showHide(config.includeRetired())),
				() -> config.includeRetired(!config.includeRetired()));
		addSetting(labeled("自分の名前: ", showHide(config.showSelf())), () -> config.showSelf(!config.showSelf()));
		addSetting(labeled("制作者メッセージ: ", onOff(config.showCreatorNotices())),
				() -> config.showCreatorNotices(!config.showCreatorNotices()));
	}

	private void appearancePage() {
		JpTierTagConfig config = JpTierTag.config();
		addSetting(labeled("キットアイコン: ", showHide(config.showIcons())),
				() -> config.showIcons(!config.showIcons()));
		addSetting(labeled("未ランク: ", showHide(config.showUnranked())),
				() -> config.showUnranked(!config.showUnranked()));
		addSetting(Component.literal("全ランクの最大幅: " + config.maxLineWidth() + "px"), () -> {
			// Steps by 25 and wraps once past 300. From 100 it goes 125, 150 … 300, and the press
			// after 300 gives 325, which is replaced by 100.
			int next = config.maxLineWidth() + 25;
			config.maxLineWidth(next > 300 ? 100 : next);
		});
		// Toggles between 1 and 2, because n % 2 + 1 maps 1 to 2 and 2 to 1.
		addSetting(Component.literal("全ランクの最大行: " + config.maxLines()), () -> config.maxLines(config.maxLines() % 2 + 1));
		addSetting(Component.literal("背景の濃さ: " + config.backgroundAlpha()), () -> {
			int next = config.backgroundAlpha() + 32;
			// Steps by 32 and allows 224 at most. 192 becomes 224, and 224 would become 256, which
			// wraps to 0.
			config.backgroundAlpha(next > 224 ? 0 : next);
		});
		// Reserves its own row instead of going through addSetting, so opening the color screen
		// neither saves nor rebuilds here.
		int y = nextRow(24);
		addScrolledButton(width / 2 - 130, y, 260, 20, Component.literal("ランクの色"), button -> {
			if (minecraft == null) {
				return;
			}
			minecraft.gui.setScreen(new TierColorScreen(this));
		});
	}

	private void dataPage() {
		JpTierTagConfig config = JpTierTag.config();
		// Rows follow the stored source order, so a rebuild after ↑ or ↓ shows the new order.
		for (TierSource source : config.sourceOrder()) {
			addSourceRow(config, source);
		}
		addSetting(Component.literal("再取得の間隔: " + minutesLabel(config.refreshMinutes())), () -> {
			// nextValue takes the first listed value above the current one. For example, 60
			// becomes 90, 360 wraps to 30, and an unlisted 45 becomes 60.
			config.refreshMinutes(nextValue(config.refreshMinutes(), new int[] {30, 60, 90, 180, 360}));
		});
		addSetting(Component.literal("メモリに残す時間: " + minutesLabel(config.maxStaleMinutes())), () -> {
			config.maxStaleMinutes(nextValue(config.maxStaleMinutes(), new int[] {90, 180, 360, 720}));
		});
		addSetting(Component.literal("通信の待ち時間: " + config.requestTimeoutSeconds() + "秒"), () -> {
			config.requestTimeoutSeconds(nextValue(config.requestTimeoutSeconds(), new int[] {5, 10, 15, 30}));
			// ソースを読み直し、見えている人を再取得する。
			JpTierTag.reloadSourceAndRefreshVisible();
		});
		// The label reads the hub state each time the page is built, switching between the
		// in-progress text and the cached player count.
		addSetting(Component.literal(
				JpTierTag.hub().refreshing() ? "更新中..." : "見えている人を更新（" + JpTierTag.hub().cachedPlayers() + "人）"
			),
			() -> {
				JpTierTag.requestVisiblePlayersNow();
				// addSetting already rebuilds right after this runs. This queues a second rebuild
				// on the client task queue, which reads refreshing() and cachedPlayers() again
				// later.
				scheduleRebuild();
			}
		);
	}

	private void addSourceRow(JpTierTagConfig config, TierSource source) {
		// The row height is reserved even when the row is off screen, so contentHeight and the
		// rows below keep their places.
		int y = nextRow(24);
		if (!rowVisible(y, 20)) {
			return;
		}
		// Widths plus 4-pixel gaps place the pieces at left, left+82, left+126, left+150 and
		// left+174, ending at left+222. left never goes below 8 on narrow screens.
		int left = Math.max(8, width / 2 - 150);
		int nameW = 78;
		int onW = 40;
		int stepW = 20;
		int colorW = 48;
		// 1行を名前 / ON-OFF / 上下 / 色に割る。名前は押せないボタンとして置き、
		// 色は押すと選択画面へ飛ぶ。
		boolean on = config.sourceEnabled(source);

		Button name = Button.builder(
			Component.literal(shortName(source)).withStyle(on ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY),
			button -> {}
		).bounds(left, y, nameW, 20).build();
		// Disabled so the source name acts only as a label that can't be clicked.
		name.active = false;
		addRenderableWidget(name);

		// These row buttons bypass addSetting, so each one saves and rebuilds on its own.
		addRenderableWidget(Button.builder(onOff(on), button -> {
			config.toggleSource(source);
			JpTierTag.reloadSourceAndRefreshVisible();
			JpTierTag.saveConfig();
			rebuildWidgets();
		}).bounds(left + nameW + 4, y, onW, 20).build());

		addRenderableWidget(Button.builder(Component.literal("↑"), button -> {
			// -1 moves the source one place earlier in the order and 1 moves it one place later.
			config.moveSource(source, -1);
			JpTierTag.saveConfig();
			rebuildWidgets();
		}).bounds(left + nameW + onW + 8, y, stepW, 20).build());

		addRenderableWidget(Button.builder(Component.literal("↓"), button -> {
			config.moveSource(source, 1);
			JpTierTag.saveConfig();
			rebuildWidgets();
		}).bounds(left + nameW + onW + stepW + 12, y, stepW, 20).build());

		int color = config.lineColor(source);
		// A stored color of 0 is drawn in gray instead of being used as the text color.
		addRenderableWidget(Button.builder(
			Component.literal("線の色").withStyle(style -> style.withColor(
				color == 0 ? 0x888888 : color
			)),
			button -> {
				if (minecraft == null) {
					return;
				}
				minecraft.gui.setScreen(new ColorPickerScreen(this, source));
			}
		).bounds(left + nameW + onW + stepW * 2 + 16, y, colorW, 20).build());
	}

	private void infoPage() {
		// Rows with an empty action still save and rebuild when pressed, because addSetting does
		// that around every action.
		addSetting(Component.literal("TierView v1.7.8"), () -> {});
		if (JpTierTag.featuresFrozen()) {
			addSetting(
				Component.literal("古いバージョンのため、機能を停止しています。").withStyle(ChatFormatting.RED),
				() -> {}
			);
			addSetting(
				Component.literal("https://mod-home.example/").withStyle(ChatFormatting.AQUA),
				() -> {}
			);
		}
		addSetting(Component.literal("Made by Example_Dev"), () -> {});
		addSetting(Component.literal("SuperThanks: Helper_One / Helper_Two / Helper_Three"), () -> {});
		addSetting(Component.literal("非公式です。各ティアリスト公式とは関係ありません。"), () -> {});
		addSetting(Component.literal("バージョンの更新案内は消せません。"), () -> {});
		addSetting(Component.literal("キー設定のTierViewからも開けます。"), () -> {});
		addSetting(
			Component.literal("競合時: " + compatibilityMode(JpTierTag.config().compatibilityMode())),
			() -> {
				JpTierTagConfig config = JpTierTag.config();
				JpTierTagConfig.CompatibilityMode[] values = JpTierTagConfig.CompatibilityMode.values();
				config.compatibilityMode(values[(config.compatibilityMode().ordinal() + 1) % values.length]);
			}
		);
		// The status line appears only when another tier mod is detected, and its wording depends
		// on whether display is currently suppressed.
		if (JpTierTag.conflictingTierModLoaded()) {
			boolean suppressed = JpTierTag.compatibilitySuppressesDisplay();
			Component value = suppressed
					? Component.literal("他のティアModを検出しています。重複表示を抑えています。")
							.withStyle(ChatFormatting.YELLOW)
					: Component.literal("他のティアModを検出しています。TierViewも表示しています。")
							.withStyle(ChatFormatting.GOLD);
			addSetting(value, () -> {});
		}
		if (JpTierTag.hub().lastError() != null) {
			// Errors are cut to 34 characters at most so the text fits the 260-pixel button.
			addSetting(Component.literal("直近のエラー: " + shorten(JpTierTag.hub().lastError())), () -> {});
		}
	}

	/**
	 * Puts a 260-wide row centered on the screen. A press runs the action, saves, then rebuilds so
	 * every label shows the new values.
	 */
	private void addSetting(Component label, Runnable action) {
		int y = nextRow(24);
		addScrolledButton(width / 2 - 130, y, 260, 20, label, button -> {
			action.run();
			JpTierTag.saveConfig();
			rebuildWidgets();
		});
	}

	private void scheduleRebuild() {
		// 作り直しはクライアントのタスクとして後で実行する。
		if (minecraft != null) minecraft.execute(this::rebuildWidgets);
	}

	@Override
	public void onClose() {
		// Saves before the client null check, so the config is written even when there is no
		// screen to return to.
		JpTierTag.saveConfig();
		if (minecraft == null) {
			return;
		}
		minecraft.gui.setScreen(parent);
	}

	/**
	 * This overload keeps the styling of the value component, such as a green ON; the String
	 * overload returns plain text.
	 */
	private static Component labeled(String prefix, Component value) {
		return Component.literal(prefix).append(value);
	}

	private static Component labeled(String prefix, String value) {
		return Component.literal(prefix + value);
	}

	private static Component onOff(boolean value) {
		return Component.literal(value ? "ON" : "OFF")
				.withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED);
	}

	private static Component showHide(boolean value) {
		return Component.literal(value ? "表示" : "非表示")
				.withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED);
	}

	private static String displayMode(JpTierTagConfig.DisplayMode mode) {
		return switch (mode) {
			case HIGHEST -> "最高ランク";
			case SELECTED -> "選択キット";
			case ALL -> "すべて（折返し）";
		};
	}

	private static String compatibilityMode(JpTierTagConfig.CompatibilityMode mode) {
		return switch (mode) {
			case AUTO_SUPPRESS -> "自動で抑制";
			case FORCE_SHOW -> "両方表示";
		};
	}

	private static String shortName(TierSource source) {
		return switch (source) {
			case JPTIERS -> "JPTiers";
			case MCTIERS -> "MCTiers";
			case PVPTIERS -> "PvPTiers";
			case SUBTIERS -> "SubTiers";
			case CENTRALTIERS -> "Central";
		};
	}

	private static String minutesLabel(int minutes) {
		// 1440 becomes "1日", 180 becomes "3時間" and 90 becomes "1時間30分". 0 is divisible by 1440, so
		// it shows as "0日".
		if (minutes % 1440 == 0) {
			return minutes / 1440 + "日";
		} else if (minutes % 60 == 0) {
			return minutes / 60 + "時間";
		} else if (minutes > 60) {
			return minutes / 60 + "時間" + minutes % 60 + "分";
		}
		return minutes + "分";
	}

	/**
	 * values must be in ascending order and non-empty. A current value at or above the last entry
	 * wraps to the first.
	 */
	private static int nextValue(int current, int[] values) {
		for (int value : values) {
			if (value > current) {
				return value;
			}
		}
		return values[0];
	}

	private static String shorten(String text) {
		// Long text keeps its first 31 characters plus "...", which makes 34 characters in total.
		return text.length() <= 34 ? text : text.substring(0, 31) + "...";
	}
}
