/*
 * setupView binds every control of the inflated overlay to this fragment as listener, and
 * onConfigurationChanged inflates a fresh layout and rebinds it the same way. updatePageDisplay
 * pulls the book state from the host activity and refreshes the title, bookmark button, seek bars,
 * page labels and bookmark marker. It also caches the page range and layout mode that the seek bar
 * handlers use to turn progress into a page number. Dragging a seek bar only previews the number;
 * releasing it calls host.gotoPage. onClick dispatches taps to the host, to other activities or to
 * the menu popovers, then refreshes the display unless the case returned early.
 */
package jp.zensatec.ebireader.reader;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.prefs.InfoActivity;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;

/**
 * Overlay of title bar, menu bar and page seek bars drawn over the reader. It opens the menu
 * popovers and, as their PopoverDismissListener, clears the highlighted menu item and restores the
 * title bar when one closes.
 */
public class ReaderOverlayFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PopoverDismissListener {
    /**
     * Mirrors the last value given to setOverlayVisible; onConfigurationChanged reads it to choose
     * how full screen is reapplied.
     */
    public Boolean visible = false;
    /** Cleared while the end page covers the reader. */
    boolean enabled = true;
    /** Set when the end page is closed from its action bar. */
    boolean hideRequested = false;
    private View rootView;
    /**
     * Reassigned from the activity on each updatePageDisplay call, which onResume makes; handlers
     * that call host rely on that having happened.
     */
    public ReaderActivity host;
    private TextView bookTitle;
    private TextView currentPage;
    private TextView leftPage;
    private SeekBar pageSeek;
    private SeekBar pageSeekRev;
    private Button exitViewer;
    private ImageView addBookmark;
    private ImageView autoForward;
    private ImageView linkReturn;
    private View readerMenu;
    private AbsoluteLayout bookmarkSlider;
    private View sliderBookmark;
    private View titleBar;
    /**
     * The highlighted menu item while a popover is up, otherwise null; onDismissDialog resets it.
     */
    private View selectedMenuView;
    private TextView rightPage;
    private View dummyActionBar;

    /**
     * Held as a field because ShopConfirmListener reads the user's choice back from it after the
     * dialog closes.
     */
    ShopSelectDialog shopSelector;
    /**
     * Layout mode, lower bound and upper bound of the page range, cached by updatePageDisplay for
     * the seek bar handlers.
     */
    private int stitchMode;
    private int firstPage;
    private int lastPage;

    private void setupView(View view) {
        if (AppConfig.verboseLog)
            Log.d("ReaderOverlay", "setupView: " + view);

        rootView = view;
        // set event listener
        dummyActionBar = rootView.findViewById(R.id.dummy_actionbar);
        dummyActionBar.setOnClickListener(this);

        titleBar = rootView.findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);

        readerMenu = rootView.findViewById(R.id.reader_menu);
        readerMenu.setOnClickListener(this);

        View jump = rootView.findViewById(R.id.jump_menu);
        jump.setOnClickListener(this);

        View char_menu = rootView.findViewById(R.id.char_menu);
        char_menu.setOnClickListener(this);

        View bookmark = rootView.findViewById(R.id.bookmark_menu);
        bookmark.setOnClickListener(this);

        View setting = rootView.findViewById(R.id.setting_menu);
        setting.setOnClickListener(this);

        // Only some layouts contain the shop actions; when action_shop is absent the other three
        // actions are not looked up either.
        if (rootView.findViewById(R.id.action_shop) != null) {
            View shop = rootView.findViewById(R.id.action_shop);
            shop.setOnClickListener(this);

            View shelf = rootView.findViewById(R.id.action_shelf);
            shelf.setOnClickListener(this);

            View shelfSet = rootView.findViewById(R.id.action_setting);
            shelfSet.setOnClickListener(this);

            View shelfInfo = rootView.findViewById(R.id.action_info);
            shelfInfo.setOnClickListener(this);

        }

        exitViewer = (Button) rootView.findViewById(R.id.exit_viewer);
        exitViewer.setOnClickListener(this);

        bookTitle = (TextView) rootView.findViewById(R.id.book_title);

        addBookmark = (ImageView) rootView.findViewById(R.id.add_bookmark);
        addBookmark.setOnClickListener(this);

        autoForward = (ImageView) rootView.findViewById(R.id.auto_forward);
        autoForward.setOnClickListener(this);

        linkReturn = (ImageView) rootView.findViewById(R.id.link_return);
        linkReturn.setOnClickListener(this);

        leftPage = (TextView) rootView.findViewById(R.id.left_page);
        rightPage = (TextView) rootView.findViewById(R.id.right_page);
        bookmarkSlider = (AbsoluteLayout) rootView.findViewById(R.id.bookmark_slider);
        sliderBookmark = rootView.findViewById(R.id.slider_bookmark);
        // The bookmark marker starts hidden; updatePageDisplay shows and places it.
        sliderBookmark.setVisibility(View.GONE);

        currentPage = (TextView) rootView.findViewById(R.id.current_page);

        pageSeek = (SeekBar) rootView.findViewById(R.id.page_seek);
        pageSeek.setOnSeekBarChangeListener(this);

        pageSeekRev = (SeekBar) rootView.findViewById(R.id.page_seek_rev);
        pageSeekRev.setOnSeekBarChangeListener(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppConfig.verboseLog)
            Log.d("ReaderOverlay", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Inflates a fresh overlay layout and swaps it in as the only child of the fragment's
        // view, so resources for the new configuration take effect. setupView then rebinds every
        // field to the new views, which drops the old ones.
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.reader_overlay, null);
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViews();
        parent.addView(view);

        setupView(view);
        // Full screen is reapplied differently depending on whether the overlay was showing.
        if (visible){
            host.setFullScreen(true);
        }else{
            host.applyFullScreen(true, true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "onCreateView");
        View view = inflater.inflate(R.layout.reader_overlay,container, false);
        setupView(view);
        return view;
    }

    /**
     * Highlights the tapped menu item and hides the title bar while the popover is up;
     * onDismissDialog reverses both. setOverlayVisible finds the popover by the "ReaderPopover"
     * tag to dismiss it.
     */
    private void showPopover(BaseMenuDialog fragment, View view) {
        selectedMenuView = view;
        view.setSelected(true);
        titleBar.setVisibility(View.GONE);
        fragment.setTargetFragment(this, 0);

        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "popOver");

        try {
            fragment.show(getFragmentManager().beginTransaction(), "ReaderPopover");
        } catch (Exception e) {
            if (AppConfig.debugLog)
                e.printStackTrace();
            // When show fails, the highlight and title bar are reset at once, because no dismissal
            // will arrive to do it.
            onDismissDialog(null, false);
        }
    }

    /**
     * True while a menu popover opened by showPopover is up.
     */
    public boolean isMenuShowing() {
        return selectedMenuView != null;
    }

    @Override
    public void onDismissDialog(String tag, boolean active) {
    	// tag and active are not used: every dismissal clears the highlight and shows the title
    	// bar.
    	if(AppConfig.debugLog)
    		Log.d("ReaderOverlay","onDismissDialog: "+active);
        try {
            if (selectedMenuView != null) {
                selectedMenuView.setSelected(false);
                selectedMenuView = null;
            }
            titleBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (AppConfig.debugLog)
                e.printStackTrace();
        }
    }

    public void setOverlayVisible(boolean visible) {
        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "setVisiblity=" + visible);
        try {
            // Any open popover is dismissed whether the overlay is being shown or hidden.
            Fragment parent = getFragmentManager().findFragmentByTag("ReaderPopover");
            if (parent != null) {
                if (parent instanceof DialogFragment) {
                    ((DialogFragment) parent).dismiss();
                }
            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            this.visible = visible;
            if (visible) {
                ft.show(this);
                // Refreshes only on show, so the overlay is up to date when it appears.
                updatePageDisplay();
            } else {
                ft.hide(this);
            }
            // commitAllowingStateLoss lets the change go through even after the activity has saved
            // its state, at the cost of not being kept if that state is restored.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            if (AppConfig.debugLog)
                Log.e("ReaderOverlay", "UI ERROR", e);
        }
    }

    @Override
    public void onClick(View arg0) {
        final int id = arg0.getId();

        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "onClilck: " + id);

        switch (id) {
            case R.id.action_shop:

                if (AppConfig.debugLog) {
                    Log.d("ReaderOverlay", "action_shop");
                }
                shopSelector = new ShopSelectDialog(getActivity());
                // When the default shop is not set, the selector dialog is shown and
                // ShopConfirmListener opens the shop after saving the choice; otherwise the shop
                // dialog opens at once.
                if (!shopSelector.isDefaultShop()) {
                    ShopConfirmListener listener = new ShopConfirmListener(this);
                    shopSelector.show(listener, 1);
                    // The four action cases return and skip the refresh at the end; all other
                    // cases fall through to updatePageDisplay.
                    return;
                }
                ShopLauncher.showShopDialog(getActivity(), null, host.getBookLanguage());

                return;
            case R.id.action_shelf:
                if (AppConfig.debugLog) {
                    Log.d("ReaderOverlay", "action_shelf");
                }
                Intent shelfIntent = new Intent(getActivity(), BookshelfActivity.class);
                shelfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(shelfIntent);
                return;
            case R.id.action_setting:
                if (AppConfig.debugLog) {
                    Log.d("ReaderOverlay", "action_setting");
                }
                Intent prefIntent = new Intent(getActivity(), PrefsMainActivity.class);
                prefIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(prefIntent);
                return;
            case R.id.action_info:
                if (AppConfig.debugLog) {
                    Log.d("ReaderOverlay", "action_info");
                }
                Intent infoIntent = new Intent(getActivity(), InfoActivity.class);
                infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(infoIntent);
                return;
            case R.id.exit_viewer:
                host.stopForwardAndEnd();
                break;
            case R.id.add_bookmark:
                // Ignored in vertical reading. The new value is the inverse of the button's
                // current selection, and the refresh below then sets the selection from the host's
                // bookmark.
                if (!host.isVerticalReading()) {
                    host.setBookmark(!(addBookmark.isSelected()));
                }
                break;

            case R.id.jump_menu:
                BaseMenuDialog menu;

                menu = new JumpDialog();
                menu.setTargetFragment(this, 0);
                showPopover(menu, arg0);
                break;
            case R.id.char_menu:
                // The host's stringPositionFormat flag chooses which character menu popover opens.
                if (host.stringPositionFormat) {
                    menu = new CharMenuPopover();
                } else {
                    menu = new FontSizeDialog();
                }
                menu.setTargetFragment(this, 0);
                showPopover(menu, arg0);
                break;
            case R.id.bookmark_menu:
                BookmarkPopover dialog = new BookmarkPopover();
                dialog.setTargetFragment(this, 0);
                showPopover(dialog, arg0);
                break;
            case R.id.setting_menu:
                SettingDialog sDialog = new SettingDialog();
                sDialog.setTargetFragment(this, 0);
                showPopover(sDialog, arg0);
                break;
            case R.id.link_return:

                if (AppConfig.debugLog)
                    Log.d("ReaderOverlay", "link_return: ");

                host.showNavItem(host.getLinkReturnItem());

                break;
            case R.id.auto_forward:

                if (AppConfig.debugLog)
                    Log.d("ReaderOverlay", "toggleAutoForward: ");

                // The button shows the state the host reports after the toggle, not the requested
                // one.
                host.setAutoForward(!(arg0.isSelected()));
                autoForward.setSelected(host.isAutoForwarding());

                break;

        }
        updatePageDisplay();

    }

    public void updatePageDisplay() {
        if (getActivity() == null) {
            return;
        }
        // host is refreshed from the attached activity on every call, so it follows the activity
        // after recreation.
        if (getActivity() instanceof ReaderActivity) {
            host = (ReaderActivity) getActivity();
        }
        // With no book id nothing is updated.
        if (host.getBookId() == null) {
            return;
        }
        int current = host.getCurrentPage();
        int bookmark = -1;
        ReaderChapter bm = host.getBookmarkItem();
        if (bm != null) {
            bookmark = bm.index;
        }

        stitchMode = host.getLayoutMode();

        int uiPage = host.getCurrentPageIndex();
        lastPage = host.getPageIndexLimit();
        // The lower bound of the page range is taken from host.getFontCount() as it stands.
        firstPage = host.getFontCount();

        if (addBookmark == null || host == null) {
            return;
        }
        if (host.isVerticalReading()) {
            bookTitle.setText(R.string.navigation);
            addBookmark.setVisibility(View.INVISIBLE);
            addBookmark.setSelected(false);
            exitViewer.setText(R.string.close);
            autoForward.setEnabled(false);
            // In vertical reading current is replaced by the page index; after this point that
            // value only reaches the debug log.
            current = host.getCurrentPageIndex();

        } else {

            bookTitle.setText(host.getBookName());
            addBookmark.setVisibility(View.VISIBLE);
            // Selected only when the bookmark index equals the current page; with no bookmark, -1
            // never matches a real page.
            addBookmark.setSelected(bookmark == current);
            exitViewer.setText(R.string.exit);

            autoForward.setEnabled(true);
        }

        // Book ids with this prefix always hide the bookmark button, whatever the mode.
        if (host.getBookId().startsWith("JPN-PHB-")) {
            addBookmark.setVisibility(View.INVISIBLE);
        }

        if (AppConfig.debugLog)
            android.util.Log.d("ReaderOverlay", "updatePageDisplay: current=" + current + " of [ " + firstPage + " - " + lastPage
                    + " ], ui= " + uiPage + " bm=" + bookmark + " ,stich=" + stitchMode);
        // Both bars span the page range from zero: with firstPage 1 and lastPage 200 the maximum
        // is 199.
        pageSeek.setMax((lastPage - firstPage));
        pageSeekRev.setMax((lastPage - firstPage));
        currentPage.setText(Integer.toString(uiPage));

        float bookmarkRate = 0;
        // Mode 2 uses the forward bar with progress uiPage - firstPage; any other mode uses the
        // reversed bar with progress lastPage - uiPage and swapped end labels. With pages 1 to 200
        // and uiPage 50 the progress is 49 forward or 150 reversed. A bookmark at 50 gives a rate
        // of 0.25 forward or 0.75 reversed.
        if (stitchMode == 2) { // 左綴じのレイアウト
            linkReturn.setBackgroundResource(R.drawable.link_return_left);
            autoForward.setBackgroundResource(R.drawable.autoforward_page_left);

            pageSeek.setVisibility(View.VISIBLE);
            pageSeekRev.setVisibility(View.GONE);
            leftPage.setText(Integer.toString(firstPage));
            rightPage.setText(Integer.toString(lastPage));
            pageSeek.setProgress((uiPage - firstPage));
            bookmarkRate = (float) bookmark / lastPage;
        } else { // 右綴じのレイアウト
            linkReturn.setBackgroundResource(R.drawable.link_return_right);
            autoForward.setBackgroundResource(R.drawable.autoforward_page_right);

            pageSeek.setVisibility(View.GONE);
            pageSeekRev.setVisibility(View.VISIBLE);
            rightPage.setText(Integer.toString(firstPage));
            leftPage.setText(Integer.toString(lastPage));
            pageSeekRev.setProgress((lastPage - uiPage));
            bookmarkRate = 1 - (float) bookmark / lastPage;
        }

        // The marker's own width is taken off so it stays inside the slider: a rate of 0.25 on a
        // 400 px track gives 100 px. Before layout both widths are 0, so the position is 0.
        int sliderWidth = bookmarkSlider.getWidth() - sliderBookmark.getWidth();
        int bookmarkPosition = (int) (bookmarkRate * sliderWidth);

        if (AppConfig.debugLog)
            android.util.Log.d("ReaderOverlay", "sliderBookmark: " + bookmarkPosition + " " + sliderWidth);

        // A position of 0 also hides the marker, which covers an unmeasured slider as well as a
        // bookmark at the very start.
        if (host.isVerticalReading() || bookmark == -1 || bookmarkPosition == 0) {
            sliderBookmark.setVisibility(View.GONE);
        } else {
            sliderBookmark.setVisibility(View.VISIBLE);
            sliderBookmark.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, bookmarkPosition, 0));
        }
        autoForward.setSelected(host.isAutoForwarding());
        linkReturn.setEnabled(host.getLinkReturnItem() != null);
    }

    @Override
    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
        // Only user drags count: they stop auto forward and preview the page number without
        // moving; navigation happens on release.
        if (fromUser) {
            host.stopAutoForward();
            int current = progress + firstPage;
            // Mode 1 mirrors the value: with pages 1 to 200, progress 149 gives 150, which becomes
            // 200 - 150 + 1 = 51.
            if (stitchMode == 1) {
                current = lastPage - current + firstPage;
            }
            currentPage.setText(Integer.toString(current));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "onResume");
        updatePageDisplay();
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        int gup = sb.getProgress();
        if (AppConfig.debugLog)
            Log.d("ReaderOverlay", "onStopTrackingTouch: " + gup);
        // Uses the same conversion as onProgressChanged, so the page reached matches the number
        // previewed during the drag.
        int page = gup + firstPage;
        if (stitchMode == 1) {
            page = lastPage - page + firstPage;
        }

        host.gotoPage(page);
    }

    public void setActionBarTopMargin(int y) {
        // Changes only the top margin and expects the action bar's layout params to be
        // MarginLayoutParams; any other type makes the cast throw.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dummyActionBar.getLayoutParams();
        params.setMargins(params.leftMargin, y, params.rightMargin, params.bottomMargin);
        dummyActionBar.setLayoutParams(params);
    }

    public void changeMenuPosition(int y, int limit) {
        // readerMenu is null until setupView runs, so calls made earlier are ignored.
        if (readerMenu != null) {
            int rotation = rootView.getHeight();
            if (AppConfig.debugLog)
                Log.d("ReaderOverlay", "changeMenuPosition=" + y + " " + rotation + " " + limit + " " + rootView);
            // rotation holds the root view's height. When that height is below limit nothing
            // changes; for example a height of 600 with a limit of 800 is skipped. Otherwise y
            // becomes the root's bottom padding, which moves the overlay content up by y pixels.
            if (rotation < limit) {
                if (AppConfig.debugLog)
                    Log.d("ReaderOverlay", "SKIP change");
                return;
            }
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), y);

            if (AppConfig.debugLog)
                Log.d("ReaderOverlay", "changeMenuPosition: " + rootView.getPaddingBottom());
        }
    }

}
