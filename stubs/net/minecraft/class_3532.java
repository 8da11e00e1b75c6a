// Stand-in for the game's math helpers (class_3532).
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /** Floor to int. */
    public static int method_15357(double v) {
        return (int) Math.floor(v);
    }

    /** Ceiling to int. */
    public static int method_15386(float v) {
        return (int) Math.ceil(v);
    }

    public static float method_15355(float v) {
        return (float) Math.sqrt(v);
    }

    public static int method_15340(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float method_15363(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double method_15350(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /** Linear interpolation: start + delta * (end - start). */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
