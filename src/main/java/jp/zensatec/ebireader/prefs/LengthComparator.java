/*
 * Orders strings by length, shortest first; equal lengths compare as 0, and non-String arguments
 * make the cast throw.
 */
package jp.zensatec.ebireader.prefs;

import java.util.Comparator;

/**
 * Compare lengths of strings
 */
final class LengthComparator implements Comparator {
    public int compareByLength(String x, String y) {
        return (x.length() - y.length());
    }

    public int compare(Object x, Object y) {
        return compareByLength((String)x, (String)y);
    }

}
