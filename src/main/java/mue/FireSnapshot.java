/*
 * Freezes an opponent's movement state from RobotData at the moment of firing; setRobot then adds
 * the shooter's position and time. With both in place it stores the distance, the bearing to the
 * target and a signed escape angle, which getGuessFactor uses to map any absolute angle to a
 * factor in [-1, 1]. Call setRobot before reading origin, distance, time or guess factors: until
 * then these hold the zeros set here. The snapshot feeds AntiSurfGun.onScanWave, which reads its
 * stored state to update the statistics.
 */
package mue;

import robocode.Robot;

/**
 * Object containing all information about opponent movement at time of firing.
 */
class FireSnapshot {

    private double originX = 0d;
    private double originY = 0d;
    private double targetX;
    private double targetY;
    private double distance;
    private double velocity;
    private double heading;
    private double energy;
    private double lastVelocity;
    private int orbitDirection;
    private double averageVelocity;
    private int acceleration;
    private double angularVelocity;
    private double averageAngularVelocity;
    private int angularAcceleration;
    private double averageHeading;
    private double power;
    private int timeSinceLastAcceleration;
    private int timeSinceLastDeceleration;
    private long time;
    private double targetAngle;
    private double escapeAngle;

    /**
     * Creates a new instance of FireSnapshot.
     */
    public FireSnapshot(RobotData target, double newPower) {
        // The target position is a guess taken at construction, while the shooter position comes
        // later from setRobot.
        Position position = target.guessPosition();
        targetX = position.getX();
        targetY = position.getY();
        // not yet set, call setRobot(robot)
        distance = 0d;
        velocity = target.getVelocity();
        lastVelocity = target.getLastVelocity();
        orbitDirection = target.getOrbitDirection();
        heading = target.getHeading();
        energy = target.getEnergy();
        averageVelocity = target.getAverageVelocity();
        acceleration = target.getAcceleration();
        angularVelocity = target.getAngularVelocity();
        averageAngularVelocity = target.getAverageAngularVelocity();
        angularAcceleration = target.getAngularAcceleration();
        averageHeading = target.getAverageHeading();
        power = newPower;
        timeSinceLastAcceleration = target.getTimeSinceLastAcceleration();
        timeSinceLastDeceleration = target.getTimeSinceLastDeceleration();
        time = 0L; // not yet set, call setRobot(robot)
    }

    /**
     * Must run once before guess factors are requested; escapeAngle, distance and targetAngle are
     * only set here.
     */
    public void setRobot(Robot robot) {
        originX = robot.getX();
        originY = robot.getY();
        time = robot.getTime();

        distance = Util.distance(originX, originY, targetX, targetY);
        targetAngle = Util.direction(originX, originY, targetX, targetY);
        // The escape angle allows 8 units of sideways movement per whole tick of bullet flight.
        // Example: distance 400 and power 2 give speed 14 and ceil(28.6) = 29 ticks, so asin(232 /
        // 400) is about 35.4°.
        escapeAngle = Math.toDegrees(Math.asin(8 * Math.ceil(distance / (20 - (3 * power))) / distance));
        // Negative for orbit direction -1, so positive factors always mean movement along the
        // orbit.
        if (orbitDirection == -1) {
            escapeAngle *= -1.0;
        }
    }

    public final double getOriginX() {
        return originX;
    }

    public final double getOriginY() {
        return originY;
    }

    public final double getTargetX() {
        return targetX;
    }

    public final double getTargetY() {
        return targetY;
    }

    public final double getDistance() {
        return distance;
    }

    public final double getVelocity() {
        return velocity;
    }

    public final double getLastVelocity() {
        return lastVelocity;
    }

    public final int getOrbitDirection() {
        return orbitDirection;
    }

    public final double getHeading() {
        return heading;
    }

    public final double getEnergy() {
        return energy;
    }

    public final double getAverageVelocity() {
        return averageVelocity;
    }

    public final int getAcceleration() {
        return acceleration;
    }

    public final double getAngularVelocity() {
        return angularVelocity;
    }

    public final double getAverageAngularVelocity() {
        return averageAngularVelocity;
    }

    public final int getAngularAcceleration() {
        return angularAcceleration;
    }

    public double getAverageHeading() {
        return averageHeading;
    }

    public final double getPower() {
        return power;
    }

    public final int getTimeSinceLastAcceleration() {
        return timeSinceLastAcceleration;
    }

    public final int getTimeSinceLastDeceleration() {
        return timeSinceLastDeceleration;
    }

    /**
     * Takes the bearing from the shooter's firing position, not from its current one.
     */
    public final double getGuessFactor(double x, double y) {
        return getGuessFactor(Util.direction(originX, originY, x, y));
    }

    /**
     * Divides the offset from the fire-time bearing by the signed escape angle and clamps the
     * result. Example: a 10° offset with a 35.4° escape angle gives about 0.28.
     */
    public final double getGuessFactor(double angle) {
        return Util.confine(Util.relativeAngle(targetAngle, angle) / escapeAngle,
                -1.0, 1.0);
    }

    public final long getTime() {
        return time;
    }
}
