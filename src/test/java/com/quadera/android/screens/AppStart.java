/*
 * Drives the app's launch inside Robolectric and records the screen it ends on, as printed text
 * and as a PNG. start first gives App's queued service intent to RegistrationTest.startService. It
 * can then run the whole registration flow. Next it builds the launcher activity, and if that
 * activity finishes in onCreate after naming a successor, the successor is built in its place.
 * After the main looper has idled, print walks the decor view tree depth-first, and the same decor
 * view is drawn into a bitmap.
 */
package com.quadera.android.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.activity.Home;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host creates App, starts XMPPService and binds it as Android
 * would, launches the launcher activity and prints the texts of the screen it shows, with a PNG of
 * it in target/. With -Dregister=true a user is first registered through the Registration screens
 * against the backend stand-in, and Home is shown. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        RegistrationTest.startService();
        // Boolean.getBoolean reads a JVM system property, so registration runs only when register
        // is exactly true. An absent property or any other value skips it.
        if (Boolean.getBoolean("register")) {
            RegistrationTest registration = new RegistrationTest();
            registration.complete(registration.toSmsStep());
            RegistrationTest.await(() -> registration.reg.isFinishing());
        }
        // Android runs no further lifecycle step of an activity that finishes in onCreate.
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(Home.class).create();
        // Only the first intent the launcher started is examined. A finished launcher with a
        // successor is replaced by a new controller, built from that intent's component class and
        // the intent itself, so that screen gets the full lifecycle below.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (launcher.get().isFinishing() && next != null) {
            launcher = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        }
        Activity screen = launcher.start().postCreate(null).resume().visible().get();
        // The loop runs about two seconds: 40 sleeps of 50 ms, each followed by idling the main
        // looper. This lets work posted from other threads reach the views before their texts are
        // read.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this step relies on visible() having
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Subtrees that are INVISIBLE or GONE are skipped whole. Any TextView, including subclasses,
     * is a leaf that prints its text, or its hint in brackets when the text is empty. A null hint
     * prints nothing, and other non-group views print nothing either.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
