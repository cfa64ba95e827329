/*
 * Builds a string-to-string map fluently: each put returns the same Props so calls chain, ints are
 * stored as their decimal text, and a repeated key overwrites the earlier value.
 */
package riven.classpath;

import java.util.HashMap;
import java.util.Map;

public class Props {

    public static Props create() { return new Props(); }
    public static Props create(String k, String v) { return new Props().put(k, v); }

    private final Map<String, String> map;

    private Props() {
        this.map = new HashMap<String, String>();
    }

    public Props put(String k, String v) { map.put(k, v); return this; }
    public Props put(String k, int v) { map.put(k, String.valueOf(v)); return this; }

    public Map<String, String> map() { return this.map; }

}
