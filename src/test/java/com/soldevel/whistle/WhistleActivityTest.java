/*
 * Robolectric tests for the whistle screen, plus shared helpers that CommonsTest imports: launch
 * starts WhistleActivity from the package's launch intent and records its controller, and tap
 * clicks a view by id. Tests watch the tone through the activity's audioTrack field, which is
 * non-null while a tone plays. Timed patterns are checked by advancing the main looper's fake
 * clock, and written samples are captured through ShadowAudioTrack's listener. After each test,
 * every recorded screen is paused and stopped, and the list is emptied.
 */
package com.soldevel.whistle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ht.commons.CommonUtils;
import com.ht.commons.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WhistleActivityTest {
    private static final List<ActivityController<WhistleActivity>> launched = new ArrayList<>();

    /** Stops the screens a test left, which ends their playback threads. */
    @After
    public void stopScreens() {
        for (ActivityController<WhistleActivity> controller : launched) {
            // Screens are paused and stopped but not destroyed.
            controller.pause().stop();
        }
        launched.clear();
    }

    /** Starts the app as the launcher does, laid out on screen. */
    public static ActivityController<WhistleActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // setup and visible give the views real sizes, which the touch and layout tests rely on;
        // idle then runs the work the start posted.
        ActivityController<WhistleActivity> controller = Robolectric.buildActivity(WhistleActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        launched.add(controller);
        return controller;
    }

    public static void tap(WhistleActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time 0 and no meta state; these events go straight to a view or the activity with
        // no real gesture history.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Lets the main looper's clock run ms, then says whether a tone plays. */
    private static boolean playingAfter(WhistleActivity activity, long ms) {
        // Advancing the fake clock runs every pattern step that falls due within ms before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return activity.audioTrack != null;
    }

    /** Taps play and returns the pitch of the first write: its rises through the midpoint a second. */
    private static double playedPitch(WhistleActivity activity) throws InterruptedException {
        // offer drops data when the queue is full instead of blocking the writing thread; only the
        // first write is used.
        BlockingQueue<byte[]> written = new ArrayBlockingQueue<>(1000);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only writes from this activity's track are kept, since tracks from other screens may
            // still be writing.
            if (track == activity.audioTrack) {
                written.offer(data);
            }
        });
        tap(activity, R.id.play_pause_button);
        // Waits up to five seconds for the playback thread's first write.
        byte[] data = written.poll(5, TimeUnit.SECONDS);
        int rises = 0;
        for (int i = 1; i < data.length; i++) {
            // Samples are unsigned around 127, so each step from at or above 127 to below it
            // counts once per period.
            if ((data[i - 1] & 0xff) >= 127 && (data[i] & 0xff) < 127) {
                rises++;
            }
        }
        // Pitch is crossings times sample rate over sample count: 1000 crossings in 4410 bytes at
        // 44100 Hz would give 10000 Hz.
        return rises * (double) activity.audioTrack.getSampleRate() / data.length;
    }

    /** Threads now in a playback loop. */
    private static long writers() {
        // Counts threads whose stack holds a run frame from a nested or anonymous class of
        // WhistleActivity.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().startsWith(WhistleActivity.class.getName() + "$") && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void startShowsDefaultFrequencyWithFonts() {
        WhistleActivity activity = launch().get();
        assertEquals("10000Hz", activity.frequencyText.getText().toString());
        // Progress maps at 250 Hz a step: 40 gives 10000, the same scale by which 25 gives 6250
        // below.
        assertEquals(40f, activity.seekBar.getProgress(), 0.001f);
        // getTypeface caches by path, so the same instance shows the activity loaded its font
        // through that cache.
        assertSame(CommonUtils.getTypeface("fonts/PaytoneOne-Regular.ttf", activity), activity.frequencyText.getTypeface());
    }

    @Test
    public void playButtonWritesSineAndSecondTapStopsAndCounts() throws Exception {
        WhistleActivity activity = launch().get();
        // The measured pitch must be within 1 Hz of the set frequency.
        assertEquals(10000, playedPitch(activity), 1);
        AudioTrack track = activity.audioTrack;
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
        assertEquals(1, track.getChannelCount());

        tap(activity, R.id.play_pause_button);
        assertNull(activity.audioTrack);
        // The stop stored a stop count of 1 in the preferences.
        assertEquals(1, Prefs.getInstance().getInt("PREF_KEY_STOP_COUNT", 0));

        // The top of the range plays at its pitch too.
        Prefs.getInstance().putInt("PREF_KEY_FREQUENCY", 25000);
        // The stored frequency is read by the next launch, so the new screen plays at 25000 Hz.
        assertEquals(25000, playedPitch(launch().get()), 1);
    }

    @Test
    public void seekBarTouchSetsSavesAndRebuildsTone() {
        WhistleActivity activity = launch().get();
        tap(activity, R.id.play_pause_button);
        AudioTrack before = activity.audioTrack;
        View seekBar = activity.seekBar;
        // A quarter turn clockwise from the top is progress 25.
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, seekBar.getWidth(), seekBar.getHeight() / 2f));
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, seekBar.getWidth(), seekBar.getHeight() / 2f));
        assertEquals("6250Hz", activity.frequencyText.getText().toString());
        assertEquals(6250, Prefs.getInstance().getInt("PREF_KEY_FREQUENCY", 0));
        // Changing the frequency while playing replaces the track instead of retuning it.
        assertNotSame(before, activity.audioTrack);
        // Only the new track's writer is left.
        long deadline = System.currentTimeMillis() + 2000;
        // The old writer thread ends on its own schedule, so this polls for up to two seconds.
        while (writers() > 1 && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertEquals(1, writers());
    }

    @Test
    public void dragOnFrequencyAreaTunesOneHertzAPixelWithinRange() {
        WhistleActivity activity = launch().get();
        View area = activity.findViewById(R.id.frequency_wrapper);
        int[] at = new int[2];
        area.getLocationInWindow(at);
        float x = at[0] + area.getWidth() / 2f;
        float y = at[1] + area.getHeight() / 2f;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 30));
        // Moving up 30 pixels adds 30 Hz to 10000, and the text shows no unit while dragging.
        assertEquals("10030", activity.frequencyText.getText().toString());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + 20000));
        // 10030 minus 20000 would be below the range, so the value stops at 1.
        assertEquals("1", activity.frequencyText.getText().toString());
        // Up past the top stops at 25000, and a small drag down from there lowers it.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 30000));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 29970));
        // Each move applies its change from the previous position, not from the down point: from
        // the down point, y - 29970 would be 39970 and stay at 25000, so 24970 proves the excess
        // beyond the top was dropped.
        assertEquals("24970", activity.frequencyText.getText().toString());
    }

    @Test
    public void comePatternPausesLongerAfterFifthBurstAndTapAgainTurnsOff() {
        WhistleActivity activity = launch().get();
        tap(activity, R.id.come_button);
        for (int burst = 1; burst <= 4; burst++) {
            // Four times over: still silent 300 ms on, sounding 200 ms later.
            assertFalse(playingAfter(activity, 300));
            assertTrue(playingAfter(activity, 200));
        }
        assertFalse(playingAfter(activity, 300));
        // After the fifth burst the silence lasts 1500 ms: silent at 300 and at 1499, sounding at
        // 1500.
        assertFalse(playingAfter(activity, 1199));
        assertTrue(playingAfter(activity, 1));

        tap(activity, R.id.come_button);
        assertEquals(WhistleActivity.SoundState.SOUND_STATE_OFF, activity.soundState);
        // Once off, no burst comes back for at least two seconds.
        assertFalse(playingAfter(activity, 2000));
    }

    @Test
    public void stopPatternFlipsEveryOneAndAHalfSecondsAndAnotherModeSwitches() {
        WhistleActivity activity = launch().get();
        tap(activity, R.id.stop_button);
        // The stop pattern sounds at once.
        assertTrue(activity.audioTrack != null);
        assertTrue(playingAfter(activity, 1499));
        assertFalse(playingAfter(activity, 1));
        // On for 1500 ms, off at 1500, on again at 3000.
        assertTrue(playingAfter(activity, 1500));

        tap(activity, R.id.turn_button);
        // Tapping another pattern switches to it directly, without first turning off.
        assertEquals(WhistleActivity.SoundState.SOUND_STATE_TURN_ON, activity.soundState);
    }

    @Test
    public void turnPatternTwoBurstsEachCycle() {
        WhistleActivity activity = launch().get();
        tap(activity, R.id.turn_button);
        // Turn sounds at once, is silent by 400 ms, sounds again by 700, falls silent by 1100, and
        // stays silent until 1700, where the next cycle starts.
        assertTrue(activity.audioTrack != null);
        assertFalse(playingAfter(activity, 400));
        assertTrue(playingAfter(activity, 300));
        assertFalse(playingAfter(activity, 400));
        assertFalse(playingAfter(activity, 599));
        assertTrue(playingAfter(activity, 1));
    }

    @Test
    public void leavingStopsAudio() {
        WhistleActivity activity = launch().get();
        tap(activity, R.id.play_pause_button);
        // Back down alone is enough to stop the tone and finish the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(activity.audioTrack);
        assertTrue(activity.isFinishing());

        activity = launch().get();
        tap(activity, R.id.back_button);
        assertTrue(activity.isFinishing());

        ActivityController<WhistleActivity> controller = launch();
        tap(controller.get(), R.id.play_pause_button);
        // Pausing and stopping a playing screen releases its track.
        controller.pause().stop();
        assertNull(controller.get().audioTrack);

        // A whistle pattern stays silent while the screen is stopped, and goes on when it's back.
        controller = launch();
        tap(controller.get(), R.id.come_button);
        controller.pause().stop();
        // While stopped, 500 ms pass without any burst sounding.
        assertFalse(playingAfter(controller.get(), 500));
        controller.restart().resume();
        // Restarting and resuming brings the pattern back with a track in place.
        assertTrue(controller.get().audioTrack != null);
    }

    @Test
    public void strobeAreaFillsGapOnWindowFocus() {
        // A short screen: the gap is narrower than the screen, so the area takes the gap's height.
        ActivityController<WhistleActivity> controller = launch();
        // The strobe area is sized when the window gains focus, so its params are read only after
        // that.
        controller.windowFocusChanged(true);
        WhistleActivity activity = controller.get();
        // The gap runs from the frequency area's bottom to the buttons' top.
        int gap = activity.findViewById(R.id.buttons_wrapper).getTop() - activity.findViewById(R.id.frequency_wrapper).getBottom();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) activity.findViewById(R.id.strobe_part).getLayoutParams();
        assertTrue(gap > 0);
        assertEquals(gap, params.height);
        // A width of 0 leaves the width to the layout's constraints, while the height takes the
        // gap.
        assertEquals(0, params.width);

        // A tall one: the area takes the screen's width.
        RuntimeEnvironment.setQualifiers("w320dp-h1000dp");
        controller = launch();
        controller.windowFocusChanged(true);
        params = (ConstraintLayout.LayoutParams) controller.get().findViewById(R.id.strobe_part).getLayoutParams();
        // On the tall screen the width is set to 320 and the height is left to constraints.
        assertEquals(320, params.width);
        assertEquals(0, params.height);
    }

    @Test
    public void sineIsWholePeriodsOfUnsignedBytes() {
        // The values repeat every 4 bytes and start at the midpoint 127, with 0 a quarter of the
        // way through and 253 at three quarters.
        byte[] wave = SineWaveGenerator.fillSineWave(new byte[12], 4, 8);
        assertEquals(127, wave[0] & 0xff);
        assertEquals(0, wave[1] & 0xff);
        assertEquals(253, wave[3] & 0xff);
        assertArrayEquals(Arrays.copyOfRange(wave, 0, 4), Arrays.copyOfRange(wave, 4, 8));
        // Only sampleCount bytes are written.
        assertEquals(0, wave[8]);
    }

    @Test
    public void cardNamesFindTheirDrawables() {
        assertEquals(R.drawable.card_ace_of_spades, CardResolver.getCardDrawableId("Ace of Spades"));
        assertTrue(R.drawable.card_ace_of_spades != 0);
        // A name with no matching card drawable gives 0.
        assertEquals(0, CardResolver.getCardDrawableId("Joker"));
    }
}
