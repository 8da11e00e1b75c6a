// Stand-in for the game's 3D vector (class_243): immutable, plain double math.
package net.minecraft;

/**
 * Immutable double vector whose every operation returns a new instance. The vector overloads of
 * add and subtract pass through the three-double ones, and lengths and distances take square roots
 * of the squared forms. Normalizing anything shorter than 1e-5 gives the shared zero constant.
 * Equality uses Double.compare, so 0.0 and -0.0 differ.
 */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    public final double field_1352; // x
    public final double field_1351; // y
    public final double field_1350; // z

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public class_243 method_1019(class_243 o) {
        return method_1031(o.field_1352, o.field_1351, o.field_1350);
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1020(class_243 o) {
        return method_1023(o.field_1352, o.field_1351, o.field_1350);
    }

    public class_243 method_1023(double x, double y, double z) {
        return new class_243(field_1352 - x, field_1351 - y, field_1350 - z);
    }

    public class_243 method_1021(double s) {
        return new class_243(field_1352 * s, field_1351 * s, field_1350 * s);
    }

    public double method_1026(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
                field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    public double method_1027() {
        return method_1026(this);
    }

    public double method_1033() {
        return Math.sqrt(method_1027());
    }

    /** Horizontal (x, z) length squared. */
    public double method_37268() {
        return field_1352 * field_1352 + field_1350 * field_1350;
    }

    /** Horizontal (x, z) length. */
    public double method_37267() {
        return Math.sqrt(method_37268());
    }

    /** Unit vector; a (near) zero vector stays zero. */
    public class_243 method_1029() {
        double len = method_1033();
        return len < 1.0e-5 ? field_1353 : method_1021(1.0 / len);
    }

    public double method_1028(double x, double y, double z) {
        double dx = field_1352 - x, dy = field_1351 - y, dz = field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_1025(class_243 o) {
        return method_1028(o.field_1352, o.field_1351, o.field_1350);
    }

    public double method_1022(class_243 o) {
        return Math.sqrt(method_1025(o));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(field_1352, field_1351, field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
