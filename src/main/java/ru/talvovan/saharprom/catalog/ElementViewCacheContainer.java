/*
 * Caches avatar and status drawables per element in two maps, so views do not rebuild them on
 * every request. ensureCacheDrawableByElement returns a cached drawable, or builds one through
 * createDrawableForElement and stores it when it is not null. The change methods remove entries so
 * that the next request rebuilds them. A static shared instance is created on demand, and
 * addRef/removeRef count its users, dropping the instance and its caches when the count reaches
 * zero.
 */
package ru.talvovan.saharprom.catalog;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class ElementViewCacheContainer {

    /**
     * Shared instance; once removeRef drops it, getInstance creates a new one with empty caches.
     */
    private static ElementViewCacheContainer instance = null;
    /**
     * Number of addRef calls not yet matched by removeRef; kept at zero or above.
     */
    private static int refCount = 0;

    /**
     * Each map is created on the first lookup of its kind; until then removals for that kind
     * return false.
     */
    protected ConcurrentHashMap<Element, Drawable> avatarsCache = null;
    protected ConcurrentHashMap<Element, Drawable> statusesCache = null;

    /**
     * Built once by getDefaultUnknownAvatar and shared. It is static, so it outlives any dropped
     * instance.
     */
    public static Drawable defUnknownAvatarDrawable = null;

    private ElementViewCacheContainer() {
    }

    public static ElementViewCacheContainer getInstance() {
        if (instance == null) {
            instance = new ElementViewCacheContainer();
        }
        return instance;
    }

    /**
     * Counts one more user and makes sure the instance exists.
     */
    public static void addRef() {
        refCount++;
        getInstance();
    }

    /**
     * When the count falls to zero or below, the instance is dropped and the count reset to 0, so
     * extra calls cannot drive it negative.
     */
    public static void removeRef() {
        refCount--;
        if (refCount <= 0) {
            instance = null;
            refCount = 0;
        }
    }

    /**
     * Picks the avatar or status map and returns true only when an entry was actually removed.
     */
    private boolean removeInfoForElement(Element elem, boolean isAvatar) {
        if (elem == null) {
            return false;
        }

        ConcurrentHashMap<Element, Drawable> cache = null;
        if (isAvatar) {
            cache = avatarsCache;
        } else {
            cache = statusesCache;
        }

        if (cache == null) {
            return false;
        }
        boolean bRes = cache.remove(elem) != null;
        RVS.logForDevelopment("VIEWCACHE", "removeInfoForElement " + (elem != null ? elem.toString() : "(null)") + " -> " + String.valueOf(bRes));
        return bRes;
    }

    /**
     * The map is chosen by forAvatar and keyed by element. On a miss the drawable is built, and
     * only a non-null result is stored, so an element whose drawable cannot be built is retried on
     * every call.
     */
    public Drawable ensureCacheDrawableByElement(Element elem, boolean forAvatar) {
        if (elem == null)
            return null;
        ConcurrentHashMap<Element, Drawable> currentCache = null;

        Drawable res = null;

        if (forAvatar) {
            currentCache = avatarsCache;
        } else {
            currentCache = statusesCache;
        }

        if (currentCache == null) {
            if (forAvatar) {
                avatarsCache = new ConcurrentHashMap<Element, Drawable>();
                currentCache = avatarsCache;
            } else {
                statusesCache = new ConcurrentHashMap<Element, Drawable>();
                currentCache = statusesCache;
            }
        }
        // нет в кеше?
        Drawable inCache = currentCache.get(elem);
        if (inCache == null) {
            Element.DrawableResult dres = createDrawableForElement(elem, forAvatar);
            if (dres != null) {
                inCache = dres.drawable;
                if (inCache != null) {
                    currentCache.put(elem, inCache);
                }
            }
        }
        res = inCache;
        return res;
    }


    /**
     * Accepts one Element or a Collection. Collection members that are not Elements are skipped,
     * and any other type is only logged. Only the cache chosen by forAvatar is cleared.
     */
    public static void doElementsChanged(Object elementOrCollection, boolean forAvatar) {
        RVS.logForDevelopment("VIEWCACHE", "doElementsChanged " + (elementOrCollection != null ? elementOrCollection.toString() : "(null)"));

        if (getInstance() == null || elementOrCollection == null) {
            RVS.logForDevelopment("VIEWCACHE", "no instance or elems null");
            return;
        }
        if (elementOrCollection instanceof Collection) {
            Collection<?> elems = (Collection<?>) elementOrCollection;
            for (Object obj : elems) {
                if (obj instanceof Element) {
                    getInstance().doOneElementChanged((Element) obj, forAvatar);
                }
            }
        }  else if (elementOrCollection instanceof Element) {
            getInstance().doOneElementChanged((Element) elementOrCollection, forAvatar);
        } else {
            RVS.logForDevelopment("VIEWCACHE", "!!! unknown class " + elementOrCollection.getClass().toString());
        }
    }

    public void doOneElementChanged(Element elem, boolean forAvatar) {
        RVS.logForDevelopment("VIEWCACHE", "doOneElementChanged " + (elem != null ? elem.toString() : "(null)"));
        if (elem == null)
            return;
        removeInfoForElement(elem, forAvatar);
    }

    /**
     * Clears both the avatar and the status entries for the element.
     */
    public void doOneElementChanged(Element elem) {
        if (elem == null) return;

        removeInfoForElement(elem, true);
        removeInfoForElement(elem, false);
    }

    /**
     * Builds a background from a key carrying the colours and the letter, puts a vector sign over
     * it with ResImages.scaleDrawable, and keeps the result. If an exception is thrown, the field
     * stays null and the next call tries again.
     */
    private Drawable getDefaultUnknownAvatar() {
        if (defUnknownAvatarDrawable == null) {
            try {
                // фон квадрат
                String bgColor = "#D4DDEE";
                String fColor = "#51607F";
                String letter = "?";

                String key = String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s", bgColor, letter, fColor);

                Drawable dbg = ResImages.getDrawable(key);
                // сам знак
                Drawable dvector = ResImages.getDrawable("@drawable;vmg_empty");

                defUnknownAvatarDrawable = ResImages.scaleDrawable(dvector, dbg, "getDefaultUnknownAvatar", key);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
        return defUnknownAvatarDrawable;
    }

    /**
     * For avatars it asks the element first and falls back to the default unknown avatar, with
     * realImg false, when nothing comes back. For statuses the resource key is the element's mark
     * status string, with realImg true. A null element gives null. The finally block logs the time
     * taken, with ids of -1 when the element was null.
     */
    private Element.DrawableResult createDrawableForElement(Element elem, boolean forAvatar) {
        long startMs = System.currentTimeMillis();
        Element.DrawableResult res = new Element.DrawableResult();

        int elID = -1;
        int catID = -1;

        try {
            if (elem != null) {
                elID = elem.getId();
                catID = elem.getCatId();
                if (forAvatar) {
                    res = elem.getAvatarDrawable(null, true, false);
                    if (res == null || res.drawable == null) {
                        res = new Element.DrawableResult();
                        res.drawable = getDefaultUnknownAvatar();
                        res.realImg = false;
                    }
                } else {
                    res.drawable = ResImages.getDrawable(elem.getMarkStatusAsString().toString());
                    res.realImg = true;
                }
                return res;
            }
            return null;
        } finally {
            long endMs = System.currentTimeMillis();
            RVSLog.logInfo("ECACHECONT", String.format("createDrawableForElement %d:%d -> %d ms", catID, elID, (endMs - startMs)));
        }

    }

    /**
     * Static entry point for views; goes through the shared instance and creates it if needed.
     */
    public static Drawable getDrawableForElement(Element elem, boolean forAvatar) {
        if (getInstance() != null) {
            return getInstance().ensureCacheDrawableByElement(elem, forAvatar);
        }
        return null;
    }
}
