/*
 * Plays one sine tone, whose frequency the user sets with a circular seek bar or a vertical drag,
 * and switches between off, steady and three pulsed modes. applySoundState is the single entry for
 * mode changes: it resets every button image, stops the current track, clears queued handler steps
 * and then starts the new mode. Starting sound builds an AudioTrack under the object lock and
 * spawns a thread that keeps calling playBuffer until audioTrack is replaced or cleared. Stopping
 * nulls that field first, which ends the thread's loop. The frequency is saved to preferences and
 * restored in onCreate, and ad placements may show when a mode is switched off.
 */
package com.soldevel.whistle;

import android.content.Intent;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ht.commons.CommonUtils;
import com.ht.commons.Prefs;
import com.ht.commons.RemoteConfig;
import com.ht.commons.rate.RateGuideActivity;

import java.util.HashMap;
import java.util.Map;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/**
 * Screen that plays a tone at `frequency` Hz as 8-bit mono PCM at 96000 samples per second. The
 * come, stop and turn modes are on/off patterns timed by `handler` on the main thread. A
 * background thread writes the audio while `audioTrack` is set.
 */
public class WhistleActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    CircularSeekBar seekBar;
    TextView frequencyText;
    ImageView playPauseButton;
    private View frequencyWrapper;
    private View buttonsWrapper;
    private ConstraintLayout strobePart;
    /**
     * Main-thread handler that queues the timed steps of the come, stop and turn patterns;
     * removeCallbacksAndMessages(null) on it drops every pending step at once.
     */
    Handler handler;

    private ImageView comeButton;
    /**
     * Counts finished on/off pulses in come mode; after the fifth it goes back to zero and a
     * one-second pause is added. applySoundState does not reset it, so a restarted come pattern
     * resumes the count.
     */
    private int comeCount = 0;
    private ImageView stopButton;
    private ImageView turnButton;

    /**
     * Current mode. Each pattern runnable checks it before acting, so a callback still queued
     * after the mode changes does nothing.
     */
    SoundState soundState = SoundState.SOUND_STATE_OFF;

    /**
     * Set by startPlayback and cleared by stopPlayback; the stop pattern reads it to decide
     * whether to switch on or off, and the turn pattern begins a cycle only while it is false.
     */
    boolean playing = false;
    /**
     * Live output track, or null when silent. The writer thread reads it without the lock, so
     * stopPlayback clears it before stopping the old object, and the thread's loop check then
     * fails.
     */
    AudioTrack audioTrack;

    /**
     * Seek bar range: frequency = maxFrequency * progress / maxProgress, so progress 40 of 100
     * gives 10000 Hz.
     */
    private int maxProgress = 100;
    /**
     * Upper clamp for frequency from both the seek bar and the drag gesture; the lower clamp in
     * both is 1.
     */
    private int maxFrequency = 25000;
    /**
     * Tone in Hz, read on every playback pass; onCreate loads it from preferences with a default
     * of 10000.
     */
    private int frequency = 0;
    View bannerWrapper;
    private int unusedCounter = 0;
    private Handler unusedHandler = new Handler();
    /**
     * Shared by all instances; set to null when the ad opens or closes so that the next
     * loadInterstitialAd call makes a new request.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Sent as the scene parameter of the interstitial open and close events.
     */
    private static String adScene;

    /**
     * Drag state for onTouch: the first DOWN or MOVE only records the start Y, and later moves
     * change frequency by the distance moved.
     */
    boolean touching;
    float touchStartY;
    /**
     * One second of samples, created on the first playBuffer pass and refilled on every later
     * pass.
     */
    byte[] buffer;
    /**
     * Samples per second; also the track buffer size in bytes and the length of each write, so one
     * write is one second of mono 8-bit audio.
     */
    int sampleRate = 96000;

    /**
     * OFF and NORMAL_ON are steady states; the other three each drive a repeating pattern through
     * handler callbacks.
     */
    public enum SoundState {
        SOUND_STATE_OFF, SOUND_STATE_NORMAL_ON, SOUND_STATE_COME_ON,
        SOUND_STATE_STOP_ON, SOUND_STATE_TURN_ON
    }

    /**
     * Everything is reset before the switch, so an old pattern cannot keep toggling sound in the
     * new mode. Passing the current state restarts that mode from its first step, which onStart
     * depends on.
     */
    void applySoundState(SoundState state) {
        // set to default state
        playPauseButton.setBackgroundResource(R.drawable.play_off_button);
        comeButton.setBackgroundResource(R.drawable.mode_come_off);
        stopButton.setBackgroundResource(R.drawable.mode_stop_off);
        turnButton.setBackgroundResource(R.drawable.mode_turn_off);

        // stop playing
        stopPlayback();

        // When the same mode is applied again, its pending steps would otherwise run alongside the
        // restarted ones and double the pattern.
        handler.removeCallbacksAndMessages(null);
        // start new state
        if (state == SoundState.SOUND_STATE_OFF) {
            soundState = SoundState.SOUND_STATE_OFF;
        } else if (state == SoundState.SOUND_STATE_NORMAL_ON) {
            soundState = state;
            playPauseButton.setBackgroundResource(R.drawable.play_on_button);
            startPlayback();
        } else if (state == SoundState.SOUND_STATE_COME_ON) {
            soundState = state;
            comeButton.setBackgroundResource(R.drawable.mode_come_on);
            startComeSequence();
        } else if (state == SoundState.SOUND_STATE_STOP_ON) {
            soundState = state;
            stopButton.setBackgroundResource(R.drawable.mode_stop_on);
            runStopSequence();
        } else {
            soundState = state;
            turnButton.setBackgroundResource(R.drawable.mode_turn_on);
            runTurnSequence();
        }
    }

    /**
     * Runs in a loop on the playback thread and is synchronized with prepareAudioTrack. Each call
     * writes one second of samples, which holds inputFrequency whole wave periods.
     */
    public synchronized void playBuffer(int inputFrequency) {

        // A pass with no tone or no track writes nothing.
        if (inputFrequency > 0 && audioTrack != null) {

            // Samples per wave period, which need not be whole, and one second of samples. At
            // 10000 Hz: 96000 / 10000 = 9.6 samples, and 96000 bytes.
            double numSamples = (double) sampleRate / inputFrequency;
            int sampleCount = sampleRate;

            // Allocated once at sampleRate bytes, the size of every write.
            if (buffer == null) {
                buffer = new byte[sampleRate];
            }

            buffer = SineWaveGenerator.fillSineWave(buffer, numSamples, sampleCount);

            // audioTrack is read again before each call because stopPlayback on the main thread
            // can null it at any moment; the catches cover a track stopped or released between the
            // check and the call.
            try {
                if (audioTrack != null) {
                    audioTrack.play();
                }
                if (audioTrack != null) {
                    // In stream mode this write blocks until the bytes are queued, which paces the
                    // loop at about one pass per second of audio. The object lock is held
                    // meanwhile, so prepareAudioTrack and startPlaybackThread wait for it.
                    audioTrack.write(buffer, 0, sampleCount);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    void checkPremium() {
        if (CommonUtils.isPremium()) {
        }
    }

    /**
     * playing is set before the track is built so the pattern code sees the new state at once.
     * prepareAudioTrack keeps an existing track, and each call starts one more writer thread for
     * the current track.
     */
    void startPlayback() {
        playing = true;
        prepareAudioTrack();
        startPlaybackThread();
    }

    void stopPlayback() {
        playing = false;
        if (audioTrack != null) {
            // The local copy keeps the old track for stop and release after the field is cleared;
            // stop runs only when it is playing, while release runs in either case.
            AudioTrack audioTrackCopy = audioTrack;
            audioTrack = null;
            if (audioTrackCopy.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrackCopy.stop();
            }
            audioTrackCopy.release();
        }
    }

    /**
     * Builds a streaming mono 8-bit track at sampleRate with a sampleCount-byte buffer, one second
     * of audio, and only when none exists; numSamples here only feeds the debug print.
     */
    public synchronized void prepareAudioTrack() {
        if (audioTrack == null) {
            int soundFreq = frequency;
            double numSamples = (double) sampleRate / soundFreq;
            int sampleCount =  sampleRate;
            System.out.println("preparetest " + numSamples + " " + sampleCount +
                    " " + soundFreq + " " + AudioTrack.getMinBufferSize(soundFreq,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT));
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT,
                    sampleCount, AudioTrack.MODE_STREAM);
        }
    }

    /**
     * Each call starts a new thread. The do-while writes at least once and stops once audioTrack
     * is no longer the track it started with, so a rebuilt track gets its own writer only.
     * `frequency` is reread on every pass.
     */
    public synchronized void startPlaybackThread() {
        final AudioTrack track = audioTrack;
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    playBuffer(frequency);
                } while (audioTrack != null && audioTrack == track);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result coming back to this screen gives the SettingsExitP placement a chance to
        // show.
        if (com.ht.commons.AdPlacements.getInstance().shouldShow("SettingsExitP")) {
            com.ht.commons.AdPlacements.getInstance().show("SettingsExitP");
        }
    }

    @Override
    public void onBackPressed() {
        // The tone stops before the activity closes.
        stopPlayback();
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pause_button:
                CommonUtils.logEvent("Main_Play_Stop_Button_Clicked");
                // Toggles steady play. A press while steady-on turns sound off, counts the stop in
                // preferences and may show an ad; a press in any other state switches to
                // steady-on.
                if (soundState == SoundState.SOUND_STATE_NORMAL_ON) {
                    stopPlayback();
                    applySoundState(SoundState.SOUND_STATE_OFF);
                    // for rating
                    int count = Prefs.getInstance().getInt("PREF_KEY_STOP_COUNT", 0);
                    count++;
                    Prefs.getInstance().putInt("PREF_KEY_STOP_COUNT", count);
                    if (shouldRateOnStop()) {
                        CommonUtils.logEvent("Rate_View_Show_On_Stop");
                    } else {
                        if (com.ht.commons.AdPlacements.getInstance().shouldShow("MainStopP")) {
                            com.ht.commons.AdPlacements.getInstance().show("MainStopP");
                        }
                    }
                } else {
                    applySoundState(SoundState.SOUND_STATE_NORMAL_ON);
                    startPlayback();
                }
                break;
            // Closes without going through onBackPressed; onStop still stops the sound as the
            // screen goes away.
            case R.id.back_button:
                CommonUtils.logEvent("Whistle_Close_Button_Clicked");
                finish();
                break;
            case R.id.rate_button:
                CommonUtils.logEvent("Main_Rate_Button_Clicked");
                // Opens the rating screen, passing feedback mail fields and the app name as
                // extras.
                Intent intent = new Intent(this, RateGuideActivity.class);
                intent.putExtra("EXTRA_EMAIL", "feedback@mail.example");
                intent.putExtra("EXTRA_BODY", "Android Dog Whistle Feedback");
                intent.putExtra("EXTRA_SUBJECT", getString(R.string.app_name));
                startActivity(intent);
                break;
            case R.id.come_button:
                CommonUtils.logEvent("Mode_Come_Clicked");
                // Each mode button toggles. Pressing the active mode turns sound off and may show
                // that mode's ad placement; pressing another mode switches straight to it through
                // applySoundState.
                if (soundState == SoundState.SOUND_STATE_COME_ON) {
                    applySoundState(SoundState.SOUND_STATE_OFF);
                    if (com.ht.commons.AdPlacements.getInstance().shouldShow("ComeP")) {
                        com.ht.commons.AdPlacements.getInstance().show("ComeP");
                    }
                } else {
                    applySoundState(SoundState.SOUND_STATE_COME_ON);
                }
                break;
            case R.id.stop_button:
                CommonUtils.logEvent("Mode_Stop_Clicked");
                if (soundState == SoundState.SOUND_STATE_STOP_ON) {
                    applySoundState(SoundState.SOUND_STATE_OFF);
                    if (com.ht.commons.AdPlacements.getInstance().shouldShow("StopP")) {
                        com.ht.commons.AdPlacements.getInstance().show("StopP");
                    }
                } else {
                    applySoundState(SoundState.SOUND_STATE_STOP_ON);
                }
                break;
            case R.id.turn_button:
                CommonUtils.logEvent("Mode_Turn_Clicked");
                if (soundState == SoundState.SOUND_STATE_TURN_ON) {
                    applySoundState(SoundState.SOUND_STATE_OFF);
                    if (com.ht.commons.AdPlacements.getInstance().shouldShow("TurnP")) {
                        com.ht.commons.AdPlacements.getInstance().show("TurnP");
                    }
                } else {
                    applySoundState(SoundState.SOUND_STATE_TURN_ON);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteConfig.getInstance().fetch();
        // Created on the main thread in onCreate, so the pattern steps run on the UI thread.
        this.handler = new Handler();

        setContentView(R.layout.activity_whistle);

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                // Only user drags change frequency; the setProgress call later in onCreate returns
                // here, so the restored value is not written back.
                if (!fromUser) {
                    return;
                }
                // Maps progress to Hz and clamps it to 1..maxFrequency, e.g. progress 40 gives
                // 25000 * 40 / 100 = 10000, and progress 0 gives 1.
                float frequencyF = maxFrequency * progress / maxProgress;
                com.ht.commons.Logger.d("frequency", "progress:" + progress);
                if (frequencyF <= 1) {
                    frequency = 1;
                } else if (frequencyF >= maxFrequency) {
                    frequency = maxFrequency;
                } else {
                    frequency = (int) frequencyF;
                }
                com.ht.commons.Logger.d("Frequency", "" + frequency);
                frequencyText.setText(frequency + "Hz");
                // Only a steady tone is rebuilt at once; in the pattern modes the writer picks up
                // the new frequency on its next pass.
                if (playing && soundState == SoundState.SOUND_STATE_NORMAL_ON) {
                    stopPlayback();
                    startPlayback();
                }

                if (fromUser) {
                    CommonUtils.logEvent("Frequency_Adjust");
                }

                // Saved on each change and read back by the next onCreate.
                Prefs.getInstance().putInt("PREF_KEY_FREQUENCY", frequency);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }
        });
        // The seek bar position is derived from the restored value: 10000 Hz gives 10000 / 25000 *
        // 100 = 40.
        frequency = Prefs.getInstance().getInt("PREF_KEY_FREQUENCY", 10000);
        seekBar.setProgress((float) frequency / maxFrequency * maxProgress);

        // add listeners
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.rate_button).setOnClickListener(this);

        // set fonts
        frequencyText = findViewById(R.id.frequency_text_view);
        frequencyText.setTypeface(CommonUtils.getTypeface("fonts/PaytoneOne-Regular.ttf", this));
        ((TextView) findViewById(R.id.hint_text_view)).setTypeface(CommonUtils.getTypeface("fonts/Bitter-Regular.ttf", this));
        ((TextView) findViewById(R.id.mode_come_text)).setTypeface(CommonUtils.getTypeface("fonts/PaytoneOne-Regular.ttf", this));
        ((TextView) findViewById(R.id.mode_turn_text)).setTypeface(CommonUtils.getTypeface("fonts/PaytoneOne-Regular.ttf", this));
        ((TextView) findViewById(R.id.mode_stop_text)).setTypeface(CommonUtils.getTypeface("fonts/PaytoneOne-Regular.ttf", this));
        ((TextView) findViewById(R.id.click_come_text)).setTypeface(CommonUtils.getTypeface("fonts/Bitter-Bold.ttf", this));
        ((TextView) findViewById(R.id.click_turn_text)).setTypeface(CommonUtils.getTypeface("fonts/Bitter-Bold.ttf", this));
        ((TextView) findViewById(R.id.click_stop_text)).setTypeface(CommonUtils.getTypeface("fonts/Bitter-Bold.ttf", this));

        // The ad app id comes from remote config under Data.AdmobAppID, with an empty default.
        MobileAds.initialize(this, RemoteConfig.getInstance().getString("", "Data.AdmobAppID"));
        bannerWrapper = findViewById(R.id.banner_wrapper);

        frequencyText.setText(frequency + "Hz");

        checkPremium();

        // load interstitial ad
        loadInterstitialAd();

        // setup play action
        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(this);

        frequencyWrapper = findViewById(R.id.frequency_wrapper);
        // Vertical drags on the frequency area tune the tone through onTouch.
        frequencyWrapper.setOnTouchListener(this);
        buttonsWrapper = findViewById(R.id.buttons_wrapper);
        // Sized in onWindowFocusChanged to fill the gap between the frequency area and the
        // buttons.
        strobePart = findViewById(R.id.strobe_part);

        comeButton = findViewById(R.id.come_button);
        comeButton.setOnClickListener(this);
        stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
        turnButton = findViewById(R.id.turn_button);
        turnButton.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through onBackPressed so the tone stops first, and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CommonUtils.logEvent("Main_Exit_Press");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // INVISIBLE hides the banner for premium users but keeps its space in the layout.
        if (CommonUtils.isPremium()) {
            bannerWrapper.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStop drops the pattern steps, so a come, stop or turn mode starts again here.
        if (soundState != SoundState.SOUND_STATE_OFF && soundState != SoundState.SOUND_STATE_NORMAL_ON) {
            applySoundState(soundState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sound and the queued pattern steps stop whenever the screen is no longer visible.
        stopPlayback();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param v     The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                com.ht.commons.Logger.d("Touch", "Down_MOVED");
                // The first event of a drag only stores the start point, so a stale Y from an
                // earlier drag causes no jump.
                if (!touching) {
                    touching = true;
                    touchStartY = event.getY();
                    return true;
                }
                // Each pixel moved upward raises the tone by 1 Hz and each pixel down lowers it.
                // The start point moves with every event, so no distance is counted twice, e.g.
                // from 10000 Hz, a move from y=500 to y=450 gives 10050.
                float delta = touchStartY - event.getY();
                touchStartY = event.getY();
                float frequencyF = frequency + delta;
                if (frequencyF <= 1) {
                    frequency = 1;
                } else if (frequencyF >= maxFrequency) {
                    frequency = maxFrequency;
                } else {
                    frequency = (int) frequencyF;
                }
                com.ht.commons.Logger.d("Frequency", frequency + "");
                frequencyText.setText(frequency + "");
                // Any playing mode is restarted at the new frequency, not only steady play.
                if (playing) {
                    stopPlayback();
                    startPlayback();
                }
                break;
            case MotionEvent.ACTION_UP:
                com.ht.commons.Logger.d("Touch", "UP");
                CommonUtils.logEvent("Touch_Moved_On_Main_View");
                // UP and CANCEL both end the drag, so the next DOWN starts a fresh one.
                touching = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                com.ht.commons.Logger.d("Touch", "Cancel");
                touching = false;
                break;
        }
        // Every event is consumed, so the frequency area gets the whole gesture.
        return true;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus gain or loss. If the gap between the frequency area and the buttons
        // is wider than the screen, width is capped at the screen width; otherwise height is set
        // to the gap. The other side is 0 so constraints decide it, e.g. an 800 px gap on a 1080
        // px screen gives height 800.
        int pos = frequencyWrapper.getBottom();
        int nextPos = buttonsWrapper.getTop();
        int distance = nextPos - pos;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) strobePart.getLayoutParams();
        if (distance > width) {
            layoutParams.width = width;
            layoutParams.height = 0;
        } else {
            layoutParams.height = distance;
            layoutParams.width = 0;
        }
        strobePart.setLayoutParams(layoutParams);
    }

    /**
     * The ad is static, so one request is shared by all instances of this activity. Returns early
     * while one is loading or already loaded. Static, so the ad's listener holds no activity.
     */
    static void loadInterstitialAd() {
        // Don't start multiple requests.
        if (interstitialAd != null &&
                (interstitialAd.isLoading() || interstitialAd.isLoaded())) {
            return;
        }

        // start new load.
        com.ht.commons.Logger.d("Interstitial", "start loading interstitial");
        // Built with the context from AppContext rather than this activity.
        interstitialAd = new InterstitialAd(com.ht.commons.AppContext.get());
        interstitialAd.setAdUnitId(RemoteConfig.getInstance().getString("", "Data", "AdMobInterstitialAdUnitID"));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                com.ht.commons.Logger.e("Error", "onAdFailedToLoad " + errorCode);
            }

            // A closed ad starts the next load and may show the ping prompt.
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                interstitialAd = null;
                loadInterstitialAd();
                // extras
                final Map<String, String> extras = new HashMap<>();
                extras.put("scene", WhistleActivity.adScene);
                showPingIfNeeded();
                CommonUtils.logEventWithParams("Interstitial_AdClosed", extras);

            }

            @Override
            public void onAdOpened() {
                // Cleared on open, so a later loadInterstitialAd call can start a new request
                // before the ad is closed.
                interstitialAd = null;
                // extras
                final Map<String, String> extras = new HashMap<>();
                extras.put("scene", WhistleActivity.adScene);
                CommonUtils.logEventWithParams("Interstitial_AdOpened", extras);

            }

            @Override
            public void onAdLoaded() {
                com.ht.commons.Logger.d("Error", "onAdLoaded");
            }

        });
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("E96F69FB9AB962C425075843DB853C38")
                .build();
        interstitialAd.loadAd(adRequest);
        // Hands the new ad to AdPlacements, whose show calls appear in onClick and
        // onActivityResult.
        com.ht.commons.AdPlacements.getInstance().setInterstitialAd(interstitialAd);
    }

    /**
     * Skips the ping for premium users and when remind_later is set; otherwise passes the remote
     * PingP value, default 0, to maybeShowPing.
     */
    static void showPingIfNeeded() {
        if (CommonUtils.isPremium()) {
            return;
        }
        if (Prefs.getInstance().getBoolean("remind_later", false)) {
            return;
        }
        CommonUtils.maybeShowPing(RemoteConfig.getInstance().getInt(0, "Data", "PingP"));
    }

    /**
     * Returns false, so the stop path in onClick takes the MainStopP ad branch.
     */
    boolean shouldRateOnStop() {
        return false;
    }

    void startComeSequence() {
        runComeSequence();
    }

    /**
     * Come pattern: 300 ms on, 200 ms off, repeated. After every fifth pulse a further 1000 ms
     * pause is added, so five pulses take 5 * 500 + 1000 = 3500 ms. Every step checks soundState
     * first, so leaving the mode ends the pattern at its next step.
     */
    void runComeSequence() {

        if (soundState == SoundState.SOUND_STATE_COME_ON) {
            startPlayback();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (soundState == SoundState.SOUND_STATE_COME_ON) {
                        stopPlayback();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (soundState == SoundState.SOUND_STATE_COME_ON) {
                                    comeCount++;
                                    if (comeCount != 5) {
                                        runComeSequence();
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                runComeSequence();
                                            }
                                        }, 1000);
                                        // Reset right after the pause is queued, so the next cycle
                                        // counts from zero.
                                        comeCount = 0;
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            }, 300);
        }
    }

    /**
     * Stop pattern: toggles the tone every 1500 ms, giving 1.5 s on then 1.5 s off, with playing
     * deciding the direction. applySoundState has just stopped sound, so the first step switches
     * it on, and the self-posted step repeats until soundState changes.
     */
    void runStopSequence() {

        if (soundState == SoundState.SOUND_STATE_STOP_ON) {
            if (!playing) {
                startPlayback();
            } else {
                stopPlayback();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runStopSequence();
                }
            }, 1500);
        }
    }

    /**
     * Turn pattern: 400 ms on, 300 ms off, 400 ms on, 600 ms off, a 1700 ms cycle that then
     * repeats. The !playing guard lets a cycle begin only from silence.
     */
    void runTurnSequence() {

        if (soundState == SoundState.SOUND_STATE_TURN_ON && !playing) {
            startPlayback();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (soundState == SoundState.SOUND_STATE_TURN_ON) {
                        stopPlayback();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (soundState == SoundState.SOUND_STATE_TURN_ON) {
                                    startPlayback();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (soundState == SoundState.SOUND_STATE_TURN_ON) {
                                                stopPlayback();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        runTurnSequence();
                                                    }
                                                }, 600);
                                            }
                                        }
                                    }, 400);
                                }
                            }
                        }, 300);
                    }
                }
            }, 400);
        }
    }


}
