/*
 * Checkbox listener that writes every change of the signal-recovered alert box straight to the
 * PreferenceStore flag.
 */
package com.talletia.signal.activity;

import android.widget.CompoundButton;

import com.talletia.signal.util.PreferenceStore;

class SignalRegetListener implements CompoundButton.OnCheckedChangeListener {
	final OptionFragment options;
	
	SignalRegetListener(OptionFragment options) {
		this.options = options;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PreferenceStore.setSignalRecoveredAlert(isChecked);
	}
}
