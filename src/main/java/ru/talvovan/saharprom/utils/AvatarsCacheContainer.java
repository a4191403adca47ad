/*
 * Caches avatar drawables keyed by URL in a concurrent map owned by a reference-counted singleton.
 * getDrawableForAvatar returns the cached drawable, or builds one through createDrawableForAvatar
 * and getAvatarDrawable and stores it. getAvatarDrawable loads the bitmap with ImageLoader, sizes
 * it against a template drawable and can round it. When no bitmap is available, it substitutes a
 * thumbnail placeholder. If that still yields nothing, a shared "?" letter avatar is used. When
 * removeRef brings the count to zero, the instance is dropped, and its cache goes with it.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class AvatarsCacheContainer {

	private AvatarsCacheContainer(){
		
	}
	
	/**
	 * Created lazily by getInstance and set back to null by removeRef at count zero, so the next
	 * getInstance starts with a fresh, empty cache.
	 */
	private static AvatarsCacheContainer instance = null;
	
	/**
	 * Number of addRef calls not yet balanced by removeRef.
	 */
	private static int refCount = 0; 
	
	public static AvatarsCacheContainer getInstance(){
		if(instance==null){
			instance = new AvatarsCacheContainer();
		}
		
		return instance;
	}
	
	public static void addRef(){
		refCount++;
		getInstance();
	}
	
	/**
	 * At zero or below, the singleton is dropped and the count is clamped to 0, so surplus calls
	 * cannot leave it negative. Example: addRef twice, then removeRef once, leaves the count at 1
	 * and keeps the instance; a second removeRef brings it to 0 and clears the instance.
	 */
	public static void removeRef(){
		refCount--;
		if(refCount<=0){
			instance = null;
			refCount = 0;
		}
	}
	
	
	/**
	 * Null until the first ensureCacheDrawableByAvatar call; removeInfoForAvatarUrl treats null as
	 * nothing to remove.
	 */
	protected ConcurrentHashMap<String, Drawable> avatarUrlsCache = null;

	/**
	 * Returns true only when an entry existed for url and was removed; a null url or a cache not
	 * yet created gives false.
	 */
	public static boolean removeInfoForAvatarUrl(String url){
		if (getInstance()==null)
			return false;
		
		if (url==null)
			return false;
			
		ConcurrentHashMap<String, Drawable> cache = getInstance().avatarUrlsCache;
		if (cache==null)
			return false;
		
		boolean rv = cache.remove(url)!=null;
		
		RVS.logForDevelopment("VIEWCACHE","removeInfoForAvatarUrl "+(url==null ? "(null) -> "+rv : url));
		
		return rv;
	}
	
	public static Drawable getDrawableForAvatar(String avatarUrl){
		if (avatarUrl==null)
			return null;
		
		if(getInstance()!=null){
			return getInstance().ensureCacheDrawableByAvatar(avatarUrl);
		}
		
		return null;
	}
	
	/**
	 * Static, so it outlives instances dropped by removeRef; it is built once by
	 * getDefaultUnknownAvatar.
	 */
	public static Drawable defUnknownAvatarDrawable;
	
	/**
	 * A URL whose image could not be loaded is still cached, holding a placeholder drawable, until
	 * removeInfoForAvatarUrl evicts it. A null result is not stored, so the next call tries again.
	 */
	public Drawable ensureCacheDrawableByAvatar(String avatarUrl){
		if(avatarUrl==null)
			return null;
		
		if(avatarUrlsCache==null)
			avatarUrlsCache = new ConcurrentHashMap<String, Drawable>();
		
		Drawable res = avatarUrlsCache.get(avatarUrl);
		if(res==null){
			res = createDrawableForAvatar(avatarUrl).drawable;
			if(res!=null){
				avatarUrlsCache.put(avatarUrl, res);
			}
		}
		
		return res;
	}
	
	/**
	 * Builds the letter-avatar reference from the background colour, the "?" letter and the font
	 * colour, then scales it against the vmg_empty drawable. On an exception, the field stays
	 * null, so a later call retries.
	 */
	private Drawable getDefaultUnknownAvatar(){
		if (defUnknownAvatarDrawable==null){
			try {
				{
					final String COLOR_BG_LETTER_AVATAR = "#D4DDEE";
					final String COLOR_FONT_AVATAR = "#51607F";
					final String AVATAR_STRING = "?";
				
					String imgRef = String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s",COLOR_BG_LETTER_AVATAR, AVATAR_STRING, COLOR_FONT_AVATAR);
					Drawable d = ru.talvovan.saharprom.utils.ResImages.getDrawable(imgRef);
				
					defUnknownAvatarDrawable = ru.talvovan.saharprom.utils.ResImages.scaleDrawable(ru.talvovan.saharprom.utils.ResImages.getDrawable("@drawable;vmg_empty"), d, "getDefaultUnknownAvatar", imgRef);
				}
					
				
			} catch (Exception e) {
				
				RVSLog.logExceptStackTrace(e);
			}
		}
		
		return defUnknownAvatarDrawable;
	}
	
	
	/**
	 * Falls back to the default unknown avatar, with realImg false, when getAvatarDrawable yields
	 * no drawable. The finally block logs the elapsed time on both normal return and exception.
	 */
	private  Element.DrawableResult createDrawableForAvatar(String url){
		long startTime = System.currentTimeMillis();
		try {
			Element.DrawableResult result = null;
			if (url != null) {

				// Находим аватар с кэша или качаем
				result = getAvatarDrawable(url);

				if (result == null || result.drawable == null) {
					result = new Element.DrawableResult();
					result.drawable = getDefaultUnknownAvatar();
					result.realImg = false;
				}

			}
			return result;
		}
		finally{
			long diffTime = System.currentTimeMillis() - startTime;
			String logEntity = "ACACHECONT";
			String logInfo = String.format("createDrawableForAvatar %s -> %d ms", StringEx.strDef(url, "(null)"), diffTime);
			RVSLog.logInfo(logEntity, logInfo);
		}
	}
	
	private Element.DrawableResult getAvatarDrawable(String url) {
		
		return getAvatarDrawable(url, true, false, null);
	}
	
	/**
	 * A blank strDrawableID means the vmg_empty template is used. The template bitmap's width and
	 * height become the stretch target; they stay 0 if the template cannot be loaded. realImg is
	 * true only when ImageLoader returned a bitmap.
	 */
	public Element.DrawableResult getAvatarDrawable(String url, boolean rounded, boolean maximumSquared, String strDrawableID) {
		
		Element.DrawableResult res = new Element.DrawableResult();

		String toLogString = String.format("rounded=%s max=%s",String.valueOf(rounded),String.valueOf(maximumSquared));
		
		if (strDrawableID==null || strDrawableID.trim().length()==0){
			strDrawableID = "@drawable;vmg_empty";
		}
		
		Drawable strDrawable = ru.talvovan.saharprom.utils.ResImages.getDrawable(strDrawableID);

		int dwidth = 0;
		int dheight = 0;
		
		if(strDrawable!=null){
			Bitmap stretchDrawableBmp = ru.talvovan.saharprom.utils.ResImages.getBitmapFromDrawable(strDrawable, "getAvatarDrawable "+toLogString, false);
			if(stretchDrawableBmp!=null){
				dheight = stretchDrawableBmp.getHeight();
				dwidth = stretchDrawableBmp.getWidth();
			}
		}
		
		
		Bitmap bm = null;
		
		if (url != null && url.length() > 0) {
			bm = ImageLoader.getBitmap(null, url);
		}

		if (bm == null) {

				Drawable resDrawable = null;
				
				//не задан аватар - иконка - квадрат
				Bitmap stretchSquareBitmap = ru.talvovan.saharprom.utils.ResImages.stretchBitmapIfNeeded(ru.talvovan.saharprom.utils.ResImages.getBitmapFromDrawable(ru.talvovan.saharprom.utils.ResImages.getDrawable("@drawable;vmg_thumbnail"), "@drawable;vmg_thumbnail", false), dwidth, dheight);
				
				// The placeholder is rounded here even when rounded is false; the flag only
				// controls the second rounding below.
				resDrawable = ru.talvovan.saharprom.utils.ResImages.getRoundedDrawableFromBitmap(stretchSquareBitmap);
				
				resDrawable = ru.talvovan.saharprom.utils.ResImages.scaleDrawable(strDrawable, (BitmapDrawable) resDrawable, "getAvatarDrawable "+toLogString, "@drawable;vmg_thumbnail");
				
				if(rounded)
					resDrawable = (BitmapDrawable) ru.talvovan.saharprom.utils.ResImages.getRoundedDrawableFromDrawable(resDrawable, "getAvatarDrawable "+toLogString);
				
				res.drawable = resDrawable;		
				res.realImg = false;
		} else {
			Drawable resDrawable = null;
			
			{
				// With maximumSquared, the bitmap is first reduced to its largest square and then
				// stretched to the template size; otherwise, the downloaded bitmap is used as is.
				Bitmap stretchSquareBitmap = maximumSquared ? ru.talvovan.saharprom.utils.ResImages
						.stretchBitmapIfNeeded(ru.talvovan.saharprom.utils.ResImages.getMaximumSquaredBitmap(bm), dwidth, dheight) : bm;
						
				resDrawable = ru.talvovan.saharprom.utils.ResImages.scaleDrawable(strDrawable,
						new BitmapDrawable(ru.talvovan.saharprom.utils.ResImages.getResources(), stretchSquareBitmap),
						"getAvatarDrawable "+toLogString,
						url);
			}
			
			
			if(rounded){
					resDrawable = (BitmapDrawable) ru.talvovan.saharprom.utils.ResImages.getRoundedDrawableFromDrawable(resDrawable, "getAvatarDrawable "+toLogString);
			}
			res.drawable = resDrawable;
			res.realImg = true;
		}

		return res;
	}
	
	
}
