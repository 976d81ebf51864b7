/*
 * Fabric client entry point that passes startup to `JpTierTag.initialize`.
 */
package jp.fenrarix.jptiertag;

import net.fabricmc.api.ClientModInitializer;

public final class JpTierTagClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        JpTierTag.initialize();
    }
}
