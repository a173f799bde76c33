/*
 * Adds no logic; any change to the conversion belongs in AnimationUtils.
 */
package it.taldalor.utility;

/**
 * dp to pixel conversion, the same as AnimationUtils.convertDpToPixel.
 */
public class SizeConverter {

    public static float convertDpToPixel(float dp) {
        return AnimationUtils.convertDpToPixel(dp);
    }
}
