/*
 * Click handler that opens the Umeng feedback screen, using the fragment's context field and
 * turning off audio feedback before starting it.
 */
package com.talletia.signal.activity;

import android.view.View;

import com.umeng.fb.FeedbackAgent;

class FeedbackClickListener implements View.OnClickListener {
	final OptionFragment options;
	
	FeedbackClickListener(OptionFragment options) {
		this.options = options;
	}
	
	@Override
	public void onClick(View v) {
		FeedbackAgent agent = new FeedbackAgent(options.context);
		agent.closeAudioFeedback();
		agent.startFeedbackActivity();
	}
}
