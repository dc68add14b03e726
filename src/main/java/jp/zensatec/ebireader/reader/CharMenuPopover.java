/*
 * Popover of reading settings in which each control forwards the user's choice to the inherited
 * callback and onResume reads the current values back from it. Four on/off switches report to
 * onToggled, four three-way selectors report to onSelected, and five moji buttons report to
 * onClick. The moji buttons act as a radio group: findCallbackTarget clears all five before
 * exactly one is selected, both on a tap and in onResume. onResume also hides any control whose
 * value callback reports as -1, and hides or disables others according to callback's mode queries.
 * All handlers return early while callback is null.
 */
package jp.zensatec.ebireader.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.dialog.OnOffSelector;
import jp.zensatec.ebireader.dialog.SelectionListener;
import jp.zensatec.ebireader.dialog.ThreeWaySelector;
import jp.zensatec.ebireader.dialog.ToggleListener;

public class CharMenuPopover extends BaseMenuDialog implements android.view.View.OnClickListener, SelectionListener, ToggleListener {

    private View displayView;
    private OnOffSelector displaySwitch;
    private View moji1;
    private View moji2;
    private View moji3;
    private View moji4;
    private View moji5;
    private View charFlowView;
    private OnOffSelector charFlowSwitch;
    private View textColorView;
    private ThreeWaySelector textColorSelector;
    private View firstButton;
    private View secondButton;
    private View thirdButton;
    private OnOffSelector titleSwitch;
    private OnOffSelector pageSwitch;
    private View pageMarginView;
    private ThreeWaySelector pageMarginSelector;
    private View lineSpaceView;
    private ThreeWaySelector lineSpaceSelector;
    private View charSpaceView;
    private ThreeWaySelector charSpaceSelector;
    private View onTextView;
    private View offTextView;

    /**
     * Only clears the selection of all five moji buttons; every caller then selects one, so at
     * most one stays selected.
     */
    private void findCallbackTarget() {
        moji1.setSelected(false);
        moji2.setSelected(false);
        moji3.setSelected(false);
        moji4.setSelected(false);
        moji5.setSelected(false);
    }

    @Override
    public void onSelected(int id, int state) {
        if (callback == null) {
            return;
        }
        // id is the container view of the selector that changed; each case forwards that
        // selector's state field, not the state argument.
        switch (id) {
            case R.id.text_color_view:
                callback.onBookmarkSet(textColorSelector.state);
                break;
            case R.id.page_margin_view:
                callback.onPageChanged(pageMarginSelector.state);
                break;
            case R.id.line_space_view:
                callback.onPageLayoutChanged(lineSpaceSelector.state);
                break;
            case R.id.char_space_view:
                callback.onFontChanged(charSpaceSelector.state);
                break;

        }
    }

    @Override
    public void onToggled(int id, int state) {
        if (callback == null) {
            return;
        }
        switch (id) {
            case R.id.display:
                // On sends 10 and off sends 11; onResume sets this switch on when getPageHeight()
                // returns 10, so the value sent when on is the one read back.
                if (state == R.id.on_text) {

                    callback.setPageIndex(10);
                } else {

                    callback.setPageIndex(11);
                }
                break;
            case R.id.char_flow_display:
                // On sends 1 and off sends 2; onResume turns the switch on for any getLayoutMode()
                // other than 2, so only the value sent when off reads back as off.
                if (state == R.id.on_text) {
                    callback.onSyncChanged(1);
                } else {
                    callback.onSyncChanged(2);
                }
                break;
            case R.id.display_title:
                // These two switches pass a plain boolean: true only for the on_text state.
                callback.onFullScreenChanged(state == R.id.on_text);
                break;
            case R.id.display_page:
                callback.onVolumeKeyChanged(state == R.id.on_text);
                break;
        }
        return;
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.moji1:
                // Tapping the button already selected does nothing, so callback is not called
                // twice for the same value. moji1 to moji5 send the indices 0 to 4.
                if (!moji1.isSelected()) {
                    findCallbackTarget();
                    moji1.setSelected(true);
                    callback.setPageTapAreas(0);
                }
                break;
            case R.id.moji2:
                if (!moji2.isSelected()) {
                    findCallbackTarget();
                    moji2.setSelected(true);
                    callback.setPageTapAreas(1);
                }
                break;
            case R.id.moji3:
                if (!moji3.isSelected()) {
                    findCallbackTarget();
                    moji3.setSelected(true);
                    callback.setPageTapAreas(2);
                }
                break;
            case R.id.moji4:
                if (!moji4.isSelected()) {
                    findCallbackTarget();
                    moji4.setSelected(true);
                    callback.setPageTapAreas(3);
                }
                break;
            case R.id.moji5:
                if (!moji5.isSelected()) {
                    findCallbackTarget();
                    moji5.setSelected(true);
                    callback.setPageTapAreas(4);
                }
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        View view = super.createPopupView(inflater, group, savedInstanceState, R.layout.reader_pop_char);

        displayView = view.findViewById(R.id.display);
        displaySwitch = new OnOffSelector(displayView, (ToggleListener) this);

        moji1 = view.findViewById(R.id.moji1);
        moji1.setOnClickListener(this);
        // All five start unselected; onResume selects the one matching callback's current value.
        moji1.setSelected(false);

        moji2 = view.findViewById(R.id.moji2);
        moji2.setOnClickListener(this);
        moji2.setSelected(false);

        moji3 = view.findViewById(R.id.moji3);
        moji3.setOnClickListener(this);
        moji3.setSelected(false);

        moji4 = view.findViewById(R.id.moji4);
        moji4.setOnClickListener(this);
        moji4.setSelected(false);

        moji5 = view.findViewById(R.id.moji5);
        moji5.setOnClickListener(this);
        moji5.setSelected(false);

        charFlowView = view.findViewById(R.id.char_flow_display);
        charFlowSwitch = new OnOffSelector(charFlowView, (ToggleListener) this);
        // The label views are kept so onResume can disable them while swipe is enabled.
        onTextView = charFlowView.findViewById(R.id.on_text);
        offTextView = charFlowView.findViewById(R.id.off_text);

        textColorView = view.findViewById(R.id.text_color_view);
        textColorSelector = new ThreeWaySelector(textColorView, this, true);
        // The three buttons are kept so onResume can disable them when getInitialPage() returns
        // -1.
        firstButton = textColorView.findViewById(R.id.first_button);
        secondButton = textColorView.findViewById(R.id.second_button);
        thirdButton = textColorView.findViewById(R.id.third_button);

        View title = view.findViewById(R.id.display_title);
        titleSwitch = new OnOffSelector(title, (ToggleListener) this);
        View page = view.findViewById(R.id.display_page);
        pageSwitch = new OnOffSelector(page, (ToggleListener) this);
        pageMarginView = view.findViewById(R.id.page_margin_view);
        pageMarginSelector = new ThreeWaySelector(pageMarginView, this);

        lineSpaceView = view.findViewById(R.id.line_space_view);
        lineSpaceSelector = new ThreeWaySelector(lineSpaceView, this);

        charSpaceView = view.findViewById(R.id.char_space_view);
        charSpaceSelector = new ThreeWaySelector(charSpaceView, this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback == null) {
            return;
        }
        // A page width of 0 hides the display switch; otherwise the switch is on only when
        // getPageHeight() equals 10, the value onToggled sends when on.
        if (callback.getPageWidth() == 0) {
            displayView.setVisibility(View.GONE);
        } else {
            displaySwitch.setOn(callback.getPageHeight() == 10);
            displayView.setVisibility(View.VISIBLE);
        }
        findCallbackTarget();

        // Maps callback's value onto one moji button; 2 and any value outside 0 to 4 select moji3.
        // For example a value of 7 selects moji3, and 4 selects moji5.
        switch (callback.getPageOffset()) {
            case 0:
                moji1.setSelected(true);
                break;
            case 1:
                moji2.setSelected(true);
                break;

            case 3:
                moji4.setSelected(true);
                break;
            case 4:
                moji5.setSelected(true);
                break;
            default:
                moji3.setSelected(true);
                break;
        }
        // While swipe is enabled the labels are disabled and the switch keeps its previous state,
        // since it is not reread.
        if (callback.isSwipeEnabled()) {
            onTextView.setEnabled(false);
            offTextView.setEnabled(false);
        } else {
            onTextView.setEnabled(true);
            offTextView.setEnabled(true);
            charFlowSwitch.setOn(callback.getLayoutMode() != 2);
        }

        // The three-way selector shows only in two-page mode. A value of -1 disables its buttons
        // and leaves it visible without setting its state; for example a value of 2 enables the
        // buttons and sets the state to 2.
        if (callback.isTwoPageMode()) {
            int offset = callback.getInitialPage();
            if (offset == -1) {
                firstButton.setEnabled(false);
                secondButton.setEnabled(false);
                thirdButton.setEnabled(false);
            } else {
                firstButton.setEnabled(true);
                secondButton.setEnabled(true);
                thirdButton.setEnabled(true);
                textColorSelector.setState(offset);
            }
            textColorView.setVisibility(View.VISIBLE);
        } else {
            textColorView.setVisibility(View.GONE);
        }
        titleSwitch.setOn(callback.isPageTurnEnabled());
        pageSwitch.setOn(callback.isTapEnabled());

        // For each of the three remaining selectors -1 hides it; otherwise its state is set before
        // it is shown. For example a chapterIndex of 1 calls pageMarginSelector.setState(1) and
        // makes the row visible.
        int chapterIndex = callback.getChapterIndex();
        if (chapterIndex == -1) {
            pageMarginView.setVisibility(View.GONE);
        } else {
            pageMarginSelector.setState(chapterIndex);
            pageMarginView.setVisibility(View.VISIBLE);

        }

        int sectionIndex = callback.getSectionIndex();
        if (sectionIndex == -1) {
            lineSpaceView.setVisibility(View.GONE);
        } else {
            lineSpaceSelector.setState(sectionIndex);
            lineSpaceView.setVisibility(View.VISIBLE);
        }

        int charIndex = callback.getVolumeIndex();
        if (charIndex == -1) {
            charSpaceView.setVisibility(View.GONE);
        } else {
            charSpaceSelector.setState(charIndex);
            charSpaceView.setVisibility(View.VISIBLE);
        }

    }

}
