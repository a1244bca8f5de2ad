/*
 * Base for key-value storage on the default SharedPreferences. Objects are written as Gson JSON
 * strings and also held by key in an in-memory map, which getObject consults before parsing; ints
 * and longs are written directly without caching. Both the preferences handle and the cache are
 * static, so every instance shares them.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.HashMap;

public abstract class PreferenceStore {
    /**
     * Created lazily from the context of whichever instance first calls getPreferences.
     */
    protected static SharedPreferences preferences;
    protected static HashMap cache;
    protected Context context;
    public PreferenceStore(final Context context) {
        this.context = context;
    }

    // Returns the cached value if it has the requested type, otherwise reads it from JSON and caches it.
    public Object getObject(String key, Class type){
        Object cachedObject = getCache().get(key);
        Object result;
        if (cachedObject == null){
            result = readJson(key, type);
        } else {
            if (type.isInstance(cachedObject)){
                return cachedObject;
            } else {
                result = readJson(key, type);
            }
        }
        if (result != null){
            getCache().put(key, result);
        }
        return result;
    }
    public SharedPreferences getPreferences(){
        if (preferences == null){
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    protected HashMap getCache(){
        if (cache == null){
            cache = new HashMap();
        }
        return cache;
    }

    public void putObject(String key, Object value){
        // value must be non-null, because its runtime class chooses the serializer.
        getPreferences().edit().putString(key, new Gson().toJson(value, value.getClass())).apply();
        getCache().put(key, value);
    }

    public String getStringValue(String key){
        return (String)getObject(key, String.class);
    }

    public Object readJson(String key, Class type){
        // A missing key reads as an empty string, which Gson turns into null.
        return new Gson().fromJson(getPreferences().getString(key, ""), type);
    }

    public void putInt(String key, int value){
        getPreferences().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value){
        getPreferences().edit().putLong(key, value).apply();
    }
}
