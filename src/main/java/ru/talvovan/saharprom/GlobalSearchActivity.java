/*
 * Hosts the global search screen. onCreate reads the search type, search text, checkbox string,
 * default element and page history from the launch intent. It then builds a
 * GlobalSearchRepresentationController with callbacks for the screen width, action bar refresh and
 * fragment manager, and gives it the tab layout and ViewPager2. On the first invalidation the
 * standard action bar caption is replaced with a custom view, and its area line is refreshed from
 * the controller on every invalidation. Back presses, configuration changes, state saving and the
 * state description all ask the controller first.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.GlobalSearchRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /* (non-Javadoc)
     * @see ru.talvovan.saharprom.BaseActivity#getCurrentObjectLink()
     */
    @Override
    public String getCurrentObjectLink() {
        // The inner link for the search page is returned regardless of the current search.
        return TalvovanInnerLinksController.getTalvovanInnerLinkForSearchPage();
    }

    @Override
    public String getActivityInfoForLast() {
        // Reports the same fixed string as the static getLastInfo.
        return getLastInfo();
    }

    private GlobalSearchRepresentationController globalSearchRepresentationController;

    /**
     * Своя ссылка на фрагмент-менеджер
     */
    FragmentManager fragmentManager = null;

    private TextView searchArea = null;

    public static final boolean useViewPager = true;

    /**
     * Reset in onCreate and left empty when the intent lacks the key.
     */
    private String defaultCheckBoxString = "";

    /**
     * Serialized page history from the intent, handed to the controller as given.
     */
    private String initialPageHistoryAsString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search_pager);

        Intent intent = getIntent();

        // Defaults that reach the controller unchanged when there is no intent or a key is
        // missing.
        int searchType = -1;
        String searchText = "";
        defaultCheckBoxString = "";
        initialPageHistoryAsString = "";

        Map<Long, Element> elements = new HashMap<Long, Element>();

        Element defaultElement = null;

        if(intent!=null){
            searchType = BundleIntentUtils.getParamFromIntent(intent, "global_search_type", -1);
            searchText = BundleIntentUtils.getParamFromIntent(intent, "global_search_string", "");
            defaultCheckBoxString = BundleIntentUtils.getParamFromIntent(intent, "global_checkbox_string", "");

            // The default element id is parsed from a string, and the element is only looked up
            // when that id is valid; otherwise defaultElement stays null.
            Element.ID id = Element.getElementIDFromStr(BundleIntentUtils.getParamFromIntent(
                    intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));

            if (Element.isElementIDValid(id)) {
                defaultElement = Container.ensureElementByID(id.elID, id.catID);
            }

            initialPageHistoryAsString = BundleIntentUtils.getParamFromIntent(
                    intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        BaseActivity parentBaseActivity = this;

        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);
        ViewPager2 viewPager2 = (ViewPager2) findViewById(R.id.globalSearchViewPager);

        globalSearchRepresentationController = new GlobalSearchRepresentationController(
                parentBaseActivity,
                new GlobalSearchRepresentationController.GetAvailableWidthInterface() {
                    @Override
                    public int doGetAvailableWidth() {
                        // The width is read at call time, so it follows the current screen size
                        // rather than the size at creation.
                        Point availableScreenSize = getAvailableScreenSize();
                        return availableScreenSize.x;
                    }
                },
                new GlobalSearchRepresentationController.NeedInvalidateActionBarInterface() {
                    @Override
                    public void doNeedInvalidateActionBar() {
                        GlobalSearchActivity.this.invalidateActionBarForActivity();
                    }
                },
                new GlobalSearchRepresentationController.GetFragmentManagerInterface() {
                    @Override
                    public FragmentManager doGetFragmentManager() {
                        // Caches the support fragment manager on first request.
                        if (fragmentManager == null)
                            fragmentManager = GlobalSearchActivity.this.getSupportFragmentManager();
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent,
                searchType,
                searchText,
                defaultCheckBoxString,
                defaultElement,
                initialPageHistoryAsString
        );
        // The first three view slots are null; only the tab layout and the pager are supplied.
        globalSearchRepresentationController.initViews(
                null,
                null,
                null,
                tabLayout,
                viewPager2);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (globalSearchRepresentationController != null) {
            globalSearchRepresentationController.doOnConfigurationChanged(newConfig);
        } else {
            RVS.logNullControllerWarning("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    /* (non-Javadoc)
     * @see ru.talvovan.saharprom.BaseActivity#invalidateActionBarForActivity()
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The custom caption is built only once, guarded by the own-view flag set at the end of
        // this block. It also requires the three base action bar views to be non-null; otherwise
        // the standard caption stays.
        if (!isActionBarOwnViewInited() && (actionBarActivityCaption != null) && (actionBarActivityCaptionOptionalLayout != null) && (actionBarActivityCaptionHorizontalLayout != null)) {
            // Заменяем стандартный заголовок собственной вьюхой
            actionBarActivityCaption.setVisibility(View.GONE);
            actionBarActivityCaptionOptionalLayout.removeAllViews();

            View ownView = getOwnLayoutInflater(this).inflate(R.layout.global_search_action_bar_layout, null);

            ImageButton ibMoreInfo = (ImageButton) ownView.findViewById(R.id.globalSearchAppBarBackBtn);
            // The button receives the menu-dots icon but is hidden right away.
            Drawable iMoreInfo = ResImages.getDrawable("@drawable;vmg_menu_dots_icon");
            ibMoreInfo.setImageDrawable(iMoreInfo);
            ibMoreInfo.setVisibility(View.GONE);

            TextView tvCaption = (TextView) ownView.findViewById(R.id.AppBarGlobalSearchName);
            FontController.setDefaultTypefaceToView(tvCaption, this);
            FontController.setTextSizeToView(tvCaption, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            tvCaption.setTypeface(tvCaption.getTypeface(), Typeface.BOLD);
            // The caption text is fixed; only the area line below it changes.
            tvCaption.setText("Поиск");

            searchArea = (TextView) ownView.findViewById(R.id.AppBarGlobalSearchAreaName);
            FontController.setDefaultTypefaceToView(searchArea, this);
            FontController.setTextSizeToView(searchArea, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

            // 5 dp on each side is converted to pixels for the caption row padding.
            int nLeftPadding = FontController.getPixelsFromDP(5, this);
            int nRightPadding = FontController.getPixelsFromDP(5, this);
            actionBarActivityCaptionHorizontalLayout.setPadding(nLeftPadding, 0, nRightPadding, 0);

            actionBarActivityCaptionOptionalLayout.addView(ownView);
            actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
            actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
            actionBarActivityCaptionOptionalLayout.setPadding(nLeftPadding, 0, 0, 0);

            setActionBarOwnViewInited(true);
        }

        // The area text is refreshed on every invalidation, and becomes an empty string when there
        // is no controller.
        if (searchArea != null) {
            String searchAreaString = "";

            if (globalSearchRepresentationController != null) {
                searchAreaString = globalSearchRepresentationController.getAreaForActionBar();
            } else {
                RVS.logNullControllerWarning("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }

            searchArea.setText(searchAreaString);
        }

        invalidateOptionalLayoutIfPossible();
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Without a controller the description is "GlobalSearchActivity>no_info".
        String current = "no_info";

        if (globalSearchRepresentationController != null) {
            current = globalSearchRepresentationController.getCurrentFragmentInfo();
        }

        String result = String.format("GlobalSearchActivity>%s", current);

        return result;
    }

    @Override
    public void doSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        try {
            // Without a controller nothing is saved. Exceptions from the controller are swallowed.
            if(globalSearchRepresentationController == null)
                return;

            globalSearchRepresentationController.doSaveState(savedInstanceState);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed(){
        boolean doDefault = true;
        if(globalSearchRepresentationController!=null){
            // The controller returns true when it consumed the back press, and in that case the
            // default back handling is skipped.
            boolean done = globalSearchRepresentationController.doOnBackPressed();
            doDefault = !done;
        }
        if(doDefault)
            super.onBackPressed();
    }

    public static String getLastInfo(){
        // Fixed identifier, also returned by getActivityInfoForLast.
        return "main:globalsearch";
    }

    /**
     * Обработчик нажатий (не используется).
     */
    @Override
    public void onClick(View v) {
    }
}
