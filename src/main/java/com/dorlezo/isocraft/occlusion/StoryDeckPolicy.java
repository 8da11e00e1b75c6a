/*
 * Decides from summary counts and a bounding box whether one structural-cell component counts as a
 * horizontal deck. geometry() checks the inputs for consistency and widens the footprint, spans
 * and area to long, or returns null. broadGeometryQualifies applies the stricter broad thresholds.
 * assess tries the broad path first, then the connector-backed thresholds in a fixed order, and
 * returns the first failing reason. The route's traversability is checked only after the geometry
 * passes. The qualifies overloads test only broad geometry, and couldQualifyWithConnector runs
 * assess with a traversable route, so only geometry decides.
 */
package com.dorlezo.isocraft.occlusion;

/** Conservative horizontal-deck gate. */
public final class StoryDeckPolicy {
    /**
     * A traversable route, so couldQualifyWithConnector is decided by geometry alone.
     */
    private static final StoryConnectorRoutePolicy.Assessment PROVISIONAL_CONNECTOR =
            new StoryConnectorRoutePolicy.Assessment(true, StoryConnectorRoutePolicy.Reason.ACTIVE_TRAVERSABLE_ROUTE, 2, 2);

    public enum Confidence { NONE, BROAD_DECK, CONNECTOR_BACKED_DECK }

    public enum Reason {
        ACTIVE_BROAD_DECK, ACTIVE_CONNECTOR_BACKED_DECK, INVALID_GEOMETRY,
        MISSING_APERTURE, APERTURE_TOO_LARGE, TOO_FEW_SOLID_CELLS, TOO_SMALL_FOOTPRINT,
        TOO_NARROW, TOO_SPARSE, TOO_FRAGMENTED, INSUFFICIENT_SOLID_COVERAGE,
        CONNECTOR_NOT_TRAVERSABLE
    }

    /** Validated deck-admission result for one structural-cell component. */
    public record Assessment(
            boolean active,
            Confidence confidence,
            Reason reason,
            StoryConnectorRoutePolicy.Reason connectorReason) {
        /**
         * Enforces that active, an ACTIVE_* reason and a confidence other than NONE all occur
         * together. For example, (true, NONE, ACTIVE_BROAD_DECK, ...) throws.
         */
        public Assessment {
            if (confidence == null || reason == null || connectorReason == null) {
                throw new NullPointerException("Floor assessment fields cannot be null");
            }
            boolean activeReason = reason == Reason.ACTIVE_BROAD_DECK
                    || reason == Reason.ACTIVE_CONNECTOR_BACKED_DECK;
            if (active != activeReason || active != (confidence != Confidence.NONE)) {
                throw new IllegalArgumentException("Assessment activation fields disagree");
            }
        }
    }

    /**
     * Broad-deck thresholds; every coverage ratio passes when it is at least its minimum. Example:
     * 18 solid plus 7 aperture gives a footprint of 25, and 18/25 = 0.72 meets 0.70.
     */
    public static final int MIN_SOLID_CELLS = 18;
    public static final int MIN_FOOTPRINT_CELLS = 25;
    public static final double MIN_SOLID_COVERAGE = 0.70;
    public static final double MIN_FOOTPRINT_DENSITY = 0.75;
    public static final double MIN_CONNECTED_SOLID_COVERAGE = 0.75;
    public static final int MAX_APERTURE_CELLS = 8;
    public static final int MIN_SPAN = 5;

    /**
     * Connector-backed decks accept smaller, sparser geometry than broad decks,
     * but only with a traversable connector route and at most four aperture cells.
     */
    public static final int MIN_CONNECTOR_BACKED_SOLID_CELLS = 10;
    public static final int MIN_CONNECTOR_BACKED_FOOTPRINT_CELLS = 12;
    public static final double MIN_CONNECTOR_BACKED_SOLID_COVERAGE = 0.70;
    public static final double MIN_CONNECTOR_BACKED_FOOTPRINT_DENSITY = 0.45;
    public static final double MIN_CONNECTOR_BACKED_CONNECTED_SOLID_COVERAGE = 0.85;
    public static final int MAX_CONNECTOR_BACKED_APERTURE_CELLS = 4;
    public static final int MIN_CONNECTOR_BACKED_SPAN = 3;
    /**
     * Both spans must be at least 3 and one must be at least 4. A 3x3 box is TOO_NARROW, while a
     * 3x4 box passes this check.
     */
    public static final int MIN_CONNECTOR_BACKED_LONG_SPAN = 4;

    private StoryDeckPolicy() {}

    public static boolean qualifies(int solidCells, int apertureCells, int minX, int maxX, int minZ, int maxZ) {
        // Treating every solid cell as connected makes connected coverage exactly 1.0.
        return qualifies(solidCells, apertureCells, solidCells, minX, maxX, minZ, maxZ);
    }

    public static boolean qualifies(int solidCells, int apertureCells, int largestConnectedSolidCells,
            int minX, int maxX, int minZ, int maxZ) {
        Geometry geometry = geometry(solidCells, apertureCells, largestConnectedSolidCells, minX, maxX, minZ, maxZ);
        return geometry != null && broadGeometryQualifies(geometry);
    }

    /**
     * Validates one already-partitioned component. Inconsistent or overflowing
     * geometry is rejected instead of being allowed to wrap into an apparently
     * valid footprint.
     */
    public static Assessment assess(
            int solidCells,
            int apertureCells,
            int largestConnectedSolidCells,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            StoryConnectorRoutePolicy.Assessment connector) {
        // A null connector is treated as NONE. The route's reason is copied into every result,
        // active or not.
        StoryConnectorRoutePolicy.Assessment route = connector == null
                ? StoryConnectorRoutePolicy.Assessment.NONE : connector;
        Geometry geometry = geometry(solidCells, apertureCells, largestConnectedSolidCells, minX, maxX, minZ, maxZ);
        if (geometry == null) return inactive(Reason.INVALID_GEOMETRY, route);
        // This is checked before the broad test, so a component with no aperture reports
        // MISSING_APERTURE rather than a threshold reason.
        if (apertureCells < 1) return inactive(Reason.MISSING_APERTURE, route);
        // Broad geometry skips the connector-backed checks but still needs a traversable route.
        // Without one it ends as CONNECTOR_NOT_TRAVERSABLE, not as a fallback attempt.
        if (broadGeometryQualifies(geometry)) {
            if (!route.traversable()) return inactive(Reason.CONNECTOR_NOT_TRAVERSABLE, route);
            return active(Confidence.BROAD_DECK, Reason.ACTIVE_BROAD_DECK, route);
        }

        // The order of these checks picks the reported reason. For example, 9 solid cells with 6
        // apertures reports TOO_FEW_SOLID_CELLS, not APERTURE_TOO_LARGE.
        if (solidCells < MIN_CONNECTOR_BACKED_SOLID_CELLS)
            return inactive(Reason.TOO_FEW_SOLID_CELLS, route);
        if (apertureCells > MAX_CONNECTOR_BACKED_APERTURE_CELLS)
            return inactive(Reason.APERTURE_TOO_LARGE, route);
        if (geometry.footprint() < MIN_CONNECTOR_BACKED_FOOTPRINT_CELLS)
            return inactive(Reason.TOO_SMALL_FOOTPRINT, route);
        if (geometry.spanX() < MIN_CONNECTOR_BACKED_SPAN
                || geometry.spanZ() < MIN_CONNECTOR_BACKED_SPAN
                || Math.max(geometry.spanX(), geometry.spanZ()) < MIN_CONNECTOR_BACKED_LONG_SPAN)
            return inactive(Reason.TOO_NARROW, route);
        // geometry() guarantees a bounding area of at least 1. Example: a 3x4 box has area 12, and
        // a footprint of 6 gives 0.5, which meets 0.45.
        if ((double) geometry.footprint() / geometry.boundingArea()
                < MIN_CONNECTOR_BACKED_FOOTPRINT_DENSITY)
            return inactive(Reason.TOO_SPARSE, route);
        // The denominator is nonzero because geometry() requires 1 <= largestConnectedSolidCells
        // <= solidCells.
        if ((double) largestConnectedSolidCells / solidCells
                < MIN_CONNECTOR_BACKED_CONNECTED_SOLID_COVERAGE)
            return inactive(Reason.TOO_FRAGMENTED, route);
        // The footprint includes the apertures, so 10 solid cells with 4 apertures gives 10/14,
        // about 0.71, which passes 0.70.
        if ((double) solidCells / geometry.footprint()
                < MIN_CONNECTOR_BACKED_SOLID_COVERAGE)
            return inactive(Reason.INSUFFICIENT_SOLID_COVERAGE, route);
        // The route is checked last, so any geometry failure takes priority over a non-traversable
        // route.
        if (!route.traversable()) return inactive(Reason.CONNECTOR_NOT_TRAVERSABLE, route);
        return active(Confidence.CONNECTOR_BACKED_DECK,
                Reason.ACTIVE_CONNECTOR_BACKED_DECK, route);
    }

    /** Geometry-only test using the minimum viable route signal. */
    public static boolean couldQualifyWithConnector(int solidCells, int apertureCells,
            int largestConnectedSolidCells, int minX, int maxX, int minZ, int maxZ) {
        return assess(solidCells, apertureCells, largestConnectedSolidCells,
                minX, maxX, minZ, maxZ, PROVISIONAL_CONNECTOR).active();
    }

    private static boolean broadGeometryQualifies(Geometry geometry) {
        // A footprint of at least 25 plus both spans of at least 5 means the bounding area is at
        // least 25, and the density check needs footprint/area >= 0.75.
        return geometry.solidCells() >= MIN_SOLID_CELLS
                && geometry.apertureCells() >= 1
                && geometry.apertureCells() <= MAX_APERTURE_CELLS
                && geometry.footprint() >= MIN_FOOTPRINT_CELLS
                && geometry.spanX() >= MIN_SPAN && geometry.spanZ() >= MIN_SPAN
                && (double) geometry.footprint() / geometry.boundingArea()
                        >= MIN_FOOTPRINT_DENSITY
                && (double) geometry.largestConnectedSolidCells() / geometry.solidCells()
                        >= MIN_CONNECTED_SOLID_COVERAGE
                // The footprint includes aperture cells, so apertures lower solid coverage.
                && (double) geometry.solidCells() / geometry.footprint()
                        >= MIN_SOLID_COVERAGE;
    }

    private static Geometry geometry(int solidCells, int apertureCells,
            int largestConnectedSolidCells, int minX, int maxX, int minZ, int maxZ) {
        // largestConnectedSolidCells >= 1 together with <= solidCells implies at least one solid
        // cell, which keeps both ratio denominators nonzero. Inverted bounds are rejected here.
        if (solidCells < 0 || apertureCells < 0
                || largestConnectedSolidCells < 1
                || largestConnectedSolidCells > solidCells
                || minX > maxX || minZ > maxZ) return null;
        // Widening before the arithmetic avoids int wrap. minX = Integer.MIN_VALUE and maxX =
        // Integer.MAX_VALUE give spanX = 2^32, which would wrap to 0 as an int.
        long footprint = (long) solidCells + apertureCells;
        long spanX = (long) maxX - minX + 1L;
        long spanZ = (long) maxZ - minZ + 1L;
        long boundingArea;
        try {
            // Each span can reach 2^32, so their product can exceed the long range. The overflow
            // becomes null, which assess reports as INVALID_GEOMETRY.
            boundingArea = Math.multiplyExact(spanX, spanZ);
        } catch (ArithmeticException invalidBounds) {
            return null;
        }
        return new Geometry(solidCells, apertureCells, largestConnectedSolidCells,
                footprint, spanX, spanZ, boundingArea);
    }

    private record Geometry(
            int solidCells,
            int apertureCells,
            int largestConnectedSolidCells,
            long footprint,
            long spanX,
            long spanZ,
            long boundingArea) {}

    private static Assessment active(Confidence confidence, Reason reason,
            StoryConnectorRoutePolicy.Assessment route) {
        // Both factories build through the Assessment constructor, so their argument pairs must
        // satisfy its activation invariant.
        return new Assessment(true, confidence, reason, route.reason());
    }

    private static Assessment inactive(Reason reason,
            StoryConnectorRoutePolicy.Assessment route) {
        return new Assessment(false, Confidence.NONE, reason, route.reason());
    }
}
