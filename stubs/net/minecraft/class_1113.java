// Stand-in for the game's sound instance (class_1113): a sound at a position, with category and volume.
package net.minecraft;

public class class_1113 {
    private final String id;
    private final class_3419 category;
    private final double x, y, z;
    private final float volume;
    private final boolean relative;

    public class_1113(String id, class_3419 category, double x, double y, double z, float volume, boolean relative) {
        this.id = id;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.relative = relative;
    }

    @Override
    public String toString() {
        return id + " " + category + " at (" + x + ", " + y + ", " + z + ")";
    }

    public class_3419 method_4774() {
        return category;
    }

    public double method_4784() {
        return x;
    }

    public double method_4779() {
        return y;
    }

    public double method_4778() {
        return z;
    }

    public float method_4781() {
        return volume;
    }

    /** Positioned relative to the listener (e.g. interface sounds). */
    public boolean method_4787() {
        return relative;
    }
}
