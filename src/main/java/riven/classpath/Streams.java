/*
 * Loads a class-path resource as UTF-8 text through the class loader of Streams.
 */
package riven.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class Streams {

    /** A class-path resource as UTF-8 text; a missing one throws, naming it. */
    public static String loadResourceAsString(String path) {
        try (InputStream in = Streams.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream gives null for a missing resource, and try-with-resources skips
            // closing a null resource.
            if (in == null) {
                throw new IllegalArgumentException("resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException exc) {
            // Failures while reading or closing are rethrown unchecked, with the path as the
            // message.
            throw new UncheckedIOException(path, exc);
        }
    }

}
