package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.signal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsWithEveryPage() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) activity.findViewById(R.id.home_text_title);
        assertEquals("Signal", title.getText().toString());
        assertNotNull(activity.findViewById(R.id.signal_mobile_graph_layout));
        assertNotNull(activity.findViewById(R.id.road_start_button));
        assertNotNull(activity.findViewById(R.id.measure_speed_net_start));
        assertNotNull(activity.findViewById(R.id.satellite_ll));
        assertNotNull(activity.findViewById(R.id.option_layout));
        assertShown(activity, R.id.view_pager_signal);
    }

    @Test
    public void eachRadioButtonShowsItsPageAlone() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] buttons = {R.id.home_radio_button_speed, R.id.home_radio_button_gps,
                R.id.home_radio_button_option, R.id.home_radio_button_signal};
        int[] pages = {R.id.view_pager_speed, R.id.view_pager_gps, R.id.option_layout, R.id.view_pager_signal};
        String[] titles = {"Speed", "GPS", "Options", "Signal"};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) activity.findViewById(buttons[i])).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.home_text_title)).getText().toString());
            assertShown(activity, pages[i]);
        }
    }

    /** The page holding the view is the only one of the four that is shown. */
    private static void assertShown(HomeActivity activity, int viewId) {
        android.view.ViewGroup container = (android.view.ViewGroup) activity.findViewById(R.id.fragment_container);
        android.view.View view = activity.findViewById(viewId);
        while (view.getParent() != container) {
            view = (android.view.View) view.getParent();
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            android.view.View page = container.getChildAt(i);
            assertEquals(page == view, page.getVisibility() == android.view.View.VISIBLE);
        }
    }
}
