/*
 * Drives a Knowledge built on a TestRobot through scripted turns and checks what the resulting
 * RobotData and BulletData report. Each turn sets the robot's clock, calls execute() and then
 * feeds one scan of the single enemy. The tests cover position and orbit direction from scans,
 * acceleration timing, enemy energy drops read as shots, and the events that end a bullet's
 * tracking.
 */
package mue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;

public class KnowledgeTest {

    private final TestRobot robot = new TestRobot();
    /**
     * Knowledge is built on this same robot, and the tests change that robot's time and x fields
     * between calls.
     */
    private final Knowledge knowledge = new Knowledge(robot);

    /** One turn as the robot runs it: execute() first, then the scan. */
    private RobotData turn(long time, double x, double y, double heading, double velocity, double energy) {
        robot.time = time;
        knowledge.execute();
        knowledge.update(robot.scan("enemy", x, y, heading, velocity, energy));
        return knowledge.getRobotData("enemy");
    }

    @Test
    public void scansGivePositionOrbitDirectionAndAccelerationTiming() {
        // East of us, heading south: clockwise around us.
        RobotData enemy = turn(0, 600, 300, 180, 8, 100);
        // The robot sits at (400, 300), so the scan gives bearing 90 degrees and distance 200,
        // which must map back to (600, 300).
        assertEquals(600, enemy.getX(), 1e-9);
        assertEquals(300, enemy.getY(), 1e-9);
        assertEquals(1, enemy.getOrbitDirection());
        assertEquals(0, enemy.getTimeSinceLastAcceleration());
        // Two turns at speed 8 heading south from y 300 gives 300 - 2 * 8 = 284.
        assertEquals(284, enemy.guessPosition(2).getY(), 1e-9);
        // Backing up while facing north still moves south.
        turn(1, 600, 292, 0, -8, 100);
        assertEquals(1, enemy.getOrbitDirection());
        turn(2, 600, 300, 0, 8, 100);
        // Moving north now while east of us, so the orbit is counterclockwise.
        assertEquals(-1, enemy.getOrbitDirection());
        assertEquals(2, enemy.getTimeSinceLastAcceleration());
        turn(3, 600, 304, 0, 4, 100);
        // Speed falls from 8 to 4, so deceleration counts as this turn, the acceleration clock
        // keeps running to 3, and getAcceleration reports -1.
        assertEquals(0, enemy.getTimeSinceLastDeceleration());
        assertEquals(3, enemy.getTimeSinceLastAcceleration());
        assertEquals(-1, enemy.getAcceleration());
        // North-east of us.
        turn(4, 500, 400, 0, 0, 100);
        assertEquals(500, enemy.getX(), 1e-9);
        assertEquals(400, enemy.getY(), 1e-9);
    }

    @Test
    public void anEnergyDropIsAShotButTheDamageOfOurBulletIsNot() {
        turn(0, 600, 300, 0, 0, 100);
        // The robot moves after turn 0, so the shot's aim can be checked against the old x of 400.
        robot.x = 420;
        turn(1, 600, 300, 0, 0, 97.5);
        BulletData shot = knowledge.lastBulletFired();
        // The drop from 100 to 97.5 is a shot of power 2.5, dated to the turn before it was seen.
        assertEquals(2.5, shot.getPower(), 1e-9);
        assertEquals(600, shot.getOriginX(), 1e-9);
        assertEquals(0, shot.getTime());
        // Aimed at where we were the turn before.
        assertEquals(400, shot.getRobotX(), 1e-9);
        robot.time = 2;
        // Our power 0.5 bullet does 4 * 0.5 = 2 damage, so the enemy's 97.5 to 95.5 is explained
        // by the hit.
        BulletHitEvent hit = new BulletHitEvent("enemy", 95.5, new Bullet(90, 600, 300, 0.5, "mue.Gunner", "enemy", false, 1));
        hit.setTime(2);
        knowledge.update(hit);
        turn(2, 600, 300, 0, 0, 95.5);
        assertSame(shot, knowledge.lastBulletFired());
        // A drop of more than 3 is no shot either.
        turn(3, 600, 300, 0, 0, 91);
        assertSame(shot, knowledge.lastBulletFired());
    }

    @Test
    public void theBulletThatHitsUsOrOurBulletIsDeactivated() {
        turn(0, 600, 300, 0, 0, 100);
        // A drop of 3 is a power 3 shot, with speed 20 - 3 * 3 = 11.
        turn(1, 600, 300, 0, 0, 97);
        BulletData first = knowledge.lastBulletFired();
        // Speed 11 from (600, 300) at time 0 reaches our edge at time 17.
        robot.time = 17;
        HitByBulletEvent hitUs = new HitByBulletEvent(Math.PI / 2, new Bullet(270, 418, 300, 3, "enemy", "mue.Gunner", false, 1));
        hitUs.setTime(17);
        knowledge.update(hitUs);
        assertFalse(first.isActive());
        // The 9 energy the enemy gains from the hit is no shot; the drop of 2 after it is.
        turn(17, 600, 300, 0, 0, 106);
        assertSame(first, knowledge.lastBulletFired());
        turn(18, 600, 300, 0, 0, 104);
        BulletData second = knowledge.lastBulletFired();
        assertEquals(2, second.getPower(), 1e-9);
        // The first bullet is no longer active, so only the second remains.
        assertEquals(1, knowledge.activeBullets().size());
        robot.time = 23;
        // The enemy's power 2 shot from time 17 moves 20 - 3 * 2 = 14 per turn, so by time 23 it
        // is at 600 - 6 * 14 = 516, where our bullet meets it.
        BulletHitBulletEvent hitBullet = new BulletHitBulletEvent(
            new Bullet(90, 516, 300, 1, "mue.Gunner", null, false, 2), new Bullet(270, 516, 300, 2, "enemy", null, false, 3));
        hitBullet.setTime(23);
        knowledge.update(hitBullet);
        assertFalse(second.isActive());
        assertTrue(knowledge.activeBullets().isEmpty());
    }
}
