/*
 * Runs the app headless, for driving by hand or by script. main starts JUnit on this class, whose
 * single test opens the launch activity and then reads commands one per line until quit, the end
 * of input, or no screens left. Each command acts on the top of a stack of activity controllers.
 * Afterwards settle runs the main looper, pushes any of the app's own activities that were
 * started, keeps the last intent meant for elsewhere, and pops finished screens, resuming the one
 * below. On exit every remaining screen is paused, stopped and destroyed.
 */
package com.soldevel.whistle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

/**
 * Starts the app under Robolectric, the Android host here, as a phone would (the package's launch
 * intent), then takes commands from the arguments (separated by ";") or, with none, from standard
 * input: tap NAME, drag NAME DX DY, wait MS, show, shot FILE, back, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Open screens with the current one at the head: push and peek work on the top, and peekLast
     * gives the first screen opened.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The most recent started intent that carried no component of this package, printed by show.
     */
    private Intent lastIntent;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric loads this class again in its own class loader: hand the commands on here.
        System.setProperty("launcher.commands", String.join(" ", args));
        // The run blocks until the test finishes, so the commands have all been handled by the
        // time failures are printed.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 on success and 1 on any failure, so scripts can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Arguments are joined with spaces and split on ";", so the arguments "tap" and
        // "play_pause_button;show" become the two commands "tap play_pause_button" and "show".
        String commands = System.getProperty("launcher.commands", "").trim();
        Iterator<String> lines = commands.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in)).lines().iterator()
                : Arrays.asList(commands.split(";")).iterator();
        // Stops once the last screen has finished, even if input remains.
        while (!screens.isEmpty() && lines.hasNext()) {
            String[] words = lines.next().trim().split("\\s+");
            // A blank line splits to a single empty word, so it is skipped without echo or settle.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + String.join(" ", words));
            if (words[0].equals("quit")) {
                break;
            }
            // Settling after every command lets screens started by it appear before the next
            // command reads the top screen.
            command(words);
            settle();
        }
        // Tears down every screen still open after quit or end of input, top first.
        while (!screens.isEmpty()) {
            screens.pop().pause().stop().destroy();
        }
        System.out.println("app closed");
    }

    private void command(String[] words) throws Exception {
        Activity activity = screens.peek().get();
        switch (words[0]) {
            case "tap":
                // A name with no matching view is reported by find and the tap is skipped.
                View tapped = find(words[1]);
                if (tapped != null) {
                    tapped.performClick();
                }
                break;
            case "drag":
                View dragged = find(words[1]);
                if (dragged != null) {
                    drag(activity, dragged, Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                }
                break;
            case "wait":
                // Advances the main looper's fake clock by the given milliseconds, running every
                // task that falls due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                break;
            case "show":
                // Reads the frequency and tone from the first screen opened, even while another
                // screen is on top; the screen line names the top one.
                WhistleActivity whistle = (WhistleActivity) screens.peekLast().get();
                System.out.println("screen: " + activity.getClass().getSimpleName());
                System.out.println("frequency: " + whistle.frequencyText.getText());
                System.out.println("tone playing: " + (whistle.audioTrack != null));
                // toUri(0) prints the whole intent, including its action, data and extras.
                System.out.println("last intent out: " + (lastIntent == null ? "none" : lastIntent.toUri(0)));
                break;
            case "shot":
                // Draws the top screen's window into a bitmap of its current size. PNG ignores the
                // quality argument.
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            case "back":
                // The back key is sent as a down then an up, as a real key press would be.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private View find(String name) {
        Activity activity = screens.peek().get();
        // getIdentifier gives 0 for an unknown name; a known id whose view isn't on this screen
        // gives null from findViewById.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            System.out.println("no view " + name);
        }
        return view;
    }

    /** A finger down at the view's centre, moved by dx, dy in five steps, lifted. */
    private static void drag(Activity activity, View view, float dx, float dy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates are used because the events go to the activity, which dispatches them
        // by window position.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 5; step++) {
            // The finger moves in five equal steps; dx 0 and dy -30 gives moves at -6, -12, -18,
            // -24 and -30, then a lift at -30.
            touch(activity, downTime, MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5);
        }
        touch(activity, downTime, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        // Every event of a gesture shares its down time; the event time is the current uptime and
        // no meta keys are held.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Returns the event to its pool once dispatch is done with it.
        event.recycle();
    }

    /** Brings up the app's own activities that were started, keeps the last outside intent. */
    private void settle() throws ClassNotFoundException {
        // Runs pending main-thread work first, so activity starts posted by the command are queued
        // before the drain below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only intents naming a class in this package are opened here; implicit ones, such as
            // the store or mail intents, are kept for show.
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(next);
            } else {
                lastIntent = next;
            }
        }
        // Pops every finishing screen, restarting and resuming the one beneath, as returning to it
        // would.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().resume();
            }
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The current screen is paused and stopped before the new one covers it.
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, and visible attaches the window so views are laid
        // out and get sizes.
        screens.push(Robolectric.buildActivity(type, intent).setup().visible());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
