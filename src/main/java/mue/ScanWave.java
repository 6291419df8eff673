package mue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.Condition;

/**
 * A scan wave is a condition that tracks the progress of a bullet fired at an
 * enemy. Once the wave has reached the target, the listeners are notified.
 */
final class ScanWave extends Condition {
    private RobotData target;
    private AdvancedRobot robot;
    private FireSnapshot fireSnapshot;
    private Set listeners;
    private boolean real;
    private double speed;

    /** Constructs a scan wave aimed at the given target. */
    public ScanWave(AdvancedRobot newRobot, RobotData newTarget, double newPower) {
        super("ScanWave");
        robot = newRobot;
        target = newTarget;
        fireSnapshot = new FireSnapshot(target, newPower);
        // Bullet speed rule: power 2 gives 14.
        speed = 20 - 3 * newPower;
        listeners = new HashSet(10);
    }

    /** Fires a scan wave. */
    public void fire(boolean newReal) {
        real = newReal;
        // The snapshot takes the robot's state at the moment of firing.
        fireSnapshot.setRobot(robot);
        robot.addCustomEvent(this);
    }

    /** Adds a listener to this scan wave. */
    public void addListener(ScanWaveListener listener) {
        listeners.add(listener);
    }

    /** Removes a listener from this scan wave. */
    public void removeListener(ScanWaveListener listener) {
        listeners.remove(listener);
    }

    /** Returns the target of this scan wave. */
    public RobotData getTarget() {
        return target;
    }

    /** Returns the firepower of this scan wave. */
    public double getPower() {
        return fireSnapshot.getPower();
    }

    /**
     * Notifies the listeners once the wave has reached the target, then
     * removes itself. Never triggers a custom event.
     */
    public boolean test() {
        // test always returns false, so the custom event never fires. All work happens here. A
        // dead target that has not been scanned since before the last tick drops the wave.
        if (!target.isAlive() && target.getTime() < robot.getTime() - 1) {
            robot.removeCustomEvent(this);
            return false;
        }
        // The wave radius is counted up to the target's last scan time. The target's half width of
        // 18 is subtracted, so the wave counts as arriving when it reaches the robot's edge.
        if ((target.getTime() - fireSnapshot.getTime() + 1)*speed
            < Util.distance(
                fireSnapshot.getOriginX(),
                fireSnapshot.getOriginY(),
                target.getX(),
                target.getY()) - 18) {
            return false;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ScanWaveListener listener = (ScanWaveListener) iterator.next();
            listener.onScanWave(
                target.getName(),
                fireSnapshot,
                target.getX(),
                target.getY(),
                real);
        }
        // Listeners are notified exactly once, then the wave unregisters itself.
        robot.removeCustomEvent(this);
        return false;
    }
}
