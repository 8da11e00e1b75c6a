// Stand-in for the game's window (class_1041): pixel size, GUI scale, a handle and the keys held in it.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1041 {
    private int width;
    private int height;
    private final int scale;
    private final Set<Integer> heldKeys = new HashSet<>();

    public class_1041(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /** Stand-in input: the window was resized to width x height pixels. */
    public void resize(int width, int height) {
        // The GUI scale stays as built, unlike the game, which recomputes it on resize.
        this.width = width;
        this.height = height;
    }

    /** Native handle; the stand-in has no native window. */
    public long method_4490() {
        return 1L;
    }

    /** Window width and height in pixels. */
    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    /** Framebuffer size: the same as the window here. */
    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    /** GUI-scaled size, rounded up. */
    public int method_4486() {
        return (width + scale - 1) / scale;
    }

    public int method_4502() {
        return (height + scale - 1) / scale;
    }

    public boolean isKeyDown(int code) {
        return heldKeys.contains(code);
    }

    public void setKeyDown(int code, boolean down) {
        if (down) heldKeys.add(code);
        else heldKeys.remove(code);
    }
}
