/*
 * Test helper that runs a battle in the headless Robocode engine and records what the tests check.
 * run() prepares target/robocode as the engine's home: it copies in the built robot jar and the
 * samples jar and deletes robot.database. It then checks that every named robot is known, runs the
 * battle to its end and returns the listener. During the battle, onTurnEnded collects each mue
 * robot's console text and the power of its bullets in flight, and counts turns. onBattleCompleted
 * stores the ranked results. main prints both collections and exits.
 */
package mue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs a battle in the real Robocode engine with no window: the host's part only, kept with the
 * tests. The engine's home is target/robocode; its robots folder gets the robot jar built by
 * mvn package (target/mue.jar) and the robocode.samples jar.
 * Usage: Battle robots rounds, e.g. Battle mue.Gunner,sample.Walls 3
 */
public class Battle extends BattleAdaptor {

    /** What each of our robots (mue.*) printed on its console, by robot name. */
    final Map<String, StringBuilder> consoles = new LinkedHashMap<>();
    /** Power of our robots' bullets, once for each bullet and turn in flight. */
    final List<Double> powers = new ArrayList<>();
    /**
     * Set in onBattleCompleted; stays null until the battle has completed.
     */
    BattleResults[] results;
    /** Turns of all rounds. */
    int turns;

    public static void main(String[] args) throws Exception {
        // args[0] is a comma-separated list of robot names and args[1] is the number of rounds.
        Battle battle = run(args[0], Integer.parseInt(args[1]));
        for (Map.Entry<String, StringBuilder> console : battle.consoles.entrySet()) {
            System.out.println("==== console of " + console.getKey());
            System.out.print(console.getValue());
        }
        System.out.println("==== results");
        for (int i = 0; i < battle.results.length; i++) {
            BattleResults result = battle.results[i];
            System.out.printf("%d. %s: score %d, bullet damage %d, firsts %d%n", i + 1,
                result.getTeamLeaderName(), result.getScore(), result.getBulletDamage(), result.getFirsts());
        }
        System.exit(0);
    }

    static Battle run(String robots, int rounds) throws Exception {
        File home = new File("target/robocode");
        Path robotsFolder = new File(home, "robots").toPath();
        Files.createDirectories(robotsFolder);
        // In a copied checkout, the engine's robot database names the original's jars, and the
        // engine ran those. Without it, the engine reads the jars here afresh.
        Files.deleteIfExists(robotsFolder.resolve("robot.database"));
        // The file or folder that holds sample.Walls on the test classpath, which is the
        // robocode.samples jar.
        Path samples = Paths.get(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // REPLACE_EXISTING makes every run use the latest build.
        Files.copy(Paths.get("target/mue.jar"), robotsFolder.resolve("mue.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(samples, robotsFolder.resolve(samples.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        RobocodeEngine engine = new RobocodeEngine(home);
        // Returns specifications only for the names the engine finds. A shorter array means an
        // unknown name, which is rejected here rather than run as a smaller battle.
        RobotSpecification[] selected = engine.getLocalRepository(robots);
        if (selected.length != robots.split(",").length) {
            throw new IllegalArgumentException("Robocode knows only some of " + robots);
        }
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        // true makes runBattle wait until the battle is over, so results, consoles and powers are
        // complete when run() returns. The field is 800 by 600.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), selected), true);
        engine.close();
        return battle;
    }

    public void onTurnEnded(TurnEndedEvent event) {
        // Counts the turns of all rounds together.
        turns++;
        IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
        for (IRobotSnapshot robot : robots) {
            if (robot.getName().startsWith("mue.")) {
                // Each snapshot holds only the text printed in that turn, so appending the
                // snapshots builds the whole console. computeIfAbsent creates the buffer at the
                // robot's first turn.
                consoles.computeIfAbsent(robot.getName(), name -> new StringBuilder()).append(robot.getOutputStreamSnapshot());
            }
        }
        for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()) {
            // The owner index points into the robot array of the same snapshot. A bullet is added
            // once for every turn it is in flight, so powers holds repeated values.
            if (robots[bullet.getOwnerIndex()].getName().startsWith("mue.")) {
                powers.add(bullet.getPower());
            }
        }
    }

    public void onBattleCompleted(BattleCompletedEvent event) {
        // The results are sorted by rank, so index 0 is the winner.
        results = event.getSortedResults();
    }

    public void onBattleError(BattleErrorEvent event) {
        // Errors are printed but do not stop or fail the battle.
        System.err.println("Robocode: " + event.getError());
    }
}
