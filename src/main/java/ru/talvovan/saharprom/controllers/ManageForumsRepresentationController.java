/*
 * Drives a screen for managing forum channels, showing either the channels available to add or the
 * results of a text search, with an empty-state caption when the shown list has nothing. The host
 * passes its views in through initViews, which styles them, builds one adapter per list and
 * registers this object as the click listener. A click on a search view goes through runSearch to
 * getSearchParams, then to httpSearchForumsTask, whose onPostExecute calls showSearchResults and
 * then showResults. addChannel fills a subscription URL template and runs httpAddChannelTask,
 * which closes the activity on success. doHandleMessage reloads or redraws the lists and drops
 * cached avatars when the host forwards handler messages to it.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.ForumChannelItemClass;
import ru.talvovan.saharprom.listadapters.ForumChannelListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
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
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * One instance serves as the click listener for the three create-button views and the two search
 * views registered in init.
 */
public class ManageForumsRepresentationController implements OnClickListener
{
    /**
     * Log tag shared by the controller and both nested task classes.
     */
    public static final String TAG = "MFRC";

    /**
     * Three views of the create-channel button; onClick sends a click on any of them to
     * doCreateTalvovanCommunity.
     */
    private LinearLayout addForumBtnLayout = null;
    private TextView addForumBtnPlusText = null;
    private TextView addForumBtnCaptionText = null;

    /**
     * The two lists are shown alternately: showResults makes one VISIBLE and the other GONE, and
     * showNothingToShowLayout may hide both.
     */
    private ListView availableForumChannelsListView = null;
    private ListView searchResultForumChannelsListView = null;

    /**
     * Stays null until initViews runs, which is why onClick checks it before reading the text.
     */
    private EditText searchTextValue = null;

    /**
     * Empty-state layout. It is only touched in showNothingToShowLayout, and only when the caption
     * view is also set.
     */
    private LinearLayout nothingToShowLayout = null;
    private TextView nothingToShowCaption = null;

    private LinearLayout nothingToShowCaptionLayout = null;

    private LinearLayout searchBtnLay = null;
    private ImageView searchImg = null;

    /**
     * Used as the context for fonts, colors and dialogs, for posting to the UI thread, and as the
     * activity the tasks check and close.
     */
    private BaseActivity parentBaseActivity = null;
    /**
     * May be null; a click on the create button then does nothing.
     */
    private CreateTalvovanCommunityInterface createTalvovanCommunityInterface = null;

    /**
     * These lists are handed to the adapters by reference and never reassigned. Their contents are
     * replaced in place with clear and addAll so each adapter keeps reading the same list object.
     */
    private ArrayList<ForumChannelItemClass> availableChannels = new ArrayList<ForumChannelItemClass>();
    private ArrayList<ForumChannelItemClass> searchChannels = new ArrayList<ForumChannelItemClass>();
    /**
     * Records which list showResults displayed last. doHandleMessage reads it so that a reload of
     * available channels does not switch the screen away from visible search results.
     */
    private boolean searchShown = false;

    private ForumChannelListAdapter availableChannelsAdapter = null;
    private ForumChannelListAdapter searchChannelsAdapter = null;

    /**
     * Avatar cache by key, plus a map from each element to its avatar key. Both maps are passed to
     * both adapters. RM_DOWNLOAD_COMPLETE removes single entries and showSearchResults clears both
     * maps before new results are shown.
     */
    private HashMap<String, Drawable> searchAvatars = new HashMap<String, Drawable>();
    private HashMap<Element, String> searchElementsWithAvatars = new HashMap<Element, String>();

    /**
     * Only stores the references; no view exists yet, so any method that touches views does
     * nothing useful until initViews has run.
     */
    public ManageForumsRepresentationController(
            BaseActivity parentBaseActivity,
            CreateTalvovanCommunityInterface createTalvovanCommunityInterface)
    {
        this.parentBaseActivity = parentBaseActivity;
        this.createTalvovanCommunityInterface = createTalvovanCommunityInterface;
    }

    /**
     * A null view is ignored. The three add-button ids behave the same. Both search ids pass the
     * current field text to runSearch, or null if the field is unset; getSearchParams turns null
     * into an empty string, so the available list is shown again.
     */
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.manageForumsAddBtnLayout:
            {
                // создание сообщества
                doCreateTalvovanCommunity();
                break;
            }
            case R.id.manageForumsAddBtnPlusText:
            {
                doCreateTalvovanCommunity();
                break;
            }
            case R.id.manageForumsAddBtnCaptionText:
            {
                doCreateTalvovanCommunity();
                break;
            }
            case R.id.manageForumsImgSearch:
            case R.id.manageForumsBtnSearch:
            {
                // поиск сообщества
                runSearch((searchTextValue != null) ? (searchTextValue.getText().toString()) : null);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Forwards to the host's callback only when one was supplied.
     */
    private void doCreateTalvovanCommunity()
    {
        if (createTalvovanCommunityInterface != null)
        {
            createTalvovanCommunityInterface.doCreateTalvovanCommunity();
        }
    }

    /**
     * Implemented by the host to open its own channel-creation flow.
     */
    public interface CreateTalvovanCommunityInterface
    {
        void doCreateTalvovanCommunity();
    }

    /**
     * An empty query means no search is run, and the screen goes back to a freshly reloaded list
     * of available channels. Otherwise the prepared search URL gets the encoded params appended,
     * for example "ab c" becomes "&word=ab+c&mode=subjects".
     */
    public void runSearch(String searchText)
    {
        String searchParams = getSearchParams(searchText);
        if (searchParams.length() == 0)
        {
            showResults(false, true, reloadAvailableChannels());
        }
        else
        {
            String urlSolrSearch = TalvovanUsedWebLinks.getUrlSolrSearch();
            String solrUrl = RVS.prepareUrlForTalvovan(urlSolrSearch) + searchParams;
            RVSLog.logInfo(TAG, "solr=" + solrUrl);
            // Runs asynchronously, so this method returns before any result exists. Results come
            // back through showSearchResults, and errors are shown as a dialog by the task.
            new httpSearchForumsTask(solrUrl, "Поиск", "search params=" + searchParams, parentBaseActivity, searchText,
                    this).execute();
        }
    }

    /**
     * Stores every view and then calls init. init dereferences all of these except
     * nothingToShowLayout, so every other argument must be non-null.
     */
    public void initViews(
            final LinearLayout addForumBtnLayout,
            final TextView addForumBtnPlusText,
            final TextView addForumBtnCaptionText,

            final ListView availableForumChannelsListView,
            final ListView searchResultForumChannelsListView,

            final EditText searchTextValue,

            final LinearLayout nothingToShowLayout,
            final TextView nothingToShowCaption,
            final LinearLayout nothingToShowCaptionLayout,

            final LinearLayout searchBtnLay,
            final ImageView searchImg)
    {
        this.addForumBtnLayout = addForumBtnLayout;
        this.addForumBtnPlusText = addForumBtnPlusText;
        this.addForumBtnCaptionText = addForumBtnCaptionText;

        this.availableForumChannelsListView = availableForumChannelsListView;
        this.searchResultForumChannelsListView = searchResultForumChannelsListView;

        this.searchTextValue = searchTextValue;

        this.nothingToShowLayout = nothingToShowLayout;
        this.nothingToShowCaption = nothingToShowCaption;
        this.nothingToShowCaptionLayout = nothingToShowCaptionLayout;

        this.searchBtnLay = searchBtnLay;
        this.searchImg = searchImg;

        init();
    }

    private void init()
    {
        // Font padding is turned off on both labels so the plus sign and the caption line up
        // tightly in the button.
        addForumBtnPlusText.setIncludeFontPadding(false);
        addForumBtnCaptionText.setIncludeFontPadding(false);

        // The plus sign is drawn 1.5 times the contacts user-name size, so a 16 sp base gives 24
        // sp for "+" and 16 sp for the caption.
        float usernameSP = FontAdjustmentRepresentationController.getContactsUserNameSPSize();

        FontController.setDefaultTypefaceToView(addForumBtnPlusText, parentBaseActivity);
        FontController.setDefaultTypefaceToView(addForumBtnCaptionText, parentBaseActivity);

        FontController.setTextSizeToView(addForumBtnPlusText, usernameSP * 1.5f);
        FontController.setTextSizeToView(addForumBtnCaptionText, usernameSP);


        addForumBtnPlusText.setText("+");
        addForumBtnPlusText.setTypeface(addForumBtnPlusText.getTypeface(), Typeface.BOLD);

        addForumBtnCaptionText.setText(" Создать новый канал");

        // The background is copied through its constant state and mutated, so changing its color
        // does not touch other views that share the same drawable. The cast requires the layout's
        // background to be a GradientDrawable.
        Drawable background = addForumBtnLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable)background).setColor(ResImages.safeGetColorFromResById(parentBaseActivity,
                R.color.colorPrimary));

        OldCompat.setBackground(addForumBtnLayout, background);

        addForumBtnLayout.setOnClickListener(this);
        addForumBtnPlusText.setOnClickListener(this);
        addForumBtnCaptionText.setOnClickListener(this);


        // Both lists get the same styling: no transcript autoscroll, no divider, scrollbars that
        // stay visible, a fixed background color, and the selection highlight removed through
        // ListViewDecorator.
        availableForumChannelsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        availableForumChannelsListView.setDivider(null);
        availableForumChannelsListView.setScrollbarFadingEnabled(false);
        availableForumChannelsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(availableForumChannelsListView, parentBaseActivity, true);

        searchResultForumChannelsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultForumChannelsListView.setDivider(null);
        searchResultForumChannelsListView.setScrollbarFadingEnabled(false);
        searchResultForumChannelsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(searchResultForumChannelsListView, parentBaseActivity, true);

        // The available list is filled before its adapter is created, so the first layout already
        // has data without any notify call.
        availableChannels.clear();
        availableChannels.addAll(reloadAvailableChannels());

        // Reads the item from the clicked view's tag. Only views whose tag is a
        // ForumChannelItemClass open a forum, using that item's element id and category id.
        final OnClickListener openForumListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (view != null)
                {
                    Object obj = view.getTag();

                    if (obj instanceof ForumChannelItemClass)
                    {
                        BaseActivity.showForumForElement(parentBaseActivity, ((ForumChannelItemClass) obj).getElementId(),
                                ((ForumChannelItemClass) obj).getElementCatId());
                    }
                }
            }
        };

        // Same tag check as openForumListener, but it opens the element's info instead of its
        // forum.
        final OnClickListener infoListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (view != null)
                {
                    Object obj = view.getTag();

                    if (obj instanceof ForumChannelItemClass)
                    {
                        BaseActivity.showInfoForElement(parentBaseActivity, ((ForumChannelItemClass) obj).getElementId(),
                                ((ForumChannelItemClass) obj).getElementCatId());
                    }
                }
            }
        };

        // Both adapters share the two listeners and the two avatar maps, so removing a cached
        // avatar in doHandleMessage affects both lists.
        availableChannelsAdapter = new ForumChannelListAdapter(parentBaseActivity, availableChannels,
                openForumListener, infoListener, searchAvatars, searchElementsWithAvatars);
        availableForumChannelsListView.setAdapter(availableChannelsAdapter);

        searchChannelsAdapter = new ForumChannelListAdapter(parentBaseActivity, searchChannels,
                openForumListener, infoListener, searchAvatars, searchElementsWithAvatars);
        searchResultForumChannelsListView.setAdapter(searchChannelsAdapter);

        float nothingToShowCaptionSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        FontController.setDefaultTypefaceToView(nothingToShowCaption, parentBaseActivity);
        FontController.setTextSizeToView(nothingToShowCaption, nothingToShowCaptionSP);

        // getTextSize is in pixels and the cast truncates it, so a caption of 14.7 px gets 14 px
        // of padding on every side.
        int betweenTextMargin = (int) nothingToShowCaption.getTextSize();

        nothingToShowCaptionLayout.setPadding(betweenTextMargin, betweenTextMargin, betweenTextMargin, betweenTextMargin);
        nothingToShowCaptionLayout.setBackground(null);

        searchBtnLay.setOnClickListener(this);
        searchImg.setOnClickListener(this);

        // The search field loses its background, starts empty and is limited to one line.
        OldCompat.setBackground(searchTextValue, null);
        searchTextValue.setText("");
        searchTextValue.setSingleLine(true);

        // Starts on the available list. setNewData is false because availableChannels was already
        // filled above.
        showResults(false, false, availableChannels);
    }

    /**
     * Returns "" for null or empty text, and also when encoding fails, so callers treat any of
     * these as "no search". The result begins with '&' because runSearch appends it directly to
     * the prepared URL.
     */
    public static String getSearchParams(String searchText)
    {
        if ((searchText == null) || (searchText.length() == 0))
        {
            return "";
        }

        String params = "";

        try
        {
            params = "&word=" + URLEncoder.encode(searchText, "utf-8");
        }
        catch (Exception e)
        {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "getSearchParams error " + e.getMessage());
            return "";
        }

        // The mode is only added after the word was encoded successfully; a failure returns before
        // this line.
        params += "&mode=subjects";
        return params;
    }

    /**
     * A call with a zero or negative id or type is ignored without any message. Type 1 maps to
     * company and type 2 to user, and any other positive type is sent as group. For example id 42
     * with type 2 fills __SUBJECT_ID__ with 42, __TYPE__ with user and __FOLLOW_VALUE__ with 1.
     */
    public void addChannel(int elementId, int elementType)
    {
        if ((elementId > 0) && (elementType > 0))
        {
            String urlChangeSubs = TalvovanUsedWebLinks.getUrlForumChangeSubscription();
            // With no URL template an error dialog is shown and no request is made.
            if (urlChangeSubs == null)
            {
                parentBaseActivity.showErrorDialog("Добавить канал", "Нет ссылки на добавление канала");
                return;
            }

            String serverSubjectsType = null;

            if (elementType == 1)
            {
                // фирма
                serverSubjectsType = "company";
            }
            else if (elementType == 2)
            {
                // пользователь
                serverSubjectsType = "user";
            }
            else
            {
                // группа
                serverSubjectsType = "group";
            }

            String urlToPost = urlChangeSubs.replace("__SUBJECT_ID__", String.valueOf(elementId)).
                    replace("__TYPE__", serverSubjectsType).replace("__FOLLOW_VALUE__", String.valueOf(1));
            urlToPost = RVS.prepareUrlForTalvovan(urlToPost);

            // The last argument is only used in log lines, for example "channel for 2:42".
            new httpAddChannelTask(parentBaseActivity, urlToPost, "Добавить канал",
                    String.format("channel for %d:%d", elementType, elementId)).execute();
        }
    }

    /**
     * Builds a new list on every call from the element set in ForumPresentityHandler. A null or
     * empty set gives an empty list. The order follows HashSet iteration, so it is not stable
     * between calls.
     */
    public ArrayList<ForumChannelItemClass> reloadAvailableChannels()
    {
        ArrayList<ForumChannelItemClass> newChannels = new ArrayList<ForumChannelItemClass>();

        HashSet<Element> availableElements = ForumPresentityHandler.getAvailableElementsToAdd();

        if (availableElements != null && availableElements.size() > 0)
        {
            for (Element el : availableElements)
            {
                newChannels.add(new ForumChannelItemClass(el));
            }
        }

        return newChannels;
    }

    /**
     * Switches which list is visible right away and sets the empty-state caption. When setNewData
     * is true, it also replaces the chosen list's contents. In the search branch, emptiness comes
     * from newData; in the available branch, it comes from the current availableChannels.
     */
    public void showResults(boolean isSearch, boolean setNewData, final ArrayList<ForumChannelItemClass> newData)
    {
        if (availableForumChannelsListView == null || searchResultForumChannelsListView == null)
        {
            return;
        }

        boolean isNothingToShow = true;
        // Set first so that doHandleMessage sees the mode chosen by this call even before the
        // posted runnables run.
        searchShown = isSearch;

        String nothingCap = "";
        if (isSearch)
        {
            isNothingToShow = (newData.size() == 0);
            availableForumChannelsListView.setVisibility(View.GONE);
            searchResultForumChannelsListView.setVisibility(View.VISIBLE);
            nothingCap = "Не найдено ни одного канала";

            if (setNewData)
            {
                // The list change and the adapter notify run together in one runnable given to
                // BaseActivity.safeRunOnUiThread, so the adapter is notified right after its list
                // changes.
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        searchChannels.clear();
                        searchChannels.addAll(newData);

                        if (searchChannelsAdapter != null)
                        {
                            searchChannelsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        else
        {
            isNothingToShow = (availableChannels.size() == 0);
            searchResultForumChannelsListView.setVisibility(View.GONE);
            availableForumChannelsListView.setVisibility(View.VISIBLE);
            nothingCap = "Нет доступных каналов";

            if (setNewData)
            {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        availableChannels.clear();
                        availableChannels.addAll(newData);

                        if (availableChannelsAdapter != null)
                        {
                            availableChannelsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // Runs after the visibility changes above. When there is nothing to show, it hides both
        // lists again, overriding the VISIBLE just set.
        showNothingToShowLayout(isNothingToShow, nothingCap);
    }

    /**
     * Redraws only and does not re-read the data. View.post queues the notify on the UI thread, so
     * this method can be called from any thread.
     */
    public void reloadAvailableListView()
    {
        if (availableForumChannelsListView != null)
        {
            availableForumChannelsListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (availableChannelsAdapter != null)
                    {
                        availableChannelsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Handles three message kinds and returns false in every case, including for unknown messages.
     */
    public boolean doHandleMessage(final Message message)
    {
        switch (message.what)
        {
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
            {
                // перечитываем список доступных сообществ
                if (message.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY)
                {
                    BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            availableChannels.clear();
                            availableChannels.addAll(reloadAvailableChannels());

                            if (availableChannelsAdapter != null)
                            {
                                availableChannelsAdapter.notifyDataSetChanged();
                            }

                            // During a search the available list is still refreshed, but it stays
                            // hidden until the search is left.
                            if (!searchShown)
                            {
                                showResults(false, false, availableChannels);
                            }
                        }
                    });
                }
                break;
            }

            // A catalog change only redraws the available list; its contents are not reloaded.
            case RVSHandler.RM_CATALOG_CHANGED:
            {
                // обновляем список доступных каналов
                reloadAvailableListView();
                break;
            }

            // Handles a finished download. message.obj is either the avatar key itself or an
            // Element, which is looked up in searchElementsWithAvatars to find its key. The cached
            // drawable for that key is removed, and then both lists are redrawn.
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
            {
                // сбрасываем закэшированную аватарку и перерисовываем списки
                if (message.obj != null)
                {
                    String avaKey = null;
                    if (message.obj instanceof String)
                    {
                        avaKey = (String)message.obj;
                    }
                    else if (message.obj instanceof Element)
                    {
                        synchronized (searchElementsWithAvatars)
                        {
                            avaKey = searchElementsWithAvatars.get((Element)message.obj);
                        }
                    }

                    // containsKey is checked outside the lock, and only the remove is
                    // synchronized.
                    if (avaKey != null && searchAvatars.containsKey(avaKey))
                    {
                        synchronized (searchAvatars)
                        {
                            searchAvatars.remove(avaKey);
                        }
                    }

                    if (searchResultForumChannelsListView != null)
                    {
                        // перерисуем только видимые элементы списка
                        try
                        {
                            int listStart = searchResultForumChannelsListView.getFirstVisiblePosition();
                            int listEnd = searchResultForumChannelsListView.getLastVisiblePosition();

                            // Each visible row view is passed back to getView as the reusable
                            // view, so the adapter rebinds it in place without a full refresh. For
                            // example, with positions 5 to 8 visible, child views 0 to 3 are
                            // rebound. Any exception is logged and otherwise ignored.
                            for (int i = listStart; i <= listEnd; i++)
                            {
                                View listItem = searchResultForumChannelsListView.getChildAt(i - listStart);
                                searchResultForumChannelsListView.getAdapter().getView(i, listItem,
                                        searchResultForumChannelsListView);
                            }
                        }
                        catch (Exception e)
                        {
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError(TAG, "ManageForumsActivity repaintAllVisible exception");
                        }
                    }

                    // The available list gets a full notify posted to the UI thread instead of a
                    // per-row rebind.
                    if (availableForumChannelsListView != null)
                    {
                        availableForumChannelsListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (availableChannelsAdapter != null)
                                {
                                    availableChannelsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

                break;
            }
        }
        return false;
    }

    /**
     * The caption text is always updated. When isNothing is false, only the empty layout is hidden
     * and the visibility of the lists is left as the caller set it.
     */
    public void showNothingToShowLayout(final boolean isNothing, final String captionToShow)
    {
        if (nothingToShowLayout != null && nothingToShowCaption != null)
        {
            nothingToShowCaption.setText(captionToShow);
            nothingToShowLayout.setVisibility(isNothing ? View.VISIBLE : View.GONE);

            // скрываем оба списка
            if (isNothing)
            {
                if (availableForumChannelsListView != null)
                {
                    availableForumChannelsListView.setVisibility(View.GONE);
                }

                if (searchResultForumChannelsListView != null)
                {
                    searchResultForumChannelsListView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Both avatar maps are cleared before the new results are shown. A null result list is treated
     * as empty, which shows the "not found" caption.
     */
    public void showSearchResults(final ArrayList<ForumChannelItemClass> results)
    {
        searchAvatars.clear();
        searchElementsWithAvatars.clear();

        showResults(true, true, (results == null) ? (new ArrayList<ForumChannelItemClass>()) : results);
    }

    /**
     * A static nested class that keeps explicit references to the activity and the controller.
     * onPreExecute resets the state, doInBackground runs the GET request and fills results and
     * errorText, and onPostExecute shows either the results or an error dialog.
     */
    public static class httpSearchForumsTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        private String url;
        private String errorText = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private BaseActivity activity;
        private String searchWord = "";

        private ManageForumsRepresentationController controller;

        /**
         * Filled in the background and read in onPostExecute. The same list object goes to
         * showSearchResults, which copies it into searchChannels with addAll.
         */
        private ArrayList<ForumChannelItemClass> results = new ArrayList<ForumChannelItemClass>();

        public httpSearchForumsTask(String url, String modalJobCaption, String userInfo,
                BaseActivity activity, String searchWord, ManageForumsRepresentationController controller)
        {
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
            this.activity = activity;
            this.searchWord = searchWord;
            this.controller = controller;
        }

        @Override
        public boolean isVisualActivityValid()
        {
            return BaseActivity.isActivityValid(activity);
        }

        /**
         * Returns "" on success and an error text otherwise. A non-empty "error" field or a
         * missing "data" array returns early. Array entries that are not JSON objects are skipped.
         */
        public String parseResponse(final String json)
        {
            try
            {
                results.clear();

                JSONObject jo = new JSONObject(json);
                final String errValue = JsonEx.getString(jo, "error", "");

                if (errValue.length() > 0)
                {
                    return errValue;
                }

                JSONArray data = JsonEx.getJSONArrayDef(jo, "data", null);

                if (data == null)
                {
                    return "Нет данных";
                }

                for (int i = 0; i < data.length(); i++)
                {
                    Object obj = data.get(i);
                    if (obj instanceof JSONObject)
                    {
                        JSONObject talvovanSolrElem = (JSONObject)obj;

                        String subjName = JsonEx.getString(talvovanSolrElem, "name", "");
                        String subjSubname = JsonEx.getString(talvovanSolrElem, "subname", "");
                        String subjAvaPath = JsonEx.getString(talvovanSolrElem, "avatar", "");
                        String subjTalvovanId = JsonEx.getString(talvovanSolrElem, "id", "");
                        String subjNumFound = JsonEx.getString(talvovanSolrElem, "numFound", "");
                        String subjForum = JsonEx.getString(talvovanSolrElem, "forum", "");

                        int subjNumId = -1;
                        int subjSerId = -1;

                        // When the forum field is present, its number is used as the id and the
                        // series id is fixed at 9. Otherwise both ids are split out of the "id"
                        // field by Element.getIdsFromTalvovanId.
                        if (subjForum.length() > 0)
                        {
                            // для сообществ ид приходит в поле forum, а не в id
                            subjNumId = StringEx.strToInt(subjForum, -1);
                            subjSerId = 9;
                        }
                        else
                        {
                            RVS.ID subjId = Element.getIdsFromTalvovanId(subjTalvovanId);
                            subjNumId = subjId.numID;
                            subjSerId = subjId.serID;
                        }

                        int numFound = StringEx.strToInt(subjNumFound, -1);

                        // strToInt defaults to -1, so a forum value such as "abc" gives -1 and the
                        // entry is dropped instead of being added with a bad id.
                        if (subjNumId >= 0 && subjSerId >= 0)
                        {
                            ForumChannelItemClass fcic = new ForumChannelItemClass(null,
                                                subjNumId, subjSerId, subjName, subjSubname, subjAvaPath);
                            results.add(fcic);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "error parseResponse()=" + json, e);
                return "Неправильный формат ответа";
            }

            return "";
        }

        @Override
        protected void onPreExecute()
        {
            errorText = "";
            results.clear();
        }

        /**
         * If the activity is no longer valid, nothing is sent and errorText stays empty.
         * onPostExecute checks validity again, so no dialog appears either.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isVisualActivityValid())
            {
                return null;
            }

            // The progress is only started for a non-empty caption, while modalJobDone in the
            // finally block runs on every path that reaches the request.
            if (modalJobCaption != null && modalJobCaption.length() > 0)
            {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }

            try
            {
                HttpURLConnection urlConnection = (HttpURLConnection)((new URL(url)).openConnection());
                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                final int responseCode = urlConnection.getResponseCode();

                // если все ок, то должны здесь получить кой какие данные
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = urlConnection.getInputStream();

                    final String outStr = StringEx.readStream(is);

                    errorText = parseResponse(outStr);
                    if (errorText != null && errorText.length() > 0)
                    {
                        RVSLog.logError(TAG, String.format("parse error=%s url=%s text=%s", errorText, url, outStr));
                    }
                }
                else
                {
                    // неожиданный код ответа
                    errorText = "Неправильный код ответа = " + String.valueOf(responseCode);
                    RVSLog.logError(TAG, String.format("responseCode error=%s url=%s search_info=%s",
                            errorText, url, userInfo));
                    RVSLog.logHeaders(urlConnection);
                }
            }
            catch (IOException e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception sending %s url=%s", userInfo, url), e);
                errorText = "Ошибка поиска" + NClient.invalidateNetErrorText(
                        " - не удалось сделать запрос на сервер");
            }
            finally
            {
                HardJobProgress.modalJobDone();
            }

            return null;
        }

        /**
         * On success, results go to the controller. On error, a dialog with errorText is shown.
         * Nothing happens if the activity has gone away.
         */
        @Override
        protected void onPostExecute(Void res)
        {
            // если активити ещё жива, покажем результаты либо окошко с ошибкой
            if (isVisualActivityValid())
            {
                if (errorText.length() == 0)
                {
                    if (controller != null)
                    {
                        controller.showSearchResults(results);
                    }
                }
                else
                {
                    DialogActivity.showDialogForActivity(activity,
                            new DialogInfo("Поиск каналов", errorText, 0), null, false);
                }
            }
        }
    }

    /**
     * Sends the subscription request built by addChannel and checks the JSON status. On failure it
     * shows an error dialog; on success it finishes the activity.
     */
    public static class httpAddChannelTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        private String url;
        private String errorText = "";
        private String modalJobCaption = "";
        private String errorFromServer = "";
        private String userInfo = "";
        private BaseActivity activity;

        public httpAddChannelTask(BaseActivity activity, String url, String modalJobCaption, String userInfo)
        {
            this.activity = activity;
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
        }

        @Override
        public boolean isVisualActivityValid()
        {
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute()
        {
            errorText = "";
            errorFromServer = "";
        }

        /**
         * Always returns a map. For invalid JSON, only "error" is set, so doInBackground finds no
         * status and reports an unknown response format.
         */
        public HashMap<String, String> parseResponse(final String json)
        {
            HashMap<String, String> params = new HashMap<String, String>();
            try
            {
                JSONObject jo = new JSONObject(json);
                final String statusValue = JsonEx.getString(jo, "status", "");
                final String errValue = JsonEx.getString(jo, "error", "");
                params.put("status", statusValue);
                params.put("error", errValue);
            }
            catch (Exception e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "subscribe error parseResponse()=" + json, e);
                params.put("error", "Неправильный формат ответа");
            }
            return params;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isVisualActivityValid())
            {
                return null;
            }

            if (modalJobCaption != null && modalJobCaption.length() > 0)
            {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }

            // тут выполняем полученный запрос на изменение параметров подписки
            try
            {
                HttpURLConnection urlConnection = (HttpURLConnection)((new URL(url)).openConnection());
                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);

                // A non-200 code, an empty body, a missing status, or a status of "false" each set
                // errorText and return early. The finally block still calls modalJobDone on each
                // of these returns.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError(TAG, String.format("error subscribing %s code=%d url=%s",
                            userInfo, responseCode, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }

                InputStream urlStream = urlConnection.getInputStream();

                final String outStrServ = StringEx.readStream(urlStream);

                if (outStrServ.length() == 0)
                {
                    errorText = "Не удалось получить ответ от сервера";
                    RVSLog.logError(TAG, String.format("error subscribing %s, empty response, url=%s",
                            userInfo, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }

                HashMap<String, String> respParams = parseResponse(outStrServ);

                String status = respParams.get("status");

                if (status == null || status.length() == 0)
                {
                    errorText = "Неизвестный формат ответа";
                    RVSLog.logError(TAG, String.format("error subscribing %s, url=%s, wrong json=%s",
                            userInfo, url, outStrServ));
                    return null;
                }

                // Only the exact value "false" counts as failure; any other non-empty status, such
                // as "true", is treated as success. The server's error text is used when present,
                // otherwise a default message.
                if (status.equals("false"))
                {
                    String errorFromServer = respParams.get("error");
                    errorText = StringEx.strDef(errorFromServer, "Не удалось добавить канал");
                    RVSLog.logError(TAG, String.format("error subscribing %s status=false, error=%s, url=%s",
                            userInfo, errorText, url));
                    return null;
                }
            }
            catch (IOException e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception subscribing %s, url=%s", userInfo,
                        StringEx.strDef(url, "null")), e);
                errorText = "Ошибка" + NClient.invalidateNetErrorText(
                        " - не удалось сделать запрос на сервер");
            }
            finally
            {
                HardJobProgress.modalJobDone();
            }

            return null;
        }

        /**
         * Maps a raw error to a user message by lowercase substring match. For example, "You
         * already following this" becomes the "already added" message. Unmatched text is logged
         * and replaced with a generic message. Null or empty input is returned unchanged.
         */
        public String invalidateErrorText(String errorText)
        {
            if (errorText == null || errorText.length() == 0)
            {
                return errorText;
            }

            errorText = errorText.toLowerCase();

            if (errorText.contains("invalid user"))
            {
                errorText = "Неверно задан пользователь";
            }
            else if (errorText.contains("you already following"))
            {
                errorText = "Канал уже добавлен";
            }
            else
            {
                RVSLog.logError(TAG, String.format("invalidateErrorText > %s", errorText));
                errorText = "Неизвестная ошибка";
            }

            return errorText;
        }

        /**
         * An error is passed through invalidateErrorText and shown in a dialog. With no error, the
         * activity is finished.
         */
        @Override
        protected void onPostExecute(Void res)
        {
            // при ошибке покажем её, иначе закрываем окно
            if (isVisualActivityValid())
            {
                if (errorText.length() > 0)
                {
                    activity.showErrorDialog("Добавить канал", invalidateErrorText(errorText));
                }
                else
                {
                    activity.finish();
                }
            }
        }
    }
}
