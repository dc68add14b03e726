/*
 * Orders StorageDevice objects by path length, shortest first; subtracting two string lengths
 * cannot overflow.
 */
package jp.zensatec.ebireader.prefs;

import java.util.Comparator;

final class NameLengthComparator implements Comparator {
	public int comparePaths(StorageDevice dev1, StorageDevice dev2) {
		return dev1.getPath().length() - dev2.getPath().length();
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return comparePaths((StorageDevice) arg0, (StorageDevice) arg1);
	}
}
