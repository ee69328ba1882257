/*
 * Robolectric tests for the commons helpers as the whistle app uses them: ad and rating chances,
 * the premium flag, remote config lookups and the rate guide's buttons. Before each test every
 * percent draw is pinned to the field draw, by swapping in a Random whose nextInt ignores its
 * bound. A real Random is restored afterwards. Screens are started through
 * WhistleActivityTest.launch and tap, and started intents are read back from the application
 * shadow.
 */
package com.ht.commons;

import static com.soldevel.whistle.WhistleActivityTest.launch;
import static com.soldevel.whistle.WhistleActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.ht.commons.rate.RateGuideActivity;
import com.soldevel.whistle.WhistleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {
    /** What every percent draw gives. */
    private int draw;

    @Before
    public void fixDraws() {
        // Replaces the shared Random that both AdPlacements and maybeShowPing draw from, so one
        // draw value steers both chances in a test.
        CommonUtils.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return draw;
            }
        };
    }

    @After
    public void realDraws() {
        // Restores real randomness so tests run later in the same process don't inherit a fixed
        // draw.
        CommonUtils.random = new Random();
    }

    @Test
    public void premiumUserHasBannerHiddenOnResume() {
        // The first launch shows the banner. After the premium flag is stored, a second launch
        // reads it and hides the banner.
        assertEquals(View.VISIBLE, launch().get().findViewById(R.id.banner_wrapper).getVisibility());
        Prefs.getInstance().putBoolean("premium", true);
        assertEquals(View.INVISIBLE, launch().get().findViewById(R.id.banner_wrapper).getVisibility());
    }

    private static Intent startedActivity() {
        // Takes the next intent the application was asked to start, or null when none is queued.
        // Each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Plays and stops the tone, where the "MainStopP" placement (30 in 100) may show the ad. */
    private static InterstitialAd playAndStop(WhistleActivity activity) {
        // Captured before the stop so the caller can still check the ad that was shown after the
        // field is replaced by a new one.
        InterstitialAd ad = AdPlacements.getInstance().interstitialAd;
        assertTrue(ad.isLoaded());
        tap(activity, R.id.play_pause_button);
        tap(activity, R.id.play_pause_button);
        return ad;
    }

    @Test
    public void stopShowsAdWhoseCloseLoadsNextAndPingsByRemotePercent() {
        WhistleActivity activity = launch().get();
        draw = 19; // below MainStopP 30 and PingP 20
        InterstitialAd shown = playAndStop(activity);
        // The shown ad is spent, and its close has put a different ad into the shared field.
        assertFalse(shown.isLoaded());
        assertNotSame(shown, AdPlacements.getInstance().interstitialAd);
        assertEquals(RateGuideActivity.class.getName(), startedActivity().getComponent().getClassName());

        draw = 20; // the ad shows, the ping doesn't
        assertFalse(playAndStop(activity).isLoaded());
        // The ping needs a draw below 20, and 20 is not below 20, so no guide starts.
        assertNull(startedActivity());

        draw = 30; // no ad
        // 30 is not below the placement's 30, so the loaded ad stays unshown.
        assertTrue(playAndStop(activity).isLoaded());

        draw = 0;
        // Draw 0 passes every chance, so the guide staying closed below is down to remind_later
        // alone.
        Prefs.getInstance().putBoolean("remind_later", true);
        assertFalse(playAndStop(activity).isLoaded());
        assertNull(startedActivity());

        Prefs.getInstance().putBoolean("premium", true);
        // Even with draw 0, premium keeps the ad loaded and unshown.
        assertTrue(playAndStop(activity).isLoaded());
    }

    @Test
    public void remoteConfigReadsDottedAndSplitKeysWithDefault() {
        RemoteConfig config = RemoteConfig.getInstance();
        // Loads the bundled JSON, replacing the empty config the singleton starts with.
        config.fetch();
        assertEquals("ca-app-pub-0000000000000000~0000000000", config.getString("", "Data.AdmobAppID"));
        // A split path and a dotted one reach the same nested object.
        assertEquals("ca-app-pub-0000000000000000/0000000000", config.getString("", "Data", "AdMobInterstitialAdUnitID"));
        assertEquals(20, config.getInt(0, "Data.PingP"));
        assertEquals(7, config.getInt(7, "Data", "Missing"));
        // The walk meets a string where an object is needed, so the lookup gives null and the
        // default is returned.
        assertEquals("none", config.getString("none", "Data.AdmobAppID.Deeper"));
    }

    @Test
    public void rateButtonOpensGuideWhoseButtonsRateMailAndPostpone() {
        tap(launch().get(), R.id.rate_button);
        Intent guide = startedActivity();
        assertEquals(RateGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Built with the captured intent so the feedback button can read the extras the app put in
        // it.
        RateGuideActivity rate = Robolectric.buildActivity(RateGuideActivity.class, guide).setup().get();

        rate.findViewById(R.id.rate_app_button).performClick();
        Intent store = startedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.soldevel.whistle", store.getDataString());

        rate.findViewById(R.id.feedback_button).performClick();
        Intent mail = startedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Dog Whistle", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Android Dog Whistle Feedback", mail.getStringExtra(Intent.EXTRA_TEXT));

        rate.findViewById(R.id.later_button).performClick();
        // Later both persists the flag and finishes the guide.
        assertTrue(Prefs.getInstance().getBoolean("remind_later", false));
        assertTrue(rate.isFinishing());
    }
}
