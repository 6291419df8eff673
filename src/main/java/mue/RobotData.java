/*
 * Tracks one observed robot from scan, bullet-hit, collision and death events, keeping its latest
 * position, velocity and heading plus exponentially smoothed averages. Most updates first check
 * the event name, then pass the reported energy to adaptEnergy, which compares it with the
 * expected energy and returns a BulletData when the drop looks like a shot. The owning Knowledge
 * supplies the inactivity timer, the count of other robots and the owner's previous-tick position,
 * heading, velocity and acceleration used for that bullet. Most getters return 0 until the first
 * accepted scan clears the empty flag.
 */
package mue;

import java.awt.geom.Rectangle2D;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * The robot class contains information about an observed robot.
 */
class RobotData {

    /**
     * Smoothing weights give the newest sample this share, e.g. averageVelocity becomes 0.7 * old
     * + 0.3 * new; VELOCITY_FACTOR also smooths the angular velocity.
     */
    private static final double VELOCITY_FACTOR = 0.3;
    private static final double HEADING_FACTOR = 0.4;
    private static final double SHOTS_FACTOR = 0.2;

    private Knowledge knowledge;
    private String name;
    private double energy;
    private double x;
    private double y;
    /**
     * A 38 by 38 box centred on the last scanned position; it stays null before the first scan, so
     * intersects reports false until then.
     */
    private Rectangle2D.Double rectangle;
    private double distance;
    private double heading;
    private double direction;
    private double velocity;
    private double lastVelocity;
    private double angularVelocity;
    private double lastAngularVelocity;
    private int orbitDirection;
    /**
     * Both counters count accepted scans, not ticks, since the last speed gain or loss of more
     * than 0.5.
     */
    private int timeSinceLastAcceleration;
    private int timeSinceLastDeceleration;
    private long time;


    private double headingChange;

    private double maxVelocity;
    private double averageVelocity;
    private double averageHeading;
    private double minVelocity;
    private double averageAngularVelocity;

    private double averageFirePower;
    private int shots;

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private int guessedPositions;

    private boolean alive;
    /**
     * True until the first accepted scan; while true, the stale-scan check is skipped and the
     * energy, hit and collision logic does nothing.
     */
    private boolean empty;

    /**
     * Creates and initializes the class. The scanned robot can not move outside
     * the given rectangle.
     */
    public RobotData(
        Knowledge newKnowledge,
        String newName,
        double newMinX,
        double newMinY,
        double newMaxX,
        double newMaxY) {
        knowledge = newKnowledge;
        name = newName;
        minX = newMinX;
        minY = newMinY;
        maxX = newMaxX;
        maxY = newMaxY;
        guessedPositions = 0;
        averageVelocity = 0;
        averageHeading = 0;
        averageAngularVelocity = 0;
        timeSinceLastAcceleration = 0;
        timeSinceLastDeceleration = 0;
        velocity = 0;
        angularVelocity = 0;
        orbitDirection = 0;
        // Starting prior for the smoothed fire power before any shot has been inferred.
        averageFirePower = 2;
        shots = 0;
        alive = true;
        empty = true;
        rectangle = null;
    }

    /**
     * Any energy change resets the Knowledge inactivity timer, except a drop of exactly 0.1 after
     * the timer has expired, which matches Robocode's inactivity penalty rather than a real
     * action.
     */
    protected BulletData adaptEnergy(double newEnergy, long time) {
        BulletData bullet = null;
        double energyChange = energy - newEnergy;

        if (Math.abs(energyChange) > 0.0001
            && (!knowledge.inactivityTimerExpired()
                || Math.abs(energyChange - 0.1) > 0.0001)) {
            knowledge.updateEnergyChange(time);
        }

        // A shot is inferred only with at most one other robot left, for a drop between 0.1 and 3,
        // or a smaller drop that leaves the robot at zero energy.
        if (!empty
            && knowledge.getOthers() <= 1
            && (!knowledge.inactivityTimerExpired()
                || Math.abs(energyChange - 0.1) > 0.0001)
            && energyChange < 3.0001
            && (energyChange > 0.0999
                || (energyChange > 0.0001 && newEnergy < 0.0001))) {
            // E.g. 80 to 78 gives power 2 within the confined range, while 0.05 to 0 keeps the
            // unconfined 0.05 as a last shot.
            double power = ((energyChange <= 0.0999 && newEnergy < 0.0001)
                ? energyChange
                : Util.confine(energyChange, 0.1, 3));
            // The bullet is dated one tick earlier and its origin is the previous scan position,
            // because adaptEnergy runs before x and y are recomputed.
            bullet =
                new BulletData(
                    name,
                    x,
                    y,
                    power,
                    knowledge.getOldX(),
                    knowledge.getOldY(),
                    knowledge.getOldHeading(),
                    knowledge.getOldVelocity(),
                    knowledge.getOldAcceleration(),
                    time - 1
                );
            // E.g. an average of 2 and a power of 3 give 2 * 0.8 + 3 * 0.2 = 2.2.
            averageFirePower =
                averageFirePower * (1 - SHOTS_FACTOR) + power * SHOTS_FACTOR;
            shots++;
        }
        // The reading replaces the expected energy whether or not a bullet was inferred, so the
        // next comparison starts from it.
        energy = newEnergy;
        return bullet;
    }

    /**
     * Updates the robot data based on an scan event. If applicable it creates a
     * bullet data object.
     */
    public BulletData update(
        ScannedRobotEvent event,
        double ownerX,
        double ownerY,
        double ownerHeading) {
        if (!event.getName().equals(name)) {
            Util.addWarning(
                "RobotFile.update: event (" + event.getName()
                    + ") is not about this robot (" + name + ").");
            return null;
        }

        // Scans from the same or an earlier tick are dropped once data exists, so the per-tick
        // divisions below never divide by zero or a negative interval.
        if (!empty && time >= event.getTime()) {
            return null;
        }

        BulletData bullet = adaptEnergy(event.getEnergy(), event.getTime());

        // Absolute bearing in radians; Robocode angles run clockwise from north, so sine gives x
        // and cosine gives y, e.g. heading 0, bearing 90, distance 100 adds 100 to x.
        double angle = Math.toRadians(ownerHeading + event.getBearing());
        distance = event.getDistance();
        x = ownerX + Math.sin(angle) * event.getDistance();
        y = ownerY + Math.cos(angle) * event.getDistance();
        if (rectangle == null) {
            rectangle = new Rectangle2D.Double();
        }
        rectangle.setRect(x - 19, y - 19, 38, 38);
        lastVelocity = velocity;
        velocity = event.getVelocity();
        lastAngularVelocity = angularVelocity;
        // Orbit direction is +1 when the heading lies within 90 degrees of the clockwise
        // perpendicular to the line from the owner, -1 when beyond it, flipped for reverse
        // driving; it keeps its old value when stopped or at exactly 90.
        if (Math.abs(velocity) > 0.0001) {
            double deviation =
                Util.relativeAngle(
                    Math.toDegrees(angle) + 90,
                    event.getHeading());
            if (Math.abs(deviation) < 90) {
                orbitDirection = 1;
            }
            if (Math.abs(deviation) > 90) {
                orbitDirection = -1;
            }
            if (velocity < 0.0)
                orbitDirection *= -1;
        }
        timeSinceLastAcceleration++;
        timeSinceLastDeceleration++;
        if (Math.abs(velocity) - Math.abs(lastVelocity) > 0.5)
            timeSinceLastAcceleration = 0;

        else if (Math.abs(velocity) - Math.abs(lastVelocity) < -0.5)
            timeSinceLastDeceleration = 0;

        // The first scan seeds the extremes and averages with the current values, since there is
        // no earlier scan to compare with.
        if (empty) {
            maxVelocity = velocity;
            minVelocity = velocity;
            averageVelocity = velocity;
            headingChange = 0;
            averageHeading = event.getHeading();
        }
        else {
            if (velocity > maxVelocity)
                maxVelocity = velocity;
            if (velocity < minVelocity)
                minVelocity = velocity;
            averageVelocity =
                averageVelocity * (1 - VELOCITY_FACTOR)
                    + velocity * VELOCITY_FACTOR;
            // Heading turn in degrees per tick between the last two scans.
            headingChange =
                Util.relativeAngle(heading, event.getHeading())
                    / (event.getTime() - time);
            // Adding the relative angle handles the wrap, e.g. average 350 and heading 10 give 350
            // * 0.6 + 370 * 0.4 = 358; the result is not normalised and may leave 0 to 360.
            averageHeading =
                averageHeading * (1 - HEADING_FACTOR)
                    + (averageHeading
                        + Util.relativeAngle(averageHeading, event.getHeading()))
                        * HEADING_FACTOR;
            // Sideways speed as arc length per tick: distance times the bearing change in radians,
            // e.g. 200 times 3 degrees in one tick is about 10.5.
            angularVelocity = event.getDistance()
                * Math.toRadians(Util.relativeAngle(direction, ownerHeading + event.getBearing())
                / (event.getTime() - time));
            averageAngularVelocity =
                averageAngularVelocity * (1 - VELOCITY_FACTOR)
                    + angularVelocity * VELOCITY_FACTOR;
        }

        heading = event.getHeading();
        // Stored as an absolute bearing in degrees for the next angular velocity calculation.
        direction = ownerHeading + event.getBearing();
        time = event.getTime();
        guessedPositions = 0;
        empty = false;
        return bullet;
    }

    public BulletData update(BulletHitEvent event) {
        if (!event.getName().equals(name)) {
            Util.addWarning(
                "RobotFile.update: event (" + event.getName()
                    + ") is not about this robot (" + name + ").");
            return null;
        }
        // Our hit costs the target 4 * power plus 2 * (power - 1) above power 1, e.g. 16 at power
        // 3; subtracting it first leaves only a firing drop for adaptEnergy to detect.
        if (!empty && time < event.getTime()) {
            energy -= 4 * event.getBullet().getPower();
            if (event.getBullet().getPower() > 1)
                energy -= 2 * (event.getBullet().getPower() - 1);
            return adaptEnergy(event.getEnergy(), event.getTime());
        }
        return null;
    }

    public BulletData update(HitByBulletEvent event) {
        if (!event.getName().equals(name)) {
            Util.addWarning(
                "RobotFile.update: event (" + event.getName()
                    + ") is not about this robot (" + name + ").");
            return null;
        }

        // Being hit by the target gives it 3 * power; this only raises the expected energy, and no
        // bullet is inferred here.
        if (!empty && time < event.getTime()) {
            energy += event.getPower() * 3;
            return null;
        }
        return null;
    }

    public BulletData update(HitRobotEvent event) {
        if (!event.getName().equals(name)) {
            Util.addWarning(
                "RobotFile.update: event (" + event.getName()
                    + ") is not about this robot (" + name + ").");
            return null;
        }
        if (!empty && time < event.getTime()) {
            // A collision costs 0.6 energy, removed before comparing so it is not mistaken for a
            // shot.
            energy -= 0.6;
            return adaptEnergy(event.getEnergy(), event.getTime());
        }
        return null;
    }

    public BulletData update(RobotDeathEvent event) {
        if (!event.getName().equals(name)) {
            Util.addWarning(
                "RobotFile.update: event (" + event.getName()
                    + ") is not about this robot (" + name + ").");
            return null;
        }
        // The robot stays in the Knowledge map; callers skip it through isAlive.
        alive = false;
        energy = 0;
        velocity = 0;
        headingChange = 0;
        return null;
    }

    /**
     * Given the scanned robot's last known position and movement values this
     * method calculates a rough guess for a possible future position.
     */
    public Position guessPosition() {
        return guessPosition(knowledge.getTime());
    }

    /**
     * Extrapolates in a straight line along the last heading at the last velocity, e.g. heading
     * 90, velocity 8 and 5 ticks ahead add 40 to x, then confines to the constructor's rectangle;
     * without data it warns and returns (0, 0), and for times not after the last scan it returns
     * the last position.
     */
    public Position guessPosition(long atTime) {
        if (empty) {
            Util.addWarning(
                "RobotFile.guessPosition: No data for movement prediction available ("
                    + name + ").");
            return new Position(0, 0);
        }
        double newX = x;
        double newY = y;
        if (Math.abs(velocity) >= 0.0001 && atTime > time) {
            newX = Util.confine(
                newX
                    + Math.sin(Math.toRadians(heading))
                    * velocity
                    * (atTime - time),
                minX,
                maxX);
            newY = Util.confine(
                newY
                    + Math.cos(Math.toRadians(heading))
                    * velocity
                    * (atTime - time),
                minY,
                maxY);
        }
        return new Position(newX, newY);
    }

    public final String getName() {
        return name;
    }

    public final double getEnergy() {
        if (empty) {
            return 0;
        }
        return energy;
    }

    public final double getX() {
        if (empty) {
            return 0;
        }
        return x;
    }

    public final double getY() {
        if (empty) {
            return 0;
        }
        return y;
    }

    /**
     * Tests whether the given line segment crosses the box around the last scanned position.
     */
    public final boolean intersects(double x1, double y1, double x2, double y2) {
        if (rectangle == null) {
            return false;
        }

        return rectangle.intersectsLine(x1, y1, x2, y2);
    }

    public final double getDistance() {
        if (empty) {
            return 0;
        }
        return distance;
    }

    public final double getHeading() {
        if (empty) {
            return 0;
        }
        return heading;
    }

    public final double getVelocity() {
        if (empty) {
            return 0;
        }
        return velocity;
    }

    public final int getTimeSinceLastAcceleration() {
        return timeSinceLastAcceleration;
    }

    public final int getTimeSinceLastDeceleration() {
        return timeSinceLastDeceleration;
    }

    /**
     * Compares signed velocities with a 0.5 threshold, unlike the speed counters, so going from -6
     * to -8 reports -1 although the speed rose.
     */
    public final int getAcceleration() {
        if (empty) {
            return 0;
        }
        if (velocity > lastVelocity + 0.5) {
            return 1;
        }
        else if (velocity < lastVelocity - 0.5) {
            return -1;
        }
        return 0;
    }

    public final double getLastVelocity() {
        return lastVelocity;
    }

    public final int getOrbitDirection() {
        return orbitDirection;
    }

    public final double getAngularVelocity() {
        return angularVelocity;
    }

    /**
     * Same signed 0.5 threshold test, applied to the angular velocity of the last two scans.
     */
    public final int getAngularAcceleration() {
        if (empty) {
            return 0;
        }
        if (angularVelocity > lastAngularVelocity + 0.5) {
            return 1;
        }
        else if (angularVelocity < lastAngularVelocity - 0.5) {
            return -1;
        }
        return 0;
    }

    public final long getTime() {
        if (empty) {
            return 0;
        }
        return time;
    }

    public final boolean isEmpty() {
        return empty;
    }

    public final double getAverageVelocity() {
        return averageVelocity;
    }

    public final double getAverageHeading() {
        return averageHeading;
    }

    public final double getAverageAngularVelocity() {
        return averageAngularVelocity;
    }

    public final double getAverageFirePower() {
        return averageFirePower;
    }

    public final boolean isAlive() {
        return alive;
    }
}
