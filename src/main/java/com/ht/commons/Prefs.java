/*
 * Reads and writes ints and booleans in the private "prefs" file through one lazily made instance.
 * Each call fetches the SharedPreferences from the Application, so AppContext.onCreate must have
 * run first.
 */
package com.ht.commons;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences. */
public class Prefs {
    private static Prefs instance;

    private SharedPreferences preferences() {
        return AppContext.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static synchronized Prefs getInstance() {
        if (instance == null) {
            instance = new Prefs();
        }
        return instance;
    }

    public int getInt(String key, int def) {
        return preferences().getInt(key, def);
    }

    public void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // get straight after a put already sees the new value.
        preferences().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
