/*
 * Threshold checks for the join notice. The player qualifies when any single rank on MC or PvP, or
 * any on JP, has a score at or below that source's limit. A null or empty rank set never
 * qualifies.
 */
package jp.fenrarix.jptiertag.update;

import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;

public final class JoinNoticeRules {
    /**
     * Limits are taken from TierRank.score() itself, so they follow its scoring; MC and PvP share
     * one limit and JP has its own.
     */
    private static final int MC_PVP_MIN = new TierRank(3, 0, null, null, null, false).score();
    private static final int JP_MIN = new TierRank(2, 1, null, null, null, false).score();

    private JoinNoticeRules() {
    }

    public static boolean qualifies(PlayerRanks jp, PlayerRanks mc, PlayerRanks pvp) {
        return meets(mc, MC_PVP_MIN) || meets(pvp, MC_PVP_MIN) || meets(jp, JP_MIN);
    }

    private static boolean meets(PlayerRanks player, int maxScore) {
        if (player == null) {
            return false;
        }
        return player.rankings().values().stream().anyMatch(rank -> rank.score() <= maxScore);
    }
}
