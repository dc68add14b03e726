/*
 * Two-option on/off control built from the on_text and off_text views inside root. Clicking the
 * option that is not already selected flips on, restyles both views and notifies the listener with
 * the root id and the clicked view id. Clicking the option already selected does nothing. setOn
 * changes the state without notifying, so it suits restoring a saved value.
 */
package jp.zensatec.ebireader.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import id.brivavel.ebireader.R;

public class OnOffSelector implements View.OnClickListener {
	View root;
	ToggleListener listener;
	TextView onText;
	TextView offText;
	/**
	 * The selected option's text is white and the other uses button_off_color; the selected flag
	 * is also set so drawable states can follow.
	 */
	int selectedColor = Color.WHITE;
	int unselectedColor;
	/**
	 * It starts false, but neither view is styled until setOn or a click calls updateState.
	 */
	public boolean on = false;

	public OnOffSelector(View root, ToggleListener listener) {
		this.root = root;
		this.listener = listener;
		this.unselectedColor = root.getResources().getColor(R.color.button_off_color);
		this.onText = (TextView) this.root.findViewById(R.id.on_text);
		this.offText = (TextView) this.root.findViewById(R.id.off_text);

		this.onText.setOnClickListener(this);
		this.offText.setOnClickListener(this);
	}

	private void updateState() {
		if ( this.on ) {
			this.onText.setSelected(true);
			this.offText.setSelected(false);
			this.onText.setTextColor(this.selectedColor);
			this.offText.setTextColor(this.unselectedColor);
		} else {
			this.onText.setSelected(false);
			this.offText.setSelected(true);
			this.onText.setTextColor(this.unselectedColor);
			this.offText.setTextColor(this.selectedColor);
		}
	}

	/**
	 * Restyles the views without calling the listener.
	 */
	public void setOn(Boolean on) {
		this.on = on;
		this.updateState();
	}

	/**
	 * Changes only whether the two views accept clicks; the state and the colours are left as they
	 * are.
	 */
	public void setEnabledState(boolean enabled) {
		this.onText.setEnabled(enabled);
		this.offText.setEnabled(enabled);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.on_text) {
			if ( this.on == false ) {
				this.on = true;
				this.updateState();
				if (this.listener != null)
					this.listener.onToggled(this.root.getId(), id);
			}
		} else if (id == R.id.off_text) {
			if ( this.on ) {
				this.on = false;
				this.updateState();
				if (this.listener != null)
					this.listener.onToggled(this.root.getId(), id);
			}
		}
	}
}
