/*
 * Deduplicates player lookups for each tier source. The constructor builds one TierApiClient per
 * source with a shared timeout. search keys each request by source plus the lowercased name, so
 * repeated or concurrent lookups for the same player share one future. Successful futures stay in
 * the map until close, while failed ones are removed so a later call retries. close shuts every
 * client and empties the map.
 */
package jp.fenrarix.jptiertag.search;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierSource;

public final class TierSearchService implements AutoCloseable {
    private record SearchKey(TierSource source, String normalizedName) {}

    private final Map<TierSource, TierApiClient> clients = new EnumMap<>(TierSource.class);
    private final ConcurrentHashMap<SearchKey, CompletableFuture<PlayerRanks>> searches = new ConcurrentHashMap<>();

    public TierSearchService(Duration timeout) {
        for (TierSource source : TierSource.values()) {
            clients.put(source, new TierApiClient(source, timeout));
        }
    }

    public CompletableFuture<PlayerRanks> search(TierSource source, String playerName) {
        // Locale.ROOT makes lowercasing independent of the user's locale, so "Steve" and "STEVE"
        // share one key; the client still receives the name as typed.
        SearchKey key = new SearchKey(source, playerName.toLowerCase(Locale.ROOT));
        CompletableFuture<PlayerRanks> existing = searches.get(key);
        if (existing != null) {
            return existing;
        }
        CompletableFuture<PlayerRanks> created = clients.get(source).fetchPlayerByName(playerName);
        // Two callers can both miss the get above and each start a fetch; putIfAbsent stores only
        // the first, and the loser returns the stored future, leaving its own request
        // unreferenced.
        CompletableFuture<PlayerRanks> raced = searches.putIfAbsent(key, created);
        if (raced != null) {
            return raced;
        }
        created.whenComplete((result, error) -> {
            if (error != null) {
                // The two-argument remove drops the entry only while it still maps to this exact
                // future, so an entry stored later for the same key is left alone.
                searches.remove(key, created);
            }
        });
        return created;
    }

    @Override
    public void close() {
        clients.values().forEach(client -> {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        });
        searches.clear();
    }
}
