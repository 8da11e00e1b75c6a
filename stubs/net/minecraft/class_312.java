// Stand-in for the game's mouse (class_312): cursor position and this frame's movement, buttons and the wheel.
package net.minecraft;

public class class_312 {
    private static final double DEGREES_PER_PIXEL = 0.15;

    private final class_310 client;
    private double x;
    private double y;
    private double field_1789; // cursor movement since the last frame, in window pixels
    private double field_1787;
    private int field_1780 = -1; // the button held down, -1 for none

    public class_312(class_310 client) {
        this.client = client;
        class_1041 w = client.method_22683();
        x = w.method_4480() / 2.0;
        y = w.method_4507() / 2.0;
    }

    /** Stand-in input: the cursor moved by (dx, dy) window pixels, kept inside the window. */
    public void move(double dx, double dy) {
        class_1041 w = client.method_22683();
        double nx = Math.max(0, Math.min(w.method_4480(), x + dx));
        double ny = Math.max(0, Math.min(w.method_4507(), y + dy));
        field_1789 += nx - x;
        field_1787 += ny - y;
        x = nx;
        y = ny;
        if (client.field_1755 != null && field_1780 != -1) {
            client.field_1755.mouseDragged(method_68879(w), method_68883(w), field_1780);
        }
    }

    /** Once a frame: the movement turns the player when no screen is open, and is then used up. */
    public void method_1606(double timeDelta) {
        class_746 player = client.field_1724;
        if (client.field_1755 == null && player != null) {
            // A fixed 0.15 degrees per pixel, the game's rate at default sensitivity; the
            // sensitivity option is not read.
            player.method_36456((float) (player.method_36454() + field_1789 * DEGREES_PER_PIXEL));
            // Pitch is not clamped here; the game keeps it within -90 to 90.
            player.method_36457((float) (player.method_36455() + field_1787 * DEGREES_PER_PIXEL));
        }
        clearMovement();
    }

    /** Stand-in: the frame has used this movement. */
    public void clearMovement() {
        field_1789 = 0;
        field_1787 = 0;
    }

    /** The wheel moves the hotbar selection (up is to the left); screens here take no wheel. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (client.field_1755 == null && client.field_1724 != null && vertical != 0) {
            class_746 p = client.field_1724;
            p.selectedSlot = Math.floorMod(p.selectedSlot - (int) Math.signum(vertical), 9);
        }
    }

    /** Stand-in input: a button went down or up; clicks, drags and releases go to the open screen, else to the bindings. */
    public void button(int button, boolean down) {
        field_1780 = down ? button : -1;
        if (client.field_1755 != null) {
            if (down) client.field_1755.mouseClicked(method_68879(client.method_22683()),
                    method_68883(client.method_22683()), button);
            else client.field_1755.mouseReleased(method_68879(client.method_22683()),
                    method_68883(client.method_22683()), button);
        } else {
            class_304.onKey(class_3675.class_307.field_1672.method_1447(button), down);
        }
    }

    /** Cursor position in GUI-scaled units. */
    public double method_68879(class_1041 window) {
        return x * window.method_4486() / window.method_4480();
    }

    public double method_68883(class_1041 window) {
        return y * window.method_4502() / window.method_4507();
    }
}
