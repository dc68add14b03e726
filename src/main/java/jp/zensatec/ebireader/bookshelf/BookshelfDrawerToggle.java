/*
 * Keeps the action bar title set to the activity's appName after the drawer opens and after it
 * closes. The superclass handler runs first so the default toggle behaviour is kept, and a null
 * appName leaves the title untouched. The second Activity argument only configures the superclass.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class BookshelfDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {
	final BookshelfActivity activity;

	BookshelfDrawerToggle(BookshelfActivity activity, Activity activity2,
			DrawerLayout drawerLayout, int openRes, int closeRes,
			int rotationRes) {
		super(activity2, drawerLayout, openRes, closeRes, rotationRes);
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened(View view) {
		super.onDrawerOpened(view);
		if (activity.appName != null) {
			activity.getActionBar().setTitle(activity.appName);
		}
	}

	@Override
	public void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		if (activity.appName != null) {
			activity.getActionBar().setTitle(activity.appName);
		}
	}
}
