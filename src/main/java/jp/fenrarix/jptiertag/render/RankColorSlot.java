/*
 * Names twelve colour slots: high (HT) and low (LT) for tiers 1–5, plus retired high and retired
 * low, each with a default RGB. of maps a TierRank to its slot, pairs puts each high slot next to
 * its low one, and hex and parse turn colours into text and back.
 */
package jp.fenrarix.jptiertag.render;

import jp.fenrarix.jptiertag.model.TierRank;

public enum RankColorSlot {
    HT1("HT1", 0xFFD700),
    HT2("HT2", 0xFFE8A3),
    HT3("HT3", 0xCD7F32),
    HT4("HT4", 0xFFFFFF),
    HT5("HT5", 0xFFFFFF),
    LT1("LT1", 0xFFD700),
    LT2("LT2", 0xFFE8A3),
    LT3("LT3", 0xCD7F32),
    LT4("LT4", 0xFFFFFF),
    LT5("LT5", 0xFFFFFF),
    RHT("RHT", 0x000000),
    RLT("RLT", 0x000000);

    private final String label;
    private final int defaultColor;

    RankColorSlot(String label, int defaultColor) {
        this.label = label;
        this.defaultColor = defaultColor;
    }

    public String label() { return label; }
    public int defaultColor() { return defaultColor; }

    public static RankColorSlot[][] pairs() {
        return new RankColorSlot[][] {
            {HT1, LT1}, {HT2, LT2}, {HT3, LT3}, {HT4, LT4}, {HT5, LT5}, {RHT, RLT}
        };
    }

    public static RankColorSlot of(TierRank rank) {
        // Retired is checked first, so the tier is ignored for retired ranks. Position 0 means
        // high and any other value low, and tiers outside 1–4 fall to tier 5.
        if (rank.retired()) return rank.position() == 0 ? RHT : RLT;
        return switch (rank.tier()) {
            case 1 -> rank.position() == 0 ? HT1 : LT1;
            case 2 -> rank.position() == 0 ? HT2 : LT2;
            case 3 -> rank.position() == 0 ? HT3 : LT3;
            case 4 -> rank.position() == 0 ? HT4 : LT4;
            default -> rank.position() == 0 ? HT5 : LT5;
        };
    }

    public static String hex(int rgb) {
        // Drops any alpha bits; for example 0xFFD700 becomes "#FFD700".
        return "#%06X".formatted(rgb & 0xFFFFFF);
    }

    /**
     * "#abc" expands to "aabbcc", and other hex lengths give the fallback. Plain decimal text
     * keeps only its low 24 bits, so "-1" gives 0xFFFFFF. Blank, null or malformed input gives the
     * fallback.
     */
    public static int parse(String raw, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.strip();
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            if (hex.length() == 3) {
                hex = "" + hex.charAt(0) + hex.charAt(0)
                    + hex.charAt(1) + hex.charAt(1)
                    + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.length() != 6) return fallback;
            try { return Integer.parseInt(hex, 16); } catch (NumberFormatException ignored) { return fallback; }
        }
        try { return (int) (Long.parseLong(value) & 0xFFFFFFL); } catch (NumberFormatException ignored) { return fallback; }
    }
}
