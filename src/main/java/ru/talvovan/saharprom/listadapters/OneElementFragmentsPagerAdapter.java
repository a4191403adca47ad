/*
 * Supplies the pages of the element screen to a ViewPager2 and builds their icon tabs. Each page
 * is built from start info that is used in full only once. Every fragment handed out is kept in
 * createdFragments, so the controller can reach the live page through getItemIfExists. A lifecycle
 * observer removes a page from that store when its fragment is destroyed. getTabView records the
 * tallest tab in minimumNeededHeightForTabs, so all tabs must be built before that field is read.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.OneElementInfoFragment;
import ru.talvovan.saharprom.OneElementMarksFragment;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.OtherUserInfoFragment;
import ru.talvovan.saharprom.OtherUserMarksFragment;
import ru.talvovan.saharprom.OtherUserMessagesFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Pager of the element screen (OneElementRepresentationController). A user gets four pages:
 * 0 messages, 1 channel, 2 marks, 3 info; any other element gets three: 0 channel, 1 marks, 2 info
 * (the OERC USER_TAB_* and ELEMENT_TAB_* indexes).
 */
public class OneElementFragmentsPagerAdapter extends FragmentStateAdapter {

    /**
     * The page counts must match the cases in buildFragment and getTabImageName. Any index at or
     * above them has no fragment and no icon.
     */
    private static final int USER_PAGE_COUNT = 4;
    private static final int ELEMENT_PAGE_COUNT = 3;

    private BaseActivity context = null;
    private boolean isUser = false;

    /**
     * Start values by page index. The first build of a page gets the full info; a page rebuilt later
     * (after the pager dropped it) keeps only the element, so it does not jump to the start message
     * or search again.
     */
    private HashMap<Integer, OneElementFragmentInfo> startInfos = new HashMap<Integer, OneElementFragmentInfo>();
    private HashMap<Integer, BaseFragment> createdFragments = new HashMap<Integer, BaseFragment>();

    /**
     * Height of the tallest tab view built by getTabView, so the strip can be given one fixed height.
     */
    public int minimumNeededHeightForTabs = 0;

    public OneElementFragmentsPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle,
                                           BaseActivity context, boolean isUser,
                                           HashMap<Integer, OneElementFragmentInfo> startInfos) {
        super(fragmentManager, lifecycle);
        this.context = context;
        this.isUser = isUser;
        // The entries are copied into this adapter's own map, so the rewrites in getStartInfo
        // never change the caller's map.
        if (startInfos != null)
            this.startInfos.putAll(startInfos);
    }

    /**
     * Consumes the start info of a page. The first call returns it whole and leaves a reduced copy
     * for later calls.
     */
    private OneElementFragmentInfo getStartInfo(int index) {
        OneElementFragmentInfo info = startInfos.get(index);
        // With no entry for the page, the result has empty strings and -1 for every folder and
        // message id.
        if (info == null) {
            // with no start info the fragment reads its element from the external bundle later
            return new OneElementFragmentInfo(false, "", "", "", "", -1, -1, -1, -1, -1, "");
        }
        // later rebuilds of this page get the element only
        startInfos.put(index, new OneElementFragmentInfo(false, info.elementAsStr, info.startFragmentName,
                "", "", -1, -1, -1, -1, -1, ""));
        // Only the first call sees the original info. Suppose page 1 starts with a search string
        // and message ids: later calls get the same elementAsStr and startFragmentName, but an
        // empty search, ids of -1 and forumShowOnlyFavorites false.
        return info;
    }

    /**
     * getStartInfo is called before the switch, so even an unknown index consumes its start info.
     * For that index the method returns null.
     */
    private BaseFragment buildFragment(int index) {
        OneElementFragmentInfo info = getStartInfo(index);
        if (isUser) {
            switch (index) {
                case 0: return OtherUserMessagesFragment.newInstance(info);
                case 1: return OneForumFragment.newInstance(info);
                case 2: return OtherUserMarksFragment.newInstance(info);
                case 3: return OtherUserInfoFragment.newInstance(info);
            }
        } else {
            switch (index) {
                case 0: return OneForumFragment.newInstance(info);
                case 1: return OneElementMarksFragment.newInstance(info);
                case 2: return OneElementInfoFragment.newInstance(info);
            }
        }
        return null;
    }

    /**
     * The pager asks for a page only when it holds no fragment for it, so a stored fragment that is
     * still added is the one on screen and is returned as it is (OERC also calls this to get the
     * current page). A stored fragment that was never attached (made for launchFragment before the
     * pager reached the page) is handed over too, so the parameters set on it are not lost. A page
     * the pager destroyed is dropped from the store (its fragment looks unattached again), so a new
     * one is built.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        BaseFragment existing = createdFragments.get(position);
        if (existing != null) {
            if (existing.isAdded())
                return existing;
            // A fragment still in the INITIALIZED state has never been attached. Checking
            // isRemoving as well keeps a fragment that is being torn down from being handed out
            // again.
            if (!existing.isRemoving() && existing.getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED)
                return existing;
        }
        // From here on, a new fragment replaces any stored one that is neither added nor waiting
        // to be attached.
        BaseFragment result = buildFragment(position);
        // FragmentStateAdapter needs a non-null fragment, so an index outside the page count fails
        // at once instead of returning null.
        if (result == null)
            throw new IllegalArgumentException("OneElementFragmentsPagerAdapter: no page " + position);
        createdFragments.put(position, result);
        // The observer captures the position. It removes the stored entry only if that entry is
        // still this fragment, so a late destroy of an old fragment cannot drop a newer one built
        // for the same page.
        result.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY && createdFragments.get(position) == source)
                    createdFragments.remove(position);
            }
        });
        return result;
    }

    /**
     * Returns null for an out-of-range index or a page not built yet.
     */
    public Fragment getItemIfExists(int index) {
        // The range comes from getItemCount. For a non-user element, index 3 therefore gives null
        // even though users have a fourth page.
        if (index < 0 || index >= getItemCount())
            return null;
        return createdFragments.get(index);
    }

    @Override
    public int getItemCount() {
        // isUser is fixed at construction, so the page count never changes for an adapter.
        return isUser ? USER_PAGE_COUNT : ELEMENT_PAGE_COUNT;
    }

    /**
     * The order here follows buildFragment, so each tab's icon matches its page. An unknown index
     * gives "".
     */
    private String getTabImageName(int index) {
        if (isUser) {
            switch (index) {
                case 0: return "vmg_new_messages";
                case 1: return "vmg_forums_white";
                case 2: return "vmg_flag_important";
                case 3: return "vmg_tabs_info";
            }
        } else {
            switch (index) {
                case 0: return "vmg_forums_white";
                case 1: return "vmg_flag_important";
                case 2: return "vmg_tabs_info";
            }
        }
        return "";
    }

    /**
     * Icon tab with a count badge (R.layout.tab_indicator_with_number). The badge starts hidden; the
     * controller shows it (invalidateMessagesTab / invalidateForumTab) and redraws the marks and info
     * icons. The icon is drawn at half the default size, as in the controller's tab factory.
     */
    public View getTabView(int index) {
        // The drawable is copied from its constant state and mutated. Later changes to this tab's
        // icon then do not spread to other uses of the same resource.
        Drawable draw = ResImages.getDrawable("@drawable;vmg_empty;" + StringEx.strDef(getTabImageName(index), ""))
                .getConstantState().newDrawable().mutate();
        // A scale of 0.5 halves the default image size. For a default width of 96 px, the icon
        // becomes 48 px wide.
        float scale = 0.5f;
        // 3.75 dp of padding goes above and below the tab content, and the measured height below
        // includes it.
        int bord = FontController.getPixelsFromDP(3.75f, context);

        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
        View convertView = inflater.inflate(R.layout.tab_indicator_with_number, null, false);
        RelativeLayout topLayout = convertView.findViewById(R.id.tabWithNumberLayout);
        if (topLayout != null)
            topLayout.setPadding(0, bord, 0, bord);

        ImageView img = (ImageView) convertView.findViewById(R.id.tabWithNumberIndicatorImg);
        FontController.setNewSizeToImageView(img, (int) (ResImages.getDefWidthFromContext(context) * scale),
                (int) (ResImages.getDefHeightFromContext(context) * scale));
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setImageDrawable(draw);

        RelativeLayout layNumber = (RelativeLayout) convertView.findViewById(R.id.tabWithNumberRelativeLayout);
        TextView textNumber = (TextView) convertView.findViewById(R.id.tabWithNumberCountText);
        FontController.setDefaultTypefaceToView(textNumber, context);
        textNumber.setIncludeFontPadding(false);
        // The badge text is 17/24 of the messages text size. A messages size of 24 sp gives a 17
        // sp badge.
        FontController.setTextSizeToView(textNumber, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 17.0f / 24.0f);
        FontController.invalidateCenterTextInView(textNumber, context);
        // The badge starts hidden, whatever the layout file sets.
        layNumber.setVisibility(View.GONE);

        // The view is measured with UNSPECIFIED specs because it has no parent yet. Measuring here
        // gives its natural height before the tab strip lays it out.
        convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height only grows across calls, so it ends as the maximum over every tab built so
        // far.
        if (convertView.getMeasuredHeight() > minimumNeededHeightForTabs)
            minimumNeededHeightForTabs = convertView.getMeasuredHeight();
        return convertView;
    }

    /**
     * Start values of one page. Each page reads the fields it needs: marks read the reminder, search
     * and folder values, the channel reads the message ids and its search string, the user chat reads
     * startSearchForUserMessages and needToScrollToTypeMsgs.
     */
    public static class OneElementFragmentInfo {
        /**
         * forumShowOnlyFavorites and the other defaults here apply only to
         * startSearchForUserMessages and needToScrollToTypeMsgs, which the constructor does not
         * take. Callers set those two after construction.
         */
        public boolean forumShowOnlyFavorites = false;
        public String elementAsStr = "";
        public String startFragmentName = "";
        public String needToOpenReminderForMarks = "";
        public String startSearchStringForMarks = "";
        public int marksFolderId = -1;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumMsgRootSerId = -1;
        public int forumMsgRootNumId = -1;
        public String forumStartSearchString = "";
        public String startSearchForUserMessages = "";
        public boolean needToScrollToTypeMsgs = false;

        public OneElementFragmentInfo(boolean forumShowOnlyFavorites, String elementAsStr, String startFragmentName,
                                      String needToOpenReminderForMarks, String startSearchStringForMarks, int marksFolderId,
                                      int forumMsgSerId, int forumMsgNumId, int forumMsgRootSerId, int forumMsgRootNumId,
                                      String forumStartSearchString) {
            this.forumShowOnlyFavorites = forumShowOnlyFavorites;
            // Each string parameter goes through StringEx.strDef with "" as its default. The int
            // parameters are stored as given, and -1 means no value.
            this.elementAsStr = StringEx.strDef(elementAsStr, "");
            this.startFragmentName = StringEx.strDef(startFragmentName, "");
            this.needToOpenReminderForMarks = StringEx.strDef(needToOpenReminderForMarks, "");
            this.startSearchStringForMarks = StringEx.strDef(startSearchStringForMarks, "");
            this.marksFolderId = marksFolderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumMsgRootSerId = forumMsgRootSerId;
            this.forumMsgRootNumId = forumMsgRootNumId;
            this.forumStartSearchString = StringEx.strDef(forumStartSearchString, "");
        }
    }
}
