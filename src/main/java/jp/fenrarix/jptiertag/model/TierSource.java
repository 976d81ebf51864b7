/*
 * Lists the remote tier-list services and builds each service's request URIs. playerUri looks a
 * player up by UUID, searchUri looks a player up by name, and supportedKits gives the kits that
 * service ranks. looksUpByName returns true only for CENTRALTIERS.
 */
package jp.fenrarix.jptiertag.model;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public enum TierSource {
    JPTIERS("JPTiers", "https://api.mcpvp.jp/api/v2"),
    MCTIERS("MCTiers", "https://mctiers.com/api/v2"),
    PVPTIERS("PvPTiers", "https://pvptiers.com/api"),
    SUBTIERS("SubTiers", "https://subtiers.net/api/v2"),
    CENTRALTIERS("CentralTierList", "https://api.centraltierlist.com");

    private final String displayName;
    private final String baseUrl;

    TierSource(String displayName, String baseUrl) {
        this.displayName = displayName;
        this.baseUrl = baseUrl;
    }

    public String displayName() {
        return displayName;
    }

    public boolean looksUpByName() {
        return this == CENTRALTIERS;
    }

    public URI playerUri(UUID uuid) {
        return switch (this) {
            case JPTIERS, MCTIERS -> URI.create(baseUrl + "/profile/" + uuid + "/rankings");
            // This service takes the UUID without hyphens as 32 hex digits. The other services use
            // the standard hyphenated form.
            case PVPTIERS -> URI.create(baseUrl + "/profile/" + uuid.toString().replace("-", ""));
            case SUBTIERS -> URI.create(baseUrl + "/profile/" + uuid);
            // Uses the same search_profile path as searchUri, with the UUID in place of a name.
            case CENTRALTIERS -> URI.create(baseUrl + "/api/search_profile/" + uuid);
        };
    }

    public URI searchUri(String playerName) {
        // Only PVPTIERS lowercases the name. The name is appended as is, so a character that is
        // not allowed in a URI makes URI.create throw IllegalArgumentException.
        String name = this == PVPTIERS ? playerName.toLowerCase(Locale.ROOT) : playerName;
        return switch (this) {
            case JPTIERS, MCTIERS, SUBTIERS -> URI.create(baseUrl + "/profile/by-name/" + name);
            case PVPTIERS -> URI.create(baseUrl + "/search_profile/" + name);
            case CENTRALTIERS -> URI.create(baseUrl + "/api/search_profile/" + name);
        };
    }

    /**
     * Each list is immutable and uses a service-specific order, not DISPLAY_ORDER. Sort with
     * Kit.DISPLAY_ORDER if display order is needed.
     */
    public List<Kit> supportedKits() {
        return switch (this) {
            case JPTIERS, MCTIERS -> List.of(Kit.SWORD, Kit.AXE, Kit.MACE, Kit.UHC,
                    Kit.VANILLA, Kit.NETHOP, Kit.POT, Kit.SMP);
            case PVPTIERS -> List.of(Kit.CRYSTAL, Kit.SWORD, Kit.UHC, Kit.POT,
                    Kit.NETHOP, Kit.SMP, Kit.AXE, Kit.MACE);
            case SUBTIERS -> List.of(Kit.MANHUNT, Kit.OG_VANILLA, Kit.BED, Kit.CREEPER,
                    Kit.TRIDENT, Kit.SPEED, Kit.DIA_CRYSTAL, Kit.BOW,
                    Kit.ELYTRA, Kit.DEBUFF, Kit.DIA_SMP, Kit.MINECART);
            case CENTRALTIERS -> List.of(Kit.SWORD, Kit.CRYSTAL, Kit.NETHOP, Kit.POT,
                    Kit.MACE, Kit.UHC, Kit.AXE, Kit.SMP, Kit.DIA_SMP);
        };
    }
}
