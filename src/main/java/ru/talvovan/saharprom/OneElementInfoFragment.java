/*
 * Shows the details of one catalog element. A background reload task reads the element's stored
 * content and turns its tags into a sorted list of info items: title link, requisites or contacts,
 * messenger links, parent and child groups, apps and the avatar. Back on the UI thread it builds
 * one row per non-null item and swaps the rows into the scroll content. Only one task runs at a
 * time and gets a snapshot of the fragment's display settings. On resume an
 * UnknownElements.Request actualizes the element, then its parents, then its children before the
 * final reload.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.catalog.UnknownElements;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ElementInfoItemClass;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.listadapters.UserInfoListAdapter;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.ChangeTalvovanEntitySubscriptionController;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditSettingsInfoHelper;
import ru.talvovan.saharprom.utils.ElementInfoAvatarDrawableValidator;
import ru.talvovan.saharprom.utils.ElementsInfoTreesRepresentation;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.LiveStatusViewValidator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OwnWebView;
import ru.talvovan.saharprom.utils.PermissionIntentCallbackCodes;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Implements Handler.Callback for app messages in handleMessage. Is set in initAllViews as the
 * click listener of several views; onClick dispatches on the view id.
 */
public class OneElementInfoFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    private static int htmlHeightInPx = -1;
    private static String htmlForGoogleMapLocationInfo = null;
    private static String SCALE_FOR_COMPANY_GROUP_AVATAR = "1.2f";
    /**
     * Info text measured longer than this many lines in ownFillLayoutWithInfo starts collapsed to
     * it, with an expand arrow below.
     */
    public final static int MAX_LINES_COUNT_FOR_INFO_TEXT = 7;
    /**
     * Passed to ElementsInfoTreesRepresentation.fillLayoutWithTreeElements as the number of tree
     * elements shown before its more element.
     */
    public final static int MAX_ELEMENTS_TO_SHOW_BEFORE_MORE_ELEMENT = 3;
    /**
     * The MODE values serve twice. They are the mode handed to
     * UnknownElements.Request.runUpdateElementInfo, which doActualized switches on. They are also
     * the customId of list info items, where PARENTS and CHILDREN pick which avatar map the tree
     * views go into.
     */
    public final static int MODE_REQUEST_ELEMENT = 10;
    public final static int MODE_REQUEST_ELEMENT_PARENTS = 11;
    public final static int MODE_REQUEST_ELEMENT_CHILDREN = 12;
    /**
     * Static and volatile, so one counter is shared by every fragment instance and reload task and
     * read from both the background and UI threads. onPreExecute resets it to 0. Any value above 0
     * makes each stage of a reload stop and onPostExecute drop the partial result.
     */
    private static volatile int cancelCount = 0;
    /**
     * The element shown. It is read from the "bundle_param_element" argument in initAllViews and
     * replaced by doUseParamsFromBundle when saved state holds that key. Most methods treat null
     * as nothing to show.
     */
    private Element element;
    private LinearLayout infoContent;
    private ScrollView infoScrollView;
    NJobOnlineSend job;
    /**
     * True while the avatar is shown full size. The avatar click toggles it, and each reload task
     * gets it so a rebuilt avatar keeps its size.
     */
    private boolean avatarFullSize;
    /** неактуализированный на сервере элемент */
    private boolean actualizingElement;
    /**
     * Created on first use by getActualizeRequest and reused for the element, parent and child
     * actualization steps.
     */
    private UnknownElements.Request request;
    /**
     * Taken from the last published reload: the summed count returned by tree filling, and the
     * elements whose avatars sit in the trees. RM_CATALOG_CHANGED reloads when a changed company
     * or community intersects this list.
     */
    private int additionalElementsCount;
    private ArrayList<Element> additionalElements;
    private ImageButton btnLiveStatusSend;
    private EditText liveStatusEditText;
    private LinearLayout liveStatusEditLayout;
    private TextView liveStatusText;
    private ScrollView liveStatusScrollView;
    private LinearLayout liveStatusLayout;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImg;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImgView;

    private TextView addToContactsCaption;
    private LinearLayout addToContactsLayout;
    private LinearLayout editSettingsLayout;
    /**
     * Items of the last published reload, already sorted by InfoItemComparator.
     */
    private ArrayList<ElementInfoItemClass> infoItems;
    /**
     * Operation id of the element's record at the last load that finished uncancelled.
     * reloadInfoIfNeeded reloads only when the stored id has grown past it; -1 means nothing
     * loaded yet.
     */
    private int lastOperationIncId;
    /**
     * Operation id read just before the element actualization request; doActualized compares
     * against it to log whether the data changed.
     */
    private int operationIncIdBeforeRequest;
    /**
     * Text sizes in sp for the first and second lines of info rows and trees. initTextSizes sets
     * them from the theme, or else from the contacts group name size.
     */
    private float firstLineTextSizeInSp;
    private float secondLineTextSizeInSp;
    /**
     * Pixel width of the left column where row icons sit; the text of icon rows starts after it.
     */
    private int totalLeftOffset;
    /**
     * True after a reload finished without cancel. onResume then reloads only when the operation
     * id changed.
     */
    private boolean initialLoadComplete;
    /**
     * Whether the map web view was left open. Each reload task gets it and writes it back in
     * onPostExecute.
     */
    private boolean googleGeoLocationVisible;
    /**
     * Image views of parent and child tree avatars, keyed by element, as published by the last
     * reload. RM_DOWNLOAD_COMPLETE removes an entry when it sets the downloaded avatar, so each
     * view is updated once per load.
     */
    private HashMap<Element, ImageView> parentsWithAvatarViews;
    private HashMap<Element, ImageView> childrenWithAvatarViews;
    /**
     * Avatar view and its surrounding layouts from the last reload. The avatar click and
     * invalidateAvatarIfNeeded use them to resize through UserInfoListAdapter.changeImageSize.
     */
    private ImageView avatarImgView = null;
    private LinearLayout channelParentLayout = null;
    private TextView channelBtnTxt;
    private LinearLayout channelActualLayout;
    /**
     * Guards initAllViews so a view is set up only once. onCreateView clears it before
     * initializing a freshly inflated view.
     */
    private boolean viewsReady;
    /**
     * Live status expand state. It is reset to true in onStop and kept in step with
     * LiveStatusViewValidator's result.
     */
    private boolean liveStatusExpanded;
    /**
     * Largest avatar url found in the element content. A download message carrying this exact
     * string triggers a reload.
     */
    private String maxAvatar = null;
    /**
     * Edit settings href fetched by the last reload. onSettingsBtnClick resolves it again through
     * EditSettingsInfoHelper before opening it.
     */
    private String urlEditSettings = null;
    /** The unique name the name-change screen returned; shown instead of the stored one. */
    private String changedCommunityName = null;
    /**
     * The running reload task, or null. doReloadInfo starts a new one only when this is null, and
     * onPostExecute clears it in its finally block.
     */
    private reloadElementInfoAsyncTask reloadInfoTask = null;

    // posts a reload request for the current element (handled in handleMessage)
    Runnable reloadInfoRunnable = new Runnable() {
        @Override
        public void run() {
            RVSHandler.post(RVSHandler.RM_NEED_TO_RELOAD_ELEMENT_INFO, 0, 0, element);
        }
    };

    /**
     * Orders info items by ascending priority, with nulls last. ownReloadInfo gives each item its
     * list position as priority, the actualizing row -1 and the avatar -100. So priorities 0, 1,
     * 2, -100, -1 sort to -100, -1, 0, 1, 2: the avatar, then the progress row, then the rest in
     * the order they were added.
     */
    public static final class InfoItemComparator implements Comparator<ElementInfoItemClass> {
        @Override
        public int compare(ElementInfoItemClass lhs, ElementInfoItemClass rhs) {
            if (lhs == null && rhs == null) return 0;
            if (rhs == null) return -1;
            if (lhs == null) return 1;
            return lhs.getItemPriority() - rhs.getItemPriority();
        }
    }

    private void validateHtmlForGoogleMapLocationInfo(Context context) {
        htmlForGoogleMapLocationInfo = null;
    }

    /**
     * Builds the fragment with the element string under "bundle_param_element", the key that
     * initAllViews, doSaveStateToBundle and doUseParamsFromBundle all use.
     */
    public static OneElementInfoFragment newInstance(OneElementFragmentsPagerAdapter.OneElementFragmentInfo fragmentInfo) {
        OneElementInfoFragment fragment = new OneElementInfoFragment();
        Bundle args = new Bundle();
        args.putString("bundle_param_element", fragmentInfo.elementAsStr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every collection starts empty, so onPostExecute and handleMessage can clear and fill them
     * without null checks; views stay unset until initAllViews.
     */
    public OneElementInfoFragment() {
        element = null;
        infoScrollView = null;
        additionalElementsCount = 0;
        additionalElements = new ArrayList<>();
        this.infoItems = new ArrayList<>();
        avatarFullSize = false;
        lastOperationIncId = -1;
        operationIncIdBeforeRequest = lastOperationIncId;
        firstLineTextSizeInSp = 0;
        secondLineTextSizeInSp = 0;
        totalLeftOffset = 0;
        initialLoadComplete = false;
        googleGeoLocationVisible = false;
        parentsWithAvatarViews = new HashMap<>();
        childrenWithAvatarViews = new HashMap<>();
        viewsReady = false;
        liveStatusExpanded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validateHtmlForGoogleMapLocationInfo(getParentBaseActivity());
    }

    /**
     * Binds and styles the views of the inflated layout and reads the element from the start
     * arguments. It then computes text sizes and the left offset and updates the install button.
     * Setting viewsReady at the end makes a second call return at once; a null view leaves
     * viewsReady false.
     */
    public void initAllViews(View view, Bundle savedInstanceState) {
        if (viewsReady) return;
        if (view == null) return;
        element = null;
        Bundle args = getStartArguments(savedInstanceState);
        if (args != null) {
            // A missing argument hands the empty string to Container.ensureElementFromStr.
            element = Container.ensureElementFromStr(BundleIntentUtils.getParamFromBundle(args, "bundle_param_element", ""));
        }
        // Rows go into infoContent instead of this list view, so the list is hidden.
        ListView infoListView = (ListView) view.findViewById(R.id.otherUserInfoListView);
        if (infoListView != null) {
            ListViewDecorator.removeListViewSelect(infoListView, getParentBaseActivity(), true);
            infoListView.setVisibility(View.GONE);
        }
        liveStatusScrollView = (ScrollView) view.findViewById(R.id.userInfoLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) view.findViewById(R.id.userInfoLiveStatusLayout);
        liveStatusText = (TextView) view.findViewById(R.id.userInfoLiveStatusText);
        FontController.setTextSizeToViewMedium(liveStatusText);
        liveStatusBtnLayout = (RelativeLayout) view.findViewById(R.id.userInfoLiveStatusBtnLayout);
        liveStatusBtnImg = (ImageView) view.findViewById(R.id.userInfoLiveStatusBtnImg);
        BaseActivity activity = getParentBaseActivity();
        liveStatusEditLayout = (LinearLayout) view.findViewById(R.id.otherUserLiveStatusEditLayout);
        liveStatusEditText = (EditText) view.findViewById(R.id.otherUserLiveStatusEditText);
        OldCompat.setBackground(liveStatusEditText, new ColorDrawable(Color.TRANSPARENT));
        FontController.setTextSizeToViewMedium(liveStatusEditText);
        btnLiveStatusSend = (ImageButton) view.findViewById(R.id.otherUserLiveStatusBtnSend);
        btnLiveStatusSend.setBackgroundColor(Color.TRANSPARENT);
        btnLiveStatusSend.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        btnLiveStatusSend.setOnClickListener(this);
        // Live status and its editor start hidden; invalidateLiveStatusLayout decides about them
        // later.
        if (liveStatusLayout != null) liveStatusLayout.setVisibility(View.GONE);
        if (liveStatusEditText != null) liveStatusEditText.setVisibility(View.GONE);
        if (liveStatusEditLayout != null) liveStatusEditLayout.setVisibility(View.GONE);
        preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementInfoFragmentPreloaderLayout);
        preloaderImgView = (ImageView) view.findViewById(R.id.oneElementInfoFragmentPreloaderImageView);
        preloaderLayout.setVisibility(View.GONE);
        // The preloader icon is 1.5 times the default image size, e.g. a 48x48 default gives
        // 72x72.
        int wSize = (int) (1.5f * ResImages.getInstance().defWidth);
        int hSize = (int) (1.5f * ResImages.getInstance().defHeight);
        preloaderImgView.setLayoutParams(new LinearLayout.LayoutParams(wSize, hSize));
        // getConstantState().newDrawable().mutate() gives this view its own drawable state.
        // Changes made to it here or later do not reach other drawables from the same resource.
        Drawable drawable = ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
        OldCompat.setBackground(preloaderImgView, drawable);
        addToContactsLayout = (LinearLayout) view.findViewById(R.id.otherUserInfoAddToContactsLayout);
        addToContactsCaption = (TextView) view.findViewById(R.id.otherUserInfoAddToContactsCaption);
        // The rounded button resource is copied, set, copied again and the second copy recoloured
        // green. The cast requires the resource to be a GradientDrawable; a null resource leaves
        // the caption without background.
        Drawable btnConversationStatus = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (btnConversationStatus != null) {
            Drawable drawablePatient = btnConversationStatus.getConstantState().newDrawable().mutate();
            OldCompat.setBackground(addToContactsCaption, drawablePatient);
            Drawable bgPatient = addToContactsCaption.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)bgPatient).setColor(Color.parseColor("#00B300"));
            OldCompat.setBackground(addToContactsCaption, bgPatient);
        }
        // 5 dp is converted to pixels for the current density, e.g. 10 px at density 2. The
        // caption gets four times that on its sides.
        int paddingDp = 5;
        int paddingPx = FontController.getPixelsFromDP(paddingDp, activity);
        FontController.setDefaultTypefaceToView(addToContactsCaption, activity);
        addToContactsCaption.setTextColor(Color.parseColor("#FFFFFF"));
        FontController.setTextSizeToView(addToContactsCaption, FontAdjustmentRepresentationController.getMessagesTextSPSize());
        addToContactsCaption.setTypeface(addToContactsCaption.getTypeface(), Typeface.BOLD);
        addToContactsLayout.setPadding(0, paddingPx, 0, paddingPx);
        addToContactsLayout.setBackgroundColor(Color.parseColor("#e7f2f6"));
        addToContactsCaption.setPadding(4*paddingPx, paddingPx, 4*paddingPx, paddingPx);
        addToContactsCaption.setOnClickListener(this);
        addToContactsLayout.setOnClickListener(this);

        // The edit settings layout from the xml stays hidden. The reload task adds its own
        // settings row to the content when an edit url is available.
        editSettingsLayout = (LinearLayout) view.findViewById(R.id.otherUserInfoEditSettingsLayout);
        TextView editSettingsCaption = (TextView) view.findViewById(R.id.otherUserInfoEditSettingsCaption);
        Drawable btnEditSettingsBg = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (btnEditSettingsBg != null) {
            Drawable drawableBtn = btnEditSettingsBg.getConstantState().newDrawable().mutate();
            OldCompat.setBackground(editSettingsCaption, drawableBtn);
            Drawable bgBtn = editSettingsCaption.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)bgBtn).setColor(Color.parseColor("#FFA247"));
            OldCompat.setBackground(editSettingsCaption, bgBtn);
        }
        FontController.setDefaultTypefaceToView(editSettingsCaption, activity);
        editSettingsCaption.setTextColor(Color.parseColor("#FFFFFF"));
        FontController.setTextSizeToView(editSettingsCaption, FontAdjustmentRepresentationController.getMessagesTextSPSize());
        editSettingsCaption.setTypeface(editSettingsCaption.getTypeface(), Typeface.BOLD);
        editSettingsLayout.setBackgroundColor(Color.parseColor("#e7f2f6"));
        editSettingsLayout.setPadding(0, paddingPx, 0, paddingPx);
        editSettingsCaption.setPadding(4*paddingPx, paddingPx, 4*paddingPx, paddingPx);
        editSettingsLayout.setVisibility(View.GONE);
        editSettingsCaption.setOnClickListener(this);
        editSettingsLayout.setOnClickListener(this);
        // infoContent receives the row layouts that each finished reload builds.
        infoScrollView = (ScrollView) view.findViewById(R.id.otherUserInfoScrollView);
        infoContent = (LinearLayout) view.findViewById(R.id.otherUserInfoContent);
        if (infoScrollView != null) infoScrollView.setVisibility(View.VISIBLE);
        // Order matters here. Text sizes and the offset must exist before doReloadInfo copies them
        // into the task, and invalidateAddLayout needs the element read above.
        initTextSizes();
        initLeftOffset();
        invalidateAddLayout();
        viewsReady = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RVS.logLoadTest("OEIF.onActivityCreated<", RVS.logLoadTest("OEIF.onActivityCreated>", 0L));
    }

    /**
     * Inflates and initializes the layout only when BaseFragment holds no view yet. A retained
     * view is invalidated and returned again, so the fields bound in initAllViews stay valid
     * across view recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View totalView = getTotalView();
        if (totalView == null) {
            totalView = inflater.inflate(R.layout.fragment_other_user_info, container, false);
            viewsReady = false;
            setTotalView(totalView);
            initAllViews(totalView, savedInstanceState);
        } else {
            invalidateTotalView();
        }
        return getTotalView();
    }

    /**
     * Starts from 0.9 and 0.7 of the contacts group name size, then tries the theme's
     * textAppearanceMedium and textAppearanceSmall text sizes. Each pixel size is converted to sp
     * and rounded, e.g. 17.6 sp becomes 18. Any exception keeps the first values. The nested
     * finally blocks recycle each typed array even when the other call throws.
     */
    public void initTextSizes() {
        Context context = ApplicationCustom.getAppContext();
        Resources resources = context.getResources();
        firstLineTextSizeInSp = FontAdjustmentRepresentationController.getContactsGroupNameSPSize() * 0.9f;
        secondLineTextSizeInSp = FontAdjustmentRepresentationController.getContactsGroupNameSPSize() * 0.7f;
        if (context != null && resources != null) {
            try {
                TypedValue typedValueMedium = new TypedValue();
                TypedValue typedValueSmall = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValueMedium, true);
                context.getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValueSmall, true);
                int[] attribute = new int[] { android.R.attr.textSize };
                TypedArray arrayMedium = context.obtainStyledAttributes(typedValueMedium.data, attribute);
                try {
                    TypedArray arraySmall = context.obtainStyledAttributes(typedValueSmall.data, attribute);
                    try {
                        int sizeMedium = arrayMedium.getDimensionPixelSize(0, -1);
                        int sizeSmall = arraySmall.getDimensionPixelSize(0, -1);
                        // these values - in physical pixels
                        float textSizeMediumSp = FontController.getSPFromPixels(sizeMedium, context);
                        float textSizeSmallSp = FontController.getSPFromPixels(sizeSmall, context);
                        float roundedTextSizeMediumSp = Math.round(textSizeMediumSp);
                        float roundedTextSizeSmallSp = Math.round(textSizeSmallSp);
                        firstLineTextSizeInSp = roundedTextSizeMediumSp;
                        secondLineTextSizeInSp = roundedTextSizeSmallSp;
                    } finally {
                        arraySmall.recycle();
                    }
                } finally {
                    arrayMedium.recycle();
                }
            } catch (Exception e) {
                // theme text sizes unavailable - the defaults above stay
            }
        }
    }

    /**
     * Width of the icon column as given by ElementsInfoTreesRepresentation for the parent
     * activity; rows and trees indent by it.
     */
    public void initLeftOffset() {
        totalLeftOffset = ElementsInfoTreesRepresentation.getDefLeftOffset(getParentBaseActivity());
    }

    private String getCurrElementLiveMsg() {
        return null;
    }

    /**
     * The result set keeps insertion order. Departments (catId 2 children) come first, then the
     * inner org or root app element, then the groups from the talvovan_parent_group tag. Duplicates
     * collapse. allTags must not be null.
     */
    public static LinkedHashSet<Element> getElementParentGroups(Element ownElement, HashMap<String, String> allTags) {
        LinkedHashSet<Element> elements = new LinkedHashSet<>();
        //надо получить родительские элементы, для начала - возможно департамент
        if (elementIsDepartmentOfInnerOrg(ownElement) && ownElement != null) {
            LinkedHashSet<Element> childs = new LinkedHashSet<>();
            childs.addAll(ownElement.getChilds());
            // Only catId 2 children count here; ownReloadInfo later lists these for a department
            // as Сотрудники.
            for (Element child : childs) {
                if (child != null && child.getCatId() == 2) elements.add(child);
            }
        }
        // Adds the mode's top element as a parent of any other element. In the one-org center mode
        // this is the inner org; in the inner org and inner com app modes it is the root app
        // element. The top element is not added as its own parent.
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            if (!InnerOrgElement.isElementInnerOrg(ownElement)) {
                Element innerOrg = InnerOrgElement.getInnerOrgElement();
                if (innerOrg != null) elements.add(innerOrg);
            }
        } else if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            if (!RootAppElement.isElementRootAppElement(ownElement)) {
                Element rootApp = RootAppElement.getRootAppElement();
                if (rootApp != null) elements.add(rootApp);
            }
        }
        String tagKey = "talvovan_parent_group";
        String talvovanParentGroupStr = StringEx.strDef(allTags.get(tagKey), "");
        ArrayList<Element> extendedParentGroups = new ArrayList<>();
        // An empty tag skips parsing; otherwise the parsed elements are appended after the top
        // element.
        if (talvovanParentGroupStr.length() > 0) Container.ensureElementsFillFromStr(extendedParentGroups, talvovanParentGroupStr, 4);
        if (extendedParentGroups.size() > 0) elements.addAll(extendedParentGroups);
        return elements;
    }

    /** проверка на то, является ли группа/сообщество
     * "отделом" внутренней организации
     * */
    public static boolean elementIsDepartmentOfInnerOrg(Element ownElement) {
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()) {
            if (ownElement != null && ownElement.getCatId() == 4) {
                String orgType = ownElement.getTagValueFromContent("group_in_org_type", "").toLowerCase();
                if (orgType.equals("отдел")) return true;
            }
        }
        return false;
    }

    /**
     * The inner org and root app elements take their children from the stored section list instead
     * of the talvovan_subgroups tag. The element itself is always removed from its own children.
     */
    public static LinkedHashSet<Element> getElementChildrenGroups(Element ownElement, HashMap<String, String> allTags) {
        LinkedHashSet<Element> result = new LinkedHashSet<>();
        boolean mapElementsAdded = false;
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            // mapElementsAdded is set even when the section list is null. For the top element the
            // talvovan_subgroups tag is then never read, and the result may stay empty.
            if (InnerOrgElement.isElementInnerOrg(ownElement)) {
                mapElementsAdded = true;
                if (InnerOrgElement.innerOrgSections != null) result.addAll(InnerOrgElement.innerOrgSections);
            }
        } else if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            if (RootAppElement.isElementRootAppElement(ownElement)) {
                mapElementsAdded = true;
                if (RootAppElement.rootAppInnerSections != null) result.addAll(RootAppElement.rootAppInnerSections);
            }
        }
        if (!mapElementsAdded) {
            String tagKey = "talvovan_subgroups";
            String talvovanSubGroupsStr = StringEx.strDef(allTags.get(tagKey), "");
            ArrayList<Element> extendedSubGroups = new ArrayList<>();
            if (talvovanSubGroupsStr.length() > 0) Container.ensureElementsFillFromStr(extendedSubGroups, talvovanSubGroupsStr, 4);
            if (extendedSubGroups.size() > 0) result.addAll(extendedSubGroups);
        }
        // The sections may contain the top element itself; it is removed so it does not list
        // itself as a child.
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            if (InnerOrgElement.isElementInnerOrg(ownElement)) result.remove(ownElement);
        } else if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            if (RootAppElement.isElementRootAppElement(ownElement)) result.remove(ownElement);
        }
        return result;
    }

    /**
     * Parses the talvovan_apps tag into an ordered set without duplicates. An empty or missing tag
     * gives an empty set; allTags must not be null.
     */
    public static LinkedHashSet<Element> getElementApps(Element ownElement, HashMap<String, String> allTags) {
        LinkedHashSet<Element> result = new LinkedHashSet<>();
        String tagKey = "talvovan_apps";
        String talvovanAppsStr = StringEx.strDef(allTags.get(tagKey), "");
        ArrayList<Element> extendedApps = new ArrayList<>();
        if (talvovanAppsStr.length() > 0) Container.ensureElementsFillFromStr(extendedApps, talvovanAppsStr, 4);
        if (extendedApps.size() > 0) result.addAll(extendedApps);
        return result;
    }

    /**
     * Works like getElementApps for the mobile_apps tag.
     */
    public static LinkedHashSet<Element> getElementMobileApps(Element ownElement, HashMap<String, String> allTags) {
        LinkedHashSet<Element> result = new LinkedHashSet<>();
        String tagKey = "mobile_apps";
        String mobileAppsStr = StringEx.strDef(allTags.get(tagKey), "");
        ArrayList<Element> extendedApps = new ArrayList<>();
        if (mobileAppsStr.length() > 0) Container.ensureElementsFillFromStr(extendedApps, mobileAppsStr, 4);
        if (extendedApps.size() > 0) result.addAll(extendedApps);
        return result;
    }

    /**
     * Every reload path in this class goes through here to doReloadInfo.
     */
    public void reloadInfo(String whoCalled) {
        doReloadInfo();
    }

    public void doReloadInfo() {
        // At most one task runs. A request made while one is in flight returns without queuing, so
        // changes that arrive then show only after a later reload. The task gets a copy of the
        // current element, flags, offset and text sizes, plus the four click listeners that need
        // this fragment.
        if (reloadInfoTask != null) return;
        (reloadInfoTask = new reloadElementInfoAsyncTask(this, element, actualizingElement, avatarFullSize, totalLeftOffset,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        ImageView imgView = (ImageView) v;
                        Object tagObj = v.getTag();
                        // A view without a tag counts as "large=false". When the tag contains it
                        // the call passes true, the flag other callers use for full size, so each
                        // tap switches between the two sizes. avatarFullSize follows, so later
                        // reloads and configuration changes keep the choice.
                        String tag = tagObj != null ? tagObj.toString() : "large=false";
                        boolean smallSize = tag.contains("large=false");
                        UserInfoListAdapter.changeImageSize(imgView, channelParentLayout, channelBtnTxt, channelActualLayout, smallSize, getParentBaseActivity(), totalLeftOffset);
                        avatarFullSize = !avatarFullSize;
                    }
                },
                new View.OnClickListener() {//from view click -> view.tag -> element -> channel -> channel info
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        try {
                            // The channel button carries the element as its tag. Any exception is
                            // caught and the click then does nothing, including the cast when the
                            // host is not a OneElementActivity.
                            Element channelElement = (Element) v.getTag();
                            if (channelElement != null) {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("bundle_param_element", Element.getElementAsString(channelElement));
                                OneElementActivity oea = (OneElementActivity) getActivity();
                                if (oea != null) {
                                    String action = StringEx.safeGetStringFromRes(OneElementInfoFragment.this, R.string.action_element_forums);
                                    // Opens the element's forums fragment, chosen by the action
                                    // string, with the element as its parameter.
                                    oea.elementRepresentationController.launchFragment(action, params, false);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                },
                firstLineTextSizeInSp, secondLineTextSizeInSp, googleGeoLocationVisible,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        // Walks a chain of tags: the clicked view leads to its layout, the layout
                        // to an OwnWebView, and the web view to its HTML string. Any missing or
                        // mistyped link ends the click.
                        Object tag = v.getTag();
                        if (tag == null) return;
                        if (!(tag instanceof LinearLayout)) return;
                        LinearLayout geoLocationLayout = (LinearLayout) tag;
                        tag = geoLocationLayout.getTag();
                        if (tag == null) return;
                        if (!(tag instanceof OwnWebView)) return;
                        OwnWebView webView = (OwnWebView) tag;
                        boolean scrollableNeeded = webView.getVisibility() != View.VISIBLE;
                        // The HTML is loaded only on the first opening and the tag is then
                        // cleared, so later toggles just show or hide the loaded page.
                        if (scrollableNeeded) {
                            tag = webView.getTag();
                            if (tag != null && (tag instanceof String)) {
                                String html = (String) tag;
                                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                                webView.setTag(null);
                            }
                        }
                        webView.setVisibility(scrollableNeeded ? View.VISIBLE : View.GONE);
                        // Stored so the next reload task gets the same visibility.
                        googleGeoLocationVisible = scrollableNeeded;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        // Tree rows carry their element as their tag; views without an Element tag
                        // are ignored.
                        Object elementObj = v.getTag();
                        if (!(elementObj instanceof Element)) return;
                        Element element = (Element) elementObj;
                        int catId = element.getCatId();
                        int elementId = element.getId();
                        BaseActivity.showInfoForElement(getParentBaseActivity(), elementId, catId);
                    }
                }
        )).execute();
    }

    /**
     * Shorthand without copy text.
     */
    public static HashMap<String, String> getValuesForInfoItem(String iconResName, String caption, String value, String urlValue, boolean isText,
                                                               int priority, boolean isAvatar, ArrayList<Element> elements, boolean isActualizing, String googleMapInfoHtml) {
        return getValuesForInfoItem(iconResName, caption, value, urlValue, isText, priority, isAvatar, elements, isActualizing, googleMapInfoHtml, null);
    }

    /**
     * Packs one info row into string tags that ElementInfoItemClass reads back. Optional flags and
     * texts are put only when set, so their absence means false or none, and blank map HTML or
     * copy text is left out. Elements become item_list_tree_tag as "catId:id" joined by ";". For
     * 4:17, null, 1:5 the loop gives "4:17;;1:5" with count 3, since the separator is added for
     * the null entry too.
     */
    public static HashMap<String, String> getValuesForInfoItem(String iconResName, String caption, String value, String urlValue, boolean isText,
                                                               int priority, boolean isAvatar, ArrayList<Element> elements, boolean isActualizing, String googleMapInfoHtml, String copyText) {
        HashMap<String, String> values = new HashMap<>();
        values.put("icon_res_name_tag", iconResName);
        values.put("item_caption_tag", caption);
        values.put("item_value_tag", value);
        values.put("item_url_value_tag", urlValue);
        if (isText) values.put("item_is_text_tag", "true");
        values.put("item_priority_tag", String.valueOf(priority));
        if (isAvatar) values.put("item_is_avatar_tag", "true");
        if (elements != null && elements.size() > 0) {
            values.put("item_is_list_tag", "true");
            int count = elements.size();
            values.put("item_list_count_tag", String.valueOf(count));
            // elements as "catId:id" separated by ";"
            StringBuilder treeStr = new StringBuilder();
            for (int i = 0; i < count; i++) {
                Element el = elements.get(i);
                if (treeStr.length() > 0) treeStr.append(";");
                if (el != null) treeStr.append(String.format("%d:%d", el.getCatId(), el.getId()));
            }
            values.put("item_list_tree_tag", treeStr.toString());
        }
        if (isActualizing) values.put("item_actualizing_tag", "true");
        if (googleMapInfoHtml != null && googleMapInfoHtml.trim().length() > 0) values.put("item_google_map_info_html_tag", googleMapInfoHtml);
        if (copyText != null && copyText.trim().length() > 0) values.put("item_copy_text_tag", copyText);
        return values;
    }

    /**
     * Loads one element's info off the UI thread and builds its rows on it. All results go into
     * own fields first and are copied to the fragment only in onPostExecute, so a running task
     * never changes what the fragment has published. Being static, it reaches its fragment only
     * through the explicit field.
     */
    public static class reloadElementInfoAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private OneElementInfoFragment fragment;
        private Element ownElement;
        private boolean ownActualizing;
        private boolean ownAvatarFullSize;
        private ArrayList<ElementInfoItemClass> ownElementInfoItems;
        private HashMap<Element, ImageView> ownParentsWithAvatarViews;
        private HashMap<Element, ImageView> ownChildrenWithAvatarViews;
        private ArrayList<LinearLayout> ownInfoLayouts;
        private String ownMaxAvatar;
        private int ownTotalLeftOffset;
        private int ownAdditionalElementsCount;
        private ArrayList<Element> ownAdditionalElements;
        private View.OnClickListener onAvatarClick;
        private ImageView avatarImgView;
        private LinearLayout channelParentLayout = null;
        private TextView channelBtnTxt = null;
        private LinearLayout channelActualLayout = null;
        private View.OnClickListener onChannelClick;
        private HashMap<LinearLayout, String> layoutsToInitialize;
        private float ownFirstLineTextSizeInSp;
        private float ownSecondLineTextSizeInSp;
        private boolean ownGoogleGeoLocationVisible;
        private View.OnClickListener onMapInfoClick;
        private View.OnClickListener onElementClick;
        private String ownEditSettingsUrl;
        /**
         * Indicator taken from the fragment; it pairs the HardJobProgress start and done calls.
         */
        private String indicatorForJob = "";

        public reloadElementInfoAsyncTask(OneElementInfoFragment fragment, Element ownElement, boolean ownActualizing, boolean ownAvatarFullSize, int ownTotalLeftOffset,
                                          View.OnClickListener onAvatarClick, View.OnClickListener onChannelClick,
                                          float ownFirstLineTextSizeInSp, float ownSecondLineTextSizeInSp, boolean ownGoogleGeoLocationVisible,
                                          View.OnClickListener onMapInfoClick, View.OnClickListener onElementClick) {
            // Collections start empty. The constructor calls getIndicatorForHardJob on the
            // fragment, so the fragment must not be null.
            ownElementInfoItems = new ArrayList<>();
            ownParentsWithAvatarViews = new HashMap<>();
            ownChildrenWithAvatarViews = new HashMap<>();
            ownInfoLayouts = new ArrayList<>();
            ownMaxAvatar = null;
            ownEditSettingsUrl = null;
            avatarImgView = null;
            ownAdditionalElementsCount = 0;
            ownAdditionalElements = new ArrayList<>();
            layoutsToInitialize = new HashMap<>();

            // values are loaded in background and applied to the fragment on the ui thread in onPostExecute()
            this.fragment = fragment;
            this.ownElement = ownElement;
            this.ownActualizing = ownActualizing;
            this.ownAvatarFullSize = ownAvatarFullSize;
            this.ownTotalLeftOffset = ownTotalLeftOffset;
            this.onAvatarClick = onAvatarClick;
            this.onChannelClick = onChannelClick;
            this.ownFirstLineTextSizeInSp = ownFirstLineTextSizeInSp;
            this.ownSecondLineTextSizeInSp = ownSecondLineTextSizeInSp;
            this.ownGoogleGeoLocationVisible = ownGoogleGeoLocationVisible;
            this.onMapInfoClick = onMapInfoClick;
            this.onElementClick = onElementClick;
            indicatorForJob = fragment.getIndicatorForHardJob();
        }

        @Override
        public boolean isVisualActivityValid() {
            return fragment != null && BaseActivity.isActivityValid(fragment.getParentBaseActivity());
        }

        @Override
        protected void onPreExecute() {
            // Resets the shared cancel counter for every fragment, not only this one, and starts
            // the modal progress that onPostExecute ends.
            cancelCount = 0;
            HardJobProgress.fragmentModalJobStarted(indicatorForJob);
        }

        /**
         * Empties all gathered results, so onPostExecute publishes empty lists and null view
         * references instead of half-built rows.
         */
        private void dropOnCancel() {
            ownParentsWithAvatarViews.clear();
            ownChildrenWithAvatarViews.clear();
            layoutsToInitialize.clear();
            ownInfoLayouts.clear();
            ownElementInfoItems.clear();
            channelActualLayout = null;
            channelBtnTxt = null;
            avatarImgView = null;
            channelParentLayout = null;
            ownMaxAvatar = null;
            ownEditSettingsUrl = null;
            ownAdditionalElementsCount = 0;
            ownAdditionalElements.clear();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                //если сработал cancel - все очищаем
                if (cancelCount > 0) dropOnCancel();
                if (isVisualActivityValid()) {
                    // The settings row is added before the item rows, so it appears at the top of
                    // the content.
                    ownInfoLayouts.clear();
                    addSettingLayouIfAvailable();
                    ownFillLayoutWithInfo(ownElementInfoItems, null);
                    // A cancelled run leaves initialLoadComplete false and keeps the old operation
                    // id, so the next onResume does a full reload.
                    fragment.initialLoadComplete = cancelCount <= 0;
                    if (cancelCount <= 0) fragment.lastOperationIncId = fragment.getLastOperationIncId();
                    fragment.infoItems.clear();
                    fragment.infoItems.addAll(ownElementInfoItems);
                    fragment.parentsWithAvatarViews.clear();
                    fragment.parentsWithAvatarViews.putAll(ownParentsWithAvatarViews);
                    fragment.childrenWithAvatarViews.clear();
                    fragment.childrenWithAvatarViews.putAll(ownChildrenWithAvatarViews);
                    fragment.avatarImgView = avatarImgView;
                    fragment.channelActualLayout = channelActualLayout;
                    fragment.channelBtnTxt = channelBtnTxt;
                    fragment.channelParentLayout = channelParentLayout;
                    fragment.googleGeoLocationVisible = ownGoogleGeoLocationVisible;
                    fragment.additionalElementsCount = ownAdditionalElementsCount;
                    fragment.additionalElements.clear();
                    fragment.additionalElements.addAll(ownAdditionalElements);
                    fragment.maxAvatar = ownMaxAvatar;
                    fragment.urlEditSettings = ownEditSettingsUrl;
                    // The content is replaced in one pass with the rows built above.
                    if (fragment.infoContent != null) {
                        fragment.infoContent.removeAllViews();
                        for (int i = 0; i < ownInfoLayouts.size(); i++) fragment.infoContent.addView(ownInfoLayouts.get(i));
                    }
                    // Refreshes the install button, live status and action bar for the new state.
                    fragment.invalidateAddLayout();
                    fragment.invalidateLiveStatusLayout();
                    fragment.invalidateActionBar();
                }
            } finally {
                // Runs even when an exception is thrown, so a failed run never blocks the next
                // doReloadInfo.
                if (fragment != null) fragment.reloadInfoTask = null;
                HardJobProgress.fragmentModalJobDone(indicatorForJob);
            }
        }

        /**
         * Adds one link row per non-empty messenger tag in a fixed order: whatsapp, viber,
         * telegram, zoom, skype, vk, facebook, instagram. Whatsapp, viber, telegram and skype
         * values go through the matching StringEx url builder; the others are used as the url as
         * they are. Each row gets priority items.size(), which keeps this order after sorting.
         */
        private void addMessengersToItems(String imageLocationDir, List<ElementInfoItemClass> items, HashMap<String, String> hmTags) {
            if (items == null || hmTags == null) return;
            if (hmTags.size() == 0) return;
            String value;
            String caption;
            value = hmTags.get("whatsapp");
            if (value != null && value.length() > 0) {
                caption = "WhatsApp";
                value = StringEx.getHref(caption, StringEx.getUrlForWhatsApp(value));
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_whatsapp", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("viber");
            if (value != null && value.length() > 0) {
                caption = "Viber";
                value = StringEx.getHref(caption, StringEx.getUrlForViber(value));
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_viber", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("telegram");
            if (value != null && value.length() > 0) {
                caption = "Telegram";
                value = StringEx.getHref(caption, StringEx.getUrlForTelegram(value));
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_telegram", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("zoom");
            if (value != null && value.length() > 0) {
                caption = "Zoom";
                value = StringEx.getHref(caption, value);
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_zoom", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("skype");
            if (value != null && value.length() > 0) {
                caption = "Skype";
                value = StringEx.getHref(caption, StringEx.getUrlForSkype(value));
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_skype", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("vk");
            if (value != null && value.length() > 0) {
                caption = "ВКонтакте";
                value = StringEx.getHref(caption, value);
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_vk", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("facebook");
            if (value != null && value.length() > 0) {
                caption = "Facebook";
                value = StringEx.getHref(caption, value);
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_facebook", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
            value = hmTags.get("instagram");
            if (value != null && value.length() > 0) {
                caption = "Instagram";
                value = StringEx.getHref(caption, value);
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_ic_instagram", "", value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;
        }

        /**
         * Rebuilds the item list from the element's stored content in display order. Title comes
         * first, then requisites or contacts by catId, information text, parent groups, child
         * groups, apps, mobile apps, then the avatar and actualizing rows, and the list is sorted.
         * After each group cancelCount is checked, and on cancel the method returns with what was
         * added so far.
         */
        private void ownReloadInfo(Element ownElement, List<ElementInfoItemClass> items, boolean ownActualizing) {
            if (items == null || ownElement == null) return;
            if (cancelCount > 0) return;
            items.clear();
            int ownId = ownElement.getId();
            int ownCatId = ownElement.getCatId();
            // Takes the EL_CONTENT select of the element's record, with "null" as the second
            // argument. SimpleXML.getSkinValues then turns the string into the tag map used below.
            String strOwnContent = DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(ownId, ownCatId).getSelect("EL_CONTENT"), "null");
            HashMap<String, String> contents = SimpleXML.getSkinValues(strOwnContent);
            String value, name;
            String fullTitleHref;
            String orgTitle;
            String imageLocationDir = "@drawable;";

            // The max avatar url is kept for the avatar row and for matching RM_DOWNLOAD_COMPLETE;
            // no urls leave it null.
            ElementInfoAvatarDrawableValidator.minMaxAvatarUrls mmUrls = ElementInfoAvatarDrawableValidator.getMinMaxAvatarUrlsFromElementContent(contents);
            ownMaxAvatar = null;
            if (mmUrls != null) ownMaxAvatar = mmUrls.maxAvatarUrl;
            fullTitleHref = EntityNamesGenerator.getName0ForElementNameOnly(this.ownElement);
            orgTitle = null;
            if (MarketAppInfo.isRVSCenterOneOrg()) {
                orgTitle = EntityNamesGenerator.getName1ForElementNameOnly(this.ownElement);
            } else if (MarketAppInfo.isInnerOrgApp()) {
                orgTitle = EntityNamesGenerator.getName1ForElementNameOnly(this.ownElement);
            } else {
                // Outside the inner-org modes the title becomes a link. The path is
                // the unique name (returned by the name change, else talvovan_unique_name) when present,
                // otherwise talvovan_system_id, and if that is empty
                // too, the id built from catId and id.
                String online_url = contents.get("talvovan_system_id");
                // Example: with changedCommunityName "team" the path is "team", even when the
                // stored content has another unique name or a system id.
                if (online_url == null || online_url.trim().length() == 0) online_url = Element.getTalvovanId(ownCatId, ownId);
                String web_url = fragment.changedCommunityName != null ? fragment.changedCommunityName : contents.get("talvovan_unique_name");
                if (web_url != null && web_url.trim().length() > 0) {
                    orgTitle = "catalog.example/" + web_url;
                } else {
                    orgTitle = "catalog.example/" + StringEx.strDef(online_url, "");
                }
                // Both the element name and the host and path caption become anchors to the same
                // https url.
                String urlForOnline = "https://" + orgTitle;
                if (urlForOnline != null) {
                    fullTitleHref = String.format("<a href=\"%s\">%s</a>", urlForOnline, fullTitleHref);
                    orgTitle = String.format("<a href=\"%s\">%s</a>", urlForOnline, orgTitle);
                }
            }
            // The title row is skipped when the name is empty.
            if (fullTitleHref != null && fullTitleHref.length() > 0) {
                value = fullTitleHref;
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_talvovan", orgTitle, value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;

            // In the two inner org modes the top element counts as an organization only when the
            // matching org flag is set.
            boolean ownElementIsOrganization = false;
            if (MarketAppInfo.isRVSCenterOneOrg()) {
                if (ownElement.equals(InnerOrgElement.getInnerOrgElement()) && InnerOrgElement.innerOrgElementIsOrg()) ownElementIsOrganization = true;
            } else if (MarketAppInfo.isInnerOrgApp()) {
                if (ownElement.equals(RootAppElement.getRootAppElement()) && RootAppElement.isRootAppElementOrg()) ownElementIsOrganization = true;
            }
            // the organization element is shown as a company
            if (ownElementIsOrganization) ownCatId = 1;

            // ownCatId stays 1 for the rest of the method, so the avatar's "catId:id" and later
            // logs also use 1 for such an element. Company rows are ИНН, КПП, three addresses,
            // phone, fax, e-mail, messengers and site, each only when its tag is non-empty.
            if (ownCatId == 1) {
                String inn = contents.get("inn");
                if (inn != null && inn.length() > 0) {
                    name = "ИНН";
                    value = inn;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String kpp = contents.get("kpp");
                if (kpp != null && kpp.length() > 0) {
                    name = "КПП";
                    value = kpp;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String post_address = contents.get("post_address");
                if (post_address != null && post_address.length() > 0) {
                    name = "Почтовый адрес";
                    value = post_address;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String legal_address = contents.get("legal_address");
                if (legal_address != null && legal_address.length() > 0) {
                    name = "Юридический адрес";
                    value = legal_address;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String actual_address = contents.get("actual_address");
                if (actual_address != null && actual_address.length() > 0) {
                    name = "Местонахождение";
                    value = actual_address;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                // Comma-separated phones go to StringEx.getHtmlFromCommaText together with the
                // "tel:__text__" format; fax uses a plain format and true as the third argument.
                String phone = contents.get("phone");
                if (phone != null && phone.length() > 0) {
                    name = "Телефон";
                    String format = "tel:__text__";
                    value = StringEx.getHtmlFromCommaText(phone, format, false);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_phone", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String fax = contents.get("fax");
                if (fax != null && fax.length() > 0) {
                    name = "Факс";
                    String format = "__text__";
                    value = StringEx.getHtmlFromCommaText(fax, format, true);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_fax", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String email = contents.get("email");
                if (email != null && email.length() > 0) {
                    name = "E-mail";
                    String format = "mailto:__text__";
                    value = StringEx.getHtmlFromCommaText(email, format, false);
                    // Here and for communities the e-mail row is the only one with copy text: the
                    // raw tag value, which adds a copy button in ownFillLayoutWithInfo.
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_email", name, value, "", false, items.size(), false, null, false, null, email)));
                }
                if (cancelCount > 0) return;
                addMessengersToItems(imageLocationDir, items, contents);
                if (cancelCount > 0) return;
                String website = contents.get("website");
                if (website != null && website.length() > 0) {
                    name = "Сайт";
                    value = website;
                    value = StringEx.getHtmlFromCommaText(value, "__text__", false);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_web", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
            } else if (ownCatId == 4) {
                String phone = contents.get("phone");
                if (phone != null && phone.length() > 0) {
                    name = "Рабочий";
                    String format = "tel:__text__";
                    value = StringEx.getHtmlFromCommaText(phone, format, false);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_phone", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String fax = contents.get("fax");
                if (fax != null && fax.length() > 0) {
                    name = "Факс";
                    String format = "__text__";
                    value = StringEx.getHtmlFromCommaText(fax, format, true);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_fax", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String email = contents.get("email");
                if (email != null && email.length() > 0) {
                    name = "E-mail";
                    String format = "mailto:__text__";
                    value = StringEx.getHtmlFromCommaText(email, format, false);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_email", name, value, "", false, items.size(), false, null, false, null, email)));
                }
                if (cancelCount > 0) return;
                addMessengersToItems(imageLocationDir, items, contents);
                if (cancelCount > 0) return;
                String site = contents.get("site");
                if (site != null && site.length() > 0) {
                    name = "Сайт";
                    value = site;
                    value = StringEx.getHtmlFromCommaText(value, "__text__", false);
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_web", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
                String address = contents.get("address");
                if (address != null && address.length() > 0) {
                    name = "Местонахождение";
                    value = address;
                    items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir + "vmg_info_region", name, value, "", false, items.size(), false, null, false, null)));
                }
                if (cancelCount > 0) return;
            }
            // The information row uses the scaled info icon: "@drawable;" becomes
            // "$user_image;@drawable;vmg_empty_scale=2.25f;vmg_info_info". imageLocationDir is
            // changed only here, after its last other use.
            String information = contents.get("information");
            if (information != null && information.length() > 0) {
                name = "";
                imageLocationDir += "vmg_empty_scale=2.25f;";
                imageLocationDir = String.format("$user_image;%s%s", imageLocationDir, "vmg_info_info");
                value = information;
                items.add(new ElementInfoItemClass(getValuesForInfoItem(imageLocationDir, name, value, "", false, items.size(), false, null, false, null)));
            }
            if (cancelCount > 0) return;

            //вывод информации по родительским группам
            boolean isDepartmentOfInnerOrg = OneElementInfoFragment.elementIsDepartmentOfInnerOrg(this.ownElement);
            // Parents are sorted into three lists. App elements and nulls are skipped, and catId 2
            // parents are kept only for a department.
            LinkedHashSet<Element> extendedParentGroups = OneElementInfoFragment.getElementParentGroups(this.ownElement, contents);
            if (extendedParentGroups != null && extendedParentGroups.size() > 0) {
                ArrayList<Element> elementsList = new ArrayList<>(extendedParentGroups);
                ArrayList<Element> departmentsList = new ArrayList<>();
                ArrayList<Element> organizationsList = new ArrayList<>();
                ArrayList<Element> communitiesList = new ArrayList<>();
                for (int i = 0; i < elementsList.size(); i++) {
                    Element el = elementsList.get(i);
                    if (el == null || Element.isElementApp(el)) continue;
                    if (el.getCatId() == 1 ||
                            (InnerOrgElement.isElementInnerOrg(el) && InnerOrgElement.innerOrgElementIsOrg())
                        ) {
                        organizationsList.add(el);
                    } else if (el.getCatId() == 4) {
                        communitiesList.add(el);
                    } else if (el.getCatId() == 2 && isDepartmentOfInnerOrg) {
                        departmentsList.add(el);
                    }
                }
                // A department shows its catId 2 parents as Сотрудники, already expanded, and
                // never an Организации row. Other elements show organizations instead. Communities
                // are shown in both cases.
                if (departmentsList.size() > 0 && isDepartmentOfInnerOrg) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Сотрудники", "", false, items.size(), false, departmentsList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_PARENTS;
                    eiic.moreBtnExpanded = true;
                    items.add(eiic);
                } else if (organizationsList.size() > 0 && !isDepartmentOfInnerOrg) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Организации", "", false, items.size(), false, organizationsList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_PARENTS;
                    items.add(eiic);
                }
                if (communitiesList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Сообщества", "", false, items.size(), false, communitiesList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_PARENTS;
                    items.add(eiic);
                }
            }
            if (cancelCount > 0) return;
            //вывод информации по дочерним группам

            LinkedHashSet<Element> extendedChildrenGroups = OneElementInfoFragment.getElementChildrenGroups(this.ownElement, contents);
            if (extendedChildrenGroups != null && extendedChildrenGroups.size() > 0) {
                ArrayList<Element> elementsList = new ArrayList<>(extendedChildrenGroups);
                ArrayList<Element> departmentsList = new ArrayList<>();
                ArrayList<Element> branchList = new ArrayList<>();
                ArrayList<Element> warehouseList = new ArrayList<>();
                ArrayList<Element> groupsList = new ArrayList<>();
                int elementsCount = elementsList.size();
                int elementsAdded = 0;
                for (int i = 0; i < elementsList.size(); i++) {
                    Element el = elementsList.get(i);
                    if (el != null && !Element.isElementApp(el)) {
                        // Children are grouped by lowercased group_in_org_type, and other or
                        // missing types are dropped. A warning is logged when nothing in a
                        // non-empty list matched.
                        String orgType = el.getTagValueFromContent("group_in_org_type", "").toLowerCase();
                        if (orgType.equals("отдел")) {
                            departmentsList.add(el);
                            elementsAdded++;
                        } else if (orgType.equals("филиал")) {
                            branchList.add(el);
                            elementsAdded++;
                        } else if (orgType.equals("склад")) {
                            warehouseList.add(el);
                            elementsAdded++;
                        } else if (orgType.equals("группа")) {
                            groupsList.add(el);
                            elementsAdded++;
                        }
                    }
                    if (cancelCount > 0) return;
                }
                if (elementsCount > 0 && elementsAdded == 0) {
                    RVSLog.logWarning("OEIF", String.format("%d:%d ! innerorg no communities with right types", ownCatId, ownId));
                }
                // Rows follow in the fixed order Отделы, Филиалы, Склады, Группы, each only when
                // non-empty.
                if (departmentsList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Отделы", "", false, items.size(), false, departmentsList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
                if (branchList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Филиалы", "", false, items.size(), false, branchList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
                if (warehouseList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Склады", "", false, items.size(), false, warehouseList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
                if (groupsList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Группы", "", false, items.size(), false, groupsList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
            }

            if (cancelCount > 0) return;
            //вывод информации по привязанным приложениям

            LinkedHashSet<Element> extendedAppsList = OneElementInfoFragment.getElementApps(this.ownElement, contents);
            if (extendedAppsList != null && extendedAppsList.size() > 0) {
                ArrayList<Element> elementsList = new ArrayList<>();
                elementsList.addAll(extendedAppsList);
                if (elementsList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Внутренние приложения", "", false, items.size(), false, elementsList, ownActualizing, null));
                    // Apps use the CHILDREN mode, so their avatar views go into the children map.
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
            }
            if (cancelCount > 0) return;
            //вывод информации по мобильным приложениям

            LinkedHashSet<Element> extendedMobileAppsList = OneElementInfoFragment.getElementMobileApps(this.ownElement, contents);
            if (extendedMobileAppsList != null && extendedMobileAppsList.size() > 0) {
                ArrayList<Element> elementsList = new ArrayList<>();
                elementsList.addAll(extendedMobileAppsList);
                if (elementsList.size() > 0) {
                    ElementInfoItemClass eiic = new ElementInfoItemClass(getValuesForInfoItem("", "", "Мобильные приложения", "", false, items.size(), false, elementsList, ownActualizing, null));
                    eiic.customId = OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN;
                    items.add(eiic);
                }
            }
            if (cancelCount > 0) return;
            // avatar item
            String userLink = String.format("%d:%d", ownCatId, ownId);
            // The avatar row carries "catId:id" as its url value, e.g. "4:17", and priority -100
            // so it sorts first.
            value = StringEx.strDef(userLink, "");
            items.add(new ElementInfoItemClass(getValuesForInfoItem("", "", "", value, false, -100, true, null, false, null)));
            // While actualizing, a row with priority -1 follows the avatar once sorted.
            if (ownActualizing) {
                items.add(new ElementInfoItemClass(getValuesForInfoItem("", "", "", "", false, -1, false, null, true, null)));
            }
            if (cancelCount > 0) return;
            Collections.sort(items, new InfoItemComparator());
            if (cancelCount > 0) return;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelCount > 0) return null;
            if (!isVisualActivityValid()) return null;
            ownGetEditSettingsInfo();
            if (cancelCount > 0) return null;
            ownReloadInfo(this.ownElement, ownElementInfoItems, this.ownActualizing);
            if (cancelCount > 0) return null;
            return null;
        }

        /**
         * Sends a GET request for the edit settings info. ownEditSettingsUrl stays null on every
         * failure: a non-200 status, an empty body, a missing result, a result other than "true",
         * or an empty settings_href. An IOException, MalformedURLException among them, is logged
         * and also leaves it null.
         */
        private void ownGetEditSettingsInfo() {
            ownEditSettingsUrl = null;
            String url = null;
            try {
                url = EditSettingsInfoHelper.prepareUrlForGetEditSettingsInfo(ownElement);
                // An empty prepared url means there is nothing to ask.
                if (StringEx.isStringEmpty(url)) return;
                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                connection.setRequestMethod("GET");
                // Caching is off, so each reload sees the current settings.
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    RVSLog.logError("OEIF", String.format("error getting edit setting info response_code=%s url=%s", String.valueOf(responseCode), url));
                    RVSLog.logHeaders(connection);
                    return;
                }
                String json = StringEx.readStream(connection.getInputStream());
                if (json.length() == 0) {
                    RVSLog.logError("OEIF", String.format("error getting edit setting info empty response, url=%s", url));
                    RVSLog.logHeaders(connection);
                    return;
                }
                HashMap<String, String> data = EditSettingsInfoHelper.parseResponse(json);
                String resultStr = data.get("result");
                if (resultStr == null || resultStr.length() == 0) {
                    RVSLog.logError("OEIF", String.format("error getting edit setting info - url=%s wrong json=%s", url, json));
                    return;
                }
                if (!resultStr.equals("true")) {
                    RVSLog.logWarning("OEIF", String.format("getting edit setting info result=false - url=%s json=%s", url, json));
                    return;
                }
                ownEditSettingsUrl = data.get("settings_href");
                if (StringEx.isStringEmpty(ownEditSettingsUrl)) {
                    ownEditSettingsUrl = null;
                    RVSLog.logError("OEIF", String.format("getting edit setting info no href - url=%s json=%s", url, json));
                    return;
                }
                RVSLog.logInfo("OEIF", String.format("edit_url=%s - get_url=%s json=%s", StringEx.strDef(ownEditSettingsUrl, "(empty)"), url, json));
            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("OEIF", String.format("exception getting edit setting info url=%s", StringEx.strDef(url, "null")), e);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. Nothing is added when EditSettingsInfoHelper
         * gives no url for the fetched href. Otherwise it adds a centred Настройки button row
         * ahead of the info rows. For communities two more rows follow, to change the unique name
         * and to invite users.
         */
        private void addSettingLayouIfAvailable() {
            String settingsUrl = EditSettingsInfoHelper.getUrlForEditSettings(ownEditSettingsUrl);
            if (StringEx.isStringEmpty(settingsUrl)) return;
            BaseActivity activity = fragment.getParentBaseActivity();
            int paddingDp = 5;
            int paddingPx = FontController.getPixelsFromDP(paddingDp, activity);
            final LinearLayout ownEditSettingsLayout = new LinearLayout(activity);
            ownEditSettingsLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            ownEditSettingsLayout.setOrientation(LinearLayout.VERTICAL);
            ownEditSettingsLayout.setPadding(0, paddingPx, 0, paddingPx);
            final LinearLayout editSettingsLayout = new LinearLayout(activity);
            editSettingsLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            editSettingsLayout.setOrientation(LinearLayout.HORIZONTAL);
            editSettingsLayout.setGravity(Gravity.CENTER);
            final TextView editSettingsCaption = new TextView(activity);
            editSettingsCaption.setText("Настройки");
            Drawable btnEditSettingsBg = ResImages.safeGetDrawableFromResById(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (btnEditSettingsBg != null) {
                Drawable drawableBtn = btnEditSettingsBg.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(editSettingsCaption, drawableBtn);
                Drawable bgBtn = editSettingsCaption.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable)bgBtn).setColor(Color.parseColor("#FFA247"));
                OldCompat.setBackground(editSettingsCaption, bgBtn);
            }
            FontController.setDefaultTypefaceToView(editSettingsCaption, activity);
            editSettingsCaption.setTextColor(Color.parseColor("#FFFFFF"));
            FontController.setTextSizeToView(editSettingsCaption, FontAdjustmentRepresentationController.getMessagesTextSPSize());
            editSettingsCaption.setTypeface(editSettingsCaption.getTypeface(), Typeface.BOLD);
            editSettingsCaption.setPadding(4*paddingPx, paddingPx, 4*paddingPx, paddingPx);
            editSettingsLayout.addView(editSettingsCaption);
            ownEditSettingsLayout.addView(editSettingsLayout);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment checks its published url again on click and hides this row when
                    // it gives nothing.
                    fragment.onSettingsBtnClick(ownEditSettingsLayout);
                }
            };
            editSettingsCaption.setOnClickListener(onClickListener);
            ownEditSettingsLayout.setOnClickListener(onClickListener);
            ownInfoLayouts.add(ownEditSettingsLayout);
            // a community's managers also change its unique name and invite users here, in rows after the settings layout (its click opens the settings)
            if (ownElement != null && ownElement.getCatId() == 4) {
                ownInfoLayouts.add(newCommunityBtnLayout(activity, StringEx.safeGetStringFromRes(activity, R.string.action_change_community_name), paddingPx, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onChangeCommunityNameBtnClick();
                    }
                }));
                ownInfoLayouts.add(newCommunityBtnLayout(activity, StringEx.safeGetStringFromRes(activity, R.string.action_invite_users_to_community), paddingPx, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, InviteUsersToTalvovanCommunityActivity.class);
                        // The invite screen receives only the community id.
                        BundleIntentUtils.putParamToIntent(intent, InviteUsersToTalvovanCommunityActivity.COMMUNITY_ID_PARAM, ownElement.getId());
                        BaseActivity.safeStartIntent(activity, intent, "oeif:invite_users");
                    }
                }));
            }
        }

        /**
         * A centred button row in the look of the settings button.
         */
        private LinearLayout newCommunityBtnLayout(BaseActivity activity, String caption, int paddingPx, View.OnClickListener onClickListener) {
            // Top padding only, so stacked button rows get space between them.
            LinearLayout btnLayout = new LinearLayout(activity);
            btnLayout.setGravity(Gravity.CENTER);
            btnLayout.setPadding(0, paddingPx, 0, 0);
            TextView btnCaption = new TextView(activity);
            btnCaption.setText(caption);
            Drawable btnBg = ResImages.safeGetDrawableFromResById(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (btnBg != null) {
                // One mutated copy is enough here because the background is set only once; the
                // cast requires a GradientDrawable resource.
                Drawable bgBtn = btnBg.getConstantState().newDrawable().mutate();
                ((GradientDrawable)bgBtn).setColor(Color.parseColor("#FFA247"));
                OldCompat.setBackground(btnCaption, bgBtn);
            }
            FontController.setDefaultTypefaceToView(btnCaption, activity);
            btnCaption.setTextColor(Color.parseColor("#FFFFFF"));
            FontController.setTextSizeToView(btnCaption, FontAdjustmentRepresentationController.getMessagesTextSPSize());
            btnCaption.setTypeface(btnCaption.getTypeface(), Typeface.BOLD);
            btnCaption.setPadding(4*paddingPx, paddingPx, 4*paddingPx, paddingPx);
            btnCaption.setOnClickListener(onClickListener);
            btnLayout.addView(btnCaption);
            return btnLayout;
        }

        private String getGoogleMapInfoHtml(String googleMapInfoHtmlTemplate, String latitude, String longitude) {
            return null;
        }

        /**
         * Turns each non-null item into one row LinearLayout in ownInfoLayouts and fills the
         * avatar maps and channel references the fragment takes over. The branch is chosen in
         * order: actualizing, avatar, text, element list, then a generic icon with two text lines.
         * A cancel, an invalid activity or no items stop it, and rows built so far stay.
         */
        private void ownFillLayoutWithInfo(ArrayList<ElementInfoItemClass> items, View.OnClickListener onMapInfoClick) {
            if (cancelCount > 0) return;
            // The avatar maps are rebuilt from scratch for each fill.
            if (ownParentsWithAvatarViews != null) ownParentsWithAvatarViews.clear();
            if (cancelCount > 0) return;
            if (ownChildrenWithAvatarViews != null) ownChildrenWithAvatarViews.clear();
            if (cancelCount > 0) return;
            if (!isVisualActivityValid()) return;
            if (items == null || items.size() <= 0) return;

            int padding5 = FontController.getPixelsFromDP(5, fragment.getParentBaseActivity());
            for (int i = 0; i < items.size(); i++) {
                if (cancelCount > 0) return;
                ElementInfoItemClass infoItem = items.get(i);
                if (infoItem == null) continue;
                if (cancelCount > 0) return;
                LinearLayout linearLayout = new LinearLayout(fragment.getParentBaseActivity());
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(0, padding5, padding5, padding5);
                linearLayout.setLayoutParams(linearLayoutParams);
                if (infoItem.isItemActualizing()) {
                    ProgressBar progressBar = new ProgressBar(fragment.getParentBaseActivity());
                    // The progress bar is indented by the icon column, like the text rows.
                    linearLayout.setPadding(ownTotalLeftOffset, padding5, 2*padding5, padding5);
                    linearLayout.addView(progressBar);
                } else if (infoItem.isItemAvatar()) {
                    if (cancelCount > 0) return;
                    if (ownElement != null) {
                        BaseActivity activity = fragment.getParentBaseActivity();
                        //чтобы можно было спозиционировать по центру
                        LinearLayout topAvatarLayout = new LinearLayout(activity);
                        topAvatarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        topAvatarLayout.setOrientation(LinearLayout.HORIZONTAL);
                        topAvatarLayout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        // The channel layout starts hidden. UserInfoListAdapter.changeImageSize
                        // below sets the avatar, its layout and the channel button for the chosen
                        // size.
                        topAvatarLayout.setVisibility(View.GONE);
                        topAvatarLayout.setPadding(0, 0, 4*padding5, 0);
                        infoItem.getItemUrlValue();
                        TextView channelBtn = new TextView(activity);
                        FontController.setDefaultTypefaceToView(channelBtn, activity);
                        Drawable btnChannelBg = ResImages.getDrawable("@drawable;create_talvovan_community_btn_rounded");
                        OldCompat.setBackground(channelBtn, btnChannelBg);
                        // The background is set, then replaced by a mutated copy recoloured so the
                        // shared rounded resource keeps its own colour.
                        GradientDrawable bg = (GradientDrawable) channelBtn.getBackground();
                        btnChannelBg = (GradientDrawable) btnChannelBg.getConstantState().newDrawable().mutate();
                        int colorBg = Color.parseColor("#65799E");
                        ((GradientDrawable)btnChannelBg).setColor(colorBg);
                        OldCompat.setBackground(channelBtn, btnChannelBg);
                        channelBtn.setTextColor(Color.parseColor("#FFFFFF"));
                        channelBtn.setText("  Канал  ");
                        FontController.setTextSizeToView(channelBtn, FontAdjustmentRepresentationController.getContactsGroupNameSPSize());
                        channelBtn.setPadding(2*padding5, padding5, 2*padding5, padding5);
                        // The channel button carries the element for onChannelClick.
                        channelBtn.setTag(ownElement);
                        channelBtn.setOnClickListener(onChannelClick);
                        topAvatarLayout.addView(channelBtn);

                        final ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        boolean ownAvatarFullSize_ = this.ownAvatarFullSize;
                        // These references go to the fragment in onPostExecute for later resizing.
                        avatarImgView = imageView;
                        channelBtnTxt = channelBtn;
                        channelActualLayout = topAvatarLayout;
                        channelParentLayout = linearLayout;
                        Drawable avatarDrawable = ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(this.ownMaxAvatar, this.ownElement);
                        int width = 0;
                        int height = 0;
                        if (avatarDrawable != null) {
                            width = avatarDrawable.getIntrinsicWidth();
                            height = avatarDrawable.getIntrinsicHeight();
                        }
                        // Intrinsic sizes, 0 when there is no drawable, go into the tag that the
                        // avatar click later reads.
                        imageView.setTag(UserInfoListAdapter.getTagForImgSizes(width, height, -1, ownAvatarFullSize_));
                        UserInfoListAdapter.changeImageSize(imageView, linearLayout, channelBtn, topAvatarLayout, ownAvatarFullSize_, activity, ownTotalLeftOffset);
                        imageView.setImageDrawable(avatarDrawable);
                        imageView.setOnClickListener(onAvatarClick);
                        linearLayout.addView(imageView);
                        linearLayout.addView(topAvatarLayout);
                        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                    }
                } else if (infoItem.isItemText()) {
                    if (cancelCount > 0) return;
                    String iconResName = infoItem.getIconResName();
                    int imageLeftOffset = ownTotalLeftOffset;
                    BaseActivity activity = fragment.getParentBaseActivity();
                    boolean iconExists = false;
                    ImageView userInfoImageView = null;
                    if (iconResName != null && iconResName.length() > 0) {
                        userInfoImageView = new ImageView(activity);
                        Drawable avatarDrawable = ResImages.getDrawable(iconResName);
                        ResImages.getBitmapFromDrawable(avatarDrawable, "", false).getWidth();
                        userInfoImageView.setImageDrawable(avatarDrawable);
                        userInfoImageView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int viewWidth = userInfoImageView.getMeasuredWidth();
                        // Centres the icon in the left column. With offset 60 and icon width 24,
                        // the row's left padding is (60-24)/2 = 18 and the icon's right padding
                        // 60-24-18 = 18, so the text starts at 60 whatever the icon width. An odd
                        // gap, e.g. width 25, gives 17 and 18.
                        imageLeftOffset = (ownTotalLeftOffset - viewWidth) / 2;
                        userInfoImageView.setPadding(0, 0, ownTotalLeftOffset - viewWidth - imageLeftOffset, 0);
                        iconExists = true;
                    }
                    TextView textTxt = new TextView(activity);
                    // The long press copies exactly the text set on the view.
                    final String textToShow = infoItem.getItemValue();
                    FontController.setDefaultTypefaceToView(textTxt, activity);
                    textTxt.setTextColor(Color.BLACK);
                    textTxt.setText(textToShow);
                    textTxt.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            StringEx.copyStringToClipboard(fragment.getParentBaseActivity(), textToShow);
                            Toast.makeText(fragment.getParentBaseActivity(), "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                    textTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setPadding(imageLeftOffset, padding5, 2*padding5, padding5);
                    // The width available for the text is the screen width minus the icon column
                    // and twice the 5 dp padding; the line count is measured against it with the
                    // view's paint.
                    int infoItemMaxTextWidth = fragment.getAvailableScreenSize().x - ownTotalLeftOffset - 2*padding5;
                    int linesCount = FontController.getLinesCountForPaintedText(textToShow, textTxt.getPaint(), infoItemMaxTextWidth);
                    boolean showExpandBtn = linesCount > OneElementInfoFragment.MAX_LINES_COUNT_FOR_INFO_TEXT;
                    if (showExpandBtn) {
                        textTxt.setMinLines(1);
                        textTxt.setMaxLines(OneElementInfoFragment.MAX_LINES_COUNT_FOR_INFO_TEXT);
                    } else {
                        textTxt.setMinLines(0);
                        textTxt.setMaxLines(Integer.MAX_VALUE);
                    }
                    if (iconExists) {
                        LinearLayout linearLayoutSub = new LinearLayout(activity);
                        linearLayoutSub.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayoutSub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        linearLayoutSub.addView(userInfoImageView);
                        linearLayoutSub.addView(textTxt);
                        linearLayout.addView(linearLayoutSub);
                    } else {
                        linearLayout.addView(textTxt);
                    }
                    if (showExpandBtn) {
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout linearLayoutMapInfoHyperLink = new LinearLayout(activity);
                        LinearLayout.LayoutParams linearLayout1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearLayoutMapInfoHyperLink.setGravity(Gravity.CENTER_HORIZONTAL);
                        linearLayoutMapInfoHyperLink.setLayoutParams(linearLayout1Params);
                        LinearLayout linearLayoutMapInfoHyperLinkSub = new LinearLayout(activity);
                        LinearLayout.LayoutParams linearLayoutMapInfoHyperLinkSubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearLayoutMapInfoHyperLinkSub.setLayoutParams(linearLayoutMapInfoHyperLinkSubParams);
                        linearLayoutMapInfoHyperLinkSub.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayoutMapInfoHyperLinkSub.setGravity(Gravity.CENTER_VERTICAL);
                        final ImageView moreImgView = new ImageView(activity);
                        moreImgView.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                        // The tag holds the state, with "hidden" meaning collapsed. A 10-line text
                        // starts at 7 lines with a down arrow. A tap shows all lines with an up
                        // arrow and sets "visible", and the next tap collapses it again.
                        moreImgView.setTag("hidden");
                        linearLayoutMapInfoHyperLinkSub.addView(moreImgView);
                        linearLayoutMapInfoHyperLinkSub.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (textTxt != null && moreImgView != null) {
                                    String tag = StringEx.strDef((String)moreImgView.getTag(), "");
                                    boolean moreShowed = tag.equals("hidden");
                                    if (moreImgView != null) {
                                        String imgName = moreShowed ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down";
                                        moreImgView.setImageDrawable(ResImages.getDrawable(imgName));
                                        moreImgView.setTag(moreShowed ? "visible" : "hidden");
                                    }
                                    if (moreShowed) {
                                        textTxt.setMinLines(0);
                                        textTxt.setMaxLines(Integer.MAX_VALUE);
                                    } else {
                                        textTxt.setMinLines(1);
                                        textTxt.setMaxLines(OneElementInfoFragment.MAX_LINES_COUNT_FOR_INFO_TEXT);
                                    }
                                }
                            }
                        });
                        linearLayoutMapInfoHyperLink.addView(linearLayoutMapInfoHyperLinkSub);
                        linearLayout.addView(linearLayoutMapInfoHyperLink);
                    }
                } else if (infoItem.isItemElementsList()) {
                    if (cancelCount > 0) return;
                    // Only PARENTS and CHILDREN lists are drawn; other list items get an empty
                    // row.
                    boolean isParentsGroupsList = (infoItem.customId == OneElementInfoFragment.MODE_REQUEST_ELEMENT_CHILDREN) || (infoItem.customId == OneElementInfoFragment.MODE_REQUEST_ELEMENT_PARENTS);
                    if (isParentsGroupsList) {
                        boolean moreBtnExpanded = infoItem.moreBtnExpanded;
                        String infoItemValue = infoItem.getItemValue();
                        if (infoItemValue != null && infoItemValue.length() == 0) infoItemValue = null;
                        Element treeElement = infoItem.getFirstElementForTree();
                        // With no first element nothing is drawn, but the empty row is still
                        // added.
                        if (treeElement != null) {
                            HashSet<TreeElement> elementsTree = infoItem.getElementsTree();
                            ArrayList<TreeElement> treeList = new ArrayList<>();
                            boolean mainElementFound = false;
                            Iterator<TreeElement> iterator = elementsTree.iterator();
                            while (iterator.hasNext()) {
                                TreeElement treeEl = iterator.next();
                                // The item's first element is moved to the front of the tree list.
                                // When the tree lacks it, a TreeElement with no parent is made for
                                // it, so the list always starts with it; the others follow in the
                                // set's iteration order.
                                if (treeElement.equals(treeEl.getOwnElement())) {
                                    treeList.add(0, treeEl);
                                    mainElementFound = true;
                                } else {
                                    treeList.add(treeEl);
                                }
                            }
                            if (!mainElementFound) treeList.add(0, TreeElement.createTreeElement(null, treeElement));
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            if (infoItem.customId == MODE_REQUEST_ELEMENT_PARENTS) {
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                // Parents' avatar views go into ownParentsWithAvatarViews. The
                                // interrupt callback lets the tree filling stop on cancel.
                                int count = ElementsInfoTreesRepresentation.fillLayoutWithTreeElements(linearLayout, fragment.getParentBaseActivity(), treeList, ownParentsWithAvatarViews, ownFirstLineTextSizeInSp, ownSecondLineTextSizeInSp, ownTotalLeftOffset, onElementClick, MAX_ELEMENTS_TO_SHOW_BEFORE_MORE_ELEMENT, infoItemValue, new ElementsInfoTreesRepresentation.NeedToInterruptInterface() {
                                    @Override
                                    public boolean needToInterrupt() {
                                        return cancelCount > 0;
                                    }
                                }, moreBtnExpanded);
                                // The returned count adds up over all list items. The map keys
                                // gathered so far are appended to the elements that catalog
                                // changes are matched against.
                                ownAdditionalElementsCount += count;
                                ownAdditionalElements.addAll(ownParentsWithAvatarViews.keySet());
                            } else if (infoItem.customId == MODE_REQUEST_ELEMENT_CHILDREN) {
                                int count = ElementsInfoTreesRepresentation.fillLayoutWithTreeElements(linearLayout, fragment.getParentBaseActivity(), treeList, ownChildrenWithAvatarViews, ownFirstLineTextSizeInSp, ownSecondLineTextSizeInSp, ownTotalLeftOffset, onElementClick, MAX_ELEMENTS_TO_SHOW_BEFORE_MORE_ELEMENT, infoItemValue, new ElementsInfoTreesRepresentation.NeedToInterruptInterface() {
                                    @Override
                                    public boolean needToInterrupt() {
                                        return cancelCount > 0;
                                    }
                                }, moreBtnExpanded);
                                ownAdditionalElementsCount += count;
                                ownAdditionalElements.addAll(ownChildrenWithAvatarViews.keySet());
                            }
                        }
                    } //parents/children
                } else {
                    if (cancelCount > 0) return;
                    BaseActivity activity = fragment.getParentBaseActivity();
                    ImageView userAddressInfoImg = new ImageView(activity);
                    String iconResName = infoItem.getIconResName();
                    int viewWidth = 0;
                    if (iconResName != null && iconResName.length() > 0) {
                        userAddressInfoImg.setImageDrawable(ResImages.getDrawable(iconResName));
                        userAddressInfoImg.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewWidth = userAddressInfoImg.getMeasuredWidth();
                    }
                    // Same centring as for text rows. Without an icon the width is 0, so offset 60
                    // gives 30 on each side of an empty image.
                    int imageLeftOffset = (ownTotalLeftOffset - viewWidth) / 2;
                    userAddressInfoImg.setPadding(0, 0, ownTotalLeftOffset - viewWidth - imageLeftOffset, 0);
                    LinearLayout infoItemTextLayout = new LinearLayout(activity);
                    infoItemTextLayout.setOrientation(LinearLayout.VERTICAL);
                    infoItemTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    final TextView userAddressInfoTxt1 = new TextView(activity);
                    FontController.setDefaultTypefaceToView(userAddressInfoTxt1, activity);
                    userAddressInfoTxt1.setTextColor(Color.BLACK);
                    // The first line is the value and the second the caption. Both are parsed as
                    // HTML so their links are clickable through CustomMovementMethod, and the link
                    // colour matches the text colour.
                    FontController.setTextSizeToView(userAddressInfoTxt1, ownFirstLineTextSizeInSp);
                    final Spannable userAddressInfoStr = UserInfoListAdapter.getCorrectedHtmlFromContent(infoItem.getItemValue());
                    userAddressInfoTxt1.setText(userAddressInfoStr);
                    userAddressInfoTxt1.setMovementMethod(CustomMovementMethod.getInstance(activity));
                    userAddressInfoTxt1.setLinkTextColor(userAddressInfoTxt1.getCurrentTextColor());
                    // A long press on either line copies the value's plain text.
                    userAddressInfoTxt1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            StringEx.copyStringToClipboard(fragment.getParentBaseActivity(), userAddressInfoStr.toString());
                            Toast.makeText(fragment.getParentBaseActivity(), "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                    final TextView userAddressInfoTxt2 = new TextView(activity);
                    FontController.setDefaultTypefaceToView(userAddressInfoTxt2, activity);
                    userAddressInfoTxt2.setTextColor(Color.BLACK);
                    FontController.setTextSizeToView(userAddressInfoTxt2, ownSecondLineTextSizeInSp);
                    userAddressInfoTxt2.setMovementMethod(CustomMovementMethod.getInstance(activity));
                    userAddressInfoTxt2.setText(UserInfoListAdapter.getCorrectedHtmlFromContent(infoItem.getItemCaption()));
                    userAddressInfoTxt2.setLinkTextColor(userAddressInfoTxt2.getCurrentTextColor());
                    userAddressInfoTxt2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            StringEx.copyStringToClipboard(fragment.getParentBaseActivity(), userAddressInfoStr.toString());
                            Toast.makeText(fragment.getParentBaseActivity(), "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                    infoItem.getGoogleMapInfoHtml();
                    RelativeLayout linear5 = null;
                    String copyText = infoItem.getCopyText();
                    ImageView copyImgView = null;
                    // With copy text, the two lines move into a RelativeLayout. The value sits
                    // left of a right-aligned copy icon, and the caption sits below it, aligned
                    // with the value. The views get ids from RVS.getUniqueIdForView so the rules
                    // can refer to them.
                    if (copyText != null) {
                        linear5 = new RelativeLayout(activity);
                        linear5.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        linear5.setGravity(Gravity.LEFT);
                        copyImgView = new ImageView(activity);
                        copyImgView.setId(RVS.getUniqueIdForView());
                        copyImgView.setImageDrawable(ResImages.getDrawable("@drawable;vmg_action_copy"));
                        copyImgView.setPadding(0, 0, 0, 0);
                        final String finalCopyText = copyText;
                        copyImgView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StringEx.copyStringToClipboard(fragment.getParentBaseActivity(), finalCopyText);
                                Toast.makeText(fragment.getParentBaseActivity(), "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                            }
                        });
                        userAddressInfoTxt1.setId(RVS.getUniqueIdForView());
                        userAddressInfoTxt1.setPadding(0, 0, padding5, 0);
                        linear5.addView(userAddressInfoTxt1);
                        linear5.addView(copyImgView);
                        RelativeLayout.LayoutParams userAddressInfoTxt1RelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        userAddressInfoTxt1RelLP.addRule(RelativeLayout.LEFT_OF, copyImgView.getId());
                        userAddressInfoTxt1.setLayoutParams(userAddressInfoTxt1RelLP);
                        RelativeLayout.LayoutParams copyImgViewRelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        copyImgViewRelLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        copyImgView.setLayoutParams(copyImgViewRelLP);

                        RelativeLayout.LayoutParams userAddressInfoTxt2RelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        userAddressInfoTxt2RelLP.addRule(RelativeLayout.BELOW, userAddressInfoTxt1.getId());
                        userAddressInfoTxt2RelLP.addRule(RelativeLayout.ALIGN_LEFT, userAddressInfoTxt1.getId());
                        userAddressInfoTxt2.setLayoutParams(userAddressInfoTxt2RelLP);
                        linear5.addView(userAddressInfoTxt2);

                        // enlarge the touch area of the copy button
                        final ImageView finalCopyImgView = copyImgView;
                        final RelativeLayout finalLinear5 = linear5;
                        // Posted so the hit rectangle is read after layout. It is grown by 5 times
                        // the 5 dp padding to the right and bottom and handed to the parent as a
                        // TouchDelegate.
                        linear5.post(new Runnable() {
                            @Override
                            public void run() {
                                Rect r = new Rect();
                                finalCopyImgView.getHitRect(r);
                                r.right += padding5 * 5;
                                r.bottom += padding5 * 5;
                                TouchDelegate touchDelegate = new TouchDelegate(r, finalCopyImgView);
                                finalLinear5.setTouchDelegate(touchDelegate);
                            }
                        });
                    }
                    if (linear5 != null) {
                        infoItemTextLayout.addView(linear5);
                    } else {
                        infoItemTextLayout.addView(userAddressInfoTxt1);
                        infoItemTextLayout.addView(userAddressInfoTxt2);
                    }
                    linearLayout.addView(userAddressInfoImg);
                    linearLayout.addView(infoItemTextLayout);
                    linearLayout.setPadding(imageLeftOffset, padding5, 2*padding5, padding5);
                }
                if (cancelCount > 0) return;
                // measure(0, 0) passes UNSPECIFIED specs, measuring the row at its wanted size
                // before it is attached.
                linearLayout.measure(0, 0);
                if (cancelCount > 0) return;
                ownInfoLayouts.add(linearLayout);
                if (cancelCount > 0) return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        invalidateTab(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each time the fragment stops, the live status returns to expanded.
        liveStatusExpanded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateTab(getTag());
        invalidateLiveStatusLayout();
        // needToActualizeElement runs on every resume and may start a request. Resume reloads only
        // on changed data after a complete load with nothing to actualize; otherwise it reloads
        // fully.
        boolean actualizingMode = needToActualizeElement();
        if (initialLoadComplete && !actualizingMode) reloadInfoIfNeeded();
        else reloadInfo("onStart");
    }

    /**
     * Returns -1 when there is no element.
     */
    public int getLastOperationIncId() {
        if (element == null) return -1;
        return Tables.ELEMENTS.getElementOperationIncId(element.getId(), element.getCatId());
    }

    /**
     * Example: last seen 5 and stored 7 sets the field to 7 at once and starts a reload; a stored
     * 5 does nothing. The field is set before the reload finishes, so a second call in between
     * does not reload twice.
     */
    public void reloadInfoIfNeeded() {
        int nowInc = getLastOperationIncId();
        boolean needReload = nowInc > lastOperationIncId;
        if (needReload) {
            lastOperationIncId = nowInc;
            reloadInfo("reloadInfoIfNeeded");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED: // catalog changed
                // arg1 carries the catId of the change. For the element's own catId it reloads
                // when obj equals or contains the element. Otherwise, for companies and
                // communities, it reloads only when they meet the tree elements of the last load.
                if (element != null && msg.arg1 == element.getCatId()) {
                    if (msg.obj != null && Element.equalOrContains(msg.obj, element)) {
                        reloadInfo("RM_CATALOG_CHANGED");
                    }
                } else if (msg.arg1 == 1 || msg.arg1 == 4) {
                    if (additionalElementsCount > 0 && Element.elementsEqualOrIntersect(additionalElements, msg.obj)) {
                        reloadInfo("additionalElements");
                    }
                }
                break;
            case RVSHandler.RM_DOWNLOAD_COMPLETE: // download complete
                if (msg.obj != null) {
                    if (msg.obj instanceof Element) {
                        boolean reload = false;
                        // The downloaded element's tree avatar is replaced by its rounded avatar
                        // and removed from the map. Only when neither map had it and it is the
                        // element itself is the page reloaded. A string obj is an avatar url and
                        // reloads only when it equals maxAvatar.
                        ImageView imgView = parentsWithAvatarViews.remove((Element) msg.obj);
                        if (imgView != null) {
                            Drawable avatar = ((Element)msg.obj).getRoundedAvatarDrawable(null, "@drawable;vmg_empty_scale=" + SCALE_FOR_COMPANY_GROUP_AVATAR).drawable;
                            imgView.setImageDrawable(avatar);
                            reload = true;
                        }
                        imgView = childrenWithAvatarViews.remove((Element) msg.obj);
                        if (imgView != null) {
                            Drawable avatar = ((Element)msg.obj).getRoundedAvatarDrawable(null, "@drawable;vmg_empty_scale=" + SCALE_FOR_COMPANY_GROUP_AVATAR).drawable;
                            imgView.setImageDrawable(avatar);
                            reload = true;
                        }
                        if (!reload && ((Element)msg.obj).equals(this.element)) {
                            reloadInfo("RM_DOWNLOAD_COMPLETE:!avatarFound");
                        }
                    } else if (msg.obj instanceof String) {
                        if (this.element != null) {
                            String maxAvatarUrl = (String) msg.obj;
                            if (maxAvatarUrl != null) {
                                if (maxAvatar != null && maxAvatarUrl.equals(maxAvatar)) {
                                    reloadInfo("RM_DOWNLOAD_COMPLETE:maxAvatar");
                                }
                            }
                        }
                    }
                }
                break;
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
                // Presence or application subscription changes can flip the install button, so
                // only it and the action bar are refreshed.
                if (msg.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY || msg.arg1 == NConst.SUB_TYPE_StoredObjTalvovanApplications) {
                    invalidateAddLayout();
                    invalidateActionBar();
                }
                break;
            case RVSHandler.RM_NEED_TO_RELOAD_ELEMENT_INFO: // reload request, see reloadInfoRunnable
                // Handles the message from reloadInfoRunnable, only for the current element; a
                // reload already running absorbs it.
                if (element != null && msg.obj != null && msg.obj.equals(element)) {
                    doReloadInfo();
                }
                break;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the full-size avatar is resized for the new width and the
        // live status is laid out again.
        invalidateAvatarIfNeeded();
        invalidateLiveStatusLayout();
    }

    /**
     * Seconds since the epoch from the default calendar, cast to int.
     */
    public int getCurrDateInfoAsSeconds() {
        Calendar c = Calendar.getInstance();
        return (int) (c.getTimeInMillis()/1000l);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.otherUserInfoAddToContactsLayout:
            case R.id.otherUserInfoAddToContactsCaption:
                // Only apps have this button; for other elements it is hidden and the click ends.
                // Installed apps open in WebAppUrlActivity, and others start the install.
                if (!Element.isElementApp(element)) {
                    if (addToContactsLayout != null) addToContactsLayout.setVisibility(View.GONE);
                    break;
                }
                if (ForumPresentityHandler.isAppInstalled(element)) {
                    // Values from the stored content win, and the element's own tags fill in where
                    // they are missing, e.g. an empty app_url in the content falls back to the
                    // tag.
                    HashMap<String, String> appValues = SimpleXML.getSkinValues(DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(element.getId(), element.getCatId()).getSelect("EL_CONTENT"), "null"));
                    String appName = StringEx.strDef(appValues.get("app_name"), element.getTagValueFromContent("app_name", ""));
                    String appStartUrl = StringEx.invalidateUrlProtocol(StringEx.strDef(appValues.get("app_url"), element.getTagValueFromContent("app_url", "")));
                    String appOwnUrls = StringEx.strDef(appValues.get("app_ownurls"), element.getTagValueFromContent("app_ownurls", ""));
                    String appElementIds = String.format("%d:%d", element.getCatId(), element.getId());
                    // Without a start url, a dialog names the "catId:id" and the error is logged
                    // instead of launching.
                    if (appStartUrl == null || appStartUrl.length() == 0) {
                        String dlgMsg = String.format("Не задана стартовая ссылка для приложения (%d:%d)", element.getCatId(), element.getId());
                        DialogInfo dlgInfo = new DialogInfo("Приложения", dlgMsg, 0);
                        BaseActivity activity = getParentBaseActivity();
                        DialogActivity.showDialogForActivity(activity, dlgInfo, null, true);
                        String err = "! no startUrl for " + element.toString();
                        RVSLog.logError("Services", err);
                    } else {
                        Intent webAppUrlIntent = new Intent(getParentBaseActivity(), WebAppUrlActivity.class);
                        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_title_param", appName);
                        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_start_url_param", appStartUrl);
                        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_own_urls_param", appOwnUrls);
                        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_element_ids_param", appElementIds);
                        BaseActivity.safeStartIntent(this, webAppUrlIntent, "oeif:launch_app");
                    }
                } else {
                    installApplication();
                }
                break;
        }
    }

    /**
     * Returns an empty map when there is no element or reading fails, so callers can always look
     * up tags.
     */
    public HashMap<String, String> getElementContentAsTags() {
        HashMap<String, String> res = new HashMap<>();
        try {
            if (element != null) {
                String strOwnContent = DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(element.getId(), element.getCatId()).getSelect("EL_CONTENT"), "null");
                res = SimpleXML.getSkinValues(strOwnContent);
            }
        } catch(Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        return res;
    }

    /**
     * Starts the parent actualization step only when some parent is unknown. The result is true
     * when runUpdateElementInfo returned above 0 for MODE_REQUEST_ELEMENT_PARENTS.
     */
    public boolean needToActualizeElementParents() {
        boolean result = false;
        UnknownElements.Request updateElementInfoRequest = getActualizeRequest();
        if (updateElementInfoRequest != null) {
            LinkedHashSet<Element> allParentsForParse = getElementParentGroups(element, getElementContentAsTags());
            int unknownCount = UnknownElements.getUnknownElementsCount(allParentsForParse);
            if (unknownCount != 0) {
                int res = updateElementInfoRequest.runUpdateElementInfo(allParentsForParse, MODE_REQUEST_ELEMENT_PARENTS);
                boolean successExecuted = res > 0;
                String cat = "OEIF";
                RVSLog.logInfo(cat, "doActualized needToActualizeElementParents res=" + String.valueOf(res));
                if (successExecuted) result = true;
            }
        }
        return result;
    }

    /**
     * Children, apps and mobile apps are checked together and sent as one request in CHILDREN
     * mode.
     */
    public boolean needToActualizeElementChildren() {
        boolean result = false;
        UnknownElements.Request updateElementInfoRequest = getActualizeRequest();
        if (updateElementInfoRequest != null) {
            HashMap<String, String> tagsForQuery = getElementContentAsTags();
            LinkedHashSet<Element> allParentsForParse = getElementChildrenGroups(element, tagsForQuery);
            allParentsForParse.addAll(getElementApps(element, tagsForQuery));
            allParentsForParse.addAll(getElementMobileApps(element, tagsForQuery));
            int unknownCount = UnknownElements.getUnknownElementsCount(allParentsForParse);
            if (unknownCount != 0) {
                int res = updateElementInfoRequest.runUpdateElementInfo(allParentsForParse, MODE_REQUEST_ELEMENT_CHILDREN);
                boolean successExecuted = res > 0;
                String cat = "OEIF";
                RVSLog.logInfo(cat, "doActualized needToActualizeElementChildren res=" + String.valueOf(res));
                if (successExecuted) result = true;
            }
        }
        return result;
    }

    /**
     * Created once and reused, so every step reports to the same doActualized. After the element
     * step parents are tried, then children. A step that starts a request breaks out; the step
     * that finds nothing left clears actualizingElement and reloads. In element mode, nothing
     * changes if the element is not in doneList.
     */
    public UnknownElements.Request getActualizeRequest() {
        if (request == null) {
            request = new UnknownElements.Request() {
                @Override
                protected void doActualized() {
                    String elAsStr = OneElementInfoFragment.this.element.getAsString();
                    RVSLog.logInfo("ACTUAL", String.format("doActualized done element %s mode=%s", elAsStr, String.valueOf(mode)));
                    RVSLog.logInfo("ACTUAL", String.format("doActualized done element %s done list size=%s", elAsStr, String.valueOf(doneList.size())));
                    String msg;
                    switch (mode) {
                        case MODE_REQUEST_ELEMENT: {
                            boolean elementVisible = doneList.contains(OneElementInfoFragment.this.element);
                            // dataChanged is only logged; the decision rests on elementVisible
                            // alone.
                            boolean dataChanged = elementVisible && (getLastOperationIncId() > operationIncIdBeforeRequest);
                            msg = String.format("doActualized done element result=%s changed=%s", String.valueOf(elementVisible), String.valueOf(dataChanged));
                            RVSLog.logInfo("ACTUAL", msg);
                            boolean actualRes = elementVisible;
                            if (actualRes) {
                                boolean needToActualizeElementParentsFlag = needToActualizeElementParents();
                                if (needToActualizeElementParentsFlag) {
                                    RVSLog.logInfo("ACTUAL", "after element: need to actualize parents");
                                    break;
                                }
                                boolean needToActualizeElementChildrenFlag = needToActualizeElementChildren();
                                if (needToActualizeElementChildrenFlag) {
                                    RVSLog.logInfo("ACTUAL", "after element: need to actualize children");
                                    break;
                                }
                                RVSLog.logInfo("ACTUAL", "after user: everything is actualized");
                                actualizingElement = false;
                                reloadInfo("elementActualized");
                            }
                        } break;
                        case MODE_REQUEST_ELEMENT_PARENTS: {
                            boolean needToActualizeElementChildrenFlag = needToActualizeElementChildren();
                            if (needToActualizeElementChildrenFlag) {
                                RVSLog.logInfo("ACTUAL", "after parents: need to actualize children");
                                break;
                            }
                            RVSLog.logInfo("ACTUAL", "after parents: everything is actualized");
                            actualizingElement = false;
                            reloadInfo("MODE_REQUEST_ELEMENT_PARENTS");
                            break;
                        }
                        case MODE_REQUEST_ELEMENT_CHILDREN: {
                            RVSLog.logInfo("ACTUAL", "after children: everything is actualized");
                            actualizingElement = false;
                            reloadInfo("MODE_REQUEST_ELEMENT_CHILDREN");
                            break;
                        }
                    }
                }
            };
        }
        return request;
    }

    /**
     * Clears actualizingElement, records the operation id, and sends a request only when the
     * element itself is unknown. It stores and returns true when a request was started (result
     * above 0); the next reload then adds the actualizing row.
     */
    public boolean needToActualizeElement() {
        boolean result = false;
        actualizingElement = false;
        UnknownElements.Request updateElementInfoRequest = getActualizeRequest();
        if (updateElementInfoRequest != null) {
            ArrayList<Element> elementsForUpdate = new ArrayList<>();
            elementsForUpdate.add(element);
            operationIncIdBeforeRequest = getLastOperationIncId();
            int unknownCount = UnknownElements.getUnknownElementsCount(elementsForUpdate);
            if (unknownCount != 0) {
                int res = updateElementInfoRequest.runUpdateElementInfo(elementsForUpdate, MODE_REQUEST_ELEMENT);
                String cat = "OEIF";
                RVSLog.logInfo(cat, "doActualized needToActualizeElement res=" + String.valueOf(res));
                actualizingElement = res > 0;
            } else {
                actualizingElement = false;
            }
            result = actualizingElement;
        }
        return result;
    }

    /**
     * Shows the green Установить приложение button only for an app element that is not installed,
     * and hides it otherwise. Both views must already be bound.
     */
    public void invalidateAddLayout() {
        if (addToContactsLayout != null && addToContactsCaption != null) {
            if (Element.isElementApp(element) && !ForumPresentityHandler.isAppInstalled(element)) {
                int stateIsOnline = Color.parseColor("#00B300");
                Drawable btnConversationStatus = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
                if (btnConversationStatus != null) {
                    Drawable drawableState = btnConversationStatus.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(addToContactsCaption, drawableState);
                    Drawable bgState = addToContactsCaption.getBackground();
                    bgState = bgState.getConstantState().newDrawable().mutate();
                    ((GradientDrawable) bgState).setColor(stateIsOnline);
                    OldCompat.setBackground(addToContactsCaption, bgState);
                }
                addToContactsCaption.setText("Установить приложение");
                int paddingDp = 5;
                BaseActivity activity = getParentBaseActivity();
                int paddingPx = FontController.getPixelsFromDP(paddingDp, activity);
                addToContactsCaption.setPadding(4*paddingPx, paddingPx, 4*paddingPx, paddingPx);
                addToContactsLayout.setVisibility(View.VISIBLE);
            } else if (addToContactsLayout != null) {
                addToContactsLayout.setVisibility(View.GONE);
            }
        }
    }

    public void installApplication() {
        ChangeTalvovanEntitySubscriptionController.changeApplicationSubscription(element, getParentBaseActivity(), true, null, false);
    }

    /**
     * Example: catId 4 and id 17 give "4:17=info".
     */
    public static String getLastInfo(int elementCatId, int elementId) {
        return String.format("%d:%d=info", elementCatId, elementId);
    }

    /**
     * Returns the empty string without an element, else the getLastInfo form.
     */
    @Override
    public String getActivityInfoForLast() {
        String lastElementInfo = "";
        if (element == null) return lastElementInfo;
        return getLastInfo(element.getCatId(), element.getId());
    }

    public Runnable invalidateAvatarIfNeededRunnable = null;

    /**
     * The runnable is built once and reused. It is posted to infoContent so it runs after pending
     * layout, and it does nothing unless the avatar is full size and exists.
     */
    private void invalidateAvatarIfNeeded() {
        if (invalidateAvatarIfNeededRunnable == null) {
            invalidateAvatarIfNeededRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!avatarFullSize) return;
                    if (avatarImgView == null) return;
                    UserInfoListAdapter.changeImageSize(avatarImgView, channelParentLayout, channelBtnTxt, channelActualLayout, true, getParentBaseActivity(), totalLeftOffset);
                }
            };
        }
        if (infoContent != null) {
            infoContent.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.safeRunOnUiThread(OneElementInfoFragment.this, invalidateAvatarIfNeededRunnable);
                }
            });
        }
    }

    public Runnable invalidateLiveStatusLayoutRunnable = null;

    /**
     * Uses the same posting scheme for the live status. The validator gets half the screen height
     * as its limit and the current expand state. Its result is written back, and a one-line status
     * always counts as expanded. A tap toggles the state and runs this again.
     */
    private void invalidateLiveStatusLayout() {
        if (invalidateLiveStatusLayoutRunnable == null) {
            invalidateLiveStatusLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (liveStatusEditLayout != null) liveStatusEditLayout.setVisibility(View.GONE);
                    String liveStatus = getCurrElementLiveMsg();
                    int paddingLeftDP = 10;
                    int paddingLeftPx = FontController.getPixelsFromDP(paddingLeftDP, getActivity());
                    Point screenSize = getAvailableScreenSize();
                    int maxWidth = screenSize.x;
                    int maxHeight = screenSize.y / 2;
                    SpannableStringBuilder liveStatusStrBuilder = liveStatus != null ? new SpannableStringBuilder(liveStatus) : null;
                    LiveStatusViewValidator.LiveStatusValidateResult res = LiveStatusViewValidator.invalidateLiveStatusView(liveStatusScrollView, liveStatusLayout, liveStatusText, liveStatusBtnLayout, liveStatusBtnImg, liveStatusStrBuilder, true, maxWidth, maxHeight, paddingLeftPx, liveStatusExpanded, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            liveStatusExpanded = !liveStatusExpanded;
                            invalidateLiveStatusLayout();
                        }
                    });
                    liveStatusExpanded = res.nowExpanded;
                    if (res.oneLine) liveStatusExpanded = true;
                }
            };
        }
        if (liveStatusLayout != null) {
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.safeRunOnUiThread(OneElementInfoFragment.this, invalidateLiveStatusLayoutRunnable);
                }
            });
        }
    }

    @Override
    public void doSaveStateToBundle(Bundle outState) {
        // Saves the element under the key newInstance uses; errors are ignored so saving never
        // fails.
        if (outState == null) {
            return;
        }
        try {
            if (element != null) {
                BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(element));
            }
        } catch(Exception e) {

        }
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        // Gives e.g. "OneElementInfoFragment>element=4:17", or "OneElementInfoFragment>no_info"
        // without an element.
        String description = String.format("OneElementInfoFragment>%s", element != null ? String.format("element=%d:%d", element.getCatId(), element.getId()) : "no_info");
        return description;
    }

    /**
     * urlEditSettings is resolved again at click time; if it gives no url, the clicked settings
     * row is hidden. Otherwise WebAppUrlActivity opens titled Настройки, with the element's
     * "catId:id" when an element exists.
     */
    private void onSettingsBtnClick(LinearLayout ownEditSettingsLayout) {
        String url = EditSettingsInfoHelper.getUrlForEditSettings(urlEditSettings);
        if (StringEx.isStringEmpty(url)) {
            if (ownEditSettingsLayout != null) ownEditSettingsLayout.setVisibility(View.GONE);
            return;
        }
        BaseActivity activity = getParentBaseActivity();
        Intent webAppUrlIntent = new Intent(activity, WebAppUrlActivity.class);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_title_param", "Настройки");
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_start_url_param", url);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_tag_for_log_param", "WEBEDITELEM");
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_own_urls_param", "");
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_need_token_param", false);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_show_error_as_dialog_param", false);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_back_is_arrow_param", "true");
        if (element != null) {
            String elementIdsAsStr = String.format("%d:%d", element.getCatId(), element.getId());
            BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_element_ids_param", elementIdsAsStr);
            BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_element_captions_like_in_activity", true);
            BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_element_status_like_in_activity", true);
        }
        BaseActivity.safeStartIntent(getParentBaseActivity(), webAppUrlIntent, "oeif:edit_settings");
    }

    /**
     * The screen starts with the name it returned last, else the stored talvovan_unique_name, else
     * empty. Its result comes back to onActivityResult.
     */
    private void onChangeCommunityNameBtnClick() {
        if (element == null) return;
        String name = changedCommunityName != null ? changedCommunityName : SimpleXML.getSkinValues(
                Container.dbGetElementContent(element.getId(), element.getCatId())).get("talvovan_unique_name");
        Intent intent = new Intent(getParentBaseActivity(), ChangeTalvovanCommunityNameActivity.class);
        BundleIntentUtils.putParamToIntent(intent, ChangeTalvovanCommunityNameActivity.COMMUNITY_ID, element.getId());
        BundleIntentUtils.putParamToIntent(intent, ChangeTalvovanCommunityNameActivity.COMMUNITY_INITIAL_NAME, StringEx.strDef(name, ""));
        BaseActivity.safeStartIntentForResult(this, intent, PermissionIntentCallbackCodes.CHANGE_COMMUNITY_NAME_INTENT_CALLBACK, "oeif:change_community_name");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with a non-empty name is used; that name then sets the link path in
        // the next reload.
        if (requestCode == PermissionIntentCallbackCodes.CHANGE_COMMUNITY_NAME_INTENT_CALLBACK && resultCode == Activity.RESULT_OK && data != null) {
            String newName = BundleIntentUtils.getParamFromIntent(data, ChangeTalvovanCommunityNameActivity.NEW_COMMUNITY_NAME, "");
            if (newName.length() > 0) {
                changedCommunityName = newName;
                reloadInfo("communityNameChanged");
            }
        }
    }

    @Override
    protected void doUseParamsFromBundle(Bundle savedInstanceState) {
        super.doUseParamsFromBundle(savedInstanceState);
        // Replaces the element only when saved state really holds the key; otherwise the current
        // element stays.
        if (savedInstanceState == null) return;
        String currEl = element != null ? Element.getElementIdsAsStr(element) : "";
        BundleIntentUtils.ExtendedBundleParamResult currElRes = BundleIntentUtils.getExtendedStrParamFromBundle(savedInstanceState, "bundle_param_element", currEl);
        if (currElRes != null && currElRes.paramExists) {
            element = Container.ensureElementFromStr(currElRes.strValue);
        }
    }

    @Override
    public void showOwnLoader(boolean show) {
        // Show and hide use the same animator key on the preloader image. Nothing happens until
        // initAllViews has bound the views.
        if (preloaderLayout != null && preloaderImgView != null) {
            if (show) ValueAnimatorController.setAnimatorToView(444, preloaderImgView, true, "oeif.load->show", this);
            else ValueAnimatorController.setAnimatorToView(444, preloaderImgView, false, "oeif.load->hide", this);
            preloaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
