/*
 * Holds a float that threads can set and read atomically by keeping its raw bit pattern in an
 * AtomicInteger and converting on each access.
 */
package riven.classpath;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicFloat {

    private final AtomicInteger value = new AtomicInteger();

    public AtomicFloat() { }
    public AtomicFloat(float value) { set(value); }

    public void set(float value) {
        this.value.set(Float.floatToRawIntBits(value));
    }

    public float get() {
        return Float.intBitsToFloat(this.value.get());
    }

}
