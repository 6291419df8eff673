package mue;

import robocode.Bullet;

/**
 * Receives scans, real bullet hits and the virtual hits and misses of a StatisticWave.
 */
interface StatisticWaveListener {

	/**
	 * Called for each scan of a target.
	 * 
	 * @param target The scanned robot.
	 */
	void onScan(RobotData target);
	
	/**
	 * Records a real hit of the specified bullet against the target.
	 * 
	 * @param bullet The bullet that hit.
	 * @param target Name of the robot hit.
	 */
	void onBulletHit(Bullet bullet, String target);
	
	/**
	 * Records a virtual hit of a gun.
	 * 
	 * @param target Name of the target.
	 * @param gun The gun whose virtual bullet hit.
	 * @param distance Distance at fire time.
	 * @param power Firepower of the shot.
	 */
	void addHit(String target, Gun gun, int distance, double power);
	
	/**
	 * Records a virtual miss of a gun.
	 * 
	 * @param target Name of the target.
	 * @param gun The gun whose virtual bullet missed.
	 * @param distance Distance at fire time.
	 * @param power Firepower of the shot.
	 */
	void addMiss(String target, Gun gun, int distance, double power);
}
