/*
 * Checks Log in two ways. A separate JVM running this class's main must exit within 20 seconds and
 * print exactly "[Log] from main". In this JVM, with System.out captured, lines logged from two
 * threads and from a DataLogger must each appear exactly once, and the fine-level message must not
 * appear.
 */
package riven.classpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LogTest {

    /**
     * Counts only whole lines that match exactly, so a duplicated line or one merged with another
     * is caught.
     */
    private static long count(String text, String line) {
        return text.lines().filter(line::equals).count();
    }

    /** The program of the test below: logs and returns. */
    public static void main(String[] args) {
        Log.info("from main");
    }

    @Test
    void aProgramThatLogsEndsWhenItsMainReturnsAndItsLinesArePrinted() throws Exception {
        // The child process uses the same java binary and class path as this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LogTest.class.getName())
                .redirectErrorStream(true).start();
        boolean ended = process.waitFor(20, TimeUnit.SECONDS);
        if (!ended) {
            // Killed so that a hung child does not outlive the test.
            process.destroyForcibly();
        }
        assertTrue(ended, "program still running");
        // trim drops the trailing line separator.
        assertEquals("[Log] from main", new String(process.getInputStream().readAllBytes()).trim());
    }

    @Test
    void linesFromTwoThreadsArePrintedOnceAndLowLevelsDropped() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Expected to be dropped at fine level, checked by the "hidden" assert below.
            Log.fine("hidden", 0);
            Thread other = new Thread(() -> Log.severe("b", 2));
            other.start();
            // The test expects the arguments joined by spaces, with null printed as "null".
            Log.info("a", 1, null);
            other.join();
            new DataLogger("data", 5).log("c");

            // Polls for up to 500 x 10 ms, 5 seconds, until three lines appear, in case the lines
            // are printed after the calls return.
            for (int i = 0; i < 500 && printed.toString().lines().count() < 3; i++) {
                Thread.sleep(10);
            }
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertEquals(1, count(text, "[Log] a 1 null"), text);
        assertEquals(1, count(text, "[Log] b 2"), text);
        assertEquals(1, count(text, "[data] c"), text);
        assertTrue(!text.contains("hidden"), text);
    }
}
