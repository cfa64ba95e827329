package riven.classpath.math;

public class EasyMath {

    public static final float FULL_CIRCLE = (float) (Math.PI * 2.0);

    public static boolean isPowerOfTwo(int value) {
        return value > 0 && (value & (value - 1)) == 0;
    }

    /** The number of bits needed to hold the value: 4096 gives 13. */
    public static int widthInBits(int value) {
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    /** Where value lies between min (0) and max (1). */
    public static float invlerp(float value, float min, float max) {
        return (value - min) / (max - min);
    }

}
