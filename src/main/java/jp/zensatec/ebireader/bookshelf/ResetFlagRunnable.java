package jp.zensatec.ebireader.bookshelf;

/**
 * Sets the fragment's clickLocked field back to false whenever it runs.
 */
class ResetFlagRunnable implements Runnable {

    final BookListFragment fragment;

    ResetFlagRunnable(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /**{@inheritDoc}*/
    @Override
    public void run() {
        fragment.clickLocked = false;
    }

}
