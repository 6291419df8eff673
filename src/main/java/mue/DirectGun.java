package mue;

import robocode.AdvancedRobot;

/**
 * Gun that always targets at the position a robot should reach with straight line movement
 * after one turn.
 */
class DirectGun extends GunBase {

    /**
     * Creates a new instance of DirectGun.
     */
    public DirectGun(AdvancedRobot newRobot) {
        super(newRobot, "DirectGun");
    }

    protected double getFireAngle(Position position, RobotData target, double power, long time) {
        // predict target position after next turn (as if target moves in a straight line)
        Position targetPosition = target.guessPosition(time + 1L);
        return Util.direction(position.getX(), position.getY(), targetPosition.getX(), targetPosition.getY());
    }
}
