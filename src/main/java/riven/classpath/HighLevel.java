package riven.classpath;

public class HighLevel {

    /** true, but not a compile-time constant, so code that tests it is not folded away. */
    public static final boolean UNDETERMINEABLE_TRUE = Boolean.parseBoolean("true");

    /** Sleeps, ignoring interruption. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException exc) {
            // ignored
        }
    }

}
