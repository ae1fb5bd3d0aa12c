package org.teltatec.tools.db.util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * List utilities for names compared without regard to case.
 */
public final class ListUtils {
    /**
     * The names of a that are not in b.
     */
    public static List<String> removeAllIgnoreCase(List<String> a, List<String> b) {
        return a.stream().filter(name -> !containsIgnoreCase(b, name)).collect(Collectors.toList());
    }

    /**
     * The names of a that are also in b.
     */
    public static List<String> intersectionIgnoreCase(List<String> a, List<String> b) {
        return a.stream().filter(name -> containsIgnoreCase(b, name)).collect(Collectors.toList());
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    private ListUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
