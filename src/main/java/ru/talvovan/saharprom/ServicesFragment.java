/*
 * Shows the user's installed applications as a sorted list with an empty-state panel, and routes
 * taps on list rows to launching, reordering, deleting or showing info for an app. Data comes from
 * AppInfo.getAppList(): fillServiceItems (or the background getServicesAsyncTask) copies the
 * non-null items, updates their order indexes, sorts them with ServicesComparator and refills the
 * shared serviceItems list, which ServiceListAdapter displays. initAllViews must run first,
 * because it finds the views, builds the adapter and its callbacks, and sets viewsReady. After
 * that, lifecycle callbacks and Handler messages either rebuild the list or only redraw it.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.listadapters.ServiceInfoItemClass;
import ru.talvovan.saharprom.listadapters.ServiceListAdapter;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.AppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.ChangeTalvovanEntitySubscriptionController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Acts as the Handler.Callback for app-wide change messages as well as a click listener, and is
 * passed to ServiceListAdapter as its final listener.
 */
public class ServicesFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Stops initAllViews from running twice for one view; it is reset to false whenever
     * onCreateView inflates a new layout, and set true at the end of initAllViews.
     */
    private boolean viewsReady = false;
    /**
     * Tab key read from the "tab_name" argument or saved state; it is passed to the host
     * activity's invalidateTabByFragment on create, start and resume.
     */
    private String tabName;

    private ListView servicesView;
    private RelativeLayout noServicesLayout;

    /**
     * This list object is never reassigned: each refresh clears and refills it in place, and the
     * same instance is the one handed to ServiceListAdapter.
     */
    private List<AppInfo.Item> serviceItems = new ArrayList<>();
    private ServiceListAdapter serviceListAdapter;

    @Override
    protected void doUseParamsFromBundle(Bundle params) {
        super.doUseParamsFromBundle(params);

        // A null bundle leaves tabName as it is, after the base class has had its turn.
        if (params == null) {
            return;
        }

        // The current tabName is passed as the default, and the field is overwritten only when the
        // bundle really contains "tab_name".
        final BundleIntentUtils.ExtendedBundleParamResult read_tab_name_param = BundleIntentUtils.getExtendedStrParamFromBundle(params, "tab_name", tabName);
        if ((read_tab_name_param != null) && (read_tab_name_param.paramExists)) {
            this.tabName = read_tab_name_param.strValue;
        }
    }

    /**
     * Static key returned through getActivityInfoForLast.
     */
    public static String getLastInfo() {
        return "main:services";
    }
    /**
     * Stores strData under "tab_name", the key that doUseParamsFromBundle and initAllViews read
     * back.
     */
    public static ServicesFragment newInstance(String strData) {
        ServicesFragment result = new ServicesFragment();

        Bundle bundle = new Bundle();
        bundle.putString("tab_name", strData);

        result.setArguments(bundle);
        return result;
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        return "ServicesFragment";
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two lines below are to measure time of services load
        long time = RVS.logLoadTest("SF.onActivityCreated>", 0);
        RVS.logLoadTest("SF.onActivityCreated<", time);
    }

    /**
     * Builds a ServiceInfoItemClass and always passes -1 as the last constructor argument; the
     * shorter overload below also fills curMsgID and title with null and textColor and orderIndex
     * with -1.
     */
    private ServiceInfoItemClass getServiceItem(String name, String startUrl, String ownUrls, int appTypeCode, String curMsgID, String title, int textColor, int orderIndex) {
        return new ServiceInfoItemClass(name, startUrl, ownUrls, appTypeCode, curMsgID, title, textColor, orderIndex, -1);
    }
    private ServiceInfoItemClass getServiceItem(String name, String startUrl, String ownUrls, int appTypeCode) {
        return getServiceItem(name, startUrl, ownUrls, appTypeCode, null, null, -1, -1);
    }
    /**
     * Rebuilds serviceItems from AppInfo on the UI thread; needRefresh only decides whether the
     * adapter is notified, and initAllViews passes false because the adapter is created after that
     * call.
     */
    private void fillServiceItems(final boolean needRefresh) {
        BaseActivity.safeRunOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                List<AppInfo.Item> ownServiceItems = new ArrayList<>();

                HashSet<AppInfo.Item> rawApps = AppInfo.getAppList();
                if (rawApps != null)
                    if (rawApps.size() > 0) {
                        for (AppInfo.Item item : rawApps) {
                            if (item != null) {
                                // An item without a name is logged as an error but is still added
                                // to the list.
                                if ((item.name == null) || (item.name.length() == 0))
                                    RVSLog.logError("Services", String.format("no name of app for %d:%d", item.catId, item.elId));

                                ownServiceItems.add(item);
                                RVSLog.logInfo("Services", "added app -> " + item.toString());
                            }
                        }
                    }

                // update order
                AppInfo.updateAppOrderIndexes(ownServiceItems);

                // sort
                Collections.sort(ownServiceItems, new ServicesComparator());

                // The local list is fully built and sorted before the shared list is swapped, so
                // the adapter sees either the old contents or the complete new ones.
                serviceItems.clear();
                serviceItems.addAll(ownServiceItems);
                // The empty-state panel and the list swap visibility after every refill.
                invalidateNoServicesLayout();

                if (needRefresh)
                    if (serviceListAdapter != null)
                        serviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorts apps by descending orderIndex, then ascending dateAdd, then name ignoring case. Null
     * items go last. Example: orderIndex 5 vs 2 gives orderResult 3, the method returns -3, and
     * the item with 5 is placed first.
     */
    public static final class ServicesComparator implements Comparator<AppInfo.Item> {

        @Override
        public int compare(AppInfo.Item leftItem, AppInfo.Item rightItem) {
            // Two nulls are equal; a single null is ordered after any non-null item.
            if ((leftItem == null) && (rightItem == null)) return 0;
            if (rightItem == null) return -1;
            if (leftItem == null) return 1;

            // first compare orderIndex
            int orderResult = leftItem.orderIndex - rightItem.orderIndex;
            // Negating the difference puts the larger orderIndex first.
            if (orderResult != 0) {
                // higher order index goes first
                return -orderResult;
            }

            // then check element add date
            int dateResult = leftItem.dateAdd - rightItem.dateAdd;
            // With equal orderIndex, the smaller dateAdd comes first, e.g. 100 vs 250 returns
            // -150.
            if (dateResult != 0) return dateResult;

            // Last tie-break: names compared case-insensitively, so "mail" and "Mail" compare
            // equal.
            return leftItem.getName().compareToIgnoreCase(rightItem.getName());
        }
    }

    /**
     * Redraws the current rows without rebuilding serviceItems; used for marks, reminders, flags
     * and download-complete messages.
     */
    public void repaintAllServices() {
        BaseActivity.safeRunOnUiThread(getParentBaseActivity(), new Runnable() {
            @Override
            public void run() {
                if (serviceListAdapter != null)
                    serviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages the base class handles are not processed again here.
        if (super.handleMessage(msg)) {
            return true;
        }

        int code = msg.what;
        switch (code) {
            case RVSHandler.RM_MARKS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_FLAGS_CHANGED: {
                repaintAllServices();

                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE: {
                repaintAllServices();

                break;
            }

            case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
                // Only these two arg1 sub-types cause a full rebuild; other online-object changes
                // are ignored.
                if ((msg.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY) || (msg.arg1 == 333)) {
                    fillServiceItems(true);
                }

                break;
            }

            // A catalog change can add or remove apps, so the list is rebuilt rather than just
            // redrawn.
            case RVSHandler.RM_CATALOG_CHANGED: {
                fillServiceItems(true);

                break;
            }

            default: {
                break;
            }
        }

        // Returns false even for messages handled above; only the base class's true result is
        // passed on.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle bundle) {
        // The root view is inflated once and kept; later calls only refresh it through
        // invalidateTotalView and return the same view.
        if (getTotalView() == null) {

            View layout_elements_for_tab = inflater.inflate(
                    R.layout.fragment_services_list, container, false);

            viewsReady = false; // всегда false, когда создается view

            setTotalView(layout_elements_for_tab);

            // bundle is the saved state; initAllViews falls back to it through getStartArguments.
            initAllViews(layout_elements_for_tab, bundle);
        } else {
            invalidateTotalView();
        }

        return getTotalView();

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStart() {
        // Assumes the host is a ContactsMainMenuActivity; any other host makes this cast throw
        // ClassCastException.
        super.onStart();

        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(this.tabName, "services_start");
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(this.tabName, "services_resume");

        // Each resume rebuilds the list from AppInfo and notifies the adapter.
        fillServiceItems(true);
        
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void initAllViews(View container, Bundle params) {
        // Repeat calls after a successful init return at once, so listeners and the adapter are
        // not created twice.
        if (viewsReady) return;

        if (container == null) {
            return;
        }

        // for creation using parameters
        Bundle args = getStartArguments(params);
        // An absent "tab_name" sets tabName to an empty string, not null.
        if (args != null) {
            tabName = BundleIntentUtils.getParamFromBundle(args, "tab_name", "");
        }

        servicesView = (ListView) container.findViewById(R.id.servicesView);
        servicesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        servicesView.setBackgroundColor(Color.parseColor("#F3F4F7"));

        ListViewDecorator.removeListViewSelect(servicesView, getParentBaseActivity(), true);

        noServicesLayout = (RelativeLayout) container.findViewById(R.id.noServicesLayout);

        // init caption layout
        LinearLayout captionViewLayout = (LinearLayout) container.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView captionView = (TextView) container.findViewById(R.id.servicesNoServicesCaptionView);
        FontController.setDefaultTypefaceToView(captionView, getParentBaseActivity());
        float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        FontController.setTextSizeToView(captionView, fontSize);
        captionView.setIncludeFontPadding(false);
        FontController.invalidateCenterTextInView(captionView, getParentBaseActivity());
        // Padding on all sides equals the caption's text size in pixels, e.g. 42 px text gives 42
        // px padding.
        int paddingAll = (int)captionView.getTextSize();
        captionViewLayout.setPadding(paddingAll, paddingAll, paddingAll, paddingAll);
        captionViewLayout.setBackground(null);

        // init add service layout
        LinearLayout addServiceViewLayout = (LinearLayout) container.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView addServiceView = (TextView) container.findViewById(R.id.servicesNoServicesAddServiceText);
        FontController.setDefaultTypefaceToView(addServiceView, getParentBaseActivity());
        FontController.setTextSizeToView(addServiceView, fontSize);
        addServiceView.setIncludeFontPadding(false);
        // Uses half the text size: 40 px text gives 20 px vertical and 40 px horizontal padding.
        paddingAll = (int)(0.5f * addServiceView.getTextSize());
        addServiceViewLayout.setPadding(paddingAll * 2, paddingAll, paddingAll * 2, paddingAll);

        // One callback is set on both the layout and its text, so a tap on either opens the
        // add-application screen.
        View.OnClickListener addServiceCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addService();
            }
        };
        addServiceViewLayout.setOnClickListener(addServiceCallback);
        addServiceView.setOnClickListener(addServiceCallback);

        // Hidden until fillServiceItems decides between the list and the empty panel.
        noServicesLayout.setVisibility(View.GONE);

        fillServiceItems(false);

        // The adapter gets four callbacks: launch, reorder, app action and info, plus this
        // fragment as a general click listener.
        serviceListAdapter = new ServiceListAdapter(getParentBaseActivity(), serviceItems,
                // 1. button to handle services from list
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The row's tag must be an AppInfo.Item; other clicks are ignored.
                        Object param = view.getTag();
                        if (param == null) return;

                        if (!(param instanceof AppInfo.Item)) return;

                        AppInfo.Item app = (AppInfo.Item)param;

                        // An app with its own start action runs that action; otherwise it opens as
                        // a web app in WebAppUrlActivity.
                        if (app.start != null) {

                            app.start.doAction(getParentBaseActivity());

                        } else {
                            // get app params
                            String appServiceAddress = app.name;
                            String appServiceStartUrl = app.url;
                            String ownUrls = app.ownUrls;
                            // For example, catId 12 and elId 345 give "12:345".
                            String elementIds = String.format("%d:%d", app.catId, app.elId);

                            // A null or empty start URL launches nothing; the user sees an error
                            // dialog and the item is logged.
                            if ((appServiceStartUrl != null) && (appServiceStartUrl.length() > 0)) {
                                Intent startAppIntent = new Intent(getParentBaseActivity(), WebAppUrlActivity.class);
                                BundleIntentUtils.putParamToIntent(startAppIntent, "web_app_title_param", StringEx.strDef(appServiceAddress, ""));
                                BundleIntentUtils.putParamToIntent(startAppIntent, "web_app_start_url_param", StringEx.strDef(appServiceStartUrl, ""));
                                BundleIntentUtils.putParamToIntent(startAppIntent, "web_app_own_urls_param", StringEx.strDef(ownUrls, ""));
                                BundleIntentUtils.putParamToIntent(startAppIntent, "web_app_element_ids_param", StringEx.strDef(elementIds, ""));

                                BaseActivity.safeStartIntent(ServicesFragment.this, startAppIntent, "sf:start_app");
                            } else {
                                DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Приложения", String.format("Не задана стартовая ссылка для приложения (%d:%d)", app.catId, app.elId), 0), null, true);
                                RVSLog.logError("Services", "! no startUrl for " + app.toString());
                            }
                        }
                    }
                },
                // 2. change position of application
                new ServiceListAdapter.ChangeAppPositionListener() {
                    @Override
                    public void onAppPositionInListChanged(AppInfo.Item app, int newPlace) {
                        // Moves app one place: newPlace 0 moves it up, any other value moves it
                        // down. Example: [A,B,C] with B and newPlace 0 gives target 0 and result
                        // [B,A,C]; newPlace 1 gives target 2, which is the last slot, so B is
                        // appended, giving [A,C,B].
                        if (serviceItems == null) return;
                        if (app == null) return;

                        // If app is not in the list, indexOf gives -1, the index stays unchanged,
                        // and the bounds check below returns.
                        int originalIndex = serviceItems.indexOf(app);
                        if (originalIndex >= 0) {
                            if (newPlace == 0) {
                                --originalIndex;
                            } else {
                                ++originalIndex;
                            }
                        }

                        ArrayList<AppInfo.Item> itemsCopy = new ArrayList<>();

                        itemsCopy.addAll(serviceItems);

                        // Moving the first item up or the last item down goes out of range and
                        // leaves the order as it was.
                        if ((originalIndex < 0) || (originalIndex >= itemsCopy.size())) return;

                        // When the target is the last slot, the app is appended after the removal
                        // instead of being inserted at an index.
                        boolean lastMove = (originalIndex == itemsCopy.size() - 1);

                        itemsCopy.remove(app);
                        if (lastMove) {
                            itemsCopy.add(app);
                        } else {
                            itemsCopy.add(originalIndex, app);
                        }

                        // The new order is stored through AppInfo before the visible list changes.
                        AppInfo.uiStoreOrderOfApplicationElements(itemsCopy);

                        // show the new order
                        if ((servicesView == null) || (serviceListAdapter == null)) return;

                        final ArrayList<AppInfo.Item> itemsToShow = itemsCopy;
                        // The shared list is replaced inside a Runnable posted to the list view,
                        // then the adapter is notified.
                        servicesView.post(new Runnable() {
                            @Override
                            public void run() {
                                serviceItems.clear();
                                serviceItems.addAll(itemsToShow);

                                serviceListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                },
                // 3. application action: delete app and so on
                new ServiceListAdapter.AppActionListener() {
                    @Override
                    public void onAppAction(AppInfo.Item item, int actionCode) {
                        if (item == null) return;

                        // Only action code 0 is handled; every other code does nothing.
                        if (actionCode == 0) {
                            // for inner application
                            if (item.catId == -3) {
                                DialogInfo questDialogInfo = new DialogInfo("Приложения", "Удалить приложение?", 2, -1);
                                DialogActivity.showDialogForActivity(getParentBaseActivity(), questDialogInfo, new DialogInfo.IDialogResult() {
                                    @Override
                                    public void onDialogResult(DialogInfo dialogInfo, int dialogResult) {
                                        // Only dialog result 2 continues; any other result keeps
                                        // the app.
                                        if (dialogResult == 2) {

                                            if ((servicesView == null) || (serviceListAdapter == null)) return;

                                            servicesView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppInfo.uiRemoveInnerApplication(item);
                                                    serviceItems.remove(item);

                                                    serviceListAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }, false);
                            } else {
                                DialogInfo questDialogInfo = new DialogInfo("Приложения", "Удалить приложение?", 2, -1);
                                DialogActivity.showDialogForActivity(getParentBaseActivity(), questDialogInfo, new DialogInfo.IDialogResult() {
                                    @Override
                                    public void onDialogResult(DialogInfo dialogInfo, int dialogResult) {
                                        if (dialogResult == 2) {
                                            // look and read app element
                                            Element appElement = Container.ensureElementByID(item.elId, item.catId);

                                            // The row removal is posted to the list view, while
                                            // the unsubscribe below runs immediately in this
                                            // callback.
                                            if ((servicesView != null) && (serviceListAdapter != null)) {
                                                servicesView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        serviceItems.remove(item);
                                                        serviceListAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            // change subscription to unsubscribe
                                            ChangeTalvovanEntitySubscriptionController.changeApplicationSubscription(appElement, getParentBaseActivity(), false, "Приложения", true);
                                        }
                                    }
                                }, false);
                            }
                        }
                    }

                },
                // 4. info
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows element info for the tagged app using its elId and catId; a null
                        // view or a tag of another type is ignored.
                        if (view == null) return;

                        Object catEl = view.getTag();
                        if (!(catEl instanceof AppInfo.Item)) return;

                        AppInfo.Item app = (AppInfo.Item)catEl;

                        int idEl = app.elId;
                        int idCategory = app.catId;

                        BaseActivity.showInfoForElement(getParentBaseActivity(), idEl, idCategory);
                    }
                },
                this
        );

        servicesView.setDivider(null);
        servicesView.setAdapter(serviceListAdapter);

        // Tells the host activity's tab that the fragment's views now exist.
        ContactsMainMenuActivity parent = (ContactsMainMenuActivity)getActivity();
        parent.invalidateTabByFragment(this.tabName, "services_create");

        // fire flags
        viewsReady = true;

    }

    /**
     * Delegates to the host activity, so it needs a ContactsMainMenuActivity host like the
     * lifecycle calls above.
     */
    private void addService()
    {
        ((ContactsMainMenuActivity)getActivity()).startAddApplicationActivity();
    }

    /**
     * A null or empty serviceItems shows the empty panel and hides the list; otherwise the
     * reverse, and null views are skipped.
     */
    private void invalidateNoServicesLayout() {

        boolean haveServices = ((serviceItems != null) && (serviceItems.size() > 0));

        if (noServicesLayout != null) {
            noServicesLayout.setVisibility(haveServices ? View.GONE : View.VISIBLE);
        }
        if (servicesView != null) {
            servicesView.setVisibility(haveServices ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void doSaveStateToBundle(Bundle outState) {
        // A null bundle saves nothing; a null tabName is saved as "", and any exception while
        // writing is swallowed.
        if (outState == null) {
            return;
        }

        try {
            BundleIntentUtils.putParamToBundle(outState, "tab_name", StringEx.strDef(tabName, ""));
        } catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Builds the same sorted list as fillServiceItems, but in the background thread; onPostExecute
     * then swaps it into the fragment's list while synchronized on that list, notifies the adapter
     * if asked, and updates the empty panel.
     */
    public static class getServicesAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private List<AppInfo.Item> ownServiceItems = new ArrayList<>();
        private ServicesFragment servicesFragment;
        private boolean needRefresh = false;

        /**
         * Valid only while the fragment reference exists and its parent activity passes
         * BaseActivity.isActivityValid.
         */
        @Override
        public boolean isVisualActivityValid() {
            return (servicesFragment != null)
                    && (BaseActivity.isActivityValid(servicesFragment.getParentBaseActivity()));
        }
        public getServicesAsyncTask(ServicesFragment servicesFragmentArg, boolean needRefreshArg) {
            servicesFragment = servicesFragmentArg;
            needRefresh = needRefreshArg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // check activity
            if (!isVisualActivityValid()) return null;

            // do data operations
            ownServiceItems.clear();

            // Null entries are skipped; items without names are logged and still kept, as in
            // fillServiceItems.
            HashSet<AppInfo.Item> rawApps = AppInfo.getAppList();
            if (rawApps != null)
                if (rawApps.size() > 0)
                    for (AppInfo.Item item : rawApps) {
                        if (item != null) {
                            if ((item.name == null) || (item.name.length() == 0))
                                RVSLog.logError("Services", String.format("no name of app for %d:%d", item.catId, item.elId));

                            ownServiceItems.add(item);
                            RVSLog.logInfo("Services", "added app -> " + item.toString());
                        }
                    }

            // update order
            AppInfo.updateAppOrderIndexes(ownServiceItems);

            // sort
            Collections.sort(ownServiceItems, new ServicesComparator());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // проверить валидность фрагмента
            if (!isVisualActivityValid()) return;

            // синхронно заменить список
            synchronized (servicesFragment.serviceItems) {
                servicesFragment.serviceItems.clear();
                servicesFragment.serviceItems.addAll(ownServiceItems);
            }

            // needRefresh controls only the adapter notification; the empty-panel update below
            // always runs.
            if (needRefresh)
                if (servicesFragment.serviceListAdapter != null)
                    servicesFragment.serviceListAdapter.notifyDataSetChanged();

            // invalidate layout
            servicesFragment.invalidateNoServicesLayout();
        }
    }
}
