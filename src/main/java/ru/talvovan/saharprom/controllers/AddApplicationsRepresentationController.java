/*
 * Drives the screen for adding applications. It owns two list views, one for applications that can
 * still be added and one for search hits, and switches which one is visible, along with a
 * placeholder caption. initViews must be called first, because it stores the views, builds both
 * adapters and fills the available list. A search click turns the typed word into query parameters
 * and starts httpSearchApplicationsTask, whose hits come back through showSearchResults; an empty
 * word reloads the available list instead. changeApplicationSubscription sends a follow or
 * unfollow request in a background task, and doHandleMessage refreshes the lists when avatar
 * downloads finish or application subscriptions change.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.ApplicationInfoItemClass;
import ru.talvovan.saharprom.listadapters.ApplicationListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.AppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Контроллер для работы с представлением активити AddApplicationActivity
 */
public class AddApplicationsRepresentationController
        implements View.OnClickListener
{
    /**
     * Log tag used by the controller and by its nested tasks for every line they log.
     */
    public static final String TAG = "AARC";

    /**
     * Activity the controller works for. It is the context for the adapters, dialogs and UI-thread
     * posts, and the background tasks check that it is still valid.
     */
    private BaseActivity parentBaseActivity = null;

    /**
     * List of applications that can still be added, and list of search hits; showResults makes
     * only one of them visible at a time.
     */
    private ListView availableAppsListView = null;
    private ListView searchResultAppsListView = null;

    /**
     * Placeholder layout and its caption, shown in place of both lists when the chosen list is
     * empty.
     */
    private LinearLayout nothingToShowLayout = null;
    private TextView nothingToShowCaption = null;

    /**
     * Search field, search button layout and search icon; the button layout and the icon both send
     * their clicks to onClick.
     */
    private EditText searchTextValue = null;
    private LinearLayout searchBtnLay = null;
    private ImageView searchImg = null;


    /**
     * Container around the placeholder caption; init sets its padding from the caption's text
     * size.
     */
    private LinearLayout nothingToShowCaptionLayout = null;


    /**
     * One adapter per list. Both are built in init, so they stay null until initViews has run.
     */
    private ApplicationListAdapter availableAppsAdapter = null;
    private ApplicationListAdapter searchResultAppsAdapter = null;


    /**
     * Backing lists of the two adapters. Their contents are always replaced in place (clear, then
     * addAll) because the adapters were built on these same list objects.
     */
    private List <ApplicationInfoItemClass> availableAppItems = new ArrayList <ApplicationInfoItemClass> ();
    private List <ApplicationInfoItemClass> searchResultAppItems = new ArrayList <ApplicationInfoItemClass> ();



    // SEARCH

    private HashMap <String, Drawable> searchAvatars = new HashMap <String, Drawable> ();
    /**
     * Avatar maps handed to both adapters. searchAvatars maps an avatar key to its Drawable, and
     * this map ties an Element to its avatar key, so a finished download reported with an Element
     * can be matched to the entry that doHandleMessage drops from searchAvatars.
     */
    private HashMap <Element, String> searchElementsWithAvatars = new HashMap <Element, String> ();

    /**
     * Only keeps the activity; no view is touched until initViews is called.
     */
    public AddApplicationsRepresentationController ( BaseActivity parentBaseActivity )
    {
        this.parentBaseActivity = parentBaseActivity;
    }

    @Override
    public void onClick ( View view )
    {
        if (view == null)
            {
            return;
            }

        int id = view.getId();

        // The search button layout and its icon start the same search. If the text field was never
        // set, runSearch gets null and falls back to the available list.
        if (id == R.id.addApplicationBtnSearch || id == R.id.addApplicationImgSearch)
            {
            String searchText = searchTextValue != null ? searchTextValue.getText().toString() : null;
            runSearch(searchText);
            }
    }

    /**
     * Предназначен для получения реквизитов поиска.
     *
     * @param searchWord Строка для поиска
     * @return строка параметров запроса или пустая строка
     */
    public static String getSearchParams ( String searchWord )
    {
        // A null or empty word gives "", which runSearch reads as "no search, show the available
        // applications".
        if (searchWord == null || searchWord.length() == 0)
            {
            return "";
            }

        String strResult;

        try
            {
            // URLEncoder turns spaces into "+", so "cat app" becomes "&word=cat+app".
            strResult = "&word=" + URLEncoder.encode(searchWord, "utf-8");
            }
        catch ( Exception e )
            {
            // A failed encoding also yields "", so runSearch shows the available list rather than
            // sending a malformed request.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("GSEARCH", "getSearchParams error " + e.getMessage());
            return "";
            }

        // Fixed filters go after the word: "cat app" ends as
        // "&word=cat+app&mode=subjects&types=application".
        strResult = strResult + "&mode=subjects&types=application";

        return strResult;
    }

    /**
     * Either shows the available list at once, when the parameters are empty, or starts a
     * background search whose hits arrive later in showSearchResults. initViews must have run
     * first, since the empty branch calls notifyDataSetChanged on the adapter that init creates.
     */
    public void runSearch ( String searchWord )
    {
        String searchParams = getSearchParams(searchWord);

        if (searchParams.length() == 0)
            {
            // The available list is rebuilt synchronously on the calling thread before switching
            // back to it. showResults(false, true) then selects that list and posts another
            // adapter refresh.
            availableAppItems.clear();
            availableAppItems.addAll(reloadAppListToAdd());
            availableAppsAdapter.notifyDataSetChanged();

            showResults(false, true);
            return;
            }

        String url = TalvovanUsedWebLinks.getUrlSolrSearch();
        url = RVS.prepareUrlForTalvovan(url);

        // The search parameters go on after prepareUrlForTalvovan, and each begins with "&", so the
        // base search URL must already hold a query part.
        url = url + searchParams;

        RVSLog.logInfo(TAG, "solr=" + url);


        // "Поиск" is the caption of the modal progress shown while the request runs. The userInfo
        // text only feeds the logs, and passing this lets the task hand its hits back to the
        // controller.
        new httpSearchApplicationsTask(
                url,
                "Поиск",
                "search params=" + searchParams,
                parentBaseActivity,
                searchWord,
                this
        ).execute();
    }

    /**
     * Stores the eight views and configures them in init. It must run once before runSearch or
     * showResults has any effect, and before doHandleMessage can refresh anything.
     */
    public void initViews
            (
                    ListView availableAppsListView,
                    ListView searchResultAppsListView,
                    LinearLayout nothingToShowLayout,
                    TextView nothingToShowCaption,
                    EditText searchTextValue,
                    LinearLayout searchBtnLay,
                    ImageView searchImg,
                    LinearLayout nothingToShowCaptionLayout
            )
    {
        this.availableAppsListView = availableAppsListView;
        this.searchResultAppsListView = searchResultAppsListView;

        this.nothingToShowLayout = nothingToShowLayout;
        this.nothingToShowCaption = nothingToShowCaption;

        this.searchTextValue = searchTextValue;
        this.searchBtnLay = searchBtnLay;
        this.searchImg = searchImg;

        this.nothingToShowCaptionLayout = nothingToShowCaptionLayout;

        init();
    }

    /**
     * Styles both lists the same way and fills the available list. It then creates the two
     * adapters on the backing lists, wires the search clicks and the placeholder font, and finally
     * shows the available list without a refresh.
     */
    private void init ()
    {
        availableAppsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        availableAppsListView.setDivider(null);
        availableAppsListView.setScrollbarFadingEnabled(false);
        // available apps list view
        availableAppsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(availableAppsListView, parentBaseActivity, true);


        searchResultAppsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultAppsListView.setDivider(null);
        searchResultAppsListView.setScrollbarFadingEnabled(false);
        // search results list view
        searchResultAppsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(searchResultAppsListView, parentBaseActivity, true);



        // Filled before its adapter is created, so the adapter has the data from its first layout
        // pass.
        availableAppItems.clear();
        availableAppItems.addAll(reloadAppListToAdd());

        // Row click handler. It opens element info only when the clicked view's tag is an
        // AppInfo.Item; a view with no tag or another kind of tag is ignored.
        View.OnClickListener openInfoListener = new View.OnClickListener()
        {
            public void onClick ( View view )
            {
                if (view == null || view.getTag() == null)
                    {
                    return;
                    }

                Object tagValue = view.getTag();

                if (tagValue instanceof AppInfo.Item == false)
                    {
                    return;
                    }

                AppInfo.Item appItem = (AppInfo.Item) tagValue;

                BaseActivity.showInfoForElement(parentBaseActivity, appItem.elId, appItem.catId);
            }
        };


        // Handler given to the adapters as the info listener. It uses the same tag lookup as
        // openInfoListener and passes the item's elId and catId to showInfoForElement.
        View.OnClickListener infoListener = new View.OnClickListener()
        {
            public void onClick ( View view )
            {
                if (view == null)
                    {
                    return;
                    }

                Object tagValue = view.getTag();

                if (tagValue instanceof AppInfo.Item)
                    {
                    AppInfo.Item appItem = (AppInfo.Item) tagValue;

                    int id = appItem.elId;
                    int serId = appItem.catId;

                    BaseActivity.showInfoForElement(parentBaseActivity, id, serId);

                    }
            }
        };




        // Both adapters get the same two listeners and the same two avatar maps, and
        // doHandleMessage also edits those maps.
        availableAppsAdapter = new ApplicationListAdapter
                (
                        parentBaseActivity,
                        availableAppItems,
                        infoListener,
                        searchAvatars,
                        searchElementsWithAvatars,
                        openInfoListener
                );

        availableAppsListView.setAdapter(availableAppsAdapter);


        searchResultAppsAdapter = new ApplicationListAdapter
                (
                        parentBaseActivity,
                        searchResultAppItems,
                        infoListener,
                        searchAvatars,
                        searchElementsWithAvatars,
                        openInfoListener
                );

        searchResultAppsListView.setAdapter(searchResultAppsAdapter);


        // Both controls are handled by this controller's onClick.
        searchBtnLay.setOnClickListener(this);
        searchImg.setOnClickListener(this);

        OldCompat.setBackground(searchTextValue, null);
        searchTextValue.setSingleLine(true);



        // The placeholder caption follows the message text size chosen in the font settings.
        float textSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        // настраиваем шрифт надписи нет доступных приложений
        FontController.setDefaultTypefaceToView(nothingToShowCaption, parentBaseActivity);
        FontController.setTextSizeToView(nothingToShowCaption, textSizeSP);
        // getTextSize returns pixels, so the padding grows with the chosen size. A 14 sp caption
        // at a scale of 2 reads back as 28 px, which gives 28 px of padding on each side.
        int textSize = (int) nothingToShowCaption.getTextSize();

        nothingToShowCaptionLayout.setPadding(textSize, textSize, textSize, textSize);

        nothingToShowCaptionLayout.setBackground(null);


        // Starts on the available list. No refresh is asked for, because the adapter was just
        // attached with its data.
        showResults(false, false);
    }

    /**
     * Shows or hides the placeholder with the given caption. When shown, it also hides both lists;
     * when hidden, it leaves the lists alone, so the caller must already have set which list is
     * visible. Nothing happens if either placeholder view is missing.
     */
    public void showNothingToShowLayout ( boolean bShow, String caption )
    {
        if (nothingToShowLayout != null && nothingToShowCaption != null)
            {
            nothingToShowCaption.setText(caption);
            nothingToShowLayout.setVisibility(bShow ? View.VISIBLE : View.GONE);

            if (bShow)
                {
                if (availableAppsListView != null)
                    {
                    availableAppsListView.setVisibility(View.GONE);
                    }

                if (searchResultAppsListView != null)
                    {
                    searchResultAppsListView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Adds or removes a subscription to one application. An item with catId -3 goes straight to
     * AppInfo.uiAddInnerApplication and never reaches the server; isAdd is not used in that case.
     * Any other item gets a request built from the URL template, run in
     * httpChangeApplicationSubscriptionTask, whose outcome appears as a dialog or a toast.
     */
    public void changeApplicationSubscription ( final AppInfo.Item appItem, final boolean isAdd )
    {
        if (appItem == null)
            {
            return;
            }


        if (appItem.catId == -3)
            {
            AppInfo.uiAddInnerApplication(appItem);
            return;
            }

        // prepare url
        String appSubUrlTemplate = TalvovanUsedWebLinks.getUrlAppChangeSubscription();

        // Without a template, an error dialog with "no link" text is shown and no request is sent.
        if (appSubUrlTemplate == null)
            {
            parentBaseActivity.showErrorDialog
                    (
                            isAdd ? "Установить приложение" : "Убрать приложение",
                            "Нет ссылки"
                    );

            return;
            }

        // Fills the three placeholders. For example, elId 42, catId 2 and isAdd true give
        // __SUBJECT_ID__=42, __TYPE__=user and __FOLLOW_VALUE__=1.
        String appSubUrl = appSubUrlTemplate.replace("__SUBJECT_ID__", String.valueOf(appItem.elId));
        // catId 1 maps to "company", catId 2 to "user", and any other value to "group".
        String type = "group";

        if (appItem.catId == 1)
            {
            type = "company";
            }
        else if (appItem.catId == 2)
            {
            type = "user";
            }

        appSubUrl = appSubUrl.replace("__TYPE__", type);
        appSubUrl = appSubUrl.replace("__FOLLOW_VALUE__", String.valueOf( (isAdd ? 1 : 0)) );

        // The placeholders are replaced first, so prepareUrlForTalvovan receives the filled-in
        // URL.
        appSubUrl = RVS.prepareUrlForTalvovan(appSubUrl);

        new httpChangeApplicationSubscriptionTask(
                parentBaseActivity,
                appSubUrl,
                "Добавить приложение",
                "talvovan_id=" + appItem.toString(),
                isAdd
        )
                .execute();

    }


    /**
     * Background GET that changes one application subscription. An empty errorText after
     * doInBackground means success, and onPostExecute then shows a toast; otherwise it shows an
     * error dialog. The activity is checked both before the network work and after it.
     */
    public static class httpChangeApplicationSubscriptionTask
            extends AsyncTaskWithValidate < Void, Void, Void >
    {
        private BaseActivity activity;
        private String url;
        /**
         * Empty means success. doInBackground sets it and onPostExecute reads it.
         */
        private String errorText = "";
        private String modalJobCaption = "";
        private String errorFromServer = "";
        private String userInfo = "";
        /**
         * Selects the add or the remove wording for every message and dialog title.
         */
        private boolean addApp = true;

        public httpChangeApplicationSubscriptionTask ( BaseActivity activity, String url, String modalJobCaption, String userInfo, boolean addApp )
        {
            this.activity = activity;
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
            this.addApp = addApp;
        }

        @Override
        public boolean isVisualActivityValid ()
        {
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute ()
        {
            errorText = "";
            errorFromServer = "";

        }

        /**
         * Returns a map with "status" and "error", each "" when the JSON lacks it. If the text is
         * not a JSON object, only "error" is set (to a format-error message) and "status" is
         * absent, which doInBackground then treats as an unknown response format.
         */
        public HashMap <String, String> parseResponse ( String response )
        {
            HashMap <String, String> result = new HashMap <String, String>();

            try
                {
                JSONObject jsonObject = new JSONObject(response);
                result.put("status", JsonEx.getString(jsonObject, "status", ""));
                result.put("error", JsonEx.getString(jsonObject, "error", ""));

                return result;
                }
            catch ( JSONException e )
                {
                RVSLog.logError(TAG, "subscribe error parseResponse()=" + response, e);
                }


            result.put("error", "Неправильный формат ответа");
            return result;
        }

        @Override
        protected Void doInBackground ( Void... params )
        {
            // Stops before opening the progress or the connection when the activity is no longer
            // valid.
            if (!isVisualActivityValid())
                {
                return null;
                }

            // The modal progress is shown only for a non-empty caption; the finally block ends it.
            if (modalJobCaption != null && modalJobCaption.length() > 0)
                {
                HardJobProgress.modalJobStarted(modalJobCaption);
                }

            try
                {
                // Connect to the server
                URL link = new URL(url);
                HttpURLConnection httpConn = (HttpURLConnection) link.openConnection();

                UrlConnectionUtils.addUserAgentToUrlConnection(httpConn);

                // GET with caching off, so each change reaches the server.
                httpConn.setRequestMethod("GET");
                httpConn.setUseCaches(false);

                int cod = httpConn.getResponseCode();

                // Only code 200 is read. Any other code becomes a connection error, and the
                // response headers are logged.
                if (cod == 200)
                    {
                    InputStream in = httpConn.getInputStream();
                    String response = StringEx.readStream(in);

                    if (response != null && response.length() > 0)
                        {
                        HashMap <String, String> res = parseResponse(response);
                        String subType = res.get("status");

                        // A missing status, which includes the JSON parse failure case from
                        // parseResponse, counts as an unknown format.
                        if (subType == null || subType.length() == 0)
                            {
                            errorText = "Неизвестный формат ответа";

                            RVSLog.logError(TAG, String.format("error subscribing %s - url=%s wrong json=%s", userInfo, url, response));

                            return null;
                            }

                        // Only the exact string "false" means failure. Any other non-empty status,
                        // such as "true" or "ok", is success and leaves errorText empty.
                        boolean bOk = !subType.equals("false");

                        if (!bOk)
                            {
                            // The server's error text is used when present; if it is blank, a
                            // generic add or remove failure message is used instead.
                            errorText = res.get("error");
                            errorText = errorText == null ? "" : errorText;

                            if (errorText.length() == 0)
                                {
                                errorText = addApp ? "Не удалось добавить приложение" : "Не удалось убрать приложение";
                                }


                            RVSLog.logError(TAG, String.format("error subscribing %s - error=\"%s\" url=%s", userInfo, errorText, url));
                            }

                        }
                    else
                        {
                        // A 200 reply with an empty body is treated as an error too.
                        errorText = "Не удалось получить ответ от сервера";
                        RVSLog.logError(TAG, String.format("error subscribing %s empty response, url=%s", userInfo, url));
                        RVSLog.logHeaders(httpConn);
                        }
                    }
                else
                    {
                    errorText = "Ошибка соединения с сервером";

                    RVSLog.logError(TAG, String.format("error subscribing %s response_code=%s url=%s", userInfo, cod, url));

                    RVSLog.logHeaders(httpConn);
                    }

                }
            catch ( IOException e )
                {
                // Network failures get a fixed prefix followed by the text that
                // NClient.invalidateNetErrorText returns.
                errorText = "Ошибка";
                errorText += NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");

                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception subscribing %s url=%s", userInfo, StringEx.strDef(url, "null")), e);
                }
            finally
                {
                // Runs on every path through the try block, including exceptions, so a started
                // progress is always ended.
                HardJobProgress.modalJobDone();
                }

            return null;
        }

        /**
         * Turns errorText into dialog text by lowercasing it and matching two known phrases; null
         * and "" come back unchanged. Any other text, including the messages that doInBackground
         * sets itself, is logged and becomes the generic unknown-error message. For example,
         * "Invalid user id" becomes "Неверно задан пользователь".
         */
        public String invalidateErrorText ( String error )
        {
            if (error == null)
                {
                return error;
                }

            if (error.length() == 0)
                {
                return error;
                }

            error = error.toLowerCase();


            String resultError = "";

            // invalid user
            if (error.contains("invalid user"))
                {
                resultError = "Неверно задан пользователь";
                }
            else if (error.contains("you already following"))
                {
                resultError = "Приложение уже добавлено";
                }
            else
                {
                RVSLog.logError(TAG, String.format("invalidateErrorText > %s", error));
                resultError = "Неизвестная ошибка";
                }

            return resultError;
        }

        @Override
        protected void onPostExecute ( Void aVoid )
        {
            // If the activity has gone, nothing is shown.
            if (!isVisualActivityValid())
                {
                return;
                }

            // Failure path: a dialog whose title depends on addApp and whose text comes from
            // invalidateErrorText.
            if (errorText.length() > 0)
                {
                String dialogText = invalidateErrorText(errorText);
                activity.showErrorDialog(addApp ? "Добавить приложение" : "Убрать приложение", dialogText);


                return;
                }


            // Success path: a long toast saying the application was added or removed.
            Toast toast = Toast.makeText
                    (
                            activity,
                            addApp ? "Приложение добавлено" : "Приложение удалено",
                            Toast.LENGTH_LONG
                    );
            toast.show();
        }

    }

    /**
     * Builds a new sorted list of applications that can be added. It resolves
     * AppInfo.getAppListToAdd through getAppListByElements, wraps each item with no avatar and no
     * parent name, then orders the list with AvailableAppsComparator. A null or empty set gives an
     * empty list. It runs on the calling thread; reloadAppListTask does the same work in the
     * background.
     */
    public ArrayList <ApplicationInfoItemClass> reloadAppListToAdd ()
    {

        ArrayList <ApplicationInfoItemClass> availableAppItems = new ArrayList <ApplicationInfoItemClass>();


        HashSet <AppInfo.Item> appsToAdd = AppInfo.getAppListByElements(AppInfo.getAppListToAdd());

        if (appsToAdd != null && appsToAdd.size() > 0)
            {
            for ( Iterator <AppInfo.Item> it = appsToAdd.iterator(); it.hasNext(); )
                {
                AppInfo.Item next = it.next();

                ApplicationInfoItemClass itemClass = new ApplicationInfoItemClass(next, null, null);

                availableAppItems.add(itemClass);
                }
            }

        // The source is a HashSet with no fixed order, so sorting here gives the list a stable
        // order by name.
        Collections.sort(availableAppItems, new AvailableAppsComparator());

        return availableAppItems;
    }


    /**
     * Reacts to two handler messages and returns false in every case.
     */
    public boolean doHandleMessage ( Message msg )
    {
        switch (msg.what)
            {
            // загрузка изображений завершена
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
            {
            // Avatar download finished. msg.obj is either the avatar key itself or an Element that
            // is looked up in searchElementsWithAvatars; a null obj ends this case without any
            // repaint.
            if (msg.obj == null)
                {
                break;
                }

            String avatar = null;

            if (msg.obj instanceof String)
                {
                avatar = (String) msg.obj;
                }
            else if (msg.obj instanceof Element)
                {
                Element elem = (Element) msg.obj;

                synchronized ( searchElementsWithAvatars )
                    {
                    avatar = searchElementsWithAvatars.get(elem);
                    }

                }

            if (avatar != null)
                {
                // убираем аватар из кеша изображений
                if (searchAvatars.containsKey(avatar))
                    {
                    synchronized ( searchAvatars )
                        {
                        searchAvatars.remove(avatar);
                        }

                    }

                }

            // перерисовываем видимые элементы списка результатов поиска
            if (searchResultAppsListView != null)
                {
                // Repaints only the visible search rows. For each position from first to last
                // visible, it passes the matching child (index i minus first) to the adapter's
                // getView as the view to reuse; the returned view is not used. With first 5 and
                // last 8, positions 5 to 8 use children 0 to 3. Any exception is logged and skips
                // the remaining rows.
                try
                    {
                    int nFirstVisible = searchResultAppsListView.getFirstVisiblePosition();
                    int nLast = searchResultAppsListView.getLastVisiblePosition();

                    int i = nFirstVisible;

                    while (i <= nLast)
                        {
                        View needed = searchResultAppsListView.getChildAt(i - nFirstVisible);

                        searchResultAppsListView.getAdapter().getView(i, needed, searchResultAppsListView);

                        i++;
                        }

                    }
                catch ( Exception e )
                    {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG, "AddApplicationActivity repaintAllVisible exception");
                    }


                }

            // The available list is refreshed through post, so notifyDataSetChanged runs on the
            // list's UI thread whichever thread the message arrived on.
            if (availableAppsListView != null)
                {
                availableAppsListView.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (availableAppsAdapter != null)
                            {
                            availableAppsAdapter.notifyDataSetChanged();

                            }
                    }
                });
                }

            break;
            }

            // изменение подписки на приложение завершено
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
            {
            // Only these two object types trigger a reload; every other arg1 value is ignored.
            if (msg.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY || msg.arg1 == NConst.SUB_TYPE_StoredObjTalvovanApplications)
                {
                // The list is built on the thread that handles the message, and the adapter's
                // backing list is changed only inside the UI-thread runnable.
                final ArrayList <ApplicationInfoItemClass> appListToAdd = reloadAppListToAdd();

                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        availableAppItems.clear();
                        availableAppItems.addAll(appListToAdd);

                        if (availableAppsAdapter != null)
                            {
                            availableAppsAdapter.notifyDataSetChanged();

                            }
                    }
                });
                }


            break;
            }

            default:
            {
            break;
            }
            }

        return false;
    }

    /**
     * Switches between the two lists: true shows the search hits, false shows the available
     * applications. With bRefresh set, it also posts notifyDataSetChanged for the shown adapter to
     * the UI thread. It then shows the placeholder with the matching caption when the shown list
     * is empty, which hides both lists. It does nothing until initViews has set both lists.
     */
    public void showResults ( boolean bSearchResult, boolean bRefresh )
    {
        if (availableAppsListView == null || searchResultAppsListView == null)
            {
            return;
            }

        boolean bNothingToShow = false;
        String appPlaceholder = "";

        if (bSearchResult)
            {
            // Zero search hits show the "Не найдено ни одного приложения" placeholder instead of
            // the list.
            bNothingToShow = searchResultAppItems.size() == 0;
            appPlaceholder = "Не найдено ни одного приложения";

            availableAppsListView.setVisibility(View.GONE);
            searchResultAppsListView.setVisibility(View.VISIBLE);

            if (bRefresh)
                {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (searchResultAppsAdapter != null)
                            {
                            searchResultAppsAdapter.notifyDataSetChanged();

                            }
                    }
                });
                }


            }
        else
            {
            bNothingToShow = availableAppItems.size() == 0;
            appPlaceholder = "Нет доступных приложений";

            searchResultAppsListView.setVisibility(View.GONE);
            availableAppsListView.setVisibility(View.VISIBLE);

            if (bRefresh)
                {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (availableAppsAdapter != null)
                            {
                            availableAppsAdapter.notifyDataSetChanged();

                            }
                    }
                });
                }


            }

        showNothingToShowLayout(bNothingToShow, appPlaceholder);
    }

    /**
     * Replaces the search hits with the given items (null means none) and shows the refreshed
     * search list. httpSearchApplicationsTask calls it on success.
     */
    public void showSearchResults ( ArrayList <ApplicationInfoItemClass> searchResults )
    {
        searchResultAppItems.clear();

        if (searchResults != null)
            {
            searchResultAppItems.addAll(searchResults);
            }

        showResults(true, true);
    }

    /**
     * Background GET for the search URL. doInBackground fills results and errorText; onPostExecute
     * hands results to the controller when errorText is empty, and shows a dialog otherwise.
     */
    public static class httpSearchApplicationsTask extends AsyncTaskWithValidate < Void, Void, Void >
    {
        private AddApplicationsRepresentationController controller;

        private BaseActivity activity;
        private String url;
        private String errorText = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private String searchWord = "";
        /**
         * Filled by parseResponse, and cleared both in onPreExecute and at the start of each
         * parse.
         */
        private ArrayList < ApplicationInfoItemClass > results = new ArrayList < ApplicationInfoItemClass >();

        public httpSearchApplicationsTask ( String url, String modalJobCaption, String userInfo, final BaseActivity activity, String searchWord, AddApplicationsRepresentationController controller )
        {
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;

            this.activity = activity;
            this.searchWord = searchWord;

            this.controller = controller;
        }

        @Override
        public boolean isVisualActivityValid ()
        {
            return BaseActivity.isActivityValid(activity);
        }

        /**
         * Parses the reply into results and returns "" on success, or else an error text. That
         * text is the server's "error" field when it is non-empty, "Нет данных" when "data" is
         * missing, or a format-error message on any exception.
         */
        public String parseResponse ( String response )
        {
            try
                {

                results.clear();

                JSONObject jsonObject = new JSONObject(response);
                String errorSearch = JsonEx.getString(jsonObject, "error", "");

                if (errorSearch.length() > 0)
                    {
                    return errorSearch;
                    }

                JSONArray items = JsonEx.getJSONArrayDef(jsonObject, "data", null);

                if (items == null)
                    {
                    return "Нет данных";
                    }

                int n = 0;

                // Entries of "data" that are not JSON objects are skipped.
                while (n < items.length())
                    {
                    Object obj = items.get(n);

                    if (obj instanceof JSONObject)
                        {
                        JSONObject item = (JSONObject) obj;

                        String name = JsonEx.getString(item, "name", "");
                        String subname = JsonEx.getString(item, "subname", "");
                        String avatar = JsonEx.getString(item, "avatar", "");
                        String id = JsonEx.getString(item, "id", "");
                        String numFound = JsonEx.getString(item, "numFound", "");
                        String forum = JsonEx.getString(item, "forum", "");
                        String parentName = JsonEx.getString(item, "parent_name", "");

                        int numIDInt = -1;
                        int serIDInt = -1;

                        // When "forum" is set, its number becomes the numeric id and the series id
                        // is 9; otherwise both ids come from the "id" string through
                        // Element.getIdsFromTalvovanId. For example, forum "17" gives numID 17 and
                        // serID 9.
                        if (forum.length() > 0)
                            {
                            numIDInt = StringEx.strToInt(forum, -1);
                            serIDInt = 9;
                            }
                        else
                            {
                            RVS.ID rvsId = Element.getIdsFromTalvovanId(id);

                            numIDInt = rvsId.numID;
                            serIDInt = rvsId.serID;
                            }


                        int numFoundInt = StringEx.strToInt(numFound, -1);

                        // Items with a negative id are dropped. This includes a forum value that
                        // strToInt could not parse, since it then falls back to -1.
                        if (numIDInt >= 0 && serIDInt >= 0)
                            {
                            AppInfo.Item appItem = new AppInfo.Item
                                    (
                                            name,
                                            subname,
                                            "",
                                            "",
                                            numIDInt,
                                            serIDInt,
                                            null
                                    );

                            // The avatar and parent name from the reply travel with the item to
                            // the adapter.
                            ApplicationInfoItemClass newItem = new ApplicationInfoItemClass(appItem, avatar, parentName);
                            results.add(newItem);

                            }


                        }


                    n++;
                    }

                return "";
                }
            catch ( Exception e )
                {
                RVSLog.logError(TAG, "error parseResponse()=" + response, e);
                }


            return "Неправильный формат ответа";
        }

        @Override
        protected void onPreExecute ()
        {
            // Resets the error text and results before the request starts.
            errorText = "";
            results.clear();
        }

        @Override
        protected Void doInBackground ( Void... params )
        {
            if (!isVisualActivityValid())
                {
                return null;
                }

            if (modalJobCaption != null && modalJobCaption.length() > 0)
                {
                HardJobProgress.modalJobStarted(modalJobCaption);
                }

            String response = "";

            try
                {
                // Connect to the server
                URL link = new URL(url);
                HttpURLConnection httpConn = (HttpURLConnection) link.openConnection();

                UrlConnectionUtils.addUserAgentToUrlConnection(httpConn);

                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("charset", "utf-8");
                httpConn.setUseCaches(false);

                int cod = httpConn.getResponseCode();

                // Non-200 replies become an error that carries the code; for example, 404 gives
                // "Неправильный код ответа = 404".
                if (cod == 200)
                    {
                    InputStream in = httpConn.getInputStream();

                    response = StringEx.readStream(in);
                    // A parse error is logged with the full response text.
                    errorText = parseResponse(response);

                    if (errorText.length() > 0)
                        {
                        RVSLog.logError(TAG, String.format("search apps url=%s search_error=%s response=%s", url, errorText, response));
                        }
                    }
                else
                    {
                    errorText = "Неправильный код ответа = " + String.valueOf(cod);

                    RVSLog.logError(TAG, String.format("error=%s url=%s search_info=%s", errorText, url, userInfo));

                    RVSLog.logHeaders(httpConn);
                    }

                }
            catch ( IOException e )
                {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception sending %s url=%s", userInfo, url), e);

                errorText = "Ошибка поиска";
                errorText += NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");

                // The finally block still ends the modal progress before this return completes.
                return null;
                }
            finally
                {
                HardJobProgress.modalJobDone();
                }

            return null;
        }

        @Override
        protected void onPostExecute ( Void aVoid )
        {
            if (!isVisualActivityValid())
                {
                return ;
                }

            // On success the results list goes to the controller, which copies it into its own
            // backing list.
            if (errorText.length() == 0)
                {
                if (controller != null)
                    {
                    controller.showSearchResults(results);
                    }

                return ;
                }

            // Any error text, whether it came from the server or from the request, is shown in a
            // dialog over the activity, and the search list is left unchanged.
            DialogActivity.showDialogForActivity
                (
                    activity,
                    new DialogInfo
                        (
                            "Поиск каналов",
                            errorText,
                            0
                        ),
                    null,
                    true
                );
        }

    }



    /**
     * Orders items by application name, ignoring case. Null items, and items without an
     * application item, sort after all others, and two such entries compare equal. For example,
     * "beta", "Alpha" and null sort to "Alpha", "beta", null.
     */
    public static final class AvailableAppsComparator implements
            Comparator < ApplicationInfoItemClass >
    {

        public int compare ( ApplicationInfoItemClass itemX, ApplicationInfoItemClass itemY )
        {
            if ( itemX == null && itemY == null )
                {
                return 0;
                }

            if ( itemY == null )
                {
                return -1;
                }

            if ( itemX == null )
                {
                return 1;
                }

            AppInfo.Item objX = itemX.getApplicationItem();
            AppInfo.Item objY = itemY.getApplicationItem();


            if ( objX == null && objY == null )
                {
                return 0;
                }

            if ( objY == null )
                {
                return -1;
                }

            if ( objX == null )
                {
                return 1;
                }

            String strX = objX.getName();
            String strY = objY.getName();

            int n = strX.compareToIgnoreCase(strY);

            return n;
        }
    }

    /**
     * Background version of reloadAppListToAdd. It builds the sorted list off the UI thread in its
     * own list, then onPostExecute copies that list into the controller's available list.
     * reloadAdapter asks for notifyDataSetChanged, and showResults switches to the available list
     * with a refresh.
     */
    public static class reloadAppListTask extends AsyncTaskWithValidate < Void, Void, Void >
    {

        private AddApplicationsRepresentationController controller;
        /**
         * The task's own list, so the controller's backing list is not touched while
         * doInBackground runs.
         */
        private List<ApplicationInfoItemClass> ownAvailableAppItems = new ArrayList<ApplicationInfoItemClass>();
        private boolean reloadAdapter = false;

        private boolean showResults = false;

        public reloadAppListTask
                (
                        AddApplicationsRepresentationController controller,
                        boolean reloadAdapter,
                        boolean showResults
                )
        {
            this.controller = controller;
            this.reloadAdapter = reloadAdapter;
            this.showResults = showResults;
        }



        @Override
        public boolean isVisualActivityValid ()
        {
            // Also fails for a null controller, so the later steps can use the controller
            // directly.
            return controller!=null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        @Override
        protected Void doInBackground ( Void... params )
        {
            if (!isVisualActivityValid())
                {
                return null;
                }

            ownAvailableAppItems.clear();

            HashSet <AppInfo.Item> appsToAdd = AppInfo.getAppListByElements(AppInfo.getAppListToAdd());

            if (appsToAdd != null && appsToAdd.size() > 0)
                {
                for ( Iterator <AppInfo.Item> it = appsToAdd.iterator(); it.hasNext(); )
                    {
                    AppInfo.Item next = it.next();

                    ApplicationInfoItemClass itemClass = new ApplicationInfoItemClass(next, null, null);

                    ownAvailableAppItems.add(itemClass);
                    }
                }

            Collections.sort(ownAvailableAppItems, new AvailableAppsComparator());


            return null;
        }

        @Override
        protected void onPostExecute ( Void aVoid )
        {
            if (!isVisualActivityValid())
                {
                return ;
                }

            // Locks the controller's list while its contents are swapped.
            synchronized ( controller.availableAppItems )
                {
                controller.availableAppItems.clear();
                controller.availableAppItems.addAll(ownAvailableAppItems);
                }

            if (reloadAdapter)
                {
                if (controller.availableAppsAdapter!=null)
                    {
                    controller.availableAppsAdapter.notifyDataSetChanged();
                    }
                }

            // showResults(false, true) posts its own notifyDataSetChanged and sets the placeholder
            // from the new list size.
            if (showResults)
                {
                controller.showResults(false, true);
                }


        }
    }
}
