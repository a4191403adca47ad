/*
 * Builds the rows of a list of applications, one row per AppInfo.Item, with an icon, a status
 * badge, an optional animated alarm badge, a name, a description and a popup menu for each row.
 * getView looks up the item's catalog Element from its elId and catId, picks an icon through a
 * chain of fallbacks, and tags several views with the item so that the click listeners passed to
 * the constructor can read it back. Some menu choices are handled here (forum, info, marks, mark
 * as read, open); reordering and removal are only reported out through ChangeAppPositionListener
 * and AppActionListener. Rows are recycled through ViewHolder, so a view keeps whatever an earlier
 * item set on it unless getView sets it again.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.ElementViewCacheContainer;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.AppInfo;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class ServiceListAdapter extends BaseArrayAdapterWithUrls {

    private final BaseActivity context;

    /**
     * The list is held by reference, not copied, so its size and order are whatever the owner last
     * left in it; getCount, getItem and the up/down menu checks all read it live.
     */
    private List<AppInfo.Item> serviceInfoItems;

    /**
     * When null, the row menu button is hidden; the move up and move down handlers call this
     * listener without a null check.
     */
    private ChangeAppPositionListener onAppPosChanged;

    /**
     * When null, the remove entry is hidden in the row menu.
     */
    private AppActionListener onAppAction;

    /**
     * Passed unchanged to ValueAnimatorController together with the "serviceInListAlarm" key
     * whenever the alarm animation is started or stopped.
     */
    private Object objectToStoreAnimations;

    /**
     * APP_ACTION_DELETE and MOVE_APP_UP share the value 0 without clashing, because each one only
     * ever reaches its own listener interface.
     */
    public static final int APP_ACTION_DELETE = 0;

    public static final int MOVE_APP_UP = 0;

    public static final int MOVE_APP_DOWN = 1;

    public interface ChangeAppPositionListener {
        /**
         * Информируем об изменении порядка следования элементов (плиток) в списке
         * @param changedItem - набор параметров приложения, для которого изменен порядок отображения
         * @param direction - направление изменения позиции плитки: MOVE_APP_UP или MOVE_APP_DOWN
         */
        void onAppPositionInListChanged(AppInfo.Item changedItem, int direction);
    }

    public interface AppActionListener {
        /**
         * Действие с приложением
         * @param affectedItem - набор параметров приложения, с которым производится действие
         * @param operationCode - код операции: APP_ACTION_DELETE и т.п. (удалить)
         */
        void onAppAction(AppInfo.Item affectedItem, int operationCode);
    }

    /**
     * Caches the row's child views and is stored as the row view's tag, so a recycled row skips
     * findViewById. Any field may be null when the layout lacks that view, which is why getView
     * checks most of them before use.
     */
    public static final class ViewHolder {
        ImageView serviceIcon;
        ImageView serviceStatusIcon;
        ImageView serviceAlarmAnimation;
        TextView serviceCaption;
        TextView serviceDescription;
        LinearLayout mainLayout;
        LinearLayout totalLayout;
        RelativeLayout serviceMenuLayout;
        ImageView serviceMenuImage;
        LinearLayout bottomLine;
        LinearLayout clickableLayout;
    }

    /**
     * Receives clicks on the main layout; the clicked view's tag holds the row's AppInfo.Item.
     */
    View.OnClickListener onMenuItemClickListener;
    /**
     * Receives clicks on the icon and status badge; both views are tagged with the row's
     * AppInfo.Item.
     */
    View.OnClickListener onAvatarClickListener;

    public ServiceListAdapter(BaseActivity context, List<AppInfo.Item> objects, View.OnClickListener onMenuItemClickListener, ChangeAppPositionListener onAppPosChanged, AppActionListener onAppAction, View.OnClickListener onAvatarClickListener, Object objectToStoreAnimations) {
        super(context, R.layout.service_item_layout);
        this.context = context;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onAvatarClickListener = onAvatarClickListener;
        this.serviceInfoItems = objects;
        this.onAppPosChanged = onAppPosChanged;
        this.onAppAction = onAppAction;
        this.objectToStoreAnimations = objectToStoreAnimations;
    }

    @Override
    public int getCount() {
        return serviceInfoItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list view that some rows may be disabled, so it asks the
        // adapter about each row.
        return false;
    }

    @Override
    public Object getItem(int position) {
        return this.serviceInfoItems.get(position);
    }

    public void swapItems(List<ServiceInfoItemClass> objects) {
        this.notifyDataSetChanged();
    }

    /**
     * Returns null when either id is negative, so a placeholder item with catId -3 has no Element
     * and the menu entries that need one stay hidden.
     */
    private Element getAppElementById(int elId, int catId) {
        Element appEl = null;
        if (elId >= 0 && catId >= 0) {
            appEl = Container.ensureElementByID(elId, catId);
        }
        return appEl;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        final AppInfo.Item oneItem = (AppInfo.Item) getItem(position);
        // A missing item yields the recycled view unchanged, or null when there is none to reuse.
        if (oneItem == null)
        {
            return convertView;
        }

        ViewHolder viewHolder;

        // Inflate and cache the child views only for a brand-new row; a recycled row gets its
        // holder back from its tag.
        if (rowView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            rowView = inflater.inflate (R.layout.service_item_layout, parent, false);
            ImageView serviceIcon = (ImageView) rowView.findViewById(R.id.serviceItemIconImage);
            ImageView serviceStatusIcon = (ImageView) rowView.findViewById(R.id.serviceItemStatusImage);
            ImageView serviceAlarmAnimation = rowView.findViewById(R.id.serviceItemAlarmAnimationImg);
            TextView serviceCaption = (TextView) rowView.findViewById(R.id.serviceItemNameText);
            TextView serviceDescription = (TextView) rowView.findViewById(R.id.serviceItemDescriptionText);
            LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.serviceItemMainLayout);
            LinearLayout totalLayout = (LinearLayout) rowView.findViewById(R.id.serviceItemTotalLayout);
            RelativeLayout serviceMenuLayout = rowView.findViewById(R.id.serviceItemMenuLayout);
            ImageView serviceMenuImage = rowView.findViewById(R.id.serviceItemMenuImage);
            LinearLayout bottomLine = rowView.findViewById(R.id.serviceItemBottomLine);
            LinearLayout clickableLayout = rowView.findViewById(R.id.serviceItemClickableLayout);


            viewHolder = new ViewHolder();
            viewHolder.serviceIcon = serviceIcon;
            viewHolder.serviceStatusIcon = serviceStatusIcon;
            viewHolder.serviceAlarmAnimation = serviceAlarmAnimation;
            viewHolder.serviceCaption = serviceCaption;
            viewHolder.serviceDescription = serviceDescription;
            viewHolder.mainLayout = mainLayout;
            viewHolder.totalLayout = totalLayout;
            viewHolder.serviceMenuLayout = serviceMenuLayout;
            viewHolder.serviceMenuImage = serviceMenuImage;
            viewHolder.bottomLine = bottomLine;
            viewHolder.clickableLayout = clickableLayout;
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        Element groupEl = oneItem.parentGroupElement;

        Element sEl = null;

        String url = null;

        Drawable drawable = null;

        // catId -3 marks a placeholder item: it gets a fixed scaled resource image and no Element
        // lookup, so sEl stays null.
        if (oneItem.catId == -3) { // fake elem
            String resName = "$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f";
            drawable = ResImages.getDrawable(resName);
        }
        else {
            if (oneItem.elId >= 0 && oneItem.catId >= 0) {
                sEl = Container.ensureElementByID(oneItem.elId, oneItem.catId);
            }

        }

        // Icon fallback order: the element's own avatar when it has a non-empty optimal avatar
        // link, then the parent group's avatar, then the element's avatar anyway. For example, an
        // element with an empty link inside a group that has an avatar shows the group's image.
        if (drawable == null) {

            if (sEl != null) {
                url = sEl.getLinkForOptimalAvatar();
                if (url != null) {
                    if (url.length() > 0) {
                        drawable = Element.getAvatarForElement(sEl);
                    }
                }
            }

            if (drawable == null) {
                if (groupEl != null) {
                    drawable = Element.getAvatarForElement(groupEl);
                }
            }

            if (drawable == null) {
                if (sEl != null) {
                    drawable = Element.getAvatarForElement(sEl);
                }
            }

        }

        // The icon's listener is set only when there is an image; otherwise the icon is made
        // INVISIBLE, which keeps its space so the text columns stay aligned.
        if (drawable != null) {
            viewHolder.serviceIcon.setImageDrawable(drawable);
            viewHolder.serviceIcon.setVisibility(View.VISIBLE);
            viewHolder.serviceIcon.setTag(oneItem);
            viewHolder.serviceIcon.setOnClickListener(onAvatarClickListener);
        }
        else
        {
            viewHolder.serviceIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty"));
            viewHolder.serviceIcon.setVisibility(View.INVISIBLE);
        }

        // The status badge is always shown and always wired to the avatar listener; its element is
        // looked up without the id check used for the icon.
        viewHolder.serviceStatusIcon.setImageDrawable(ElementViewCacheContainer.getDrawableForElement(Container.ensureElementByID(oneItem.elId, oneItem.catId), false));
        viewHolder.serviceStatusIcon.setVisibility(View.VISIBLE);
        viewHolder.serviceStatusIcon.setTag(oneItem);
        viewHolder.serviceStatusIcon.setOnClickListener(onAvatarClickListener);
        if(viewHolder.serviceAlarmAnimation != null) {

            Element appElem = Container.ensureElementByID(oneItem.elId, oneItem.catId);
            // Reminder type 3 with a status above zero is treated as an active alarm.
            boolean showSmth = (appElem.getReminderStatusByType(3) > 0); // = active alarm

            if (showSmth) {
                // A negative result leaves the badge untouched; zero only shows it; a positive
                // result first puts in a new alarm image drawn at scale 3 and offset 3 dp from the
                // top-left.
                int animatorInitResult = ValueAnimatorController.setAnimatorToView(111, viewHolder.serviceAlarmAnimation, true, "serviceInListAlarm", objectToStoreAnimations);
                if(animatorInitResult >= 0) {
                    if(animatorInitResult > 0) {
                        int i = (int)FontController.getPixelsFromDP(3, context);
                        Drawable d = ResImages.getDrawable(String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", 3, i, i));
                        viewHolder.serviceAlarmAnimation.setImageDrawable(d);
                    }
                    viewHolder.serviceAlarmAnimation.setVisibility(View.VISIBLE);
                    BaseActivity.invalidateImgForAlarmAnimation(viewHolder.serviceAlarmAnimation);
                }
            }
            else {  // нет активного будильника: останавливаем анимацию и скрываем значок
                // When stopping returns 0, the pivot and rotation are reset so that a recycled row
                // does not keep an image frozen at an angle from the animation.
                if (ValueAnimatorController.setAnimatorToView(111, viewHolder.serviceAlarmAnimation, false, "serviceInListAlarm", objectToStoreAnimations) == 0) {
                    viewHolder.serviceAlarmAnimation.setPivotX(0);
                    viewHolder.serviceAlarmAnimation.setPivotY(0);
                    viewHolder.serviceAlarmAnimation.setRotation(0);
                }
                viewHolder.serviceAlarmAnimation.setVisibility(View.GONE);
            }
        }

        // Caption and description share one text color taken from the looked-up element, which is
        // null for a placeholder item.
        String textTColor = Element.getTextColorForElement(sEl);

        if (viewHolder.serviceCaption != null) {
            // strDef is given an empty default, so the length check below sees an empty caption
            // and hides it with INVISIBLE while keeping its height.
            String caption = StringEx.strDef(oneItem.name, "");
            FontController.setDefaultTypefaceToView(viewHolder.serviceCaption, context);
            FontController.setTextSizeToView(viewHolder.serviceCaption, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            viewHolder.serviceCaption.setSingleLine(true);
            viewHolder.serviceCaption.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder.serviceCaption.setTextColor(Color.parseColor(textTColor));

            viewHolder.serviceCaption.setText(caption);
            viewHolder.serviceCaption.setVisibility(caption.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (viewHolder.serviceDescription != null) {

            Element element = Container.ensureElementByID(oneItem.elId, oneItem.catId);
            // Both the element and its parent group are actualized through RVS before the name is
            // built, so the name comes from their refreshed data; the string argument is the name
            // to use when none can be built.
            RVS.actualizeElement(element);
            RVS.actualizeElement(oneItem.parentGroupElement);
            String vendorName = EntityNamesGenerator.getName3ForElement(element, oneItem.parentGroupElement, "Приложение").entityName;

            String desc = vendorName;

            FontController.setDefaultTypefaceToView(viewHolder.serviceDescription, context);
            FontController.setTextSizeToView(viewHolder.serviceDescription, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
            viewHolder.serviceDescription.setSingleLine(true);
            viewHolder.serviceDescription.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder.serviceDescription.setTextColor(Color.parseColor(textTColor));

            viewHolder.serviceDescription.setText(desc);
            viewHolder.serviceDescription.setVisibility(desc.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (viewHolder.mainLayout != null) {

            String colorMainBg = "#F3F4F7";

            // The item is put in the tag so that onMenuItemClickListener can tell which row was
            // clicked.
            viewHolder.mainLayout.setTag(oneItem);
            viewHolder.mainLayout.setOnClickListener(onMenuItemClickListener);
            viewHolder.mainLayout.setBackgroundColor(Color.parseColor(colorMainBg));

        }

        if (viewHolder.totalLayout != null) {

            String colorMainBg = "#F3F4F7";

            viewHolder.totalLayout.setBackgroundColor(Color.parseColor(colorMainBg));
        }

        if (viewHolder.serviceMenuLayout != null && viewHolder.serviceMenuImage != null) {

            // The menu button is shown only when a position listener exists, but both views are
            // tagged and wired either way.
            viewHolder.serviceMenuLayout.setVisibility((onAppPosChanged != null) ? View.VISIBLE : View.GONE);
            viewHolder.serviceMenuLayout.setTag(oneItem);
            viewHolder.serviceMenuImage.setTag(oneItem);

            // A new listener is built on each bind because it captures this row's position and
            // item; the menu itself is inflated again on each click, so its entries reflect the
            // list and forum counts at that moment.
            View.OnClickListener onItemMenuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    if (view == null) { return; }

                    Object tag = view.getTag();
                    // Views tagged with anything other than an AppInfo.Item open no menu.
                    if (!(tag instanceof AppInfo.Item)) { return; }
                    final AppInfo.Item serviceInfoItem = (AppInfo.Item) tag;

                    Element appElement = getAppElementById(serviceInfoItem.elId, serviceInfoItem.catId);
                    boolean appElementExists = (appElement != null);

                    PopupMenu popupMenu = new PopupMenu(ServiceListAdapter.this.context, view, Gravity.RIGHT);
                    popupMenu.getMenuInflater().inflate(R.menu.application_item_menu, popupMenu.getMenu());
                    Menu menu = popupMenu.getMenu();

                    MenuItem menuItem;

                    menuItem = menu.findItem(R.id.action_move_application_up);
                    if (menuItem != null) {
                        // Up is hidden on the first row and down on the last; with 5 rows, the row
                        // at position 4 shows up but not down, and a single row shows neither.
                        menuItem.setVisible(position > 0);
                    }

                    menuItem = menu.findItem(R.id.action_move_application_down);
                    if (menuItem != null) {
                        menuItem.setVisible(position < (ServiceListAdapter.this.getCount() - 1));
                    }

                    menuItem = menu.findItem(R.id.action_application_mark_forum_as_read);
                    if (menuItem != null) {
                        boolean visible = false;
                        if (appElementExists) {
                            // Mark as read appears only when the element has new forum entries, so
                            // it is never offered for a placeholder item.
                            int newForumCount = ForumInfo.getNewCount(appElement);
                            if (newForumCount > 0) {
                                visible = true;
                            }
                        }
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_remove_application);
                    if (menuItem != null) {
                        // This entry's visibility ends up equal to whether an action listener
                        // exists; the placeholder check inside does not change it.
                        boolean visible = (ServiceListAdapter.this.onAppAction != null);
                        if (visible) {
                            boolean fakeElement = (oneItem.catId == -3);
                            if (fakeElement) {
                                visible = fakeElement;
                            }
                        }
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_application_open);
                    if (menuItem != null) {
                        // Open depends only on whether the element is an installed app; the check
                        // is run again when the entry is picked.
                        boolean visible = ForumPresentityHandler.isElementInstalledApp(appElement);
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_application_messages);
                    if (menuItem != null) {
                        boolean visible = false;
                        // Messages is always hidden.
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_application_forum);
                    if (menuItem != null) {
                        boolean visible = appElementExists;
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_application_marks);
                    if (menuItem != null) {
                        boolean visible = appElementExists;
                        menuItem.setVisible(visible);
                    }

                    menuItem = menu.findItem(R.id.action_application_info);
                    if (menuItem != null) {
                        boolean visible = appElementExists;
                        menuItem.setVisible(visible);
                    }

                    // Menu text is sized by the same font controller as the row text.
                    FontController.setTextSizeToMenuItems(menu, ServiceListAdapter.this.context);

                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {

                                    if (menuItem == null) {
                                        // Every branch returns true, marking the click as handled
                                        // even for entries this switch does not know.
                                        return true;
                                    }

                                    switch (menuItem.getItemId()) {
                                        case R.id.action_application_forum:

                                            if (appElementExists) {
                                                BaseActivity.showForumForElement(context, appElement);
                                            }

                                            break;
                                        case R.id.action_application_info:

                                            if (appElementExists) {
                                                BaseActivity.showInfoForElement(context, appElement);
                                            }

                                            break;

                                        case R.id.action_application_mark_forum_as_read:

                                            if (appElementExists) {
                                                // The new count is read again at click time, and
                                                // dropNewCount is called only while it is still
                                                // above zero.
                                                int newForumCount = ForumInfo.getNewCount(appElement);
                                                if (newForumCount > 0) {
                                                    ForumInfo.dropNewCount(appElement);
                                                }
                                            }

                                            break;
                                        case R.id.action_application_marks:

                                            if (appElementExists) {
                                                BaseActivity.showMarksForElement(context, appElement, false);
                                            }

                                            break;
                                        case R.id.action_application_open:

                                            if (ForumPresentityHandler.isElementInstalledApp(appElement)) {
                                                BaseActivity.startAppByElement(appElement, context);
                                            }

                                            break;
                                        case R.id.action_move_application_down:

                                            // Moves are only reported; the listener is expected to
                                            // reorder serviceInfoItems and refresh, since this
                                            // adapter does not change the list.
                                            ServiceListAdapter.this.onAppPosChanged.onAppPositionInListChanged(serviceInfoItem, ServiceListAdapter.MOVE_APP_DOWN);

                                            break;
                                        case R.id.action_move_application_up:

                                            ServiceListAdapter.this.onAppPosChanged.onAppPositionInListChanged(serviceInfoItem, ServiceListAdapter.MOVE_APP_UP);

                                            break;
                                        case R.id.action_remove_application:

                                            // Removal is only reported; the item stays in the list
                                            // until the listener takes it out.
                                            ServiceListAdapter.this.onAppAction.onAppAction(serviceInfoItem, ServiceListAdapter.APP_ACTION_DELETE);

                                            break;

                                    }

                                    return true;
                                }
                            }
                    );

                    popupMenu.show();

                }
            };

            viewHolder.serviceMenuLayout.setOnClickListener(onItemMenuClickListener);
            viewHolder.serviceMenuImage.setOnClickListener(onItemMenuClickListener);

        }

        if (viewHolder.mainLayout != null) {

            // Copied into a local final variable so the anonymous listener can capture it.
            final ImageView finalServiceMenuImage = viewHolder.serviceMenuImage;

            // долгое нажатие открывает то же меню, что и кнопка меню
            viewHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (finalServiceMenuImage != null) {

                        // The long press is consumed when the menu was opened, so the normal
                        // click handling does not also run.
                        return finalServiceMenuImage.performClick();
                    }

                    return false;
                }
            });
        }

        // Every row but the last gets a separator line.
        boolean showBottomLine = (position < (getCount() - 1));

        if (viewHolder.bottomLine != null) {

            // Indent is the default image width plus 1 dp, plus another 10 dp. For example, with a
            // default width of 48 px at a density of 2, this gives 48 + 2 + 20 = 70 px.
            int wMarg = ResImages.getInstance().defWidth + FontController.getPixelsFromDP(1, context);

            int marginPx = wMarg + FontController.getPixelsFromDP(10, context);
            setNewMarginToLinearLayout(viewHolder.bottomLine, marginPx);
            viewHolder.bottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        }

        return rowView;
    }

    /**
     * Sets only the left margin and resets top, right and bottom to zero. The cast assumes the
     * view sits in a LinearLayout and throws ClassCastException otherwise; without layout params
     * nothing changes.
     */
    private void setNewMarginToLinearLayout(LinearLayout layoutForChangingMargins, int newLeftMarginPx) {
        if(layoutForChangingMargins != null)
        {
            LinearLayout.LayoutParams layoutParamsForChangingMargins = (LinearLayout.LayoutParams) layoutForChangingMargins.getLayoutParams();
            if(layoutParamsForChangingMargins != null)
            {
                layoutParamsForChangingMargins.setMargins(newLeftMarginPx, 0, 0, 0);
            }
        }
    }

}
