/*
 * Callback from OnOffSelector giving the root view id and the id of the on or off view that was
 * clicked.
 */
package jp.zensatec.ebireader.dialog;

public abstract interface ToggleListener {
	public abstract void onToggled(int viewId, int clickedId);
}
