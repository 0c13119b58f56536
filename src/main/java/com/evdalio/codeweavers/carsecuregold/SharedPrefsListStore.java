/*
 * Stores a list under one key of the default SharedPreferences by serializing it whole to a JSON
 * array with Gson. It reads the list back element by element into a class the caller names. Each
 * put replaces the whole list stored under that key.
 */
package com.evdalio.codeweavers.carsecuregold;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of objects in SharedPreferences as a JSON array.
 */
public class SharedPrefsListStore {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SharedPrefsListStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putObjectList(String key, List<?> objects) {
        // commit writes synchronously, so a read straight after sees the new list. Element types
        // are not kept in the JSON and must be supplied again on read.
        preferences.edit().putString(key, gson.toJson(objects)).commit();
    }

    public <T> ArrayList<T> getObjectList(String key, Class<T> objectClass) {
        ArrayList<T> objects = new ArrayList<>();
        // A missing key gives an empty list, never null.
        String json = preferences.getString(key, null);
        if (json != null) {
            // The stored text must be a JSON array; any other shape makes getAsJsonArray throw.
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement element : array) {
                objects.add(gson.fromJson(element, objectClass));
            }
        }
        return objects;
    }
}
