// Stand-in for the game's slider (class_357): a value in [0, 1] set by click or drag position or arrow keys.
package net.minecraft;

public abstract class class_357 extends GuiWidget {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** Refreshes the message from the value. */
    protected abstract void method_25346();

    /** Applies the value wherever it belongs. */
    protected abstract void method_25344();

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    // The 8 px handle's centre runs from x + 4 to x + width - 4; a click or a drag puts it under the cursor.
    @Override
    public void mouseClicked(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    @Override
    public void mouseDragged(double mouseX, double mouseY) {
        mouseClicked(mouseX, mouseY);
    }

    // Left and right arrows step by one pixel of the track.
    @Override
    public boolean keyPressed(int key) {
        if (key != 262 && key != 263) return false;
        setValue(field_22753 + (key == 262 ? 1.0 : -1.0) / (width - 8));
        return true;
    }

    @Override
    public void render(class_332 context, class_327 font, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, 0xFF3A3A3A);
        int hx = x + (int) (field_22753 * (width - 8));
        context.method_25294(hx, y, hx + 8, y + height, isMouseOver(mouseX, mouseY) ? 0xFFB0B0B0 : 0xFF8C8C8C);
        context.method_27534(font, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
