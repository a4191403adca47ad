/*
 * Holds one homepage-settings record whose content arrives as a JSON string through setContent.
 * setContent resets every field before it reads each key, so a reused element keeps nothing from
 * an earlier record. The other methods read those fields. Text codes for the start tab and the
 * home type are mapped to numeric indexes, and getStartTabByIndex maps an index back to text.
 * valueChanged renders a field in the same text form the JSON uses, so it can be compared with an
 * earlier value. getBgDrawable turns the background URL into a drawable and falls back to a
 * resource.
 */
package ru.talvovan.saharprom.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class AdminHomepageSettingsElement extends Element {

    public static final String KEY_IS_PUBLISHED = "is_published";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String KEY_IS_BLOCKED = "is_blocked";
    public static final String KEY_AVAILABLE_FOR_IOS = "is_available_for_ios";
    public static final String KEY_AVAILABLE_FOR_ANDROID = "is_available_for_android";
    public static final String KEY_AVAILABLE_FOR_WINDOWS = "is_available_for_windows";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TEXT_COLOR = "text_color";
    public static final String KEY_BACK_IMG = "back_img";
    public static final String KEY_USER_GUID = "user_guid";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_START = "start";
    public static final String KEY_HOME = "home";
    public static final String KEY_HOME_TYPE = "home_type";
    public static final String KEY_URLS = "urls";
    public static final String KEY_ONE_URL_CAPTION = "caption";
    public static final String KEY_ONE_URL_URL = "url";

	public static class HomepageUrl {
		public String caption;
		public String url;
	}


	private boolean isPublished;
	private boolean isDeleted;
	private boolean isBlocked;
	private boolean availableForAndroid;
	private boolean availableForIOS;
	private boolean availableForWindows;

	private String pageTopTitle;
	private String description;
	private String descriptionDefColor;//hex color, e.g. #556B2F
	private String bgImgUrl;
	private String startTab;
	private String homeValue;//Value if "outer_url" or "<app inner_app_id>" if "inner_app"
	private String homeTypeValue;//default,outer_url,inner_app
	private int adminId = -1;
	/**
	 * Created lazily by setContent on the first entry it keeps, so it stays null when no entry has
	 * a caption; a reset clears it in place, and the readers below check for null.
	 */
	public ArrayList<HomepageUrl> homepageUrls;
	private String urlsAsString;// raw "urls" value
	private int appId = -1;//if >0 inner app id


	public boolean isAvailableForAndroid()
	{
		return availableForAndroid;
	}

	public boolean isAvailableForIOS() {
		return availableForIOS;
	}

	public boolean isAvailableForWindows() {
		return availableForWindows;
	}

	public AdminHomepageSettingsElement(int id, Catalog cat) {
		super(id, cat);
	}

	public int getAppId()
	{
		return appId;
	}

	/**
	 * Depends on the Android flag alone; the published, deleted and blocked flags are not
	 * consulted.
	 */
	public boolean isAdminPageAvailable()
	{
        if(!availableForAndroid) {
            return false;
        }

		return true;
	}

	/**
	 * Maps home to 0, contacts to 1, messages to 2, channels to 3 and apps to 4; null or any other
	 * text gives 1, including the empty string setContent stores when the key is absent.
	 * getStartTabByIndex is the inverse, so 3 goes to channels and back to 3.
	 */
	public int getStartTabIndex()
	{
		int rval = 1;

		if(startTab!=null)
		{
			if(startTab.equals("home"))
			{
				rval = 0;
			}
			else
			if(startTab.equals("contacts"))
			{
				rval = 1;
			}
			else
			if(startTab.equals("messages"))
			{
				rval = 2;
			}
			else
			if(startTab.equals("channels"))
			{
				rval = 3;
			}
			else
			if(startTab.equals("apps"))
			{
				rval = 4;
			}
		}

		return rval;
	}

	//возвращает true, если текущее значение по ключу отличается от prevValue
	public boolean valueChanged(String valueKey, String prevValue)
	{
		// An empty key is never reported as a change. Otherwise the field for the key is rendered
		// as text, flags as 0 or 1 like the JSON and strings as stored; a key not listed leaves
		// currentValue null. With availableForIOS true, valueChanged(KEY_AVAILABLE_FOR_IOS, "1")
		// returns false and "0" returns true.
		if(StringEx.isStringEmpty(valueKey))
		{
			return false;
		}

		String currentValue = null;

		//AVAILABLE
		if(valueKey.equals(KEY_AVAILABLE_FOR_IOS))
		{
			if(!availableForIOS)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}
		else
		if(valueKey.equals(KEY_AVAILABLE_FOR_ANDROID))
		{
			if(!availableForAndroid)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}
		else
		if(valueKey.equals(KEY_AVAILABLE_FOR_WINDOWS))
		{
			if(!availableForWindows)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}
		else
		if(valueKey.equals(KEY_TITLE))//TITLE
		{
			currentValue = pageTopTitle;
		}
		else
		if(valueKey.equals(KEY_DESCRIPTION))//DESCRIPTION
		{
			currentValue = description;
		}
		else
		if(valueKey.equals(KEY_BACK_IMG))//BACK_IMG
		{
			currentValue = bgImgUrl;
		}
		else
		if(valueKey.equals(KEY_TEXT_COLOR))//TEXT_COLOR
		{
			currentValue = descriptionDefColor;
		}
		else
		if(valueKey.equals(KEY_START))//START
		{
			currentValue = startTab;
		}
		else
		if(valueKey.equals(KEY_HOME_TYPE))//HOME TYPE
		{
			currentValue = homeTypeValue;
		}
		else
		if(valueKey.equals(KEY_HOME))//HOME
		{
			currentValue = homeValue;
		}
		else
		if(valueKey.equals(KEY_URLS))//URLS
		{
			// The raw urls text defaults to [] when the key is absent, so comparing against []
			// reports no change for a record without urls.
			currentValue = urlsAsString;
		}
		else
		if(valueKey.equals(KEY_IS_PUBLISHED))//IS_PUBLISHED
		{
			if(!isPublished)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}
		else
		if(valueKey.equals(KEY_IS_DELETED))//IS_DELETED
		{
			if(!isDeleted)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}
		else
		if(valueKey.equals(KEY_IS_BLOCKED))//IS_BLOCKED
		{
			if(!isBlocked)
			{
				currentValue = "0";
			}
			else
			{
				currentValue = "1";
			}
		}

		boolean isEqual = StringEx.stringsEqual(currentValue, prevValue);

		if(!isEqual)
		{
			return true;
		}

		return false;
	}

	/**
	 * default gives 0, outer_url gives 1 and inner_app gives 2; null, empty or unknown text gives
	 * -1, which getHomeValueByType treats like default.
	 */
	public int getHomeType()
	{
		int rval = -1;

		if(homeTypeValue!=null)
		{
			if(homeTypeValue.equals("default"))
			{
				rval = 0;
			}
			else
			if(homeTypeValue.equals("outer_url"))//or Custom
			{
				rval = 1;
			}
			else
			if(homeTypeValue.equals("inner_app"))
			{
				rval = 2;
			}
		}

		return rval;
	}

	//разбирает строку вида "<app ID>" и возвращает элемент приложения
	private static Element getInnerAppFromId(String strValue)
	{
		// With <app 42> both affix checks pass and the middle 42 parses to 42. That id is resolved
		// through Container.ensureElementByID(42, 4), which makes the element if needed. Text
		// without the exact prefix and suffix yields null, and so does a middle that parses to
		// zero or less.
		if(StringEx.isStringEmpty(strValue))
		{
			return null;
		}

		Element app = null;

		String str2 = "<app ";
		String str3 = ">";

		if(strValue.startsWith(str2) && strValue.endsWith(str3))
		{
			String str4a = strValue.substring(str2.length(), strValue.length() - str3.length());

			int innerAppId = StringEx.strToInt(str4a, -1);

			if(innerAppId > 0)
			{
				app = Container.ensureElementByID(innerAppId, 4);
			}
		}

		return app;
	}

	/**
	 * The result type follows getHomeType: the raw homeValue string for outer_url, an Element or
	 * null for inner_app, and null otherwise, so callers must check the type before casting.
	 */
	public Object getHomeValueByType()
	{
		int t = getHomeType();

		switch(t)
		{
			case 1: return homeValue;//custom == externalUrl

			case 2: return getInnerAppFromId(homeValue);

			default:
				break;
		}

		return null;
	}


	/**
	 * Clears every field so that nothing survives from a previous setContent.
	 */
	private void dropAllValuesToDefault()
	{
		isPublished = false;
		isDeleted = false;
		isBlocked = false;
		availableForAndroid = false;
		availableForIOS = false;
		availableForWindows = false;

		pageTopTitle = null;
		description = null;
		descriptionDefColor = null;
		bgImgUrl = null;
		startTab = null;
		homeValue = null;
		homeTypeValue = null;
		urlsAsString = null;

		adminId = -1;
		appId = -1;
		if(homepageUrls!=null)
		{
			homepageUrls.clear();
		}

	}

	public String getPageTopTitle(String defaultTitle)
	{
		return StringEx.strDef(pageTopTitle, defaultTitle);
	}

	public String getDescription()
	{
		return StringEx.strDef(description, "");
	}

	/**
	 * Color.parseColor accepts forms such as #RRGGBB, so #FF0000 gives 0xFFFF0000. A null value
	 * returns default_rval unchanged, and so does the empty string stored when text_color is
	 * absent or any text that parseColor rejects.
	 */
	public int getDefaultColorForDescription(int default_rval)
	{
		int rval = default_rval;

		if(descriptionDefColor!=null)
		{
			try
			{
				try
				{
					rval = Color.parseColor(descriptionDefColor);

				}
				catch(Exception ignored){}

			}
			catch(Exception e){
				//rval defaultized
			}
		}


		return rval;
	}

	public Drawable getBgDrawable(Context c)
	{
		if(c==null)
		{
			RVSLog.logWarning("AHSE", "getBgDrawable ! no context");
			return null;
		}

		Drawable drwable = null;

		try
		{

			Bitmap bm = null;

			// A bitmap is requested only when a URL is set; without one, the app_bg resource is
			// used.
			if(bgImgUrl!=null)
			{
				bm = ImageLoader.getBitmap(null, bgImgUrl);
			}

			if(bm!=null)
			{
				drwable = new BitmapDrawable(c.getResources(), bm);
			}
			else
			{
				// newDrawable().mutate() yields a separate instance, so changing alpha, bounds or
				// filters on the result leaves other users of that resource unaffected.
				drwable = ResImages.safeGetDrawableFromResById(c, R.drawable.app_bg).getConstantState().newDrawable().mutate();
			}
		}
		catch(Exception e)
		{
			// Any failure while loading or wrapping, including a null from the resource lookup, is
			// logged with the URL, and null is returned.
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("AHSE", String.format("getBgDrawable url=\"%s\" e_msg=%s", StringEx.strDef(bgImgUrl, "(null)"), e.getMessage()), e);
		}

		return drwable;
	}

	public boolean isUrlBgImg(String url)
	{
		if(bgImgUrl==null)
		{
			return false;
		}

		if(url==null)
		{
			return false;
		}

		boolean eq = bgImgUrl.equals(url);

		return eq;
	}

	public String getBgImgUrl()
	{
		return bgImgUrl;
	}

	/**
	 * adminId comes from user_guid and defaults to -1; rejecting ids of zero or less keeps that
	 * default from ever matching.
	 */
	public boolean isUserAdminOfThisPage(int userId)
	{
		boolean rval = false;

		if(userId<=0)
		{
			return false;
		}

		rval = userId==adminId;

		return rval;
	}

	public int getUrlsCount()
	{
		if(homepageUrls==null)
		{
			return 0;
		}

		return homepageUrls.size();
	}

	public HomepageUrl getHomepageUrlByPosition(int pos)
	{
		if(homepageUrls==null || pos<0 || pos >= homepageUrls.size())
		{
			return null;
		}

		return homepageUrls.get(pos);
	}

	@Override
	public void setContent(String vName, String vWeight, int newState)
	{
		// The element's own weight is set empty; the JSON in vWeight lives on only in the parsed
		// fields below.
		super.setContent(vName, "", newState);

		RVS.logForDevelopment("ADMINHOMEPAGECONT", StringEx.strDef(vWeight, "(empty_content)"));

		// Resetting first means malformed JSON leaves every field at its default. If parsing fails
		// part way, fields read before the failure keep their new values and the rest stay at
		// defaults.
		dropAllValuesToDefault();

		try {
			JSONObject jsonObj = new JSONObject(vWeight);

			// A flag is true only when its text is exactly 1; an absent key defaults to 0, and
			// values such as true or yes give false.
			availableForAndroid = JsonEx.getString(jsonObj, KEY_AVAILABLE_FOR_ANDROID, "0").toLowerCase().equals("1");
			availableForIOS = JsonEx.getString(jsonObj, KEY_AVAILABLE_FOR_IOS, "0").toLowerCase().equals("1");
			availableForWindows = JsonEx.getString(jsonObj, KEY_AVAILABLE_FOR_WINDOWS, "0").toLowerCase().equals("1");

			isPublished = JsonEx.getString(jsonObj, KEY_IS_PUBLISHED, "0").toLowerCase().equals("1");
			isDeleted = JsonEx.getString(jsonObj, KEY_IS_DELETED, "0").toLowerCase().equals("1");
			isBlocked = JsonEx.getString(jsonObj, KEY_IS_BLOCKED, "0").toLowerCase().equals("1");

			pageTopTitle = JsonEx.getString(jsonObj, KEY_TITLE, "");
			description = JsonEx.getString(jsonObj, KEY_DESCRIPTION, "");
			descriptionDefColor = JsonEx.getString(jsonObj, KEY_TEXT_COLOR, "");
			bgImgUrl = JsonEx.getString(jsonObj, KEY_BACK_IMG, "");

			adminId = JsonEx.getInt(jsonObj, KEY_USER_GUID, -1);

			appId = JsonEx.getInt(jsonObj, KEY_APP_ID, -1);

			startTab = JsonEx.getString(jsonObj, KEY_START, "");

			homeValue = JsonEx.getString(jsonObj, KEY_HOME, "");
			homeTypeValue = JsonEx.getString(jsonObj, KEY_HOME_TYPE, "");

			// The urls value is read twice, as raw text for valueChanged and as an array to build
			// homepageUrls.
			urlsAsString = JsonEx.getString(jsonObj, KEY_URLS, "[]");

			JSONArray jArr = JsonEx.getJSONArrayDef(jsonObj, KEY_URLS, null);

			if(!(jArr ==null || jArr.length()<=0))
			{
				// Traverse urls array
				int n = jArr.length();
				for (int i = 0; i < n; ++i) {

					JSONObject urlObj = jArr.getJSONObject(i);

					if(urlObj==null)
					{
						continue;
					}

					String caption = JsonEx.getString(urlObj, KEY_ONE_URL_CAPTION, "");

					// Entries without a caption are dropped, so getUrlsCount can be below the
					// array length; kept entries stay in array order.
					if(StringEx.isStringEmpty(caption))
					{
						continue;
					}

					String url = JsonEx.getString(urlObj, KEY_ONE_URL_URL, "");

					HomepageUrl parsed = new HomepageUrl();
					parsed.caption = caption;
					parsed.url = url;

					if(homepageUrls==null)
					{
						homepageUrls = new ArrayList<>();
					}

					homepageUrls.add(parsed);

				}
			}

		}
		catch(Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("AHSE", String.format("%s setContent c=\"%s\" e_msg=%s", toString(), StringEx.strDef(vWeight, "(null)"), e.getMessage()), e);
		}
	}

	public static void main(String[] args)
	{
		String strValue = "<app 123234>";

		getInnerAppFromId(strValue);
	}

	/**
	 * Any index outside 0 to 4 falls back to contacts, matching the default of getStartTabIndex.
	 */
	public static String getStartTabByIndex(int checkedRdBtnIndex) {

		String rval = "";

		switch(checkedRdBtnIndex)
		{
			case 0:
				rval = "home";
				break;

			case 1:
				rval = "contacts";
				break;

			case 2:
				rval = "messages";
				break;

			case 3:
				rval = "channels";
				break;

			case 4:
				rval = "apps";
				break;
			default:
				rval = "contacts";
				break;
		}

		return rval;
	}
}
