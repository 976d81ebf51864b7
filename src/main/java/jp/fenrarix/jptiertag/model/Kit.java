/*
 * Lists the kits a tier list can rank. Each kit has the identifier the remote APIs use, a display
 * name, a glyph string, a two-letter abbreviation and a sort position. DISPLAY_ORDER sorts kits by
 * that position, and fromApiId turns raw API keys, including several other spellings, into a
 * constant.
 */
package jp.fenrarix.jptiertag.model;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

public enum Kit {
    SWORD("sword", "Sword", "\uE006", true, "SW", 0),
    AXE("axe", "Axe", "\uE001", true, "AX", 1),
    MACE("mace", "Mace", "\uE002", true, "MC", 2),
    UHC("uhc", "UHC", "\uE007", true, "UH", 3),
    VANILLA("vanilla", "Vanilla", "\uE008", true, "VN", 4),
    NETHOP("nethop", "NethPot", "\uE003", true, "NP", 5),
    POT("pot", "Pot", "\uE004", true, "PT", 6),
    SMP("smp", "SMP", "\uE005", true, "SM", 7),
    CRYSTAL("crystal", "Crystal", "\uE015", true, "CR", 8),
    MANHUNT("manhunt", "Manhunt", "\uE009", true, "MH", 9),
    OG_VANILLA("og_vanilla", "OG Vanilla", "\uE00A", true, "OV", 10),
    BED("bed", "Bed", "\uE00B", true, "BD", 11),
    CREEPER("creeper", "Creeper", "\uE00C", true, "CP", 12),
    TRIDENT("trident", "Trident", "\uE00D", true, "TR", 13),
    SPEED("speed", "Speed", "\uE00E", true, "SD", 14),
    DIA_CRYSTAL("dia_crystal", "Dia Crystal", "\uE00F", true, "DC", 15),
    BOW("bow", "Bow", "\uE010", true, "BW", 16),
    ELYTRA("elytra", "Elytra", "\uE011", true, "EL", 17),
    DEBUFF("debuff", "Debuff", "\uE012", true, "DF", 18),
    DIA_SMP("dia_smp", "Dia SMP", "\uE013", true, "DS", 19),
    MINECART("minecart", "Minecart", "\uE014", true, "CA", 20);

    /**
     * Sorts by the explicit order field, not by ordinal(). Reordering the constants without
     * changing their order values leaves this comparator's result unchanged.
     */
    public static final Comparator<Kit> DISPLAY_ORDER = Comparator.comparingInt(Kit::order);

    private final String apiId;
    private final String displayName;
    private final String glyph;
    private final boolean customGlyph;
    private final String abbreviation;
    private final int order;

    Kit(String apiId, String displayName, String glyph, boolean customGlyph, String abbreviation, int order) {
        this.apiId = apiId;
        this.displayName = displayName;
        this.glyph = glyph;
        this.customGlyph = customGlyph;
        this.abbreviation = abbreviation;
        this.order = order;
    }

    public String apiId() {
        return apiId;
    }

    public String displayName() {
        return displayName;
    }

    public String glyph() {
        return glyph;
    }

    public boolean customGlyph() {
        return customGlyph;
    }

    public String abbreviation() {
        return abbreviation;
    }

    public int order() {
        return order;
    }

    /**
     * Returns empty for null. Aliases are matched after lowercasing with Locale.ROOT, so the
     * result does not depend on the default locale. Any id that is not an alias passes through
     * unchanged and is compared case-insensitively with each apiId. For example, "NETHPOT" becomes
     * "nethop" and gives NETHOP. "Sword" falls to the default branch and still matches SWORD. An
     * id that matches no kit gives empty.
     */
    public static Optional<Kit> fromApiId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String normalized = switch (id.toLowerCase(Locale.ROOT)) {
            case "netherite", "nethpot", "neth_pot", "neth_op" -> "nethop";
            case "diamond_crystal", "diacrystal" -> "dia_crystal";
            case "diamond_smp", "diasmp" -> "dia_smp";
            case "cpvp", "crystalpvp" -> "crystal";
            case "ogvanilla" -> "og_vanilla";
            case "cart" -> "minecart";
            default -> id;
        };
        return Arrays.stream(values()).filter(kit -> kit.apiId.equalsIgnoreCase(normalized)).findFirst();
    }
}
