// Stand-in for the game's button (class_4185): its own builder (message and action, then bounds); a press runs the action.
package net.minecraft;

import java.util.function.Consumer;

public class class_4185 extends GuiWidget {
    private final Consumer<class_4185> onPress;

    private class_4185(class_2561 message, Consumer<class_4185> onPress) {
        super(0, 0, 150, 20, message);
        this.onPress = onPress;
    }

    public static class_4185 method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new class_4185(message, onPress);
    }

    public class_4185 method_46434(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    public class_4185 method_46431() {
        return this;
    }

    public void onPress() {
        onPress.accept(this);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY) {
        // No click sound here, unlike the game's button.
        onPress();
    }

    // Enter, keypad Enter or space.
    @Override
    public boolean keyPressed(int key) {
        if (key != 257 && key != 335 && key != 32) return false;
        onPress();
        return true;
    }
}
