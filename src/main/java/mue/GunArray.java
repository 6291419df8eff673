/*
 * Picks, per target, which of several guns to aim with, how hard to fire and when to fire. doGun
 * runs each tick in two steps: it fires the power it planned on the previous tick, then chooses
 * power and gun, turns the gun and plans the next shot if the gun will be cool and aimed. Guns are
 * ranked by virtual hit ratios kept by the base class; addHit periodically compares their overall
 * ratios and adds rating points, and once one gun leads by enough points it is used for that
 * target for good. Static maps and counters carry per-target choices and statistics across
 * instances.
 */
package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;

class GunArray extends GunArrayBase {

  /**
   * Splits distances into a near segment below 120 and a far one; both the per-distance active gun
   * and the bullet power profile use this split.
   */
  protected static final int[] DISTANCE_BUCKETS = {120};
  protected static final double[] BULLETPOWER_PROFILE = {2.999, 1.92};
  /**
   * Hysteresis: another gun must beat the active gun's rolling hit ratio by more than 0.06 to
   * replace it.
   */
  protected static final float CHANGE_DIFF = 0.06F;
  /**
   * All guns must have at least 300 virtual shots before the first comparison, and 50 more before
   * each further one.
   */
  protected static final int EVALUATION_SHOTS = 300;
  protected static final int EVALUATION_SHOT_STEP = 50;

  protected static final class GunRating {

    private int rating = 0;

    public void incRating() { rating++; }

    public int getRating() { return rating; }

  }

  /**
   * Per-target gun choice: one active gun per distance segment plus rating points that can fix one
   * preferred gun for the rest of the battle.
   */
  private static final class TargetData {

    private String activeGuns[] = new String[DISTANCE_BUCKETS.length + 1];
    private Map gunRatings = new HashMap(10);
    private String preferredGun = null;
    private int minimumShots = EVALUATION_SHOTS;
    private int ratingMargin = 0;
    /**
     * Zero means undecided; a decision stores round + 1 so that a decision in round 0 still reads
     * as decided.
     */
    private int switchRound = 0;
    private int switchRatingMargin;

    public TargetData(int newSwitchRatingMargin) { switchRatingMargin = newSwitchRatingMargin; }

    public boolean isDecided() { if (switchRound > 0) { return true; } else { return false; } }

    public String getPreferredGun() { return (switchRound == 0 ? null : preferredGun); }

    public String getActiveGun(int distance) { return activeGuns[Util.findSegmentationIndex(DISTANCE_BUCKETS, distance)]; }

    public void setActiveGun(int distance, String gun) { activeGuns[Util.findSegmentationIndex(DISTANCE_BUCKETS, distance)] = gun; }

    public int getMinimumShots() { return minimumShots; }

    public void incMinimumShots() { minimumShots += EVALUATION_SHOT_STEP; }

    /**
     * Gives the gun one point and updates the preferred gun and ratingMargin. A point for the
     * preferred gun widens the margin by one; a point for another gun either makes it preferred
     * with its lead as margin or shrinks the margin to the remaining gap. With a switch margin of
     * 3, three points in a row for the same gun decide the choice.
     */
    public void incRating(String gun, int roundNumber) {
      GunRating rating = (GunRating)gunRatings.get(gun);
      if (rating == null) { rating = new GunRating(); gunRatings.put(gun, rating); }
      rating.incRating();

      if (preferredGun == null) {
        preferredGun = gun;
        ratingMargin = rating.getRating();
      } else if (gun.equals(preferredGun)) {
        ratingMargin++;
      } else {
        GunRating preferredRating = (GunRating)gunRatings.get(preferredGun);
        if (rating.getRating() > preferredRating.getRating()) {
          preferredGun = gun;
          ratingMargin = rating.getRating() - preferredRating.getRating();
        } else {
          ratingMargin = Math.min(ratingMargin, preferredRating.getRating() - rating.getRating());
        }
      }

      if (ratingMargin >= switchRatingMargin) { switchRound = roundNumber + 1; }
    }

    public String evaluate() {
      if (switchRound == 0) { return "no final gun decision\n"; }
      else { return "switched to " + preferredGun + " in round " + switchRound + "\n"; }
    }

  }

  private static Map targetData = null;
  protected static int oldTargetData = 0;
  protected static int noFireTicks = 0;

  protected DirectGun directGun;
  protected Gun currentGun;
  protected StatisticWave statisticWave;
  protected ScanWave scanWave;
  protected Double firePower;
  protected int switchRatingMargin;
  protected boolean monitorVirtualHitRatio;
  protected boolean targetingChallenge;

  public GunArray(AdvancedRobot newOwner, boolean newMonitorVirtualHitRatio, boolean newTargetingChallenge) {
    super(newOwner, DISTANCE_BUCKETS);
    // Points needed to lock a gun grow with the log of the round count: 35 rounds give floor(ln
    // 35) = floor(3.56) = 3, and a single round still needs 1.
    switchRatingMargin = Math.max(1, (int)Math.round(Math.floor(Math.log(newOwner.getNumRounds()))));
    monitorVirtualHitRatio = newMonitorVirtualHitRatio;
    targetingChallenge = newTargetingChallenge;

    if (targetData == null) { targetData = new HashMap(20); }

    directGun = new DirectGun(newOwner);
    currentGun = null;
    statisticWave = null;
    scanWave = null;
    firePower = null;

    addGun(directGun);
  }

  private final TargetData getTargetData(String target) {
    TargetData data = (TargetData)targetData.get(target);
    if (data == null) { data = new TargetData(switchRatingMargin); targetData.put(target, data); }
    return data;
  }

  public void doGun(RobotData target) {
    if ((target == null) || (!target.isAlive())) { return; }

    // Adds how many ticks old the scan data is, as a diagnostic for evaluate.
    oldTargetData += (getTime() - target.getTime());

    // Fires the shot planned on the previous tick, if still affordable, with the gun and statistic
    // wave chosen then. Only a bullet that was really fired turns its scan wave into a real one.
    if ((firePower != null) && ((targetingChallenge) || (firePower < getEnergy() - 0.01)))  {
      Bullet bullet = setFire((targetingChallenge ? 3.0 : firePower.doubleValue()), target, currentGun, statisticWave);
      if (bullet != null) { if (scanWave != null) { scanWave.fire(true); scanWave = null; } }
      firePower = null;
    }

    // Waves from the previous tick are used up here: a scan wave left over after a missed shot is
    // sent off as virtual.
    statisticWave = null;
    if (scanWave != null) { scanWave.fire(false); scanWave = null; }

    // Reached only when a planned shot was skipped above; the planned power is discarded.
    if (firePower != null) {
      if ((targetingChallenge) || (firePower < getEnergy() - 0.01)) { noFireTicks++; }
      firePower = null;
    }

    double power;
    if (targetingChallenge) {
      power = Math.min(getEnergy(), 3.0);
    } else {
      int distanceIndex = Util.findSegmentationIndex(DISTANCE_BUCKETS, (int)Math.round(target.getDistance()));

      // Strongest bullet up close (2.999) and 1.92 farther out, then limited to just over what
      // kills the target, an energy reserve of 0.43 outside the nearest segment (floor 0.2), and
      // at most energy - 0.02. For example, energy 1.0 at long range turns 1.92 into 0.57.
      power = BULLETPOWER_PROFILE[distanceIndex];
      double killPower = getPowerForDamage(target.getEnergy());
      if (power > killPower + 0.01) { power = Math.max(killPower + 0.01, 0.1); }
      if ((getEnergy() - power < 0.43) && (distanceIndex > 0)) { power = Math.max(getEnergy() - 0.43, 0.2); }
      if (power > getEnergy() - 0.02) { power = Math.max(getEnergy() - 0.02, 0.1); }
    }

    // Selection runs before aiming, so a gun change takes effect on the angle computed right
    // after.
    currentGun = selectBestGun(target, currentGun);

    double angle = (currentGun == null ? directGun.getFireAngle(target, power) : currentGun.getFireAngle(target, power));
    angle = setTurnGun(angle);

    if (target.getEnergy() > 0.0001) { scanWave = prepareScanWave(target, power); }

    // Plans a shot for the next tick only when the gun is cool within a tick and the value
    // setTurnGun returns is below 90% of the angle 18 units subtend at the target: about 2.3
    // degrees at distance 400. When the gun is cool and affordable but not aimed, the tick is
    // counted in noFireTicks.
    if ((getCoolingTime() <= 1) && (angle < 0.9 * Math.toDegrees(Math.atan(18.0 / target.getDistance()))) &&
        ((targetingChallenge) || (power < getEnergy() - 0.01))) {
      firePower = new Double(power);
      // Statistic waves for gun comparison are only needed while the choice is open, unless
      // virtual hit ratios are still being monitored.
      if (!getTargetData(target.getName()).isDecided() || monitorVirtualHitRatio) { statisticWave = prepareStatisticWave(target, power); }
    } else {
      if ((getCoolingTime() <= 1) && ((targetingChallenge) || (power < getEnergy() - 0.01))) { noFireTicks++; }
    }
  }

  protected Gun selectBestGun(RobotData target, Gun gun) {
    // Returning null while cooling resets currentGun, so doGun aims with the direct gun and a
    // fresh choice is made near the next shot.
    if (getCoolingTime() > 4) { return null; }
    if (target.getEnergy() < 0.0001) { return directGun; }

    TargetData data = getTargetData(target.getName());

    if (data.isDecided()) {                     // selection is decided
      gun = getGun(data.getPreferredGun());
      if (gun != null) { return gun; }
      Util.addWarning("GunArray.selectBestGun: preferred gun " + data.getPreferredGun() + " is unknown.");
    }

    // Keeps the gun chosen earlier in this cooling cycle as long as it has statistics for this
    // target.
    if (gun != null) {
      VirtualHitStatistic vStatistic = getVirtualStatistic(target.getName(), gun.getName());
      if (vStatistic != null) { return gun; }
    }

    int distance = (int)Math.round(target.getDistance());

    // Rivals must beat the active gun's rolling ratio at this distance plus CHANGE_DIFF; without
    // an active gun any ratio above -1 wins.
    double bestHitRatio = -1.0;
    String bestGun = data.getActiveGun(distance);
    if (bestGun != null) {
      if (getGun(bestGun) == null) {
        Util.addWarning("GunArray.selectBestGun: active gun " + bestGun + " is unknown.");
        bestGun = null;
      } else {
        VirtualHitStatistic vStatistic = getVirtualStatistic(target.getName(), bestGun);
        bestHitRatio = vStatistic.rollingHitRatio(distance) + CHANGE_DIFF;
      }
    }

    Iterator iterator = getGunNames().iterator();
    while (iterator.hasNext()) {
      String name = (String)iterator.next();
      VirtualHitStatistic vStatistic = getVirtualStatistic(target.getName(), name);
      if (vStatistic == null) { continue; }

      double ratio = vStatistic.rollingHitRatio(distance);
      if (ratio > bestHitRatio) { bestGun = name; bestHitRatio = ratio; }
    }
    if (bestGun == null) { Util.addWarning("GunArray.selectBestGun: failed to select a gun."); }

    // The winner becomes the active gun for this distance segment, so the bonus applies to it next
    // time.
    data.setActiveGun(distance, bestGun);
    return getGun(bestGun);
  }

  public void addHit(String target, Gun hitGun, int distance, double hitPower) {
    super.addHit(target, hitGun, distance, hitPower);

    TargetData data = getTargetData(target);
    // Once the choice is decided no more comparisons are made.
    if (data.isDecided()) { return; }

    Iterator iterator = getGunNames().iterator();
    boolean evaluate = true;
    while (iterator.hasNext()) {
      String name = (String)iterator.next();
      VirtualHitStatistic vStatistic = getVirtualStatistic(target, name);
      if (vStatistic == null) { continue; }
      if (vStatistic.shots() < data.getMinimumShots()) { evaluate = false; break; }
    }

    // Comparison happens only when every gun with statistics has reached the threshold; raising
    // the threshold first spaces comparisons 50 shots apart.
    if (evaluate) { data.incMinimumShots(); checkGuns(target); }
  }

  protected void checkGuns(String target) {
    String bestGun = null;
    double bestRatio = 0.0;
    double secondRatio = 0.0;

    Iterator iterator = getGunNames().iterator();
    while (iterator.hasNext()) {
      String name = (String)iterator.next();
      VirtualHitStatistic vStatistic = getVirtualStatistic(target, name);
      if (vStatistic == null) { continue; }

      double ratio = vStatistic.hitRatio();

      // Tracks the best and second best overall hit ratio; the best earns a point only with a lead
      // above 0.01, so near ties rate nobody.
      if (ratio > bestRatio) {
        secondRatio = bestRatio; bestRatio = ratio; bestGun = name;
      } else if (ratio > secondRatio) {
        secondRatio = ratio;
      }
    }

    if (bestRatio > secondRatio + 0.01) { getTargetData(target).incRating(bestGun, getRound()); }
  }

  public String evaluate() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("old target data: ").append(oldTargetData).append("\n");

    float ratio = 0.0F;
    int shots = getTotalNumberOfShots();
    // Average ticks per shot where the gun was ready and the shot affordable but the gun was not
    // yet aimed.
    if (shots > 0) { ratio = (float)noFireTicks / shots; }
    buffer.append("no fire ticks ").append(noFireTicks).append(" (").append(ratio).append(" per shot)");

    buffer.append("\n\n").append(super.evaluate());

    return buffer.toString();
  }

  public String evaluate(String target) {
    return getTargetData(target).evaluate() + super.evaluate(target);
  }

}
