/*
 * Builds the home page's list of clickable link rows inside a scrollable vertical container.
 * setViews stores the activity, scroll view and container and clears the container. fillLinks must
 * come after it: it rebuilds the container from the shared homepage-links map, and adds five fixed
 * inner-section links when that map yields no rows. Each row comes from getViewForUrl, which picks
 * an icon from the URL when none is given, styles a caption, and sends clicks to
 * UrlClickProcessController, with the URL kept as each view's tag. Two pixel paddings are cached
 * in static fields shared by every instance.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat.LayoutParams;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanHomepageSettings;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlClickProcessController;

public class TalvovanHomepageUrlsController {
	
	public static final String TAG = "BHPContr";
	
	/**
	 * Pixel paddings cached on first use, with -1 meaning not yet computed. Being static, they are
	 * derived once from the first activity passed to getViewForUrl and then reused by all
	 * instances.
	 */
	private static int defVertPadding  = -1;
	private static int defCaptionLeftPadding = -1;
	
	private BaseActivity parentBaseActivity;
	private ScrollView totalScrollView;
	private LinearLayout linksUrlsTotalLayout;
	
	/**
	 * Must be called before fillLinks or getViewForUrl, which use the stored activity as the
	 * context for every view they create. fillLinks returns silently while the container is null.
	 */
	public void setViews(
			BaseActivity parentBaseActivity,
			ScrollView totalScrollView, 
			LinearLayout linksUrlsTotalLayout){
		
		this.parentBaseActivity = parentBaseActivity;
		this.totalScrollView = totalScrollView;
		this.linksUrlsTotalLayout = linksUrlsTotalLayout;
		initViews();
		
		return;
	}
	
	private void initViews(){
		
		if (totalScrollView != null){
			// Keeps the scrollbar permanently visible instead of fading it out after scrolling
			// stops.
			totalScrollView.setScrollbarFadingEnabled(false);			
		}
		
		if (linksUrlsTotalLayout != null){
			linksUrlsTotalLayout.removeAllViews();
		}
		return;
	}
	
	/**
	 * Clears the container first, so calling it again replaces the rows instead of appending
	 * duplicates.
	 */
	public void fillLinks(){
	
		if (linksUrlsTotalLayout == null){
			return;
		}
		
		linksUrlsTotalLayout.removeAllViews();
		
		// Counts only rows actually added; getViewForUrl returns null when both caption and URL
		// are empty, so such entries do not count.
		int linksCount = 0; // кол-во show-линков
		
		// выводим ссылки на ресурсы
		{
			boolean isLinksGroup = TalvovanHomepageSettings.isHomepageLinks();
			// The group is used only when the setting is on and the map has at least one entry;
			// otherwise linksCount stays 0 and the fallback below runs.
			if(isLinksGroup && TalvovanHomepageSettings.homepageLinks != null && TalvovanHomepageSettings.homepageLinks.size() > 0){
				
				linksUrlsTotalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				Map<String, String> urlList = TalvovanHomepageSettings.homepageLinks;
				// обходим копию карты, а не саму карту
				LinkedHashMap<String, String> urlListClone = new LinkedHashMap<String, String>();
				// A LinkedHashMap copy keeps the shared map's iteration order, so rows appear in
				// insertion order. The loop then does not iterate the shared static map directly.
				urlListClone.putAll(urlList);
				Set<Entry<String, String>> entrySet = urlListClone.entrySet();
				for (Entry<String, String> entry:entrySet){
					if (entry == null){
						continue;
					}
					String urlCaption = entry.getKey();
					String url = entry.getValue();
					View view = getViewForUrl(url, urlCaption, null, true, false, false);
					if (view != null){
						++linksCount;
						linksUrlsTotalLayout.addView(view);
					}
				}
			}
		}
		
		// Reached when the group is disabled, empty, or every entry produced no view. Fallback
		// rows are short views, left-aligned and top-padded only.
		if (linksCount == 0){
			// не было ссылок на ресурсы где-либо
			// делаем ссылки на внутренние разделы бизон-директории
			linksUrlsTotalLayout.setGravity(Gravity.LEFT);
			View firstView = null;
			{
				String cpt = "Контакты"; 
				String url = TalvovanInnerLinksController.getTalvovanInnerLinkForContacts();
				String iconName = "vmg_main_menu_item_contact";
				firstView = getViewForUrl(cpt, url, iconName, true, false, true);
				if (firstView != null){
					linksUrlsTotalLayout.addView(firstView);
				}
			}
			
			{
				String cpt = "Переписка"; 
				String url = TalvovanInnerLinksController.getTalvovanInnerLinkForMessageHistory();
				String iconName = "vmg_main_menu_item_messages";
				View view = getViewForUrl(cpt, url, iconName, true, false, true);
				if (view != null){
					linksUrlsTotalLayout.addView(view);
				}
			}
			
			{
				String cpt = "Каналы"; 
				String url = TalvovanInnerLinksController.getTalvovanInnerLinkForForums();
				String iconName = "vmg_main_menu_item_forums";
				View view = getViewForUrl(cpt, url, iconName, true, false, true);
				if (view != null){
					linksUrlsTotalLayout.addView(view);
				}
			}
						
			{
				String cpt = "Приложения"; 
				String url = TalvovanInnerLinksController.getTalvovanInnerLinkForApps();
				String iconName = "vmg_main_menu_item_apps";
				View view = getViewForUrl(cpt, url, iconName, true, false, true);
				if (view != null){
					linksUrlsTotalLayout.addView(view);
				}
			}
			
			
			{
				String cpt = "Поиск"; 
				String url = TalvovanInnerLinksController.getTalvovanInnerLinkForSearchPage();
				String iconName = "vmg_main_menu_item_search";
				View view = getViewForUrl(cpt, url, iconName, true, false, true);
				if (view != null){
					linksUrlsTotalLayout.addView(view);
				}
			}
		
	
		}
				
		return;
	}
		
	/**
	 * Returns null only when both caption and URL are empty; either one alone is enough to build a
	 * row. A caption-only row gets a null tag, so its click handler returns without doing
	 * anything.
	 */
	public View getViewForUrl(String urlCaption, String urlHref, String iconName
			, boolean topPadded, boolean bottomPadded, boolean shortView){
		boolean isCaptionOk = (urlCaption != null && urlCaption.length() > 0);
		boolean isHrefOk = (urlHref != null && urlHref.length() > 0);
		if (!isHrefOk && !isCaptionOk){
			RVSLog.logWarning(TAG, "getViewForUrl ! no url and caption");
			return null;
		}
		
		// сам view, возвращаемый
		LinearLayout urlLayout = new LinearLayout(parentBaseActivity);
		// Short views wrap their content width; full views stretch to the parent's width.
		final LayoutParams urlLayoutParams = new LayoutParams(
				shortView ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT
				, LayoutParams.WRAP_CONTENT); 	    	
		urlLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		urlLayout.setOrientation(LinearLayout.HORIZONTAL);
		urlLayout.setLayoutParams(urlLayoutParams);
		
		if (defVertPadding < 0){
			defVertPadding = FontController.getPixelsFromDP(15f, parentBaseActivity);
		}
		if (defCaptionLeftPadding < 0){
			defCaptionLeftPadding = FontController.getPixelsFromDP(5f, parentBaseActivity);
		}
		urlLayout.setPadding(0, (topPadded ? defVertPadding : 0), 0, (bottomPadded ? defVertPadding : 0));
		
		// определяем иконку
		if (iconName == null){
			// логика подбора иконки
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToMessages(urlHref)){
				iconName = "vmg_main_menu_item_messages_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToForum(urlHref)){
				iconName = "vmg_main_menu_item_forums_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToApp(urlHref)){
				iconName = "vmg_main_menu_item_apps_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToInfo(urlHref)){
				iconName = "vmg_new_info";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToContacts(urlHref)){
				iconName = "vmg_main_menu_item_contact_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToDialogs(urlHref)){
				iconName = "vmg_main_menu_item_messages_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToFeeds(urlHref)){
				iconName = "vmg_main_menu_item_forums_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToApps(urlHref)){
				iconName = "vmg_main_menu_item_apps_inverted";
			}else
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToGlobalSettings(urlHref)){
				iconName = "vmg_main_menu_item_settings_inverted";
			}else	
			if (TalvovanInnerLinksController.isUrlValidTalvovanInnerLinkToGlobalSearch(urlHref)){
				iconName = "vmg_main_menu_item_search_inverted";
			}else
			{
				iconName = "vmg_default_link_img";
			}
		}
		// полная строка пути иконки
		String fullIconName = String.format("@drawable;vmg_empty_scale=2f;%s", iconName);
		
		{
			// фон ссылки			
			LinearLayout linkLayout = new LinearLayout(parentBaseActivity);
			if (!shortView){
				// Full views get a rounded background. The cast below requires this resource to
				// load as a GradientDrawable; any other type throws ClassCastException.
				Drawable srcDraw = ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.create_talvovan_community_btn_more_rounded);
				if (srcDraw != null){
					// newDrawable().mutate() gives this row its own state, so setColor does not
					// recolor other users of the same resource.
					Drawable newDrawable = srcDraw.getConstantState().newDrawable();
					Drawable drawableForBtn = newDrawable.mutate();
					((GradientDrawable)drawableForBtn).setColor(ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimary));
					OldCompat.setBackground(linkLayout, drawableForBtn);
				}
			}else{
				// Short views get a transparent background, and their caption uses the dark
				// primary color instead of white.
				linkLayout.setBackgroundColor(0);
			}
			final LayoutParams linkLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 	    			
			linkLayout.setGravity(Gravity.CENTER_VERTICAL);
			linkLayout.setOrientation(LinearLayout.HORIZONTAL);
			linkLayout.setLayoutParams(linkLayoutParams);
			// Horizontal padding equals the vertical default, and vertical padding is half of it.
			// For example, 30 px gives 30 px on the sides and 15 px at the top and bottom.
			linkLayout.setPadding(defVertPadding, defVertPadding/2, defVertPadding, defVertPadding/2);
			
			// непосредственно IMAGE
			ImageView imgViewForUrl = new ImageView(parentBaseActivity);
			Drawable srcDrawableForUrl = ResImages.getDrawable(fullIconName);
			// A null drawable is passed through as null, leaving the image empty. Otherwise the
			// drawable is mutated into a private copy, like the background above.
			Drawable drawableForUrl = ((srcDrawableForUrl == null) ? srcDrawableForUrl :	srcDrawableForUrl.getConstantState().newDrawable().mutate());
			imgViewForUrl.setImageDrawable(drawableForUrl);
			
			// непосредственно TEXT
			TextView tvForUrl = new TextView(parentBaseActivity);
			tvForUrl.setPadding(defCaptionLeftPadding, 0, 0, 0);
			if (shortView){
				tvForUrl.setTextColor(ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimaryDark));
			}else{
				tvForUrl.setTextColor(Color.parseColor("#FFFFFF"));
			}
			FontController.setFontToChild(tvForUrl, parentBaseActivity);
			// Must follow setFontToChild: it reuses whatever typeface that call set and only adds
			// bold.
			tvForUrl.setTypeface(tvForUrl.getTypeface(), Typeface.BOLD);
			FontController.setTextSizeToViewMedium(tvForUrl);
			// Long captions stay on one line and end in an ellipsis.
			tvForUrl.setSingleLine(true);
			tvForUrl.setEllipsize(TextUtils.TruncateAt.END);
			tvForUrl.setText(urlCaption);
			
			// обработчик клика
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view == null){
						return;
					}
					Object tag = view.getTag();
					if (tag == null){
						return;
					}
					// есть tag c url
					if (tag instanceof String){
						final String url = (String)tag;
						boolean isOk = UrlClickProcessController.processUrlClick(url, parentBaseActivity);
						if (!isOk){
							// какие-то проблемы с переходом/скачиванием/открытием
							RVSLog.logWarning(TAG, String.format("not processed url =\"%s\"", StringEx.strDef(url, "(null)")));
							// показываем тост с сообщением
							if (BaseActivity.isActivityValid(parentBaseActivity)){
								String msg = String.format("Не удалось обработать ссылку \"%s\"", StringEx.strDef(url, ""));
								Toast.makeText(parentBaseActivity, msg, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			};
			// обработчик клика - сам ставим
			linkLayout.setTag(urlHref);
			linkLayout.setOnClickListener(onClickListener);
			imgViewForUrl.setTag(urlHref);
			imgViewForUrl.setOnClickListener(onClickListener);
			tvForUrl.setTag(urlHref);
			tvForUrl.setOnClickListener(onClickListener);
			
			// добавляем все на layout-фон ссылки
			linkLayout.addView(imgViewForUrl);
			linkLayout.addView(tvForUrl);						
								
			// добавляем все на layout ссылки, сформированный в начале		
			urlLayout.addView(linkLayout);
		}
		
		return urlLayout;
	}
}
