/*
 * Fetches one player's tier rankings from the configured source over HTTP and turns the JSON reply
 * into PlayerRanks. fetchPlayerResult is the main path: it picks a name-based search URI or an
 * id-based player URI from the TierSource, sends a GET with an optional If-None-Match etag, maps
 * the status code to a FetchResult or an exception, then parses the body. fetchPlayerByName checks
 * the name first and, for SUBTIERS, resolves it to a UUID through the Minecraft profile lookup
 * before fetching by id. Parsing accepts several response shapes and drops a malformed kit rather
 * than the whole player. One HttpClient, built in the constructor with the given timeout, serves
 * every request until close().
 */
package jp.fenrarix.jptiertag.api;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;

public final class TierApiClient implements AutoCloseable {
    /**
     * Anchored pattern of 3 to 16 ASCII letters, digits or underscores: "Steve_01" matches, while
     * "ab" and "a-b" do not.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * Rank labels such as "HT3", "lt1" or "RHT2": an optional R for retired, then HT or LT, then
     * tier 1 to 5, with case ignored.
     */
    private static final Pattern LABEL_RANK = Pattern.compile("^(R)?(HT|LT)([1-5])$", Pattern.CASE_INSENSITIVE);

    private final TierSource source;
    private final HttpClient client;
    private final Duration timeout;

    public TierApiClient(TierSource source, Duration timeout) {
        this.source = source;
        this.timeout = timeout;
        // The same timeout is the connect timeout here and the per-request timeout in send; NORMAL
        // follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public TierSource source() {
        return source;
    }

    public CompletableFuture<PlayerRanks> fetchPlayer(UUID playerId) {
        // With no name and no etag, a name-based source returns an empty PlayerRanks without
        // sending anything, because a null name fails validation.
        return fetchPlayerResult(playerId, null, null).thenApply(FetchResult::playerOrEmpty);
    }

    public CompletableFuture<PlayerRanks> fetchPlayer(UUID playerId, String requestedName) {
        return fetchPlayerResult(playerId, requestedName, null).thenApply(FetchResult::playerOrEmpty);
    }

    public CompletableFuture<PlayerRanks> fetchPlayerByName(String playerName) {
        // A bad name fails the returned future instead of throwing, so callers handle every error
        // through the future.
        if (!isValidPlayerName(playerName)) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Player names must be 3-16 letters, numbers, or underscores")
            );
        }
        // SUBTIERS is queried by UUID, so the name is resolved first; a 404 or 204 from the
        // profile lookup fails with PlayerNotFoundException.
        if (source == TierSource.SUBTIERS) {
            return resolveUuid(playerName).thenCompose(this::fetchPlayer);
        }
        // Other sources search by name directly. The UUID then comes only from the body and falls
        // back to new UUID(0, 0) when absent.
        return sendSearch(source.searchUri(playerName))
                .thenApply(body -> parsePlayer(null, body));
    }

    public static boolean isValidPlayerName(String value) {
        return value != null && PLAYER_NAME.matcher(value).matches();
    }

    /**
     * Completes with a parsed player plus the response etag, or with a notModified result that
     * carries no player when the server answers 304 to the given etag; in that case the caller
     * must keep its previous data.
     */
    public CompletableFuture<FetchResult> fetchPlayerResult(
            UUID playerId,
            String requestedName,
            String etag
    ) {
        if (source.looksUpByName()) {
            if (!isValidPlayerName(requestedName)) {
                // A name-based source cannot be queried without a valid name, so an empty ranking
                // under the caller's id, with a null etag, is returned at once.
                return CompletableFuture.completedFuture(FetchResult.of(
                        new PlayerRanks(playerId, requestedName == null ? "" : requestedName, Map.of()),
                        null
                ));
            }
            // bindIdentity makes the result carry the caller's playerId whatever uuid the search
            // body holds.
            return sendPlayer(source.searchUri(requestedName), etag)
                    .thenApply(result -> result.notModified
                            ? result
                            : FetchResult.of(
                                    bindIdentity(
                                            parsePlayer(playerId, result.body),
                                            playerId,
                                            requestedName
                                    ),
                                    result.etag
                            ));
        }
        // For id-based sources the body's uuid wins, and playerId is used only when it is missing.
        return sendPlayer(source.playerUri(playerId), etag)
                .thenApply(result -> result.notModified
                        ? result
                        : FetchResult.of(parsePlayer(playerId, result.body), result.etag));
    }

    private CompletableFuture<FetchResult> sendPlayer(URI uri, String etag) {
        return send(uri, etag).thenApply(response -> {
            int status = response.statusCode();
            // 304 means the stored copy is current, so only the etag is passed on and no body is
            // parsed.
            if (status == 304) {
                return FetchResult.notModified(header(response, "ETag"));
            }
            if (status == 429) {
                // Raised so that RankingCache.onFailure can pause all of that source's fetches for
                // the Retry-After delay.
                throw new RateLimitedException(retryAfter(response));
            }
            if (status == 404 || status == 422) {
                // An unknown player (404 or 422) becomes an empty JSON object, which parses to a
                // player with no rankings. It is stored like a normal answer, not counted as a
                // failure.
                return new FetchResult("{}", header(response, "ETag"), false);
            }
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(source.displayName() + " API returned HTTP " + status);
            }
            return new FetchResult(response.body(), header(response, "ETag"), false);
        });
    }

    private CompletableFuture<String> sendSearch(URI uri) {
        return send(uri).thenApply(response -> {
            if (response.statusCode() == 404 || response.statusCode() == 422) {
                // Unlike sendPlayer, a search miss is an error. CompletableFuture keeps a thrown
                // CompletionException as is, so the failure's cause is PlayerNotFoundException
                // itself.
                throw new CompletionException(new PlayerNotFoundException());
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException(source.displayName() + " API returned HTTP " + response.statusCode());
            }
            return response.body();
        });
    }

    private CompletableFuture<HttpResponse<String>> send(URI uri) {
        return send(uri, null);
    }

    private CompletableFuture<HttpResponse<String>> send(URI uri, String etag) {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("User-Agent", "TierView/1.7.8 (Unofficial Minecraft Mod; Made by ExampleDev)")
                .GET();
        // A null or blank etag sends an unconditional GET; only a real etag can bring back a 304.
        if (etag != null && !etag.isBlank()) {
            request.header("If-None-Match", etag);
        }
        // Non-2xx statuses do not fail this future; each caller maps status codes itself.
        return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    private static Duration retryAfter(HttpResponse<?> response) {
        return response.headers().firstValue("Retry-After")
                .map(value -> {
                    try {
                        // Only the seconds form of Retry-After is read, clamped to 1..300: "0"
                        // gives 1s and "900" gives 300s. An HTTP-date, any other unparsable value
                        // or a missing header gives 45s.
                        return Duration.ofSeconds(Math.clamp(Long.parseLong(value.strip()), 1, 300));
                    } catch (NumberFormatException ignored) {
                        return Duration.ofSeconds(45);
                    }
                })
                .orElse(Duration.ofSeconds(45));
    }

    /**
     * Holds either a raw body (private constructor, used between sendPlayer and parsing), a parsed
     * player, or a notModified marker; public factories build only the last two.
     */
    public record FetchResult(String body, String etag, boolean notModified, PlayerRanks player) {
        private FetchResult(String body, String etag, boolean notModified) {
            this(body, etag, notModified, null);
        }

        public static FetchResult of(PlayerRanks player, String etag) {
            return new FetchResult(null, etag, false, player);
        }

        public static FetchResult notModified(String etag) {
            return new FetchResult(null, etag, true, null);
        }

        public PlayerRanks playerOrEmpty() {
            // A missing player, as after a 304, becomes an empty record with UUID(0, 0), no name
            // and no rankings.
            return player != null ? player : new PlayerRanks(new UUID(0, 0), "", Map.of());
        }
    }

    public static final class RateLimitedException extends RuntimeException {
        private final Duration retryAfter;
        public RateLimitedException(Duration retryAfter) {
            super("HTTP 429");
            // A null delay defaults to 45s, the same fallback retryAfter uses.
            this.retryAfter = retryAfter == null ? Duration.ofSeconds(45) : retryAfter;
        }

        public Duration retryAfter() {
            return retryAfter;
        }
    }

    private CompletableFuture<UUID> resolveUuid(String playerName) {
        // Only reached after isValidPlayerName passed, so the appended name holds just letters,
        // digits and underscores.
        URI uri = URI.create("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + playerName);
        return send(uri).thenApply(response -> {
            if (response.statusCode() == 404 || response.statusCode() == 204) {
                throw new CompletionException(new PlayerNotFoundException());
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("Minecraft profile lookup returned HTTP " + response.statusCode());
            }
            Map<String, Object> profile = Json.object(Json.parse(response.body()));
            // With no fallback, a missing or blank id yields UUID(0, 0); an id that is not 32
            // characters once dashes are removed throws.
            return parseUuid(profile.get("id"), null);
        });
    }

    /**
     * Identity comes from a nested "profile" object when present, else from the root, e.g.
     * {"profile":{"name":"A"},"ranks":{...}} or {"uuid":"...","rankings":{...}}. Rankings come
     * from "ranks", then "rankings", else the root itself, whose keys that Kit.fromApiId does not
     * map are skipped.
     */
    public static PlayerRanks parsePlayer(UUID fallbackId, String body) {
        Map<String, Object> root = Json.object(Json.parse(body));
        Map<String, Object> identity = root.get("profile") instanceof Map<?, ?> nested
                ? Json.object(nested)
                : root;
        // The uuid may sit in either object, and the nested one wins.
        UUID id = parseUuid(firstPresent(identity.get("uuid"), root.get("uuid")), fallbackId);
        String name = firstName(identity, root);
        Object rankings = root.containsKey("ranks") ? root.get("ranks") : root.getOrDefault("rankings", root);
        return new PlayerRanks(id, name, parseRankings(rankings));
    }

    private static PlayerRanks bindIdentity(PlayerRanks parsed, UUID playerId, String requestedName) {
        // Keeps the body's name when it has one, else the name that was searched for.
        String name = parsed.name().isBlank() ? requestedName : parsed.name();
        return new PlayerRanks(playerId, name, parsed.rankings());
    }

    private static Object firstPresent(Object first, Object second) {
        return first != null ? first : second;
    }

    private static String firstName(Map<String, Object> first, Map<String, Object> second) {
        // Lookup order is first.ingameName, then first.name, then second.name; blank values are
        // skipped and "" is the last fallback.
        if (first.get("ingameName") instanceof String ingameName && !ingameName.isBlank()) {
            return ingameName;
        }
        if (first.get("name") instanceof String name && !name.isBlank()) {
            return name;
        }
        return second.get("name") instanceof String name && !name.isBlank() ? name : "";
    }

    private static Map<Kit, TierRank> parseRankings(Object value) {
        EnumMap<Kit, TierRank> output = new EnumMap<>(Kit.class);
        // Rankings that are not an object (null, a list, a string) give an empty map.
        if (!(value instanceof Map<?, ?>)) {
            return output;
        }

        Json.object(value).forEach((key, rawRank) -> Kit.fromApiId(key).ifPresent(kit -> {
            try {
                parseRank(rawRank, output, kit);
            } catch (RuntimeException ignored) {
                // A malformed kit must not discard the rest of the player's response.
            }
        }));
        return output;
    }

    private static void parseRank(Object value, EnumMap<Kit, TierRank> output, Kit kit) {
        Map<String, Object> rank = Json.object(value);
        // Only a JSON boolean true counts; the string "true" or the number 1 does not.
        boolean retired = rank.get("retired") instanceof Boolean flag && flag;
        // A kit has two shapes: a text label such as "RLT2", or numeric tier and pos fields. A
        // label that does not match leaves the kit out.
        if (rank.get("rank") instanceof String label) {
            parseLabel(label, retired).ifPresent(parsed -> output.put(kit, parsed));
            return;
        }

        // tier and pos are required and throw when absent; parseRankings catches that, so only
        // this kit is lost. The peak and attained fields may be missing and become null.
        output.put(kit, new TierRank(
                requiredInt(rank, "tier"),
                requiredInt(rank, "pos"),
                nullableInt(rank.get("peak_tier")),
                nullableInt(rank.get("peak_pos")),
                nullableLong(rank.get("attained")),
                retired
        ));
    }

    private static Optional<TierRank> parseLabel(String label, boolean retiredFlag) {
        Matcher matcher = LABEL_RANK.matcher(label.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        // Retired if the label has the R prefix or the object's flag is set. HT maps to position 0
        // and LT to 1, so "LT4" gives tier 4, position 1. Labels carry no peak or attained data.
        boolean retired = matcher.group(1) != null || retiredFlag;
        int position = matcher.group(2).equalsIgnoreCase("HT") ? 0 : 1;
        int tier = Integer.parseInt(matcher.group(3));
        return Optional.of(new TierRank(tier, position, null, null, null, retired));
    }

    private static UUID parseUuid(Object value, UUID fallback) {
        // A null, non-string, blank or literal "null" id uses the fallback, or UUID(0, 0) when
        // there is none.
        if (!(value instanceof String raw) || raw.isBlank() || "null".equalsIgnoreCase(raw)) {
            return fallback != null ? fallback : new UUID(0, 0);
        }
        // Accepts dashed and undashed forms alike: the 32 remaining characters are regrouped
        // 8-4-4-4-12 before UUID.fromString, which throws on non-hex characters.
        String hex = raw.replace("-", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Invalid UUID");
        }
        return UUID.fromString(
                hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
        );
    }

    private static int requiredInt(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value instanceof Number number) {
            // Any JSON number is accepted and truncated by intValue, so 3.0 gives 3.
            return number.intValue();
        }
        throw new IllegalArgumentException("Missing number " + key);
    }

    private static Integer nullableInt(Object value) {
        return value instanceof Number number ? number.intValue() : null;
    }

    private static Long nullableLong(Object value) {
        return value instanceof Number number ? number.longValue() : null;
    }

    public static final class PlayerNotFoundException extends RuntimeException {
        public PlayerNotFoundException() {
            super("Player not found");
        }
    }
    @Override
    public void close() throws IOException {
        // HttpClient.close exists from Java 21 on.
        client.close();
    }
}
