/*
 * Three-option selector over first_button, second_button and third_button inside root, tracking a
 * state of 0, 1 or 2 (default 1). Clicking an option other than the current one sets state,
 * restyles the buttons and notifies the SelectionListener with the root id and the new state.
 * setState restyles without notifying. With disableColoring set, only the selected flags change
 * and text colours stay untouched.
 */
package jp.zensatec.ebireader.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import id.brivavel.ebireader.R;

public class ThreeWaySelector implements View.OnClickListener {
	View root;
	SelectionListener listener;
	TextView firstButton;
	TextView secondButton;
	TextView thirdButton;
	int selectedColor = Color.WHITE;
	int unselectedColor;
	/**
	 * Any value other than 0 or 2 is styled as the middle option. After setState(5), the second
	 * button shows selected but state keeps 5, so clicking the second button still counts as a
	 * change and notifies the listener.
	 */
	public int state = 1;
	boolean disableColoring = false;

	public ThreeWaySelector(View root, SelectionListener listener) {
		// Text colouring stays enabled with this constructor.
		this(root, listener, false);
	}

	public ThreeWaySelector(View root, SelectionListener listener,
			boolean disableColoring) {
		this.root = root;
		this.listener = listener;
		this.unselectedColor = root.getResources().getColor(R.color.button_off_color);
		this.firstButton = (TextView) this.root.findViewById(R.id.first_button);
		this.secondButton = (TextView) this.root.findViewById(R.id.second_button);
		this.thirdButton = (TextView) this.root.findViewById(R.id.third_button);

		this.firstButton.setOnClickListener(this);
		this.secondButton.setOnClickListener(this);
		this.thirdButton.setOnClickListener(this);
		this.disableColoring = disableColoring;
	}

	private void updateButtonStates() {
		if (state == 0) {
			firstButton.setSelected(true);
			secondButton.setSelected(false);
			thirdButton.setSelected(false);
			if (!disableColoring) {
				firstButton.setTextColor(selectedColor);
				secondButton.setTextColor(unselectedColor);
				thirdButton.setTextColor(unselectedColor);
			}
		} else {
			if (state == 2) {
				firstButton.setSelected(false);
				secondButton.setSelected(false);
				thirdButton.setSelected(true);
				if (!disableColoring) {
					firstButton.setTextColor(unselectedColor);
					secondButton.setTextColor(unselectedColor);
					thirdButton.setTextColor(selectedColor);
				}
			} else {
				firstButton.setSelected(false);
				secondButton.setSelected(true);
				thirdButton.setSelected(false);
				if (!disableColoring) {
					firstButton.setTextColor(unselectedColor);
					secondButton.setTextColor(selectedColor);
					thirdButton.setTextColor(unselectedColor);
				}
			}
		}
	}

	public void setState(int state) {
		this.state = state;
		this.updateButtonStates();
	}

	/**
	 * Any view whose id matches neither first_button nor second_button is treated as the third
	 * option.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.first_button) {
			if (this.state != 0) {
				this.state = 0;
				this.updateButtonStates();
				if (this.listener != null)
					this.listener.onSelected(this.root.getId(), 0);
			}
		} else if (id == R.id.second_button) {
			if (this.state != 1) {
				this.state = 1;
				this.updateButtonStates();
				if (this.listener != null)
					this.listener.onSelected(this.root.getId(), 1);
			}
		} else if (this.state != 2) {
			this.state = 2;
			this.updateButtonStates();
			if (this.listener != null)
				this.listener.onSelected(this.root.getId(), 2);
		}
	}
}
