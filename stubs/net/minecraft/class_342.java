// Stand-in for the game's text field (class_342): keeps typed characters, Backspace deletes the last.
package net.minecraft;

/**
 * No length cap or cursor here; the game's text field has both.
 */
public class class_342 extends GuiWidget {
    private String text = "";

    public class_342(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean charTyped(char c) {
        text += c;
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (key != 259 || text.isEmpty()) return false;
        text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public void render(class_332 context, class_327 font, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        context.method_25303(font, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
    }
}
