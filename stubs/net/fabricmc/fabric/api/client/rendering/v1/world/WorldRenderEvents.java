// Stand-in for Fabric API's world render events, fired by the world renderer (class_761) during its frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    /** After the opaque world and entities, before translucent terrain is drawn. */
    public static final Event<BeforeTranslucent> BEFORE_TRANSLUCENT = new Event<>(listeners -> context -> {
        for (BeforeTranslucent l : listeners) l.beforeTranslucent(context);
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeTranslucent {
        void beforeTranslucent(WorldRenderContext context);
    }
}
