/*
 * Learns, for each opponent separately, where that opponent tends to be when a wave passes, and
 * aims at the most often seen spot. Each wave reported to onScanWave gives a range of guess
 * factors the target covered; adapt fades the matching segment and adds a bump over that range.
 * getFireAngle reads the peak of the same kind of segment and turns it into an angle offset.
 * Segments are picked by distance, speed, acceleration state and how far the shooter-centred
 * circle through the target runs before leaving the field, forward and backward along the orbit.
 * All instances share one table per opponent name.
 */
package mue;

import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;

/**
 * Implements a gun that is adapted against surfing. This is achieved by keeping
 * a separate set of data for each enemy robot, that is filled from passing bullet
 * waves. The data is segmented by enemy velocity, -acceleration,
 * walls in enemy moving direction and distance between robots.
 */
class AntiSurfGun extends GunBase {

    /**
     * 2 * 17 + 1 = 35 bins per segment; bin i stands for guess factor (i - 17) / 17, so bin 17 is
     * factor 0.
     */
    protected static final int GUESS_BUCKETS = 17;
    /**
     * Each threshold array of n entries gives n + 1 slots in its dimension of the guess factor
     * table.
     */
    protected static final int[] DISTANCE_BUCKETS = {200, 400, 600};
    protected static final int[] VELOCITY_BUCKETS = {1, 3, 5, 7};
    protected static final double[] WALL_BUCKETS = {0.2, 0.5, 0.8, 1.2};
    protected static final double[] REVERSE_WALL_BUCKETS = {-0.35, -0.8};
    /**
     * Indices into the third table dimension, which has exactly three slots.
     */
    protected static final int CONSTANTSPEED = 0;
    protected static final int ACCELERATION = 1;
    protected static final int DECELERATION = 2;
    /**
     * Weight given to a new observation: real waves pull the segment four times harder than the
     * 1/12 used for virtual ones.
     */
    protected static final float ROLLING_FACTOR = 0.25F;
    protected static final float VIRTUAL_ROLLING_FACTOR = 1.0F / 12.0F;

    /**
     * Holds guess factor segmented index for a single opponent.
     */
    protected static final class TargetData {

        /**
         * Dimensions are distance, speed, acceleration state, forward wall reach, reverse wall
         * reach, then the guess factor bins.
         */
        private float[][][][][][] guessFactors =
                new float[DISTANCE_BUCKETS.length + 1]
                [VELOCITY_BUCKETS.length + 1]
                [3]
                [WALL_BUCKETS.length + 1]
                [REVERSE_WALL_BUCKETS.length + 1]
                [2 * GUESS_BUCKETS + 1];
        private double battleFieldWidth;
        private double battleFieldHeight;

        public TargetData(double newBattleFieldWidth, double newBattleFieldHeight) {
            battleFieldWidth = newBattleFieldWidth;
            battleFieldHeight = newBattleFieldHeight;
        }

        /**
         * A point counts as inside only if it keeps at least 18 units from every wall.
         */
        private boolean isInsideField(double x, double y) {
            if (x >= 18 && x <= battleFieldWidth - 18 && y >= 18 && y <= battleFieldHeight - 18) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Finds the correct segment for given parameters.
         */
        private float[] getSegment(double x, double y, double targetX, double targetY,
                                   double targetVelocity, int orbitDirection,
                                   int timeSinceLastAcceleration, int timeSinceLastDeceleration,
                                   double power) {
            int distance = (int) Math.round(Util.distance(x, y, targetX, targetY));
            // The sign of the velocity is dropped; direction enters only through orbitDirection.
            int velocity = Math.abs((int) Math.round(targetVelocity));
            int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);
            int velocityIndex = Util.findSegmentationIndex(VELOCITY_BUCKETS, velocity);
            int accelerationIndex = CONSTANTSPEED;
            // ACCELERATION needs the last speed-up within the last two ticks and more recent than
            // the last slow-down; DECELERATION is the mirror case. Equal times, or both two or
            // more ticks old, leave CONSTANTSPEED. Example: 1 and 5 give ACCELERATION.
            if (timeSinceLastAcceleration < 2 && timeSinceLastAcceleration < timeSinceLastDeceleration) {
                accelerationIndex = ACCELERATION;
            }
            if (timeSinceLastDeceleration < 2 && timeSinceLastAcceleration > timeSinceLastDeceleration) {
                accelerationIndex = DECELERATION;
            }
            double angle = Util.directionRadians(x, y, targetX, targetY);
            // Maximum escape angle in radians for bullet speed 20 - 3 * power; power 3 gives speed
            // 11 and asin(8 / 11), about 0.81 rad.
            double escapeAngle = Math.asin(8 / (20 - (3 * power)));
            // Flipping the sign makes the positive fractions below probe the side the target is
            // orbiting towards.
            if (orbitDirection == -1) {
                escapeAngle *= -1.0;
            }
            int wallIndex;
            // Steps through growing fractions of the escape angle on the circle of radius distance
            // around the shooter and stops at the first point outside the field. wallIndex ends
            // between 0 and 4, where 4 means all points were inside, which fits the five-slot
            // dimension.
            for (wallIndex = 0; wallIndex < WALL_BUCKETS.length; wallIndex++) {
                double wallX = x + Math.sin(angle + (escapeAngle * WALL_BUCKETS[wallIndex])) * distance;
                double wallY = y + Math.cos(angle + (escapeAngle * WALL_BUCKETS[wallIndex])) * distance;
                if (!isInsideField(wallX, wallY)) {
                    break;
                }
            }
            int reverseWallIndex;
            // Same probe against the orbit direction; the result lies between 0 and 2.
            for (reverseWallIndex = 0; reverseWallIndex < REVERSE_WALL_BUCKETS.length; reverseWallIndex++) {
                double wallX = x + Math.sin(angle + (escapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex])) * distance;
                double wallY = y + Math.cos(angle + (escapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex])) * distance;
                if (!isInsideField(wallX, wallY)) {
                    break;
                }
            }
            // Returns the stored array itself, so adapt changes the table in place.
            return guessFactors[distanceIndex][velocityIndex][accelerationIndex][wallIndex][reverseWallIndex];
        }

        /**
         * Calculates currently most likely guess factor.
         */
        public double getGuessFactor(double x, double y, double targetX, double targetY,
                                     double targetVelocity, int orbitDirection,
                                     int timeSinceLastAcceleration, int timeSinceLastDeceleration,
                                     double power) {
            float[] gfSegment = getSegment(x, y, targetX, targetY,
                    targetVelocity, orbitDirection,
                    timeSinceLastAcceleration, timeSinceLastDeceleration, power);
            // Starts at the centre bin and replaces it only on a strictly larger value. An empty
            // segment therefore yields 0, and the centre wins ties with any other bin. Example:
            // peak at bin 26 gives (26 - 17) / 17, about 0.53.
            int bestIndex = GUESS_BUCKETS;
            for (int i = 2 * GUESS_BUCKETS; i >= 0; i--) {
                if (gfSegment[i] > gfSegment[bestIndex]) {
                    bestIndex = i;
                }
            }
            return (bestIndex - GUESS_BUCKETS) / (double) GUESS_BUCKETS;
        }

        /**
         * Adapts guess factor data for given parameters.
         */
        public void adapt(double x, double y, double targetX, double targetY,
                          double targetVelocity, int orbitDirection,
                          int timeSinceLastAcceleration, int timeSinceLastDeceleration,
                          double power, double minGuessFactor, double maxGuessFactor,
                          boolean real) {
            // Maps a factor to a bin by rounding factor * 17 + 17 and clamping to 0..34; -0.2
            // gives 13.6, so bin 14.
            int minIndex = Util.confine((int) Math.round(minGuessFactor * GUESS_BUCKETS + GUESS_BUCKETS), 0, 2 * GUESS_BUCKETS);
            int maxIndex = Util.confine((int) Math.round(maxGuessFactor * GUESS_BUCKETS + GUESS_BUCKETS), 0, 2 * GUESS_BUCKETS);
            float[] gfSegment = getSegment(x, y, targetX, targetY,
                    targetVelocity, orbitDirection,
                    timeSinceLastAcceleration, timeSinceLastDeceleration, power);
            float factor = (real) ? ROLLING_FACTOR : VIRTUAL_ROLLING_FACTOR;
            // Fading every bin by (1 - factor) first keeps the segment weighted towards recent
            // waves.
            for (int i = 0; i <= 2 * GUESS_BUCKETS; i++) {
                gfSegment[i] *= (1 - factor);
            }
            if (minIndex != maxIndex) {
                // Adds a parabola over the range: full weight at the middle, and 1 - 1.5876 / 4,
                // about 0.60, at both ends. Example: bins 14..20 give smoothValue 1.5876 / 36 =
                // 0.0441 and centre 17. Bin 14 then gets factor * (1 - 0.0441 * 9) = factor *
                // 0.603.
                float smoothValue = 1.5876f / ((maxIndex - minIndex) * (maxIndex - minIndex));
                float index = (minIndex + maxIndex) / 2f;
                for (int i = maxIndex; i >= minIndex; i--) {
                    gfSegment[i] += factor * (1 - smoothValue * (i - index) * (i - index));
                }
            } else {
                // A range that rounds to one bin gets the whole weight there.
                gfSegment[minIndex] += factor;
            }
        }
    }

    /**
     * Static, so all instances share it; it maps opponent names to TargetData.
     */
    protected static Map targetDatas = null;

    /**
     * Creates a new instance of AntiSurfGun
     */
    public AntiSurfGun(AdvancedRobot newRobot) {
        super(newRobot, "AntiSurfGun");
        // Created only by the first constructor; later instances reuse the existing data.
        if (targetDatas == null) {
            targetDatas = new HashMap<String, TargetData>(10);
        }
    }

    /**
     * Returns degrees. The escape angle here allows 8 units of sideways movement per whole tick of
     * bullet flight, the same rule FireSnapshot.setRobot uses, so aimed and recorded factors share
     * one scale. Example: distance 400 and power 2 give speed 14, ceil(28.6) = 29 ticks, and
     * asin(8 * 29 / 400) of about 35.4°.
     */
    protected double getFireAngle(Position position, RobotData target, double power, long time) {
        Position targetPosition = target.guessPosition();
        double angle = Util.direction(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY());
        TargetData targetData = (TargetData) targetDatas.get(target.getName());
        if (targetData == null) {
            // No waves recorded for this opponent yet, so the gun aims straight at the guessed
            // position.
            return angle;
        }
        double guess = targetData.getGuessFactor(position.getX(), position.getY(),
                targetPosition.getX(), targetPosition.getY(),
                target.getVelocity(), target.getOrbitDirection(),
                target.getTimeSinceLastAcceleration(), target.getTimeSinceLastDeceleration(),
                power);
        double distance = Util.distance(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY());
        guess *= Math.toDegrees(Math.asin(8 * Math.ceil(distance / (20 - (3 * power))) / distance));
        // Mirrors the offset to match the sign convention of the recorded factors.
        if (target.getOrbitDirection() == -1) {
            guess *= -1.0;
        }
        return angle + guess;
    }

    public void onScanWave(String target, FireSnapshot fireSnapshot,
                           double targetX, double targetY, boolean real) {
        double angle = Util.direction(fireSnapshot.getOriginX(), fireSnapshot.getOriginY(), targetX, targetY);
        // Half the angle taken up by 20 units at the wave's distance; at 400 that is atan(0.05),
        // about 2.9°, so the whole area the target might cover is credited.
        double margin = Math.toDegrees(Math.atan(20.0 / fireSnapshot.getDistance()));
        double minGuessFactor = fireSnapshot.getGuessFactor(angle - margin);
        double maxGuessFactor = fireSnapshot.getGuessFactor(angle + margin);
        // A negative escape angle for an orbit direction of -1 reverses the order of the two
        // factors, so they are swapped to keep min below max.
        if (maxGuessFactor < minGuessFactor) {
            double temp = minGuessFactor;
            minGuessFactor = maxGuessFactor;
            maxGuessFactor = temp;
        }
        TargetData data = (TargetData) targetDatas.get(target);
        if (data == null) {
            data = new TargetData(getBattleFieldWidth(), getBattleFieldHeight());
            targetDatas.put(target, data);
        }
        // Uses the state stored at firing time, so the update lands in the segment that was
        // current when the wave was fired.
        data.adapt(fireSnapshot.getOriginX(), fireSnapshot.getOriginY(),
                fireSnapshot.getTargetX(), fireSnapshot.getTargetY(),
                fireSnapshot.getVelocity(), fireSnapshot.getOrbitDirection(),
                fireSnapshot.getTimeSinceLastAcceleration(), fireSnapshot.getTimeSinceLastDeceleration(),
                fireSnapshot.getPower(), minGuessFactor, maxGuessFactor, real);
    }
}
