/*
 * Routes an in-app link URL to the right screen or to an external browser.
 * processUrlAsTalvovanInnerLink normalizes the URL and asks TalvovanInnerLinksController to parse
 * it. A global section (contacts, dialogs, feeds and so on) goes through
 * isGlobalSectionAlreadyOpened and launchGlobalSection. A per-element section (dialog, feed, info,
 * app) goes through isMinitelSectionAlreadyOpened and launchMinitelSection. In both cases the
 * "already opened" check runs first, so that a screen whose last-info string is already current is
 * not started a second time. The getIntentFor* builders assemble string extras in a map and copy
 * them into the Intent only once the target class has been chosen.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationSettingsActivity;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.TalvovanHomepageFragment;
import ru.talvovan.saharprom.ContactListActivity;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.ForumsActivity;
import ru.talvovan.saharprom.GlobalSearchActivity;
import ru.talvovan.saharprom.MessagesHistoryActivity;
import ru.talvovan.saharprom.NotificationResponseActivity;
import ru.talvovan.saharprom.OneElementActivity;
import ru.talvovan.saharprom.OneElementInfoFragment;
import ru.talvovan.saharprom.OneElementMessagesFragment;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.OtherUserActivity;
import ru.talvovan.saharprom.OtherUserInfoFragment;
import ru.talvovan.saharprom.OtherUserMessagesFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ServicesFragment;
import ru.talvovan.saharprom.WebAppUrlActivity;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * <p>
 * Диспетчер внутренних ссылок.
 * </p>
 */
public class TalvovanInnerLinksRouter {

    /**
     * Prefix used in every log line and in the description strings passed to safeStartIntent.
     */
    public final static String TAG = "BILR";

    /**
     * Local selectors for the switch statements that pick the target activity class. A builder
     * leaves its selector at -1 when the section is unrecognized, and then no Intent is built.
     */
    public final static int
            CONTACTS_MAIN_MENU_ACTIVITY_INDEX = 0,
            APP_SETTINGS_ACTIVITY_INDEX = 1,
            GLOBAL_SEARCH_ACTIVITY_INDEX = 2,
            OTHER_USER_ACTIVITY_INDEX = 3,
            ONE_ELEMENT_ACTIVITY_INDEX = 4,
            WEB_APP_ACTIVITY_INDEX = 5,
            DEF_BROWSER_ACTIVITY_INDEX = 6;

    /**
     * Обработать URL-адрес как внутреннюю ссылку Бизон.
     * @param url URL-адрес для анализа.
     * @param activity Текущая активность.
     * @return Код результата, см. {@link #processUrlAsTalvovanInnerLink(String, BaseActivity, boolean)}.
     */
    public static int processUrlAsTalvovanInnerLink(String url, BaseActivity activity) {
        // Passes openExternal as true, so links recognized as external are opened in the default
        // browser rather than returning -3.
        return processUrlAsTalvovanInnerLink(url, activity, true);
    }

    /**
     * Обработать URL-адрес как внутреннюю ссылку Бизон.
     * @param url URL-адрес для анализа.
     * @param activity Текущая активность.
     * @param openExternal Открывать внешние ссылки в Бруузере по умолчанию аутентифицированном в Бизоне?
     * @return Код результата
     * или -200 значит "nothing in" "ничего не сделано"
     * или 1 значит "global section" "глобальная ветка приложения"
     * или 2 значит "other element" "локальная ветка Минителя"
     * или 3 значит "def external browser url" "запущен внешний браузер"
     * или -1 значит "глобальная секция не определена"
     * или -2 значит "секция Минителя не определена"
     * или -3 значит "внешние ссылки не открываются"
     * или -100 значит "ссылка не распознана"
     */
    public static int processUrlAsTalvovanInnerLink(String url, BaseActivity activity, boolean openExternal) {
        // Everything below works on the normalized URL, but the log line in the finally block
        // prints the raw argument.
        String validUrl = StringEx.getValidUrlValue(url);
        // Stays -200 only when the parsed link matches none of the three branches, which is the
        // unknown-format warning path.
        int res = -200;
        // The try/finally exists only so that the result code is logged on every exit, including
        // the early return of -100 and any exception thrown by the parsers or launchers.
        try {

            // "минительный" определяем
            TalvovanInnerLinksController.TalvovanInnerLinkParamsContainer ip = TalvovanInnerLinksController.getTalvovanInnerLinkParams(validUrl);
            // A null parse result means the URL is not an inner link at all, so nothing is
            // launched.
            if (ip == null) {
                res = -100;
                return res;
            }

            if (ip.isGlobalMenuFragment()) {

                String section = ip.globalSection;
                // The check returns -1 when the section name is not one of the known names,
                // because no last-info string is found. That becomes result -1 with no launch. It
                // returns 1 when the screen is already current, and then the result is 1 without
                // starting anything.
                int asiRet = isGlobalSectionAlreadyOpened(section, validUrl);
                if (asiRet < 0) res = -1; else {
                    // The screen is started only when it is known but not current (0). In both
                    // non-negative cases the caller still gets 1.
                    if (asiRet == 0) launchGlobalSection(section, activity, validUrl);
                    res = 1;
                }

            } else if (ip.isOneElementFragment()) {

                // Same pattern as the global branch. An empty section gives -2, negative ids give
                // -3, and an unknown section name gives -1. All of these map to result -2, and
                // only 0 triggers a launch.
                int asiRet = isMinitelSectionAlreadyOpened(ip.elementSection, ip.elementId, ip.elementCatId, validUrl);
                if (asiRet < 0) res = -2; else {
                    if (asiRet == 0) launchMinitelSection(validUrl, ip.elementSection, ip.elementId, ip.elementCatId, activity);
                    res = 2;
                }

            } else if (ip.isMTalvovanUrl()) {

                if (openExternal) {
                    // The current user's auth token is appended as the auth_token query parameter,
                    // so the browser opens the page authenticated.
                    String authToken = RVS.getAuthTokenForCurrentUser();
                    String externalUrl = StringEx.addParamToUrl(StringEx.invalidateUrlProtocol(validUrl), "auth_token", authToken);
                    Uri uri = Uri.parse(externalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // в журнал пишем ссылку без токена
                    BaseActivity.safeStartIntent(activity, intent, String.format("%s:external_browser_url -> %s", TAG, validUrl));
                    res = 3;
                } else {
                    res = -3;
                }

            } else {

                // Reached when the controller returned params that are neither a global section,
                // an element section nor the browser kind. res keeps its -200.
                RVSLog.logWarning(TAG, String.format("processUrlAsTalvovanInnerLink ??? something strange/unknown - url=\"%s\"", url));

            }

        } finally {
            RVSLog.logInfo(TAG, String.format("processUrlAsTalvovanInnerLink url=\"%s\" res=%d", StringEx.strDef(url, "(null)"), res));
        }
        return res;
    }

    /**
     * Активность (экран) по глобальной секции.
     * @param section Основное название глобальной секции. Не пустое. Не null.
     * @param activity Текущая активность, в контексте которой запускается нужная.
     * @param url Ссылка по которой проверяем.
     */
    public static void launchGlobalSection(String section, BaseActivity activity, String url) {
        // Guards repeat the callers' preconditions because this method is public and may be called
        // directly. Each failure is logged and silently ignored.
        if (section == null || section.length() == 0) {
            RVSLog.logError(TAG, String.format("launchGlobalSection no global section, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        // Starting an Intent from a finishing or otherwise invalid activity is avoided here. The
        // exact test is inside BaseActivity.isActivityValid.
        if (!BaseActivity.isActivityValid(activity)) {
            RVSLog.logError(TAG, String.format("launchGlobalSection no valid activity, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        // A null result means the section name is not in getIntentForLaunchGlobalSection's list.
        Intent intent = getIntentForLaunchGlobalSection(section, activity);
        if (intent == null) {
            RVSLog.logError(TAG, String.format("launchGlobalSection no intent, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        BaseActivity.safeStartIntent(activity, intent, String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"", TAG, section, activity.toString()));
    }

    /**
     * Намерение для запуска нужной активности (экрана).
     * @param section Основное название глобальной секции. Не пустое. Не null.
     * @param context Контекст.
     * @return Намерение с параметрами.
     */
    public static Intent getIntentForLaunchGlobalSection(String section, Context context) {
        // num starts at -1 so an unmatched section falls through the switch and the method returns
        // null.
        int num = -1;
        String lastInfo = null;
        Intent intent = null;
        // Extras are gathered first and attached only after the Intent exists, which lets every
        // branch contribute extras without knowing the target class yet.
        HashMap<String, String> params = new HashMap<String, String>();

        // The five tab sections all open ContactsMainMenuActivity and differ only in
        // start_tab_activity. For example, "dialogs" yields ContactsMainMenuActivity with
        // start_tab_activity = messages_history_fragment_code, plus the messages-history last-info
        // if there is one.
        if (section.equals("contacts")) {
            num = CONTACTS_MAIN_MENU_ACTIVITY_INDEX;
            lastInfo = ContactListActivity.getLastInfo();
            params.put("start_tab_activity", "contacts_fragment_code");
        } else if (section.equals("dialogs")) {
            num = CONTACTS_MAIN_MENU_ACTIVITY_INDEX;
            lastInfo = MessagesHistoryActivity.getLastInfo();
            params.put("start_tab_activity", "messages_history_fragment_code");
        } else if (section.equals("feeds")) {
            num = CONTACTS_MAIN_MENU_ACTIVITY_INDEX;
            lastInfo = ForumsActivity.getLastInfo();
            params.put("start_tab_activity", "forums_fragment_code");
        } else if (section.equals("apps")) {
            num = CONTACTS_MAIN_MENU_ACTIVITY_INDEX;
            lastInfo = ServicesFragment.getLastInfo();
            params.put("start_tab_activity", "services_fragment_code");
        } else if (section.equals("home")) {
            num = CONTACTS_MAIN_MENU_ACTIVITY_INDEX;
            lastInfo = TalvovanHomepageFragment.getLastInfo();
            params.put("start_tab_activity", "startpage_fragment_code");
        } else if (section.equals("settings")) {
            // Settings and search are standalone activities and get no start_tab_activity extra.
            num = APP_SETTINGS_ACTIVITY_INDEX;
            lastInfo = ApplicationSettingsActivity.getLastInfo();
        } else if (section.equals("search")) {
            num = GLOBAL_SEARCH_ACTIVITY_INDEX;
            lastInfo = GlobalSearchActivity.getLastInfo();
        }

        if (lastInfo != null) {
            // The target screen receives the same last-info string that
            // isGlobalSectionAlreadyOpened compares against.
            params.put("NPA_INTENT_LAST_INFO", lastInfo);
        }

        switch (num) {
            case CONTACTS_MAIN_MENU_ACTIVITY_INDEX :
                intent = new Intent(context, ContactsMainMenuActivity.class);
                break;
            case APP_SETTINGS_ACTIVITY_INDEX :
                intent = new Intent(context, ApplicationSettingsActivity.class);
                break;
            case GLOBAL_SEARCH_ACTIVITY_INDEX :
                intent = new Intent(context, GlobalSearchActivity.class);
                break;
        }

        if (intent != null) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                BundleIntentUtils.putParamToIntent(intent, item.getKey(), item.getValue());
            }
        }
        return intent;
    }

    /**
     * Открыта ли глобальная секция уже в данной активности (экране).
     * @param section Основное название глобальной секции. Не пустое. Не null.
     * @param url Ссылка по которой проверяем.
     * @return 0 - нет
     * или 1 - да
     * или -1 нет инфы
     * или -2 нет информации о секции
     */
    public static int isGlobalSectionAlreadyOpened(String section, String url) {
        // The section-to-last-info mapping must stay in step with getIntentForLaunchGlobalSection.
        // A name added there but not here would make processUrlAsTalvovanInnerLink report -1 and
        // never launch it.
        String lastInfo = null;
        // res stays -1 when no last-info string is available, whether because the section is
        // unknown or because the screen returned null.
        int res = -1;

        if (section == null || section.length() == 0) {
            RVSLog.logError(TAG, String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"", StringEx.strDef(url, "")));
            return -2;
        }

        if (section.equals("contacts")) {
            lastInfo = ContactListActivity.getLastInfo();
        } else if (section.equals("dialogs")) {
            lastInfo = MessagesHistoryActivity.getLastInfo();
        } else if (section.equals("feeds")) {
            lastInfo = ForumsActivity.getLastInfo();
        } else if (section.equals("apps")) {
            lastInfo = ServicesFragment.getLastInfo();
        } else if (section.equals("home")) {
            lastInfo = TalvovanHomepageFragment.getLastInfo();
        } else if (section.equals("settings")) {
            lastInfo = ApplicationSettingsActivity.getLastInfo();
        } else if (section.equals("search")) {
            lastInfo = GlobalSearchActivity.getLastInfo();
        }

        if (lastInfo != null) {
            // The decision whether the screen is the current one is left entirely to
            // NotificationResponseActivity.isInfoLast.
            res = NotificationResponseActivity.isInfoLast(lastInfo) ? 1 : 0;
        }

        return res;
    }

    /**
     * Открыта ли локальная секция Минителя уже в данной активности (экране).
     * @param section Основное название минительной секции. Не пустое. Не null.
     * @param elementId ИД элемента Минителя.
     * @param elementCatId ИД категории элементов Минителя.
     * @param url Ссылка по которой проверяем.
     * @return 0 - нет
     * или 1 - да
     * или -1 нет инфы
     * или -2 нет информации о секции
     * или -3 неверные ИД
     */
    public static int isMinitelSectionAlreadyOpened(String section, int elementId, int elementCatId, String url) {
        String lastInfo = null;
        int res = -1;

        if (section == null || section.length() == 0) {
            RVSLog.logError(TAG, String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"", StringEx.strDef(url, "")));
            return -2;
        }

        // Zero ids pass this check; only negative values are rejected.
        if (elementId < 0 || elementCatId < 0) {
            RVSLog.logError(TAG, String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"", elementCatId, elementId, StringEx.strDef(url, "")));
            return -3;
        }

        // категория 2 - пользователь
        boolean isUser = (elementCatId == 2);
        if (section.equals("dialog")) {
            lastInfo = isUser ? OtherUserMessagesFragment.getLastInfo(elementId)
                    : OneElementMessagesFragment.getLastInfo(elementCatId, elementId);
        } else if (section.equals("feed")) {
            // Forums use one fragment for users and elements alike, keyed by both ids.
            lastInfo = OneForumFragment.getLastInfo(elementCatId, elementId);
        } else if (section.equals("info")) {
            if (isUser) {
                lastInfo = OtherUserInfoFragment.getLastInfo(elementId);
            } else {
                lastInfo = OneElementInfoFragment.getLastInfo(elementCatId, elementId);
            }
        } else if (section.equals("app")) {
            // For "app" the check always asks WebAppUrlActivity, even though
            // getIntentForLaunchMinitelSection may fall back to an external browser for the same
            // link.
            lastInfo = WebAppUrlActivity.getLastInfo(elementCatId, elementId);
        }

        if (lastInfo != null) {
            res = NotificationResponseActivity.isInfoLast(lastInfo) ? 1 : 0;
        }

        return res;
    }

    /**
     * Активность (экран) по локальной секции Минителя.
     * @param section Основное название минительной секции. Не пустое. Не null.
     * @param elementId ИД элемента Минителя.
     * @param elementCatId ИД категории элементов Минителя.
     * @param url Ссылка по которой проверяем.
     * @param activity Текущая активность, в контексте которой запускается нужная.
     */
    public static void launchMinitelSection(String url, String section, int elementId, int elementCatId, BaseActivity activity) {
        // Same guard order as launchGlobalSection, with the id check added before the activity
        // check.
        if (section == null || section.length() == 0) {
            RVSLog.logError(TAG, String.format("launchMinitelSection no valid minitel section, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        if (elementId < 0 || elementCatId < 0) {
            RVSLog.logError(TAG, String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"", elementCatId, elementId, StringEx.strDef(url, "")));
            return;
        }

        if (!BaseActivity.isActivityValid(activity)) {
            RVSLog.logError(TAG, String.format("launchMinitelSection no valid activity, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        // A null Intent means the section name was not recognized by the builder.
        Intent intent = getIntentForLaunchMinitelSection(url, section, elementId, elementCatId, activity);
        if (intent == null) {
            RVSLog.logError(TAG, String.format("launchMinitelSection no intent, url=\"%s\"", StringEx.strDef(url, "")));
            return;
        }

        BaseActivity.safeStartIntent(activity, intent, String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"", TAG, StringEx.strDef(url, ""), activity.toString()));
    }

    /**
     * Намерение для запуска нужной активности (экрана).
     * @param url Ссылка по которой проверяем.
     * @param section Основное название минительной секции. Не пустое. Не null.
     * @param elementId ИД элемента Минителя.
     * @param elementCatId ИД категории элементов Минителя.
     * @param context Контекст.
     * @return Намерение с параметрами.
     */
    public static Intent getIntentForLaunchMinitelSection(String url, String section, int elementId, int elementCatId, Context context) {
        // категория 2 - пользователь, остальные - элементы
        boolean isDirect = (elementCatId != 2);
        int num = -1;
        String title = null;
        String lastInfo = null;
        Intent intent = null;
        HashMap<String, String> params = new HashMap<String, String>();
        // isApp defers the choice between the in-app web view and the default browser until the
        // forum-presence check below.
        boolean isApp = false;

        if (section.equals("dialog")) {
            if (isDirect) {
                num = ONE_ELEMENT_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_element_messages);
                lastInfo = OneElementMessagesFragment.getLastInfo(elementCatId, elementId);
            } else {
                num = OTHER_USER_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_messages_with_user);
                lastInfo = OtherUserMessagesFragment.getLastInfo(elementId);
            }
        } else if (section.equals("feed")) {
            if (isDirect) {
                num = ONE_ELEMENT_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_element_forums);
            } else {
                num = OTHER_USER_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_forum_with_user);
            }
            // Set for both users and elements because forum last-info is keyed by category and id
            // in both cases.
            lastInfo = OneForumFragment.getLastInfo(elementCatId, elementId);
        } else if (section.equals("info")) {
            if (isDirect) {
                num = ONE_ELEMENT_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_element_info);
                lastInfo = OneElementInfoFragment.getLastInfo(elementCatId, elementId);
            } else {
                num = OTHER_USER_ACTIVITY_INDEX;
                title = StringEx.safeGetStringFromRes(context, R.string.action_other_user_info);
                lastInfo = OtherUserInfoFragment.getLastInfo(elementId);
            }
        } else if (section.equals("app")) {
            num = WEB_APP_ACTIVITY_INDEX; isApp = true;
        }

        if (isApp) {
            // Only an element present according to ForumPresentityHandler gets the in-app web
            // view. Otherwise the link is handed to the default browser below with the auth token
            // attached.
            if (ForumPresentityHandler.isForumInPresentity(elementId, elementCatId)) {
                // Reads the element's EL_CONTENT column, defaulting to the string "null" when
                // absent, and parses it with SimpleXML.getSkinValues into a key/value map.
                HashMap<String, String> map = SimpleXML.getSkinValues(DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(elementId,
                        elementCatId).getSelect("EL_CONTENT"), "null")); // карта по данным приложения
                String title2 = StringEx.strDef(map.get("app_name"), "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"); // имя приложения
                // When the content has no app_url, the incoming link URL itself is loaded in the
                // web view.
                String url2 = StringEx.strDef(map.get("app_url"), url); // url приложения для старта в webview
                url2 = StringEx.invalidateUrlProtocol(url2);
                params.put("web_app_title_param", title2);
                params.put("web_app_start_url_param", url2);
                // Example: elementCatId 5 and elementId 42 give "5:42" and the log tag
                // "talvovan_app5:42".
                String elementIds = String.format("%d:%d", elementCatId, elementId);
                params.put("web_app_element_ids_param", elementIds);
                params.put("web_app_tag_for_log_param", String.format("talvovan_app%s", elementIds));
                lastInfo = WebAppUrlActivity.getLastInfo(elementCatId, elementId);
            } else {
                num = DEF_BROWSER_ACTIVITY_INDEX;
            }
        }

        // Only the dialog, feed and info branches set a title, so web-app and browser Intents
        // never get the fragment, element or go-back extras.
        if (num > 0 && title != null) {
            boolean addDef = false;
            if (num == ONE_ELEMENT_ACTIVITY_INDEX) {
                params.put("one_element_start_fragment", title);
                addDef = true;
            } else if (num == OTHER_USER_ACTIVITY_INDEX) {
                params.put("user_activity", title);
                addDef = true;
            }
            if (addDef) {
                params.put("bundle_param_element", Element.getElementAsString(elementCatId, elementId));
                // The flag is stored as the string "true" because all extras here are passed as
                // strings.
                params.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
            }
        }

        // For the browser case lastInfo is still null, so the browser Intent gets no last-info
        // extra.
        if (lastInfo != null) {
            params.put("NPA_INTENT_LAST_INFO", lastInfo);
        }

        switch (num) {
            case ONE_ELEMENT_ACTIVITY_INDEX :
                intent = new Intent(context, OneElementActivity.class);
                break;
            case OTHER_USER_ACTIVITY_INDEX :
                intent = new Intent(context, OtherUserActivity.class);
                break;
            case WEB_APP_ACTIVITY_INDEX :
                intent = new Intent(context, WebAppUrlActivity.class);
                break;
            case DEF_BROWSER_ACTIVITY_INDEX :
                // The URL is passed through invalidateUrlProtocol and re-normalized before
                // auth_token is appended, the same treatment the external branch of
                // processUrlAsTalvovanInnerLink applies.
                url = StringEx.getValidUrlValue(StringEx.invalidateUrlProtocol(url));
                url = StringEx.addParamToUrl(url, "auth_token", RVS.getAuthTokenForCurrentUser());
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
        }

        if (intent != null) {
            // For an ACTION_VIEW Intent the params map is empty at this point, so nothing extra is
            // attached.
            for (Map.Entry<String, String> item : params.entrySet()) {
                BundleIntentUtils.putParamToIntent(intent, item.getKey(), item.getValue());
            }
        }
        return intent;
    }

    /**
     * Запускает внутренний Бруузер для открытия внешней ссылки.
     * @param url Внешняя ссылка.
     * @param activity Активность где происходит вызов.
     */
    public static void launchUrlAsInnerApplication(String url, BaseActivity activity) {
        // Logged as a warning because this path handles URLs of a format the router could not
        // classify.
        RVSLog.logWarning(TAG, String.format("mbizon unknown format, url=\"%s\" -> go to inner app", url));
        BaseActivity.safeStartIntent(activity, getIntentForInnerApplication(activity, url), String.format("%s:launchUrlAsInnerApplication url=\"%s\" activity=\"%s\"", TAG, StringEx.strDef(url, ""), activity.toString()));
    }
    /**
     * Builds a WebAppUrlActivity Intent with fixed title and log-tag extras and the given URL as
     * the start page. No element ids or last-info are attached, so isMinitelSectionAlreadyOpened
     * cannot match a screen opened this way.
     */
    public static Intent getIntentForInnerApplication(Context context, String url) {
        Intent intent = new Intent(context, WebAppUrlActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "web_app_title_param", "mbizon");
        BundleIntentUtils.putParamToIntent(intent, "web_app_start_url_param", url);
        BundleIntentUtils.putParamToIntent(intent, "web_app_tag_for_log_param", "talvovan_inner_link");
        return intent;
    }
}
