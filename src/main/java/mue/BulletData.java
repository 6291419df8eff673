/*
 * Records one shot: shooter origin, target position, heading and speed at fire time, and the
 * bullet power. The constructor derives the distance, the bearing and a maximum escape angle whose
 * sign follows the target's orbit direction. The guess factor methods convert between absolute
 * headings and factors in [-1, 1] against that angle. The active flag starts true and only
 * deactivate clears it.
 */
package mue;

/**
 * Object containing all information about a bullet.
 */
class BulletData {

    protected String name;
    protected double originX;
    protected double originY;
    protected double robotX;
    protected double robotY;
    protected double robotHeading;
    protected int robotVelocity;
    protected int robotAcceleration;
    protected double distance;
    protected double angle;
    protected double power;
    protected long time;
    protected double maxGuessFactorAngle;
    protected boolean active;

    public BulletData(String newName, double newOriginX, double newOriginY, double newPower,
                      double newRobotX, double newRobotY, double newRobotHeading,
                      int newRobotVelocity, int newRobotAcceleration, long newTime) {
        name = newName;
        originX = newOriginX;
        originY = newOriginY;
        power = newPower;
        robotX = newRobotX;
        robotY = newRobotY;
        robotHeading = newRobotHeading;
        robotVelocity = newRobotVelocity;
        robotAcceleration = newRobotAcceleration;
        time = newTime;

        // Distance and bearing are fixed at creation, so later guess factors are measured from the
        // target's position at fire time.
        distance = Util.distance(originX, originY, robotX, robotY);
        angle = Util.direction(originX, originY, robotX, robotY);
        // maximum size of the guessfactor angle (angle of the opponent robot escape angle)
        maxGuessFactorAngle = Math.toDegrees(Math.asin(8 / (20 - (3 * power))));
        // negate maxGuessFactorAngle if the robot moves against the clockwise orbit direction
        if (Math.abs(Util.relativeAngle(angle + 90.0, (robotVelocity < 0) ? robotHeading + 180.0 : robotHeading)) > 90.0) {
            maxGuessFactorAngle *= -1.0;
        }
        active = true;
    }

    public final String getName() {
        return name;
    }

    public final double getOriginX() {
        return originX;
    }

    public final double getOriginY() {
        return originY;
    }

    public final double getDistance() {
        return distance;
    }

    public final double getAngle() {
        return angle;
    }

    public final double getPower() {
        return power;
    }

    /**
     * Bullet speed in Robocode: power 3 gives 11, power 0.1 gives 19.7.
     */
    public final double getSpeed() {
        return 20 - 3 * power;
    }

    public final double getRobotX() {
        return robotX;
    }

    public final double getRobotY() {
        return robotY;
    }

    public final double getRobotHeading() {
        return robotHeading;
    }

    public final int getRobotVelocity() {
        return robotVelocity;
    }

    public final int getRobotAcceleration() {
        return robotAcceleration;
    }

    public final long getTime() {
        return time;
    }

    /**
     * Bearing offset divided by the signed escape angle, clamped to [-1, 1]. With a 30° escape
     * angle, an offset of 15° gives 0.5 and one of 45° gives 1.0.
     */
    public final double getGuessFactor(double heading) {
        return Util.confine(Util.relativeAngle(angle, heading) / maxGuessFactorAngle, -1.0, 1.0);
    }

    /**
     * Inverse of the heading-based getGuessFactor, with no clamp.
     */
    public final double getHeading(double guessFactor) {
        return angle + (guessFactor * maxGuessFactorAngle);
    }

    public final double getGuessFactor(double x, double y) {
        return getGuessFactor(Util.direction(originX, originY, x, y));
    }

    public final boolean isActive() {
        return active;
    }

    public final void deactivate() {
        active = false;
    }
}
