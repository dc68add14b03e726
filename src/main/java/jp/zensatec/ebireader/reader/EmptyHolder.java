/*
 * Declares an empty package-private class with no members at all.
 */
package jp.zensatec.ebireader.reader;

class EmptyHolder {}
