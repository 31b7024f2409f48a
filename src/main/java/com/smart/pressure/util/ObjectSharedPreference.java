/*
 * Round-trips objects through Gson JSON in the private object_pref preferences file, one entry per
 * fully qualified class name, so saving the same class again overwrites the earlier entry.
 */
package com.smart.pressure.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps one object per class as JSON in SharedPreferences, keyed by the class name. Gson leaves
 * transient fields out, so the setting limits are never stored.
 */
public class ObjectSharedPreference {

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    public ObjectSharedPreference(Context context) {
        sp = context.getSharedPreferences("object_pref", Context.MODE_PRIVATE);
    }

    /**
     * Returns null while nothing is stored for the class.
     */
    public <T> T get(Class<T> clazz) {
        String json = sp.getString(clazz.getName(), null);
        return json == null ? null : gson.fromJson(json, clazz);
    }

    public <T> void save(T object) {
        // Keyed by the runtime class, so get with a parent class does not find a subclass
        // instance; apply updates memory at once and writes to disk later.
        sp.edit().putString(object.getClass().getName(), gson.toJson(object)).apply();
    }
}
