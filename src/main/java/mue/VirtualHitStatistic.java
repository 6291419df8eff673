/*
 * Virtual hit statistic that adds a rolling hit ratio for each distance bucket on top of
 * HitStatistic's counts. Both addHit and addMiss count the shot through addShot. A hit also counts
 * in the base statistic and moves the bucket's ratio toward 1 by the hit factor. A miss only
 * decays the ratio toward 0 by the miss factor. The rolling ratio lets recent shots outweigh old
 * ones, and rollingHitRatio reads it back through the same bucket lookup.
 */
package mue;

import java.util.Arrays;

/**
 * Hit statistic of virtual bullets. Besides the counts of HitStatistic it keeps a rolling hit
 * ratio for every segmentation index, so recent shots weigh more than old ones.
 * 
 * @see HitStatistic
 */
class VirtualHitStatistic extends HitStatistic {

	/** Rolling hit ratio dependent on the segmentation index. */
	private float[] rollingHits;
	private float hitRollingFactor;
	private float missRollingFactor;
	
	/**
	 * Creates a new VirtualHitStatistic instance.
	 * 
	 * @param newBuckets Bucket bounds for the statistic.
	 * @param newInitialValue Rolling hit ratio before the first shot.
	 * @param newHitRollingFactor Share by which a hit moves the rolling ratio toward 1.
	 * @param newMissRollingFactor Share by which a miss moves the rolling ratio toward 0.
	 */
	public VirtualHitStatistic(
		int[] newBuckets,
		float newInitialValue,
		float newHitRollingFactor,
		float newMissRollingFactor) {
		super(newBuckets);
		// One more entry than there are bounds, because findSegmentationIndex can return
		// buckets.length for distances beyond the last bound.
		rollingHits = new float[buckets.length + 1];
		Arrays.fill(rollingHits, newInitialValue);
		hitRollingFactor = newHitRollingFactor;
		missRollingFactor = newMissRollingFactor;
	}
	
	/**
	 * Adds a virtual shot that hit.
	 * 
	 * @param distance Distance between shooter and target.
	 * @param power Firepower of the shot added.
	 */
	public void addHit(int distance, double power) {
		// addShot counts the shot and the base addHit counts the hit, so one hit gives hits 1 and
		// shots 1, as GunArrayTest checks.
		addShot(distance, power);
		super.addHit(distance, power);
		int index = Util.findSegmentationIndex(buckets, distance);
		// Moves the ratio a share of the way toward 1. From 0.5 with a factor of 0.1 it becomes
		// 0.5 + 0.5 * 0.1 = 0.55, and it stays below 1 for factors below 1.
		rollingHits[index] += (1.0f - rollingHits[index]) * hitRollingFactor;
	}
	
	/**
	 * Adds a virtual shot that missed.
	 * 
	 * @param distance Distance between shooter and target.
	 * @param power Firepower of the shot added.
	 */
	public void addMiss(int distance, double power) {
		addShot(distance, power);
		// Shrinks the ratio by the miss factor: 0.5 * 0.9 = 0.45. Only the shot is counted, not a
		// hit.
		rollingHits[Util.findSegmentationIndex(buckets, distance)] *= 1.0f - missRollingFactor;
	}
	
	/**
	 * Returns the rolling hit ratio for the given distance.
	 * 
	 * @param distance Distance with respect to which the ratio will be returned.
	 * 
	 * @return The rolling hit ratio: 0.0 <= ratio <= 1.0 for factors in that range.
	 */
	public final float rollingHitRatio(int distance) {
		// Uses the same bucket lookup as addHit and addMiss, so distances in different buckets
		// have separate ratios.
		return rollingHits[Util.findSegmentationIndex(buckets, distance)];
	}
	
	/**
	 * Returns the hit statistic followed by the rolling hit ratio of every segmentation index.
	 * 
	 * @return A string representation for the virtual hit statistic.
	 */
	public String evaluate() {
		// Arrays.toString prints each bucket's ratio in index order, for example [0.55, 0.5].
		return super.evaluate() + "  rolling: " + Arrays.toString(rollingHits) + "\n";
	}
}
