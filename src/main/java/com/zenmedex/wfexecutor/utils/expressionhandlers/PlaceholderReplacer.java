/*
 * Maps a container class to an empty marker Replacer. Only exact String, Map or List classes
 * match; equals does not accept implementations such as ArrayList, so those get null.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import java.util.List;
import java.util.Map;

public class PlaceholderReplacer {

    /**
     * Marker type with no methods; implementations carry no state or behavior.
     */
    public interface Replacer {
    }

    public static class MapContainerReplacer implements Replacer {

    }

    public static class ListContainerReplacer implements Replacer {

    }

    public static class StringContainerReplacer implements Replacer {
    }


    public static Replacer forClass(Class clazz) {
        if (String.class.equals(clazz)) {
            return new StringContainerReplacer();
        } else if (Map.class.equals(clazz)) {
            return new MapContainerReplacer();
        } else if (List.class.equals(clazz)) {
            return new ListContainerReplacer();
        }
        return null;
    }
}
