// Stand-in for the game's in-game HUD (class_329): status bars, the Fabric HUD elements, then the chat.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class class_329 {
    private final class_310 client;
    private final class_338 chat;

    public class_329(class_310 client) {
        this.client = client;
        this.chat = new class_338(client);
    }

    public class_338 method_1743() {
        return chat;
    }

    /** One frame of HUD. Hidden, only the Fabric elements are called (each checks the flag itself). */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        boolean hidden = client.field_1690.field_1842;
        if (!hidden && client.field_1724 != null) method_1760(context);
        HudElementRegistry.renderAll(context, tickCounter);
        if (!hidden) chat.render(context);
    }

    /** Health on the left and food on the right above the hotbar, one 7x7 square per two points. */
    private void method_1760(class_332 context) {
        class_746 p = client.field_1724;
        int cx = context.method_51421() / 2;
        int y = context.method_51443() - 39;
        int hearts = (int) Math.ceil(p.method_6063() / 2f);
        for (int i = 0; i < hearts; i++) {
            int x = cx - 91 + i * 8;
            context.method_25294(x, y, x + 7, y + 7, i * 2 < p.method_6032() ? 0xFFFF1313 : 0xFF3A0000);
        }
        int food = p.method_7344().method_7586();
        for (int i = 0; i < 10; i++) {
            int x = cx + 84 - i * 8;
            context.method_25294(x, y, x + 7, y + 7, i * 2 < food ? 0xFFC08040 : 0xFF302010);
        }
    }
}
