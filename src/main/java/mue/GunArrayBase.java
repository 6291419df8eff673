package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.Bullet;

/**
 * Base for guns which have to manage the behaviour of other guns.
 */
abstract class GunArrayBase implements StatisticWaveListener {

	// static
	private static Map targetData;
	
	// non static
	private Map guns;
	/**
	 * Maps each Bullet returned by setFire to its fire distance and gun name, so onBulletHit can
	 * credit the hit to the right gun.
	 */
	private Map bullets;
	private AdvancedRobot owner;
	/**
	 * Used only when a target is first seen. Every TargetData is built with the buckets of
	 * whichever instance asked for it first.
	 */
	private int[] distanceBuckets;
	
	/**
	 * Inner class for storing information about a fired bullet.
	 */
	protected static final class BulletFireData {
		
		/**
		 * Distance at fire time, rounded to an int, so a hit is counted in the bucket its shot was
		 * counted in.
		 */
		private int distance;
		private String gun;
		
		/**
		 * Creates a new BulletFireData instance.
		 * 
		 * @param newDistance The distance between the source and the target of the bullet.
		 * @param newGun Name of the gun used for firing.
		 */		
		public BulletFireData(int newDistance, String newGun) {
			distance = newDistance;
			gun = newGun;
		}
		
		/**
		 * Returns the name of the gun used for firing.
		 * 
		 * @return The gun name. 
		 */
		public String getGun() {
			return gun;
		}
		
		/**
		 * Returns the distance between the source and the target of the bullet.
		 * 
		 * @return The distance. 
		 */
		public int getDistance() {
			return distance;
		}
		
	}
	
	/**
	 * Inner class encapsulating the data of a gun which is needed for creating
	 * a virtual hit statitstic.
	 */
	private static final class GunData {

		private float initialValue;
		private float hitRollingFactor;
		private float missRollingFactor;
		
		/**
		 * Creates a new GunData instance.
		 * 
		 * @param newInitialValue Initial value of the virtual hit statistic.
		 * @param newHitRollingFactor Rolling factor for a hit of the virtual hit statistic.
		 * @param newMissRollingFactor Rolling factor for a miss of the virtual hit statistic.
		 */
		public GunData(
			final float newInitialValue,
			final float newHitRollingFactor,
			final float newMissRollingFactor) {
			initialValue = newInitialValue;
			hitRollingFactor = newHitRollingFactor;
			missRollingFactor = newMissRollingFactor;
		}
		
		public float getInitialValue() {
			return initialValue;
		}
		
		public float getHitRollingFactor() {
			return hitRollingFactor;
		}
		
		public float getMissRollingFactor() {
			return missRollingFactor;
		}
		
	}
	
	/**
	 * Inner class for encapsulating statistical data from different targets.
	 */
	private static final class TargetData {
		
		// static
		private static Map gunData = null;
		
		// non static
		private HitStatistic realStatistic;
		/**
		 * Keyed by gun name, with entries created on first use. evaluate lists only guns that have
		 * fired or been queried.
		 */
		private Map gunRealStatistic;
		private Map gunVirtualStatistic;
		private int[] distanceBuckets;
		
		/**
		 * Creates a new TargetData instance.
		 * 
		 * @param newDistanceBuckets Distance bucket indices for the statistics.
		 */
		public TargetData(int[] newDistanceBuckets) {
			distanceBuckets = newDistanceBuckets;
			realStatistic = new HitStatistic(distanceBuckets);
			gunRealStatistic = new HashMap(10);
			gunVirtualStatistic = new HashMap(10);
		}
		
		/**
		 * Adds the specified gun data.
		 * 
		 * @param gunName The name of the gun.
		 */
		public static void addGunData(String gunName) {
			// gunData is static and keyed by gun name. Registering the same name again replaces
			// its entry for all instances.
			if (gunData == null) {
				gunData = new HashMap(10);
			}
			// A null entry marks a gun with no virtual statistic, so getVirtualStatistic returns
			// null for it.
			gunData.put(gunName, null);
		}
		
		/**
		 * Adds the specified gun data.
		 * 
		 * @param gunName The name of the gun.
		 * @param newInitialValue Initial value of the virtual hit statistic.
		 * @param newHitRollingFactor Rolling factor for a hit of the virtual hit statistic.
		 * @param newMissRollingFactor Rolling factor for a miss of the virtual hit statistic.
		 */
		public static void addGunData(
			String gunName,
			float newInitialValue,
			float newHitRollingFactor,
			float newMissRollingFactor) {
			if (gunData == null) {
				gunData = new HashMap(10);
			}
			gunData.put(
				gunName,
				new GunData(
					newInitialValue,
					newHitRollingFactor,
					newMissRollingFactor));
		}
		
		/**
		 * Returns the overall real hit statistic for bullets fired against the target.
		 * 
		 * @return Statistic for the definable distance intervals.
		 */
		public HitStatistic getRealStatistic() {
			return realStatistic;
		}
		
		/**
		 * Returns the real hit statistic for the specified gun and target.
		 * 
		 * @param gunName Name of the gun.
		 * 
		 * @return Statistic for the definable distance intervals.
		 */		
		public HitStatistic getRealStatistic(String gunName) {
			HitStatistic statistic = (HitStatistic)gunRealStatistic.get(gunName);
			if (statistic == null) {
				statistic = new HitStatistic(distanceBuckets);
				gunRealStatistic.put(gunName, statistic);
			}
			return statistic;
		}
		
		/**
		 * Returns the virtual hit statistic for the specified gun and target.
		 * 
		 * @param gunName Name of the gun.
		 * 
		 * @return Statistic for the definable distance intervals.
		 */		
		public VirtualHitStatistic getVirtualStatistic(String gunName) {
			VirtualHitStatistic statistic = (VirtualHitStatistic)gunVirtualStatistic.get(gunName);
			if (statistic == null) {
				// With no GunData, nothing is cached and null is returned. prepareStatisticWave
				// then leaves the gun out, and addHit/addMiss ignore it.
				GunData data = (GunData)gunData.get(gunName);
				if (data != null) {
					statistic =
						new VirtualHitStatistic(
							distanceBuckets,
							data.getInitialValue(),
							data.getHitRollingFactor(),
							data.getMissRollingFactor());
					gunVirtualStatistic.put(gunName, statistic);
				}
			}
			return statistic;
		}
		
		/**
		 * Returns the overall real hit statistic as a string representation.
		 * 
		 * @return A human readable string representing the real and virtual hit statistics.
		 */		
		public String evaluate() {
			
			StringBuffer buffer = new StringBuffer("overall hit statistic:\n");
			
			buffer.append(realStatistic.evaluate());
			
			buffer.append("\nreal hit statistics: \n");
			
			for (Iterator iterator = gunRealStatistic.keySet().iterator(); iterator.hasNext();) {
				String name = (String)iterator.next();
				HitStatistic realStatistic = (HitStatistic)gunRealStatistic.get(name);
				buffer.append(name).append(": \n").append(realStatistic.evaluate());
			}
			
			buffer.append("\nvirtual hit statistics:\n");
			
			for (Iterator iterator = gunVirtualStatistic.keySet().iterator(); iterator.hasNext();) {
				String name = (String)iterator.next();
				VirtualHitStatistic virtualStatistic = (VirtualHitStatistic)gunVirtualStatistic.get(name);
				buffer.append(name).append(": \n").append(virtualStatistic.evaluate());
			}
			
			return buffer.toString();
		}
	}
	
	/**
	 * Creates a new GunArrayBase instance.
	 * 
	 * @param newOwner The robot which owns this object.
	 * @param newDistanceBuckets The distance bucket indices for the statistics.
	 */
	public GunArrayBase(AdvancedRobot newOwner, int[] newDistanceBuckets) {
		owner = newOwner;
		distanceBuckets = newDistanceBuckets;
		// targetData is static, so statistics are shared by every instance and outlive the
		// instance that built them.
		if (targetData == null) {
			targetData = new HashMap(20);
		}
		guns = new HashMap(10);
		bullets = new HashMap(300);
	}
	
	/**
	 * Adds a new gun.
	 * 
	 * @param gun The gun to add.
	 */
	public void addGun(Gun gun) {
		guns.put(gun.getName(), gun);
		TargetData.addGunData(gun.getName());
	}
	
	/**
	 * Adds a new gun and the data for the creation of a virtual hit statistic.
	 * 
	 * @param gun The gun to add.
	 * @param newInitialValue Initial value of the virtual hit statistic.
	 * @param newHitRollingFactor Rolling factor for a hit of the virtual hit statistic.
	 * @param newMissRollingFactor Rolling factor for a miss of the virtual hit statistic.
	 */
	public void addGun(
		Gun gun,
		float newInitialValue,
		float newHitRollingFactor,
		float newMissRollingFactor) {
		guns.put(gun.getName(), gun);
		TargetData.addGunData(gun.getName(), newInitialValue, newHitRollingFactor, newMissRollingFactor);
	}
	
	/**
	 * Returns the TargetData instance for the specified target.
	 * 
	 * @param target The target name.
	 */
	private final TargetData getTargetData(String target) {
		// Creates the target's statistics lazily, so any lookup for a new name adds an entry to
		// the shared map.
		TargetData data = (TargetData)targetData.get(target);
		if (data == null) {
			data = new TargetData(distanceBuckets);
			targetData.put(target, data);
		}
		return data;
	}
	
	/**
	 * Returns the virtual hit statistic for the specified target and gun.
	 * 
	 * @param target The target name.
	 * @param gun Name of the gun.
	 */
	protected final VirtualHitStatistic getVirtualStatistic(String target, String gun) {
		return getTargetData(target).getVirtualStatistic(gun);
	}
	
	/**
	 * Returns the total number of shots fired against all targets.
	 * 
	 * @return Number of shots.
	 */
	protected final int getTotalNumberOfShots() {
		int shots = 0;
		// Sums the overall real statistic of every target in the static map, including shots
		// recorded by other instances.
		for (Iterator iterator = targetData.values().iterator(); iterator.hasNext();) {		
			shots += ((TargetData)iterator.next()).getRealStatistic().shots();
		}
		return shots;
	}
	
	/**
	 * Returns a Set with the names of all guns used by this object.
	 * 
	 * @return Set with gun names.
	 *
	 * @see Set
	 */
	protected final Set getGunNames() {
		return guns.keySet();
	}
	
	/**
	 * Returns the Gun object with the specified name.
	 * 
	 * @param name Name of the gun.
	 * 
	 * @return Gun object used by this object.
	 */
	protected final Gun getGun(String name) {
		return (Gun)guns.get(name);
	}
	
	//
	// implementation of StatisticWaveListener
	//
	
	public void onScan(RobotData target) {
		for (Iterator iterator = guns.values().iterator(); iterator.hasNext();) {
			((Gun)iterator.next()).onScan(target);
		}
	}
	
	/**
	 * Records a real hit of the specified bullet against the target.
	 * 
	 * @see StatisticWaveListener
	 */
	public void onBulletHit(Bullet bullet, String target) {
		BulletFireData bulletData = (BulletFireData)bullets.get(bullet);
		// Only bullets fired through setFire are in the map. Any other hit is reported as a
		// warning and not counted.
		if (bulletData == null) {
			Util.addWarning("GunArrayBase.onBulletHit: No bullet data found for specified bullet.");
		} else {
			TargetData data = getTargetData(target);
			// Each hit goes into both the per-gun and the overall statistic, matching the two
			// addShot calls in setFire.
			data.getRealStatistic(bulletData.getGun()).addHit(bulletData.getDistance(), bullet.getPower());
			data.getRealStatistic().addHit(bulletData.getDistance(), bullet.getPower());
		}
	}
	
	public void addHit(String target, Gun gun, int distance, double power) {
		VirtualHitStatistic statistic = getTargetData(target).getVirtualStatistic(gun.getName());
		if (statistic != null) {
			statistic.addHit(distance, power);
		}
	}
	
	public void addMiss(String target, Gun gun, int distance, double power) {
		VirtualHitStatistic statistic = getTargetData(target).getVirtualStatistic(gun.getName());
		if (statistic != null) {
			statistic.addMiss(distance, power);
		}
	}
	
	//
	// end of implementation of StatisticWaveListener
	//
	
	/**
	 * Prepares a statistic wave for firing the next shot.
	 * 
	 * @param target The scannable this object will fire at.
	 * @param power The power with which the next bullet will be fired.
	 * 
	 * @return The prepared statistic wave.
	 */
	protected StatisticWave prepareStatisticWave(RobotData target, double power) {
		StatisticWave wave = new StatisticWave(this, owner, target, power);
		TargetData data = getTargetData(target.getName());
		// add fire angles for all guns for which data is available
		for (Iterator iterator = guns.values().iterator(); iterator.hasNext();) {
			Gun gun = (Gun)iterator.next();
			// Only guns registered with virtual-statistic data get a fire angle in the wave.
			if (data.getVirtualStatistic(gun.getName()) != null) {
				wave.addGun(gun, gun.getFireAngle(target, power));
			}
		}
		return wave;
	}
	
	/**
	 * Creates and returns a new scan wave.
	 * 
	 * @param target The target this object will fire at.
	 * @param power The power as which the next bullet will be fired.
	 * 
	 * @return The prepared scan wave.
	 */
	protected ScanWave prepareScanWave(RobotData target, double power) {
		ScanWave wave = new ScanWave(owner, target, power);
		for (Iterator iterator = guns.values().iterator(); iterator.hasNext();) {
			wave.addListener((Gun)iterator.next());
		}
		return wave;
	}
	
	/**
	 * Sets the gun turn angle to the passed value.
	 * If this angle cannot be reached in a single turn, the turn remaining will be returned.
	 * 
	 * @param angle Desired gun turn.
	 * 
	 * @return 0.0 if the turn angle can be reached, otherwise the turn remaining.
	 */
	protected double setTurnGun(double angle) {
		// Robocode adds the gun turn to the body turn, so the reachable gun rotation depends on
		// what the body does this turn.
		double deviation = Util.relativeAngle(owner.getGunHeading(), angle);
		owner.setTurnGunRight(deviation);
		// get actual gun turn
		double turn = owner.getTurnRemaining();
		// maximum turn rate dependent on robot velocity
		double velocity = Math.abs(owner.getVelocity());
		// The body turns at most 10 - 0.75 * |velocity| degrees per turn, e.g. 4 degrees at speed
		// 8.
		if (turn > 10.0 - 0.75 * velocity) turn = 10.0 - 0.75 * velocity;
		if (turn < -10.0 + 0.75 * velocity) turn = -10.0 + 0.75 * velocity;
		// add turn rate dependent on robot turn
		if (deviation * turn < 0) {
			// The body turns against the gun, so it removes from the gun's 20 degrees. A body turn
			// of 0 leaves exactly 20.
			turn = 20.0 - Math.abs(turn);
		} else {
			turn = 20.0 + Math.abs(turn);
		}
		// check turn remaining
		if (Math.abs(deviation) > turn) {
			// Returns only the magnitude; the direction still left to turn is not kept. Example:
			// deviation 30, body turning 4 the same way, 24 reachable, returns 6.
			return Math.abs(deviation) - turn;
		} else return 0.0;
	}
	
	/**
	 * Tries to fires a bullet with the given power.
	 * Dependent on the gun heat this method either fires a bullet or waits a turn without firing.
	 * The target & the angle for which the StatisticWave was prepared and the corresponding virtual hit statistics
	 * will be notified.
	 * 
	 * @param energy Firepower of the bullet that will be fired.
	 * @param target The target fired at.
	 * @param gun The gun used for firing.
	 * @param wave StatisticWave that was prepared for the fired bullet.
	 * 
	 * @return The fired bullet or null if the bullet couldn't be fired.
	 */
	protected Bullet setFire(double energy, RobotData target, Gun gun, StatisticWave wave) {
		// Robocode returns null when no bullet leaves, e.g. while the gun is still hot. Nothing
		// below is recorded then.
		Bullet bullet = owner.setFireBullet(energy);
		// if shot was fired, fire the prepared statistic wave
		if (bullet != null) {
			TargetData data = getTargetData(target.getName());
			// Distance is rounded once and reused for the shot, the wave and the later hit, so all
			// of them use the same bucket.
			int distance = (int)Math.round(target.getDistance());
			data.getRealStatistic().addShot(distance, bullet.getPower());
			data.getRealStatistic(gun.getName()).addShot(distance, bullet.getPower());
			// The wave fires only when a real bullet was fired, so virtual statistics follow
			// actual shots.
			if (wave != null) wave.fire();
			bullets.put(bullet, new BulletFireData(distance, gun.getName()));
		}
		return bullet;
	}
	
	/**
	 * Returns the current time from the owner of this gun.
	 *
	 * @return Current time.
	 *
	 * @see AdvancedRobot#getTime()
	 */
	protected final long getTime() {
		return owner.getTime();
	}
	
	/**
	 * Returns the round number from the owner of this gun.
	 *
	 * @return Round number.
	 *
	 * @see AdvancedRobot#getRoundNum()
	 */
	protected final int getRound() {
		return owner.getRoundNum();
	}
	
	/**
	 * Returns the energy from the owner of this gun.
	 *
	 * @return Energy.
	 *
	 * @see AdvancedRobot#getEnergy()
	 */
	protected final double getEnergy() {
		return owner.getEnergy();
	}
	
	/**
	 * Computes the firepower that is needed for the given damage.
	 * Powers above 1.0 use the damage formula for stronger bullets.
	 * 
	 * @param damage Damage to be reached.
	 * 
	 * @return Firepower needed to reach the given damage.
	 */
	protected final double getPowerForDamage(double damage) {
		// Inverts the Robocode damage of 4 * power, or 6 * power - 2 above power 1. Example:
		// damage 10 gives 2.5, which is over 1, so (10 + 2) / 6 = 2.0.
		double power = damage / 4.0;
		if (power > 1.0) {
			power = (damage + 2.0) / 6.0;
		}
		return power;
	}
	
	/**
	 * Returns the number of turns the gun needs to cool down to 0 heat.
	 * The value will be rounded to the nearest integer.
	 * 
	 * @return The number of turns the gun needs to cool.
	 */
	protected final int getCoolingTime() {
		// Math.ceil rounds up, e.g. heat 0.25 at rate 0.1 gives 2.5 and so 3 turns. Zero heat
		// gives 0.
		return (int)Math.round(
			Math.ceil(
				owner.getGunHeat()
					/ owner.getGunCoolingRate()));
	}
	
	/**
	 * Does what the GunArrayBase must do.
	 * 
	 * @param target The robot that should be targeted.
	 */
	public abstract void doGun(RobotData target);
	
	/**
	 * Returns the hit statistics as a string representation.
	 * The function iterates over all targets for which statistics are available calling TargetData.evaluate() on every TargetData object.
	 * 
	 * @return A human readable string representing the real and virtual hit statistics.
	 *
	 * @see TargetData#evaluate()
	 */
	public String evaluate() {
		StringBuffer buffer = new StringBuffer(2000);
		// Walks the static map, so this covers targets recorded by any instance, not only this
		// one.
		for (Iterator targetIterator = targetData.keySet().iterator(); targetIterator.hasNext();) {
			String target = (String)targetIterator.next();
			buffer.append("vs. ").append(target).append("\n");
			buffer.append(evaluate(target)).append("\n");
		}
		return buffer.toString();
	}
	
	/**
	 * Returns the hit statistics for the specified target as a string representation.
	 * 
	 * @param target The target.
	 * 
	 * @return A human readable string representing the real and virtual hit statistics.
	 *
	 * @see TargetData#evaluate()
	 */
	public String evaluate(String target) {
		// Looking up an unknown target creates empty statistics for it as a side effect.
		return getTargetData(target).evaluate();
	}
	
}
