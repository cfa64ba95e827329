/*
 * String helpers for US-ASCII encoding and joining with spaces.
 */
package riven.classpath;

import java.nio.charset.StandardCharsets;

public class Text {

    public static byte[] ascii(String text) {
        // getBytes puts the charset's replacement byte in place of any non-ASCII character.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The parts separated by one space. */
    public static String join(String[] parts) {
        return String.join(" ", parts);
    }

}
