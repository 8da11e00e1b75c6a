/*
 * Picks, from a list of floor accesses, the one in the requested direction whose entry-cell centre
 * is closest to the player by squared distance. Exact ties go to the cell that compareCells orders
 * lowest, so the result does not depend on list order. A null or empty list, or no access in that
 * direction, returns null.
 */
package com.dorlezo.isocraft.occlusion;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;

/**
 * Selects the nearest access in the requested direction; ties are broken by
 * the lowest cell coordinates.
 */
public final class FloorAccessSelector {
    private FloorAccessSelector() {}

    public static FloorAccess nearest(List<FloorAccess> accesses, FloorAccessDirection direction,
                                      double playerX, double playerY, double playerZ) {
        Objects.requireNonNull(direction, "direction");
        if (accesses == null || accesses.isEmpty()) return null;
        FloorAccess nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (FloorAccess access : accesses) {
            // Null entries are skipped rather than rejected.
            if (access == null || access.direction() != direction) continue;
            long cell = access.entryCell();
            // Adding 0.5 measures from the middle of the cell rather than from its corner.
            double dx = class_2338.method_10061(cell) + 0.5 - playerX;
            double dy = class_2338.method_10071(cell) + 0.5 - playerY;
            double dz = class_2338.method_10083(cell) + 0.5 - playerZ;
            // Squared distance is enough for ordering and avoids a square root.
            double distance = dx * dx + dy * dy + dz * dz;
            // Because && binds tighter than ||, the cell comparison applies only when the
            // distances are exactly equal.
            if (nearest == null || distance < nearestDistance
                    || Double.compare(distance, nearestDistance) == 0
                    && compareCells(cell, nearest.entryCell()) < 0) {
                nearest = access;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static int compareCells(long left, long right) {
        // Compares the method_10061 value first, then method_10071, then method_10083, matching
        // the order of the dx, dy and dz terms.
        int comparison = Integer.compare(class_2338.method_10061(left), class_2338.method_10061(right));
        if (comparison != 0) return comparison;
        comparison = Integer.compare(class_2338.method_10071(left), class_2338.method_10071(right));
        return comparison != 0 ? comparison
                : Integer.compare(class_2338.method_10083(left), class_2338.method_10083(right));
    }
}
