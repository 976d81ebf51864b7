/*
 * Holds a tier placement from 1 to 5 with a high (0) or low (1) position, plus optional peak data
 * and a retired flag. The constructor rejects anything outside those ranges.
 */
package jp.fenrarix.jptiertag.model;

import java.util.Comparator;

public record TierRank(
        int tier,
        int position,
        Integer peakTier,
        Integer peakPosition,
        Long attained,
        boolean retired) {
    public static final Comparator<TierRank> BEST_FIRST = Comparator
            .comparingInt(TierRank::score)
            .thenComparing(TierRank::retired);

    public TierRank {
        if (tier < 1 || tier > 5) {
            throw new IllegalArgumentException("tier must be between 1 and 5");
        }
        if (position < 0 || position > 1) {
            throw new IllegalArgumentException("position must be 0 or 1");
        }
    }

    /**
     * Maps placements onto 0..9, where lower is better: HT1 is 0, LT1 is 1, HT2 is 2, and LT5 is
     * 9.
     */
    public int score() {
        return (tier - 1) * 2 + position;
    }

    public String label() {
        // A retired LT3 gives "RLT3". overlayLabel drops both the retired marker and the T, giving
        // "L3".
        return (retired ? "R" : "") + (position == 0 ? "HT" : "LT") + tier;
    }

    public String overlayLabel() {
        return (position == 0 ? "H" : "L") + tier;
    }
}
