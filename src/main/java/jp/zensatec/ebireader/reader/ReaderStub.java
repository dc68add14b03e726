/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.zensatec.ebireader.reader;

class ReaderStub
{
}
