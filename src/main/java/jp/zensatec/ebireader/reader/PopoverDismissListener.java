/*
 * Callback that takes a dialog tag and a boolean active flag.
 */
package jp.zensatec.ebireader.reader;

public interface PopoverDismissListener
{
	public void onDismissDialog(String tag, boolean active);
}
