/*
 * A mutable pair of float coordinates with public fields.
 */
package riven.classpath.math;

public class Vec2 {

    public float x, y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

}
