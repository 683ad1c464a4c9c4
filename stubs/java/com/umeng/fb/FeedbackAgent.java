/*
 * Stand-in for Umeng's feedback service, which is served nowhere. Instead of Umeng's feedback
 * screen, startFeedbackActivity lets the user pick a mail app with a message to the feedback
 * address already addressed and titled.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackAgent {

    /** A placeholder address: the service's own inbox can't be had. */
    static final String FEEDBACK_ADDRESS = "feedback@talletia.example";

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** A mail carries no voice notes, so there is no audio feedback to close. */
    public void closeAudioFeedback() {
    }

    public void startFeedbackActivity() {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        mail.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
        // The chooser stays open with a notice when no mail app is installed.
        Intent chooser = Intent.createChooser(mail, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
