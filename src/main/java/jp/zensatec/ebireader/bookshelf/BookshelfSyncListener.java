package jp.zensatec.ebireader.bookshelf;

/**
 * On a successful upload the shelf is refreshed. Start shows the refresh indicator and end hides it.
 */
class BookshelfSyncListener implements jp.zensatec.ebireader.cloud.UploadCallback {
    
    final BookshelfActivity activity;
    
    BookshelfSyncListener(BookshelfActivity the) {
        activity = the;
    }
    
    @Override
    public void onUploadResult(boolean succ) {
        if (succ) {
            activity.refreshContent();
        }
    }
    
    @Override
    public void onUploadEnd() {
        // Each fragment access is null-checked because the fragment may not exist.
        if (activity.folderListFragment != null) {
            activity.folderListFragment.setRefreshing(false);
        }
    }
    
    @Override
    public void onUploadStart() {
        if (activity.folderListFragment != null) {
            activity.folderListFragment.setRefreshing(true);
        }
    }
}
