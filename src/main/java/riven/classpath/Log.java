/*
 * Filters messages by severity against the adjustable GLOBAL_LOG_LEVEL and passes the ones that
 * get through to a shared DataLogger tagged "Log".
 */
package riven.classpath;

public class Log {

    private static final DataLogger logger = new DataLogger("Log", 5);

    private static final int CRITICAL = 5;
    private static final int SEVERE = 4;
    private static final int INFO = 3;
    private static final int FINE = 2;
    private static final int FINER = 1;
    private static final int FINEST = 0;

    /**
     * A message passes when its level is at least this value: with the default INFO (3), info,
     * severe and critical are kept while fine, finer and finest are dropped; setting 0 keeps
     * everything.
     */
    public static int GLOBAL_LOG_LEVEL = Log.INFO;

    public static void critical(Object... msg) { log(CRITICAL, msg); }
    public static void severe(Object... msg) { log(SEVERE, msg); }
    public static void info(Object... msg) { log(INFO, msg); }
    public static void fine(Object... msg) { log(FINE, msg); }
    public static void finer(Object... msg) { log(FINER, msg); }
    public static void finest(Object... msg) { log(FINEST, msg); }

    private static void log(int logLevel, Object... info) {
        if (logLevel >= GLOBAL_LOG_LEVEL) { logger.log(info); }
    }

}
