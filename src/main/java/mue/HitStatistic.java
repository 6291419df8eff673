package mue;

/**
 * Class for storing hit and shot statistics dependent on hit distance.
 * Every distance value belongs to a segmentation index. This index & shots or hits will be saved.
 * 
 * @see VirtualHitStatistic
 */
class HitStatistic {

	/** Total number of shots without distance restriction. */
	protected int shotsTotal;
	
	/** Total number of hits without distance restriction. */
	protected int hitsTotal;
	
	/** Total damage without distance resctriction. */
	protected float damageTotal;
	
	/** Total fired energy without distance resctriction. */	
	protected float energyTotal;
	
	/** Number of shots dependent on the segmentation index. */
	protected int[] shots;
	
	/** Number of hits dependent on the segmentation index. */
	protected int[] hits;
	
	/** Array containing bucket bounds for the segmented statistic. */
	protected int[] buckets;
	
	/**
	 * Creates a new HitStatistic instance.
	 * 
	 * @param newBuckets Bucket bounds for the statistic.
	 */
	public HitStatistic(int[] newBuckets) {
		// The array is stored, not copied. Later changes to the caller's array move the bucket
		// bounds.
		buckets = newBuckets;
		shotsTotal = 0;
		hitsTotal = 0;
		energyTotal = 0.0f;
		damageTotal = 0.0f;
		// One slot more than bounds: the last slot holds distances beyond the last bound. Example:
		// {200, 400} gives 0-200, 200-400 and 400-oo.
		shots = new int[buckets.length + 1];
		hits = new int[buckets.length + 1];
	}
	
	/**
	 * Adds a hit to the statistic.
	 * 
	 * @param distance Distance between shooter and target.
	 * @param power Firepower of the shot added.
	 */
	protected void addHit(int distance, double power) {
		hits[Util.findSegmentationIndex(buckets, distance)]++;
		hitsTotal++;
		// Robocode bullet damage: 4 * power, plus 2 * (power - 1) above power 1. Example: power 3
		// gives 16.
		damageTotal += power > 1.0 ? 6.0 * power - 2.0 : 4.0 * power;
	}
	
	/**
	 * Adds a shot to the statistic.
	 * 
	 * @param distance Distance between shooter and target.
	 * @param power Firepower of the shot added.
	 */
	protected void addShot(int distance, double power) {
		shots[Util.findSegmentationIndex(buckets, distance)]++;
		shotsTotal++;
		// Fired energy equals the bullet power, summed as a float.
		energyTotal += power;
	}
	
	/**
	 * Returns the hit ratio for the given distance.
	 * 
	 * @param distance Distance with respect to which the hit ratio will be returned.
	 * 
	 * @return The hit ratio: 0.0 <= hit ratio <= 1.0
	 */
	public final float hitRatio(int distance) {
		int index = Util.findSegmentationIndex(buckets, distance);
		// A bucket with no shots reports 0 instead of dividing by zero.
		if (shots[index] == 0) return 0.0f;
		return hits[index] / (float)shots[index];
	}
	
	/**
	 * Returns the overall hit ratio.
	 * 
	 * @return The hit ratio: 0.0 <= hit ratio <= 1.0
	 */
	public final float hitRatio() {
		if (shotsTotal == 0) return 0.0f;
		return hitsTotal / (float)shotsTotal;
	}
	
	/**
	 * Returns the number of shots in the statistic.
	 * 
	 * @return Number of shots.
	 */
	public final int shots() {
		return shotsTotal;
	}
	
	/**
	 * Returns the number of hits in the statistic.
	 * 
	 * @return Number of hits.
	 */
	public final int hits() {
		return hitsTotal;
	}
	
	/**
	 * Returns the amount of energy which was fired.
	 * 
	 * @return Fired energy.
	 */
	public final float energy() {
		return energyTotal;
	}
	
	/**
	 * Returns the damage which was done with the bullets.
	 * 
	 * @return Done damage.
	 */	
	public final float damage() {
		return damageTotal;
	}
	
	/**
	 * Returns the hit statistics as a string representation.
	 * The string will hold the overall real hit statistic and statistics for segmentation indices.
	 * 
	 * @return A string representation for the hit statistic.
	 */
	public String evaluate() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(hitRatio()).append(" (").append(hitsTotal).append("/").append(shotsTotal).append(")");
		buffer.append(" (").append(Math.round(damageTotal)).append(" damage / ").append(Math.round(energyTotal)).append(" energy)\n");
		for (int i = 0; i <= buckets.length; i++) {
			// Bucket i runs from bound i - 1 (or 0) to bound i. The last one is open-ended.
			buffer.append("  ").append(i == 0 ? 0 : buckets[i - 1]).append("-");
			buffer.append(i == buckets.length ? "oo" : Integer.toString(buckets[i])).append(": ");
			buffer.append(shots[i] == 0 ? 0.0f : hits[i] / (float)shots[i]).append(" (").append(hits[i]).append("/").append(shots[i]).append(")\n");
		}
		return buffer.toString();
	}
	
}
