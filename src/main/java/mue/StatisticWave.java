/*
 * Follows the virtual bullets of several guns, all fired in the same turn with a real bullet. The
 * listener creates the wave for a target and a power, and addGun gives each gun's fire angle.
 * fire() records the origin, time and rounded distance, and registers the wave as a custom event.
 * Robocode then calls test() every turn. Each call moves the bullets one tick on and reports each
 * bullet that crosses the target's box as a hit. Once the wave has passed the target, it reports
 * the remaining bullets as misses and removes itself.
 */
package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Condition;

/**
 * A statistic wave follows one virtual bullet for each gun, all fired with the real bullet, and
 * tells the listener which of them hit the target and which missed.
 */
final class StatisticWave extends Condition {
    private StatisticWaveListener listener;
    private AdvancedRobot robot;
    private RobotData target;
    private double power;
    private double speed;
    /** Fire angle in degrees of each gun whose virtual bullet has neither hit nor missed yet. */
    private Map angles;
    private double originX;
    private double originY;
    private long time;
    private int distance;

    /** Constructs a statistic wave aimed at the given target. */
    public StatisticWave(StatisticWaveListener newListener, AdvancedRobot newRobot, RobotData newTarget, double newPower) {
        super("StatisticWave");
        listener = newListener;
        robot = newRobot;
        target = newTarget;
        power = newPower;
        // Robocode's bullet speed is 20 - 3 * power, so power 2 flies 14 a tick and power 3 flies
        // 11.
        speed = 20 - 3 * newPower;
        // Keyed by the gun, so a gun added twice keeps only its last angle.
        angles = new HashMap(10);
    }

    /** Adds the virtual bullet of a gun, fired at the given absolute angle in degrees. */
    public void addGun(Gun gun, double angle) {
        angles.put(gun, Double.valueOf(angle));
    }

    /**
     * Fires the virtual bullets from the robot's current position. The distance is rounded as
     * GunArrayBase.setFire records it, so virtual and real statistics share buckets.
     */
    public void fire() {
        originX = robot.getX();
        originY = robot.getY();
        time = robot.getTime();
        // Rounded to an int, so 199.6 counts as 200 and falls in the same bucket as a distance of
        // 200.
        distance = (int) Math.round(target.getDistance());
        // After this call Robocode calls test() every turn until the wave removes itself.
        robot.addCustomEvent(this);
    }

    /**
     * Moves the virtual bullets one tick on. A bullet whose path in this tick crosses the target's
     * box is a hit. Once the wave has passed the target, the remaining bullets are misses and the
     * wave removes itself. Never triggers a custom event.
     */
    public boolean test() {
        // A dead target drops the wave, as in ScanWave.
        if (!target.isAlive() && target.getTime() < robot.getTime() - 1) {
            robot.removeCustomEvent(this);
            return false;
        }
        // Distance flown by the wave front since fire(). For power 2, three ticks after firing,
        // end is 42 and start is 28, which is the stretch each bullet covered in this tick.
        double end = (robot.getTime() - time) * speed;
        // In the turn of fire() the elapsed time is 0, so end is 0 and start would be -speed;
        // clamping start to 0 keeps the segment at the origin.
        double start = Math.max(0, end - speed);
        Iterator iterator = angles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Robocode headings turn into points with x = sin and y = cos, as Util.direction
            // describes.
            double angle = Math.toRadians(((Double) entry.getValue()).doubleValue());
            if (target.intersects(
                originX + Math.sin(angle) * start,
                originY + Math.cos(angle) * start,
                originX + Math.sin(angle) * end,
                originY + Math.cos(angle) * end)) {
                listener.addHit(target.getName(), (Gun) entry.getKey(), distance, power);
                // Removing the gun means its bullet is never counted again, and never later
                // reported as a miss.
                iterator.remove();
            }
        }
        // Passed once the wave is beyond the far edge of the target's 38 wide box.
        if (end > Util.distance(originX, originY, target.getX(), target.getY()) + 19) {
            iterator = angles.keySet().iterator();
            while (iterator.hasNext()) {
                // Only the guns still left in the map, those that did not hit, are reported as
                // misses.
                listener.addMiss(target.getName(), (Gun) iterator.next(), distance, power);
            }
            robot.removeCustomEvent(this);
        }
        // Always returns false, so no CustomEvent is ever delivered; all the work happens inside
        // test().
        return false;
    }
}
