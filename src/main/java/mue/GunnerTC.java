/*
 * Gunner that always fires at power 3 and keeps measuring virtual hit ratios.
 */
package mue;

/**
 * Gunner for a targeting challenge: the gun always fires at power 3, and the virtual hit ratios
 * keep being measured after the gun decision.
 */
public class GunnerTC extends Gunner {

    public GunnerTC() {
        monitorVirtualHitRatio = true;
        targetingChallenge = true;
    }
}
