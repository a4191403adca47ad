/*
 * ArrayAdapter base that keeps a set of requested URL strings: addUrl records one, containsUrl
 * checks for it, and clearUrls empties the set.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashSet;

public class BaseArrayAdapterWithUrls extends ArrayAdapter {

    public HashSet<String> requestedUrls;

    public BaseArrayAdapterWithUrls(Context context, int textViewResourceId) {

        super(context, textViewResourceId);

        requestedUrls = new HashSet<String>();
        requestedUrls.clear();

    }

    public void clearUrls() {

        requestedUrls.clear();

    }

    public void addUrl(String urlData) {

        // Null and empty strings are ignored, and containsUrl returns false for them, so they
        // always read as not requested; the set keeps no duplicates.
        if (urlData != null) {

            if (urlData.length() > 0) {

                requestedUrls.add(urlData);

            }

        }

    }

    public boolean containsUrl(String urlData) {

        boolean result = false;

        if (urlData != null) {

            if (urlData.length() > 0) {

                result = requestedUrls.contains(urlData);

            }

        }

        return (result);

    }

}
