/*
 * Callback from ThreeWaySelector giving the selector's root view id and the newly chosen state: 0,
 * 1 or 2.
 */
package jp.zensatec.ebireader.dialog;

public abstract interface SelectionListener {
	public abstract void onSelected(int viewId, int state);
}
