// Stand-in only: common base of the widget stand-ins (button, slider, text field); the project names no widget base type.
package net.minecraft;

public abstract class GuiWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;

    protected GuiWidget(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    /** Stand-in only: the point at the given fractions of the box's width and height, for the play script. */
    public double atX(double fraction) {
        return x + fraction * width;
    }

    public double atY(double fraction) {
        return y + fraction * height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A box, lighter under the mouse, with the message centred in it. */
    public void render(class_332 context, class_327 font, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFF8C8C8C : 0xFF6F6F6F);
        context.method_27534(font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    public void mouseClicked(double mouseX, double mouseY) {
    }

    /** The left button moved while held after a click on this widget. */
    public void mouseDragged(double mouseX, double mouseY) {
    }

    public boolean keyPressed(int key) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }
}
