/*
 * Keeps app options in SharedPreferences files, one file per section, behind an in-memory string
 * cache held by a single lazily created instance. Readers build a cache key from the section, the
 * value name and an optional user-id prefix. On a miss they read the file and cache what they got.
 * Writers update the cache first and then commit to the file, and they skip both steps when the
 * cached text already matches. Every type is cached as text, so the string, number and boolean
 * accessors for one section and name share one cache entry.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.ustr.StringEx;

public class GlobalOptionsController {
    private static GlobalOptionsController instance = null;



    /**
     * Entries are filled on the first read or on a store, and they are removed only by
     * dropCurrOptions.
     */
    private HashMap<String, String> currOptions = new HashMap<String, String>();

    private GlobalOptionsController() {
    }

    public static GlobalOptionsController getInstance() {
        if (instance == null) {
            instance = new GlobalOptionsController();
        }
        return instance;
    }

    /**
     * Empties the cache so that later reads go back to the preference files. It does nothing
     * before the instance exists.
     */
    public static void dropCurrOptions() {
        if (instance == null) {
            return;
        }
        instance.currOptions.clear();
    }


    /**
     * When the option is per-user, prefixes the text with the current or last user id and a
     * greater-than sign, so user 42 and section forum give 42>forum; otherwise the text is
     * returned unchanged. The result names the preference file and is also part of every cache
     * key.
     */
    public static String getValueWithUserRestricted(String iniFile, boolean isUserRestricted) {
        String res = "";
        if (isUserRestricted) {
            long userId = NClient.currentOrLastUserID();
            res = String.valueOf(userId) + ">";
        }

        res += iniFile;
        return res;
    }


    /**
     * Builds |section|_|name| with the section possibly user-prefixed, for example
     * |42>forum|_|sort|, so per-user and shared values with the same name never collide. A null
     * section or name becomes empty.
     */
    private String getGlobalOptionMapKeyValue(String section, String valueName, boolean isUserRestricted) {
        String key = String.format("|%s|_|%s|",
                                   getValueWithUserRestricted(StringEx.strDef(section, ""), isUserRestricted),
                                   StringEx.strDef(valueName, ""));
        return key;
    }


    private String getGlobalOptionStrValueFromIni(String section, String valueName, String defaultValue, boolean isUserRestricted) {
        Context currContext = ApplicationCustom.getAppContext();
        SharedPreferences globalOptionsSharedPrefs = currContext.getSharedPreferences(getValueWithUserRestricted(section, isUserRestricted), Context.MODE_PRIVATE);
        String res = globalOptionsSharedPrefs.getString(valueName, defaultValue);
        return res;
    }

    /**
     * If getBoolean throws because the value was saved under another type, the value is read as a
     * string and any non-empty string counts as true. If that read throws too, the default is
     * returned.
     */
    private boolean getGlobalOptionBooleanValueFromIni(String section, String valueName, boolean defaultValue, boolean isUserRestricted) {
        boolean res = false;

        Context currContext = ApplicationCustom.getAppContext();
        SharedPreferences globalOptionsSharedPrefs = currContext.getSharedPreferences(getValueWithUserRestricted(section, isUserRestricted), Context.MODE_PRIVATE);

        try {
            res = globalOptionsSharedPrefs.getBoolean(valueName, defaultValue);
        }
        catch (Exception e) {
            try {
                String strVal = globalOptionsSharedPrefs.getString(valueName, defaultValue ? "true" : "");
                res = strVal.length() > 0;
            }
            catch (Exception ex) {
                res = defaultValue;
            }
        }
        return res;
    }

    private void storeGlobalOptionStrValueToIni(String section, String valueName, String value, boolean isUserRestricted) {
        Context currContext = ApplicationCustom.getAppContext();

        SharedPreferences globalOptionsSharedPrefs = currContext.getSharedPreferences(getValueWithUserRestricted(section, isUserRestricted), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = globalOptionsSharedPrefs.edit();

        // An empty or null value removes the key instead of storing an empty string. commit writes
        // synchronously before returning.
        if ( (value != null) && (value.length() > 0) ) {
            prefsPrivateEditor.putString(valueName, value);
        }
        else {
            prefsPrivateEditor.remove(valueName);
        }
        prefsPrivateEditor.commit();
    }

    private void storeGlobalOptionBooleanValueToIni(String section, String valueName, boolean value, boolean isUserRestricted) {
        Context currContext = ApplicationCustom.getAppContext();

        SharedPreferences globalOptionsSharedPrefs = currContext.getSharedPreferences(getValueWithUserRestricted(section, isUserRestricted) , Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = globalOptionsSharedPrefs.edit();

        // Written with putBoolean, while the string writer uses putString; the boolean reader's
        // string fallback covers a name stored either way.
        prefsPrivateEditor.putBoolean(valueName, value);
        prefsPrivateEditor.commit();
    }


    //public methods ===
    public String getGlobalOptionStrValue(String section, String valueName, String globalDefValue, boolean isUserRestricted) {
        // On a cache miss the file is read with the given default, with null turned into empty,
        // and the result is cached even when it is only that default. A later call with a
        // different default therefore gets the first one back: a missing key read first with
        // default a and then with default b returns a both times.
        String valueKey = getGlobalOptionMapKeyValue(section, valueName, isUserRestricted);
        String res = currOptions.get(valueKey);
        if (res == null) {
            res = getGlobalOptionStrValueFromIni(section, valueName, StringEx.strDef(globalDefValue, ""), isUserRestricted);
            currOptions.put(valueKey, res);
        }
        return res;
    }

    public int getGlobalOptionIntValue(String section, String valueName, int defValue, boolean isUserRestricted) {
        // Passes an empty default, so a missing value is cached as empty and defValue is used only
        // as the fallback handed to StringEx.strToInt. The long and float getters below follow the
        // same pattern.
        String strVal = getGlobalOptionStrValue(section, valueName, "", isUserRestricted);
        return StringEx.strToInt(strVal, defValue);
    }

    public long getGlobalOptionLongValue(String section, String valueName, long defValue, boolean isUserRestricted) {
        String strVal = getGlobalOptionStrValue(section, valueName, "", isUserRestricted);
        return StringEx.strToLong(strVal, defValue);
    }

    public float getGlobalOptionFloatValue(String section, String valueName, float defValue, boolean isUserRestricted) {
        String strVal = getGlobalOptionStrValue(section, valueName, "", isUserRestricted);
        return StringEx.strToFloat(strVal, defValue);
    }


    public boolean getGlobalOptionBooleanValue(String section, String valueName, boolean defValue, boolean isUserRestricted) {
        // Shares its cache entry with the string getter. Cached text is turned back into a boolean
        // with Boolean.valueOf, which gives true only for true in any case, so a cached 1 or an
        // empty value reads as false. On a miss, the file value is cached as the text true or
        // false.
        String valueKey = getGlobalOptionMapKeyValue(section, valueName, isUserRestricted);
        String strRes = currOptions.get(valueKey);
        boolean res;
        if (strRes == null) {
            res = getGlobalOptionBooleanValueFromIni(section, valueName, defValue, isUserRestricted);
            currOptions.put(valueKey, String.valueOf(res));
        }
        else {
            res = Boolean.valueOf(strRes);
        }
        return res;
    }


    public void storeGlobalOptionStrValue(String section, String valueName, String value, boolean isUserRestricted) {
        String valueKey = getGlobalOptionMapKeyValue(section, valueName, isUserRestricted);
        String currMapVal =  currOptions.get(valueKey);
        // Skips both the cache and the file when the cached text already equals the new value. A
        // null value is stored as empty, which removes the key from the file.
        if ( (currMapVal != null) && (currMapVal.equals(value)) ) {
            return;
        }
        String storedValue = StringEx.strDef(value, "");
        currOptions.put(valueKey, storedValue);

        storeGlobalOptionStrValueToIni(section, valueName, storedValue, isUserRestricted);
    }

    public void storeGlobalOptionBooleanValue(String section, String valueName, boolean value, boolean isUserRestricted) {
        String valueKey = getGlobalOptionMapKeyValue(section, valueName, isUserRestricted);
        String currMapVal = currOptions.get(valueKey);
        // Compares against the text true or false, matching how the boolean getter caches its
        // values.
        if ( (currMapVal != null) && (currMapVal.equals(String.valueOf(value)))) {
            return;
        }
        String storedValue = String.valueOf(value);
        currOptions.put(valueKey, storedValue);

        storeGlobalOptionBooleanValueToIni(section, valueName, value, isUserRestricted);
    }


    public void storeGlobalOptionIntValue(String section, String valueName, int value, boolean isUserRestricted) {
        // Numbers are stored as decimal text through the string path, so they share its cache
        // check and can be read back with the matching numeric getter.
        storeGlobalOptionStrValue(section, valueName, String.valueOf(value), isUserRestricted);
    }

    public void storeGlobalOptionLongValue(String section, String valueName, long value, boolean isUserRestricted) {
        storeGlobalOptionStrValue(section, valueName, String.valueOf(value), isUserRestricted);
    }

    public void storeGlobalOptionFloatValue(String section, String valueName, float value, boolean isUserRestricted) {
        storeGlobalOptionStrValue(section, valueName, String.valueOf(value), isUserRestricted);
    }

    //external methods
    //string option methods
    public static String getOptionStringValue(String section, String valueName, String defValue, boolean isUserRestricted) {
        // Every static wrapper goes through getInstance, so all callers share the one cache.
        return getInstance().getGlobalOptionStrValue(section, valueName, defValue, isUserRestricted);
    }
    public static void storeOptionStringValue(String section, String valueName, String value, boolean isUserRestricted) {
        getInstance().storeGlobalOptionStrValue(section, valueName, value, isUserRestricted);
    }

    //int option methods
    public static int getOptionIntValue(String section, String valueName, int defValue, boolean isUserRestricted) {
        return getInstance().getGlobalOptionIntValue(section, valueName, defValue, isUserRestricted);
    }
    public static void storeOptionIntValue(String section, String valueName, int value, boolean isUserRestricted) {
        getInstance().storeGlobalOptionIntValue(section, valueName, value, isUserRestricted);
    }

    //long option methods
    public static long getOptionLongValue(String section, String valueName, long defValue, boolean isUserRestricted) {
        return getInstance().getGlobalOptionLongValue(section, valueName, defValue, isUserRestricted);
    }
    public static void storeOptionLongValue(String section, String valueName, long value, boolean isUserRestricted) {
        getInstance().storeGlobalOptionLongValue(section, valueName, value, isUserRestricted);
    }

    //float option methods
    public static float getOptionFloatValue(String section, String valueName, float defValue, boolean isUserRestricted) {
        return getInstance().getGlobalOptionFloatValue(section, valueName, defValue, isUserRestricted);
    }
    public static void storeOptionFloatValue(String section, String valueName, float value, boolean isUserRestricted) {
        getInstance().storeGlobalOptionFloatValue(section, valueName, value, isUserRestricted);
    }

    //boolean option methods
    public static boolean getOptionBooleanValue(String section, String valueName, boolean defValue, boolean isUserRestricted) {
        return getInstance().getGlobalOptionBooleanValue(section, valueName, defValue, isUserRestricted);
    }
    public static void storeOptionBooleanValue(String section, String valueName, boolean value, boolean isUserRestricted) {
        getInstance().storeGlobalOptionBooleanValue(section, valueName, value, isUserRestricted);
    }

    public void Init() {
        ;
    }



}
