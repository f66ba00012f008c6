package unnamed;

import android.animation.TypeEvaluator;

/**
 * Interpolates two point arrays of the same size point by point, into a new array.
 */
public class ControlPointsEvaluator implements TypeEvaluator<float[][]> {

    @Override
    public float[][] evaluate(float fraction, float[][] startValue, float[][] endValue) {
        // A new array on each call, so frames never share storage with the start or end values.
        // Only the first two coordinates of each point are used.
        float[][] result = new float[startValue.length][2];
        for (int i = 0; i < startValue.length; i++) {
            // Example: 0.5 to 0.9 at fraction 0.25 gives 0.6. endValue needs at least as many
            // points as startValue.
            result[i][0] = startValue[i][0] + fraction * (endValue[i][0] - startValue[i][0]);
            result[i][1] = startValue[i][1] + fraction * (endValue[i][1] - startValue[i][1]);
        }
        return result;
    }
}
