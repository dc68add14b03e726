/*
 * On any dialog button, opens the RegisterAccount screen from the bookshelf activity with an
 * explicit intent, without checking which button was pressed.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.content.Intent;

import jp.zensatec.ebireader.prefs.RegisterAccount;

class RegisterAccountClickListener implements DialogInterface.OnClickListener {
	final BookshelfActivity bookshelf;
	RegisterAccountClickListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(bookshelf, RegisterAccount.class);
		bookshelf.startActivity(intent);
	}
}
