/*
 * A circle, as a public mutable centre point and radius.
 */
package riven.classpath.math;

public class Circle {

    public Vec2 origin;
    public float radius;

}
