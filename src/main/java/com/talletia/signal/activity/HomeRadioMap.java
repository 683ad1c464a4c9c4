/*
 * Maps each of the four home radio button view ids to the string resource of the same name, filled
 * once when the map is built.
 */
package com.talletia.signal.activity;

import com.talletia.signal.R;

import java.util.HashMap;

class HomeRadioMap extends HashMap<Integer, Integer> {

    HomeRadioMap() {
        this.put(R.id.home_radio_button_signal, R.string.home_radio_button_signal);
        this.put(R.id.home_radio_button_speed, R.string.home_radio_button_speed);
        this.put(R.id.home_radio_button_gps, R.string.home_radio_button_gps);
        this.put(R.id.home_radio_button_option, R.string.home_radio_button_option);
    }
}
