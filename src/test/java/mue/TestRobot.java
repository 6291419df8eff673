/*
 * Lets tests script a TeamRobot by assigning package fields that the overridden getters return,
 * and builds scan events from absolute enemy positions so Knowledge receives the bearing and
 * distance the engine would give.
 */
package mue;

import java.util.ArrayList;
import java.util.List;

import robocode.Bullet;
import robocode.Condition;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * A robot with fixed getters for the rules that need one, on an 800x600 field with one enemy. It
 * records gun turns, fired powers and custom events; tick() tests the custom events as the engine
 * does each turn.
 */
class TestRobot extends TeamRobot {

    /**
     * The robot starts at the centre of the 800x600 field.
     */
    double x = 400;
    double y = 300;
    double energy = 100;
    double gunHeading;
    double gunHeat;
    long time;
    int numRounds = 10;
    /**
     * Each accepted setFireBullet power is appended here, and the list size also numbers the
     * returned bullets.
     */
    final List<Double> fired = new ArrayList<>();
    final List<Condition> conditions = new ArrayList<>();

    void tick() {
        time++;
        // The loop runs over a copy so that a condition whose test() calls removeCustomEvent does
        // not break it.
        for (Condition condition : new ArrayList<>(conditions)) {
            condition.test();
        }
    }

    /** A scan of the named enemy at (enemyX, enemyY) this turn; the robot's heading is 0. */
    ScannedRobotEvent scan(String name, double enemyX, double enemyY, double heading, double velocity, double enemyEnergy) {
        // atan2 takes the x offset first, giving a Robocode bearing clockwise from north; with
        // heading 0 it is also absolute, e.g. an enemy at (600, 300) gives pi/2 at distance 200.
        ScannedRobotEvent event = new ScannedRobotEvent(name, enemyEnergy, Math.atan2(enemyX - x, enemyY - y),
            Math.hypot(enemyX - x, enemyY - y), Math.toRadians(heading), velocity);
        // The event carries the current clock so that it lines up with the turn that execute()
        // just handled.
        event.setTime(time);
        return event;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getHeading() { return 0; }
    public double getVelocity() { return 0; }
    public double getEnergy() { return energy; }
    public long getTime() { return time; }
    public double getBattleFieldWidth() { return 800; }
    public double getBattleFieldHeight() { return 600; }
    public int getOthers() { return 1; }
    public boolean isTeammate(String name) { return false; }
    public int getNumRounds() { return numRounds; }
    public int getRoundNum() { return 0; }
    public double getGunHeat() { return gunHeat; }
    public double getGunCoolingRate() { return 0.1; }
    public double getGunHeading() { return gunHeading; }
    public double getTurnRemaining() { return 0; }
    public double getDistanceRemaining() { return 0; }
    public void setTurnGunRight(double degrees) { }
    public void addCustomEvent(Condition condition) { conditions.add(condition); }
    public void removeCustomEvent(Condition condition) { conditions.remove(condition); }

    public Bullet setFireBullet(double power) {
        // While the gun is hot nothing is fired or recorded, and null is returned.
        if (gunHeat > 0) {
            return null;
        }
        fired.add(power);
        // Bullet ids start at 1 and follow the order of firing.
        return new Bullet(gunHeading, x, y, power, "mue.Gunner", null, true, fired.size());
    }
}
