/*
 * An x, y point that cannot change, because its fields are set only in the constructor.
 */
package mue;

/**
 * A point on the battle field.
 */
class Position {

    private double x;
    private double y;

    /**
     * Creates a new Position instance.
     */
    public Position(double newX, double newY) {
        x = newX;
        y = newY;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }
}
