/*
 * Decides whether a queued container close may still be sent: both queued objects must be
 * non-null, still be the current screen and the handler on both screen and player, and not be the
 * player's own inventory handler.
 */
package com.dorlezo.isocraft.menu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class DeferredClosePolicy {
    private DeferredClosePolicy() {}

    static boolean shouldDispatch(
            Object expectedScreen,
            Object expectedHandler,
            Object currentScreen,
            Object screenHandler,
            Object playerHandler,
            Object playerInventoryHandler
    ) {
        // Every check uses reference identity, so an equal but newly created screen or handler
        // fails it.
        return expectedScreen != null
                && expectedHandler != null
                && currentScreen == expectedScreen
                && screenHandler == expectedHandler
                && playerHandler == expectedHandler
                && expectedHandler != playerInventoryHandler;
    }
}
