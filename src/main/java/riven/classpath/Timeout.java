package riven.classpath;

public class Timeout {

    public enum AdvanceStrategy {
        /** The next wait starts at the moment the timeout is found ready. */
        DELAY
    }

    private final long millis;
    private final AdvanceStrategy strategy;
    private long readyAt;

    public Timeout(long millis, AdvanceStrategy strategy) {
        this.millis = millis;
        this.strategy = strategy;
        this.readyAt = now() + millis;
    }

    /** True once the time is up; the next wait then starts as the strategy says. */
    public boolean isReady() {
        long now = now();
        if (now < readyAt) {
            return false;
        }
        switch (strategy) {
            case DELAY:
                readyAt = now + millis;
                break;
        }
        return true;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

}
