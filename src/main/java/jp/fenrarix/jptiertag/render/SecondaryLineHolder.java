/*
 * Gets and sets a component held as an object's secondary line.
 */
package jp.fenrarix.jptiertag.render;

import net.minecraft.network.chat.Component;

public interface SecondaryLineHolder {
    Component jptiertag$getSecondaryLine();

    void jptiertag$setSecondaryLine(Component line);
}
