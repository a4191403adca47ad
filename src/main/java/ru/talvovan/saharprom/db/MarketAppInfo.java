/*
 * Holds the app-flavour identity and start-page state as static members. Each is...App predicate
 * compares the private APP_ID with one constant, and those predicates steer getArea, the
 * start-page getters and initDB. initDB clears the shared defaultElements set, binds
 * applicationHomePageSettings, then runs at most one flavour-specific init. That init seeds
 * catalog elements through Container, either from inline content or, for the branded flavour, from
 * a raw JSON resource parsed by ElementFromJsonInfo, and sets defaultApplication. The start-page
 * getters re-run initDB when defaultApplication is still null for flavours listed by
 * needToCheckDefApp. The homepage-option methods read and write two keys of one option section
 * through GlobalOptionsController and combine them with adminHomePageAvailable and hasStartPage.
 */
package ru.talvovan.saharprom.db;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.catalog.AdminHomepageSettingsElement;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResourceHelper;

public class MarketAppInfo {
	/**
	 * Used as the tag for initDB errors, the JSON parse error and every development log in the
	 * homepage section; the start-page getters log under "MAI" instead.
	 */
	public static final String TAG = "MARKET_INFO";
	
	/**
	 * Flavour ids compared with APP_ID. Each positive id is also the id of the flavour's own app
	 * element in category 4, as created by its init method: initSaharpromDB creates element 50344
	 * and initDolgiDB creates 53887. isElementBaseApp depends on this match.
	 */
	public static final int DEF_APP_IS_TALVOVAN_ID = 0;
	public static final int DEF_APP_IS_BRANDED_ID = -1;
	/**
	 * Negative ids mark the non-market flavours. The inner and outer org and com ids make
	 * isAppWithRootElement true, which in turn makes isAppBranded false.
	 */
	public static final int DEF_APP_IS_RVSCENTER_ONE_ORG_ID = -1000;
	public static final int DEF_APP_IS_RVSCENTER_INNER_ORG_ID = -2000;
	public static final int DEF_APP_IS_RVSCENTER_OUTER_ORG_ID = -3000;
	public static final int DEF_APP_IS_RVSCENTER_INNER_COM_ID = -4000;
	public static final int DEF_APP_IS_RVSCENTER_OUTER_COM_ID = -5000;
	public static final int DEF_APP_IS_RULOM_ID = 50571;
	public static final int DEF_APP_IS_ZERNOTRADER_ID = 50341;
	public static final int DEF_APP_IS_PDO_ID = 50343;
	public static final int DEF_APP_IS_SAHARPROM_ID = 50344;
	public static final int DEF_APP_IS_ZOLRU_ID = 52345;
	public static final int DEF_APP_IS_METALTORG_ID = 53103;
	public static final int DEF_APP_IS_DOLGI_ID = 53887;
	public static final int DEF_APP_IS_GRUZY_ID = 54300;
	public static final int DEF_APP_IS_SKLADY_ID = 54415;
	public static final int DEF_APP_IS_TEHOBORUD_ID = 54411;
	public static final int DEF_APP_IS_COMPROM_ID = 54418;
	
	/**
	 * BRANDED_APP_MINITEL is compared with each JSON entry's minitel in initElementInDB.
	 * BRANDED_APP_ABOUT_INFO is appended, defaulted through strDef, to the area string in getArea
	 * and to the document type in getBrandedAppDocType.
	 */
	public static final String BRANDED_APP_MINITEL = "";
	public static final String BRANDED_APP_ABOUT_INFO = "";
	
	/**
	 * Set by ensureAdminHomePageElement on every initDB call and read by adminHomePageAvailable;
	 * it stays null until the first initDB, so the admin page counts as unavailable before then.
	 */
	public static AdminHomepageSettingsElement applicationHomePageSettings = null;
	
	/**
	 * Written only by the flavour init methods and by initElementInDB for a JSON entry marked both
	 * is_app and def_app. initDB does not clear it, so a value from an earlier run survives a
	 * later run that sets nothing.
	 */
	private static Element defaultApplication = null;
	/**
	 * Set to true only in initZolRuDB and never set back to false here. Once true, hasStartPage,
	 * startPageIsChannel and getStartPageCaption treat the default application as a channel rather
	 * than a URL start page.
	 */
	public static boolean defaultApplicationIsChannel = false;
	/**
	 * Cleared at the start of initDB and refilled by the init methods through addElementToDefault.
	 * Its membership tests rely on Element's equals and hashCode.
	 */
	public static HashSet<Element> defaultElements = new HashSet<Element>();
	
	/**
	 * Stay -1 until initElementInDB matches BRANDED_APP_MINITEL. getStartPageCaption looks up the
	 * branded caption element only when both are zero or greater.
	 */
	public static int brandedAppMinitelElementId = -1;
	public static int brandedAppMinitelElementCatId = -1;
	
	/**
	 * Every is...App predicate compares this with one constant, so its initializer selects the
	 * flavour. With the saharprom id, isSaharpromApp and needToCheckDefApp are true, getArea
	 * returns "saharprom", and initDB runs initSaharpromDB.
	 */
	private static int APP_ID = DEF_APP_IS_SAHARPROM_ID;
	
	/**
	 * Returns the field as it is, without the lazy initDB call that the start-page getters make,
	 * so it can be null before initDB runs.
	 */
	public static Element getDefaultApplication()
	{
		return defaultApplication;
	}
	
	/**
	 * Requires all three conditions: a loaded default element, Element.isElementApp accepting it,
	 * and a non-empty app_url tag in its content.
	 */
	public static boolean hasValidDefaultApplication()
	{
		if (defaultApplication == null)
			return false;
		if (!Element.isElementApp(defaultApplication))
			return false;
		// A missing tag yields the "" default, so an element without app_url fails the length
		// check below just as an empty tag does.
		final String appUrl = defaultApplication.getTagValueFromContent("app_url", "");
		if (appUrl.length() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * The order of these checks matters only if two predicates could both be true. Each one
	 * compares APP_ID with a different constant, so exactly one branch or the final "talvovan"
	 * applies. The RVS center one-org id has no predicate of its own, so it falls through to
	 * "talvovan".
	 */
	public static String getArea()
	{
		if (isRulomApp())
			return "rulom";

		if (isZernotraderApp())
			return "zernotrader";

		if (isSaharpromApp())
			return "saharprom";

		if (isPdoApp())
			return "pdo";

		if (isZolRuApp())
			return "zolru";
		
		if (isMetaltorgApp())
			return "metaltorg";
		
		if (isDolgiApp())
			return "dolgi";
		
		if (isGruzyApp() )
			return "gruzy";
		
		if (isSkladyApp())
			return "sklady";
		
		if (isTehoborudApp())
			return "tehoborud";
		
		if (isCompromApp())
			return "comprom";

		if (isBrandedApp()) {
			// The branded area is the fixed prefix followed by BRANDED_APP_ABOUT_INFO, with strDef
			// turning a null into "" so the concatenation never inserts the text "null".
			String appArea = "brandedapp" + (StringEx.strDef(BRANDED_APP_ABOUT_INFO, ""));
			return appArea;
		}
		
		if (isInnerOrgApp())
			return "rvscenteroneorg";
		
		if (isInnerComApp())
			return "innercom";
		
		if (isOuterOrgApp())
			return "outerorg";
		
		if (isOuterComApp())
			return "outercom";

		return "talvovan";
	}
	
	/**
	 * Builds the upper-case counterpart of the branded area string from getArea, using the same
	 * suffix and the same strDef null default.
	 */
	public static String getBrandedAppDocType()
	{
		String groupDocType = "BRANDEDAPP" + (StringEx.strDef(BRANDED_APP_ABOUT_INFO, ""));

		return  groupDocType;
	}
	
	/**
	 * True only for id 0. isElementBaseApp and isAppBranded both exclude this flavour first.
	 */
	public static boolean isTalvovanApp()
	{
		return (APP_ID == DEF_APP_IS_TALVOVAN_ID);
	}
	
	/**
	 * Decides whether a start page exists. Metaltorg is refused outright. The flavours listed by
	 * needToCheckDefApp get a lazy initDB if nothing is loaded yet. After that, a channel start
	 * page counts if an element is present, and otherwise a non-empty app URL is required.
	 */
	public static boolean hasStartPage()
	{
		// Checked before the lazy init, so for this flavour initDB is never triggered from here,
		// even though initDB does have a metaltorg branch.
		if (isMetaltorgApp()) {
			RVSLog.logWarning("MAI", "hsp=false by id");
			return false;
		}
		
		// The lazy reinit passes the application context and a call-site label used only in the
		// initDB log. It can leave defaultApplication null, for example when initDB throws, so the
		// code below still copes with null.
		if (needToCheckDefApp()) {
			if (getDefaultApplication() == null) {
				RVSLog.logInfo("MAI", "hsp:no def app => reinit");
				initDB(ApplicationCustom.getAppContext(), "MAI.hsp");
			}
		}
		
		// For a channel the start page is the default element itself, so its app_url is not
		// consulted. Under initZolRuDB the default element is group 6351, and this returns true
		// whenever that element is loaded.
		if (defaultApplicationIsChannel) {
			return (getDefaultApplication() != null);
		}
		
		// getStartPageUrl may run initDB again for the needToCheckDefApp flavours if the earlier
		// call left defaultApplication null. It returns "" rather than null, so length() is safe
		// here.
		String sp = getStartPageUrl();
		
		RVSLog.logInfo("MAI", "spu=" + sp);
		
		return (sp.length() > 0);
	}
	
	/**
	 * Performs the same lazy reinit as hasStartPage, then requires both the channel flag and a
	 * loaded element. The flag alone stays true after initZolRuDB even if the element is missing.
	 */
	public static boolean startPageIsChannel()
	{
		if (needToCheckDefApp()) {
			if (getDefaultApplication() == null) {
				RVSLog.logInfo("MAI", "spic:no def app => reinit");
				initDB(ApplicationCustom.getAppContext(), "MAI.spic");
			}
		}
		
		return (defaultApplicationIsChannel && (getDefaultApplication() != null));
	}
	
	/**
	 * Resolves the start-page caption. The branded flavour takes the view name of its minitel
	 * element. The needToCheckDefApp flavours use the default element's view name for a channel,
	 * otherwise app_start_page_caption and then app_name. Every other case, and any empty result,
	 * falls back to a fixed caption chosen by defaultApplicationIsChannel.
	 */
	public static String getStartPageCaption()
	{
		String caption = "";
		
		if (isBrandedApp()) {
			// Both ids must have been filled by initElementInDB. At their initial -1, no Container
			// lookup is made and the fixed fallback caption is used.
			if ((brandedAppMinitelElementId >= 0) && (brandedAppMinitelElementCatId >= 0)) {
				final Element el = Container.getElementByID(brandedAppMinitelElementId, brandedAppMinitelElementCatId);
				if (el != null)
					caption = el.getViewName();
			}
		}
		else if (needToCheckDefApp()) {
			// The same lazy reinit as in hasStartPage, so the caption can be requested before any
			// explicit initDB call.
			if (getDefaultApplication() == null) {
				RVSLog.logInfo("MAI", "gspc:no def app => reinit");
				initDB(ApplicationCustom.getAppContext(), "MAI.gspc");
			}
			
			final Element el = getDefaultApplication();
			if (el != null) {
				// A channel has no caption tags of its own in this scheme, so its display name
				// from getViewName is used directly.
				if (defaultApplicationIsChannel)
					caption = el.getViewName();
				else {
					// With the content set by initSaharpromDB, there is no app_start_page_caption
					// tag, so the "" default leads to the app_name tag on the next line.
					caption = el.getTagValueFromContent("app_start_page_caption", "");
					if (caption.length() == 0)
						caption = el.getTagValueFromContent("app_name", "");
				}
			}
		}
		// Reached both when no branch above applied, such as talvovan or metaltorg, and when every
		// lookup produced an empty string.
		if (caption.length() == 0) {
			if (defaultApplicationIsChannel)
				caption = "Канал";
			else
				caption = "Приложение";
		}
		return caption;
	}
	
	/**
	 * The flavours whose start page depends on the preloaded default application. Metaltorg,
	 * branded, talvovan and the inner and outer apps are not in this list, so the getters never
	 * re-run initDB for them.
	 */
	public static boolean needToCheckDefApp()
	{
		return (false
				|| isRulomApp()
				|| isPdoApp()
				|| isSaharpromApp()
				|| isZernotraderApp()
				|| isDolgiApp()
				|| isGruzyApp()
				|| isSkladyApp()
				|| isTehoborudApp()
				|| isCompromApp()
				|| isZolRuApp()
			);
	}
	
	/**
	 * Returns the default element's app_url for the needToCheckDefApp flavours, or "" for the
	 * branded flavour, for every other flavour, and when no default element could be loaded. The
	 * trailing strDef turns the null start value into "".
	 */
	public static String getStartPageUrl()
	{
		String url = null;
		
		// The branded flavour never has a URL start page; it is handled through the minitel
		// caption element instead.
		if (isBrandedApp()) {
			url = null;
			RVSLog.logInfo("MAI", "gspu:branded app");
		} else if (needToCheckDefApp()) {
			// Lazy reinit so that the URL can be read before an explicit initDB call. A failed
			// init falls to the warning branch below and the method returns "".
			if (getDefaultApplication() == null) {
				RVSLog.logInfo("MAI", "gspu:no def app => reinit");
				initDB(ApplicationCustom.getAppContext(), "MAI.gspu");
			}
			
			final Element el = getDefaultApplication();
			if (el != null) {
				url = el.getTagValueFromContent("app_url", "");
				RVSLog.logInfo("MAI", "gspu:da url=" + url);
			} else {
				RVSLog.logWarning("MAI", "gspu: no def app!");
			}
		}
		return (StringEx.strDef(url, ""));
	}
	
	/**
	 * Reads app_ownurls from whatever element is currently the default, with no lazy reinit, and
	 * returns "" when nothing is loaded. Under initZolRuDB the default is group 6351, whose inline
	 * content has no app_ownurls tag.
	 */
	public static String getStartPageOwnUrls()
	{
		final Element el = getDefaultApplication();
		return (StringEx.strDef((el != null)?(el.getTagValueFromContent("app_ownurls", "")):(""),
				""));
	}
	
	/**
	 * Each predicate below compares APP_ID with exactly one constant, so at most one of them is
	 * true for a given APP_ID.
	 */
	public static boolean isRulomApp()
	{
		return (APP_ID == DEF_APP_IS_RULOM_ID);
	}
	
	public static boolean isZernotraderApp()
	{
		return (APP_ID == DEF_APP_IS_ZERNOTRADER_ID);
	}
	
	public static boolean isSaharpromApp()
	{
		return (APP_ID == DEF_APP_IS_SAHARPROM_ID);
	}
	
	public static boolean isPdoApp()
	{
		return (APP_ID == DEF_APP_IS_PDO_ID);
	}
	
	public static boolean isZolRuApp() 
	{
		return (APP_ID == DEF_APP_IS_ZOLRU_ID);
	}
	
	public static boolean isMetaltorgApp()
	{
		return (APP_ID == DEF_APP_IS_METALTORG_ID);
	}
	
	public static boolean isDolgiApp()
	{
		return (APP_ID == DEF_APP_IS_DOLGI_ID);
	}
	
	public static boolean isGruzyApp()
	{
		return (APP_ID == DEF_APP_IS_GRUZY_ID);
	}
	
	public static boolean isSkladyApp()
	{
		return (APP_ID == DEF_APP_IS_SKLADY_ID);
	}
	
	public static boolean isTehoborudApp()
	{
		return (APP_ID == DEF_APP_IS_TEHOBORUD_ID);
	}
	
	public static boolean isCompromApp()
	{
		return (APP_ID == DEF_APP_IS_COMPROM_ID);
	}
	
	public static boolean isBrandedApp()
	{
		return (APP_ID == DEF_APP_IS_BRANDED_ID);
	}
	
	/**
	 * A constant false, so the one-org id never counts as inner here. It also drops out of
	 * isSomeInnerApp and isAppBranded.
	 */
	public static boolean isRVSCenterOneOrg()
	{
		return false;
	}
	
	public static boolean isInnerOrgApp()
	{
		return (APP_ID == DEF_APP_IS_RVSCENTER_INNER_ORG_ID);
	}
	
	public static boolean isOuterOrgApp()
	{
		return (APP_ID == DEF_APP_IS_RVSCENTER_OUTER_ORG_ID);
	}
	
	public static boolean isInnerComApp()
	{
		return (APP_ID == DEF_APP_IS_RVSCENTER_INNER_COM_ID);
	}
	
	/**
	 * Because isRVSCenterOneOrg is false, this reduces to the inner org or inner com ids, -2000
	 * and -4000.
	 */
	public static boolean isSomeInnerApp()
	{
		return (isRVSCenterOneOrg() || isInnerOrgApp() || isInnerComApp());
	}
	
	/**
	 * True for the outer org and outer com ids, -3000 and -5000.
	 */
	public static boolean isSomeOuterApp()
	{
		return (isOuterOrgApp() || isOuterComApp());
	}
	
	public static boolean isOuterComApp()
	{
		return (APP_ID == DEF_APP_IS_RVSCENTER_OUTER_COM_ID);
	}
	
	/**
	 * Exactly the four inner and outer ids. The talvovan id 0 and the market ids are excluded.
	 */
	public static boolean isAppWithRootElement()
	{
		return (isInnerOrgApp() || isInnerComApp() || isOuterOrgApp() || isOuterComApp());
	}
	
	/**
	 * True only outside the talvovan app, and only for the element in category 4 whose id equals
	 * APP_ID, which is the flavour's own app element.
	 */
	public static boolean isElementBaseApp(Element element)
	{
		if (isTalvovanApp())
			return false;
		if (element == null)
			return false;
		
		// Both the id and the category must match. An element with id 50344 in any category other
		// than 4 returns false.
		if (element.getId() == APP_ID && element.getCatId() == 4)
			return true;
		
		return false;
	}
	
	/**
	 * True for every flavour except talvovan and the four apps that have a root element. This
	 * includes the branded id -1 and all the market flavours.
	 */
	public static boolean isAppBranded()
	{
		return (!isTalvovanApp() && !isRVSCenterOneOrg() && !isAppWithRootElement());
	}
	
	/**
	 * Null elements and a null set are ignored silently. Duplicate adds leave the set unchanged,
	 * as HashSet does for equal elements.
	 */
	public static void addElementToDefault(Element element)
	{
		if (defaultElements == null) return;
		if (element == null) return;
		
		defaultElements.add(element);
	}
	
	/**
	 * Returns false instead of throwing for a null element or a null set.
	 */
	public static boolean isElementInDefaults(Element element)
	{
		if (defaultElements == null) return false;
		if (element == null) return false;
		
		return defaultElements.contains(element);
	}
	
	/**
	 * Rebuilds the built-in default elements for the current APP_ID. callPlace is used only for
	 * logging. The default set is cleared first, but defaultApplication and
	 * defaultApplicationIsChannel are not reset here. Any exception is logged and 0 is returned.
	 * The return value is 0 when no branch matches: the talvovan app, the metaltorg-less flavours,
	 * and the inner and outer apps have no init here.
	 */
	public static int initDB(Context context, String callPlace)
	{
		// A null callPlace is logged as "(null)", so every call site can pass any label.
		RVSLog.logInfo("MAI", String.format ("initDB < %s", StringEx.strDef(callPlace, "(null)")));
		int ret = 0;
		
		try {
			// Clearing first means the set reflects only this run. A flavour with no branch below,
			// such as talvovan, ends with an empty default set.
			defaultElements.clear();
			// Runs before the flavour branch. If the cast inside it throws, the catch below logs
			// the error, returns 0 and skips the flavour init entirely, so defaultApplication
			// stays as it was.
			ensureAdminHomePageElement();
			
			// At most one init runs because the predicates test distinct ids. Each market init
			// returns 1; the branded init returns -1 or 1.
			if (isRulomApp()) {
				ret = initRuLomDB();
			} else if (isZernotraderApp()) {
				ret = initZernotraderDB();
			} else if (isSaharpromApp()) {
				ret = initSaharpromDB();
			} else if (isPdoApp()) {
				ret = initPdoDB();
			} else if (isZolRuApp()) {
				ret = initZolRuDB();
			} else if (isMetaltorgApp()) {
				ret = initMetaltorgDB();
			} else if (isDolgiApp()) {
				ret = initDolgiDB();
			} else if (isGruzyApp()) {
				ret = initGruzyDB();
			} else if (isSkladyApp()) {
				ret = initSkladyDB();
			} else if (isTehoborudApp()) {
				ret = initTehoborudDB();
			} else if (isCompromApp()) {
				ret = initCompromDB();
			} else if (isBrandedApp()) {
				ret = initBrandedAppDB(context);
			}
		} catch (Exception e) {
			// Catches failures from both the flavour init and ensureAdminHomePageElement. ret
			// keeps its earlier value: 0 unless an init had already returned before the throw.
			RVSLog.logError(TAG, "initDB()", e);
		}
		
		return ret;
	}
	
	/**
	 * Fetches or creates the element through Container.ensureElementByID, which is used without a
	 * null check. Content and name are written only while its state is 12; any other state keeps
	 * what the element already holds. The element is returned either way, so callers always get
	 * the ensured element.
	 */
	private static Element initStartElement(int id, int catId, String name, String content)
	{
		Element el = Container.ensureElementByID(id, catId);
		// The 12 passed to setContent matches the guarded state, so the built-in content is
		// applied only when the element is in that state.
		if (el.getState() == 12)
			el.setContent(name, content, 12);
		return el;
	}

	/**
	 * Each init method below builds the flavour's app element and its parent group from inline
	 * content, puts both into the default set, and returns 1. The parent group references the app
	 * through talvovan_apps, and the app references the group through talvovan_parent_group.
	 */
	private static int initRuLomDB()
	{
		defaultApplication =
		initStartElement(
		50571, 4, "РуЛом",
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000050571</talvovan_id><talvovan_system_id>288000050571</talvovan_system_id><talvovan_unique_name>rulom-ts</talvovan_unique_name><rem>Торговая площадка на рынке металлолома.</rem><section_name>РуЛом</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone>+7 (000) 000-0001</phone><email></email><fax>+7 (000) 000-0002</fax><website>http://www.site01.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://www.site01.example</site><group_name_short>РуЛом</group_name_short><talvovan_parent_group>4:50525</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a1.apps.example/</app_url><app_name>РуЛом</app_name><app_description>Торговая площадка на рынке металлолома.</app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps><avatar48>https://media.example/public/group/89/11/05/5077d_51b1.png?c=429a</avatar48><avatar80>https://media.example/public/group/8a/11/05/5077e_fcbf.png?c=7f2f</avatar80><avatar140>https://media.example/public/group/88/11/05/5077c_97d4.png?c=5c1d</avatar140><avatar200>https://media.example/public/group/87/11/05/5077b_add7.png?c=b629</avatar200><avatar_original>https://media.example/public/group/86/11/05/5077a_6886.png?c=fea4</avatar_original></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		50525, 4, "RuLom: торговая система на рынке лома",
		"<edit Version=\"1.0\"><talvovan_id>50525</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:50571</talvovan_apps><talvovan_unique_name>RuLom</talvovan_unique_name><talvovan_system_id>288000050525</talvovan_system_id><group_name_full>RuLom: торговая система на рынке лома</group_name_full><first_msg_date>1551104596</first_msg_date><group_name_full>RuLom: торговая система на рынке лома</group_name_full><group_name_short>RuLom: торговая система на рынке лома</group_name_short><actual_address></actual_address><address></address><phone></phone><email></email><fax></fax><site>www.site01.example</site><rem></rem><information></information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin></admin></edit>"
		));
			
		return 1;
	}
	
	/**
	 * The app element 50341 names group 25707 as its parent, and that group lists 4:50341 in
	 * talvovan_apps.
	 */
	private static int initZernotraderDB()
	{
		defaultApplication = 
		initStartElement(
		50341, 4, "Приложение Зернотрейдер.ру",
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000050341</talvovan_id><talvovan_system_id>288000050341</talvovan_system_id><talvovan_unique_name>zernotrade</talvovan_unique_name><rem>Приложение для андроид торговой площадки Зернотрейдер.ру</rem><section_name>Приложение Зернотрейдер.ру</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email>info@site05.example</email><fax></fax><website>http://site02.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://site02.example</site><group_name_short>Приложение Зернотрейдер.ру</group_name_short><talvovan_parent_group>4:25707</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a2.apps.example/</app_url><app_name>Приложение Зернотрейдер.ру</app_name><app_description>Приложение для андроид торговой площадки Зернотрейдер.ру</app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(
		initStartElement(
		25707, 4, "Зернотрейдер.ру", 
		"<edit Version=\"1.0\"><talvovan_id>25707</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:50341</talvovan_apps><avatar48>https://media.example/public/group/fe/15/02/211eb_33b4.jpg?c=a3f4</avatar48><avatar80>https://media.example/public/group/00/16/02/211ec_1e97.jpg?c=5868</avatar80><avatar140>https://media.example/public/group/fd/15/02/211ea_d4e0.jpg?c=8e4b</avatar140><avatar200>https://media.example/public/group/fc/15/02/211e9_3565.jpg?c=3dab</avatar200><avatar_original>https://media.example/public/group/fb/15/02/211e8_becb.jpg?c=2a7e</avatar_original><talvovan_unique_name>Zernotrader</talvovan_unique_name><talvovan_system_id>288000025707</talvovan_system_id><group_name_full>Зернотрейдер.ру</group_name_full><first_msg_date>1376492972</first_msg_date><group_name_full>Зернотрейдер.ру</group_name_full><group_name_short>Зернотрейдер.ру</group_name_short><actual_address></actual_address><address>Россия, г. Москва</address><phone>+7 (000) 000-0003</phone><email>info@site05.example</email><fax>+7 (000) 000-0002</fax><site>http://www.site02.example</site><rem></rem><information>Торговая система для участников аграрного рынка. Спрос и предложение, поставщики и потребители сельскохозяйственной продукции.</information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin>51091;198614;51168;5121;193474;5087;5015;188590;5102</admin></edit>"
		));
		
		return 1;
	}
	
	/**
	 * The default app element 50343 carries group-info content with is_app and app_url. The second
	 * element, 40891, is a section that lists 4:50343 in talvovan_apps and 4:54356 in
	 * talvovan_subgroups.
	 */
	private static int initPdoDB()
	{
		defaultApplication = 
		initStartElement(
		50343, 4, "Приложение Pdo.ru",
		"<edit Version=\"1.0\"><talvovan_id>50343</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><talvovan_unique_name></talvovan_unique_name><talvovan_system_id>288000050343</talvovan_system_id><group_name_full>Приложение Pdo.ru</group_name_full><first_msg_date>1549387897</first_msg_date><group_name_full>Приложение Pdo.ru</group_name_full><group_name_short>Приложение Pdo.ru</group_name_short><actual_address></actual_address><address></address><phone></phone><email></email><fax></fax><site></site><is_app>True</is_app><app_url>https://site03.example/</app_url><app_name>Приложение Pdo.ru</app_name><app_name>Приложение Pdo.ru</app_name><app_description></app_description><app_ownurls></app_ownurls><rem></rem><information></information><owner>5002</owner><re_owner></re_owner><replace_owner></replace_owner><admin></admin></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		40891, 4, "Промышленная доска объявлений",
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000040891</talvovan_id><talvovan_system_id>288000040891</talvovan_system_id><talvovan_unique_name>pdo</talvovan_unique_name><rem></rem><section_name>Промышленная доска объявлений</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information>Товары и услуги: актуальные коммерческие предложения от реального сектора.&#13;\nПродавайте и покупайте легко и быстро благодаря современным технологиям!&#13;\nНайдите новых клиентов и деловых партнеров, новые рынки сбыта и новые возможности!</section_information><information>Товары и услуги: актуальные коммерческие предложения от реального сектора.&#13;\nПродавайте и покупайте легко и быстро благодаря современным технологиям!&#13;\nНайдите новых клиентов и деловых партнеров, новые рынки сбыта и новые возможности!</information><phone></phone><email></email><fax></fax><website>www.site03.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>www.site03.example</site><group_name_short>Промышленная доска объявлений</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups>4:54356</talvovan_subgroups><talvovan_apps>4:50343</talvovan_apps><mobile_apps></mobile_apps><avatar48>https://media.example/public/group/a9/99/02/29512_86c7.png?c=e7c1</avatar48><avatar80>https://media.example/public/group/aa/99/02/29513_6e5f.png?c=9a22</avatar80><avatar140>https://media.example/public/group/a8/99/02/29511_e7fb.png?c=a8db</avatar140><avatar200>https://media.example/public/group/a7/99/02/29510_1acd.png?c=cfc8</avatar200><avatar_original>https://media.example/public/group/a6/99/02/2950f_e506.png?c=755f</avatar_original></edit>"
		));
		
		return 1;
	}

	/**
	 * This is the branch initDB takes with APP_ID at its initializer value. The app element 50344
	 * names group 5804 as its parent, and that group lists 4:50344 in talvovan_apps.
	 */
	private static int initSaharpromDB()
	{
		defaultApplication = 
		initStartElement(
		50344, 4, "Торговая система Сахарпром",
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000050344</talvovan_id><talvovan_system_id>288000050344</talvovan_system_id><talvovan_unique_name>saharprom</talvovan_unique_name><rem>Мобильное приложение торговой системы на оптовом рынке сахара.</rem><section_name>Торговая система Сахарпром</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website></website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site></site><group_name_short>Торговая система Сахарпром</group_name_short><talvovan_parent_group>4:5804</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a3.apps.example/</app_url><app_name>Торговая система Сахарпром</app_name><app_description>Мобильное приложение торговой системы на оптовом рынке сахара.</app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		5804, 4, "SugarPortal.ru: рынок сахара",
		"<edit Version=\"1.0\"><talvovan_id>5804</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:50344</talvovan_apps><avatar48>https://media.example/public/group/cd/ce/cdff_c3c8.jpg?c=e90b</avatar48><avatar80>https://media.example/public/group/c4/ce/cdf6_80ed.jpg?c=20e6</avatar80><avatar140>https://media.example/public/group/ca/ce/cdfc_0569.jpg?c=511c</avatar140><avatar200>https://media.example/public/group/c7/ce/cdf9_9ee9.jpg?c=a558</avatar200><avatar_original>https://media.example/public/group/c4/ce/cdf6_80ed.jpg?c=20e6</avatar_original><talvovan_unique_name>sugarportal</talvovan_unique_name><talvovan_system_id>288000005804</talvovan_system_id><group_name_full>SugarPortal.ru: рынок сахара</group_name_full><first_msg_date>1352466828</first_msg_date><group_name_full>SugarPortal.ru: рынок сахара</group_name_full><group_name_short>SugarPortal.ru: рынок сахара</group_name_short><actual_address></actual_address><address>Россия, г. Москва</address><phone>+7 (000) 000-0004</phone><email>sales@site13.example</email><fax>+7 (000) 000-0002</fax><site>http://www.site04.example</site><rem></rem><information>Информационный портал сахарной отрасли. Новости, цены, коммерческие предложения рынка сахара.</information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin>51111;51121;51094</admin></edit>"
		));
		
		return 1;
	}
	
	/**
	 * The only init that makes the start page a channel. Here the default element is the group,
	 * not the app element.
	 */
	private static int initZolRuDB()
	{
		// Set before the elements are built, so the flag is already true even if initStartElement
		// throws below.
		defaultApplicationIsChannel = true;

		// The app element 52345 holds app_url and app_ownurls and names 4:6351 as its parent
		// group. It is only added to the defaults and is not stored as defaultApplication.
		Element e1 = 
		initStartElement(
		52345, 4, "Доска Зерно Он-Лайн",
		"<edit Version=\"1.0\"><talvovan_id>52345</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><avatar48>https://media.example/public/group/ed/7a/05/57078_ce1f.png?c=f265</avatar48><avatar80>https://media.example/public/group/ee/7a/05/57079_fe21.png?c=8968</avatar80><avatar140>https://media.example/public/group/ec/7a/05/57077_ed7e.png?c=467f</avatar140><avatar200>https://media.example/public/group/eb/7a/05/57076_e3e4.png?c=8f7e</avatar200><avatar_original>https://media.example/public/group/ea/7a/05/57075_9189.png?c=060c</avatar_original><talvovan_unique_name>doska-zol-ru</talvovan_unique_name><talvovan_system_id>288000052345</talvovan_system_id><group_name_full>Доска Зерно Он-Лайн</group_name_full><first_msg_date>1568220066</first_msg_date><group_name_full>Доска Зерно Он-Лайн</group_name_full><group_name_short>Доска Зерно Он-Лайн</group_name_short><actual_address></actual_address><address></address><phone>+7 (000) 000-0003</phone><email>info@site05.example</email><fax></fax><site>http://board.site05.example</site><group_in_org_type>Приложение</group_in_org_type><talvovan_parent_group>4:6351</talvovan_parent_group><is_app>True</is_app><app_url>https://board.site05.example/?module=index</app_url><app_name>Доска Зерно Он-Лайн</app_name><app_name>Доска Зерно Он-Лайн</app_name><app_description>Ведущая торговая площадка на аграрном рынке России. Цены, покупка и продажа сельскохозяйственной продукции.</app_description><app_ownurls>site05.example,site06.example,money.yandex.ru</app_ownurls><rem>Ведущая торговая площадка на аграрном рынке России. Цены, покупка и продажа сельскохозяйственной продукции.</rem><information></information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin></admin></edit>"
		);
		
		// The group element 6351 becomes defaultApplication. It lists 4:52345 in talvovan_apps,
		// 4:26892 in talvovan_subgroups and 4:53608 in mobile_apps.
		defaultApplication =
		initStartElement(
		6351, 4, "Зерно Он-Лайн",
		"<edit Version=\"1.0\"><talvovan_id>6351</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups>4:26892</talvovan_subgroups><talvovan_apps>4:52345</talvovan_apps><mobile_apps>4:53608</mobile_apps><avatar48>https://media.example/public/group/44/98/05/58db1_d56a.png?c=c06c</avatar48><avatar80>https://media.example/public/group/45/98/05/58db2_3c1b.png?c=0226</avatar80><avatar140>https://media.example/public/group/43/98/05/58db0_7d10.png?c=261a</avatar140><avatar200>https://media.example/public/group/42/98/05/58daf_d9f8.png?c=0a9a</avatar200><avatar_original>https://media.example/public/group/39/98/05/58da6_43d2.png?c=cf5a</avatar_original><talvovan_unique_name>zernoonline</talvovan_unique_name><talvovan_system_id>288000006351</talvovan_system_id><group_name_full>Зерно Он-Лайн</group_name_full><first_msg_date>1366287909</first_msg_date><group_name_full>Зерно Он-Лайн</group_name_full><group_name_short>Зерно Он-Лайн</group_name_short><actual_address></actual_address><address>Россия, г. Москва</address><phone>+7 (000) 000-0003</phone><email>info@site05.example</email><fax>+7 (000) 000-0002</fax><site>http://www.site05.example</site><group_in_org_type>Группа</group_in_org_type><rem>Информационное агентство аграрного рынка</rem><information>Информационно-аналитическое агентство. Новости, цены, аналитика сельскохозяйственного рынка.</information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin>188590;193474;111961;5121;51091;5015</admin></edit>"
		);
		
		// e1 is added before the group. Order does not matter for the HashSet, but both must be
		// present for isElementInDefaults to report them.
		addElementToDefault(e1);
		addElementToDefault(defaultApplication);
		
		return 1;
	}
	
	/**
	 * Besides its own app 53103 and group 6352, this flavour also seeds the rulom app 50571 and
	 * its group 50525, using the same content as initRuLomDB, so all four count as defaults.
	 */
	private static int initMetaltorgDB()
	{
		defaultApplication = 
		initStartElement(
		53103, 4, "Доска MetalTorg.ru",
		"<edit Version=\"1.0\"><talvovan_id>53103</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><avatar48>https://media.example/public/group/91/c3/05/5b8d3_d609.png?c=e201</avatar48><avatar80>https://media.example/public/group/92/c3/05/5b8d4_882c.png?c=71f6</avatar80><avatar140>https://media.example/public/group/90/c3/05/5b8d2_2837.png?c=6ad0</avatar140><avatar200>https://media.example/public/group/8f/c3/05/5b8d1_8dd1.png?c=d995</avatar200><avatar_original>https://media.example/public/group/8e/c3/05/5b8d0_8dd1.png?c=d995</avatar_original><talvovan_unique_name>doska-metaltorg</talvovan_unique_name><talvovan_system_id>288000053103</talvovan_system_id><group_name_full>Доска MetalTorg.ru</group_name_full><first_msg_date>1576514587</first_msg_date><group_name_full>Доска MetalTorg.ru</group_name_full><group_name_short>Доска MetalTorg.ru</group_name_short><actual_address></actual_address><address></address><phone></phone><email></email><fax></fax><site>https://board.site07.example/</site><group_in_org_type>Приложение</group_in_org_type><talvovan_parent_group>4:6352</talvovan_parent_group><is_app>True</is_app><app_url>https://board.site07.example/</app_url><app_name>Доска MetalTorg.ru</app_name><app_name>Доска MetalTorg.ru</app_name><app_description>Доска объявлений рынка черных и цветных металлов. Цены, спрос и предложение на металлопрокат, трубу, арматуру, металлолом.</app_description><app_ownurls></app_ownurls><rem>Доска объявлений рынка черных и цветных металлов. Цены, спрос и предложение на металлопрокат, трубу, арматуру, металлолом.</rem><information></information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin></admin></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		6352, 4, "MetalTorg.Ru",
		"<edit Version=\"1.0\"><talvovan_id>6352</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups>4:26891,4:43286</talvovan_subgroups><talvovan_apps>4:53103</talvovan_apps><avatar48>https://media.example/public/group/e5/c5/c520_0b29.jpg?c=7338</avatar48><avatar80>https://media.example/public/group/dc/c5/c517_742d.jpg?c=7527</avatar80><avatar140>https://media.example/public/group/e2/c5/c51d_4c17.jpg?c=df3c</avatar140><avatar200>https://media.example/public/group/df/c5/c51a_14b8.jpg?c=d83f</avatar200><avatar_original>https://media.example/public/group/dc/c5/c517_742d.jpg?c=7527</avatar_original><talvovan_unique_name>metaltorg</talvovan_unique_name><talvovan_system_id>288000006352</talvovan_system_id><group_name_full>MetalTorg.Ru</group_name_full><first_msg_date>1366294618</first_msg_date><group_name_full>MetalTorg.Ru</group_name_full><group_name_short>MetalTorg.Ru</group_name_short><actual_address></actual_address><address>Россия, г. Москва</address><phone>+7 (000) 000-0005</phone><email>ad1@site07.example</email><fax>+7 (000) 000-0002</fax><site>http://www.site07.example</site><group_in_org_type>Группа</group_in_org_type><rem></rem><information>Информационно-аналитический ресурс по рынку черных и цветных металлов. Цены, новости, аналитика.</information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin>188616;51091;193474;194870;5121;51124;51126;5001;5018;5002;85010</admin></edit>"
		));
		
		// The same element id, name and content as the default app in initRuLomDB. Here it is
		// added only as a default element and does not replace defaultApplication.
		addElementToDefault(initStartElement(
		50571, 4, "РуЛом",
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000050571</talvovan_id><talvovan_system_id>288000050571</talvovan_system_id><talvovan_unique_name>rulom-ts</talvovan_unique_name><rem>Торговая площадка на рынке металлолома.</rem><section_name>РуЛом</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone>+7 (000) 000-0001</phone><email></email><fax>+7 (000) 000-0002</fax><website>http://www.site01.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://www.site01.example</site><group_name_short>РуЛом</group_name_short><talvovan_parent_group>4:50525</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a1.apps.example/</app_url><app_name>РуЛом</app_name><app_description>Торговая площадка на рынке металлолома.</app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps><avatar48>https://media.example/public/group/89/11/05/5077d_51b1.png?c=429a</avatar48><avatar80>https://media.example/public/group/8a/11/05/5077e_fcbf.png?c=7f2f</avatar80><avatar140>https://media.example/public/group/88/11/05/5077c_97d4.png?c=5c1d</avatar140><avatar200>https://media.example/public/group/87/11/05/5077b_add7.png?c=b629</avatar200><avatar_original>https://media.example/public/group/86/11/05/5077a_6886.png?c=fea4</avatar_original></edit>"
		));
		
		addElementToDefault(initStartElement(
		50525, 4, "RuLom: торговая система на рынке лома",
		"<edit Version=\"1.0\"><talvovan_id>50525</talvovan_id><RVS_DE_DOCUMENT_TYPE>TALVOVAN_GROUP_INFO</RVS_DE_DOCUMENT_TYPE><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:50571</talvovan_apps><talvovan_unique_name>RuLom</talvovan_unique_name><talvovan_system_id>288000050525</talvovan_system_id><group_name_full>RuLom: торговая система на рынке лома</group_name_full><first_msg_date>1551104596</first_msg_date><group_name_full>RuLom: торговая система на рынке лома</group_name_full><group_name_short>RuLom: торговая система на рынке лома</group_name_short><actual_address></actual_address><address></address><phone></phone><email></email><fax></fax><site>www.site01.example</site><rem></rem><information></information><owner>40009</owner><re_owner></re_owner><replace_owner></replace_owner><admin></admin></edit>"
		));
			
		return 1;
	}
	
	/**
	 * The app element 53887 names 4:25705 as its parent group. That group lists 4:53887 in
	 * talvovan_apps and 4:54123,4:54124 in talvovan_subgroups.
	 */
	private static int initDolgiDB()
	{
		defaultApplication = 
		initStartElement(
		53887, 4, "РВС-Долги", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000053887</talvovan_id><talvovan_system_id>288000053887</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>РВС-Долги</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone>+7 (000) 000-0006</phone><email>pr@site08.example</email><fax></fax><website>http://site08.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://site08.example</site><group_name_short>РВС-Долги</group_name_short><talvovan_parent_group>4:25705</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a4.apps.example/</app_url><app_name>РВС-Долги</app_name><app_description></app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps><avatar48>https://media.example/public/group/bf/fd/05/5f2c7_26ea.png?c=586e</avatar48><avatar80>https://media.example/public/group/c0/fd/05/5f2c8_f1dd.png?c=c7de</avatar80><avatar140>https://media.example/public/group/be/fd/05/5f2c6_fc08.png?c=6894</avatar140><avatar200>https://media.example/public/group/bd/fd/05/5f2c5_95ff.png?c=fdf8</avatar200><avatar_original>https://media.example/public/group/bc/fd/05/5f2c4_f773.png?c=6c95</avatar_original></edit>"
		);
			
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		25705, 4, "Долги Онлайн", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000025705</talvovan_id><talvovan_system_id>288000025705</talvovan_system_id><talvovan_unique_name>dolgionline</talvovan_unique_name><rem></rem><section_name>Долги Онлайн</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information>Новости, информация, предложения рынка долгов и активов.</section_information><information>Новости, информация, предложения рынка долгов и активов.</information><phone>+7 (000) 000-0001</phone><email>pr@site08.example</email><fax>+7 (000) 000-0002</fax><website>http://www.site08.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://www.site08.example</site><group_name_short>Долги Онлайн</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups>4:54123,4:54124</talvovan_subgroups><talvovan_apps>4:53887</talvovan_apps><mobile_apps></mobile_apps><avatar48>https://media.example/public/group/c7/fd/05/5f2cf_26ea.png?c=586e</avatar48><avatar80>https://media.example/public/group/c8/fd/05/5f2d0_f1dd.png?c=c7de</avatar80><avatar140>https://media.example/public/group/c6/fd/05/5f2ce_fc08.png?c=6894</avatar140><avatar200>https://media.example/public/group/c5/fd/05/5f2cd_95ff.png?c=fdf8</avatar200><avatar_original>https://media.example/public/group/c4/fd/05/5f2cc_f773.png?c=6c95</avatar_original></edit>"
		));
			
		return 1;
	}
	
	/**
	 * The app element 54300 and its parent group 54297 share the same section name. The group also
	 * lists 4:54298 in mobile_apps.
	 */
	private static int initGruzyDB()
	{
		defaultApplication = 
		initStartElement(
		54300, 4, "Грузы Онлайн", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054300</talvovan_id><talvovan_system_id>288000054300</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Грузы Онлайн</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website></website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site></site><group_name_short>Грузы Онлайн</group_name_short><talvovan_parent_group>4:54297</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a5.apps.example</app_url><app_name>Грузы Онлайн</app_name><app_description></app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		54297, 4, "Грузы Онлайн", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054297</talvovan_id><talvovan_system_id>288000054297</talvovan_system_id><talvovan_unique_name>gruzy-online</talvovan_unique_name><rem>Площадка для свободного обмена информацией о грузоперевозках.</rem><section_name>Грузы Онлайн</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone>+7 (000) 000-0003</phone><email>info@site05.example</email><fax></fax><website>http://site09.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>http://site09.example</site><group_name_short>Грузы Онлайн</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:54300</talvovan_apps><mobile_apps>4:54298</mobile_apps></edit>"
		));
		
		return 1;
	}
	
	/**
	 * The app element 54415 names 4:54413 as its parent group. That group lists the app in
	 * talvovan_apps and 4:54414 in mobile_apps.
	 */
	private static int initSkladyDB()
	{
		defaultApplication = 
		initStartElement(
		54415, 4, "Склады Онлайн", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054415</talvovan_id><talvovan_system_id>288000054415</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Склады Онлайн</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website></website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site></site><group_name_short>Склады Онлайн</group_name_short><talvovan_parent_group>4:54413</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a6.apps.example</app_url><app_name>Склады Онлайн</app_name><app_description></app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
			
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		54413, 4, "Склады Онлайн", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054413</talvovan_id><talvovan_system_id>288000054413</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Склады Онлайн</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website>site10.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>site10.example</site><group_name_short>Склады Онлайн</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:54415</talvovan_apps><mobile_apps>4:54414</mobile_apps></edit>"
		));
		
		return 1;
	}
	
	/**
	 * The app element 54411 names 4:54410 as its parent group. That group lists the app in
	 * talvovan_apps and 4:54412 in mobile_apps.
	 */
	private static int initTehoborudDB()
	{
		defaultApplication =
		initStartElement(
		54411, 4, "Техника и оборудование", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054411</talvovan_id><talvovan_system_id>288000054411</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Техника и оборудование</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website></website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site></site><group_name_short>Техника и оборудование</group_name_short><talvovan_parent_group>4:54410</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a7.apps.example</app_url><app_name>Техника и оборудование</app_name><app_description></app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		54410, 4, "Техника и оборудование", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054410</talvovan_id><talvovan_system_id>288000054410</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem>Промышленное оборудование и техника:&#13;\nОборудование для легкой промышленности&#13;\nОборудование для металлургии&#13;\nОборудование для нефтегазовой промышленности&#13;\nОборудование для химической промышленности&#13;\nОборудование для деревопереработки и лесозаготовки&#13;\nСельхозтехника&#13;\nПищевое оборудование&#13;\nЭлектротехника и электрооборудование&#13;\nСтроительная, дорожная и коммунальная техника&#13;\nВодоснабжение, отопление, сантехника&#13;\nВентиляция, кондиционирование, противопожарная техника&#13;\nСкладское и подьемное оборудование, весы, упаковка, фасовка&#13;\nСтанки, инструмент, оснастка&#13;\nМедицинское оборудование</rem><section_name>Техника и оборудование</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website>site11.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>site11.example</site><group_name_short>Техника и оборудование</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:54411</talvovan_apps><mobile_apps>4:54412</mobile_apps></edit>"
		));
		
		return 1;
	}
	
	/**
	 * The app element 54418 names 4:54416 as its parent group. That group lists the app in
	 * talvovan_apps and 4:54417 in mobile_apps.
	 */
	private static int initCompromDB()
	{
		defaultApplication = 
		initStartElement(
		54418, 4, "Промышленная недвижимость", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054418</talvovan_id><talvovan_system_id>288000054418</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Промышленная недвижимость</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website></website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site></site><group_name_short>Промышленная недвижимость</group_name_short><talvovan_parent_group>4:54416</talvovan_parent_group><group_in_org_type>Приложение</group_in_org_type><is_app>True</is_app><app_url>https://a8.apps.example</app_url><app_name>Промышленная недвижимость</app_name><app_description></app_description><app_ownurls></app_ownurls><talvovan_subgroups></talvovan_subgroups><talvovan_apps></talvovan_apps><mobile_apps></mobile_apps></edit>"
		);
		
		addElementToDefault(defaultApplication);
		
		addElementToDefault(initStartElement(
		54416, 4, "Промышленная недвижимость", 
		"<edit Version=\"1.0\"><RVS_DE_DOCUMENT_TYPE>DOC_SECTION</RVS_DE_DOCUMENT_TYPE><talvovan_id>288000054416</talvovan_id><talvovan_system_id>288000054416</talvovan_system_id><talvovan_unique_name></talvovan_unique_name><rem></rem><section_name>Промышленная недвижимость</section_name><department></department><chief_id></chief_id><deputy_chief_id></deputy_chief_id><section_information></section_information><information></information><phone></phone><email></email><fax></fax><website>site12.example</website><twitter></twitter><facebook></facebook><instagram></instagram><vk></vk><zoom></zoom><site>site12.example</site><group_name_short>Промышленная недвижимость</group_name_short><group_in_org_type>Группа</group_in_org_type><talvovan_subgroups></talvovan_subgroups><talvovan_apps>4:54418</talvovan_apps><mobile_apps>4:54417</mobile_apps></edit>"
		));
		
		return 1;
	}

	/**
	 * One entry of the branded-app JSON array, flattened into public fields. The constructor fills
	 * them from known keys and ignores every other key. initElementInDB then uses them to seed one
	 * element.
	 */
	public static class ElementFromJsonInfo {
		/**
		 * The raw minitel string. Its parsed form provides elementId and elementCatId, and
		 * initElementInDB compares the raw form with BRANDED_APP_MINITEL.
		 */
		public String minitel = null;
		public String elementName = null;
		/**
		 * Both ids stay -1 unless the minitel key parses through Element.getIdsFromTalvovanId;
		 * isElementValid rejects that -1 state.
		 */
		public int elementId = -1;
		public int elementCatId = -1;
		public String elementContent = null;
		public boolean isElementApp = false;
		/**
		 * Only meaningful together with isElementApp, because initElementInDB reads it inside the
		 * is_app branch.
		 */
		public boolean isElementDefaultApp = false;
		
		/**
		 * A null object leaves every field at its default, so the entry is invalid and gets
		 * skipped.
		 */
		public ElementFromJsonInfo(JSONObject jsonObj)
		{
			initFromJSON(jsonObj);
		}
		
		/**
		 * Requires both ids to be zero or greater. For example, an entry whose minitel fails to
		 * parse keeps -1 and -1 and is rejected, even if it has a name and content.
		 */
		public boolean isElementValid()
		{
			if (elementId < 0 || elementCatId < 0)
				return false;
			return true;
		}
		
		/**
		 * Visits every key in whatever order the JSON object yields. Keys are matched by exact,
		 * case-sensitive name, and a repeated match overwrites the earlier value.
		 */
		private void initFromJSON(JSONObject jsonObj)
		{
			if (jsonObj == null) return;
			try {
				Iterator<String> iter = jsonObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// Skips a null key rather than failing on equals below.
					if (key == null) continue;
					try {
						// Every value is read as a string with an empty default, so the boolean
						// keys are compared as text below.
						String value = JsonEx.getString(jsonObj, key, "");
						if (key.equals("minitel")) {
							minitel = value;
							
							// serID becomes the category and numID the element id. A null result
							// leaves both at -1, which invalidates the entry.
							RVS.ID minitelId = Element.getIdsFromTalvovanId(minitel);
							if (minitelId != null) {
								elementCatId = minitelId.serID;
								elementId = minitelId.numID;
							}
						} else if (key.equals("name")) {
							elementName = value;
						} else if (key.equals("content")) {
							elementContent = value;
						} else if (key.equals("is_app")) {
							// The comparison is case-insensitive and exact. "True" or "TRUE" set
							// the flag, while "yes", "1" or "" clear it.
							String lowerValue = StringEx.strDef(value, "").toLowerCase();
							if (lowerValue.equals("true"))
								isElementApp = true;
							else
								isElementApp = false;
						} else if (key.equals("def_app")) {
							// Parsed the same way as is_app, so "TRUE" sets it and any other text
							// clears it.
							String lowerValue = StringEx.strDef(value, "").toLowerCase();
							if (lowerValue.equals("true"))
								isElementDefaultApp = true;
							else
								isElementDefaultApp = false;
						}
					} catch (Exception e) {
						// A failure on one key is logged and the loop continues, so the other keys
						// of the same entry are still read.
						RVSLog.logExceptStackTrace(e);
						RVSLog.logError(TAG, "bad json for ElementFromJsonInfo key=" + key);
					}
				}
			} catch (Exception e) {
				// Catches failures from the key iterator itself. Fields already filled before the
				// failure are kept.
				RVSLog.logExceptStackTrace(e);
			}
		}
	}
	
	/**
	 * Seeds one element from a parsed JSON entry. It first records the branded caption element's
	 * ids on a minitel match, then adds the element to the defaults through initStartElement. For
	 * app entries it may rewrite the content and make the element the default application.
	 */
	private static void initElementInDB(ElementFromJsonInfo elementInfo)
	{
		if (elementInfo ==  null) return;
		// Invalid entries are dropped before any state changes, so they neither touch the minitel
		// ids nor add a default element.
		if (!elementInfo.isElementValid()) return;
		
		// Only a non-null, non-empty minitel equal to BRANDED_APP_MINITEL updates the caption
		// element ids. A later matching entry overwrites an earlier one.
		if (elementInfo.minitel != null) {
			if (elementInfo.minitel.length() > 0) {
				if (elementInfo.minitel.equals(MarketAppInfo.BRANDED_APP_MINITEL)) {
					brandedAppMinitelElementId = elementInfo.elementId;
					brandedAppMinitelElementCatId = elementInfo.elementCatId;
				}
			}
		}
		
		// A missing name or content becomes "", so initStartElement never receives null.
		String name = StringEx.strDef(elementInfo.elementName, "");
		String content = StringEx.strDef(elementInfo.elementContent, "");
		
		// This call passes state 12 to setContent, as for every built-in element, whether or not
		// the entry is an app.
		addElementToDefault(
			initStartElement(
					elementInfo.elementId, elementInfo.elementCatId,
					name, content)
		);
		
		if (elementInfo.isElementApp) {
			// Looks up the same id and category again rather than reusing the element returned by
			// initStartElement.
			Element element = Container.ensureElementByID(elementInfo.elementId, elementInfo.elementCatId);
			// Runs only if the state is still 12 after initStartElement. The same name and content
			// are then written with 0 instead of 12.
			if (element.getState() == 12)
				element.setContent(name, content, 0);
			
			// With several entries marked both is_app and def_app, the last one in array order
			// becomes defaultApplication. def_app without is_app is ignored.
			if (elementInfo.isElementDefaultApp) {
				defaultApplication = element;
			}
		}
	}

	/**
	 * Reads the branded element list from a raw resource and seeds each JSON object through
	 * initElementInDB.
	 */
	private static int initBrandedAppDB(Context context)
	{
		// A null context returns -1 before any element is touched, so initDB reports -1 for the
		// branded flavour.
		if (context == null) return -1;
		
		int resourceId = ResourceHelper.getResourceIdentifierFromRaw(context, "branded_app_elements");
		// Returns -1 as well when the raw resource cannot be resolved to a positive id.
		if (resourceId <= 0) return -1;
		
		// A null or empty result skips parsing, yet the method still returns 1 below.
		String elementsData = StringEx.readTextFile(context, resourceId);
		
		if (elementsData != null && elementsData.length() > 0) {
			try {
				JSONArray jsonArr = JsonEx.getJsonArrayFromStr(elementsData);
				if (jsonArr != null) {
					// Entries are processed in array order. That order decides which def_app entry
					// wins and which minitel match is kept.
					for (int i=0; i<jsonArr.length(); ++i) {
						Object obj1 = jsonArr.get(i);
						// Skips nulls and non-object entries such as strings or nested arrays.
						if (obj1 != null && obj1 instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj1;
							ElementFromJsonInfo elInfo = new ElementFromJsonInfo(jsonObj);
							initElementInDB(elInfo);
						}
					}
				}
			} catch (Exception e) {
				// A parse or access failure stops the loop. Entries already processed keep their
				// effects, and the method still returns 1.
				RVSLog.logExceptStackTrace(e);
			}
		}
		
		// 1 means only that the resource was located, not that any element was seeded.
		return 1;
	}
	
	//==== homepage options ====
	public static final String HOMEPAGE_SETTINGS_INI_SECTION = "HOMEPAGE_SETTINGS_INI_SECTION";
	/**
	 * Key names in HOMEPAGE_SETTINGS_INI_SECTION. The two VALUE constants are also the two
	 * accepted contents of the chosen key.
	 */
	public static final String INI_HOMEPAGE_CHECKED_VALUE = "INI_HOMEPAGE_CHECKED_VALUE";
	public static final String INI_HOMEPAGE_CHOSEN_VALUE = "INI_HOMEPAGE_CHOSEN_VALUE";
	public static final String INI_HOMEPAGE_FROM_ADMIN_VALUE = "INI_HOMEPAGE_FROM_ADMIN_VALUE";
	public static final String INI_HOMEPAGE_APPLICATION_VALUE = "INI_HOMEPAGE_APPLICATION_VALUE";
	
	/**
	 * Type codes for homePageByTypeSelected. 0 maps to the admin value and 1 to the application
	 * value; any other code selects nothing.
	 */
	public static final int HOMEPAGE_ADMIN_TYPE = 0;
	public static final int HOMEPAGE_APPLICATION_TYPE = 1;
	
	/**
	 * Delegates to the settings element bound by ensureAdminHomePageElement and returns false
	 * while initDB has not yet bound one.
	 */
	public static boolean adminHomePageAvailable()
	{
		boolean res = false;
		
		// Null before the first initDB call, so calling this earlier reports false rather than
		// throwing.
		if (applicationHomePageSettings == null) {
			RVS.logForDevelopment(TAG, "adminHomePageAvailable -> false (no element)");
			return res;
		}
		
		res = applicationHomePageSettings.isAdminPageAvailable();
		RVS.logForDevelopment(TAG, String.format("adminHomePageAvailable -> %s (from element)", String.valueOf(res)));
		
		return res;
	}
	
	/**
	 * The || short-circuits, so hasStartPage, and the initDB it may trigger, runs only when the
	 * admin page is unavailable.
	 */
	public static boolean homePageOptionEnabled()
	{
		boolean res = adminHomePageAvailable() || hasStartPage();
		RVS.logForDevelopment(TAG, "homePageOptionEnabled -> " + String.valueOf(res));
		
		return res;
	}
	
	/**
	 * Requires a non-empty checked key and a known chosen value, then confirms that the chosen
	 * page can actually be shown. For example, a chosen application value with hasStartPage false
	 * gives false.
	 */
	public static boolean needToShowHomePageTab()
	{
		String optionChecked =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHECKED_VALUE, null, true);
		if (optionChecked == null || optionChecked.length() == 0) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTab -> false (not checked)");
			return false;
		}
		
		String optionValue =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, null, true);
		if (optionValue == null || optionValue.length() == 0) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTab -> false (no value)");
			return false;
		}
		
		// The admin choice shows only while adminHomePageAvailable holds. A stored choice
		// therefore stops showing if the settings element no longer offers the admin page.
		if (optionValue.equals(INI_HOMEPAGE_FROM_ADMIN_VALUE)) {
			boolean res = adminHomePageAvailable();
			RVS.logForDevelopment(TAG, String.format("needToShowHomePageTab -> %s (admin_page)", String.valueOf(res)));
			return res;
		}
		
		// The application choice depends on hasStartPage, which may run initDB lazily.
		if (optionValue.equals(INI_HOMEPAGE_APPLICATION_VALUE)) {
			boolean res = hasStartPage();
			RVS.logForDevelopment(TAG, String.format("needToShowHomePageTab -> %s (application)", String.valueOf(res)));
			return res;
		}
		
		RVS.logForDevelopment(TAG, String.format("needToShowHomePageTab -> false (unknown value = %s)", optionValue));
		
		return false;
	}
	
	/**
	 * Performs the same stored-option checks as needToShowHomePageTab but returns true for either
	 * known value without checking that the page can be shown.
	 */
	public static boolean needToShowHomePageTabFromIni()
	{
		String optionChecked =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHECKED_VALUE, null, true);
		if (optionChecked == null || optionChecked.length() == 0) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTabFromIni -> false (not checked)");
			return false;
		}
		
		String optionValue =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, null, true);
		if (optionValue == null || optionValue.length() == 0) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTabFromIni -> false (no value)");
			return false;
		}
		
		if (optionValue.equals(INI_HOMEPAGE_FROM_ADMIN_VALUE)) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTabFromIni -> (admin_page)");
			return true;
		}
		
		if (optionValue.equals(INI_HOMEPAGE_APPLICATION_VALUE)) {
			RVS.logForDevelopment(TAG, "needToShowHomePageTabFromIni -> (application)");
			return true;
		}
		
		RVS.logForDevelopment(TAG, String.format("needToShowHomePageTabFromIni -> false (unknown value = %s)", optionValue));
		
		return false;
	}
	
	/**
	 * Any non-empty stored value counts as checked, not only the "true" that saveHomePageOptions
	 * writes.
	 */
	public static boolean homePageChecked()
	{
		String optionChecked =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHECKED_VALUE, null, true);
		if (optionChecked != null && optionChecked.length() != 0) {
			RVS.logForDevelopment(TAG, "homePageChecked -> true");
			return true;
		}
		RVS.logForDevelopment(TAG, "homePageChecked -> false");
		return false;
	}
	
	/**
	 * Compares the stored choice with the value for the given type. For example, type 1 with the
	 * application value stored gives true, and type 2 gives false because targetVal stays null.
	 */
	public static boolean homePageByTypeSelected(int homePageType)
	{
		String optionValue =
				GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, null, true);
		if (optionValue == null || optionValue.length() == 0) {
			return false;
		}
		
		String targetVal = null;
		if (homePageType == HOMEPAGE_ADMIN_TYPE)
			targetVal = INI_HOMEPAGE_FROM_ADMIN_VALUE;
		else if (homePageType == HOMEPAGE_APPLICATION_TYPE)
			targetVal = INI_HOMEPAGE_APPLICATION_VALUE;
		
		// Guards unknown type codes, so only 0 and 1 can ever match.
		if (targetVal == null)
			return false;
		
		boolean res = optionValue.equals(targetVal);
		
		return res;
	}
	
	/**
	 * Combines the checked flag with the stored choice. Unlike needToShowHomePageTab, it does not
	 * check that the admin page or start page actually exists.
	 */
	public static boolean needToShowHomePageByType(int homePageType)
	{
		if (!homePageChecked())
			return false;
		return homePageByTypeSelected(homePageType);
	}
	
	/**
	 * Type 0, the admin choice.
	 */
	public static boolean needToShowAdminHomePage()
	{
		return needToShowHomePageByType(HOMEPAGE_ADMIN_TYPE);
	}
	
	public static boolean needToShowApplicationHomePage()
	{
		return needToShowHomePageByType(HOMEPAGE_APPLICATION_TYPE);
	}
	
	/**
	 * Returns the raw stored choice, or null when none is stored, as the null default passed in.
	 */
	public static String getHomePageOptionValueFromIni()
	{
		return GlobalOptionsController.getOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, null, true);
	}
	
	/**
	 * Maps a stored value to its display label. null and any unknown value give "", which
	 * saveHomePageOptions uses as its validity test.
	 */
	public static String getHomePageOptionFromValue(String optionValue)
	{
		if (optionValue != null) {
			if (optionValue.equals(INI_HOMEPAGE_FROM_ADMIN_VALUE))
				return "Стандартная";
			else if (optionValue.equals(INI_HOMEPAGE_APPLICATION_VALUE))
				return "Приложение";
		}
		return "";
	}
	
	public static void saveHomePageOptions(boolean checked, String option)
	{
		homePageChecked();
		
		// Stores both keys only for a checked, recognised option. For example, (true, "x") maps to
		// "" and falls to the else branch, clearing both keys just as (false, any) does.
		if (checked && (getHomePageOptionFromValue(option)).length() != 0) {
			GlobalOptionsController.storeOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHECKED_VALUE, "true", true);
			
			GlobalOptionsController.storeOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, option, true);
		} else {
			// Storing null for both keys clears the choice, so the later reads see null and report
			// not checked.
			GlobalOptionsController.storeOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHECKED_VALUE, null, true);
			
			GlobalOptionsController.storeOptionStringValue(HOMEPAGE_SETTINGS_INI_SECTION, INI_HOMEPAGE_CHOSEN_VALUE, null, true);
		}
	}
	//==== end homepage options ====
	
	public static void ensureAdminHomePageElement()
	{
		// Ensures the homepage-settings element for the current APP_ID in
		// Catalog.ADMIN_APP_HOMEPAGE_SETTINGS and casts it. A failed cast throws here, and inside
		// initDB that aborts the flavour init.
		applicationHomePageSettings = (AdminHomepageSettingsElement) Container.ensureElementByID(APP_ID, Catalog.ADMIN_APP_HOMEPAGE_SETTINGS);
	}
	 
	/**
	 * Always returns null; no default presentity content is provided for any flavour.
	 */
	public static String getDefaultPresentityContent()
	{
		return null;
	}
	
	public static String getBrandedAppAboutInfo() 
	{
		// A fixed two-line text joined with a CR LF pair. It does not depend on APP_ID or
		// BRANDED_APP_ABOUT_INFO.
		String appAboutInfo = "Бренд сети" + "\r\nБизнес Онлайн";
		return appAboutInfo;
	}
}
