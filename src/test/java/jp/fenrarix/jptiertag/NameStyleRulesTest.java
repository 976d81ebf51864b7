/*
 * Checks how the name-style text is read, how a styled name is painted into chat, and how colours
 * are nudged against the scene brightness. One book is parsed once from a text block and shared by
 * the tests. It covers palettes written three ways, player blocks keyed with or without "@" and
 * quotes, and one-line styles. The scene test changes the level, the camera pitch and the sky
 * darkening one after another, so each expected value depends on the steps before it.
 */
package jp.fenrarix.jptiertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import jp.fenrarix.jptiertag.namechange.NameChangeBook;
import jp.fenrarix.jptiertag.namechange.NameChangeBook.NameStyle;
import jp.fenrarix.jptiertag.namechange.NameChangeParser;
import jp.fenrarix.jptiertag.namechange.NameChangeStyler;
import jp.fenrarix.jptiertag.namechange.NameContrast;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

/** The rules of the name-style file, the painting and the contrast against the scene. */
class NameStyleRulesTest extends ModTestBase {
    private static final NameChangeBook BOOK = NameChangeParser.parse("""
            namechanges 3
            # a comment line
            palette warm = gold amber        // the '=' form
            palette cool { aqua sky }
            palette deep_block {
              tide
              #0C4A6E
            }
            @Alpha { fill warm .. cool  bold italic }
            player "Beta_B" {
              fill #abc -> #112233
              motion pulse 1500ms
              sparkle nonsense 0.5
              outline off
            }
            player Gamma_C fill deep_block motion wave shine aura 0.3 glow cool tag dev
            @Delta_D off
            @x { fill gold }
            """);

    /**
     * Any capitalisation of the name finds the same style, as "ALPHA", "beta_b" and "Gamma_C"
     * below show. A missing player throws here, which fails the test instead of returning an empty
     * style.
     */
    private static NameStyle style(String name) {
        return BOOK.of(name).orElseThrow();
    }

    @Test
    void parserReadsPalettesPlayersAndEveryKeyword() {
        assertEquals(3, BOOK.version());
        // Keys are stored lower-cased, whatever case or quoting the file used.
        assertEquals(Set.of("alpha", "beta_b", "gamma_c", "delta_d"), BOOK.players().keySet());
        NameStyle alpha = style("ALPHA");
        // "warm .. cool" joins both palettes in order: gold and amber from warm, then aqua and sky
        // from cool, four stops in all.
        assertEquals(List.of(0xFFD700, 0xFFB300, 0x7DD3FC, 0x38BDF8), alpha.fill());
        assertTrue(alpha.bold() && alpha.italic());
        assertEquals(NameChangeBook.Motion.NONE, alpha.motion());

        NameStyle beta = style("beta_b");
        // "#abc" doubles each digit to 0xAABBCC, and "->" chains stops the same way as "..".
        assertEquals(List.of(0xAABBCC, 0x112233), beta.fill());
        assertEquals(NameChangeBook.Motion.PULSE, beta.motion());
        // "1500ms" is stored as seconds: 1500 / 1000 = 1.5.
        assertEquals(1.5F, beta.periodSeconds());
        // The unrecognised word after "sparkle" still leaves the colour 0xD9F99D, and the 0.5
        // amount after it is read.
        assertEquals(0xD9F99D, beta.sparkleColor());
        assertEquals(0.5F, beta.sparkle());
        assertTrue(beta.outlineOff());

        NameStyle gamma = style("Gamma_C");
        assertEquals(List.of(0x0369A1, 0x0C4A6E), gamma.fill());
        // Period 2.0 and shine 0.45 appear nowhere in the line, so "motion wave" and "shine" with
        // no number take these values. "glow cool" takes the palette's first colour, 0x7DD3FC.
        assertEquals(List.of(NameChangeBook.Motion.WAVE, 2.0F, 0.45F, 0.3F, 0x7DD3FC, NameChangeBook.NameTag.DEVELOPER),
                List.of(gamma.motion(), gamma.periodSeconds(), gamma.shine(), gamma.aura(), gamma.glow(), gamma.tag()));

        // "off" keeps the player in the book but marks the style inactive.
        assertFalse(style("Delta_D").active());
        // Input holding only whitespace gives a book equal to the empty one.
        assertEquals(NameChangeBook.empty(), NameChangeParser.parse(" \n"));
    }

    @Test
    void authorIsAlwaysPaintedWithDevAndOnlyTheNameIsColoured() {
        // "sample_creator" has no entry in BOOK, yet it is painted: "[Dev] " is put before the
        // name inside the chat brackets, matching the name in any case.
        Component painted = NameChangeStyler.apply("sample_creator", Component.literal("<Sample_creator>: gg"));
        assertEquals("<[Dev] Sample_creator>: gg", painted.getString());
        // Only the name's characters carry a colour. The brackets and the message text stay
        // uncoloured.
        assertEquals(null, colorOf(painted, "<"));
        assertEquals(null, colorOf(painted, ">: gg"));
        assertTrue(colorOf(painted, "S") != null);
        Component plain = Component.literal("Nobody");
        // A name with no style comes back as an equal component, unchanged.
        assertEquals(plain, NameChangeStyler.apply("Nobody", plain));
    }

    @Test
    void contrastNudgesOnlyColoursThatFightTheScene() {
        // White in a bright scene (0.9) is darkened to 0xDBDBDB. Black in a dark scene (0.2) is
        // lightened to 0x242424. White in a dark scene is left alone.
        assertEquals(0xDBDBDB, NameContrast.adapt(0xFFFFFF, 0.9F));
        assertEquals(0x242424, NameContrast.adapt(0x000000, 0.2F));
        assertEquals(0xFFFFFF, NameContrast.adapt(0xFFFFFF, 0.2F));
        // A colour with an alpha byte loses it: 0xFF123456 gives 0x123456 at mid brightness.
        assertEquals(0x123456, NameContrast.adapt(0xFF123456, 0.5F));
    }

    @Test
    void sceneBrightnessFollowsSkyDimensionAndPitch() {
        // With no level loaded, the scene reads as 0.5.
        assertEquals(0.5F, NameContrast.sceneLuma());
        client.level = new ClientLevel(new DimensionType(true));
        // A level whose dimension has a sky raises the reading to 0.6.
        assertEquals(0.6F, NameContrast.sceneLuma(), 1e-6);
        client.gameRenderer.mainCamera().setXRot(-90F);
        // Looking straight up (pitch -90) lifts it to 0.92.
        assertEquals(0.92F, NameContrast.sceneLuma(), 1e-6);
        client.level.skyDarken = 15;
        // A sky darkening of 15 pulls it down to 0.22.
        assertEquals(0.22F, NameContrast.sceneLuma(), 1e-6);
        client.level = new ClientLevel(new DimensionType(false));
        // A skyless level is set while the camera stays pitched up, and the expected value is 0.22
        // + 0.22 × 0.78 ≈ 0.392.
        assertEquals(0.22F + 0.22F * 0.78F, NameContrast.sceneLuma(), 1e-6);
    }
}
