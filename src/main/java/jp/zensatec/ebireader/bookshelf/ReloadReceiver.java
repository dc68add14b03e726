/*
 * Handles bookshelf broadcasts for the activity and acts only on the first extra present, checked
 * in this order: reload_folder, reload_book, launch_reader.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

class ReloadReceiver extends BroadcastReceiver {
    
    final BookshelfActivity activity;
    
    ReloadReceiver(BookshelfActivity the) {
        super();
        activity = the;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A folder change reloads only the navigation loader.
        if(intent.hasExtra("reload_folder")) {
            if (AppConfig.debugLog) Log.d("BookshelfActivity", "BroadcastReceiver: RELOAD_FOLDER");
            if (activity.navigationFragment != null && activity.navigationFragment.loader != null) {
                activity.navigationFragment.loader.onContentChanged();
            }
        } else if(intent.hasExtra("reload_book")) {
            if (AppConfig.debugLog) Log.d("BookshelfActivity", "BroadcastReceiver: RELOAD_BOOK");
            if (activity.navigationFragment != null && activity.navigationFragment.loader != null) {
                activity.navigationFragment.loader.onContentChanged();
            }
            if (activity.folderListFragment != null && activity.folderListFragment.loader != null) {
                activity.folderListFragment.setRefreshing(false);
                activity.folderListFragment.loader.onContentChanged();
            }
        } else if(intent.hasExtra("launch_reader")) {
            String bookId = intent.getStringExtra("launch_reader");
            if (AppConfig.debugLog) Log.d("BookshelfActivity", "BroadcastReceiver: LAUNCH_READER "+bookId);
            // Passes false, the same flag the dialog's continue button uses.
            activity.openBook(bookId, false);
        }
    }

}
