package mue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles of the robot as built (target/mue.jar) in the real Robocode engine.
 */
public class BattleIT {

    @Test
    public void gunnerFiresHitsAndReportsEveryGunsStatistics() throws Exception {
        Battle battle = Battle.run("mue.Gunner,sample.SpinBot", 2);
        String console = battle.consoles.get("mue.Gunner").toString();
        assertFalse(console, console.contains("Exception"));
        assertFalse(console, battle.powers.isEmpty());
        assertTrue(battle.results[battle.results[0].getTeamLeaderName().equals("mue.Gunner") ? 0 : 1].getBulletDamage() > 0);
        String report = console.substring(console.lastIndexOf("vs. sample.SpinBot"));
        String real = report.substring(report.indexOf("real hit statistics"), report.indexOf("virtual hit statistics"));
        String virtual = report.substring(report.indexOf("virtual hit statistics"));
        assertTrue(real, real.contains("GuessFactorGun") && real.contains("AntiSurfGun"));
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
