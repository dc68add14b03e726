/*
 * Callback that makes the reader forget its current book, whatever boolean result it receives.
 */
package jp.zensatec.ebireader.reader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ReaderStateListener implements BooleanCallback
{
	final ReaderActivity host;
	
	ReaderStateListener(ReaderActivity host)
	{
		this.host = host;
	}
	
	@Override
	public void onResult(boolean result)
	{
		host.forgetCurrentBook();
	}
}
