package mue;

import robocode.AdvancedRobot;

/**
 * Base class for most gun objects.
 */
abstract class GunBase implements Gun {

	// static
	protected static final double[] STOP_DISTANCE = {
		0,
		0,
		0,
		1,
		2,
		4,
		6,
		9,
		12,
		16
	};
	
	// non static
	private AdvancedRobot robot;
	/**
	 * Used as the map key in GunArrayBase, so names must differ between guns.
	 */
	private String name;
	
	/**
	 * Creates a new GunBase instance.
	 * 
	 * @param newRobot The robot which owns the gun.
	 * @param newName Unique name of the gun.
	 */
	public GunBase(AdvancedRobot newRobot, String newName) {
		robot = newRobot;
		name = newName;
	}
	
	/**
	 * Calls getFireAngle(position, target, power, time) with the next robot position given.
	 * 
	 * @see #getFireAngle(Position, RobotData, double, long)
	 */
	public double getFireAngle(RobotData target, double power) {
		// Only a warning is issued. The call still goes on with the same target.
		if (target == null || target.isEmpty()) {
			Util.addWarning(
				"No target data available for: " + (target == null ? "null" : target.getName()));
		}
		// Aims from the position estimated one turn ahead, not from the current one.
		Position position = getNextPosition(robot);
		return getFireAngle(position, target, power, robot.getTime());
	}
	
	/**
	 * Empty implementations of Gun.onScan(RobotData)
	 * 
	 * @see Gun#onScan(RobotData)
	 */
	public void onScan(RobotData target) {
		// does nothing
	}
	
	/**
	 * Empty implementations of Gun.onScanWave()
	 * 
	 * @see Gun#onScanWave(String, FireSnapshot, double, double, boolean)
	 */
	public void onScanWave(
		String target,
		FireSnapshot fireSnapshot,
		double targetX,
		double targetY,
		boolean real) {
		// does nothing
	}
	
	/**
	 * Same as Gun.getName()
	 * 
	 * @see Gun#getName()
 	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns the angle to fire at from the given position.
	 * 
	 * @see Gun#getFireAngle(RobotData, double)
	 */	
	protected abstract double getFireAngle(
		Position firePosition,
		RobotData target,
		double firePower,
		long time);
	
	/**
	 * Returns an estimation of the next robot position a turn ahead.
	 * 
	 * @param robot The robot in question.
	 *
	 * @return Coordinates of the robot's position next turn.
	 */
	protected final Position getNextPosition(AdvancedRobot robot) {
		// Body turn remaining, capped at the body turn rate of 10 - 0.75 * |velocity| degrees.
		double heading = robot.getTurnRemaining();
		// maximum turn rate dependent on robot velocity
		double velocityModifier = 0.75 * Math.abs(robot.getVelocity());
		if (heading > 10.0 - velocityModifier) heading = 10.0 - velocityModifier;
		if (heading < -10.0 + velocityModifier) heading = -10.0 + velocityModifier;
		heading += robot.getHeading();
		int velocity = (int)Math.round(robot.getVelocity());
		// Both values are rounded because they index STOP_DISTANCE.
		int distanceRemaining = (int)Math.round(robot.getDistanceRemaining());
		// the robot moves backwards
		if (velocity < 0) {
			// Moving backwards is turned into forward motion along the opposite heading, so the
			// speed logic below only deals with non-negative values.
			heading += 180.0;
			// STOP_DISTANCE[v] is the distance covered while braking from speed v by 2 per turn,
			// e.g. 8 gives 6 + 4 + 2 = 12. Indices run 0..9.
			distanceRemaining = -distanceRemaining;
			velocity = -velocity;
		}
		// compute next velocity
		if ((velocity > 1) && (distanceRemaining - (velocity-1)) < STOP_DISTANCE[velocity-1]) {
			// the robot is decelerating
			velocity -= 2;
		} else if ((velocity > 0) && (distanceRemaining - velocity) < STOP_DISTANCE[velocity]) {
			// the robot is decelerating
			velocity--;
		} else if ((velocity < 8) && (distanceRemaining - (velocity+1)) >= STOP_DISTANCE[velocity+1]) {
			// the robot is accelerating
			velocity++;
		}
		// Robocode headings start at north and run clockwise, so sine gives x and cosine gives y.
		double x = robot.getX() + Math.sin(Math.toRadians(heading)) * velocity;
		double y = robot.getY() + Math.cos(Math.toRadians(heading)) * velocity;
		return new Position(x, y);
	}
	
	/**
	 * Checks if the given coordinates are inside the battle field.
	 * 
	 * @param x X coordinate to check.
	 * @param y Y coordinate to check.
	 *
	 * @return true, if x, y is inside the field, otherwise false.
	 */
	protected final boolean isInsideField(double x, double y) {
		// A margin of 18 is half the 36-pixel robot body, so these are the positions a robot's
		// centre can take.
		if (
			x >= 18
				&& x <= robot.getBattleFieldWidth() - 18
				&& y >= 18
				&& y <= robot.getBattleFieldHeight() - 18)
			return true;
		else return false;
	}
	
	/**
	 * Convenience method. Returns the width of the field.
	 *
	 * @return Width of the battle field.
     * @see AdvancedRobot#getBattleFieldWidth()
	 */
	protected final double getBattleFieldWidth() {
		return robot.getBattleFieldWidth();
	}

	/**
	 * Convenience method. Returns the height of the field.
	 * 
	 * @return Height of the battle field.
     * @see AdvancedRobot#getBattleFieldHeight()
	 */
	protected final double getBattleFieldHeight() {
		return robot.getBattleFieldHeight();
	}
}
