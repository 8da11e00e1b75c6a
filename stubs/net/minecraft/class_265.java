// Stand-in for the game's voxel shape (class_265): a list of boxes in block-local coordinates
// (none = empty shape).
package net.minecraft;

import java.util.List;

public class class_265 {
    public static final class_265 EMPTY = new class_265();
    public static final class_265 FULL_CUBE = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    private final List<class_238> boxes;

    public class_265(class_238... boxes) {
        this.boxes = List.of(boxes);
    }

    /** Stand-in only: the boxes making up the shape. */
    public List<class_238> boxes() {
        return boxes;
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    /** Lowest coordinate along the axis (+infinity when empty). */
    public double method_1091(class_2350.class_2351 axis) {
        double min = Double.POSITIVE_INFINITY;
        for (class_238 b : boxes) {
            min = Math.min(min, switch (axis) {
                case field_11048 -> b.field_1323;
                case field_11052 -> b.field_1322;
                case field_11051 -> b.field_1321;
            });
        }
        return min;
    }

    /** Highest coordinate along the axis (-infinity when empty). */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) {
            max = Math.max(max, switch (axis) {
                case field_11048 -> b.field_1320;
                case field_11052 -> b.field_1325;
                case field_11051 -> b.field_1324;
            });
        }
        return max;
    }
}
