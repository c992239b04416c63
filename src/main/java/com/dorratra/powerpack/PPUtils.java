/*
 * Replaces every occurrence of a fixed set of characters and HTML entities with a hyphen so a
 * string can be used in a metric name, using a static list filled once when the class loads.
 */
package com.dorratra.powerpack;

import com.dorratra.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class PPUtils {
    private static final List kIllegalStrings = new LinkedList();
    private static final String kReplacementString = "-";

    static {
        kIllegalStrings.add(":");
        kIllegalStrings.add("|");
        kIllegalStrings.add(">");
        kIllegalStrings.add("<");
        kIllegalStrings.add("&lt;");
        kIllegalStrings.add("&gt;");
    }

    public PPUtils() {
    }

    public static String validateForMetric(String orig) {
        String result = orig;
        // Replacements run in list order over the running result, so "Page:Home|x" becomes
        // "Page-Home-x".
        for (int i = 0; i < kIllegalStrings.size(); i++)
            result = StringUtils.replace(result, (String) kIllegalStrings.get(i), kReplacementString);
        return result;
    }
}
