package com.dorlezo.isocraft.menu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Thin coordinator for the dialog-style menu bubble: active-screen lookup, the movement-lock gate, and the
 * deferred container close.
 */
@Environment(EnvType.CLIENT)
public final class IsoBubbles {
    /**
     * Identity snapshot taken at request time, compared by reference when the close is dispatched.
     */
    @Environment(EnvType.CLIENT)
    private record CloseRequest(class_465<?> screen, class_1703 handler) {
    }

    private static CloseRequest pendingClose;
    /**
     * Re-entry guard: closing the handler can re-enter the tick path, which must not dispatch a
     * second close.
     */
    private static boolean dispatchingClose;

    private IsoBubbles() {
    }

    /** The active bubble screen, or null when no iso menu is open. */
    public static IsoBubbleScreen active() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1755 instanceof IsoBubbleScreen s && s.isocraft$bubbleActive() ? s : null;
    }

    /**
     * True when WASD should still drive character movement - i.e. an iso bubble is open and no text field
     * has focus (so typing reaches the field, not the character).
     */
    public static boolean movementAllowed() {
        class_310 mc = class_310.method_1551();
        if (mc == null || !(mc.field_1755 instanceof IsoBubbleScreen s) || !s.isocraft$bubbleActive()) {
            return false;
        }
        // A focused text field takes the keys, so movement stops while typing.
        return !(mc.field_1755.method_25399() instanceof class_342);
    }

    /** Queue the server container close to dispatch from the next client tick's safe boundary. */
    public static void requestClose(class_437 screen) {
        // Only handled screens own a server container; other screens queue nothing and leave any
        // earlier request in place.
        if (screen instanceof class_465<?> handledScreen) {
            pendingClose = new CloseRequest(handledScreen, handledScreen.method_17577());
        }
    }

    /** Dispatch a previously requested close once its exact screen/handler pair is still current. */
    public static void tickPendingClose(class_310 client) {
        if (dispatchingClose) {
            return;
        }
        // The request is consumed before any checks, so a stale request is dropped instead of
        // retried on later ticks.
        CloseRequest expected = pendingClose;
        pendingClose = null;
        if (expected == null || client == null || client.field_1724 == null) {
            return;
        }
        // If the user switched screens or the server swapped handlers since the request, closing
        // now would close the wrong container.
        if (!DeferredClosePolicy.shouldDispatch(
                expected.screen(),
                expected.handler(),
                client.field_1755,
                expected.screen().method_17577(),
                client.field_1724.field_7512,
                client.field_1724.field_7498)) {
            return;
        }
        dispatchingClose = true;
        try {
            client.field_1724.method_7346();
        } finally {
            dispatchingClose = false;
        }
    }
}
