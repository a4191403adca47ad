package ru.talvovan.saharprom.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.AdminHomepageSettingsElement;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ResourceHelper;
import ru.talvovan.saharprom.utils.UrlClickProcessController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Контроллер, реализующий отображение стартовой страницы приложения из настроек на сервере
 */
public class AdminStartpageController {
    /**
     * Активити, в которой находится этот контроллер
     */
    private BaseActivity parentBaseActivity;
    /**
     * Вью скроллинга, в котором все отображается
     */
    private ScrollView adminStartPageScrollView;
    /**
     * Вью изображения иконки
     */
    private ImageView adminStartPageAppIconImgView;
    /**
     * Вью текста описательной части с настроек
     */
    private TextView adminStartPageDescriptionText;
    /**
     * Слой, в котором будут добавлены метки с назначенными адресами
     */
    private LinearLayout adminStartPageUrlsTotalLayout;

    /**
     * Интерфейс, уведомляемый об отключении стартовой страницы
     */
    private DoOnAdminPageNotEnabledInterface pageDisabledInterface;

    /**
     * Интерфейс обработчика события, вызываемого при отключении в настройках стартовой страницы
     */
    public interface DoOnAdminPageNotEnabledInterface {
        /**
         * Обработчик события, вызываемый при отключении в настройках стартовой страницы
         */
        void doOnAdminPageNotEnabled();
    }

    /**
     * Конструктор
     * @param _pageDisabledInterface интерфейс, уведомляемый об отключении стартовой страницы
     */
    public AdminStartpageController(DoOnAdminPageNotEnabledInterface _pageDisabledInterface){
        pageDisabledInterface = _pageDisabledInterface;
    }

    /**
     * Установить ссылку на отображаемые вью
     * @param _parentBaseActivity Активити, в которой находится этот контроллер
     * @param _adminStartPageScrollView Вью скроллинга, в котором все отображается
     * @param _adminStartPageAppIconImgView Вью изображения иконки
     * @param _adminStartPageDescriptionText Вью текста описательной части с настроек
     * @param _adminStartPageUrlsTotalLayout Слой, в котором будут добавлены метки с назначенными адресами
     */
    public void setViews(
            BaseActivity _parentBaseActivity,
            ScrollView _adminStartPageScrollView,
            ImageView _adminStartPageAppIconImgView,
            TextView _adminStartPageDescriptionText,
            LinearLayout _adminStartPageUrlsTotalLayout
    ){
        parentBaseActivity = _parentBaseActivity;
        adminStartPageScrollView = _adminStartPageScrollView;
        adminStartPageAppIconImgView = _adminStartPageAppIconImgView;
        adminStartPageDescriptionText = _adminStartPageDescriptionText;
        adminStartPageUrlsTotalLayout = _adminStartPageUrlsTotalLayout;

        initViews();
    }

    /**
     * Инициализировать вью с заданием соответствующих параметров
     */
    private void initViews(){
        // Scrollbars stay visible rather than fading, so it is clear the page can scroll.
        adminStartPageScrollView.setScrollbarFadingEnabled(false);
        if (adminStartPageAppIconImgView != null) {
            int targetSizePixels = FontController.getPixelsFromDP(150f, parentBaseActivity);
            boolean drawableProperlySet = false;
            if (MarketAppInfo.isBrandedApp()) {
                try{
                    Drawable brandedAppDrawable = null;
                    int specialResIdBranded = ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity,
                            "vmg_branded_application_icon");
                    if (specialResIdBranded > 0) {
                        brandedAppDrawable = ResImages.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                    } else {
                        specialResIdBranded = ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "branded_application_icon_original");
                        if (specialResIdBranded > 0) {
                            Drawable knownApplicationDrawable = ResImages.getDrawable("@drawable;branded_application_icon_original");
                            Bitmap bmpKnown = ResImages.getBitmapFromDrawable(knownApplicationDrawable, "branded_application_icon_original", false);
                            if (bmpKnown != null) {
                                int bmpKnownHeight = bmpKnown.getHeight();
                                int bmpKnownWidth = bmpKnown.getWidth();
                                int targetSizePixelsDbg = targetSizePixels;
                                // The target shrinks only when the bitmap is smaller than it in
                                // both dimensions, so a small icon is not scaled up. For example,
                                // 150dp at density 2 gives 300px; a 200x120 bitmap makes the
                                // target 200.
                                if ((bmpKnownWidth < targetSizePixels) && (bmpKnownHeight < targetSizePixels)) {
                                    targetSizePixelsDbg = Math.max(bmpKnownWidth, bmpKnownHeight);
                                }
                                Bitmap bmpKnownApplicationModified = ResImages.getBitmapCenteredInSizeWithoutBorders(bmpKnown, targetSizePixelsDbg, targetSizePixelsDbg);
                                if (bmpKnownApplicationModified != null) {
                                    brandedAppDrawable = new BitmapDrawable(ResImages.getResources(), bmpKnownApplicationModified);
                                    // The smaller size is kept only when the centred bitmap was
                                    // actually produced. Otherwise the view is sized to the full
                                    // 150dp target.
                                    targetSizePixels = targetSizePixelsDbg;
                                }
                            }
                        }
                    }

                    // A null drawable, or an exception above, leaves drawableProperlySet false, so
                    // the default about icon is shown instead.
                    if (brandedAppDrawable != null) {
                        adminStartPageAppIconImgView.setImageDrawable(brandedAppDrawable);
                        drawableProperlySet = true;
                    }
                }catch(Exception ex){
                    // при ошибке остается иконка по умолчанию
                }
            }
            // The view size is set here, before the fallback image, so the default icon gets the
            // same square size as the branded one.
            FontController.setNewSizeToImageView(adminStartPageAppIconImgView, targetSizePixels, targetSizePixels);
            if (!drawableProperlySet) {
                Drawable defaultImgMain=ResImages.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about");
                adminStartPageAppIconImgView.setImageDrawable(defaultImgMain);
            }
            adminStartPageAppIconImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        if (adminStartPageDescriptionText!=null){
            FontController.setFontToChild(adminStartPageDescriptionText,parentBaseActivity);
            FontController.setTextSizeToViewMedium( adminStartPageDescriptionText);
        }
    }

    /**
     * Обработка сообщений для этого контроллера
     * @param msg сообщение
     * @return обработал сообщение и передавать его дальше не следует
     */
    public boolean doHandleMessage(Message msg){
        switch(msg.what){
            case RVSHandler.RM_CATALOG_CHANGED: {
                // пришли настройки стартовой страницы
                if (!(msg.obj!=null)) break;
                // The message is acted on only when its object is, or contains, the current home
                // page settings.
                if (!(Element.equalOrContains(msg.obj, MarketAppInfo.applicationHomePageSettings))) break;
                // If the page has been switched off, the listener is notified and the values are
                // not reloaded.
                if (!MarketAppInfo.adminHomePageAvailable()){
                    doOnAdminPageNotEnabled(); // стартовая страница отключена, уведомляем об этом
                } else {
                    reloadValues(true); // настройки изменились, применим их
                }
                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // пришло уведомление об обновлении фоновой картинки для стартовой страницы, попробуем применить ее
                if (!(msg.obj instanceof  String)) break;
                String urlHint = (String)msg.obj;
                if ((MarketAppInfo.applicationHomePageSettings != null)&&(MarketAppInfo.applicationHomePageSettings.isUrlBgImg(urlHint))){
                    applyBackground();
                    // Only a matching background notification is consumed. Settings messages
                    // return false, so other handlers also receive them.
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Обработчик кнопки «Назад» для контроллера
     * @return обработал нажатие и передавать его дальше не следует
     */
    public boolean handleBackPressed(){
        // Back presses are never consumed here; they always go on to the activity.
        return false;
    }


    /**
     * Текст, который нужно отобразить под иконкой приложения
     */
    private String description=null;
    /**
     * Цвет по умолчанию для текста описания
     */
    private int descriptionDefColor=Color.parseColor("#000000");
    /**
     * Ссылка на фоновую картинку, которую нужно отобразить на старте
     */
    private String bgImgUrl = null;

    /**
     * Список ссылок, которые нужно добавить под описанием
     */
    private ArrayList<AdminHomepageSettingsElement.HomepageUrl> homepageUrls = null;

    /**
     * Применить фоновую картинку для главной страницы; здесь ничего не делает
     */
    public void applyBackground(){
    }

    /**
     * Применить текст описания
     */
    public void applyDescription(){
        if (adminStartPageDescriptionText==null)
            return;
        String descriptionValid=StringEx.strDef(description,"");
        boolean visible=descriptionValid.length()!=0;

        // цвет без альфа-канала в виде #RRGGBB
        String colorStr=String.format("#%02X%02X%02X", Color.red(descriptionDefColor),
                Color.green(descriptionDefColor), Color.blue(descriptionDefColor));

        // The description goes into the HTML unescaped, so any markup it contains is interpreted
        // by Html.fromHtml.
        String textHtml=String.format("<font color=\"%s\">%s</font>",colorStr, descriptionValid);
        adminStartPageDescriptionText.setText(Html.fromHtml(textHtml));
        // An empty or null description hides the view entirely instead of leaving an empty gap.
        adminStartPageDescriptionText.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Получить адрес по индексу
     * @param idx индекс адреса
     * @return собственно адрес, если он есть, либо null
     */
    public AdminHomepageSettingsElement.HomepageUrl getUrlByIndex(int idx){
        if (homepageUrls==null) return null;
        // Out-of-range indices, including negative ones, return null instead of throwing.
        if ((idx>=0)&&(idx<=homepageUrls.size()-1)){
            return homepageUrls.get(idx);
        }
        return null;
    }


    /**
     * Значение высоты верхнего/нижнего отступа ссылки под описанием в пикселях
     * назначается первый раз при создании ссылки и больше не меняется
     */
    private static int defVertPadding=-1;
    /**
     * Значение высоты левого отступа между иконкой и текстом в пикселях
     * назначается первый раз при создании ссылки и больше не меняется
     */
    private static int defCaptionLeftPadding=-1;

    /**
     * Получить новое значение Drawable для иконки кнопки ссылки под описанием по названию ресурса
     * @param drawableResName системное имя ресурса
     * @return новая корректная кисть
     */
    private Drawable getNewIconDrawable(String drawableResName){
        Drawable origDr = ResImages.getDrawable(drawableResName);
        // The drawable is copied from its constant state and mutated, so changes to this icon do
        // not affect other users of the same resource.
        if (origDr != null) return origDr.getConstantState().newDrawable().mutate();
        else return origDr;
    }

    /**
     * Получить вьюшку блока текста url для отображения под описанием
     * @param urlElement элемент, с параметрами
     * @param paddingTop регулировать ли отступ сверху
     * @param paddingBottom регулировать ли отступ снизу
     * @return вьюшка блока ссылки
     */
    public View getViewForUrl(AdminHomepageSettingsElement.HomepageUrl urlElement,
                              boolean paddingTop, boolean paddingBottom){
        if (urlElement==null) return null;
        boolean urlValid=urlElement.url!=null&&urlElement.url.length()>0;
        boolean urlTextValid=urlElement.caption!=null&&urlElement.caption.length()>0;
        // A link is built if it has either a URL or a caption. A caption-only link gets a null
        // tag, so tapping it does nothing.
        if ((!urlValid)&&(!urlTextValid)){
            RVSLog.logWarning(TAG, "getViewForUrl ! no url and caption");
            return null;
        }

        // внешний обрамляющий слой: во всю ширину, с центрированием и отступами
        LinearLayout wrapperLayout = new LinearLayout(parentBaseActivity);
        LinearLayoutCompat.LayoutParams wrapperLayoutParams = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapperLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
        wrapperLayout.setLayoutParams(wrapperLayoutParams);
        // The paddings are static and computed once from the first activity's density. Later calls
        // reuse those pixel values.
        if (defVertPadding<0) defVertPadding=FontController.getPixelsFromDP(15f,parentBaseActivity);
        if (defCaptionLeftPadding<0) defCaptionLeftPadding=FontController.getPixelsFromDP(5f,parentBaseActivity);
        wrapperLayout.setPadding(0,paddingTop?defVertPadding:0,0,paddingBottom?defVertPadding:0);

        // The prefix is completed with an icon chosen by the kind of inner link. Any other URL,
        // including a null one, gets the default link icon.
        String imgDrName = "@drawable;vmg_empty_scale=2f;";
        if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToMessages(urlElement.url)){
            imgDrName+="vmg_main_menu_item_messages_inverted";
        }else if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToForum(urlElement.url)){
            imgDrName+="vmg_main_menu_item_forums_inverted";
        }else if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToApp(urlElement.url)){
            imgDrName+="vmg_main_menu_item_apps_inverted";
        }else if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToInfo(urlElement.url)){
            imgDrName+="vmg_new_info";
        } else {
            imgDrName+="vmg_default_link_img";
        }

        LinearLayout itemLayout=new LinearLayout(parentBaseActivity);
        Drawable drawable = ResImages.safeGetDrawableFromResById(parentBaseActivity,R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            // The background resource is copied and mutated before being recoloured. The cast
            // assumes the resource inflates to a GradientDrawable; any other type would throw
            // here.
            Drawable shadowDr = drawable.getConstantState().newDrawable().mutate();
            GradientDrawable drGradient = ((GradientDrawable)shadowDr);
            drGradient.setColor(ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimary));
            OldCompat.setBackground(itemLayout, shadowDr);
        }
        LinearLayoutCompat.LayoutParams itemLayoutParams = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setLayoutParams(itemLayoutParams);
        // Horizontal padding equals the vertical spacing and vertical padding is half of it. For
        // example, 15dp at density 2 gives 30px left and right and 15px top and bottom.
        int padLeftRight = defVertPadding;
        int padTopBottom = defVertPadding/2;
        itemLayout.setPadding(padLeftRight,padTopBottom,padLeftRight,padTopBottom);

        ImageView imageIcon=new ImageView(parentBaseActivity);
        imageIcon.setImageDrawable(getNewIconDrawable(imgDrName));

        TextView caption=new TextView(parentBaseActivity);
        caption.setPadding(defCaptionLeftPadding,0,0,0);
        caption.setTextColor(Color.parseColor("#FFFFFF"));
        FontController.setFontToChild(caption,parentBaseActivity);
        caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
        FontController.setTextSizeToViewMedium(caption);
        // The caption is kept on one line and cut with an ellipsis, so long captions do not change
        // the button height.
        caption.setSingleLine(true);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setText(urlElement.caption);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                Object tag = v.getTag();
                // A null tag, from an entry without a URL, is ignored silently: no log and no
                // toast.
                if (tag == null) return;
                if (tag instanceof String) {
                    String theUrl = (String)tag;
                    boolean processedOK = UrlClickProcessController.processUrlClick(theUrl, parentBaseActivity);
                    if (!processedOK){
                        RVSLog.logWarning(TAG, String.format("not processed url =\"%s\"", StringEx.strDef(theUrl, "(null)")));
                        // The toast is shown only while the activity is still valid, since the
                        // click can arrive after it has been closed.
                        if (BaseActivity.isActivityValid(parentBaseActivity)){
                            String msg = String.format("Не удалось обработать ссылку \"%s\"", StringEx.strDef(theUrl, ""));
                            Toast.makeText(parentBaseActivity, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        // The URL is set as the tag on the button and on both of its children, so a tap anywhere
        // on the button reaches the same listener with the same address.
        itemLayout.setTag(urlElement.url);
        itemLayout.setOnClickListener(onClickListener);

        imageIcon.setTag(urlElement.url);
        imageIcon.setOnClickListener(onClickListener);

        caption.setTag(urlElement.url);
        caption.setOnClickListener(onClickListener);

        // слой маленькой кнопки по центру
        itemLayout.addView(imageIcon);
        itemLayout.addView(caption);
        // добавление маленькой кнопки в здоровенный слой
        wrapperLayout.addView(itemLayout);

        return wrapperLayout;
    }

    /**
     * Применить список ссылок под описанием
     */
    public void applyUrls(){
        if (adminStartPageUrlsTotalLayout==null){
            RVSLog.logWarning(TAG, "applyUrls ! no layout");
            return;
        }
        // Old links are removed before the empty check, so clearing the list in the settings also
        // clears the screen.
        adminStartPageUrlsTotalLayout.removeAllViews();
        if ((homepageUrls==null)||(!(homepageUrls.size()>0))){
            RVSLog.logInfo(TAG, "applyUrls no urls");
            return;
        }
        int count = homepageUrls.size();
        for (int i=0;i<count;++i){
            AdminHomepageSettingsElement.HomepageUrl urlElement = getUrlByIndex(i);
            // Only top spacing is requested, so the links are separated from the description and
            // from each other without extra space after the last one.
            View urlView = getViewForUrl(urlElement, true, false);
            // Entries with neither a URL nor a caption produce no view and are skipped.
            if (urlView != null){
                adminStartPageUrlsTotalLayout.addView(urlView);
            }
        }
    }

    /**
     * Нужно ли перечитывать данные по строке
     * @param newVal новое значение
     * @param curVal текущее значение
     * @return нужно
     */
    public boolean strValueChangedForReload(String newVal, String curVal){
        // Two nulls count as equal, and null versus any string, even an empty one, counts as a
        // change.
        if ((newVal == null)&&(curVal == null)) return false;
        if (newVal == null) return true;
        if (curVal == null) return true;
        return !newVal.equals(curVal);
    }

    /**
     * Проверить, является ли список ссылок пустым
     * @param urlArray проверяемый список
     * @return да/нет
     */
    public boolean urlArrayIsEmpty(ArrayList<AdminHomepageSettingsElement.HomepageUrl> urlArray){
        return (urlArray == null) || (urlArray.size()==0);
    }

    /**
     * Нужно ли перечитывать данные по списку ссылок
     * не нужно, если оба списка пусты или совпадают поэлементно
     * @param newData новые данные
     * @return нужно перчитывать или нет
     */
    public boolean urlsChangedForReload(ArrayList<AdminHomepageSettingsElement.HomepageUrl> newData){
        boolean curArrayIsEmpty = urlArrayIsEmpty(homepageUrls);
        boolean newArrayIsEmpty = urlArrayIsEmpty(newData);

        // A null list and an empty list count as the same, so switching between them causes no
        // redraw.
        if (curArrayIsEmpty && newArrayIsEmpty) return false;
        if (curArrayIsEmpty) return true;
        if (newArrayIsEmpty) return true;

        int curSize = homepageUrls.size();
        int newSize = newData.size();
        // Lists of different length always count as changed. Equal-length lists are compared in
        // order, so a reordering also counts.
        if (curSize != newSize) return true;
        int count = homepageUrls.size();
        for (int i = 0; i < count; ++i){
            AdminHomepageSettingsElement.HomepageUrl curItem = homepageUrls.get(i);
            AdminHomepageSettingsElement.HomepageUrl newItem = newData.get(i);
            if (urlsAreDifferent(curItem, newItem)) return true;
        }

        return false;
    }

    /**
     * Отличаются ли данные по адресам
     * @param newUrl первая ссылка
     * @param curUrl вторая ссылка
     * @return отличаются ли
     */
    public boolean urlsAreDifferent(AdminHomepageSettingsElement.HomepageUrl newUrl, AdminHomepageSettingsElement.HomepageUrl curUrl){
         if ((newUrl == null) && (curUrl == null)) return false;
         if (newUrl == null) return true;
         if (curUrl == null) return true;

         // Only caption and URL are compared, so other fields of a link do not trigger a redraw.
         if (strValueChangedForReload(newUrl.caption, curUrl.caption)) return true;
         if (strValueChangedForReload(newUrl.url, curUrl.url)) return true;

         return false;
    }

    /**
     * Перечитать данные для отображения и отобразить все
     */
    public void reloadValues(){
        reloadValues(false);
    }

    /**
     * Перечитать данные для отображения и отобразить
     * @param reloadEvent вызвано ли событием обновления настроек; если да, применяется только изменившееся
     */
    public void reloadValues(boolean reloadEvent){
        // All flags start true so that a plain reload, or a reload event with no settings object,
        // applies background, description and links unconditionally.
        boolean bgImgChanged = true;
        boolean descriptionChanged = true;
        boolean urlsChanged = true;
        if (reloadEvent){
            if (MarketAppInfo.applicationHomePageSettings != null){
                String maybeBgImgUrl = MarketAppInfo.applicationHomePageSettings.getBgImgUrl();
                // Change detection must run before the fields are overwritten below, because it
                // compares the stored values with the new settings.
                bgImgChanged = strValueChangedForReload(bgImgUrl, maybeBgImgUrl);

                String maybeDescr = MarketAppInfo.applicationHomePageSettings.getDescription();

                // The settings lookup is given the current colour as its fallback, so when the
                // settings define no colour the result equals the current one and only a real
                // colour change counts.
                descriptionChanged = strValueChangedForReload(description, maybeDescr)
                        || (MarketAppInfo.applicationHomePageSettings.getDefaultColorForDescription(descriptionDefColor) != descriptionDefColor);
                // This compares the new list with homepageUrls while that field still holds the
                // previous list, which is cleared and refilled only further down.
                urlsChanged = urlsChangedForReload(MarketAppInfo.applicationHomePageSettings.homepageUrls);
            }
        }

        if (MarketAppInfo.applicationHomePageSettings != null){
            description = MarketAppInfo.applicationHomePageSettings.getDescription();
            descriptionDefColor = MarketAppInfo.applicationHomePageSettings.getDefaultColorForDescription(descriptionDefColor);
            bgImgUrl = MarketAppInfo.applicationHomePageSettings.getBgImgUrl();
            int count = MarketAppInfo.applicationHomePageSettings.getUrlsCount();
            // A zero count is stored as null. getUrlByIndex and applyUrls treat null as "no
            // links".
            if (count == 0){
                homepageUrls = null;
            } else {
                // The existing list object is cleared and refilled rather than replaced. Any
                // caller that kept a reference to it sees the new contents.
                if (homepageUrls != null) {
                    homepageUrls.clear();
                } else {
                    homepageUrls = new ArrayList<AdminHomepageSettingsElement.HomepageUrl>();
                }
                for (int i = 0; i < count; ++i) {
                    AdminHomepageSettingsElement.HomepageUrl tmpUrl = MarketAppInfo.applicationHomePageSettings.getHomepageUrlByPosition(i);
                    homepageUrls.add(tmpUrl);
                }
            }
        } else {
            description = null;
            descriptionDefColor = Color.parseColor("#000000");
            bgImgUrl = null;
            homepageUrls = null;
        }

        // Background is applied first, then the description, then the links. Each step runs only
        // if its flag is set.
        if (bgImgChanged) applyBackground();

        if (descriptionChanged) applyDescription();

        if (urlsChanged) applyUrls();
    }

    /**
     * Выполнить, если стартовая страница отключена в настройках
     */
    public void doOnAdminPageNotEnabled(){
        // Without a listener, the disabled-page notification is dropped.
        if (pageDisabledInterface != null) pageDisabledInterface.doOnAdminPageNotEnabled();
    }


    /**
     * Для логирования
     */
    public static final String TAG = "AdmHPContr";
}
