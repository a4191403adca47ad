/*
 * Chooses avatar picture urls from an element's content tags and turns a url into a drawable for
 * the info screen. The tags are sorted into named slots plus a size-sorted map, and fixed priority
 * orders then pick one large url and one small url. The drawable lookup tries the downloaded
 * bitmap first and then falls back to pictures the element itself supplies.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Avatar pictures of the element info screen: picks the largest and the smallest avatar url from
 * the element content tags (avatar_full, avatar_original, avatarNNN, avatar, avatar_mini) and
 * gives the drawable for an url, falling back to the element's own avatar while the picture is
 * being downloaded (the download completion is posted as message 86 with the url).
 */
public class ElementInfoAvatarDrawableValidator {

    private static final String TAG = "EIADV";

    /**
     * Size of the fallback picture relative to the default icon size.
     */
    private static final String FALLBACK_AVATAR_SIZE_SPEC = "@drawable;vmg_empty_scale=2f";

    /**
     * This is a plain result holder, and either field may be null on its own.
     */
    public static class minMaxAvatarUrls {
        public String maxAvatarUrl = null;
        public String minAvatarUrl = null;
    }

    /**
     * Never returns null; the urls are null when the content has no avatar.
     */
    public static minMaxAvatarUrls getMinMaxAvatarUrlsFromElementContent(HashMap<String, String> contents) {
        minMaxAvatarUrls result = new minMaxAvatarUrls();
        if (contents == null) {
            return result;
        }

        // Keys are the numeric tag suffixes, so firstEntry is the smallest sized avatar and
        // lastEntry is the largest.
        TreeMap<Integer, String> sized = new TreeMap<>();
        String full = null;
        String original = null;
        String plain = null;
        String mini = null;

        for (Map.Entry<String, String> entry : contents.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(Element.AVATAR_TAG)) {
                continue;
            }
            // Values that are empty after correction are skipped, so an empty tag never takes a
            // slot.
            String value = StringEx.correctAvatarValue(entry.getValue());
            if (StringEx.strIsEmpty(value)) {
                continue;
            }
            if (key.equals(Element.AVATAR_FULL_TAG)) {
                full = value;
            } else if (key.equals(Element.AVATAR_ORIGINAL_TAG)) {
                original = value;
            } else if (key.equals(Element.AVATAR_MINI_TAG)) {
                mini = value;
            } else if (key.equals(Element.AVATAR_TAG)) {
                plain = value;
            } else {
                // "avatar200" gives 200. Non-numeric or non-positive suffixes give -1 or less and
                // are ignored. Two keys with the same number, such as "avatar080" and "avatar80",
                // overwrite each other in HashMap order.
                int size = StringEx.strToInt(key.substring(Element.AVATAR_TAG.length()), -1);
                if (size > 0) {
                    sized.put(size, value);
                }
            }
        }

        // The largest picture for the full-width view.
        result.maxAvatarUrl = firstNotEmpty(full, original,
                sized.isEmpty() ? null : sized.lastEntry().getValue(), plain, mini);

        // The small preview: the sizes the contact list prefers (80, then 48), then the smallest.
        result.minAvatarUrl = firstNotEmpty(sized.get(80), sized.get(48),
                sized.isEmpty() ? null : sized.firstEntry().getValue(), mini, plain, result.maxAvatarUrl);

        return result;
    }

    /**
     * The picture of the url as loaded (its own size; the info screen sizes the view from the
     * intrinsic size), or the element's avatar when the url is empty or not downloaded yet.
     */
    public static Drawable getAvatarForInfoDrawable(String avatarUrl, Element element) {
        // Any exception from loading is logged, and the method then goes on to the element
        // fallback.
        if (!StringEx.strIsEmpty(avatarUrl)) {
            try {
                // Not keyed by the element: the element's own (small) cached avatar must stay.
                Bitmap bitmap = ImageLoader.getBitmap(null, avatarUrl);
                if (bitmap != null) {
                    return new BitmapDrawable(ResImages.getResources(), bitmap);
                }
            } catch (Exception e) {
                RVSLog.logError(TAG, "getAvatarForInfoDrawable " + avatarUrl, e);
            }
        }

        if (element != null) {
            // The element is asked for its own avatar with the enlarged fallback size spec.
            Element.DrawableResult result = element.getAvatarDrawable(null, false, element.getCatId() == 2, FALLBACK_AVATAR_SIZE_SPEC);
            if (result != null && result.drawable != null) {
                return result.drawable;
            }
            // If the element gives no drawable, its default avatar resource is used. Null is
            // returned only when the url yields nothing and the element is null.
            return ResImages.getDrawable(element.getResourceForDefaultAvatarImg());
        }
        return null;
    }

    /**
     * This returns the first non-empty argument in order, or null when all of them are empty.
     */
    private static String firstNotEmpty(String... values) {
        for (String value : values) {
            if (!StringEx.strIsEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
