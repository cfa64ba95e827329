package riven.classpath;

/** Produces an object on request. */
public interface Producer<T> {
    /** May throw any exception. */
    T produce() throws Exception;
}
