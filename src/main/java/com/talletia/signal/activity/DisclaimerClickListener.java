/*
 * Click handler that opens the SignalDisclaimer screen, building an explicit intent from the
 * options layout's context and launching it through the owning fragment.
 */
package com.talletia.signal.activity;

import android.content.Intent;
import android.view.View;

class DisclaimerClickListener implements View.OnClickListener {
	final OptionFragment options;
	
	DisclaimerClickListener(OptionFragment options) {
		this.options = options;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(options.optionsLayout.getContext(), SignalDisclaimer.class);
		options.startActivity(intent);
	}
}
