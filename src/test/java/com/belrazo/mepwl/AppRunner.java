package com.belrazo.mepwl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric as Android would: launches activities, follows the screens the program
 *  itself moves to, and saves a picture of each screen it reaches under target/screens/. */
public class AppRunner {
    public final List<Activity> screens = new ArrayList<>();
    private int shots;

    public AppRunner() {
        ShadowLog.stream = System.out;
    }

    /** Lets the main looper and the app's background threads run for about {@code millis} of real time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        c.windowFocusChanged(true);
        run(500);
        screens.add(c.get());
        save(c.get());
        return c.get();
    }

    /** Taps the first button of the dialog on screen (the privacy policy's "agree" on first start). */
    public void agree() {
        run(300);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog on screen");
        d.findViewById(R.id.button1).performClick();
        run(300);
    }

    /** From a cold start: the splash, the policy dialog, the welcome screen, then "Log In" to the sign-in screen. */
    public Activity openSignIn() {
        launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        agree();
        Activity welcome = followTo(com.belrazo.mepwl.onboarding.OnBoardingActivity.class, 5000);
        View login = welcome.findViewById(R.id.btn_login);
        if (!login.isShown() || !login.isEnabled()) throw new AssertionError("welcome screen: no Log In button to tap");
        login.performClick();
        return follow(1, 3000);
    }

    /** Signs in as a user of the demo org (portal demo.localhost): see {@link #signIn(Activity, String, String, String)}. */
    public static void signIn(Activity login, String email, String password) {
        signIn(login, "demo.localhost", email, password);
    }

    /** On the sign-in screen as a user does: the portal (when the screen asks for it) and "Continue", then
     *  on the page the app shows next the email and password, and "Log In". */
    public static void signIn(Activity login, String portal, String email, String password) {
        View site = login.findViewById(R.id.login_site_name), next = login.findViewById(R.id.login_continue);
        if (site != null && site.isShown()) {
            ((android.widget.EditText) site).setText(portal);
            run(100);
            if (!next.isShown() || !next.isEnabled()) throw new AssertionError("sign-in screen: Continue can't be tapped");
            next.performClick();
        }
        View emailField = login.findViewById(R.id.login_email);
        for (int t = 0; t < 5000 && !emailField.isShown(); t += 100) run(100);
        if (!emailField.isShown()) throw new AssertionError("sign-in screen: no email field after the portal " + portal);
        ((android.widget.EditText) emailField).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        View button = login.findViewById(R.id.login_button);
        if (!button.isShown() || !button.isEnabled()) throw new AssertionError("sign-in screen: Log In can't be tapped");
        button.performClick();
    }

    /** Signs in as the stand-in engine's demo user and returns the home screen the app opens. */
    public Activity signInAsDemo() {
        signIn(openSignIn(), "demo@example.com", "Demo1234");
        return followTo(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class, 10000);
    }

    /** Follows the activities the current one starts, up to {@code max} screens or {@code millis}. */
    public Activity follow(int max, long millis) {
        Activity current = screens.get(screens.size() - 1);
        for (int i = 0; i < max; i++) {
            Intent next = null;
            for (long t = 0; next == null && t < millis; t += 250) {
                run(250);
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) break;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = launch(cls, next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("started an activity that does not exist: " + next, e);
            }
        }
        return current;
    }

    /** Follows the activities the app starts until one of {@code target} is on screen, or none starts within
     *  {@code millis}; returns the screen reached. */
    public Activity followTo(Class<? extends Activity> target, long millis) {
        Activity current = screens.get(screens.size() - 1);
        while (!target.isInstance(current)) {
            Activity next = follow(1, millis);
            if (next == current) break;
            current = next;
        }
        return current;
    }

    public void save(Activity a) {
        save(a.getWindow().getDecorView(), a.getClass().getSimpleName());
    }

    /** A picture of a dialog on screen (its own window), named after the activity it shows over. */
    public void save(android.app.Dialog d) {
        save(d.getWindow().getDecorView(), d.getOwnerActivity() == null ? "Dialog"
                : d.getOwnerActivity().getClass().getSimpleName() + "-dialog");
    }

    private void save(View root, String name) {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        try {
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir,
                    String.format("%02d-%s.png", ++shots, name)))) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            System.err.println("screenshot failed: " + e);
        }
    }
}
