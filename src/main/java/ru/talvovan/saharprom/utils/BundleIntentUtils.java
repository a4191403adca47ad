/*
 * Static helpers move parameters in and out of Android Intents and Bundles. The put methods store
 * every value, including int, boolean and long, as its string form. The matching getters first
 * read that string, then fall back to a natively typed extra, and return the caller's default when
 * neither is usable. Other helpers copy non-empty values into a HashMap, build a key=value; dump
 * for display, and report whether a key exists alongside the value read.
 */
package ru.talvovan.saharprom.utils;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Stateless; every method is static and shares nothing between calls, so callers may use any
 * order.
 */
public class BundleIntentUtils {

    /**
     * A null intent, key or value is silently ignored, so a null string never overwrites an extra
     * that is already stored.
     */
    public static void putParamToIntent(Intent intent, String key, String strValue) {
        if (intent == null) return;
        if (key == null) return;
        if (strValue == null) return;
        intent.putExtra(key, strValue);
    }

    /**
     * Stores the decimal text, e.g. 42 becomes "42", so the value reads back through
     * getStringExtra rather than getIntExtra.
     */
    public static void putParamToIntent(Intent intent, String key, int intValue) {
        if (intent == null) return;
        if (key == null) return;
        intent.putExtra(key, String.valueOf(intValue));
    }

    public static void putParamToIntent(Intent intent, String key, boolean booleanValue) {
        if (intent == null) return;
        if (key == null) return;
        intent.putExtra(key, String.valueOf(booleanValue));
    }

    public static void putParamToIntent(Intent intent, String key, long longValue) {
        if (intent == null) return;
        if (key == null) return;
        intent.putExtra(key, String.valueOf(longValue));
    }

    //---------- получение данных ----------------------------------------------------------------

    public static String getParamFromIntent(Intent intent, String key, String defaultValue) {
        // Returns the stored string or defaultValue. An extra stored under this key as a
        // non-string type also gives defaultValue, because getStringExtra yields null for it.
        if (intent == null) return defaultValue;
        if (key == null) return defaultValue;

        String result = defaultValue;
        String intentStr = intent.getStringExtra(key);
        if (intentStr != null) {
            result = intentStr;
        }
        return result;
    }

    /**
     * Handles both storage styles: "42" written by putParamToIntent, or a raw int extra written
     * elsewhere.
     */
    public static int getParamFromIntent(Intent intent, String key, int defaultValue) {
        if (intent == null) return defaultValue;
        if (key == null) return defaultValue;

        String intentStr = intent.getStringExtra(key);
        // A null string means either no extra or a non-string one, and getIntExtra then supplies
        // the native int or defaultValue.
        if (intentStr == null) {
            return intent.getIntExtra(key, defaultValue);
        } else {
            // The string is parsed by StringEx.strToInt, with defaultValue passed on for it to
            // use.
            return StringEx.strToInt(intentStr, defaultValue);
        }
    }

    /**
     * Only the exact lowercase strings "true" and "false" are recognised. "TRUE" or "1" leave
     * result at defaultValue.
     */
    public static boolean getParamFromIntent(Intent intent, String key, boolean defaultValue) {
        if (intent == null) return defaultValue;
        if (key == null) return defaultValue;

        boolean result = defaultValue;
        String intentStr = intent.getStringExtra(key);
        if (intentStr == null) {
            return intent.getBooleanExtra(key, defaultValue);
        } else {
            if (intentStr.equals(String.valueOf(true))) {
                result = true;
            } else if (intentStr.equals(String.valueOf(false))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same two-step lookup as the int variant, with StringEx.strToLong doing the parsing.
     */
    public static long getParamFromIntent(Intent intent, String key, long defaultValue) {
        if (intent == null) return defaultValue;
        if (key == null) return defaultValue;

        String intentStr = intent.getStringExtra(key);
        if (intentStr == null) {
            return intent.getLongExtra(key, defaultValue);
        } else {
            return StringEx.strToLong(intentStr, defaultValue);
        }
    }

    //==============================================================================================

    public static void putParamToBundle(Bundle bundle, String key, String strValue) {
        // Unlike the Intent variant, a null strValue is passed to putString, which stores null
        // under the key.
        if (bundle == null) return;
        if (key == null) return;
        bundle.putString(key, strValue);
    }

    /**
     * As with Intents, numbers and booleans are stored as strings: 7L becomes "7".
     */
    public static void putParamToBundle(Bundle bundle, String key, int intValue) {
        if (bundle == null) return;
        if (key == null) return;
        bundle.putString(key, String.valueOf(intValue));
    }

    public static void putParamToBundle(Bundle bundle, String key, boolean booleanValue) {
        if (bundle == null) return;
        if (key == null) return;
        bundle.putString(key, String.valueOf(booleanValue));
    }

    public static void putParamToBundle(Bundle bundle, String key, long longValue) {
        if (bundle == null) return;
        if (key == null) return;
        bundle.putString(key, String.valueOf(longValue));
    }

    //---------- получение данных ----------------------------------------------------------------

    public static String getParamFromBundle(Bundle bundle, String key, String defaultValue) {
        if (bundle == null) return defaultValue;
        if (key == null) return defaultValue;
        // A missing key or a stored null both return defaultValue.
        return bundle.getString(key, defaultValue);
    }

    public static int getParamFromBundle(Bundle bundle, String key, int defaultValue) {
        if (bundle == null) return defaultValue;
        if (key == null) return defaultValue;

        // Passing null as the default lets a missing or non-string entry be told apart from a
        // stored string, so the typed getInt fallback can run.
        String strValue = bundle.getString(key, null);
        if (strValue == null) {
            return bundle.getInt(key, defaultValue);
        } else {
            return StringEx.strToInt(strValue, defaultValue);
        }
    }

    public static boolean getParamFromBundle(Bundle bundle, String key, boolean defaultValue) {
        if (bundle == null) return defaultValue;
        if (key == null) return defaultValue;

        String strValue = bundle.getString(key, null);
        if (strValue == null) {
            return bundle.getBoolean(key, defaultValue);
        } else {
            // Exact, case-sensitive comparison. Any other string falls through to defaultValue.
            if (strValue.equals(String.valueOf(true))) {
                return true;
            } else if (strValue.equals(String.valueOf(false))) {
                return false;
            }
            return defaultValue;
        }
    }

    /**
     * Long counterpart of the Bundle int getter: a string is parsed, otherwise the native long is
     * read.
     */
    public static long getParamFromBundle(Bundle bundle, String key, long defaultValue) {
        if (bundle == null) return defaultValue;
        if (key == null) return defaultValue;

        String strValue = bundle.getString(key, null);
        if (strValue == null) {
            return bundle.getLong(key, defaultValue);
        } else {
            return StringEx.strToLong(strValue, defaultValue);
        }
    }

    //==============================================================================================

    /**
     * Добавляет в pairs параметр с именем key и значением из Intent'а (если такое значение имеется)
     * @param intent - Intent, из которого берется значение
     * @param pairs - хэш, в который добавляется пара
     * @param key - ключ, значение которого добавляется к хэшу
     */
    public static void addValueFromIntentToParams(Intent intent, HashMap<String, String> pairs, String key) {
        if (intent == null) return;
        if (pairs == null) return;
        if (key == null) return;
        // An empty key is rejected as well as a null one, so pairs never gets a "" key.
        if (key.length() == 0) return;
        // Using "" as the default means an absent entry and an empty stored string look alike, so
        // neither is added.
        String value = BundleIntentUtils.getParamFromIntent(intent, key, "");
        if (value.length() > 0) {
            // HashMap.put replaces any value already held under key, so the intent's value wins
            // over an earlier pair.
            pairs.put(key, value);
        }
    }

    /**
     * Добавляет в pairs параметр с именем key и значением из Bundle'а (если такое значение имеется)
     * @param bundle - Bundle, из которого берется значение
     * @param pairs - хэш, в который добавляется пара
     * @param key - ключ, значение которого добавляется к хэшу
     */
    public static void addValueFromBundleToParams(Bundle bundle, HashMap<String, String> pairs, String key) {
        if (bundle == null) return;
        if (pairs == null) return;
        if (key == null) return;
        if (key.length() == 0) return;
        // Same rules as addValueFromIntentToParams: empty or missing values are skipped and an
        // existing pair is overwritten.
        String value = BundleIntentUtils.getParamFromBundle(bundle, key, "");
        if (value.length() > 0) {
            pairs.put(key, value);
        }
    }

    //==============================================================================================

    //Возвращает Intent в виде строки - ключ=значение;ключ=значение;...
    public static String getIntentAsString(Intent intent) {
        if (intent == null) {
            // Marker strings stand in for the dump so callers can log the result without a null
            // check.
            return "(null_intent)";
        }
        // Only the extras are dumped; the action, data and flags of the Intent are not included.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return "(null_extras)";
        }
        StringBuilder result = new StringBuilder("");
        // Any exception while reading the extras stops the loop, and whatever was built so far is
        // returned.
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Each entry becomes "key=value;", with markers for null keys or values. For
                // example, {"a":"1","b":true} gives "a=1;b=true;"; the order follows keySet.
                result.append(
                        String.format("%s=%s;",
                                (key == null) ? "null_key" : key,
                                (value == null) ? "null_obj" : value.toString()
                        )
                );
            }
        } catch (Exception ignored) {}
        return result.toString();
    }

    //Возвращает Bundle в виде строки - ключ=значение;ключ=значение;...
    public static String getBundleAsString(Bundle bundle) {
        if (bundle == null) {
            // A null bundle gives the same "(null_intent)" marker that getIntentAsString uses for
            // a null intent.
            return "(null_intent)";
        }
        StringBuilder result = new StringBuilder("");
        // As in getIntentAsString, a failure part way through yields a partial string instead of
        // an exception.
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                result.append(
                        String.format("%s=%s;",
                                (key == null) ? "null_key" : key,
                                (value == null) ? "null_obj" : value.toString()
                        )
                );
            }
        } catch (Exception ignored) {}
        return result.toString();
    }

    //==============================================================================================

    //Структура, возвращаемая методами getExtended...ParamFromIntent / getExtended...ParamFromBundle
    public static class ExtendedBundleParamResult {
        /**
         * True when the key is present at all, even if its value is null or of another type.
         */
        public boolean paramExists = false;
        /**
         * Field values are left unchanged when the key is absent. A missing int reads -1, not the
         * caller's defaultValue, so check paramExists first.
         */
        public String strValue = "";
        public int intValue = -1;
        public boolean boolValue = false;
        public long longValue = 0;
    }

    /**
     * Returns null for a null intent or key, so callers must test for null before reading the
     * result. Only the field for this method's type is set; the others keep their initial values.
     */
    public static ExtendedBundleParamResult getExtendedStrParamFromIntent(Intent intent, String key, String defaultValue) {
        if (intent == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        // hasExtra only tests presence, so a key holding a non-string extra reports true. strValue
        // then becomes defaultValue.
        result.paramExists = intent.hasExtra(key);
        if (result.paramExists) {
            String intentStr = intent.getStringExtra(key);
            result.strValue = (intentStr != null) ? intentStr : defaultValue;
        }
        return result;
    }

    public static ExtendedBundleParamResult getExtendedIntParamFromIntent(Intent intent, String key, int defaultValue) {
        if (intent == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = intent.hasExtra(key);
        if (result.paramExists) {
            String intentStr = intent.getStringExtra(key);
            // Mirrors getParamFromIntent(int): use the native int if no string is stored,
            // otherwise parse the string.
            if (intentStr == null) {
                result.intValue = intent.getIntExtra(key, defaultValue);
            } else {
                result.intValue = StringEx.strToInt(intentStr, defaultValue);
            }
        }
        return result;
    }

    /**
     * For a present key, intValue, strValue and longValue stay at their initial values; only
     * boolValue is filled.
     */
    public static ExtendedBundleParamResult getExtendedBooleanParamFromIntent(Intent intent, String key, boolean defaultValue) {
        if (intent == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = intent.hasExtra(key);
        if (result.paramExists) {
            String intentStr = intent.getStringExtra(key);
            if (intentStr == null) {
                result.boolValue = intent.getBooleanExtra(key, defaultValue);
            } else {
                // A stored string other than exactly "true" or "false" gives defaultValue, while
                // paramExists still reads true.
                if (intentStr.equals(String.valueOf(true))) {
                    result.boolValue = true;
                } else if (intentStr.equals(String.valueOf(false))) {
                    result.boolValue = false;
                } else {
                    result.boolValue = defaultValue;
                }
            }
        }
        return result;
    }

    /**
     * The long field starts at 0, which is also what an absent key reports, so only paramExists
     * distinguishes a stored 0.
     */
    public static ExtendedBundleParamResult getExtendedLongParamFromIntent(Intent intent, String key, long defaultValue) {
        if (intent == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = intent.hasExtra(key);
        if (result.paramExists) {
            String intentStr = intent.getStringExtra(key);
            if (intentStr == null) {
                result.longValue = intent.getLongExtra(key, defaultValue);
            } else {
                result.longValue = StringEx.strToLong(intentStr, defaultValue);
            }
        }
        return result;
    }

    public static ExtendedBundleParamResult getExtendedStrParamFromBundle(Bundle bundle, String key, String defaultValue) {
        if (bundle == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        // containsKey is true even for a key mapped to null, and getString then returns
        // defaultValue.
        result.paramExists = bundle.containsKey(key);
        if (result.paramExists) {
            result.strValue = bundle.getString(key, defaultValue);
        }
        return result;
    }

    /**
     * Same pattern as the Intent variant, with containsKey in place of hasExtra.
     */
    public static ExtendedBundleParamResult getExtendedIntParamFromBundle(Bundle bundle, String key, int defaultValue) {
        if (bundle == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = bundle.containsKey(key);
        if (result.paramExists) {
            // A null here covers both a stored null and a non-string entry, so getInt(key,
            // defaultValue) then runs.
            String strValue = bundle.getString(key, null);
            if (strValue == null) {
                result.intValue = bundle.getInt(key, defaultValue);
            } else {
                result.intValue = StringEx.strToInt(strValue, defaultValue);
            }
        }
        return result;
    }

    /**
     * A null bundle or key returns null rather than a result object.
     */
    public static ExtendedBundleParamResult getExtendedBooleanParamFromBundle(Bundle bundle, String key, boolean defaultValue) {
        if (bundle == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = bundle.containsKey(key);
        if (result.paramExists) {
            String strValue = bundle.getString(key, null);
            if (strValue == null) {
                result.boolValue = bundle.getBoolean(key, defaultValue);
            } else {
                // Same exact-match rule as getParamFromBundle(boolean): unknown strings resolve to
                // defaultValue.
                if (strValue.equals(String.valueOf(true))) {
                    result.boolValue = true;
                } else if (strValue.equals(String.valueOf(false))) {
                    result.boolValue = false;
                } else {
                    result.boolValue = defaultValue;
                }
            }
        }
        return result;
    }

    /**
     * Long Bundle variant. For a present key the string is parsed by StringEx.strToLong, and if
     * none is stored getLong is read.
     */
    public static ExtendedBundleParamResult getExtendedLongParamFromBundle(Bundle bundle, String key, long defaultValue) {
        if (bundle == null) return null;
        if (key == null) return null;

        ExtendedBundleParamResult result = new ExtendedBundleParamResult();
        result.paramExists = bundle.containsKey(key);
        if (result.paramExists) {
            String strValue = bundle.getString(key, null);
            if (strValue == null) {
                result.longValue = bundle.getLong(key, defaultValue);
            } else {
                result.longValue = StringEx.strToLong(strValue, defaultValue);
            }
        }
        return result;
    }

}
