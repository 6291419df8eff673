package mue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * The class Knowledge is a container for detailed information about all robots
 * on the battle field and nearby bullets.
 */
class Knowledge {
    protected static final int INACTIVITY_TIME = 200;
    private Map robots = new HashMap(20);
    private TeamRobot owner;
    private List bullets;
    private BulletData lastBullet;
    private long maxBulletTime;
    private long lastEnergyChange;
    private double lastHeading;
    private int lastVelocity;
    private double lastX;
    private double lastY;
    private double oldHeading;
    private int oldVelocity;
    private double oldX;
    private double oldY;
    private int oldAcceleration;
    private double lastEnergy;

    /** Creates a new instance of Knowledge */
    public Knowledge(TeamRobot newOwner) {
        owner = newOwner;
        lastEnergyChange = 0;
        bullets = new LinkedList();
        lastBullet = null;
        // A bullet is kept at most as long as the slowest bullet (speed 11 at power 3) needs to
        // cross the field diagonally. For example, an 800x600 field has a 1000 diagonal, and
        // 1000/11 rounds up to 91 ticks.
        maxBulletTime =
            (long) Math.ceil(
                Math.sqrt(
                    owner.getBattleFieldWidth() * owner.getBattleFieldWidth()
                        + owner.getBattleFieldHeight()
                            * owner.getBattleFieldHeight())
                    / 11);
        oldVelocity = 0;
        lastVelocity = 0;
        oldAcceleration = 0;
        lastX = owner.getX();
        lastY = owner.getY();
        lastHeading = owner.getHeading();
        lastVelocity = (int) Math.round(owner.getVelocity());
        lastEnergy = owner.getEnergy();
    }

    /**
     * Called at the beginning of a turn. Sets the most recent information about
     * the robot state. This information is needed when a bullet is detected
     * because a drop in energy was measured.
     */
    public void execute() {
        // This must run before the shift below, because it compares the two previous turns. The
        // result is the acceleration sign for the step that ends at the old values.
        if (Math.abs(oldVelocity) < Math.abs(lastVelocity)) {
            oldAcceleration = 1;
        }
        else {
            if (Math.abs(oldVelocity) > Math.abs(lastVelocity)) {
                oldAcceleration = -1;
            }
            else {
                oldAcceleration = 0;
            }
        }
        oldX = lastX;
        oldY = lastY;
        oldHeading = lastHeading;
        oldVelocity = lastVelocity;
        lastX = owner.getX();
        lastY = owner.getY();
        lastHeading = owner.getHeading();
        lastVelocity = (int) Math.round(owner.getVelocity());
        double energyChange = lastEnergy - owner.getEnergy();
        // A drop of exactly 0.1 while the inactivity timer has expired is the steady inactivity
        // drain, so it does not count as activity and cannot keep resetting the timer.
        if (Math.abs(energyChange) > 0.0001
            && (!inactivityTimerExpired()
                || Math.abs(energyChange - 0.1) > 0.0001)) {
            updateEnergyChange(owner.getTime());
        }
        lastEnergy = owner.getEnergy();
    }

    /**
     * Updates information about a robot, based on a scan event. If no bullet
     * was detected, but is plausible to assume that the scanned robot fired
     * one, it is stored.
     */
    public void update(ScannedRobotEvent event) {
        RobotData robot = (RobotData) robots.get(event.getName());
        if (robot == null) {
            // Bounds are inset by 18 on each side because a robot's centre stays at least half its
            // 36-pixel width away from the walls.
            robot =
                new RobotData(
                    this,
                    event.getName(),
                    18,
                    18,
                    owner.getBattleFieldWidth() - 18,
                    owner.getBattleFieldHeight() - 18);
            robots.put(event.getName(), robot);
        }
        BulletData bullet =
            robot.update(event, owner.getX(), owner.getY(), owner.getHeading());
        // Only enemy bullets are stored. The newest goes to the front.
        if (bullet != null && !owner.isTeammate(robot.getName())) {
            bullets.add(0, bullet);
            lastBullet = bullet;
        }
    }

    /** Informs the robot that the scanned opponent has died. */
    public void update(RobotDeathEvent event) {
        RobotData robot = (RobotData) robots.get(event.getName());
        if (robot != null) {
            BulletData bullet = robot.update(event);
            if (bullet != null && !owner.isTeammate(robot.getName())) {
                bullets.add(0, bullet);
                lastBullet = bullet;
            }
        }
    }

    /**
     * Informs the robot that one of its own bullets has hit another robot.
     */
    public void update(BulletHitEvent event) {
        RobotData robot = (RobotData) robots.get(event.getName());
        if (robot != null) {
            BulletData bullet = robot.update(event);
            if (bullet != null && !owner.isTeammate(robot.getName())) {
                bullets.add(0, bullet);
                lastBullet = bullet;
            }
        }
    }

    /** Informs the robot that an opposing robot has hit it with a bullet. */
    public void update(HitByBulletEvent event) {
        RobotData robot = (RobotData) robots.get(event.getName());
        if (robot != null) {
            // The predicted bullet that hit us is deactivated before the robot record is updated,
            // so it is no longer reported as incoming.
            BulletData bullet = getBullet(event.getBullet(), event.getTime());
            if (bullet != null) {
                bullet.deactivate();
            }
            bullet = robot.update(event);
            if (bullet != null && !owner.isTeammate(robot.getName())) {
                bullets.add(0, bullet);
                lastBullet = bullet;
            }
        }
    }

    /**
     * Deactivates the predicted bullet that was hit by one of the robot's own
     * bullets.
     */
    public void update(BulletHitBulletEvent event) {
        BulletData bullet = getBullet(event.getHitBullet(), event.getTime());
        if (bullet != null) {
            bullet.deactivate();
        }
    }

    /**
     * Informs the robot that it has collided with a robot. The collision damage
     * is taken into account when looking for a drop in the robot's energy.
     */
    public void update(HitRobotEvent event) {
        RobotData robot = (RobotData) robots.get(event.getName());
        if (robot != null) {
            BulletData bullet = robot.update(event);
            if (bullet != null && !owner.isTeammate(robot.getName())) {
                bullets.add(0, bullet);
                lastBullet = bullet;
            }
        }
    }

    /**
     * Updates the time when the last change in energy occurred to assume that
     * some field event has happened.
     */
    public void updateEnergyChange(long time) {
        lastEnergyChange = time;
    }

    /** Checks if there has been no sign of activity from the enemy robots. */
    public boolean inactivityTimerExpired() {
        // True once more than INACTIVITY_TIME ticks have passed since the last recorded energy
        // change.
        if (owner.getTime() - lastEnergyChange > INACTIVITY_TIME) {
            return true;
        }
        return false;
    }

    public void removeRobot(String robotName) {
        robots.remove(robotName);
    }

    public RobotData getRobotData(String robotName) {
        return (RobotData) robots.get(robotName);
    }

    /**
     * Returns null if no living enemy is known. Squared distances are compared, so no square root
     * is needed.
     */
    public RobotData getNearestEnemy() {
        Iterator iterator = robots.keySet().iterator();
        RobotData robot = null;
        RobotData nearestRobot = null;
        double nearestSquareDistance = 0;

        double ownerX = owner.getX();
        double ownerY = owner.getY();
        double squareDistance;

        while (iterator.hasNext()) {
            robot = (RobotData) robots.get(iterator.next());
            if (robot.isAlive() && !owner.isTeammate(robot.getName())) {
                squareDistance =
                    Util.squareDistance(
                        ownerX,
                        ownerY,
                        robot.getX(),
                        robot.getY());
                if (nearestRobot == null
                    || squareDistance < nearestSquareDistance) {
                    nearestRobot = robot;
                    nearestSquareDistance = squareDistance;
                }
            }
        }
        return nearestRobot;
    }

    /**
     * Own energy plus teammates' energy minus enemies' energy. Dead or never-scanned robots
     * contribute 0.
     */
    public double getEnergyBalance() {
        Iterator iterator = robots.values().iterator();
        double energyBalance = owner.getEnergy();
        while (iterator.hasNext()) {
            RobotData robot = (RobotData) iterator.next();
            energyBalance += owner.isTeammate(robot.getName()) ? robot.getEnergy() : -robot.getEnergy();
        }
        return energyBalance;
    }

    /** Checks whether no robots are known yet. */
    public boolean isEmpty() {
        return robots.isEmpty();
    }

    public final int getOthers() {
        return owner.getOthers();
    }

    public int numberOfRobots() {
        return robots.size();
    }

    public int numberOfEnemies() {
        Iterator iterator = robots.keySet().iterator();
        int result = 0;

        while (iterator.hasNext()) {
            RobotData robot = (RobotData) robots.get(iterator.next());
            if (robot.isAlive() && !owner.isTeammate(robot.getName())) {
                result++;
            }
        }
        return result;
    }

    /** Returns the most recently detected enemy bullet. */
    public BulletData lastBulletFired() {
        return lastBullet;
    }

    /**
     * Returns the active bullet that will reach the robot's position soonest.
     */
    public BulletData nearestBullet() {
        if (bullets.isEmpty()) {
            return null;
        }
        Iterator iterator = bullets.iterator();
        BulletData bullet = null;
        BulletData bulletData;
        int timeToHit = Integer.MAX_VALUE;
        int dataTimeToHit;
        double distance;

        while (iterator.hasNext()) {
            bulletData = (BulletData) iterator.next();

            if (!bulletData.isActive()) {
                continue;
            }

            // Expired bullets are removed here, but inactive ones are only skipped above and stay
            // in the list.
            if (owner.getTime() - bulletData.getTime() > maxBulletTime) {
                iterator.remove();
                continue;
            }
            distance =
                Util.distance(
                    owner.getX(),
                    owner.getY(),
                    bulletData.getOriginX(),
                    bulletData.getOriginY());

            // Bullet has already passed over us
            if (bulletData.getSpeed() * (owner.getTime() - bulletData.getTime())
                > distance) {
                continue;
            }

            // Get number of ticks until bullet will reach center of our ship
            dataTimeToHit =
                (int) Math.floor(
                    distance / bulletData.getSpeed()
                        - (owner.getTime() - bulletData.getTime() + 1));

            if (dataTimeToHit < timeToHit) {
                timeToHit = dataTimeToHit;
                bullet = bulletData;
            }
        }

        return bullet;
    }

    /**
     * Returns a list of the active bullets. Bullets that are too old are
     * removed.
     */
    public List activeBullets() {
        List activeBullets = new ArrayList(bullets.size());
        BulletData bullet;
        Iterator iterator = bullets.iterator();

        while (iterator.hasNext()) {
            bullet = (BulletData) iterator.next();
            // Expired bullets are dropped whether active or not. Inactive bullets stay in the list
            // but are not returned.
            if (owner.getTime() - bullet.getTime() > maxBulletTime) {
                iterator.remove();
                continue;
            }
            if (bullet.isActive()) {
                activeBullets.add(bullet);
            }
        }
        return activeBullets;
    }

    /**
     * If the bullet was shot recently returns the bullet's data (position, ...)
     * at the time of firing.
     */
    public BulletData getBullet(Bullet bullet, long time) {
        Iterator iterator = bullets.iterator();
        BulletData data;
        double distance;
        double deviation;

        while (iterator.hasNext()) {
            data = (BulletData) iterator.next();
            // Lookups also prune bullets older than maxBulletTime, so calling this changes the
            // list.
            if (owner.getTime() - data.getTime() > maxBulletTime) {
                iterator.remove();
            }
            else {
                if (Math.abs(data.getPower() - bullet.getPower()) > 0.1) {
                    continue;
                }
                distance =
                    Util.distance(
                        data.getOriginX(),
                        data.getOriginY(),
                        bullet.getX(),
                        bullet.getY());
                // The deviation is how far the predicted bullet has travelled minus its real
                // distance from the predicted origin. It is accepted between -(speed+1) and
                // 2*speed+1. At speed 14 that is -15 to 29.
                deviation = (time - data.getTime()) * data.getSpeed() - distance;
                // The first match is returned. Bullets are inserted at the front, so the newest
                // matching prediction wins.
                if (deviation > -data.getSpeed()-1
                    && deviation < 2 * data.getSpeed() + 1) {
                    return data;
                }
            }
        }
        return null;
    }

    public final double getOldX() {
        return oldX;
    }

    public final double getOldY() {
        return oldY;
    }

    public final double getOldHeading() {
        return oldHeading;
    }

    public final int getOldVelocity() {
        return oldVelocity;
    }

    public final int getOldAcceleration() {
        return oldAcceleration;
    }

    public final long getTime() {
        return owner.getTime();
    }
}
