/*
 * Shows whether the current page holds the bookmark, lets the user set or clear it with a switch,
 * and jumps to the bookmarked position when its page row is tapped, all through the inherited
 * callback. onCreateView builds the switch and the page row. onResume, each toggle and each click
 * then rerun findCallbackTarget, which rereads the bookmark from callback and refreshes the
 * switch, its enabled state, the button's visibility and the page label. Every handler does
 * nothing while callback is null.
 */
package jp.zensatec.ebireader.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.OnOffSelector;
import jp.zensatec.ebireader.dialog.ToggleListener;

public class BookmarkPopover extends BaseMenuDialog implements View.OnClickListener, ToggleListener {

    private OnOffSelector bookmarkSwitch;
    private View pageView;
    private View bookmarkButton;

    @Override
    public void onToggled(int id, int state) {
        if (callback == null)
            return;

        // The selector reports which label view was picked: on_text means set the bookmark, any
        // other id clears it.
        if (state == R.id.on_text) {

            callback.setBookmark(true);
        } else {

            callback.setBookmark(false);
        }
        // Rereads from callback, so the switch ends up showing the bookmark state callback holds
        // after the call, not just the tap.
        findCallbackTarget();
    }

    /**
     * Bookmark last read by findCallbackTarget; onClick jumps to it. It stays null until the first
     * refresh.
     */
    ReaderChapter bookmarkInfo = null;

    private void findCallbackTarget() {
        bookmarkInfo = callback.getBookmarkItem();
        // The switch is on only when a bookmark exists and sits on the current page; a bookmark on
        // any other page shows as off.
        if (bookmarkInfo != null && bookmarkInfo.index == callback.getCurrentPage()) {
            bookmarkSwitch.setOn(true);
        } else {
            bookmarkSwitch.setOn(false);
        }
        if (callback.isVerticalReading()) {
            bookmarkSwitch.setEnabledState(false);
        } else {
            bookmarkSwitch
                    .setEnabledState(true);
        }

        // Book ids with this prefix hide the bookmark button entirely.
        if (callback != null && callback.getBookId().startsWith("JPN-PHB-")) {
            bookmarkButton.setVisibility(View.GONE);
        } else {
            bookmarkButton.setVisibility(View.VISIBLE);

        }
        TextView page = (TextView) pageView.findViewById(R.id.page);
        // An index of -1 counts as no bookmark and shows the none string; otherwise the label is
        // formatted from position, not index.
        if (bookmarkInfo != null && bookmarkInfo.index != -1) {
            page.setText(String.format(getActivity().getString(R.string.page), bookmarkInfo.position));
        } else {
            page.setText(R.string.none);
        }
    }

    @Override
    public void onClick(View arg0) {
        if (callback == null) {
            return;
        }
        switch (arg0.getId()) {
            case R.id.bookmark_page:
                // With no bookmark a tap on the page row does nothing, but the refresh below still
                // runs.
                if (bookmarkInfo != null && bookmarkInfo.index != -1) {
                    if (AppConfig.debugLog)
                        Log.d("ReaderPopBookmark", "onClick: " + bookmarkInfo.index);
                    callback.showNavItem(bookmarkInfo);
                }

                break;
        }
        findCallbackTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        View view = super.createPopupView(inflater, group, savedInstanceState, R.layout.reader_pop_bookmark);

        bookmarkButton = view.findViewById(R.id.bookmark_button);
        View bookmark = view.findViewById(R.id.bookmark_switch);
        // Toggles from this switch arrive in onToggled.
        bookmarkSwitch = new OnOffSelector(bookmark, (ToggleListener) this);

        pageView = view.findViewById(R.id.bookmark_page);
        pageView.setOnClickListener(this);
        restorePadding(pageView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback == null)
            return;
        findCallbackTarget();

    }

}
