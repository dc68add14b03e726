/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.zensatec.ebireader.download;

class Placeholder {
}
