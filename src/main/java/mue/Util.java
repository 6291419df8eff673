/*
 * Static helpers for Robocode's heading convention (0 is north, clockwise, x = sin, y = cos), for
 * distances, for clamping values and for finding the bucket of a distance used by the hit
 * statistics. The private constructor keeps the class from being instantiated.
 */
package mue;

import robocode.util.Utils;

/**
 * Static helpers for geometry, value ranges and warnings.
 */
final class Util {

    private Util() {
    }

    /**
     * Prints a warning. Inside a robot System.out goes to the robot's console.
     */
    public static void addWarning(String warning) {
        System.out.println("WARNING: " + warning);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(squareDistance(x1, y1, x2, y2));
    }

    /**
     * Returns the squared Euclidean distance, which is enough for comparing distances without a
     * square root.
     */
    public static double squareDistance(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Returns the Robocode heading in degrees (0 is north, clockwise) from the first point to the
     * second, in 0..360. Headings turn back into points with x = sin and y = cos.
     */
    public static double direction(double x1, double y1, double x2, double y2) {
        return Math.toDegrees(directionRadians(x1, y1, x2, y2));
    }

    /**
     * Same as direction(), in radians (0..2 pi).
     */
    public static double directionRadians(double x1, double y1, double x2, double y2) {
        // Passing dx and dy to atan2 in swapped order measures the angle from north, clockwise.
        // For example, dx 1 and dy 0 give pi/2, which is east. normalAbsoluteAngle maps the
        // -pi..pi range of atan2 onto 0..2 pi, so west (-pi/2) becomes 3 pi/2.
        return Utils.normalAbsoluteAngle(Math.atan2(x2 - x1, y2 - y1));
    }

    /**
     * Returns the turn in degrees from heading from to heading to, normalised to -180..180.
     */
    public static double relativeAngle(double from, double to) {
        // For example, from 350 to 10 gives -340, which normalises to 20, a short right turn.
        return Utils.normalRelativeAngleDegrees(to - from);
    }

    public static double confine(double value, double min, double max) {
        // If min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static int confine(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the bucket index of value: i for a value below bound i (and not below bound i - 1),
     * buckets.length for a value at or beyond the last bound. Bounds {200, 400} give the buckets
     * 0-200, 200-400 and 400-oo.
     */
    public static int findSegmentationIndex(int[] buckets, int value) {
        int index = 0;
        // The bounds have to be ascending. An empty array gives 0, and a value equal to a bound
        // moves past it: with {200, 400}, 200 gives 1.
        while (index < buckets.length && value >= buckets[index]) {
            index++;
        }
        return index;
    }

    /**
     * Same as findSegmentationIndex(int[], int) for double bounds.
     */
    public static int findSegmentationIndex(double[] buckets, double value) {
        int index = 0;
        while (index < buckets.length && value >= buckets[index]) {
            index++;
        }
        return index;
    }
}
