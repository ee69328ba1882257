package com.ht.commons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.ht.commons.rate.RateGuideActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CommonUtils {
    /** Draws for the placements' and the ping's percent chances. */
    static Random random = new Random();
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /** Only a purchase would set this preference, and there is no store here: unpaid. */
    public static boolean isPremium() {
        return Prefs.getInstance().getBoolean("premium", false);
    }

    /** No analytics service here: events go to the log. */
    public static void logEvent(String name) {
        Logger.d("Event", name);
    }

    public static void logEventWithParams(String name, Map<String, String> params) {
        Logger.d("Event", name + " " + params);
    }

    public static synchronized Typeface getTypeface(String path, Context context) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    /** Opens the rate guide with a chance of percent in 100. */
    public static void maybeShowPing(int percent) {
        if (random.nextInt(100) < percent) {
            Intent intent = new Intent(AppContext.get(), RateGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.get().startActivity(intent);
        }
    }
}
