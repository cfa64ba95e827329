package riven.classpath;

import java.util.List;

public class ListUtil {

    /** Removes and returns the last element. */
    public static <T> T removeLast(List<T> list) {
        return list.remove(list.size() - 1);
    }

}
