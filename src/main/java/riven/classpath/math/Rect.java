/*
 * A rectangle held in four public mutable float fields.
 */
package riven.classpath.math;

public class Rect {

    public float x, y, w, h;

}
