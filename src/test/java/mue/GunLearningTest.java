/*
 * Checks that each learning gun learns from a wave. A target 200 east of us runs south while a
 * power 3 ScanWave with a real bullet flies toward it, and it is rescanned each tick until the
 * wave has reached it and removed itself. A fresh Knowledge then shows the target in its fire-time
 * state, and the gun's angle must now point close to where the target actually went.
 */
package mue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GunLearningTest {

    /**
     * A target 200 east of us runs south at full speed while a power 3 wave flies. When it is
     * seen again as it was at fire time, the gun aims where the target went.
     */
    @Test
    public void aWaveMovesTheChosenGuessFactorTowardWhereTheTargetWent() {
        TestRobot robot = new TestRobot();
        for (GunBase gun : new GunBase[] {new GuessFactorGun(robot), new AntiSurfGun(robot)}) {
            String name = "runner" + gun.getName();
            // Resetting the time makes both guns' runs identical.
            robot.time = 0;
            Knowledge knowledge = new Knowledge(robot);
            knowledge.update(robot.scan(name, 600, 300, 180, 8, 100));
            RobotData target = knowledge.getRobotData(name);
            // With no learned data, the gun aims straight at the target, due east.
            assertEquals(90, gun.getFireAngle(target, 3), 1e-9);
            ScanWave wave = new ScanWave(robot, target, 3);
            wave.addListener(gun);
            wave.fire(true);
            double y = 300;
            while (!robot.conditions.isEmpty()) {
                robot.tick();
                // Velocity 8 at heading 180 moves the target 8 south, lower y, each tick.
                y -= 8;
                knowledge.update(robot.scan(name, 600, y, 180, 8, 100));
            }
            // For y below 300 the angle exceeds 90: y = 236 gives 90 + atan(64 / 200), about
            // 107.7°.
            double went = Math.toDegrees(Math.atan2(200, y - 300));
            // The fresh Knowledge shows the target as at fire time, while the gun keeps what it
            // has learned.
            Knowledge again = new Knowledge(robot);
            again.update(robot.scan(name, 600, 300, 180, 8, 100));
            // The learned angle must lie within 3 degrees of where the target went.
            assertEquals(gun.getName(), went, gun.getFireAngle(again.getRobotData(name), 3), 3);
        }
    }
}
