/*
 * Brings up the real home screen against a local server and records it as text and as an image,
 * one step after another, then stops the server.
 */
package com.talletia.signal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.signal.activity.HomeActivity;
import com.talletia.signal.server.SignalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would here (the README's start command): the server stand-in, then
 * HomeActivity under Robolectric. Prints what the home screen shows and saves a screenshot to
 * target/home.png. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SignalServer server = SignalServer.start(0);
        // Set before the activity is built, so code reading it while the activity starts finds the
        // local server.
        System.setProperty("signal.server", server.getUrl());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work posted to the main looper during startup, so the printed text and the
        // screenshot include it.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen:");
        print(root);
        // Sized from the decor view that setup laid out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist, or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
