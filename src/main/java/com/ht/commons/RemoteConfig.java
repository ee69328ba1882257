package com.ht.commons;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Values a remote fetch would bring. There is no config server here: fetch() reads
 * assets/remote_config.json, which ships with the app.
 */
public class RemoteConfig {
    private static RemoteConfig instance;
    private JSONObject config = new JSONObject();

    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public void fetch() {
        try (InputStream in = AppContext.get().getAssets().open("remote_config.json")) {
            config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Logger.e("RemoteConfig", "fetch failed: " + e);
        }
    }

    public String getString(String def, String... keys) {
        Object value = lookup(keys);
        return value == null ? def : value.toString();
    }

    public int getInt(int def, String... keys) {
        Object value = lookup(keys);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /** The value under the path of keys, a key with dots counting as several; null if missing. */
    private Object lookup(String... keys) {
        Object value = config;
        for (String key : keys) {
            for (String part : key.split("\\.")) {
                if (!(value instanceof JSONObject)) {
                    return null;
                }
                value = ((JSONObject) value).opt(part);
            }
        }
        return value;
    }
}
