/*
 * Builds a list of five tappable default menu entries, each an optional icon plus an optional
 * label, and sends taps to the matching screen. onCreateView inflates the layout once, caches it
 * as the total view, and resolves the list container through initAllViews. Each onResume clears
 * the container and rebuilds the entries with getDefActionView. Each entry, its icon and its label
 * carry the same string tag, which onClick reads to start the global search activity or to ask
 * ContactsMainMenuActivity to launch a fragment.
 */
package ru.talvovan.saharprom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class DefMenuActionsFragment extends BaseFragment implements View.OnClickListener {

    FragmentManager fragmentManager = null;
    /**
     * Set lazily on first use; any negative value means "not yet computed". The same holds for
     * defPadding.
     */
    private float defTextSizeInSp = -1;
    private int defPadding = -1;
    public static final float DEF_MENU_ACTIONS_IMG_SCALE = 1.7f;
    public static final int DEF_MENU_ACTION_TEXT_COLOR = Color.parseColor("#515D82");

    private LinearLayout fragmentDefActionsListLayout;
    /**
     * Keeps initAllViews from looking up views twice for the same inflated view; onCreateView
     * clears it before a fresh inflate.
     */
    private boolean viewsReady = false;

    /**
     * Does nothing when views are already resolved or the view is null, so a null view leaves
     * viewsReady false and the container null.
     */
    public void initAllViews(View view) {
        if (viewsReady == true) {
            return;
        }
        if (view == null) {
            return;
        }
        fragmentDefActionsListLayout = (LinearLayout)view.findViewById(R.id.fragmentDefActionsListLayout);

        viewsReady = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        long timeStamp = RVS.logLoadTest("DMAF.onActivityCreated>", 0);
        RVS.logLoadTest("DMAF.onActivityCreated<", timeStamp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // A cached view is reused across view recreation; only a first inflate runs the view
        // lookup, while reuse calls invalidateTotalView instead.
        View view = getTotalView();
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_def_actions_layout, container, false);
            viewsReady = false;
            setTotalView(view);
            initAllViews(view);
        } else {
            invalidateTotalView();
        }

        return getTotalView();
    }

    public static String getResName(String iconName) {
       return String.format("@drawable;vmg_empty_scale=%sf;%s",
               String.valueOf(DEF_MENU_ACTIONS_IMG_SCALE),
               iconName);
    }
    /**
     * The row and each child get the same tag and this fragment as click listener, so a tap on the
     * icon, the label or the row gap all reach onClick with the same tag.
     */
    private View getDefActionView(Context context, String text, String imageDrawableName, int textColor, String currentTag) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setTag(currentTag);
        layout.setOnClickListener(this);

        ImageView imageView = null;
        TextView textView = null;

        // Null or empty icon name or text skips that child, so a row may hold an icon only, text
        // only, or nothing.
        if (imageDrawableName != null && imageDrawableName.length() > 0) {
            imageView = new ImageView(context);
            imageView.setImageDrawable(ResImages.getDrawable(imageDrawableName));
            imageView.setTag(currentTag);
            imageView.setOnClickListener(this);
            layout.addView(imageView);
        }

        if (text != null && text.length() > 0) {
            textView = new TextView(context);
            FontController.setFontToChild(textView, context);
            textView.setAllCaps(false);

            // The large default text size is read once and shared by every later row.
            if (defTextSizeInSp < 0) {
                defTextSizeInSp = FontController.getDefTextSizeInSPLarge();
            }
            textView.setIncludeFontPadding(false);

            FontController.setTextSizeToView(textView, defTextSizeInSp);
            textView.setTextColor(textColor);
            textView.setText(text);
            textView.setTag(currentTag);
            textView.setOnClickListener(this);

            layout.addView(textView);
        }

        // A row with no children is returned without layout params or margins.
        if (textView == null && imageView == null) { return layout; }

        // Margins are 5dp on each side; when both children exist, the icon gets right padding of
        // three times that, 15dp, to separate it from the label.
        if (defPadding < 0) { defPadding = FontController.getPixelsFromDP(5, context); }
        ViewGroup.MarginLayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(defPadding, defPadding, defPadding, defPadding);
        layout.setLayoutParams(params);
        if (textView != null && imageView != null) {
            imageView.setPadding(0, 0, defPadding * 3, 0);
        }

        return layout;
    }

    private void reloadDefMenuActions() {
        if (fragmentDefActionsListLayout == null) { return; }
        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        fragmentDefActionsListLayout.removeAllViews();

        // The tags passed below must match the strings tested in onClick, or taps end in the
        // unknown-tag log.
        Context context = getParentBaseActivity();

        fragmentDefActionsListLayout.addView(getDefActionView(context,
                StringEx.safeGetStringFromRes(context, R.string.action_contacts_name),
                getResName("vmg_main_menu_item_contact"),
                DEF_MENU_ACTION_TEXT_COLOR,
                "contacts_fragment_code"));

        fragmentDefActionsListLayout.addView(getDefActionView(context,
                StringEx.safeGetStringFromRes(context, R.string.action_messages_history_name),
                getResName("vmg_main_menu_item_messages"),
                DEF_MENU_ACTION_TEXT_COLOR,
                "messages_history_fragment_code"));

        fragmentDefActionsListLayout.addView(getDefActionView(context,
                StringEx.safeGetStringFromRes(context, R.string.action_forums_name),
                getResName("vmg_main_menu_item_forums"),
                DEF_MENU_ACTION_TEXT_COLOR,
                "forums_fragment_code"));

        fragmentDefActionsListLayout.addView(getDefActionView(context,
                StringEx.safeGetStringFromRes(context, R.string.action_services_name),
                getResName("vmg_main_menu_item_apps"),
                DEF_MENU_ACTION_TEXT_COLOR,
                "services_fragment_code"));

        fragmentDefActionsListLayout.addView(getDefActionView(context,
                StringEx.safeGetStringFromRes(context, R.string.action_global_search_name),
                getResName("vmg_main_menu_item_search"),
                DEF_MENU_ACTION_TEXT_COLOR,
                "global_search"));

    }

    /**
     * Caches the parent activity's support fragment manager on the first call; later calls keep
     * that first manager.
     */
    public void getOwnFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = getParentBaseActivity().getSupportFragmentManager();
        }
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up current string resources and activity context.
        reloadDefMenuActions();
    }

    @Override
    public void onClick(View v) {
        // Views without a String tag are ignored rather than logged.
        if (v == null) { return; }
        Object tag = v.getTag();
        if (tag == null) {return; }
        if (tag instanceof String == false) { return ; }

        String tagStr = (String)tag;

        // Global search opens as its own activity, not as a fragment, through
        // BaseActivity.safeStartIntent with a label for the launch.
        if (tagStr.equals("global_search") == true) {
            Intent globalSearchIntent = new Intent(getParentBaseActivity(), GlobalSearchActivity.class);
            BaseActivity.safeStartIntent(this, globalSearchIntent, "dmaf:global_search");
            return;
        }

        if (tagStr.equals("contacts_fragment_code") == true ||
                tagStr.equals("messages_history_fragment_code") == true ||
                tagStr.equals("forums_fragment_code") == true ||
                tagStr.equals("services_fragment_code") == true) {
            // The four fragment tags are forwarded only when the host is ContactsMainMenuActivity;
            // under any other host the tap does nothing and is not logged.
            if (getParentBaseActivity() instanceof ContactsMainMenuActivity) {
                ContactsMainMenuActivity contactsMainMenuActivity = (ContactsMainMenuActivity) getParentBaseActivity();
                contactsMainMenuActivity.launchFragment(tagStr, null, false, true, "def_menu_action_click");
            }
            return;
        }

        // Reached only for a String tag that matches none of the five known codes.
        RVSLog.logError("DMAF", "!unknown=" + tagStr);
    }
    /**
     * Fixed identifier that getActivityInfoForLast also returns.
     */
    public static String getLastInfo() {
        return "main:def_menu_actions";
    }
}
