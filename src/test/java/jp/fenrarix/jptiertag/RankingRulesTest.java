/*
 * Unit checks for the data layer, with no game flow. They cover parsing of player JSON in its
 * different shapes, RankingCache's handling of rate limits, failures, freshness and 404s against a
 * local server, rank order and labels, kit id aliases, colour slot parsing, the creator-notice
 * rule and the JSON helper. The two helpers build a TierRank with only tier, position and retired
 * set, and a PlayerRanks with a single kit.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import jp.fenrarix.jptiertag.api.Json;
import jp.fenrarix.jptiertag.api.TierApiClient;
import jp.fenrarix.jptiertag.cache.RankingCache;
import jp.fenrarix.jptiertag.model.Kit;
import jp.fenrarix.jptiertag.model.PlayerRanks;
import jp.fenrarix.jptiertag.model.TierRank;
import jp.fenrarix.jptiertag.model.TierSource;
import jp.fenrarix.jptiertag.render.RankColorSlot;
import jp.fenrarix.jptiertag.update.JoinNoticeRules;

import org.junit.jupiter.api.Test;

/** The rules that fetching, caching and ranking rest on. */
class RankingRulesTest extends ModTestBase {
    /**
     * The tier must be 1 to 5 and the position 0 or 1, or the constructor throws. Position 0 reads
     * as HT and 1 as LT, as the labels below show.
     */
    private static TierRank rank(int tier, int position, boolean retired) {
        return new TierRank(tier, position, null, null, null, retired);
    }

    private static PlayerRanks ranks(Kit kit, TierRank rank) {
        // A random id and the name "P", since only the kit and rank matter to the rules tested
        // with this helper.
        return new PlayerRanks(UUID.randomUUID(), "P", Map.of(kit, rank));
    }

    @Test
    void parsePlayerReadsEachBodyShapeAndSkipsWhatIsMalformed() {
        // The nested shape has "profile" and "ranks". The dash-less uuid is accepted, and
        // "ingameName" wins over "name". Only sword and NethPot survive: "rht3" is read in any
        // case as a retired HT3, while axe (no position), HT9 (tier out of range), the bare string
        // under mace and the unknown kit are dropped.
        PlayerRanks nested = TierApiClient.parsePlayer(null, """
                {"profile": {"uuid": "f5df4255a6c237afb6a7e29da41c8045", "ingameName": "Kenta_PvP", "name": "x"},
                 "ranks": {"sword": {"tier": 2, "pos": 1, "peak_tier": 1, "peak_pos": 0, "attained": 5},
                           "NethPot": {"rank": "rht3"}, "axe": {"tier": 1}, "vanilla": {"rank": "HT9"},
                           "mace": "HT1", "unknown_kit": {"tier": 1, "pos": 0}}}""");
        assertEquals(UUID.fromString("f5df4255-a6c2-37af-b6a7-e29da41c8045"), nested.uuid());
        assertEquals("Kenta_PvP", nested.name());
        assertEquals(Map.of(Kit.SWORD, new TierRank(2, 1, 1, 0, 5L, false), Kit.NETHOP, rank(3, 0, true)),
                nested.rankings());

        UUID fallback = UUID.randomUUID();
        // The flat shape keeps kits at the top level. The string "null" as a uuid falls back to
        // the given id, and tier 4.9 is cut to 4, with position 0 and retired giving "RHT4".
        PlayerRanks flat = TierApiClient.parsePlayer(fallback,
                "{\"uuid\": \"null\", \"name\": \"Root\", \"uhc\": {\"tier\": 4.9, \"pos\": 0, \"retired\": true}}");
        assertEquals(fallback, flat.uuid());
        assertEquals("RHT4", flat.rankings().get(Kit.UHC).label());
        // "rankings" also works as the container, and a separate retired flag marks the LT5 as
        // retired.
        assertEquals(Map.of(Kit.POT, rank(5, 1, true)), TierApiClient.parsePlayer(fallback,
                "{\"rankings\": {\"pot\": {\"rank\": \"LT5\", \"retired\": true}}}").rankings());

        // A body that is not an object, or a uuid that cannot be parsed, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TierApiClient.parsePlayer(null, "[1]"));
        assertThrows(IllegalArgumentException.class, () -> TierApiClient.parsePlayer(null, "{\"uuid\": \"abc\"}"));
    }

    /**
     * A bare cache is not ticked by the mod, so each poll ticks it by hand before checking whether
     * it is idle.
     */
    private void awaitIdle(RankingCache cache) throws InterruptedException {
        tickUntil(() -> {
            cache.tick();
            return !cache.refreshing();
        });
    }

    @Test
    void rateLimitWaitsRetryAfterAndFailuresBackOff() throws Exception {
        try (var server = startServer(DATA)) {
            server.override("api.mcpvp.jp", exchange -> {
                exchange.getResponseHeaders().set("Retry-After", "900");
                exchange.sendResponseHeaders(429, -1);
                exchange.close();
            });
            server.override("mctiers.com", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            List<String> log = new ArrayList<>();
            // log::add collects the cache's messages so that the back-off text can be checked
            // later.
            RankingCache limited = new RankingCache(new TierApiClient(TierSource.JPTIERS, Duration.ofSeconds(5)),
                    () -> 90, () -> 90, () -> null, log::add);
            limited.request(UUID.randomUUID(), false);
            awaitIdle(limited);
            // Retry-After asks for 900 seconds, but the wait reported is 300 seconds.
            assertEquals("HTTP 429; retrying after 300s", limited.lastError());
            // Nothing starts while waiting: the next player stays queued.
            limited.request(UUID.randomUUID(), true);
            limited.tick();
            // During the wait, a queued request keeps refreshing() true even though nothing is
            // sent.
            assertTrue(limited.refreshing());

            RankingCache failing = new RankingCache(new TierApiClient(TierSource.MCTIERS, Duration.ofSeconds(5)),
                    () -> 90, () -> 90, () -> null, log::add);
            failing.request(UUID.randomUUID(), false);
            awaitIdle(failing);
            assertEquals("MCTiers API returned HTTP 500", failing.lastError());
            // An HTTP 500 is stored as the last error and logged with a 16-second pause before the
            // next try.
            assertEquals("MCTiers refresh failed; pausing 16s: MCTiers API returned HTTP 500", log.getLast());
        }
    }

    @Test
    void cacheKeepsOwnEntryLongerAndCountsFreshnessStrictly() throws Exception {
        UUID self = UUID.randomUUID();
        // The player's own entry stays fresh for 30 minutes even when 5 is configured. Another
        // player with 0 configured still gets 1 minute.
        assertEquals(30, RankingCache.freshnessMinutes(self, self, 5));
        assertEquals(1, RankingCache.freshnessMinutes(UUID.randomUUID(), self, 0));
        Instant now = Instant.now();
        // Freshness is strict: at 1 minute, an entry 59 seconds old is shown and one 60 seconds
        // old is not.
        assertTrue(RankingCache.displayable(now.minusSeconds(59), now, 1));
        assertFalse(RankingCache.displayable(now.minusSeconds(60), now, 1));

        // A 404 is a player with no ranks, not a failure.
        RankingCache cache = new RankingCache(new TierApiClient(TierSource.JPTIERS, Duration.ofSeconds(5)),
                () -> 90, () -> 90, () -> null, message -> { });
        UUID unknown = UUID.randomUUID();
        // The first get of an unknown player returns empty and queues a fetch, which awaitIdle
        // then completes.
        assertEquals(Optional.empty(), cache.get(unknown));
        awaitIdle(cache);
        // After the 404, get returns the player with no rankings and no error is recorded.
        assertEquals(Map.of(), cache.get(unknown).orElseThrow().rankings());
        assertEquals(null, cache.lastError());
    }

    @Test
    void ranksOrderBestFirstAndReadAsLabels() {
        TierRank ht1 = rank(1, 0, false);
        TierRank retiredHt1 = rank(1, 0, true);
        TierRank lt1 = rank(1, 1, false);
        TierRank ht2 = rank(2, 0, false);
        // BEST_FIRST puts lower tiers first, HT before LT within a tier, and an active rank before
        // a retired one of the same tier and position.
        assertEquals(List.of(ht1, retiredHt1, lt1, ht2), Stream.of(ht2, lt1, retiredHt1, ht1).sorted(TierRank.BEST_FIRST).toList());
        assertEquals(List.of("RLT3", "H2", "L5"), List.of(rank(3, 1, true).label(), ht2.overlayLabel(), rank(5, 1, false).overlayLabel()));
        assertThrows(IllegalArgumentException.class, () -> rank(6, 0, false));
        assertThrows(IllegalArgumentException.class, () -> rank(1, 2, false));

        PlayerRanks player = new PlayerRanks(UUID.randomUUID(), "P",
                Map.of(Kit.POT, ht2, Kit.AXE, ht2, Kit.SMP, retiredHt1));
        // highest(true) counts the retired HT1 on SMP. highest(false) skips it, and between the
        // two equal HT2s it picks AXE.
        assertEquals(Kit.SMP, player.highest(true).orElseThrow().kit());
        assertEquals(Kit.AXE, player.highest(false).orElseThrow().kit());
    }

    @Test
    void kitIdsAndTheirAliasesAreMatchedInAnyCase() {
        // Matching ignores case and takes aliases: "CPVP" gives CRYSTAL, "cart" gives MINECART and
        // "diacrystal" gives DIA_CRYSTAL.
        assertEquals(List.of(Kit.NETHOP, Kit.DIA_SMP, Kit.CRYSTAL, Kit.MINECART, Kit.OG_VANILLA, Kit.DIA_CRYSTAL),
                Stream.of("NethPot", "Diamond_SMP", "CPVP", "cart", "OG_Vanilla", "diacrystal")
                        .map(id -> Kit.fromApiId(id).orElseThrow()).toList());
        assertEquals(Optional.empty(), Kit.fromApiId("bogus"));
        // An unknown id and null both give an empty Optional rather than throwing.
        assertEquals(Optional.empty(), Kit.fromApiId(null));
    }

    @Test
    void rankColourSlotsAndHexParsing() {
        // A retired LT goes to the RLT slot whatever its tier, while an active HT3 has its own
        // slot.
        assertEquals(RankColorSlot.RLT, RankColorSlot.of(rank(5, 1, true)));
        assertEquals(RankColorSlot.HT3, RankColorSlot.of(rank(3, 0, false)));
        // "#abc" expands to 0xAABBCC. Five hex digits, non-hex letters and blank text all give the
        // fallback, while "-1" gives 0xFFFFFF and the decimal "65280" gives 0x00FF00. Surrounding
        // spaces are trimmed.
        assertEquals(List.of(0xAABBCC, 1, 0xFFFFFF, 1, 7, 0x00FF00),
                List.of(RankColorSlot.parse("#abc", 1), RankColorSlot.parse(" #12345 ", 1), RankColorSlot.parse("-1", 1),
                        RankColorSlot.parse("#GGGGGG", 1), RankColorSlot.parse(" ", 7), RankColorSlot.parse("65280", 1)));
        // The alpha byte is dropped and the digits are upper-case after "#".
        assertEquals("#0000FF", RankColorSlot.hex(0xFF0000FF));
    }

    @Test
    void creatorNoticeNeedsMcOrPvpHt3OrJpLt2() {
        PlayerRanks none = new PlayerRanks(UUID.randomUUID(), "P", Map.of());
        // By position, the first ranks argument qualifies at LT2 or better, and the second and
        // third at HT3 or better. An LT3 in the second argument does not qualify.
        assertTrue(JoinNoticeRules.qualifies(none, ranks(Kit.SWORD, rank(3, 0, false)), none));
        assertFalse(JoinNoticeRules.qualifies(none, ranks(Kit.SWORD, rank(3, 1, false)), none));
        // A retired HT3 still counts for the third argument.
        assertTrue(JoinNoticeRules.qualifies(none, none, ranks(Kit.AXE, rank(3, 0, true))));
        // Null in the other two arguments is accepted when the first qualifies on its own.
        assertTrue(JoinNoticeRules.qualifies(ranks(Kit.MACE, rank(2, 1, false)), null, null));
        assertFalse(JoinNoticeRules.qualifies(ranks(Kit.MACE, rank(3, 0, false)), none, none));
    }

    @Test
    void jsonRoundTripsAndRefusesNonObjects() {
        Map<String, Object> value = Map.of("a", List.of(1.0, true, "x"), "b", Map.of("c", 2.5));
        // Numbers come back as doubles (1.0, 2.5), so a map written with doubles survives the
        // round trip equal.
        assertEquals(value, Json.object(Json.parse(Json.write(value))));
        assertThrows(IllegalArgumentException.class, () -> Json.object(Json.parse("[1]")));
        // A top-level array and empty text are both refused when an object is asked for.
        assertThrows(IllegalArgumentException.class, () -> Json.object(Json.parse("")));
    }
}
