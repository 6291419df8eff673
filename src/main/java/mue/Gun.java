package mue;

/**
 * A gun computes the angle to fire at a target and learns from scan waves.
 */
interface Gun extends ScanWaveListener {

	/**
	 * Returns the absolute angle (Robocode heading in degrees) to fire at.
	 * 
	 * @param target The robot to fire at.
	 * @param power Firepower of the bullet.
	 * 
	 * @return The fire angle.
	 */
	double getFireAngle(RobotData target, double power);
	
	/**
	 * Called for each scan of a target.
	 * 
	 * @param target The scanned robot.
	 */
	void onScan(RobotData target);
	
	/**
	 * Returns the unique name of the gun.
	 * 
	 * @return The gun name.
	 */
	String getName();
}
