/*
 * Aims by guess factor: each bin of a segment is one guess factor between -1 and +1 across the
 * target's maximum escape angle, and the gun turns toward the bin with the most weight. onScanWave
 * gets the angular range a passing wave covered on the target and calls TargetData.adapt, which
 * decays and then bumps two stores for that situation: a finely and a coarsely bucketed one.
 * getFireAngle buckets the current situation the same way, asks getGuessFactor for the bin best
 * rated by the two stores together, and turns the chosen factor back into degrees. Statistics live
 * in a static map keyed by target name.
 */
package mue;

import java.util.HashMap;
import java.util.Map;

import robocode.AdvancedRobot;

class GuessFactorGun extends GunBase {

  /**
   * Bins per side: each segment array has 2 * 23 + 1 = 47 entries, so index 23 is guess factor 0
   * and indices 0 and 46 are -1 and +1.
   */
  protected static final int GUESS_BUCKETS = 23;
  /**
   * Every bucket array with n bounds gives n + 1 segments, which is why each dimension of the
   * stores below is sized length + 1.
   */
  protected static final int[] DISTANCE_BUCKETS = {180,360,540,720};
  protected static final int[] FAST_DISTANCE_BUCKETS = {250,600};
  protected static final int[] VELOCITY_BUCKETS = {1,3,5,7};
  protected static final int[] FAST_VELOCITY_BUCKETS = {2,5};
  protected static final double[] VELCHANGED_BUCKETS = {0.0001,0.1,0.3,0.6,1.0};
  protected static final double[] FAST_VELCHANGED_BUCKETS = {0.1,0.4,0.8};
  protected static final double[] WALL_BUCKETS = {0.2,0.5,0.8,1.2};
  protected static final double[] FAST_WALL_BUCKETS = {0.4,0.9};
  /**
   * Negative fractions test the far side of the escape angle, opposite the orbit direction.
   */
  protected static final double[] REVERSE_WALL_BUCKETS = {-0.35,-0.8};
  protected static final int CONSTANTSPEED = 0;
  protected static final int ACCELERATION = 1;
  protected static final int DECELERATION = 2;
  /**
   * Per-hit decay and add weights: a real wave moves the fine store by 0.6% and a virtual wave by
   * 0.2%; the coarse store moves by 0.8% and 0.8/3 %.
   */
  protected static final float ROLLING_FACTOR = 0.006F;
  protected static final float FAST_ROLLING_FACTOR = 0.008F;
  protected static final float VIRTUAL_ROLLING_FACTOR = 0.002F;
  protected static final float FAST_VIRTUAL_ROLLING_FACTOR = FAST_ROLLING_FACTOR / 3;

  /**
   * Per-target store of guess factor weights, with the battlefield size needed for the wall tests.
   */
  protected static final class TargetData {

    /**
     * Dimensions in order: distance, lateral speed, acceleration state, forward wall room, reverse
     * wall room, time since speed change, then the 47 guess factor bins.
     */
    private float[][][][][][][] guessFactors
        = new float[DISTANCE_BUCKETS.length + 1][VELOCITY_BUCKETS.length + 1][3][WALL_BUCKETS.length + 1][REVERSE_WALL_BUCKETS.length + 1][VELCHANGED_BUCKETS.length + 1][2 * GUESS_BUCKETS + 1];
    /**
     * Coarser store without reverse wall room; it fills faster because it has far fewer segments
     * than the fine store.
     */
    private float[][][][][][] fastGuessFactors
        = new float[FAST_DISTANCE_BUCKETS.length + 1][FAST_VELOCITY_BUCKETS.length + 1][3][FAST_WALL_BUCKETS.length + 1][FAST_VELCHANGED_BUCKETS.length + 1][2 * GUESS_BUCKETS + 1];
    private double battleFieldWidth;
    private double battleFieldHeight;

    public TargetData(double newBattleFieldWidth, double newBattleFieldHeight) {
      battleFieldWidth = newBattleFieldWidth;
      battleFieldHeight = newBattleFieldHeight;
    }

    /**
     * A point counts as inside only with a margin of 18 units from every wall.
     */
    private boolean isInsideField(double x, double y) {
      if (x < 18.0 || x > battleFieldWidth - 18.0 || y < 18.0 || y > battleFieldHeight - 18.0) { return false; }
      return true;
    }

    private float[] getSegment(double x, double y, double targetX, double targetY, double targetVelocity, int orbitDirection,
                               int timeSinceLastAcceleration, int timeSinceLastDeceleration, double power)
    // prepare rolling feature statistic
    {
      int distance = (int)Math.round(Util.distance(x, y, targetX, targetY));
      int velocity = Math.abs((int)Math.round(targetVelocity));
      int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS, distance);
      int velocityIndex = Util.findSegmentationIndex(VELOCITY_BUCKETS, velocity);

      // Whichever of acceleration or deceleration happened more recently sets the state; equal
      // times leave it at constant speed.
      int accelerationIndex = CONSTANTSPEED;
      if (timeSinceLastAcceleration < timeSinceLastDeceleration) { accelerationIndex = ACCELERATION; }
      if (timeSinceLastAcceleration > timeSinceLastDeceleration) { accelerationIndex = DECELERATION; }

      double angle = Util.directionRadians(x, y, targetX, targetY);
      // Maximum escape angle for a target at speed 8 against a bullet of speed 20 - 3 * power;
      // with power 2 that is asin(8 / 14), about 0.61 rad. It is negated for orbit direction -1 so
      // the wall tests probe the side the target moves toward.
      double escapeAngle = Math.asin(8.0 / (20.0 - 3.0 * power));
      if (orbitDirection == -1) { escapeAngle *= -1.0; }
      // Walks the bucket fractions in order and stops at the first projected point, at the current
      // distance, that leaves the field; the index therefore runs from 0 (not even 20% of the
      // escape angle fits) to 4 (120% fits).
      int wallIndex = 0;
      for (; wallIndex < WALL_BUCKETS.length; wallIndex++) {
        double wallX = x + Math.sin(angle + escapeAngle * WALL_BUCKETS[wallIndex]) * distance;
        double wallY = y + Math.cos(angle + escapeAngle * WALL_BUCKETS[wallIndex]) * distance;
        if (!isInsideField(wallX, wallY)) { break; }
      }
      int reverseWallIndex = 0;
      for (; reverseWallIndex < REVERSE_WALL_BUCKETS.length; reverseWallIndex++) {
        double wallX = x + Math.sin(angle + escapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex]) * distance;
        double wallY = y + Math.cos(angle + escapeAngle * REVERSE_WALL_BUCKETS[reverseWallIndex]) * distance;
        if (!isInsideField(wallX, wallY)) { break; }
      }

      int timeSinceVelChange = Math.min(timeSinceLastAcceleration, timeSinceLastDeceleration);
      // Time since the last speed change measured in bullet flight times: with 10 ticks, power 2
      // (speed 14) and distance 400 the value is 140 / 400 = 0.35.
      int velChangeIndex = Util.findSegmentationIndex(VELCHANGED_BUCKETS, (timeSinceVelChange * (20.0 - 3.0 * power) / distance));

      // Returns the live bin array, not a copy, so adapt writes straight into the store.
      return guessFactors[distanceIndex][velocityIndex][accelerationIndex][wallIndex][reverseWallIndex][velChangeIndex];
    }

    private float[] getFastSegment(double x, double y, double targetX, double targetY, double targetVelocity, int orbitDirection,
                                   int timeSinceLastAcceleration, int timeSinceLastDeceleration, double power)
    // prepare fast rolling feature statistic
    {
      int distance = (int)Math.round(Util.distance(x, y, targetX, targetY));
      int velocity = Math.abs((int)Math.round(targetVelocity));
      int distanceIndex = Util.findSegmentationIndex(FAST_DISTANCE_BUCKETS, distance);
      int velocityIndex = Util.findSegmentationIndex(FAST_VELOCITY_BUCKETS, velocity);

      int accelerationIndex = CONSTANTSPEED;
      if (timeSinceLastAcceleration < timeSinceLastDeceleration) { accelerationIndex = ACCELERATION; }
      if (timeSinceLastAcceleration > timeSinceLastDeceleration) { accelerationIndex = DECELERATION; }

      double angle = Util.directionRadians(x, y, targetX, targetY);
      double escapeAngle = Math.asin(8.0 / (20.0 - 3.0 * power));
      if (orbitDirection == -1) { escapeAngle *= -1.0; }
      int wallIndex = 0;
      for (; wallIndex < FAST_WALL_BUCKETS.length; wallIndex++) {
        double wallX = x + Math.sin(angle + escapeAngle * FAST_WALL_BUCKETS[wallIndex]) * distance;
        double wallY = y + Math.cos(angle + escapeAngle * FAST_WALL_BUCKETS[wallIndex]) * distance;
        if (!isInsideField(wallX, wallY)) { break; }
      }

      int timeSinceVelChange = Math.min(timeSinceLastAcceleration, timeSinceLastDeceleration);
      int velChangeIndex = Util.findSegmentationIndex(FAST_VELCHANGED_BUCKETS, (timeSinceVelChange * (20.0 - 3.0 * power) / distance));

      return fastGuessFactors[distanceIndex][velocityIndex][accelerationIndex][wallIndex][velChangeIndex];
    }

    public double getGuessFactor(double x, double y, double targetX, double targetY, double targetVelocity, int orbitDirection,
                                 int timeSinceLastAcceleration, int timeSinceLastDeceleration, double power)
    // make a guess for the target's GuessFactor
    {
      float[] gfSegment = getSegment(x, y, targetX, targetY, targetVelocity, orbitDirection, timeSinceLastAcceleration, timeSinceLastDeceleration, power);
      float[] fastGFSegment = getFastSegment(x, y, targetX, targetY, targetVelocity, orbitDirection, timeSinceLastAcceleration, timeSinceLastDeceleration, power);

      // Starting at 0.001 keeps the later division finite when a segment is still all zero.
      float factor = 0.001F;
      float fastFactor = 0.001F;
      for (int i = 2 * GUESS_BUCKETS; i >= 0; i--) {
        if (gfSegment[i] > factor) { factor = gfSegment[i]; }
        if (fastGFSegment[i] > fastFactor) { fastFactor = fastGFSegment[i]; }
      }
      // Scales each segment so its highest bin becomes 0.5, letting the fine and coarse stores
      // count equally whatever their absolute weights.
      factor = 0.5F / factor;
      fastFactor = 0.5F / fastFactor;

      // If both segments are empty no value beats 0, and the default middle bin returns guess
      // factor 0, i.e. aim straight at the target. Because the loop runs downward with a strict
      // comparison, ties go to the highest index.
      int bestIndex = GUESS_BUCKETS;
      float bestValue = 0.0F;
      for (int i = 2 * GUESS_BUCKETS; i >= 0; i--) {
        float value = factor * gfSegment[i] + fastFactor * fastGFSegment[i];
        if (value > bestValue) { bestValue = value; bestIndex = i; }
      }

      // Maps a bin back to a guess factor: bin 34 gives (34 - 23) / 23, about 0.478.
      return (bestIndex - GUESS_BUCKETS) / (double)GUESS_BUCKETS;
    }

    public void adapt(double x, double y, double targetX, double targetY, double targetVelocity, int orbitDirection,
                      int timeSinceLastAcceleration, int timeSinceLastDeceleration, double power,
                      double minGuessFactor, double maxGuessFactor, boolean real)
    // incorporate a real or virtual wave hit into the statistics
    {
      // Converts guess factors to bins and clamps to 0..46: factors -0.2 and 0.2 give round(18.4)
      // = 18 and round(27.6) = 28.
      int minIndex = Util.confine((int)Math.round(minGuessFactor * GUESS_BUCKETS + GUESS_BUCKETS), 0, 2 * GUESS_BUCKETS);
      int maxIndex = Util.confine((int)Math.round(maxGuessFactor * GUESS_BUCKETS + GUESS_BUCKETS), 0, 2 * GUESS_BUCKETS);

      float[] gfSegment = getSegment(x, y, targetX, targetY, targetVelocity, orbitDirection, timeSinceLastAcceleration, timeSinceLastDeceleration, power);
      float[] fastGFSegment = getFastSegment(x, y, targetX, targetY, targetVelocity, orbitDirection, timeSinceLastAcceleration, timeSinceLastDeceleration, power);

      // Every bin decays first, so old data fades geometrically and the total weight of a segment
      // stays bounded.
      float factor = (real ? ROLLING_FACTOR : VIRTUAL_ROLLING_FACTOR);
      float fastFactor = (real ? FAST_ROLLING_FACTOR : FAST_VIRTUAL_ROLLING_FACTOR);
      for (int i = 0; i <= 2 * GUESS_BUCKETS; i++) {
        gfSegment[i] *= (1.0F - factor);
        fastGFSegment[i] *= (1.0F - fastFactor);
      }

      if (minIndex != maxIndex) {
        // Adds a parabola over the covered bins that is 1 at the middle and 1 - 1.5876 / 4, about
        // 0.603, at both ends whatever the width. For bins 18 to 28: 1.5876 / 100 = 0.015876,
        // middle 23, and bin 18 gets 1 - 0.015876 * 25 = 0.603.
        float smoothValue = 1.5876F / ((maxIndex - minIndex) * (maxIndex - minIndex));  // length sqr
        float index = (minIndex + maxIndex) / 2.0F;  // middle
        for (int i = maxIndex; i >= minIndex; i--) {
          gfSegment[i] += factor * (1.0F - smoothValue * (i - index) * (i - index));
          fastGFSegment[i] += fastFactor * (1.0F - smoothValue * (i - index) * (i - index));
        }
      } else {
        // A range that collapses to a single bin gets the full weight there.
        gfSegment[minIndex] += factor;
        fastGFSegment[minIndex] += fastFactor;
      }
    }

  }

  /**
   * Static, so it outlives any one gun instance; the constructor only creates the map when it is
   * still null.
   */
  protected static Map targetDatas = null;

  public GuessFactorGun(AdvancedRobot newRobot) {
    super(newRobot, "GuessFactorGun");
    if (targetDatas == null) { targetDatas = new HashMap(10); }
  }

  protected double getFireAngle(Position position, RobotData target, double power, long time) {
    Position targetPosition = target.guessPosition();
    double angle = Util.direction(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY());

    TargetData targetData = (TargetData)targetDatas.get(target.getName());
    // A target gets a store only once onScanWave has seen it, so until then the gun aims directly.
    if (targetData == null) { return angle; }
    double guess = targetData.getGuessFactor(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY(),
                                             target.getVelocity(), target.getOrbitDirection(),
                                             target.getTimeSinceLastAcceleration(), target.getTimeSinceLastDeceleration(), power);
    double distance = Util.distance(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY());
    // Scales the factor by an escape angle built from flight time: distance 400 and power 2 give
    // ceil(400 / 14) = 29 ticks, 8 * 29 / 400 = 0.58, and asin(0.58) is about 35.5 degrees.
    guess *= Math.toDegrees(Math.asin(8.0 * Math.ceil(distance / (20.0 - 3.0 * power)) / distance));
    // Factors are stored relative to orbit direction, so they are mirrored back for a target
    // orbiting the other way.
    if (target.getOrbitDirection() == -1) { guess *= -1.0; }

    return angle + guess;
  }

  public void onScanWave(String target, FireSnapshot fireSnapshot, double targetX, double targetY, boolean real) {
    double angle = Util.direction(fireSnapshot.getOriginX(), fireSnapshot.getOriginY(), targetX, targetY);
    // Half-width of the covered range: at distance 400, atan(20 / 400) is about 2.86 degrees on
    // each side of the target's bearing.
    double margin = Math.toDegrees(Math.atan(20.0 / fireSnapshot.getDistance()));

    double minGuessFactor = fireSnapshot.getGuessFactor(angle - margin);
    double maxGuessFactor = fireSnapshot.getGuessFactor(angle + margin);
    // The snapshot's angle-to-factor mapping can turn the two edges around, and adapt needs them
    // in ascending order.
    if (maxGuessFactor < minGuessFactor) {
      double temp = minGuessFactor;
      minGuessFactor = maxGuessFactor;
      maxGuessFactor = temp;
    }

    TargetData data = (TargetData)targetDatas.get(target);
    // First wave on a target creates its store with the current battlefield size.
    if (data == null) { data = new TargetData(getBattleFieldWidth(), getBattleFieldHeight()); targetDatas.put(target, data); }
    data.adapt(fireSnapshot.getOriginX(), fireSnapshot.getOriginY(), fireSnapshot.getTargetX(), fireSnapshot.getTargetY(), fireSnapshot.getVelocity(), fireSnapshot.getOrbitDirection(),
               fireSnapshot.getTimeSinceLastAcceleration(), fireSnapshot.getTimeSinceLastDeceleration(), fireSnapshot.getPower(),
               minGuessFactor, maxGuessFactor, real);
  }

}
