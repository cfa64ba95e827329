/*
 * Fills ${name} placeholders by plain text replacement.
 */
package riven.classpath;

import java.util.Map;

public class Template {

    /** Each ${name} becomes its value. */
    public static String rewrite(String text, Map<String, String> vars) {
        for (Map.Entry<String, String> var : vars.entrySet()) {
            // Entries are applied in map iteration order, so a later entry can rewrite a ${...}
            // that came from an earlier value.
            text = text.replace("${" + var.getKey() + "}", var.getValue());
        }
        return text;
    }

}
