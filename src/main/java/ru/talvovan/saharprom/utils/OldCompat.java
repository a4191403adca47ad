/*
 * Wraps Android calls that exist only from certain API levels, returning the caller's default on
 * older versions so callers need no version checks.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class OldCompat {
    public static void setBackground(View v, Drawable d) {
        if (v == null)
            return;
        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v.setBackground(d);
        else
            v.setBackgroundDrawable(d);
    }

    public static String getWebResourceRequestUrl(
            WebResourceRequest request,
            String def_url) {
        // Returns only the host of the request URL, not the full URL; below API 21, or with a null
        // Uri, the default comes back unchanged.
        String result = def_url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = request.getUrl();
            if (uri != null)
                result = uri.getHost();
        }
        return result;
    }

    public static String getWebResourceErrorText(
            WebResourceError error,
            String def_description) {
        String result = def_description;
        // Error descriptions are read from API 23 on; a null description leaves the default in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (error.getDescription() != null)
                result = error.getDescription().toString();
        }
        return result;
    }

    public static String getWebResourceReasonPhrase(
            WebResourceResponse errorResponse,
            String def_phrase) {
        // From API 21 the response's reason phrase replaces the default, even when that phrase is
        // null.
        String result = def_phrase;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            result = errorResponse.getReasonPhrase();
        return result;
    }
}
