/*
 * Launches the app as Android would and follows it. Each activity the app starts is built and
 * pushed on a stack together with its caller, and results go back when an activity finishes. The
 * loop ends once ActivityEdicola is on top with nothing queued. The main looper advances in small
 * steps with real sleeps between them, so background network work against the server can finish.
 */
package it.taldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.edicola.ActivityEdicola;
import it.taldalor.edicola.sceltaedizione.ActivitySceltaEdizione;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * "Run the app": starts the stand-in server and the app as Android does (the manifest's
 * Application and MAIN/LAUNCHER activity), follows the activities it starts until the hub shows,
 * picking the first edition when asked, then saves target/run-<form>.png and prints the screen's
 * texts. Not a test (surefire's patterns skip it): mvn -q test -Dtest='RunApp#phone' (or #tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RunApp {

    @Rule
    public ServerRule server = new ServerRule();

    private Application app;

    /** An activity on screen and, when it was started for a result, who gets it. */
    private static class Shown {
        Activity activity;
        Activity caller;
        /**
         * The starting intent is passed back with the result, so the caller's request is matched.
         */
        Intent intent;
        boolean forResult;
    }

    @Test
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tablet() throws Exception {
        run("tablet");
    }

    private void run(String form) throws Exception {
        // The Application starts here, with the server already up.
        app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Finds the MAIN/LAUNCHER activity declared in the manifest; its class name is then set on
        // the intent so show can load that class.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<Shown> stack = new ArrayList<>();
        stack.add(show(main, null, false));
        // This is a wall-clock cap of 60 s; when it runs out, the loop ends and whatever is on top
        // is captured anyway.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            runFor(100);
            // Consumes the application's queue of started activities, so each start is built only
            // once.
            Intent next = shadowOf(app).getNextStartedActivity();
            Shown top = stack.get(stack.size() - 1);
            if (next != null) {
                ShadowActivity.IntentForResult r = shadowOf(top.activity).peekNextStartedActivityForResult();
                // filterEquals compares action, data, type, class, package and categories but not
                // extras; a matching for-result start is consumed from the top activity so it is
                // not matched again.
                boolean forResult = r != null && r.intent.filterEquals(next);
                if (forResult)
                    shadowOf(top.activity).getNextStartedActivityForResult();
                Shown shown = show(next, top.activity, forResult);
                stack.add(shown);
                if (shown.activity instanceof ActivitySceltaEdizione)
                    tapFirstItem(shown.activity.findViewById(it.taldalor.edicola.R.id.list_editions));
                // Skips the cleanup, so a chain of starts is all built before any finished
                // activity is removed.
                continue;
            }
            // Finished activities leave the stack; a result goes back to its caller.
            for (Shown s : new ArrayList<>(stack)) {
                if (s.activity.isFinishing()) {
                    stack.remove(s);
                    // A result is delivered only while its caller is not finishing.
                    if (s.forResult && !s.caller.isFinishing())
                        shadowOf(s.caller).receiveResult(s.intent, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
                }
            }
            top = stack.get(stack.size() - 1);
            if (top.activity instanceof ActivityEdicola && shadowOf(app).peekNextStartedActivity() == null)
                break;
        }
        // Lets the start finish (cover, banner request).
        runFor(3000);

        Activity shown = stack.get(stack.size() - 1).activity;
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "run-" + form + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + form + ": " + shown.getClass().getSimpleName() + " (" + root.getWidth() + "x" + root.getHeight()
                + "), screenshot " + png.getAbsolutePath());
        printTexts(root);
    }

    private Shown show(Intent intent, Activity caller, boolean forResult) throws Exception {
        Shown shown = new Shown();
        shown.intent = intent;
        shown.caller = caller;
        shown.forResult = forResult;
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create and resume and makes the activity visible, as a
        // launch would.
        shown.activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("=== shows " + type.getSimpleName());
        return shown;
    }

    /** Runs the main looper as time passes, while background threads do their work. */
    private static void runFor(long millis) throws InterruptedException {
        // Each step advances the looper's clock by 50 ms but sleeps 20 ms of real time, so
        // runFor(100) takes two steps and about 40 ms real; the sleep is what lets background
        // threads run.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A finger tap on the first row of the list. */
    private static void tapFirstItem(ListView list) throws InterruptedException {
        // Lets the list lay out its rows first, or getChildAt(0) would be null.
        runFor(100);
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time and come 50 ms apart at the row's centre, so the list
        // treats them as a click rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        runFor(50);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped, so only what is on screen is printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof WebView)
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
