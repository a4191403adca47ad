/*
 * Drives a blacklist screen. It shows the blocked users in a list, offers a per-user popup menu
 * and a "clear all" button, and swaps in an empty-state block when nobody is blocked. The owning
 * activity must construct it and then call initViews, because init wires the adapter and styles
 * only the views it was given. doOnResume and doHandleMessage later rebuild the list from the user
 * IDs held in the static BlacklistComplaintController.blacklistUsers. Each ID is resolved to an
 * Element through Container before it is shown. The list field is only ever cleared and refilled,
 * never replaced, so the same ArrayList instance handed to the adapter is the one that gets
 * refreshed.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.listadapters.BlacklistUsersListAdapter;
import ru.talvovan.saharprom.utils.BlacklistComplaintController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.RVSHandler;

public class BlacklistRepresentationController {
    /**
     * Activity used for every UI action here: the adapter, popups, dialogs, resources and
     * UI-thread posting.
     */
    private BaseActivity parentBaseActivity;

    /**
     * Any view field may be null; every use below is guarded, so a layout that lacks a view just
     * skips that part.
     */
    private LinearLayout activityBlacklistMainLayout;
    private LinearLayout activityBlacklistMainClearListLayout;
    private TextView activityBlacklistMainClearListCaptionText;
    private ListView activityBlacklistUsersListView;
    private LinearLayout activityBlacklistNoUsersTotalLayout;
    private LinearLayout activityBlacklistNoUsersCaptionLayout;
    private TextView activityBlacklistNoUsersCaptionText;

    private BlacklistUsersListAdapter blacklistUsersListAdapter;
    /**
     * Resolved blacklisted users shown by the adapter. Created once and refilled in place by
     * reloadBlacklist, so its reference stays valid for the adapter.
     */
    private ArrayList<Element> blacklistUsers = new ArrayList<Element>();

    public BlacklistRepresentationController(BaseActivity parentBaseActivity) {
        this.parentBaseActivity = parentBaseActivity;
    }

    /**
     * Stores the views and runs init right away, so this must be called once before the lifecycle
     * methods or doHandleMessage rely on the adapter.
     */
    public void initViews(LinearLayout activityBlacklistMainLayout,
                          LinearLayout activityBlacklistMainClearListLayout,
                          TextView activityBlacklistMainClearListCaptionText,
                          ListView activityBlacklistUsersListView,
                          LinearLayout activityBlacklistNoUsersTotalLayout,
                          LinearLayout activityBlacklistNoUsersCaptionLayout,
                          TextView activityBlacklistNoUsersCaptionText) {
        this.activityBlacklistMainLayout = activityBlacklistMainLayout;
        this.activityBlacklistMainClearListLayout = activityBlacklistMainClearListLayout;
        this.activityBlacklistMainClearListCaptionText = activityBlacklistMainClearListCaptionText;
        this.activityBlacklistUsersListView = activityBlacklistUsersListView;
        this.activityBlacklistNoUsersTotalLayout = activityBlacklistNoUsersTotalLayout;
        this.activityBlacklistNoUsersCaptionLayout = activityBlacklistNoUsersCaptionLayout;
        this.activityBlacklistNoUsersCaptionText = activityBlacklistNoUsersCaptionText;

        init();
    }

    public void doOnStart() {

    }

    public void doOnResume() {
        // Posts the rebuild to the UI thread, so changes made to the blacklist while the screen
        // was away show up on return.
        reloadBlacklist(true);
    }

    public void doOnPause() {

    }

    public void doOnStop() {

    }

    /**
     * Fills the list synchronously first, before the adapter exists, so the adapter starts with
     * current data and no notify is needed yet.
     */
    private void init() {
        reloadBlacklist(false);
        blacklistUsersListAdapter = new BlacklistUsersListAdapter(parentBaseActivity, blacklistUsers,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First listener: acts only when the clicked view's tag is an Element and
                        // the activity is still valid, then opens that element's info.
                        if (v == null)
                            return;
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof Element &&
                                BaseActivity.isActivityValid(parentBaseActivity))
                            BaseActivity.showInfoForElement(parentBaseActivity, (Element)tag);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Second listener: same guard, but needs a User tag and opens the message
                        // thread for that user's ID.
                        if (v == null)
                            return;
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof User &&
                                BaseActivity.isActivityValid(parentBaseActivity))
                            BaseActivity.showMsgsWithUser(parentBaseActivity, ((User)tag).getId());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Third listener: builds the per-user popup. Nothing happens unless the
                        // tag is a User.
                        if (v == null)
                            return;
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof User) {
                            final User badUser = (User) tag;
                            PopupMenu popup = new PopupMenu(parentBaseActivity, v, Gravity.LEFT);
                            // Reuses the contact-list user menu. Below, messages, forum, marks and
                            // info are forced visible, while moving to a group and removing from
                            // contacts are hidden because they do not fit here.
                            popup.getMenuInflater()
                                    .inflate(R.menu.contactlist_user_menu, popup.getMenu());
                            Menu itemsMenu = popup.getMenu();
                            MenuItem menuItem;

                            menuItem = itemsMenu.findItem(R.id.action_messages_with_user);
                            if (menuItem != null)
                                menuItem.setVisible(true);

                            menuItem = itemsMenu.findItem(R.id.action_show_user_forum_from_contacts);
                            if (menuItem != null)
                                menuItem.setVisible(true);

                            menuItem = itemsMenu.findItem(R.id.action_move_user_to_contacts_group);
                            if (menuItem != null)
                                menuItem.setVisible(false);

                            menuItem = itemsMenu.findItem(R.id.action_remove_user_from_contacts);
                            if (menuItem != null)
                                menuItem.setVisible(false);

                            menuItem = itemsMenu.findItem(R.id.action_show_user_marks_from_contacts);
                            if (menuItem != null)
                                menuItem.setVisible(true);

                            menuItem = itemsMenu.findItem(R.id.action_show_user_info_from_contacts);
                            if (menuItem != null)
                                menuItem.setVisible(true);

                            menuItem = itemsMenu.findItem(R.id.action_blacklist_user_state);
                            if (menuItem != null) {
                                // A result of zero or less hides the blacklist entry. Otherwise
                                // the inflated item is removed and re-added under the same ID with
                                // an "unblock" title, so the click switch below still matches it.
                                if (BlacklistComplaintController.canShowBlacklistMenuItemForUser(badUser.getId()) <= 0 ) {
                                    menuItem.setVisible(false);
                                } else {
                                    itemsMenu.removeItem(R.id.action_blacklist_user_state);
                                    itemsMenu.add(0, R.id.action_blacklist_user_state, 0,
                                            "Убрать из \"черного списка\"");
                                    itemsMenu.findItem(R.id.action_blacklist_user_state).setVisible(true);
                                }
                            }

                            // Runs after all items exist, including the re-added one, so every
                            // item gets the app's font size.
                            FontController.setTextSizeToMenuItems(itemsMenu, parentBaseActivity);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (badUser == null)
                                        return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_messages_with_user:
                                            BaseActivity.showMsgsWithUser(parentBaseActivity, badUser.getId());
                                            break;

                                        case R.id.action_show_user_forum_from_contacts:
                                            BaseActivity.showForumForElement(parentBaseActivity, badUser);
                                            break;

                                        case R.id.action_show_user_marks_from_contacts:
                                            BaseActivity.showMarksForElement(parentBaseActivity, badUser, false);
                                            break;

                                        case R.id.action_show_user_info_from_contacts:
                                            BaseActivity.showInfoForElement(parentBaseActivity, badUser);
                                            break;

                                        case R.id.action_blacklist_user_state: {
                                            // Rechecks at click time rather than trusting the
                                            // state from when the menu opened. If the check now
                                            // returns zero or less, the click does nothing.
                                            if (BlacklistComplaintController.canShowBlacklistMenuItemForUser(badUser.getId()) <= 0)
                                                break;
                                            DialogActivity.showDialogForActivity(parentBaseActivity,
                                                    new DialogInfo("\"Черный список\"",
                                                            "Убрать пользователя из \"черного списка\"?",
                                                            2, -3),
                                                    new DialogInfo.IDialogResult() {
                                                        @Override
                                                        public void onDialogResult(DialogInfo dialogInfo, int Result) {
                                                            // Only dialog result 2 removes the user; any other
                                                            // result leaves the blacklist unchanged.
                                                            switch (Result) {
                                                                case 2:
                                                                    BlacklistComplaintController.uiAlterUserInBlacklist(badUser.getId(), false);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }, false);
                                            }
                                            break;
                                        }
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    }
                }
        );

        // Plain, non-scrolling-to-bottom list with no dividers and no selection highlight, bound
        // to the adapter created above.
        if (activityBlacklistUsersListView != null) {
            activityBlacklistUsersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            activityBlacklistUsersListView.setScrollbarFadingEnabled(false);
            activityBlacklistUsersListView.setDivider(null);
            ListViewDecorator.removeListViewSelect(activityBlacklistUsersListView,
                    parentBaseActivity, true);
            activityBlacklistUsersListView.setAdapter(blacklistUsersListAdapter);
        }

        if (activityBlacklistMainClearListCaptionText != null) {
            // The resource drawable is cloned and mutated before use, so the colour set below does
            // not leak into other views sharing that drawable.
            Drawable bgRounded = ResImages.safeGetDrawableFromResById(parentBaseActivity,
                    R.drawable.create_talvovan_community_btn_more_rounded);
            Drawable drawableToSet = null;
            if (bgRounded != null) {
                drawableToSet = bgRounded.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(activityBlacklistMainClearListCaptionText, drawableToSet);
                // Clones the background that was just applied and recolours it. The cast assumes
                // the resource inflates to a GradientDrawable; any other type would throw here.
                drawableToSet = activityBlacklistMainClearListCaptionText.getBackground().
                        getConstantState().newDrawable().mutate();
                ((GradientDrawable) drawableToSet).setColor(ResImages.safeGetColorFromResById(
                        parentBaseActivity, R.color.talvovanNavigationColor));
                OldCompat.setBackground(activityBlacklistMainClearListCaptionText, drawableToSet);
            }
            FontController.setDefaultTypefaceToView(activityBlacklistMainClearListCaptionText,
                    parentBaseActivity);
            activityBlacklistMainClearListCaptionText.setTextColor(Color.parseColor("#FFFFFF"));
            FontController.setTextSizeToView(activityBlacklistMainClearListCaptionText,
                    FontAdjustmentRepresentationController.getMessagesTextSPSize());
            activityBlacklistMainClearListCaptionText.setTypeface(activityBlacklistMainClearListCaptionText
                    .getTypeface(), Typeface.BOLD);
            // One listener is shared by the caption and its surrounding layout, so a tap anywhere
            // on the row asks to clear the whole list.
            View.OnClickListener clearListListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActivity.showDialogForActivity(parentBaseActivity,
                            new DialogInfo("\"Черный список\"",
                                    "Убрать всех пользователей из \"черного списка\"?",
                                    2, -3),
                            new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dialogInfo, int Result) {
                                    switch (Result) {
                                        case 2:
                                            // Only result 2 clears the list. The visible list is
                                            // refreshed later, when the blacklist-changed message
                                            // arrives in doHandleMessage.
                                            BlacklistComplaintController.uiClearBlacklist();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }, false);

                }
            };
            activityBlacklistMainClearListCaptionText.setOnClickListener(clearListListener);
            if (activityBlacklistMainClearListLayout != null)
                activityBlacklistMainClearListLayout.setOnClickListener(clearListListener);

            // A 5 dp base gives 20 dp of horizontal padding and 5 dp of vertical padding, for
            // example 15 px and 60 px at a density of 3.
            int paddingPixels = FontController.getPixelsFromDP(5, parentBaseActivity);
            activityBlacklistMainClearListCaptionText.setPadding(paddingPixels * 4,
                    paddingPixels, paddingPixels * 4, paddingPixels);
        }

        // Stays 0 if the caption view is missing, so the layout then gets no padding.
        int noUsersMsgPaddingInPixels = 0;
        if (activityBlacklistNoUsersCaptionText != null) {
            FontController.setDefaultTypefaceToView(activityBlacklistNoUsersCaptionText, parentBaseActivity);
            float captionFontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
            FontController.setTextSizeToView(activityBlacklistNoUsersCaptionText, captionFontSize);
            activityBlacklistNoUsersCaptionText.setIncludeFontPadding(false);
            FontController.invalidateCenterTextInView(activityBlacklistNoUsersCaptionText, parentBaseActivity);
            // Reads the text size after the font size has been applied, so the padding scales with
            // it. For example, 48 px text gives 48 px padding on every side of the caption layout.
            noUsersMsgPaddingInPixels = (int)activityBlacklistNoUsersCaptionText.getTextSize();
        }
        if (activityBlacklistNoUsersCaptionLayout != null) {
            activityBlacklistNoUsersCaptionLayout.setPadding(noUsersMsgPaddingInPixels,
                    noUsersMsgPaddingInPixels, noUsersMsgPaddingInPixels, noUsersMsgPaddingInPixels);
            activityBlacklistNoUsersCaptionLayout.setBackground(null);
        }

        // Sets the initial visibility to match the list loaded at the start of init.
        invalidateNoUsersInBlacklist();
    }

    /**
     * With 0 users, only the empty-state block shows. With 1 user, the list shows but the
     * clear-all row stays hidden. With 2 or more users, the list and the clear-all row both show.
     */
    private void invalidateNoUsersInBlacklist() {
        boolean hasUsersInBlackList = blacklistUsers.size() > 0;
        boolean hasAtLeastOneUserInBlackList = blacklistUsers.size() > 1;
        if (activityBlacklistNoUsersTotalLayout != null)
            activityBlacklistNoUsersTotalLayout.setVisibility(hasUsersInBlackList ? View.GONE : View.VISIBLE);
        if (activityBlacklistMainClearListLayout != null)
            activityBlacklistMainClearListLayout.setVisibility(hasAtLeastOneUserInBlackList ? View.VISIBLE : View.GONE);
        if (activityBlacklistMainLayout != null)
            activityBlacklistMainLayout.setVisibility(hasUsersInBlackList ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves IDs into a local list first and only then swaps it into blacklistUsers, so the
     * shared list is never half-built while the adapter reads it.
     */
    private void reloadBlacklist(boolean reloadToList) {
        final ArrayList<Element> localBlacklistUsers = new ArrayList<Element>();
        final ArrayList<Integer> blacklistExistingUsers = new ArrayList<Integer>();
        // Takes a snapshot of the static ID list, so later changes to it do not affect this pass;
        // a null source list counts as empty.
        if (BlacklistComplaintController.blacklistUsers != null)
            blacklistExistingUsers.addAll(BlacklistComplaintController.blacklistUsers);
        if (blacklistExistingUsers.size() > 0) {
            for (Integer blacklistUserID : blacklistExistingUsers) {
                // Null IDs are skipped. Each remaining ID is resolved through Container with type
                // code 2 and added in the source order.
                if (blacklistUserID != null) {
                    Element blacklistUser = Container.ensureElementByID(
                            blacklistUserID.intValue(), 2);
                    localBlacklistUsers.add(blacklistUser);
                }
            }
        }
        // true is used from resume and message handling, where the adapter exists and the change
        // must run on the UI thread before it is notified.
        if (reloadToList) {
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    blacklistUsers.clear();
                    blacklistUsers.addAll(localBlacklistUsers);
                    if (blacklistUsersListAdapter != null)
                        blacklistUsersListAdapter.notifyDataSetChanged();
                    invalidateNoUsersInBlacklist();
                }
            });
        }
        else {
            // false is used only from init, which runs before the adapter is created, so the swap
            // happens inline with no notify.
            blacklistUsers.clear();
            blacklistUsers.addAll(localBlacklistUsers);
            invalidateNoUsersInBlacklist();
        }
    }

    /**
     * Returns false in every case, so the message is never reported as consumed here.
     */
    public boolean doHandleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED:
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // Catalog or download changes may alter how the existing entries display, so only
                // a redraw is done and the list of IDs is kept.
                if (blacklistUsersListAdapter != null)
                    blacklistUsersListAdapter.notifyDataSetChanged();
                break;

            case RVSHandler.RM_USER_BLACKLIST_CHANGED:
                // The set of blocked IDs changed, so the list is rebuilt and the empty-state
                // visibility is refreshed.
                reloadBlacklist(true);
                break;
        }
        return false;
    }
}
