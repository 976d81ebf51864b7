/*
 * Holds one TierApiClient and one RankingCache per enabled TierSource and passes each call on to
 * all of them. sync must be called to create or drop these pairs as the enabled set or the request
 * timeout changes; before it, no caches exist and lookups return nothing. Per-player reads merge
 * each cache's fresh result into one map keyed by source, and the status calls report the first
 * cache that is busy or has an error. Every cache it creates shares the same settings suppliers,
 * so setting changes reach them without a rebuild.
 */
package jp.fenrarix.jptiertag.cache;

import java.time.Duration;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierSource;

public final class RankingHub {
    private final IntSupplier refreshMinutes;
    private final IntSupplier maxStaleMinutes;
    private final Supplier<UUID> selfId;
    private final Consumer<String> logger;
    private final EnumMap<TierSource, TierApiClient> clients = new EnumMap<>(TierSource.class);
    private final EnumMap<TierSource, RankingCache> caches = new EnumMap<>(TierSource.class);
    /**
     * The timeout the current clients were built with; null until the first sync.
     */
    private Duration timeout;

    public RankingHub(
            IntSupplier refreshMinutes,
            IntSupplier maxStaleMinutes,
            Supplier<UUID> selfId,
            Consumer<String> logger
    ) {
        this.refreshMinutes = refreshMinutes;
        this.maxStaleMinutes = maxStaleMinutes;
        this.selfId = selfId;
        this.logger = logger;
    }

    public void sync(Collection<TierSource> enabled, Duration requestTimeout) {
        Duration nextTimeout = requestTimeout == null ? Duration.ofSeconds(10) : requestTimeout;
        // A client keeps its timeout for life, so a new timeout (10s when null) closes every
        // client. The loop below then reopens the enabled sources with empty caches.
        if (timeout == null || !timeout.equals(nextTimeout)) {
            for (TierSource existing : List.copyOf(clients.keySet())) close(existing);
            timeout = nextTimeout;
        }

        // A null enabled collection closes every source.
        List<TierSource> wanted = enabled == null ? List.of() : List.copyOf(enabled);
        for (TierSource existing : List.copyOf(clients.keySet())) {
            if (!wanted.contains(existing)) close(existing);
        }
        for (TierSource source : wanted) {
            if (!clients.containsKey(source)) open(source, timeout);
        }
    }

    public Map<TierSource, PlayerRanks> ranks(UUID playerId, String knownName) {
        EnumMap<TierSource, PlayerRanks> result = new EnumMap<>(TierSource.class);
        for (Map.Entry<TierSource, RankingCache> entry : caches.entrySet()) {
            // Each get may also enqueue a fetch in that cache; a source with no fresh entry is
            // simply absent from the result.
            entry.getValue().get(playerId, knownName).ifPresent(player -> result.put(entry.getKey(), player));
        }
        return result;
    }

    public void request(UUID playerId, String knownName, boolean force) {
        for (RankingCache cache : caches.values()) cache.request(playerId, knownName, force);
    }

    public void tick() {
        for (RankingCache cache : caches.values()) cache.tick();
    }

    public void clear() {
        for (RankingCache cache : caches.values()) cache.clear();
    }

    public void close() {
        for (TierSource source : List.copyOf(clients.keySet())) close(source);
    }

    public boolean refreshing() {
        for (RankingCache cache : caches.values()) if (cache.refreshing()) return true;
        return false;
    }

    public String lastError() {
        for (RankingCache cache : caches.values()) {
            // Caches are checked in TierSource declaration order, since caches is an EnumMap.
            if (cache.lastError() != null) return cache.lastError();
        }
        return null;
    }

    public int cachedPlayers() {
        int count = 0;
        // Counts only fresh entries, and a player held by two sources counts twice.
        for (RankingCache cache : caches.values()) count += cache.snapshot().players().size();
        return count;
    }

    private void open(TierSource source, Duration requestTimeout) {
        TierApiClient client = new TierApiClient(source, requestTimeout);
        clients.put(source, client);
        caches.put(source, new RankingCache(
                client, refreshMinutes, maxStaleMinutes, selfId, logger
        ));
    }

    private void close(TierSource source) {
        // The cache is dropped along with its client, so its entries and queue are lost.
        caches.remove(source);
        TierApiClient client = clients.remove(source);
        if (client == null) return;
        try {
            client.close();
        } catch (Exception ignored) {
            // Closing is best effort.
        }
    }
}
