/*
 * Robolectric tests of the options page in HomeActivity: the two alert toggles, the version row
 * with and without a served update, and the rows that start other screens. Each test opens a fresh
 * activity through openOptions and finds rows by their position in option_layout. row() checks
 * each row's title, so a reordered layout fails plainly instead of clicking the wrong row. Updates
 * are served through UmengUpdateAgent.serveUpdate, and the @After step clears that so one test's
 * update does not reach the next.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.signal.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionPageTest {

    @After
    public void serveNoUpdate() {
        // Null serves no update, the state the no-update test relies on.
        UmengUpdateAgent.serveUpdate(null);
    }

    @Test
    public void togglesAreStoredAndReadBackWhenThePageIsBuiltAgain() {
        HomeActivity first = openOptions();
        assertFalse(check(first, R.id.option_signal_lost_value).isChecked());
        assertFalse(check(first, R.id.option_signal_reget_value).isChecked());
        check(first, R.id.option_signal_lost_value).performClick();
        check(first, R.id.option_signal_reget_value).performClick();

        // openOptions builds a new activity, so the checked states here come from storage, not
        // from the first activity's views.
        HomeActivity second = openOptions();
        assertTrue(check(second, R.id.option_signal_lost_value).isChecked());
        assertTrue(check(second, R.id.option_signal_reget_value).isChecked());
        // Unchecking only the lost toggle shows that the two toggles are stored separately.
        check(second, R.id.option_signal_lost_value).performClick();

        HomeActivity third = openOptions();
        assertFalse(check(third, R.id.option_signal_lost_value).isChecked());
        assertTrue(check(third, R.id.option_signal_reget_value).isChecked());
    }

    @Test
    public void versionRowWithoutUpdateSaysThisIsTheNewest() {
        HomeActivity activity = openOptions();
        ViewGroup version = row(activity, 4, R.string.options_new_version);
        // Child 1 of the version row is the update marker, hidden when no update is served.
        assertEquals(View.GONE, version.getChildAt(1).getVisibility());
        version.performClick();
        idle();
        // A tap with no update gives the newest-version toast and opens no dialog.
        assertEquals(activity.getString(R.string.options_new_version_tip), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionRowWithUpdateShowsTheMarkerAndAsksForTheUpdate() {
        // The update is served before the page is built, because the page checks for one when it
        // starts.
        UmengUpdateAgent.serveUpdate(new UpdateResponse("2.0", "Faster speed test", "http://updates.example/signal.apk"));
        HomeActivity activity = openOptions();
        ViewGroup version = row(activity, 4, R.string.options_new_version);
        assertEquals(View.VISIBLE, version.getChildAt(1).getVisibility());
        // The check at the page's start only marks the row; the prompt waits for a tap.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        version.performClick();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The prompt's message is the update's description, and this path shows no toast.
        assertEquals("Faster speed test", shadowOf(prompt).getMessage().toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void feedbackOpensAMailToTheFeedbackAddress() {
        HomeActivity activity = openOptions();
        row(activity, 6, R.string.options_question_feedback).performClick();
        idle();
        // The feedback row starts a chooser. The mail intent it wraps is read from EXTRA_INTENT
        // and must be a SENDTO to a mailto address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void licenceAndAboutOpenTheirScreens() {
        HomeActivity activity = openOptions();
        row(activity, 8, R.string.options_license).performClick();
        idle();
        // The licence row must target SignalDisclaimer. That screen is then built from the intent,
        // and the first child of its content's first child holds the licence text.
        Activity licence = start(shadowOf(activity).getNextStartedActivity(), SignalDisclaimer.class);
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.options_license_text), text.getText().toString());

        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.option_layout);
        // About is the last row, indexed from the child count so that rows added above it do not
        // move the lookup.
        row(activity, layout.getChildCount() - 1, R.string.options_about).performClick();
        idle();
        Activity about = start(shadowOf(activity).getNextStartedActivity(), SignalAbout.class);
        // The about screen must show version 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.options_about_version)).getText().toString());
    }

    private static HomeActivity openOptions() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((RadioButton) activity.findViewById(R.id.home_radio_button_option)).performClick();
        idle();
        return activity;
    }

    private static CheckBox check(HomeActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    /** The option row at the index, checked by its title. */
    private static ViewGroup row(HomeActivity activity, int index, int titleRes) {
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.option_layout)).getChildAt(index);
        assertEquals(activity.getString(titleRes), ((TextView) row.getChildAt(0)).getText().toString());
        return row;
    }

    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // The intent's target is checked before building, so a wrong target fails here instead of
        // starting the wrong screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
