/*
 * Decides asynchronously whether a player qualifies for a notice. It fetches the player's ranks
 * from three tier sources in parallel, using clients created for this call, and passes them to
 * JoinNoticeRules.qualifies. Each failed fetch is replaced by an empty rank set, so a failed
 * lookup yields an empty set instead of failing the result. The three clients are closed once the
 * outcome is known, whether or not it was computed.
 */
package jp.fenrarix.jptiertag.update;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierSource;

public final class CreatorNoticeService {
    private CreatorNoticeService() {
    }

    public static CompletableFuture<Boolean> shouldShow(UUID uuid, String name, Duration timeout) {
        TierApiClient jp = new TierApiClient(TierSource.JPTIERS, timeout);
        TierApiClient mc = new TierApiClient(TierSource.MCTIERS, timeout);
        TierApiClient pvp = new TierApiClient(TierSource.PVPTIERS, timeout);
        CompletableFuture<PlayerRanks> jpRanks = fetchSafe(jp, uuid, name);
        CompletableFuture<PlayerRanks> mcRanks = fetchSafe(mc, uuid, name);
        CompletableFuture<PlayerRanks> pvpRanks = fetchSafe(pvp, uuid, name);
        // allOf waits for all three fetches; because fetchSafe turns failures into values, getNow
        // returns each fetched or empty result.
        return CompletableFuture.allOf(jpRanks, mcRanks, pvpRanks)
                .thenApply(ignored -> JoinNoticeRules.qualifies(
                        jpRanks.getNow(empty(uuid, name)),
                        mcRanks.getNow(empty(uuid, name)),
                        pvpRanks.getNow(empty(uuid, name))))
                .whenComplete((ignored, error) -> {
                    // Each client is closed separately and errors are swallowed, so one failing
                    // close cannot stop the others.
                    closeQuietly(jp);
                    closeQuietly(mc);
                    closeQuietly(pvp);
                });
    }

    private static CompletableFuture<PlayerRanks> fetchSafe(TierApiClient client, UUID uuid, String name) {
        // exceptionally maps any failure of the lookup to an empty rank set for the same player.
        return client.fetchPlayer(uuid, name).exceptionally(error -> empty(uuid, name));
    }

    private static PlayerRanks empty(UUID uuid, String name) {
        // A null name is stored as an empty string.
        return new PlayerRanks(uuid, name == null ? "" : name, Map.of());
    }

    private static void closeQuietly(TierApiClient client) {
        try {
            client.close();
        } catch (Exception ignored) {
        }
    }
}
