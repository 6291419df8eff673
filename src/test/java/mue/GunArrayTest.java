/*
 * Unit tests of GunArray with the two learning guns, driven by TestRobot and a real Knowledge. Our
 * robot stands at 400, 300, and targets are scanned east of it on the same y. power() clears
 * firePower before each doGun, so a null result means no fire was set in that call. The tests
 * cover how power depends on distance and energy, the gun heat and aim conditions for firing, a
 * StatisticWave's hits, misses and rolling ratios, gun switching by rolling ratio and the final
 * decision after the evaluation shots. The virtual statistics outlive the GunArray, so every test
 * uses target names of its own.
 */
package mue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * GunArray as the robot joins it: DirectGun and the two learning guns with virtual statistics.
 * Statistics are static and kept by target name, so every test has targets of its own.
 */
public class GunArrayTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh robot and
     * Knowledge.
     */
    private final TestRobot robot = new TestRobot();
    private final Knowledge knowledge = new Knowledge(robot);

    private GunArray gunArray() {
        // Neither monitoring nor the targeting challenge is on, so power follows distance and
        // energy.
        GunArray gunArray = new GunArray(robot, false, false);
        // An initial ratio of 0.5 and factors of 0.1 produce the expected ratios below, 0.55 after
        // a hit and 0.45 after a miss.
        gunArray.addGun(new GuessFactorGun(robot), 0.5F, 0.1F, 0.1F);
        gunArray.addGun(new AntiSurfGun(robot), 0.5F, 0.1F, 0.1F);
        return gunArray;
    }

    /** A standing target scanned east of us (we stand at 400, 300). */
    private RobotData target(String name, double x, double energy) {
        // The scan arguments after the position are heading 0, velocity 0 and the given energy, so
        // the target stands still.
        knowledge.update(robot.scan(name, x, 300, 0, 0, energy));
        return knowledge.getRobotData(name);
    }

    /** The power that doGun sets to fire next turn, or null. */
    private Double power(GunArray gunArray, RobotData target) {
        gunArray.firePower = null;
        gunArray.doGun(target);
        return gunArray.firePower;
    }

    @Test
    public void powerFollowsTheDistanceProfileTheKillPowerAndTheEnergyReserve() {
        GunArray gunArray = gunArray();
        // A gun heading of 90 points east, at every target of this test.
        robot.gunHeading = 90;
        RobotData near = target("powerNear", 500, 100);
        RobotData far = target("powerFar", 700, 100);
        // The near target is 100 away and the far target 300 away, with full energy on both sides.
        assertEquals(2.999, power(gunArray, near), 1e-9);
        assertEquals(1.92, power(gunArray, far), 1e-9);
        // 4 energy left: power 1 kills.
        assertEquals(1.01, power(gunArray, target("powerWeak", 700, 4)), 1e-9);
        // With our own energy down to 2, the powers for the same targets drop.
        robot.energy = 2;
        assertEquals(1.57, power(gunArray, far), 1e-9);
        assertEquals(1.98, power(gunArray, near), 1e-9);
    }

    @Test
    public void firesOnlyWhenTheGunIsCoolAndOnTarget() {
        GunArray gunArray = gunArray();
        RobotData target = target("fire", 700, 100);
        // A gun heading of 0 points north while the target is east, so the gun is off target and
        // nothing is set.
        robot.gunHeading = 0;
        gunArray.doGun(target);
        assertNull(gunArray.firePower);
        robot.gunHeading = 90;
        // Gun heat 0.3 is too hot to set a shot. At 0.1 the power is set, and the bullet leaves
        // the next turn, once the heat is 0 and the time has moved on.
        robot.gunHeat = 0.3;
        gunArray.doGun(target);
        assertNull(gunArray.firePower);
        robot.gunHeat = 0.1;
        gunArray.doGun(target);
        assertEquals(1.92, gunArray.firePower, 1e-9);
        robot.gunHeat = 0;
        robot.time++;
        gunArray.doGun(target);
        assertEquals(Arrays.asList(1.92), robot.fired);
        // "(0/1)" shows one real shot with no hit yet.
        assertTrue(gunArray.evaluate("fire").contains("(0/1)"));
        // A real shot also starts a StatisticWave for the virtual bullets.
        assertTrue(robot.conditions.stream().anyMatch(condition -> condition instanceof StatisticWave));
    }

    @Test
    public void statisticWaveCountsHitsAndMissesAndRollsTheRatios() {
        GunArray gunArray = gunArray();
        RobotData target = target("wave", 600, 100);
        Gun onTarget = gunArray.getGun("GuessFactorGun");
        Gun offTarget = gunArray.getGun("AntiSurfGun");
        StatisticWave wave = new StatisticWave(gunArray, robot, target, 2);
        // 200 away, 5 degrees off passes through the 38 wide box, 10 degrees off misses it.
        wave.addGun(onTarget, 85);
        // 200 * tan 5° is about 17.5, inside the box's half width of 19, while 200 * tan 10° is
        // about 35, outside it.
        wave.addGun(offTarget, 80);
        wave.fire();
        // At 14 a tick, 30 ticks reach 420, well past 200 + 19, so the wave must have removed
        // itself.
        for (int i = 0; i < 30; i++) {
            robot.tick();
        }
        assertTrue(robot.conditions.isEmpty());
        VirtualHitStatistic hits = gunArray.getVirtualStatistic("wave", "GuessFactorGun");
        VirtualHitStatistic misses = gunArray.getVirtualStatistic("wave", "AntiSurfGun");
        assertEquals(1, hits.hits());
        assertEquals(1, hits.shots());
        assertEquals(0, misses.hits());
        assertEquals(1, misses.shots());
        // One hit moves 0.5 to 0.55 and one miss moves it to 0.45.
        assertEquals(0.55, hits.rollingHitRatio(200), 1e-6);
        assertEquals(0.45, misses.rollingHitRatio(200), 1e-6);
        // Distance 100 lies in another bucket, which keeps its initial 0.5.
        assertEquals(0.5, hits.rollingHitRatio(100), 1e-6);
        // A dead target drops the wave without a miss.
        wave = new StatisticWave(gunArray, robot, target, 2);
        wave.addGun(offTarget, 80);
        wave.fire();
        // The target dies before any tick, so the wave's first test() drops it.
        knowledge.update(new robocode.RobotDeathEvent("wave"));
        robot.tick();
        robot.tick();
        assertTrue(robot.conditions.isEmpty());
        // Still one shot, so the dropped wave reported no miss.
        assertEquals(1, misses.shots());
    }

    @Test
    public void keepsTheActiveGunUnlessAnotherBeatsItByChangeDiff() {
        GunArray gunArray = gunArray();
        RobotData target = target("switch", 700, 100);
        Gun active = gunArray.selectBestGun(target, null);
        // Picks whichever gun is not the active one.
        Gun other = gunArray.getGun(active.getName().equals("AntiSurfGun") ? "GuessFactorGun" : "AntiSurfGun");
        // 0.5 rolls to 0.55, not more than CHANGE_DIFF above the active gun's 0.5.
        gunArray.addHit("switch", other, 300, 2);
        assertSame(active, gunArray.selectBestGun(target, null));
        // 0.595 is.
        gunArray.addHit("switch", other, 300, 2);
        assertSame(other, gunArray.selectBestGun(target, null));
    }

    @Test
    public void decidesForTheBestHitRatioOnceEveryGunHasTheEvaluationShots() {
        // In a one-round battle one rating decides.
        robot.numRounds = 1;
        GunArray gunArray = gunArray();
        RobotData target = target("decide", 700, 100);
        Gun better = gunArray.getGun("AntiSurfGun");
        Gun worse = gunArray.getGun("GuessFactorGun");
        // The better gun ends with 200 hits in 300 shots, about 0.67.
        for (int i = 0; i < 200; i++) {
            gunArray.addHit("decide", better, 300, 2);
        }
        for (int i = 0; i < 100; i++) {
            gunArray.addMiss("decide", better, 300, 2);
        }
        // The worse gun reaches 299 shots here, one short of the 300 needed, so no decision is
        // made yet.
        for (int i = 0; i < 280; i++) {
            gunArray.addMiss("decide", worse, 300, 2);
        }
        for (int i = 0; i < 19; i++) {
            gunArray.addHit("decide", worse, 300, 2);
        }
        assertTrue(gunArray.evaluate("decide").startsWith("no final gun decision"));
        // The 300th shot of the last gun.
        gunArray.addHit("decide", worse, 300, 2);
        assertTrue(gunArray.evaluate("decide").startsWith("switched to AntiSurfGun in round 1"));
        // The worse gun has the better rolling ratio now, but the decision holds.
        assertTrue(gunArray.getVirtualStatistic("decide", "GuessFactorGun").rollingHitRatio(300)
            > gunArray.getVirtualStatistic("decide", "AntiSurfGun").rollingHitRatio(300));
        assertSame(better, gunArray.selectBestGun(target, null));
        // evaluate() with no target name still returns text for all the targets seen.
        assertFalse(gunArray.evaluate().isEmpty());
    }
}
