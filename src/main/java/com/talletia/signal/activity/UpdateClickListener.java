/*
 * Click handler for the new-version row: when the last check found a newer version it re-enables
 * the agent's popup and forces a full, non-delta update, and otherwise it shows a toast.
 */
package com.talletia.signal.activity;

import android.view.View;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.talletia.signal.R;

class UpdateClickListener implements View.OnClickListener {
	final OptionFragment options;

	UpdateClickListener(OptionFragment options) {
		this.options = options;
	}

	@Override
	public void onClick(View v) {
		if (options.hasNewVersion) {
			// The popup was turned off for the silent check in OptionFragment, so it is switched
			// back on before a user-requested update.
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.setDeltaUpdate(false);
			UmengUpdateAgent.forceUpdate(options.context);
		} else {
			Toast.makeText(options.context, options.context.getString(R.string.options_new_version_tip), Toast.LENGTH_SHORT).show();
		}
	}
}
