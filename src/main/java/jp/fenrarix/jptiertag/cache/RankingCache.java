/*
 * Keeps one source's player rankings in memory and schedules their fetches through a
 * TierApiClient. get returns only entries younger than the freshness window and otherwise enqueues
 * the player. drain then starts at most two concurrent fetches, each start at least 80 ms after
 * the last, and holds back while a rate-limit or failure backoff runs. A finished fetch stores the
 * player with its fetch time and etag, evicts the oldest entries beyond the size cap and calls
 * drain again, so the queue keeps moving between tick calls. The stored etag makes each later
 * fetch conditional, and a 304 keeps the previous player under a new timestamp.
 */
package jp.fenrarix.jptiertag.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierSource;

public final class RankingCache {
    /**
     * The client's own player counts as fresh for this many minutes, whatever refreshMinutes says.
     */
    public static final int SELF_MINUTES = 30;

    /**
     * Snapshots built by this class always report diskBacked as false.
     */
    public record Snapshot(Map<UUID, PlayerRanks> players, Instant updatedAt, boolean diskBacked) {
        public static Snapshot empty() {
            return new Snapshot(Map.of(), Instant.EPOCH, false);
        }
    }

    /**
     * etag is sent back as If-None-Match on the next fetch for the same player.
     */
    private record Entry(PlayerRanks player, Instant fetchedAt, String etag) {
    }

    private final TierApiClient client;
    private final IntSupplier refreshMinutes;
    private final IntSupplier maxStaleMinutes;
    private final Supplier<UUID> selfId;
    private final Consumer<String> logger;
    /**
     * All keyed by player UUID. names feeds name-based sources, and playerRefreshes tracks at most
     * one in-flight fetch per player.
     */
    private final ConcurrentHashMap<UUID, Entry> entries = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> names = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, CompletableFuture<Boolean>> playerRefreshes = new ConcurrentHashMap<>();
    /**
     * queue keeps FIFO order and queued blocks duplicates; both are changed only inside
     * synchronized(queue).
     */
    private final ArrayDeque<UUID> queue = new ArrayDeque<>();
    private final Set<UUID> queued = new HashSet<>();
    /**
     * A fetch may start only once both times have passed: nextRetryAt after errors, nextSlot for
     * spacing between starts.
     */
    private volatile Instant nextRetryAt = Instant.EPOCH;
    private volatile Instant nextSlot = Instant.EPOCH;
    private volatile String lastError;
    /**
     * Consecutive failures, reset on success; read and written only in the synchronized handlers.
     */
    private int failures;

    public RankingCache(
            TierApiClient client,
            IntSupplier refreshMinutes,
            IntSupplier maxStaleMinutes,
            Supplier<UUID> selfId,
            Consumer<String> logger
    ) {
        this.client = client;
        this.refreshMinutes = refreshMinutes;
        this.maxStaleMinutes = maxStaleMinutes;
        this.selfId = selfId;
        this.logger = logger;
    }

    public static int freshnessMinutes(UUID playerId, UUID selfId, int refreshMinutes) {
        // A refreshMinutes of 0 or less still gives 1 minute for other players, while self always
        // gets 30.
        if (selfId != null && selfId.equals(playerId)) return SELF_MINUTES;
        return Math.max(1, refreshMinutes);
    }

    public static boolean displayable(Instant fetchedAt, Instant now, int minutes) {
        if (fetchedAt == null || now == null) return false;
        // True only while strictly younger than the window: with minutes 5, an entry fetched 4m59s
        // ago is shown and one fetched 5m ago is not. Minutes below 1 count as 1.
        return Duration.between(fetchedAt, now).compareTo(Duration.ofMinutes(Math.max(1, minutes))) < 0;
    }

    public Optional<PlayerRanks> get(UUID playerId) {
        return get(playerId, null);
    }

    public Optional<PlayerRanks> get(UUID playerId, String knownName) {
        rememberName(playerId, knownName);
        Instant now = Instant.now();
        Entry entry = entries.get(playerId);
        if (entry != null) {
            // Past the larger of the freshness and stale limits the entry is dropped, etag included.
            // remove(key, value) keeps a newer entry stored by a concurrent fetch.
            if (!displayable(entry.fetchedAt(), now, Math.max(memoryMinutes(), freshnessMinutes(playerId)))) {
                entries.remove(playerId, entry);
                enqueue(playerId, false);
                return Optional.empty();
            }
            // Stale but still held: hidden from the caller and refetched, keeping the etag so a
            // 304 can revive it.
            if (!displayable(entry.fetchedAt(), now, freshnessMinutes(playerId))) {
                enqueue(playerId, false);
                return Optional.empty();
            }
            return Optional.of(entry.player());
        }
        enqueue(playerId, false);
        return Optional.empty();
    }

    public void request(UUID playerId, boolean force) {
        request(playerId, null, force);
    }

    public void request(UUID playerId, String knownName, boolean force) {
        rememberName(playerId, knownName);
        // A forced request skips the freshness check but still adds nothing while that player is
        // in flight.
        enqueue(playerId, force);
    }

    public void tick() {
        // Must be called regularly: once nextRetryAt or nextSlot blocks drain, nothing else
        // resumes the queue until a fetch completes.
        drain();
    }

    public void clear() {
        entries.clear();
        names.clear();
        synchronized (queue) {
            queue.clear();
            queued.clear();
        }
        playerRefreshes.clear();
        // Resets spacing but not nextRetryAt, so a running backoff still applies after clearing.
        nextSlot = Instant.EPOCH;
    }

    public Snapshot snapshot() {
        Instant now = Instant.now();
        // Only fresh entries are included, but updatedAt is the newest fetch time among all held
        // entries, stale ones too.
        Map<UUID, PlayerRanks> map = entries.entrySet().stream()
                .filter(entry -> displayable(
                        entry.getValue().fetchedAt(), now, freshnessMinutes(entry.getKey())
                ))
                .collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                entry -> entry.getValue().player()
        ));
        Instant updatedAt = entries.values().stream()
                .map(Entry::fetchedAt)
                .max(Comparator.naturalOrder())
                .orElse(Instant.EPOCH);
        return new Snapshot(map, updatedAt, false);
    }

    public String lastError() {
        return lastError;
    }

    public boolean refreshing() {
        return !playerRefreshes.isEmpty() || !queued.isEmpty();
    }

    public CompletableFuture<Boolean> refresh(boolean force) {
        // Rankings are fetched per player through request(); there is nothing to refresh in bulk.
        return CompletableFuture.completedFuture(true);
    }

    private void enqueue(UUID playerId, boolean force) {
        if (!force) {
            Entry entry = entries.get(playerId);
            if (entry != null && displayable(
                    entry.fetchedAt(), Instant.now(), freshnessMinutes(playerId)
            )) {
                return;
            }
        }
        // Already in flight: its completion will store fresh data, so queuing again would add
        // nothing.
        if (playerRefreshes.containsKey(playerId)) return;
        synchronized (queue) {
            if (queued.add(playerId)) queue.addLast(playerId);
        }
        // Tries to start at once instead of waiting for the next tick.
        drain();
    }

    private void drain() {
        Instant now = Instant.now();
        // A backoff or spacing window blocks every start in this call.
        if (now.isBefore(nextRetryAt) || now.isBefore(nextSlot)) return;
        while (playerRefreshes.size() < maxConcurrent()) {
            UUID id;
            synchronized (queue) {
                id = queue.pollFirst();
                if (id != null) queued.remove(id);
            }
            if (id == null) return;
            // Skips an id that went in flight after it was queued.
            if (playerRefreshes.containsKey(id)) continue;
            // Reserving the next slot before the start means one drain usually starts a single
            // fetch, since 80 ms will rarely have passed by the check below.
            nextSlot = now.plus(minInterval());
            startFetch(id);
            now = Instant.now();
            if (now.isBefore(nextSlot)) return;
        }
    }

    private void startFetch(UUID playerId) {
        Entry previous = entries.get(playerId);
        // The stored etag is sent even for a stale entry, so a 304 refreshes it without a new
        // body.
        CompletableFuture<Boolean> refresh = client.fetchPlayerResult(
                playerId,
                names.get(playerId),
                previous == null ? null : previous.etag()
        ).thenApply(result -> {
            PlayerRanks player;
            // A 304 reuses the entry captured when the fetch began; without one, result.player()
            // is null and playerOrEmpty gives an empty record.
            if (result.notModified() && previous != null) {
                player = previous.player();
            } else {
                player = result.player() != null ? result.player() : result.playerOrEmpty();
            }
            // The new etag replaces the old one, and a null etag from the server clears it.
            entries.put(playerId, new Entry(player, Instant.now(), result.etag()));
            evictOverflow();
            onSuccess();
            return true;
        }).exceptionally(this::onFailure);
        // Registered after the fetch has started; if another fetch got in first, this one still
        // runs but is not tracked.
        CompletableFuture<Boolean> existing = playerRefreshes.putIfAbsent(playerId, refresh);
        if (existing != null) return;
        refresh.whenComplete((result, error) -> {
            // Removing before drain frees a concurrency slot for the next queued player.
            playerRefreshes.remove(playerId, refresh);
            drain();
        });
    }

    private synchronized void onSuccess() {
        failures = 0;
        lastError = null;
        nextRetryAt = Instant.EPOCH;
    }

    private synchronized boolean onFailure(Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof TierApiClient.RateLimitedException limited) {
            // A rate limit pauses for the server's delay and does not grow the failure count.
            nextRetryAt = Instant.now().plus(limited.retryAfter());
            lastError = "HTTP 429; retrying after " + limited.retryAfter().toSeconds() + "s";
            logger.accept(client.source().displayName()
                    + " asked us to slow down; waiting "
                    + limited.retryAfter().toSeconds() + "s");
            return false;
        }
        failures++;
        // The pause doubles per consecutive failure: failures 1 to 4 give 16, 32, 64 and 128s, and
        // from the fifth on it is 180s (256 capped).
        Duration delay = Duration.ofSeconds(Math.min(180, 8L << Math.min(failures, 5)));
        nextRetryAt = Instant.now().plus(delay);
        lastError = cause.getMessage();
        logger.accept(client.source().displayName()
                + " refresh failed; pausing " + delay.toSeconds() + "s: " + lastError);
        return false;
    }

    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        // Strips CompletionException layers so the rate-limit check sees the real exception.
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private void rememberName(UUID playerId, String knownName) {
        if (knownName == null || knownName.isBlank()) return;
        names.put(playerId, knownName);
    }

    private void evictOverflow() {
        // The cap is 96 entries for JPTIERS and 192 otherwise. The oldest fetchedAt values go
        // first, with their names: 194 entries under a cap of 192 lose the two oldest.
        int overflow = entries.size() - maxEntries();
        if (overflow <= 0) return;
        entries.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparing(Entry::fetchedAt)))
                .limit(overflow)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(id -> {
                    entries.remove(id);
                    names.remove(id);
                });
    }

    private boolean jptiers() {
        return client.source() == TierSource.JPTIERS;
    }

    private int maxConcurrent() {
        return 2;
    }

    private Duration minInterval() {
        return Duration.ofMillis(80);
    }

    private int maxEntries() {
        return jptiers() ? 96 : 192;
    }

    private int freshnessMinutes(UUID playerId) {
        UUID self = selfId == null ? null : selfId.get();
        return freshnessMinutes(playerId, self, refreshMinutes.getAsInt());
    }

    private int memoryMinutes() {
        // get drops entries older than the larger of this and the freshness window: refresh 10 and
        // max stale 60 keep entries for 60 minutes.
        return Math.max(refreshMinutes.getAsInt(), maxStaleMinutes.getAsInt());
    }
}
