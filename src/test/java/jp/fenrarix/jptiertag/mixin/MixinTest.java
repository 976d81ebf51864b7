/*
 * Calls the mixins' handler methods directly by reflection, on anonymous subclasses, as the game
 * would call them. One test runs the options-load handler and checks the mod's key bindings and
 * their translations. The other stores the wrapped rank lines of ALL mode into an entity's score
 * text. Handlers are looked up by their string names, so renaming one breaks these tests.
 */
package jp.fenrarix.jptiertag.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import jp.fenrarix.jptiertag.JpTierTag;
import jp.fenrarix.jptiertag.ModTestBase;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixins' own code, run on the stand-ins as the game would run it. */
class MixinTest extends ModTestBase {
    @Test
    void optionsLoadAddsTheThreeUnboundKeysOnceInTheModCategory() throws Exception {
        OptionsMixin options = new OptionsMixin() { };
        KeyMapping jump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "movement")));
        options.keyMappings = new KeyMapping[] {jump};
        // The handler is private, so it is opened by reflection and invoked with null callback
        // info.
        Method load = OptionsMixin.class.getDeclaredMethod("jptiertag$registerConfigKeyBeforeLoadingBindings", CallbackInfo.class);
        load.setAccessible(true);
        load.invoke(options, (Object) null);
        // It is invoked twice to show the three keys are appended only once.
        load.invoke(options, (Object) null);
        assertEquals(List.of(jump, JpTierTag.OPEN_CONFIG_KEY, JpTierTag.CYCLE_SOURCE_KEY, JpTierTag.SEARCH_PLAYER_KEY),
                List.of(options.keyMappings));

        Map<?, ?> lang;
        // Reads the English language file from the classpath to check that the category and each
        // key have a translation.
        try (var reader = new java.io.InputStreamReader(getClass().getResourceAsStream("/assets/jptiertag/lang/en_us.json"))) {
            lang = new Gson().fromJson(reader, Map.class);
        }
        Identifier category = JpTierTag.KEY_CATEGORY.id();
        assertTrue(lang.containsKey("key.category." + category.namespace() + "." + category.path()));
        // subList(1, 4) skips the jump key and covers the three added keys.
        for (KeyMapping key : List.of(options.keyMappings).subList(1, 4)) {
            assertTrue(key.isUnbound());
            assertSame(JpTierTag.KEY_CATEGORY, key.getCategory());
            assertTrue(lang.containsKey(key.getName()), key.getName());
        }
    }

    @Test
    void allModePutsTheWrappedRestBeforeTheScoreText() throws Exception {
        writeConfig("{\"displayMode\": \"ALL\", \"maxLineWidth\": 80}");
        loadMod();
        join(false, "Steve_Local", "Kenta_PvP");
        tickUntil(() -> decorated("Kenta_PvP", false).equals("\uE006 SW:HT1 | Kenta_PvP"));
        Player kenta = player("Kenta_PvP");
        EntityRenderState state = new EntityRenderState();
        state.nameTag = JpTierTag.decorate(kenta.getUUID(), "Kenta_PvP", kenta.getDisplayName(), false);
        state.scoreText = Component.literal("12 points");
        Method store = EntityRendererMixin.class.getDeclaredMethod("jptiertag$storeLine", Entity.class, EntityRenderState.class);
        store.setAccessible(true);
        store.invoke(new EntityRendererMixin() { }, kenta, state);
        // The nametag keeps the first line, and the rest is put in front of the score text, joined
        // with " | ".
        assertEquals("\uE001 AX:LT2  \uE002 MC:RHT3 | 12 points", state.scoreText.getString());
    }
}
