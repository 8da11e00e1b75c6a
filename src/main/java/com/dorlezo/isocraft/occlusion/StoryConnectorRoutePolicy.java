/*
 * Classifies a route of steps between two landings as a usable connector across a deck height or
 * as rejected, with a reason. assess applies checks in a fixed order, and the first failure sets
 * the reason: non-empty, at most 32 steps, landing endpoints, endpoints strictly straddling the
 * deck, no null or non-adjacent steps, enough authored cells on both sides, structural connectors
 * on both sides, and a structural cell near the aperture. authoredCells counts distinct
 * coordinates of authored steps. verticalSpan is the endpoint height difference, clamped to the
 * int maximum.
 */
package com.dorlezo.isocraft.occlusion;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Evaluates a bounded reachable path between two standing landings.
 *
 * <p>The scanner owns graph search; this policy decides whether the observed
 * route is an authored structure that may open two bounded occlusion bands.
 * An aperture is the only continuity proof; an authored landing pair without
 * one is therefore rejected.</p>
 */
public final class StoryConnectorRoutePolicy {
    public enum StepKind {
        LANDING(false, false),
        STAIR(true, true),
        LADDER(true, true),
        SCAFFOLDING(true, true),
        // Counts as an authored cell but not as a structural connector.
        WALKABLE_STEP(true, false),
        HATCH(true, true);

        private final boolean authoredConnector;
        private final boolean structuralConnector;

        StepKind(boolean authoredConnector, boolean structuralConnector) {
            this.authoredConnector = authoredConnector;
            this.structuralConnector = structuralConnector;
        }

        public boolean authoredConnector() {
            return authoredConnector;
        }

        public boolean structuralConnector() {
            return structuralConnector;
        }
    }

    public record RouteStep(int x, int y, int z, StepKind kind) {
        public RouteStep {
            Objects.requireNonNull(kind, "kind");
        }
    }

    private record RouteCell(int x, int y, int z) {}

    public enum Reason {
        ACTIVE_TRAVERSABLE_ROUTE,
        NO_ROUTE,
        ROUTE_TOO_LONG,
        MISSING_ENDPOINT_LANDINGS,
        DOES_NOT_CROSS_DECK,
        DISCONTIGUOUS_ROUTE,
        INSUFFICIENT_AUTHORED_CELLS,
        INSUFFICIENT_STRUCTURAL_CONNECTORS,
        MISSES_APERTURE
    }

    public record Assessment(
            boolean traversable,
            Reason reason,
            int authoredCells,
            int verticalSpan) {
        public static final Assessment NONE =
                new Assessment(false, Reason.NO_ROUTE, 0, 0);

        /**
         * traversable must be true exactly when the reason is ACTIVE_TRAVERSABLE_ROUTE, so either
         * field alone identifies success.
         */
        public Assessment {
            Objects.requireNonNull(reason, "reason");
            if (authoredCells < 0 || verticalSpan < 0) {
                throw new IllegalArgumentException("Route metrics cannot be negative");
            }
            if (traversable != (reason == Reason.ACTIVE_TRAVERSABLE_ROUTE)) {
                throw new IllegalArgumentException("Traversable state must agree with its reason");
            }
        }
    }

    public static final int MIN_AUTHORED_ROUTE_CELLS = 2;
    public static final int MAX_ROUTE_CELLS = 32;
    /**
     * A structural step counts as touching the aperture when it is within one block of the
     * aperture column on both x and z and within one block of deckY.
     */
    public static final int MAX_APERTURE_DISTANCE = 1;

    private StoryConnectorRoutePolicy() {}

    /**
     * The route must have landings on both sides of the measured deck. Interior
     * movement may then cross the opening on ladder, scaffold, hatch, or
     * stair/step cells, and the route must be contiguous.
     */
    public static Assessment assess(List<RouteStep> route, int deckY,
                                    int apertureX, int apertureZ) {
        if (route == null || route.isEmpty()) {
            return Assessment.NONE;
        }
        if (route.size() > MAX_ROUTE_CELLS) {
            // Oversized routes are rejected before any scanning, but rejected still counts their
            // authored cells for the report.
            return rejected(Reason.ROUTE_TOO_LONG, route, 0);
        }

        RouteStep first = route.getFirst();
        RouteStep last = route.getLast();
        if (first == null || last == null
                || first.kind() != StepKind.LANDING
                || last.kind() != StepKind.LANDING) {
            return rejected(Reason.MISSING_ENDPOINT_LANDINGS, route,
                            endpointSpan(first, last));
        }
        // The heights are widened to long so that the span between extreme ints, such as
        // Integer.MIN_VALUE and Integer.MAX_VALUE, is computed without overflow and then clamped.
        long lowEndpointY = Math.min((long) first.y(), (long) last.y());
        long highEndpointY = Math.max((long) first.y(), (long) last.y());
        int verticalSpan = saturatedSpan(lowEndpointY, highEndpointY);
        // Both endpoints must lie strictly on opposite sides of the deck: with deckY 64, endpoints
        // 63 and 65 pass, but 64 and 70 fail.
        if (lowEndpointY >= deckY || highEndpointY <= deckY) {
            return rejected(Reason.DOES_NOT_CROSS_DECK, route, verticalSpan);
        }

        // A set is used so that a route revisiting the same authored cell counts it only once
        // toward MIN_AUTHORED_ROUTE_CELLS.
        Set<RouteCell> authoredRouteCells = new HashSet<>();
        boolean authoredAtOrBelow = false;
        boolean authoredAtOrAbove = false;
        boolean structuralBelow = false;
        boolean structuralAtOrAbove = false;
        boolean touchesAperture = false;
        RouteStep previous = null;
        for (RouteStep step : route) {
            if (step == null) {
                return new Assessment(
                        false,
                        Reason.DISCONTIGUOUS_ROUTE,
                        authoredRouteCells.size(),
                        verticalSpan);
            }
            if (previous != null && !adjacent(previous, step)) {
                return new Assessment(
                        false,
                        Reason.DISCONTIGUOUS_ROUTE,
                        authoredRouteCells.size(),
                        verticalSpan);
            }
            if (step.kind().authoredConnector()) {
                authoredRouteCells.add(new RouteCell(step.x(), step.y(), step.z()));
                // The deck level itself counts as both below and above for authored cells, so a
                // single authored cell at deckY satisfies both flags, though two distinct cells
                // are still required.
                authoredAtOrBelow |= step.y() <= deckY;
                authoredAtOrAbove |= step.y() >= deckY;
            }
            if (step.kind().structuralConnector()) {
                // Structural cells must be strictly below the deck on one side: with deckY 64, a
                // lone ladder at 64 sets only structuralAtOrAbove and fails with
                // INSUFFICIENT_STRUCTURAL_CONNECTORS.
                structuralBelow |= step.y() < deckY;
                structuralAtOrAbove |= step.y() >= deckY;
            }
            if (step.kind().structuralConnector()
                    && nearAperture(step, deckY, apertureX, apertureZ)) {
                touchesAperture = true;
            }
            previous = step;
        }

        int authoredCells = authoredRouteCells.size();
        if (authoredCells < MIN_AUTHORED_ROUTE_CELLS
                || !authoredAtOrBelow
                || !authoredAtOrAbove) {
            return new Assessment(false, Reason.INSUFFICIENT_AUTHORED_CELLS,
                                  authoredCells, verticalSpan);
        }
        if (!structuralBelow || !structuralAtOrAbove) {
            return new Assessment(false, Reason.INSUFFICIENT_STRUCTURAL_CONNECTORS,
                                  authoredCells, verticalSpan);
        }
        if (!touchesAperture) {
            return new Assessment(false, Reason.MISSES_APERTURE,
                                  authoredCells, verticalSpan);
        }
        return new Assessment(true, Reason.ACTIVE_TRAVERSABLE_ROUTE,
                              authoredCells, verticalSpan);
    }

    /**
     * Null steps are skipped here because contiguity has not been checked when this runs.
     */
    private static Assessment rejected(Reason reason,
                                       List<RouteStep> route,
                                       int verticalSpan) {
        Set<RouteCell> authoredRouteCells = new HashSet<>();
        if (route != null) {
            for (RouteStep step : route) {
                if (step != null && step.kind().authoredConnector()) {
                    authoredRouteCells.add(new RouteCell(step.x(), step.y(), step.z()));
                }
            }
        }
        return new Assessment(false, reason, authoredRouteCells.size(), verticalSpan);
    }

    private static int endpointSpan(RouteStep first, RouteStep last) {
        if (first == null || last == null) {
            return 0;
        }
        return saturatedSpan(
                Math.min((long) first.y(), (long) last.y()),
                Math.max((long) first.y(), (long) last.y()));
    }

    private static int saturatedSpan(long low, long high) {
        long span = high - low;
        return span >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) span;
    }

    /**
     * A move may change y by one and at most one horizontal axis by one, so a stair move of one
     * block across and one up is allowed. A diagonal across both x and z is not, and a repeated
     * identical cell is rejected by the positive-sum check.
     */
    private static boolean adjacent(RouteStep a, RouteStep b) {
        long dx = Math.abs((long) a.x() - b.x());
        long dy = Math.abs((long) a.y() - b.y());
        long dz = Math.abs((long) a.z() - b.z());
        return dy <= 1L
                && dx + dz <= 1L
                && dx + dy + dz > 0L;
    }

    private static boolean nearAperture(RouteStep step, int deckY, int apertureX, int apertureZ) {
        long dx = Math.abs((long) step.x() - apertureX);
        long dy = Math.abs((long) step.y() - deckY);
        long dz = Math.abs((long) step.z() - apertureZ);
        return Math.max(dx, dz) <= MAX_APERTURE_DISTANCE
                && dy <= MAX_APERTURE_DISTANCE;
    }
}
