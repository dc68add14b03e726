/*
 * Package-private class with no members or behaviour.
 */
package jp.zensatec.ebireader.prefs;

class EmptyPrefs
{
}
