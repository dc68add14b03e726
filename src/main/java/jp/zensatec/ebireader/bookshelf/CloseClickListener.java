/*
 * Lets a view's click close the given fragment by calling its closeFragment.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ECBookInfoFragment fragment;
	
	CloseClickListener(ECBookInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		fragment.closeFragment();
	}
}
