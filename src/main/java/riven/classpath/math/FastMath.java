/*
 * Float cosine and sine, computed by Math in double precision and then narrowed.
 */
package riven.classpath.math;

public class FastMath {

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

}
