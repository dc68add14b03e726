/*
 * Runnable that, when run, only clears the fragment's busy flag and leaves all other fragment
 * state alone.
 */
package jp.zensatec.ebireader.bookshelf;

class ClearEditModeTask implements Runnable {
	private final FolderListFragment fragment;

	ClearEditModeTask(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.busy = false;
	}
}
