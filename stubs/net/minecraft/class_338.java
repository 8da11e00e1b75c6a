// Stand-in for the game's chat HUD (class_338): keeps every message and draws the latest ones.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_338 {
    private static final int VISIBLE = 10;
    private final class_310 client;
    private final List<class_2561> messages = new ArrayList<>();

    public class_338(class_310 client) {
        this.client = client;
    }

    public void method_1812(class_2561 message) {
        // Every message is kept here, while the game's chat drops the oldest past 100.
        messages.add(message);
    }

    /** Stand-in only: every message, oldest first. */
    public List<class_2561> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** The latest lines, newest at the bottom, above the hotbar. */
    public void render(class_332 context) {
        int lineHeight = client.field_1772.field_2000 + 1;
        int y = context.method_51443() - 48;
        for (int i = messages.size() - 1; i >= Math.max(0, messages.size() - VISIBLE); i--) {
            y -= lineHeight;
            context.method_27535(client.field_1772, messages.get(i), 2, y, 0xFFFFFFFF);
        }
    }
}
