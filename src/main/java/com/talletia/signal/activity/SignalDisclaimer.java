/*
 * Shows the licence layout and nothing else; it keeps no state and handles no input.
 */
package com.talletia.signal.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talletia.signal.R;

/**
 * The licence screen.
 */
public class SignalDisclaimer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_disclaimer);
    }
}
