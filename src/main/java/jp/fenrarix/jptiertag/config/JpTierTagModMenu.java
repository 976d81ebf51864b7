/*
 * Gives Mod Menu the settings screen constructor, so the previous screen becomes its parent.
 */
package jp.fenrarix.jptiertag.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class JpTierTagModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return JpTierTagConfigScreen::new;
	}
}
