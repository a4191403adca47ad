/*
 * Shows one catalog element inside a tab host. The element comes from a "cat:id" string argument,
 * and a OneElementRepresentationController is built with callbacks for the fragment manager, the
 * screen width and a set of options that are fixed at false. The action bar user views are then
 * wired to that controller. onCreateView inflates and initialises the layout only when no total
 * view exists yet, and viewsReady stops a second initialisation of the same view. Start, resume,
 * configuration changes and handler messages are forwarded to the controller when it exists;
 * otherwise a warning is logged.
 */
package ru.talvovan.saharprom;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.OneElementRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;

/**
 * Фрагмент для отображения одного элемента.
 */

public class FragmentOneElement extends BaseFragment implements Handler.Callback,
        View.OnClickListener {
    /**
     * Bundle key for the element string in "catId:id" form. doSaveStateToBundle writes it and
     * initAllViews reads it.
     */
    public static final String FRAGMENT_ONE_ELEMENT_ELEMENT_AS_STR = "FRAGMENT_ONE_ELEMENT_ELEMENT_AS_STR";
    /**
     * Stays null until initAllViews finds start arguments; while it is null, isElementUser returns
     * false.
     */
    private Element element = null;

    /**
     * Своя ссылка на фрагмент-менеджер
     */
    FragmentManager fragmentManager = null;

    /**
     * Контроллер элемента
     */
    public OneElementRepresentationController elementRepresentationController;

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * "unknown" when there are no arguments, otherwise " e->cat:id", for example " e->2:15". It is
     * passed to the controller as element info.
     */
    private String elemInfo = "";

    /**
     * Set once initAllViews has finished; onCreateView clears it before initialising a newly
     * inflated view.
     */
    private boolean viewsReady = false;

    /**
     * Инициализация интерфейса.
     * @param view    общее view
     */
    public void initAllViews(View view, Bundle savedInstanceState) {
        // A repeated call after a successful setup returns at once, so the controller and its
        // listeners are not built twice.
        if (viewsReady)
            return;

        if (view == null)
            return;

        elemInfo = "unknown";

        element = null;
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            String elementAsStr = BundleIntentUtils.getParamFromBundle(bundle,
                    FRAGMENT_ONE_ELEMENT_ELEMENT_AS_STR, "");

            // The element is looked up from its string, then refreshed through
            // RVS.actualizeElement before its ids are formatted into elemInfo.
            element = Container.ensureElementFromStr(elementAsStr);
            RVS.actualizeElement(element);

            elemInfo = String.format(" e->%d:%d",element.getCatId(),
                    element.getId());
        }

        BaseActivity parentBaseActivity = getParentBaseActivity();

        // Нашли таббхост
        TabHost tabHost = (TabHost) view
                .findViewById(R.id.fragmentOneElementTabHost);

        // Local copies of the element and its info string are handed to the controller
        // constructor.
        Element nElement = element;
        String nElemInfo = elemInfo;
        // Only clicks on the user name or the right user layout open the other-user-info fragment;
        // other view ids are ignored. The controller field is read at click time, not when the
        // listener is created.
        View.OnClickListener nUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    int id = v.getId();
                    if ((id == R.id.fragmentOneElementAppBarUserName) || (id == R.id.fragmentOneElementAppBarUserRightLayout)) {
                        elementRepresentationController
                                .launchFragment(
                                        StringEx.safeGetStringFromRes(
                                                FragmentOneElement.this,
                                                R.string.action_other_user_info),
                                        null, false);
                    }
                }
            }
        };

        OneElementRepresentationController.GetFragmentManagerInterface nFragmentManagerGetter = new OneElementRepresentationController.GetFragmentManagerInterface() {
            @Override
            public FragmentManager doGetFragmentManager() {
                // Fills the cached fragmentManager from the parent activity on first use, so the
                // controller always receives a non-cached lookup only once.
                getOwnFragmentManager();

                return fragmentManager;
            }
        };

        OneElementRepresentationController.GetMaxAvailableWidth nMaxAvailableWidthGetter = new OneElementRepresentationController.GetMaxAvailableWidth() {
            @Override
            public int doGetMaxAvailableWidth() {
                return getMaxAvailableWidth();
            }
        };

        // This callback and the ones after it all return a constant false, so each of those
        // controller options stays off for this fragment.
        OneElementRepresentationController.IsFragmentValidInterface nCloseFragmentGetter = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return false;
            }
        };

        OneElementRepresentationController.NeedToShowTabsContextOptionsInterface iNeedToShowContextOptgions = new OneElementRepresentationController.NeedToShowTabsContextOptionsInterface() {
            @Override
            public boolean doGetNeedToShowTabsContextOptions() {
                return false;
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface iNeedToUsePresentationAreaConstraintLayoutGetter = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return false;
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface iNeedUseHideableTabHost = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return false;
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface iNeedAutoInvalidateLayout = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return false;
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface iNeedShowUpDownTabs = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return false;
            }
        };


        // Arguments are positional. The nulls and the -1 fill slots for which this fragment
        // supplies nothing, and this fragment itself is passed in the slot after the up-down tabs
        // callback.
        elementRepresentationController = new OneElementRepresentationController(
                parentBaseActivity, tabHost, nElement, nElemInfo,
                R.id.fragmentOneElementContent,
                null,
                null,
                null, null,
                nUserClickListener, nFragmentManagerGetter,
                nMaxAvailableWidthGetter, nCloseFragmentGetter,
                iNeedToShowContextOptgions,
                iNeedToUsePresentationAreaConstraintLayoutGetter,
                iNeedUseHideableTabHost, iNeedAutoInvalidateLayout,
                iNeedShowUpDownTabs, this, null, null, -1,
                null, null);

        LinearLayout rlTotalActionBarUser = (LinearLayout) view.findViewById(R.id.fragmentOneElementAppBarTotalLayout);
        ImageView ivUserPhoto = (ImageView) view.findViewById(R.id.fragmentOneElementAppBarUserPhoto);
        ImageView ivUserStatus = (ImageView) view.findViewById(R.id.fragmentOneElementAppBarUserStatus);
        // This layout has no online status view, so the controller receives null in that slot.
        ImageView ivOnlineStatus = null;
        ImageView ivActionBarSendingAnimation = (ImageView) view.findViewById(R.id.fragmentOneElementAppBarUserAlarmAnimation);
        ImageView tvActionBarTypingAnimation = (ImageView) view.findViewById(R.id.fragmentOneElementAppBarUserTypingAnimation);
        LinearLayout llUserClickableData = (LinearLayout) view.findViewById(R.id.fragmentOneElementAppBarUserClickableLayout);
        LinearLayout llLeft = (LinearLayout) view.findViewById(R.id.fragmentOneElementAppBarUserLeftLayout);
        LinearLayout llRight = (LinearLayout) view.findViewById(R.id.fragmentOneElementAppBarUserRightLayout);
        TextView tvUserNameActionBarUser = (TextView) view.findViewById(R.id.fragmentOneElementAppBarUserName);
        TextView tvUserStatusActionBarUser = (TextView) view.findViewById(R.id.fragmentOneElementAppBarUserExStatus);

        LinearLayout llMenu = (LinearLayout) view.findViewById(R.id.fragmentOneElementActionBarMenuLayout);
        ImageView ivMenuImage = (ImageView) view.findViewById(R.id.fragmentOneElementActionBarMenuImg);

        // The user name uses the default typeface and the contacts user name size, then bold is
        // applied on top of that typeface. The status line below gets the organisation name size.
        FontController.setDefaultTypefaceToView(tvUserNameActionBarUser, getParentBaseActivity());
        FontController.setTextSizeToView(tvUserNameActionBarUser, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
        tvUserNameActionBarUser.setTypeface(tvUserNameActionBarUser.getTypeface(), Typeface.BOLD);
        tvUserNameActionBarUser.setOnClickListener(elementRepresentationController);
        TextView etTitleActionBarUser = (TextView) view.findViewById(R.id.fragmentOneElementAppBarUserExStatus);
        FontController.setDefaultTypefaceToView(etTitleActionBarUser, getParentBaseActivity());
        FontController.setTextSizeToView(etTitleActionBarUser, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

        // 5 dp is converted to pixels and used as left and right padding only.
        int padding = FontController.getPixelsFromDP(5, getParentBaseActivity());
        rlTotalActionBarUser.setPadding(padding, 0, padding, 0);

        // Both side layouts are null-checked, take the controller as click listener, and are
        // visible only when the element is a user.
        if (llLeft != null) {
            llLeft.setOnClickListener(elementRepresentationController);
            llLeft.setVisibility(isElementUser() ? View.VISIBLE : View.GONE);
        }

        if (llRight != null) {
            llRight.setOnClickListener(elementRepresentationController);
            llRight.setVisibility(isElementUser() ? View.VISIBLE : View.GONE);
        }

        // Runs only after the controller exists. Once the action bar views are set, the layout is
        // marked ready and the tabs are built.
        elementRepresentationController.initActionBarViews(rlTotalActionBarUser,
                ivUserPhoto, ivUserStatus, ivOnlineStatus,
                ivActionBarSendingAnimation, tvActionBarTypingAnimation,
                llUserClickableData, llLeft, llRight,
                tvUserNameActionBarUser, etTitleActionBarUser);

        elementRepresentationController.setActionBarLayoutReady(true);
        elementRepresentationController.initTabs();

        // Marks setup as done so later calls to initAllViews return early.
        viewsReady = true;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Load-test logging: the start time returned by the first call is passed to the second.
        long msStart = 0L;
        msStart = RVS.logLoadTest("FOE.onActivityCreated>", msStart);
        msStart = RVS.logLoadTest("FOE.onActivityCreated<", msStart);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An existing total view is reused and only invalidated, so initAllViews runs once per
        // inflated view.
        if (getTotalView() == null) {
            View view = inflater.inflate(R.layout.fragment_one_element,
                    container, false);

            // Cleared before initAllViews so that the guard does not skip setup of the new view.
            viewsReady = false;
            setTotalView(view);

            initAllViews(view, savedInstanceState);
        } else {
            invalidateTotalView();
        }

        return getTotalView();
    }

    public boolean isElementUser() {
        // A missing element is never treated as a user.
        if (element == null) {return false;}
        // категория 2 - пользователи
        return (element.getCatId() == 2);
    }

    /**
     * Возвращает доступную ширину экрана.
     */
    private int getMaxAvailableWidth() {
        // Only the horizontal size is used; the controller gets this value through the max-width
        // callback.
        Point point = getAvailableScreenSize();
        return point.x;
    }


    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the tab widths are recomputed; the width callback then
        // reports the new x.
        if (elementRepresentationController != null) {
            elementRepresentationController.invalidateTabsWidth();
        } else {
            RVS.logNullControllerWarning("elementRepresentationController",
                    "fragment.onConfigurationChanged");
        }
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles a message first. The result is false when neither the base class
        // nor the controller handles it.
        if (super.handleMessage(msg))
            return true;

        boolean result = false;

        if (elementRepresentationController != null) {
            result = elementRepresentationController.doHandleMsg(msg);
        } else {
            RVS.logNullControllerWarning(
                    "elementRepresentationController", "fragment.handleMessage");
        }

        return result;
    }

    /**
     * Обработчик нажатий (не используется).
     */
    @Override
    public void onClick(View v) {
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The action bar is refreshed on both start and resume.
        if (elementRepresentationController != null) {
            elementRepresentationController.invalidateActionBar();
        } else {
            RVS.logNullControllerWarning("elementRepresentationController",
                    "fragment.onStart");
        }
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        if (elementRepresentationController != null) {
            elementRepresentationController.invalidateActionBar();
        } else {
            RVS.logNullControllerWarning("elementRepresentationController",
                    "fragment.onResume");
        }
    }

    /**
     * Инициализирует фрагмент-менеджер.
     */
    public void getOwnFragmentManager() {
        // Lazy lookup through the parent activity. Both getCurrentFragment and the controller's
        // fragment-manager callback depend on it.
        if (fragmentManager == null) {
            fragmentManager = getParentBaseActivity().getSupportFragmentManager();
        }
    }

    /**
     * Возвращает текущий фрагмент "внутри" контакта.
     */
    public Fragment getCurrentFragment() {
        getOwnFragmentManager();
        // Returns whatever fragment sits in the element content container, or null if none has
        // been added.
        Fragment result = fragmentManager
                .findFragmentById(R.id.fragmentOneElementContent);
        return result;
    }

    /**
     * Сохранение стейта.
     */
    @Override
    public void doSaveStateToBundle(Bundle bundle) {
        if (bundle == null)
            return;

        try {
            // Nothing is written when there is no element. For example, cat 2 and id 15 give
            // "2:15", the form initAllViews passes to Container.ensureElementFromStr. Exceptions
            // are swallowed.
            if (element!=null)
                BundleIntentUtils.putParamToBundle(bundle, FRAGMENT_ONE_ELEMENT_ELEMENT_AS_STR,
                    String.format("%d:%d",element.getCatId(), element.getId()));
        } catch (Exception e) {

        }
    }
}
