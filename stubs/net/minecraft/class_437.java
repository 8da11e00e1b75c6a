// Stand-in for the game's screen (class_437): title, size, drawable child widgets, focus, key and mouse routing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<GuiWidget> children = new ArrayList<>();
    private GuiWidget focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Stand-in only: the child widgets in the order added. */
    public List<GuiWidget> children() {
        return children;
    }

    /** Opened (or resized) by the client: takes its size and builds the widgets. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** Drops every widget and builds them again. */
    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends GuiWidget> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public GuiWidget method_25399() {
        return focused;
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** The frame's draw, as the client calls it. */
    public void method_47413(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        method_25394(context, mouseX, mouseY, deltaTicks);
    }

    /** In a world the dimming gradient, then the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (field_22787 != null && field_22787.field_1687 != null) method_52752(context);
        for (GuiWidget w : children) w.render(context, field_22793, mouseX, mouseY);
    }

    protected void method_52752(class_332 context) {
        // One flat colour here; the game's fill is a gradient down to 0xD0101010.
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** Escape closes; other keys go to the focused widget. */
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (key == 256) {
            method_25419();
            return true;
        }
        // Tab and the arrows do not move focus here, as they do in the game.
        return focused != null && focused.keyPressed(key);
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    /** A click focuses the widget under the cursor and clicks it; holding the button then drags it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiWidget w : children) {
            if (button == 0 && w.isMouseOver(mouseX, mouseY)) {
                focused = w;
                dragging = true;
                w.mouseClicked(mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (button != 0 || !dragging || focused == null) return false;
        focused.mouseDragged(mouseX, mouseY);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        return false;
    }
}
