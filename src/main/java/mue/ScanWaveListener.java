package mue;

/**
 * Is notified by a ScanWave once the wave has reached its target.
 */
interface ScanWaveListener {

    /**
     * Called by ScanWave.test() when the wave reaches the target.
     *
     * @param target Name of the target.
     * @param fireSnapshot The state of shooter and target at fire time.
     * @param targetX X coordinate of the target when the wave reached it.
     * @param targetY Y coordinate of the target when the wave reached it.
     * @param real true if a real bullet was fired with the wave, false for a virtual one.
     */
    void onScanWave(String target, FireSnapshot fireSnapshot, double targetX, double targetY, boolean real);
}
