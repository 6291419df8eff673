/*
 * Pins down Util's angle and bucket helpers with hand-worked values: headings in degrees clockwise
 * from north, the shortest signed turn between two headings, the bucket a value falls in for
 * sorted bounds, and clamping to a range.
 */
package mue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void directionIsTheRobocodeHeadingThatSineAndCosineTurnBackIntoThePoint() {
        // The point straight above, at larger y, is heading 0.
        assertEquals(0, Util.direction(100, 100, 100, 200), 1e-9);
        assertEquals(90, Util.direction(100, 100, 200, 100), 1e-9);
        assertEquals(180, Util.direction(100, 100, 100, 0), 1e-9);
        assertEquals(270, Util.direction(100, 100, 0, 100), 1e-9);
        double radians = Util.directionRadians(100, 100, 130, 60);
        assertEquals(Math.toRadians(Util.direction(100, 100, 130, 60)), radians, 1e-9);
        // With headings clockwise from north, sine gives the x offset and cosine the y offset.
        assertEquals(130, 100 + Math.sin(radians) * 50, 1e-9);
        assertEquals(60, 100 + Math.cos(radians) * 50, 1e-9);
    }

    @Test
    public void relativeAngleTakesTheShortestTurn() {
        // Turning from 350 to 10 crosses north, so it is +20 rather than -340.
        assertEquals(20, Util.relativeAngle(350, 10), 1e-9);
        assertEquals(-20, Util.relativeAngle(10, 350), 1e-9);
        assertEquals(-90, Util.relativeAngle(-45, -135), 1e-9);
        // 530 is 170 once wrapped, and that turn is under 180.
        assertEquals(170, Util.relativeAngle(0, 530), 1e-9);
    }

    @Test
    public void aBoundStartsTheNextBucket() {
        int[] bounds = {200, 400};
        // A value equal to a bound goes into the bucket above it, and anything past the last bound
        // gets bounds.length.
        assertEquals(0, Util.findSegmentationIndex(bounds, 0));
        assertEquals(0, Util.findSegmentationIndex(bounds, 199));
        assertEquals(1, Util.findSegmentationIndex(bounds, 200));
        assertEquals(1, Util.findSegmentationIndex(bounds, 399));
        assertEquals(2, Util.findSegmentationIndex(bounds, 400));
        assertEquals(2, Util.findSegmentationIndex(bounds, 5000));
        double[] fractions = {0.0001, 0.1};
        assertEquals(0, Util.findSegmentationIndex(fractions, 0));
        assertEquals(1, Util.findSegmentationIndex(fractions, 0.05));
        assertEquals(2, Util.findSegmentationIndex(fractions, 0.1));
        // 7 is above the upper limit and is clamped to 3.
        assertEquals(3, Util.confine(7, 0, 3));
        assertEquals(-1.0, Util.confine(-1.5, -1.0, 1.0), 1e-9);
    }
}
