/*
 * Holds one player's tier results per kit and orders them best first. highest and sorted use the
 * same ordering: lower TierRank score first, then active before retired on an equal score, then
 * kit display order.
 */
package jp.fenrarix.jptiertag.model;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public record PlayerRanks(UUID uuid, String name, Map<Kit, TierRank> rankings) {
    /**
     * Copies through an EnumMap into an unmodifiable map. A null rankings argument becomes empty,
     * and later changes to the caller's map are not seen. A null key or value fails here with
     * NullPointerException.
     */
    public PlayerRanks {
        var copy = new EnumMap<Kit, TierRank>(Kit.class);
        if (rankings != null) {
            copy.putAll(rankings);
        }
        rankings = Map.copyOf(copy);
    }

    public Optional<RankedKit> highest(boolean includeRetired) {
        return rankings.entrySet().stream()
                .filter(entry -> includeRetired || !entry.getValue().retired())
                .map(entry -> new RankedKit(entry.getKey(), entry.getValue()))
                .min(Comparator.comparing(RankedKit::rank, TierRank.BEST_FIRST)
                        .thenComparing(ranked -> ranked.kit().order()));
    }

    public List<RankedKit> sorted(boolean includeRetired) {
        return rankings.entrySet().stream()
                .filter(entry -> includeRetired || !entry.getValue().retired())
                .map(entry -> new RankedKit(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(RankedKit::rank, TierRank.BEST_FIRST)
                        .thenComparing(ranked -> ranked.kit().order()))
                .toList();
    }

    public record RankedKit(Kit kit, TierRank rank) {
    }
}
