/*
 * Holds the client's display settings, reads them from a JSON file and writes them back with a
 * fixed key order. load starts from defaults and replaces a setting only when the stored value has
 * the expected JSON type, clamping numbers into their ranges. If reading fails, the file is
 * renamed aside and the defaults are returned. Source selection is shared by three fields: the
 * enabled set, the full priority list sourceOrder and the cached tierSource. toggleSource and
 * exclusiveSource refresh the cached source and then call ensureSelectedKit, so selectedKit stays
 * among the kits that the enabled sources support. save serialises toMap through a temporary
 * sibling file that is then moved into place.
 */
package jp.fenrarix.jptiertag.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.fenrarix.jptiertag.api.Json;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.RankColorSlot;

/**
 * クライアント設定。JSONで保存する。
 * マップはEnumMap/LinkedHashMapで保持し決定的な書き出し順を保証する。
 */
public final class JpTierTagConfig {
    public enum CompatibilityMode { AUTO_SUPPRESS, FORCE_SHOW }
    public enum DisplayMode { HIGHEST, ALL, SELECTED }

    /**
     * 有効にしたティア情報源。
     * 並び順は sourceOrder が持ち、有効なものをその順で辿ったものが優先順になる。
     */
    private final EnumSet<TierSource> enabledSources = EnumSet.of(TierSource.JPTIERS);
    /**
     * Full priority list that includes disabled sources. The default, loadSources, moveSource and
     * rotateEnabledOrder each keep every TierSource in it exactly once, so the enabled order is a
     * filtered view of this list.
     */
    private final List<TierSource> sourceOrder = defaultSourceOrder();
    /**
     * Cached primary source. The tierSource() getter does not read it; it recomputes from the
     * enabled set. loadSources uses the value loaded from the file as the only enabled source when
     * the file has no usable enabledSources list.
     */
    private TierSource tierSource = TierSource.JPTIERS;
    private CompatibilityMode compatibilityMode = CompatibilityMode.AUTO_SUPPRESS;
    private DisplayMode displayMode = DisplayMode.HIGHEST;
    private Kit selectedKit = Kit.SWORD;
    private boolean enabled = true;
    private boolean showInNametags = true;
    private boolean showInTabList = true;
    private boolean showIcons = true;
    private boolean includeRetired = true;
    private boolean showUnranked = false;
    private boolean showSelf = true;
    private boolean showCreatorNotices = true;
    /** 1行の最大幅。既定150px、80〜400px。 */
    private int maxLineWidth = 150;
    /** 表示行数（1〜2）。 */
    private int maxLines = 2;
    /** 背景塗りのアルファ0〜255。既定64。 */
    private int backgroundAlpha = 64;
    /**
     * Minutes; load and the setter keep it within 5 to 1440.
     */
    private int refreshMinutes = 90;
    /**
     * Minutes; load and the setter keep it within 15 to 1440.
     */
    private int maxStaleMinutes = 90;
    /**
     * Seconds; clamped to 3 to 30.
     */
    private int requestTimeoutSeconds = 10;
    /**
     * Keyed by slot. It starts with every slot filled, and the getters mask values to 24-bit RGB.
     */
    private final EnumMap<RankColorSlot, Integer> rankColors = defaultColors();
    /** 情報源ごとの行の色。 */
    private final EnumMap<TierSource, Integer> sourceLineColors = defaultLineColors();

    public static JpTierTagConfig load(Path path) {
        JpTierTagConfig config = new JpTierTagConfig();
        // A missing file or a directory is not an error: the defaults are returned and no backup
        // is made.
        if (!Files.isRegularFile(path)) return config;
        try {
            Map<String, Object> root = Json.object(Json.parse(Files.readString(path, StandardCharsets.UTF_8)));
            // This runs before loadSources because that method falls back to this value when
            // enabledSources is absent.
            config.tierSource = enumValue(TierSource.class, string(root, "tierSource"), config.tierSource);
            config.compatibilityMode = enumValue(CompatibilityMode.class, string(root, "compatibilityMode"), config.compatibilityMode);
            config.displayMode = enumValue(DisplayMode.class, string(root, "displayMode"), config.displayMode);
            config.selectedKit = enumValue(Kit.class, string(root, "selectedKit"), config.selectedKit);
            config.enabled = bool(root, "enabled", config.enabled);
            config.showInNametags = bool(root, "showInNametags", config.showInNametags);
            config.showInTabList = bool(root, "showInTabList", config.showInTabList);
            config.showIcons = bool(root, "showIcons", config.showIcons);
            config.includeRetired = bool(root, "includeRetired", config.includeRetired);
            config.showUnranked = bool(root, "showUnranked", config.showUnranked);
            config.showSelf = bool(root, "showSelf", config.showSelf);
            config.showCreatorNotices = bool(root,"showCreatorNotices",config.showCreatorNotices);
            // Each numeric read clamps rather than rejects, so a stored maxLineWidth of 500
            // becomes 400. A value of the wrong type, such as a string, leaves the default in
            // place.
            config.maxLineWidth = integer(root, "maxLineWidth", 80, 400, config.maxLineWidth);
            config.maxLines = integer(root, "maxLines", 1, 2, config.maxLines);
            config.backgroundAlpha = integer(root, "backgroundAlpha", 0, 255, config.backgroundAlpha);
            config.refreshMinutes = integer(root, "refreshMinutes", 1, 1440, config.refreshMinutes);
            // The lower bound of 2 here is only a first pass; the clamp below raises it further.
            config.maxStaleMinutes = integer(root, "maxStaleMinutes", 2, 1440, config.maxStaleMinutes);
            // 特定の旧値の組み合わせは既定値（90/90）へ置き換える
            if ((config.refreshMinutes <= 2 && config.maxStaleMinutes <= 5)
                    || (config.refreshMinutes == 30 && config.maxStaleMinutes == 180)
                    || (config.refreshMinutes == 1440 && config.maxStaleMinutes == 1440)) {
                config.refreshMinutes = 90;
                config.maxStaleMinutes = 90;
            }
            // 保存値に関わらず下限を保つ
            config.refreshMinutes = Math.clamp(config.refreshMinutes, 5, 1440);
            config.maxStaleMinutes = Math.clamp(config.maxStaleMinutes, 15, 1440);
            config.requestTimeoutSeconds = integer(root, "requestTimeoutSeconds", 3, 30, config.requestTimeoutSeconds);

            // Colour maps are read after the scalar settings. A missing or non-object entry leaves
            // the default colours untouched.
            config.loadColors(root.get("rankColors"));
            config.loadSources(root);
            config.loadLineColors(root.get("sourceLineColors"));
            // This must follow loadSources, because the kits on offer depend on the enabled set
            // that was just restored.
            config.ensureSelectedKit();
            return config;
        } catch (Exception exception) {
            backupBroken(path);
            return config;
        }
    }

    /**
     * Synchronized so that two saves on one instance cannot interleave their temp-file writes.
     * Readers only ever see the old file or the complete new one.
     */
    public synchronized void save(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, Json.write(toMap()) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in insertion order, so repeated saves of the same
        // settings produce the same text.
        Map<String, Object> root = new LinkedHashMap<>();
        // v4：単独源(tierSource)→複数源(enabledSources/sourceOrder/sourceLineColors)。旧形式は読み込み時に移行
        root.put("schemaVersion", 4);
        // Written as the current primary source rather than the cached field. load reads it back,
        // but only uses it when enabledSources is missing.
        root.put("tierSource", primarySource().name());
        root.put("enabledSources", enabledSourcesInOrder().stream().map(Enum::name).toList());
        root.put("sourceOrder", sourceOrder.stream().map(Enum::name).toList());
        root.put("sourceLineColors", lineColorMap());
        root.put("compatibilityMode", compatibilityMode.name());
        root.put("displayMode", displayMode.name());
        root.put("selectedKit", selectedKit.name());
        root.put("enabled", enabled);
        root.put("showInNametags", showInNametags);
        root.put("showInTabList", showInTabList);
        root.put("showIcons", showIcons);
        root.put("includeRetired", includeRetired);
        root.put("showUnranked", showUnranked);
        root.put("showSelf", showSelf);
        root.put("showCreatorNotices", showCreatorNotices);
        root.put("maxLineWidth", maxLineWidth);
        root.put("maxLines", maxLines);
        root.put("backgroundAlpha", backgroundAlpha);
        root.put("refreshMinutes", refreshMinutes);
        root.put("maxStaleMinutes", maxStaleMinutes);
        root.put("requestTimeoutSeconds", requestTimeoutSeconds);
        root.put("rankColors", colorMap());
        return root;
    }

    /**
     * The rank is first mapped to its colour slot. A slot that is somehow absent from the map
     * falls back to its default colour, and the upper 8 bits are always dropped.
     */
    public int colorFor(TierRank rank) {
        RankColorSlot slot = RankColorSlot.of(rank);
        return rankColors.getOrDefault(slot, slot.defaultColor()) & 0xFFFFFF;
    }

    public int color(RankColorSlot slot) {
        return rankColors.getOrDefault(slot, slot.defaultColor()) & 0xFFFFFF;
    }

    /**
     * Bits above 24 are masked away, so an ARGB value of 0xFF123456 is stored as 0x123456.
     */
    public void color(RankColorSlot slot, int rgb) {
        rankColors.put(slot, rgb & 0xFFFFFF);
    }

    public void resetColors() {
        // The map is cleared and then refilled so that every slot holds its default. The final
        // field cannot be reassigned.
        rankColors.clear();
        rankColors.putAll(defaultColors());
    }

    public void resetColor(RankColorSlot slot) {
        // The stored default is not masked here; colorFor and color mask it when it is read.
        rankColors.put(slot, slot.defaultColor());
    }

    /** 情報源ごとの既定の行の色（JPTiers桃・CentralTiers青・MCTiers赤・PvPTiers橙・SubTiers灰）。 */
    public static int defaultLineColor(TierSource source) {
        return switch (source) {
            case JPTIERS -> 0xFF69B4;
            case CENTRALTIERS -> 0x3B82F6;
            case MCTIERS -> 0xFF0000;
            case PVPTIERS -> 0xFF8C00;
            case SUBTIERS -> 0x888888;
        };
    }

    /**
     * getOrDefault covers a source that is missing from the map. The result is masked to 24 bits,
     * just like the rank colours.
     */
    public int lineColor(TierSource source) {
        return sourceLineColors.getOrDefault(source, defaultLineColor(source)) & 0xFFFFFF;
    }

    public void lineColor(TierSource source, int rgb) {
        sourceLineColors.put(source, rgb & 0xFFFFFF);
    }

    public void resetLineColor(TierSource source) {
        sourceLineColors.put(source, defaultLineColor(source));
    }

    public boolean sourceEnabled(TierSource source) {
        return enabledSources.contains(source);
    }


    /**
     * True once at least two sources are enabled, for example JPTIERS plus MCTIERS.
     */
    public boolean overlayBadges() {
        return enabledSources.size() > 1;
    }

    /** 有効源を優先順ソート済みで返す。空なら既定源だけを返す防御。 */
    public List<TierSource> enabledSourcesInOrder() {
        // Walks the full priority list and keeps only the enabled entries. With the order [A, B,
        // C] and B, C enabled, the result is [B, C].
        List<TierSource> ordered = new ArrayList<>();
        for (TierSource source : sourceOrder) {
            if (enabledSources.contains(source)) {
                ordered.add(source);
            }
        }
        // Ensures the result is never empty, which lets primarySource call getFirst without a
        // check.
        if (ordered.isEmpty()) {
            ordered.add(TierSource.JPTIERS);
        }
        return ordered;
    }

    /** 優先順（無効源も含む完全順序）。 */
    public List<TierSource> sourceOrder() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot reorder the list.
        // Reordering goes through moveSource and rotateEnabledOrder.
        return List.copyOf(sourceOrder);
    }

    /** 主源＝優先順で最初の有効源。 */
    public TierSource primarySource() {
        return enabledSourcesInOrder().getFirst();
    }

    /** 源の有効/無効を反転。最後の1つは外さない。 */
    public boolean toggleSource(TierSource source) {
        // Returns false only when asked to disable the last enabled source; the set is then left
        // unchanged.
        if (enabledSources.contains(source)) {
            if (enabledSources.size() <= 1) {
                return false;
            }
            enabledSources.remove(source);
        } else {
            enabledSources.add(source);
        }
        // Disabling the current primary moves the primary role to the next enabled source in
        // priority order. The selected kit is then checked against the new union.
        this.tierSource = primarySource();
        ensureSelectedKit();
        return true;
    }

    /** 優先順の入れ替え（delta=-1で上へ。端は無視）。 */
    public void moveSource(TierSource source, int delta) {
        // delta may be any step, not only ±1. The source swaps places with the entry at index +
        // delta. For [A, B, C] and moveSource(C, -1), index 2 and target 1 give [A, C, B].
        int index = sourceOrder.indexOf(source);
        int target = index + delta;
        // An unknown source (index -1) or a target outside the list is ignored without an error.
        if (index < 0 || target < 0 || target >= sourceOrder.size()) {
            return;
        }
        // This method does not refresh the cached tierSource. primarySource() still reflects the
        // new order, because it recomputes from sourceOrder.
        sourceOrder.set(index, sourceOrder.get(target));
        sourceOrder.set(target, source);
    }

    /** その源だけを有効にする。 */
    public void exclusiveSource(TierSource source) {
        // The set is cleared first so that exactly one source remains. selectedKit is then
        // adjusted to that source's kits.
        enabledSources.clear();
        enabledSources.add(source);
        this.tierSource = source;
        ensureSelectedKit();
    }

    /** 現在の先頭の有効源を優先順の末尾へ回す。有効源が1つ以下なら何もしない。 */
    public void rotateEnabledOrder() {
        List<TierSource> enabled = enabledSourcesInOrder();
        if (enabled.size() <= 1) {
            return;
        }
        // The top enabled source is moved to the end of the full list. With the order [A, B, C]
        // and A, C enabled, the order becomes [B, C, A] and C becomes primary. Disabled entries
        // keep their relative order.
        TierSource top = enabled.getFirst();
        sourceOrder.remove(top);
        sourceOrder.add(top);
        this.tierSource = primarySource();
    }

    /** 有効な情報源が対応するkitの和集合（kit順）。 */
    public List<Kit> availableKits() {
        // EnumSet removes kits shared between sources. The result is then sorted by Kit.order
        // rather than by enum declaration order.
        Set<Kit> union = EnumSet.noneOf(Kit.class);
        for (TierSource source : enabledSourcesInOrder()) {
            union.addAll(source.supportedKits());
        }
        return union.stream().sorted(Comparator.comparingInt(Kit::order)).toList();
    }

    public void ensureSelectedKit() {
        List<Kit> available = availableKits();
        // An empty union leaves selectedKit as it is. Otherwise, a kit that the enabled sources do
        // not support is replaced by the first kit in Kit.order.
        if (!available.isEmpty() && !available.contains(selectedKit)) {
            selectedKit = available.getFirst();
        }
    }

    private Map<String, Object> colorMap() {
        Map<String, Object> colors = new LinkedHashMap<>();
        for (RankColorSlot slot : RankColorSlot.values()) {
            // Every slot is written as hex text, including defaults, so the saved file always
            // lists the complete set.
            colors.put(slot.name(), RankColorSlot.hex(color(slot)));
        }
        return colors;
    }

    private Map<String, Object> lineColorMap() {
        Map<String, Object> colors = new LinkedHashMap<>();
        for (TierSource source : TierSource.values()) {
            colors.put(source.name(), RankColorSlot.hex(lineColor(source)));
        }
        return colors;
    }

    private void loadColors(Object rawColors) {
        // The slot name must match exactly; entries under unknown names are ignored. A hex string
        // that does not parse falls back to that slot's default. A bare number is accepted and
        // masked to 24 bits. Any other type keeps the current colour.
        if (!(rawColors instanceof Map<?, ?>)) return;
        Map<String, Object> stored = Json.object(rawColors);
        for (RankColorSlot slot : RankColorSlot.values()) {
            Object value = stored.get(slot.name());
            if (value instanceof String hex) {
                rankColors.put(slot, RankColorSlot.parse(hex, slot.defaultColor()));
            } else if (value instanceof Number number) {
                rankColors.put(slot, number.intValue() & 0xFFFFFF);
            }
        }
    }

    private void loadLineColors(Object rawColors) {
        // Same rules as loadColors, but keyed by source name and falling back to each source's
        // default line colour.
        if (!(rawColors instanceof Map<?, ?>)) return;
        Map<String, Object> stored = Json.object(rawColors);
        for (TierSource source : TierSource.values()) {
            Object value = stored.get(source.name());
            if (value instanceof String hex) {
                sourceLineColors.put(source, RankColorSlot.parse(hex, defaultLineColor(source)));
            } else if (value instanceof Number number) {
                sourceLineColors.put(source, number.intValue() & 0xFFFFFF);
            }
        }
    }

    /** sourceOrder＝優先順の完全列（欠けた源は列挙順で末尾補完）、enabledSources＝有効集合。 */
    private void loadSources(Map<String, Object> root) {
        // An absent, empty or fully unreadable sourceOrder keeps the current list. Sources missing
        // from a partial list are appended in enum order, so ["MCTIERS"] yields MCTIERS first and
        // then the rest.
        List<TierSource> order = readSources(root.get("sourceOrder"));
        if (!order.isEmpty()) {
            sourceOrder.clear();
            sourceOrder.addAll(order);
        }
        for (TierSource source : TierSource.values()) {
            if (!sourceOrder.contains(source)) {
                sourceOrder.add(source);
            }
        }
        // The enabled set is rebuilt from scratch. It is not merged with the default JPTIERS-only
        // set.
        List<TierSource> enabled = readSources(root.get("enabledSources"));
        enabledSources.clear();
        if (enabled.isEmpty()) {
            // enabledSourcesが無い旧形式：読み込んだtierSourceだけを有効にする
            enabledSources.add(tierSource);
        } else {
            enabledSources.addAll(enabled);
        }
        if (enabledSources.isEmpty()) {
            enabledSources.add(TierSource.JPTIERS);
        }
        // The cache is recomputed from the restored order and set. It can therefore differ from
        // the tierSource value stored in the file.
        this.tierSource = primarySource();
    }

    private static List<TierSource> readSources(Object raw) {
        List<TierSource> out = new ArrayList<>();
        // Anything other than a JSON array yields an empty list, which callers treat as absent.
        // Entries that are not strings are skipped.
        if (!(raw instanceof List<?> values)) {
            return out;
        }
        for (Object value : values) {
            if (value instanceof String name) {
                try {
                    // Matching is case-insensitive via Locale.ROOT, so "mctiers" is accepted
                    // regardless of the default locale. Repeated names are kept only once, at
                    // their first position.
                    TierSource source = Enum.valueOf(TierSource.class, name.toUpperCase(Locale.ROOT));
                    if (!out.contains(source)) {
                        out.add(source);
                    }
                } catch (IllegalArgumentException ignored) {
                    // 未知の源はスキップ
                }
            }
        }
        return out;
    }

    private static EnumMap<RankColorSlot, Integer> defaultColors() {
        EnumMap<RankColorSlot, Integer> colors = new EnumMap<>(RankColorSlot.class);
        for (RankColorSlot slot : RankColorSlot.values()) {
            colors.put(slot, slot.defaultColor());
        }
        return colors;
    }

    private static EnumMap<TierSource, Integer> defaultLineColors() {
        EnumMap<TierSource, Integer> colors = new EnumMap<>(TierSource.class);
        for (TierSource source : TierSource.values()) {
            colors.put(source, defaultLineColor(source));
        }
        return colors;
    }

    private static List<TierSource> defaultSourceOrder() {
        // 既定の優先順は列挙順
        return new ArrayList<>(List.of(TierSource.values()));
    }

    private static void backupBroken(Path path) {
        try {
            // The broken file is renamed to a name with a .broken- suffix plus the epoch
            // milliseconds, so the next save cannot overwrite it. A failed rename is ignored, and
            // loading still returns its config.
            Files.move(path, path.resolveSibling(path.getFileName() + ".broken-" + Instant.now().toEpochMilli()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }

    private static String string(Map<String, Object> root, String key) {
        Object value = root.get(key);
        // A non-string value returns null, which enumValue turns into the fallback.
        return value instanceof String text ? text : null;
    }

    private static boolean bool(Map<String, Object> root, String key, boolean fallback) {
        Object value = root.get(key);
        return value instanceof Boolean flag ? flag : fallback;
    }

    private static int integer(Map<String, Object> root, String key, int minimum, int maximum, int fallback) {
        Object value = root.get(key);
        if (value instanceof Number number) {
            // Numbers are narrowed with intValue before clamping into [minimum, maximum].
            return Math.clamp(number.intValue(), minimum, maximum);
        }
        return fallback;
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        if (value == null) return fallback;
        try {
            // Upper-casing under Locale.ROOT makes "highest" match HIGHEST. A null value or an
            // unknown name returns the fallback instead of throwing.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /** 単一ティア源のgetter＝主源への委譲。 */
    public TierSource tierSource() { return primarySource(); }

    /** 単一ティア源のsetter＝その源だけを有効にする委譲。 */
    public void tierSource(TierSource value) { exclusiveSource(value); }

    public CompatibilityMode compatibilityMode() { return compatibilityMode; }
    /**
     * The enum and kit setters do no validation. selectedKit(value) may therefore set a kit that
     * the enabled sources do not support, until ensureSelectedKit next runs.
     */
    public void compatibilityMode(CompatibilityMode value) { this.compatibilityMode = value; }
    public DisplayMode displayMode() { return displayMode; }
    public void displayMode(DisplayMode value) { this.displayMode = value; }
    public Kit selectedKit() { return selectedKit; }
    public void selectedKit(Kit value) { this.selectedKit = value; }
    public boolean enabled() { return enabled; }
    public void enabled(boolean value) { this.enabled = value; }
    public boolean showInNametags() { return showInNametags; }
    public void showInNametags(boolean value) { this.showInNametags = value; }
    public boolean showInTabList() { return showInTabList; }
    public void showInTabList(boolean value) { this.showInTabList = value; }
    public boolean showIcons() { return showIcons; }
    public void showIcons(boolean value) { this.showIcons = value; }
    public boolean includeRetired() { return includeRetired; }
    public void includeRetired(boolean value) { this.includeRetired = value; }
    public boolean showUnranked() { return showUnranked; }
    public void showUnranked(boolean value) { this.showUnranked = value; }
    public boolean showSelf() { return showSelf; }
    public void showSelf(boolean value) { this.showSelf = value; }
    public boolean showCreatorNotices() {return showCreatorNotices;}

    public void showCreatorNotices(boolean value) {this.showCreatorNotices=value;}

    public int maxLineWidth() { return maxLineWidth; }
    /**
     * The clamping setters use the same ranges that load enforces, so values set in memory survive
     * a save and reload unchanged.
     */
    public void maxLineWidth(int value) { this.maxLineWidth = Math.clamp(value, 80, 400); }
    public int maxLines() { return maxLines; }
    public void maxLines(int value) { this.maxLines = Math.clamp(value, 1, 2); }
    public int backgroundAlpha() { return backgroundAlpha; }
    public void backgroundAlpha(int value) { this.backgroundAlpha = Math.clamp(value, 0, 255); }
    public int refreshMinutes() { return refreshMinutes; }
    /**
     * The lower bound of 5 matches the final clamp in load, not the looser bound of 1 used in its
     * first pass.
     */
    public void refreshMinutes(int value) { this.refreshMinutes = Math.clamp(value, 5, 1440); }
    public int maxStaleMinutes() { return maxStaleMinutes; }
    public void maxStaleMinutes(int value) { this.maxStaleMinutes = Math.clamp(value, 15, 1440); }
    public int requestTimeoutSeconds() { return requestTimeoutSeconds; }
    public void requestTimeoutSeconds(int value) { this.requestTimeoutSeconds = Math.clamp(value, 3, 30); }
}
