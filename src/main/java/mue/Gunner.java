/*
 * Runs a robot that stands still and only aims and fires. run() builds Knowledge and a GunArray
 * with two learning guns, then loops once a turn: it starts the radar spinning if it has stopped,
 * lets the gun array aim and fire at the nearest enemy, and ends the turn with execute(). The
 * event handlers feed each event to Knowledge first, and only then pass scans and hits to the gun
 * array, so the guns always read data that already includes the current event. The hit report is
 * printed once per round, from whichever end-of-round event arrives.
 */
package mue;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;

/**
 * The robot that Robocode starts. It stands still, keeps its radar turning (locked on the last
 * enemy once only one is left), tracks the enemies with Knowledge and fires at the nearest one
 * through a GunArray that picks a gun per target.
 */
public class Gunner extends TeamRobot {

    /**
     * run() reads these two flags, so a subclass has to set them in its constructor, as GunnerTC
     * does.
     */
    protected boolean monitorVirtualHitRatio = false;
    protected boolean targetingChallenge = false;
    private Knowledge knowledge;
    private GunArray gunArray;
    /**
     * Lets report() print only once, even if both onDeath and onRoundEnded arrive.
     */
    private boolean reported = false;

    public void run() {
        // Both read the robot's getters, which work only from run() on.
        knowledge = new Knowledge(this);
        gunArray = new GunArray(this, monitorVirtualHitRatio, targetingChallenge);
        // Both guns start with the same rolling ratio, so neither is preferred before data, and
        // equal hit and miss factors make the rolling ratio an average over about the last 20
        // shots.
        gunArray.addGun(new GuessFactorGun(this), 0.1F, 0.05F, 0.05F);
        gunArray.addGun(new AntiSurfGun(this), 0.1F, 0.05F, 0.05F);
        // With both flags set, the body, gun and radar turn independently, so the radar turn set
        // in onScannedRobot is not changed by the gun's aiming.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        while (true) {
            // The radar spins from the start, and again once it has lost the last enemy.
            if (getRadarTurnRemaining() == 0.0) {
                setTurnRadarRight(Double.POSITIVE_INFINITY);
            }
            // The gun array aims, and possibly fires, with the state Knowledge has built from this
            // turn's status and scans.
            gunArray.doGun(knowledge.getNearestEnemy());
            // Ends the turn and applies every set* call made since the last execute().
            execute();
        }
    }

    /**
     * The first event of a turn, so Knowledge learns this turn's state before the scans. The
     * first turn's status arrives before run().
     */
    public void onStatus(StatusEvent event) {
        // The first turn's status arrives before run() has created Knowledge, so that event is
        // skipped.
        if (knowledge != null) {
            knowledge.execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        knowledge.update(event);
        // Knowledge is updated first, so getRobotData returns the data of this very scan.
        gunArray.onScan(knowledge.getRobotData(event.getName()));
        // One enemy left: twice the turn onto it, so the radar sweeps across it again next turn.
        if (getOthers() == 1) {
            // For example, with the radar at 10 and the enemy at 30, the relative angle is 20 and
            // the radar turns 40, ending 20 past the enemy.
            setTurnRadarRight(2.0 * Util.relativeAngle(getRadarHeading(), getHeading() + event.getBearing()));
        }
    }

    public void onRobotDeath(RobotDeathEvent event) {
        knowledge.update(event);
    }

    public void onBulletHit(BulletHitEvent event) {
        knowledge.update(event);
        gunArray.onBulletHit(event.getBullet(), event.getName());
    }

    public void onHitByBullet(HitByBulletEvent event) {
        knowledge.update(event);
    }

    public void onBulletHitBullet(BulletHitBulletEvent event) {
        knowledge.update(event);
    }

    public void onHitRobot(HitRobotEvent event) {
        knowledge.update(event);
    }

    /** A robot that dies before the round ends gets no RoundEndedEvent. */
    public void onDeath(DeathEvent event) {
        report();
    }

    public void onRoundEnded(RoundEndedEvent event) {
        report();
    }

    /** Prints the hit statistics and gun decisions once a round. */
    private void report() {
        if (!reported) {
            reported = true;
            out.println(gunArray.evaluate());
        }
    }
}
