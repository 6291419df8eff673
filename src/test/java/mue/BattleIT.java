/*
 * Integration tests that run the robot jar built by mvn package in the real engine. Two tests call
 * Battle.run in this JVM and check the console reports, real bullet damage and bullet powers. The
 * copy test patches a copy of the jar under target/original so that its report prints in capitals.
 * It runs Battle in a separate JVM in each folder, so that each run resolves target/robocode
 * against its own checkout, and checks that each folder runs its own jar.
 */
package mue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import robocode.BattleResults;

/**
 * Battles of the robot as built (target/mue.jar) in the real Robocode engine.
 */
public class BattleIT {

    @Test
    public void gunnerFiresHitsAndReportsEveryGunEachRound() throws Exception {
        // Two rounds against a single enemy, so the radar lock and the per-round reports both come
        // into play.
        Battle battle = Battle.run("mue.Gunner,sample.SpinBot", 2);
        String console = battle.consoles.get("mue.Gunner").toString();
        // The console is passed as the assertion message, so a failure shows what the robot
        // printed.
        assertFalse(console, console.contains("Exception"));
        assertFalse(console, battle.powers.isEmpty());
        for (BattleResults result : battle.results) {
            if (result.getTeamLeaderName().equals("mue.Gunner")) {
                // Bullet damage above 0 means at least one real bullet hit.
                assertTrue(result.getBulletDamage() > 0);
            }
        }
        // One report a round, whether the robot lived to the end of the round or not.
        assertEquals(console, 3, console.split("old target data").length);
        assertEquals(console, 3, console.split("vs. sample.SpinBot").length);
        // The radar stays on the last enemy, so the guns aim from a fresh scan nearly every turn.
        String stale = console.substring(console.lastIndexOf("old target data: ") + 17);
        int oldTargetData = Integer.parseInt(stale.substring(0, stale.indexOf('\n')));
        // Fewer than one turn in 20: with 2000 turns, fewer than 100 stale aims.
        assertTrue(oldTargetData + " of " + battle.turns, oldTargetData < battle.turns / 20);
        String report = console.substring(console.lastIndexOf("vs. sample.SpinBot"));
        // The report ends at the first blank line after its virtual statistics section.
        report = report.substring(0, report.indexOf("\n\n", report.indexOf("virtual hit statistics")));
        String real = report.substring(report.indexOf("real hit statistics"), report.indexOf("virtual hit statistics"));
        String virtual = report.substring(report.indexOf("virtual hit statistics"));
        // Real statistics list the guns that fired at this enemy.
        assertTrue(real, real.contains("GuessFactorGun") || real.contains("AntiSurfGun"));
        // Every gun fires a virtual bullet with each shot, so the virtual section names both guns
        // and their rolling ratios.
        assertTrue(virtual, virtual.contains("GuessFactorGun") && virtual.contains("AntiSurfGun") && virtual.contains("rolling"));
    }

    @Test
    public void aCopyOfABuiltCheckoutRunsItsOwnJar() throws Exception {
        // The original checkout's older build printed its report in capitals.
        Path original = Paths.get("target/original/target/mue.jar");
        Files.createDirectories(original.getParent());
        Files.copy(Paths.get("target/mue.jar"), original, StandardCopyOption.REPLACE_EXISTING);
        // Opens the jar as a zip file system, so the class file can be rewritten in place.
        try (FileSystem jar = FileSystems.newFileSystem(original, (ClassLoader) null)) {
            Path gunArray = jar.getPath("mue/GunArray.class");
            // ISO-8859-1 maps every byte to one char and back, so only the replaced text changes.
            // The replacement has the same length, so the length-prefixed string in the class file
            // stays valid.
            String code = new String(Files.readAllBytes(gunArray), StandardCharsets.ISO_8859_1);
            Files.write(gunArray, code.replace("old target data", "OLD TARGET DATA").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The child JVM runs in target/original, so Battle uses target/original/target/robocode
        // and the patched jar.
        assertTrue(battle("target/original").contains("OLD TARGET DATA"));
        // The copy keeps the engine's settings and its robot database, which names the original's jars.
        for (String file : new String[] {"config/robocode.properties", "robots/robot.database"}) {
            Path copy = Paths.get("target/robocode", file);
            Files.createDirectories(copy.getParent());
            Files.copy(Paths.get("target/original/target/robocode", file), copy, StandardCopyOption.REPLACE_EXISTING);
        }
        // The run here still has to print in lower case, which shows that this checkout's own jar
        // ran.
        assertTrue(battle(".").contains("old target data"));
    }

    /** The README's battle of mue.Gunner in the given checkout, in a JVM of its own as a user runs it. */
    private static String battle(String folder) throws Exception {
        // Uses the same java binary, JVM arguments and classpath as the test, so the child can run
        // mue.Battle.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "mue.Battle", "mue.Gunner,sample.Target", "1"));
        File output = new File(folder, "target/battle.txt");
        // The working directory resolves Battle's relative paths inside the folder. stderr is
        // merged into the output file, and waitFor blocks until the child exits.
        new ProcessBuilder(command).directory(new File(folder)).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gunnerTCFiresAtPowerThree() throws Exception {
        Battle battle = Battle.run("mue.GunnerTC,sample.Target", 1);
        assertFalse(battle.powers.isEmpty());
        for (double power : battle.powers) {
            // Every bullet in flight, counted once per turn, has power 3 within 1e-9.
            assertEquals(3.0, power, 1e-9);
        }
    }
}
