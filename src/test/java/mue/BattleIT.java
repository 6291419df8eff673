package mue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.BattleResults;

/**
 * Battles of the robot as built (target/mue.jar) in the real Robocode engine.
 */
public class BattleIT {

    @Test
    public void gunnerFiresHitsAndReportsEveryGunEachRound() throws Exception {
        Battle battle = Battle.run("mue.Gunner,sample.SpinBot", 2);
        String console = battle.consoles.get("mue.Gunner").toString();
        assertFalse(console, console.contains("Exception"));
        assertFalse(console, battle.powers.isEmpty());
        for (BattleResults result : battle.results) {
            if (result.getTeamLeaderName().equals("mue.Gunner")) {
                assertTrue(result.getBulletDamage() > 0);
            }
        }
        // One report a round, whether the robot lived to the end of the round or not.
        assertEquals(console, 3, console.split("old target data").length);
        assertEquals(console, 3, console.split("vs. sample.SpinBot").length);
        // The radar stays on the last enemy, so the guns aim from a fresh scan nearly every turn.
        String stale = console.substring(console.lastIndexOf("old target data: ") + 17);
        int oldTargetData = Integer.parseInt(stale.substring(0, stale.indexOf('\n')));
        assertTrue(oldTargetData + " of " + battle.turns, oldTargetData < battle.turns / 20);
        String report = console.substring(console.lastIndexOf("vs. sample.SpinBot"));
        report = report.substring(0, report.indexOf("\n\n", report.indexOf("virtual hit statistics")));
        String real = report.substring(report.indexOf("real hit statistics"), report.indexOf("virtual hit statistics"));
        String virtual = report.substring(report.indexOf("virtual hit statistics"));
        // Real statistics list the guns that fired at this enemy.
        assertTrue(real, real.contains("GuessFactorGun") || real.contains("AntiSurfGun"));
        assertTrue(virtual, virtual.contains("GuessFactorGun") && virtual.contains("AntiSurfGun") && virtual.contains("rolling"));
    }

    @Test
    public void gunnerTCFiresAtPowerThree() throws Exception {
        Battle battle = Battle.run("mue.GunnerTC,sample.Target", 1);
        assertFalse(battle.powers.isEmpty());
        for (double power : battle.powers) {
            assertEquals(3.0, power, 1e-9);
        }
    }
}
