package unnamed;

/**
 * Stroked digit outlines for TimelyView. Each shape is one path of 13 points: a start point and
 * four cubic curves of three points each. Coordinates are fractions of the view's shorter side.
 * All shapes have the same number of points so that one can be morphed into another point by
 * point.
 */
public class DigitShapes {

    /** No digit: every point sits in the centre, so a digit appears to grow out of it. */
    private static final float[][] NONE = {
            {0.5f, 0.5f},
            {0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, 0.5f},
            {0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, 0.5f},
            {0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, 0.5f},
            {0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, 0.5f},
    };
    /**
     * The ring ends on its start point, which closes the outline.
     */
    private static final float[][] ZERO = {
            {0.5f, 0.1f},
            {0.638f, 0.1f}, {0.75f, 0.279f}, {0.75f, 0.5f},
            {0.75f, 0.721f}, {0.638f, 0.9f}, {0.5f, 0.9f},
            {0.362f, 0.9f}, {0.25f, 0.721f}, {0.25f, 0.5f},
            {0.25f, 0.279f}, {0.362f, 0.1f}, {0.5f, 0.1f},
    };
    /**
     * Straight strokes are written as curves with control points at thirds. The vertical runs from
     * 0.1 to 0.9 in nine steps of about 0.089, so points move evenly while morphing.
     */
    private static final float[][] ONE = {
            {0.33f, 0.27f},
            {0.407f, 0.213f}, {0.483f, 0.157f}, {0.56f, 0.1f},
            {0.56f, 0.189f}, {0.56f, 0.278f}, {0.56f, 0.367f},
            {0.56f, 0.456f}, {0.56f, 0.544f}, {0.56f, 0.633f},
            {0.56f, 0.722f}, {0.56f, 0.811f}, {0.56f, 0.9f},
    };
    private static final float[][] TWO = {
            {0.27f, 0.3f},
            {0.27f, 0.19f}, {0.373f, 0.1f}, {0.5f, 0.1f},
            {0.627f, 0.1f}, {0.73f, 0.19f}, {0.73f, 0.3f},
            {0.73f, 0.5f}, {0.45f, 0.65f}, {0.25f, 0.9f},
            {0.42f, 0.9f}, {0.59f, 0.9f}, {0.76f, 0.9f},
    };
    private static final float[][] THREE = {
            {0.27f, 0.2f},
            {0.33f, 0.06f}, {0.72f, 0.05f}, {0.72f, 0.27f},
            {0.72f, 0.42f}, {0.6f, 0.48f}, {0.45f, 0.48f},
            {0.65f, 0.48f}, {0.76f, 0.58f}, {0.75f, 0.7f},
            {0.74f, 0.95f}, {0.3f, 0.97f}, {0.25f, 0.78f},
    };
    private static final float[][] FOUR = {
            {0.62f, 0.9f},
            {0.62f, 0.767f}, {0.62f, 0.633f}, {0.62f, 0.5f},
            {0.62f, 0.367f}, {0.62f, 0.233f}, {0.62f, 0.1f},
            {0.493f, 0.283f}, {0.367f, 0.467f}, {0.24f, 0.65f},
            {0.42f, 0.65f}, {0.6f, 0.65f}, {0.78f, 0.65f},
    };
    private static final float[][] FIVE = {
            {0.73f, 0.1f},
            {0.593f, 0.1f}, {0.457f, 0.1f}, {0.32f, 0.1f},
            {0.31f, 0.22f}, {0.3f, 0.34f}, {0.29f, 0.46f},
            {0.45f, 0.36f}, {0.76f, 0.38f}, {0.75f, 0.66f},
            {0.74f, 0.95f}, {0.32f, 0.97f}, {0.26f, 0.8f},
    };
    private static final float[][] SIX = {
            {0.68f, 0.13f},
            {0.45f, 0.02f}, {0.25f, 0.2f}, {0.25f, 0.68f},
            {0.25f, 0.802f}, {0.362f, 0.9f}, {0.5f, 0.9f},
            {0.638f, 0.9f}, {0.75f, 0.802f}, {0.75f, 0.68f},
            {0.75f, 0.387f}, {0.25f, 0.387f}, {0.25f, 0.68f},
    };
    private static final float[][] SEVEN = {
            {0.25f, 0.1f},
            {0.417f, 0.1f}, {0.583f, 0.1f}, {0.75f, 0.1f},
            {0.713f, 0.189f}, {0.677f, 0.278f}, {0.64f, 0.367f},
            {0.603f, 0.456f}, {0.567f, 0.544f}, {0.53f, 0.633f},
            {0.493f, 0.722f}, {0.457f, 0.811f}, {0.42f, 0.9f},
    };
    /**
     * Starts and ends at the waist, tracing the upper loop and then the wider lower one.
     */
    private static final float[][] EIGHT = {
            {0.5f, 0.48f},
            {0.233f, 0.48f}, {0.233f, 0.1f}, {0.5f, 0.1f},
            {0.767f, 0.1f}, {0.767f, 0.48f}, {0.5f, 0.48f},
            {0.18f, 0.48f}, {0.18f, 0.9f}, {0.5f, 0.9f},
            {0.82f, 0.9f}, {0.82f, 0.48f}, {0.5f, 0.48f},
    };
    private static final float[][] NINE = {
            {0.32f, 0.87f},
            {0.55f, 0.98f}, {0.75f, 0.8f}, {0.75f, 0.32f},
            {0.75f, 0.198f}, {0.638f, 0.1f}, {0.5f, 0.1f},
            {0.362f, 0.1f}, {0.25f, 0.198f}, {0.25f, 0.32f},
            {0.25f, 0.613f}, {0.75f, 0.613f}, {0.75f, 0.32f},
    };

    /**
     * The index equals the digit. Every entry must keep 13 points, because the evaluator pairs
     * points by index.
     */
    private static final float[][][] DIGITS = {
            ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE
    };

    /**
     * Returns a copy of the points for a digit from 0 to 9, or of the empty shape for any other
     * value (-1 is used as the start frame).
     */
    public static float[][] getControlPoints(int digit) {
        // Any other value, including -1, gives the centred empty shape.
        float[][] shape = (digit >= 0 && digit <= 9) ? DIGITS[digit] : NONE;
        // Each row is cloned, so a caller that changes the returned points cannot alter the shared
        // tables.
        float[][] copy = new float[shape.length][];
        for (int i = 0; i < shape.length; i++) {
            copy[i] = shape[i].clone();
        }
        return copy;
    }
}
