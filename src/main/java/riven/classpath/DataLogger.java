/*
 * Buffers log lines per named logger and prints them from one shared background thread, each line
 * prefixed with "[id] ". Every constructed logger adds itself to a static list. The printer keeps
 * taking a snapshot of that list and drains each logger whose flush timeout is ready, pausing
 * between passes. A shutdown hook drains whatever is still queued when the JVM exits.
 */
package riven.classpath;

import java.util.ArrayList;
import java.util.List;

public class DataLogger {

    public final String id;
    private final SimpleBlockingQueue<String[]> data;
    private final Timeout flushTimeout;

    public DataLogger(String id) {
        this(id, 500);
    }

    public DataLogger(String id, long timeout) {
        this.id = id;
        this.data = new SimpleBlockingQueue<>();
        this.flushTimeout = new Timeout(timeout, Timeout.AdvanceStrategy.DELAY);
        // Registration takes the same lock the printer uses for its snapshot, so a logger created
        // during a pass is picked up on the next one.
        synchronized (loggers) { loggers.add(this); }
    }

    public void log(Object... args) {
        String[] texts = new String[args.length];
        // Arguments become strings now, with null turned into "null", so later changes to the
        // argument objects don't alter the printed text.
        for (int i = 0; i < args.length; i++) { texts[i] = String.valueOf(args[i]); }
        data.put(texts);
    }

    private static List<DataLogger> loggers;
    static {
        loggers = new ArrayList<>();
        Thread printer = new Thread(new Runnable() {
            @Override
            public void run() {
                List<DataLogger> loggersCopy = new ArrayList<>();
                List<String[]> dataItems = new ArrayList<>();
                while (true) {
                    // Copying under the lock holds it only briefly, not while printing, so
                    // constructors are not blocked by console output.
                    synchronized (loggers) {
                        loggersCopy.clear();
                        loggersCopy.addAll(loggers);
                    }
                    for (DataLogger logger : loggersCopy) {
                        if (!logger.flushTimeout.isReady() || logger.data.isEmpty()) { continue; }

                        dataItems.clear();
                        for (String[] item : logger.data.poller()) { dataItems.add(item); }

                        if (dataItems.isEmpty()) { continue; }

                        String prefix = "[" + logger.id + "] ";
                        for (String[] item : dataItems) {
                            System.out.println(prefix + Text.join(item));
                        }
                    }
                    HighLevel.sleep(1);
                }
            }
        });
        // A daemon, so it does not keep the JVM alive once the program's main has ended; what is
        // still queued then is printed on the way out.
        printer.setDaemon(true);
        printer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (loggers) {
                for (DataLogger logger : loggers) {
                    for (String[] item : logger.data.poller()) {
                        System.out.println("[" + logger.id + "] " + Text.join(item));
                    }
                }
            }
        }));
    }

}
