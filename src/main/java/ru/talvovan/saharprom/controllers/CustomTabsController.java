/*
 * Manages a row of tab views inside a horizontal LinearLayout that sits in a HorizontalScrollView.
 * initTabController must run first to bind the layout, colors and autosize mode. addTab gets each
 * tab view from a callback, tags it, wires its clicks and appends it to both the layout and the
 * internal list. invalidateTabsSize measures the visible tabs, computes their widths by autosize
 * mode and writes them as layout params. selectedTabIndex indexes the tabs list and decides each
 * tab's background color, while tags identify tabs for lookup.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class CustomTabsController {

	/**
	 * Tabs keep their measured widths. If together they exceed the available width, the scroll bar
	 * is kept visible and the row takes their total width; otherwise the spare width is spread
	 * evenly.
	 */
	public final static int AUTOSIZE_MODE_NEEDED_WIDTH = 0;
	/**
	 * Gives every visible tab the same width, handing out the division remainder one pixel at a
	 * time from the first tab.
	 */
	public final static int AUTOSIZE_MODE_FIT_TO_SCREEN_EQUAL = 1;
	/**
	 * Widens visible tabs in proportion to their natural widths so that together they fill the
	 * available width.
	 */
	public final static int AUTOSIZE_MODE_FIT_TO_SCREEN_PROPORTIONAL = 2;
	
	private final static String TAG = "TABS";	

	/**
	 * Label added to log messages so controller instances can be told apart; it prints as "(null)"
	 * when unset.
	 */
	private String infoForLog = null;	
	
	private BaseActivity parentBaseActivity = null;	
	private ArrayList<LinearLayout> tabs = null;
	/**
	 * Index into tabs of the selected tab, or -1 when none is selected. It counts hidden tabs too,
	 * unlike the visible-only indexes used in invalidateTabsSize.
	 */
	private int selectedTabIndex = -1;
	private int autosizeMode = AUTOSIZE_MODE_NEEDED_WIDTH;	
	
	private int tabSelectedBgColor = 0;
	private int tabUnselectedBgColor = 0;	

	private LinearLayout tabsLayout = null;
	private HorizontalScrollView horScrollView = null;
	
	/**
	 * Optional source of the available size; when null, getAvailableSize falls back to the parent
	 * activity.
	 */
	private CommonInterfaces.GetAvailableSizeInterface getAvailableSizeInterface = null;
	
	private String getInfoForLog() {
		return String.format("info=%s", StringEx.strDef(infoForLog, "(null)"));
	}	

	public void addTab(String tabTag, final View.OnClickListener tabClickCustomListener, CommonInterfaces.GetViewForTabInterface getViewForTabInterface) {
		addTab(tabTag, tabClickCustomListener, getViewForTabInterface, true, true);
	}

	public void addTab(String tabTag, final View.OnClickListener tabClickCustomListener, CommonInterfaces.GetViewForTabInterface getViewForTabInterface, boolean visible) {
		addTab(tabTag, tabClickCustomListener, getViewForTabInterface, visible, true);
	}		

	/**
	 * Appends the tab at the end of both the layout and tabs, so both keep the same order. Does
	 * nothing until initTabController has bound a layout, or when the callback or its result is
	 * null. Sizes are not recomputed here; call invalidateTabsSize after adding.
	 */
	public void addTab(String tabTag, final View.OnClickListener tabClickCustomListener, CommonInterfaces.GetViewForTabInterface getViewForTabInterface, boolean visible, boolean enabled) {
		
		if (tabsLayout == null) return;		
		if (getViewForTabInterface == null) return;
		
		LinearLayout tab = getViewForTabInterface.doGetViewForTab(tabTag, enabled);		
		if (tab == null) return;		
		
		// getCurrentTabTag and the ...ByTag methods compare against this tag and cast it back to
		// String.
		tab.setTag(tabTag);						
		
		tab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Computed before setSelectedTabByView changes selectedTabIndex. Clicking the
				// already selected tab reselects it without calling the custom listener.
				final boolean isAlreadyCurrentTab = ((getTabIndex(v) == selectedTabIndex) ? true : false);
				if (v != null) setSelectedTabByView(v);
				if (!isAlreadyCurrentTab) {
					tabClickCustomListener.onClick(v);
				}
			}
		});
		
		tabsLayout.addView(tab);
		
		// Created lazily, so the other methods treat a null list as having no tabs.
		if (tabs == null) tabs = new ArrayList<LinearLayout>();
		
		tab.setEnabled(enabled);
		tab.setVisibility((visible) ? (View.VISIBLE) : (View.GONE));
		
		tabs.add(tab);
		
	}

	/**
	 * Returns the measured height of the whole tab row, or 0 when no layout is bound.
	 */
	public int getTabHeight() {
		
		if (tabsLayout == null) return 0;
		
		tabsLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return tabsLayout.getMeasuredHeight();
		
	}
	
	/**
	 * Must run before addTab, which ignores calls until a layout is bound. autosizeMode should be
	 * one of the AUTOSIZE_MODE_ constants; any other value leaves the measured widths unchanged.
	 */
	public void initTabController(String infoForLog, BaseActivity parentBaseActivity, LinearLayout tabsLayout, HorizontalScrollView horScrollView, int autosizeMode, int tabSelectedBgColor, int tabUnselectedBgColor) {
		
		this.infoForLog = infoForLog;
		this.parentBaseActivity = parentBaseActivity;
		this.tabsLayout = tabsLayout;
		this.horScrollView = horScrollView;
		this.autosizeMode = autosizeMode;		
		this.tabSelectedBgColor = tabSelectedBgColor;
		this.tabUnselectedBgColor = tabUnselectedBgColor;
		
		tabsLayout.setGravity(Gravity.BOTTOM);
		tabsLayout.setOrientation(LinearLayout.HORIZONTAL);		
		
	}		
	
	/**
	 * Pass one measures the visible tabs and collects their widths in visible order, and the mode
	 * branch then rewrites tabWidthList. Pass two assigns those widths by counting only visible
	 * tabs, so the list positions line up. Hidden and null tabs keep their params, and with no
	 * tabs the row height becomes 0.
	 */
	public void invalidateTabsSize() {
		
		boolean needShowScrollBar = false;
		
		int totalHeight = 0;
		int totalWidth = 0;
		int actualTabCount = 0;
		
		if ((tabs != null) && (tabs.size() > 0)) {
						
			int tabCount = tabs.size();
			ArrayList<Integer> tabWidthList = new ArrayList<Integer>();
			
			int maxHeight = 0;
			int maxWidth = 0;

			for (int i = 0; i < tabCount; i++) {

				View tab = tabs.get(i);
								
				if (tab != null) {

					if (tab.getVisibility() == View.VISIBLE) {
					
						// UNSPECIFIED specs let each tab report its natural content size.
						int widthMeasSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						int heightMeasSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

						tab.measure(widthMeasSpec, heightMeasSpec);

						int width = tab.getMeasuredWidth();
						tabWidthList.add(width);
						if (width > maxWidth) maxWidth = width;
						int height = tab.getMeasuredHeight();
						if (height > maxHeight) maxHeight = height;

						totalWidth += width;
						
						actualTabCount++;
					}

				}			

			}			
			
			// All tabs share the height of the tallest visible tab.
			totalHeight = maxHeight;

			if (actualTabCount > 0) {
	
				final Point availableSize = getAvailableSize();
	
				// Scrolling is flagged only in needed-width mode; when the tabs overflow there,
				// their measured widths stay as they are.
				if ((autosizeMode == AUTOSIZE_MODE_NEEDED_WIDTH) && (availableSize.x < totalWidth)) {
	
					needShowScrollBar = true;
	
				} else if (autosizeMode == AUTOSIZE_MODE_FIT_TO_SCREEN_EQUAL) {
	
					// Example: 100 px over 3 tabs gives equalSize 33 and remaining 1, so the
					// widths are 34, 33, 33.
					int equalSize = availableSize.x / actualTabCount;
					int remaining = availableSize.x - (equalSize * actualTabCount);
	
					for (int i = 0; i < actualTabCount; i++) {
	
						int width = equalSize;
						if (remaining > 0) {
							width++;
							remaining--;
						}
	
						tabWidthList.set(i, width);
	
					}
	
				} else if (autosizeMode == AUTOSIZE_MODE_FIT_TO_SCREEN_PROPORTIONAL) {
	
					// Each width is its natural width times the available width divided by the
					// total natural width, rounded down. For example, natural widths 40 and 60
					// with 150 px available give 60 and 90.
					int sumWidth = 0;
					
					for (int i = 0; i < actualTabCount; i++) {
												
						int temp = tabWidthList.get(i) * availableSize.x;

						int width = temp / totalWidth;						
						
						sumWidth += width;
	
						tabWidthList.set(i, width);
	
					}	
					
					// Rounding down loses less than one pixel per tab, and the lost pixels go one
					// each to the tabs from the first onward. The loop stops once remain reaches
					// zero.
					int remain = availableSize.x - sumWidth;
					
					if (remain > 0) {
						
						for (int i = 0; i < tabCount; i++) {
							
							int actualWidth = tabWidthList.get(i);
							
							if (remain > 0) {
								remain--;
								actualWidth++;
								tabWidthList.set(i, actualWidth);								
							} else {
								break;
							}							
							
						}
						
					}

				} else if (autosizeMode == AUTOSIZE_MODE_NEEDED_WIDTH) {
	
					// the tabs fit: spread the spare width evenly across them
					int remain = availableSize.x - totalWidth;					
					
					// Example: 200 px available and widths 50 and 60 leave 90 spare, so each tab
					// gets 45 and they become 95 and 105. With 91 spare, the first tab would also
					// get the extra pixel.
					int equalSizeFull = 0;
					
					if (remain > 0) {
						
						equalSizeFull = remain / actualTabCount;						
											
						remain -= (equalSizeFull * actualTabCount);						
						
					}					
					
					// Reached only when the tabs fit, since the overflow case took the first
					// branch; with no spare width nothing is added.
					if ((remain > 0) || (equalSizeFull > 0)) {
					
						for (int i = 0; i < actualTabCount; i++) {
													
							int actualWidth = tabWidthList.get(i);
							
							int additionalWidth = 0;							
							
							if (remain > 0) {
								remain--;
								additionalWidth = 1;
							}
							
							int outWidth = actualWidth + equalSizeFull + additionalWidth;
							
							tabWidthList.set(i, outWidth);
		
						}
						
					}			
					
				}
	
			}			
			
			int actualTabIndex = 0;
			
			for (int i = 0; i < tabCount; i++) {

				View tab = tabs.get(i);
								
				if (tab != null) {

					if (tab.getVisibility() == View.VISIBLE) {
										
						// Children added to a LinearLayout carry LinearLayout.LayoutParams, so the
						// cast matches tabs added through addTab.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
	
						if (lp == null) {
							lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						}
						
						lp.height = maxHeight;
						// Weight 0 keeps the row's weight distribution from changing the explicit
						// width.
						lp.weight = 0;
						// actualTabIndex counts only visible tabs, which is the order in which the
						// widths were collected.
						lp.width = tabWidthList.get(actualTabIndex);
												
						tab.setLayoutParams(lp);			
						
						RVSLog.logWarning(TAG, String.format("%s > tab_%d : %d x %d", getInfoForLog(), actualTabIndex, maxHeight, lp.width));
						
						((LinearLayout) tab).setGravity(Gravity.CENTER);
						
						actualTabIndex++;

					}
					
				}

			}

			// Fading is turned off, so the scroll bar stays shown, only when the tabs overflow in
			// needed-width mode.
			if (horScrollView != null) {
				horScrollView.setScrollbarFadingEnabled(!needShowScrollBar);
			}			
								
		} else {
			RVSLog.logError(TAG, String.format("%s -> no tabs", getInfoForLog()));
		}
		
		if (tabsLayout != null) {
		
			// The row height always follows totalHeight. The width is set to the tabs' total only
			// in the overflow case, so the scroll view can scroll over it; otherwise the existing
			// width is kept.
			ViewGroup.LayoutParams lp = tabsLayout.getLayoutParams();
			
			if (lp == null) {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			lp.height = totalHeight;
			
			if ((autosizeMode == AUTOSIZE_MODE_NEEDED_WIDTH) && (needShowScrollBar)) {				
				lp.width = totalWidth;				
			}
			
			tabsLayout.setLayoutParams(lp);
			
			RVSLog.logWarning(TAG, String.format("%s : totalHeight -> %d", getInfoForLog(), totalHeight));
			
		}
							
	}		
	
	/**
	 * Paints the tab at selectedTabIndex with the selected color and all the others with the
	 * unselected color.
	 */
	private void invalidateTabBackgrounds() {
		
		if (tabs == null) return;
		
		int tabsCount = tabs.size();
		
		for (int i = 0; i < tabsCount; i++) {
			
			LinearLayout tab = tabs.get(i);
			
			if (tab == null) continue;			
			
			tab.setBackgroundColor((i == selectedTabIndex) ? tabSelectedBgColor : tabUnselectedBgColor);
			
		}
		
	}	 
	
	/**
	 * Returns the view's position in tabs, or -1 when it is null, not a tab, or there are no tabs.
	 */
	private int getTabIndex(View tabView) {

		int tabIndex = -1;

		if (tabView != null) {
			
			if (tabs != null) {			
					
				return tabs.indexOf(tabView);
			
			}
		}

		return tabIndex;
	}
	
	/**
	 * A view not found in tabs gives -1, which setSelectedTabIndex ignores.
	 */
	private void setSelectedTabByView(View tabView) {
		
		if (tabs == null) return;
		
		int tabIndex = tabs.indexOf(tabView);
		setSelectedTabIndex(tabIndex);
		
	}	

	/**
	 * Returns null when nothing is selected or the index lies outside the list.
	 */
	public String getCurrentTabTag() {
		
		if (selectedTabIndex < 0) return null;
		if ((tabs == null) || (selectedTabIndex > tabs.size() - 1)) return null;
		
		LinearLayout selectedTab = tabs.get(selectedTabIndex);
		
		if (selectedTab == null) return null;

		return (String) selectedTab.getTag();
		
	}
	
	/**
	 * Selects the first tab whose tag equals tabTag; a null or unknown tag changes nothing.
	 */
	public void setSelectedTabByTag(String tabTag) {
		
		if (tabs == null) return;
		
		int tabsCount = tabs.size();
		
		for (int i = 0; i < tabsCount; i++) {
			
			LinearLayout tab = tabs.get(i);
			
			if (tab == null) continue;
			
			String tabTag2 = (String) tab.getTag();
			
			if (tabTag2 != null) {
				
				if (tabTag2.equals(tabTag)) {
				
					setSelectedTabIndex(i);
					break;
				
				}
				
			}
			
		}
		
	}	
	
	/**
	 * Shows the first tab with a matching tag or sets it to GONE, and recomputes sizes only when
	 * its visibility actually changes. The selection is left as is, so a hidden tab can stay
	 * selected.
	 */
	public void setTabVisibilityByTag(String tabTag, boolean visible) {
		
		if (tabs == null) return;
		
		int tabsCount = tabs.size();
		
		for (int i = 0; i < tabsCount; i++) {
			
			LinearLayout tab = tabs.get(i);
			
			if (tab == null) continue;
			
			String tabTag2 = (String) tab.getTag();
			
			if (tabTag2 != null) {
				
				if (tabTag2.equals(tabTag)) {
				
					View tabView = getTabViewByIndex(i);
					
					if (tabView == null) return;
					
					if (((tabView.getVisibility() == View.VISIBLE) ? true : false) != visible) {
					
						tabView.setVisibility((visible) ? View.VISIBLE : View.GONE);
											
						invalidateTabsSize();
						
					}
					
					break;
				
				}
				
			}
			
		}
		
	}
	
	/**
	 * Returns false for an unknown tag or when there are no tabs, and true only when the matching
	 * tab is VISIBLE.
	 */
	public boolean getTabVisibilityByTag(String tabTag) {
		
		boolean visible = false;
		
		if (tabs == null) return visible;
		
		int tabsCount = tabs.size();
		
		for (int i = 0; i < tabsCount; i++) {
			
			LinearLayout tab = tabs.get(i);
			
			if (tab == null) continue;
			
			String tabTag2 = (String) tab.getTag();
			
			if (tabTag2 != null) {
				
				if (tabTag2.equals(tabTag)) {
					
					View tabView = getTabViewByIndex(i);
					
					if (tabView != null) {					
							
						visible = (tabView.getVisibility() == View.VISIBLE) ? true : false;
						
					}
					
					break;
				
				}
				
			}
			
		}
		
		return visible;
		
	}	
	
	/**
	 * Without a size callback it asks the parent activity, so initTabController must have supplied
	 * one.
	 */
	private Point getAvailableSize() {
		return (getAvailableSizeInterface != null) ? (getAvailableSizeInterface.doGetAvailableSize()) : (parentBaseActivity.getAvailableScreenSize());
	}	
	
	public View getTabViewByIndex(int tabIndex) {
		if (tabs == null) return null;
		if ((tabIndex < 0) || (tabIndex > tabs.size() - 1)) return null;
		return tabs.get(tabIndex);
	}
	
	public int getTabCount() {
		if (tabs == null) return 0;
		return tabs.size();
	}	
	
	/**
	 * Ignores indexes outside the list and reselection of the current tab; only a real change
	 * repaints the backgrounds.
	 */
	public void setSelectedTabIndex(int tabIndex) {
		
		if (tabs == null) return;
		
		if ((tabIndex >= 0) && (tabIndex <= tabs.size() - 1)) {
		
			if (selectedTabIndex != tabIndex) {
			
				selectedTabIndex = tabIndex;
				invalidateTabBackgrounds();

			}
		
		}
		
	}
	
	/**
	 * Clears the views and the list together so indexes stay aligned, then resets the selection to
	 * none. The bound layout and settings remain, so tabs can be added again.
	 */
	public void removeAllTabs() {
		
		if (tabsLayout != null) {
			tabsLayout.removeAllViews();
		}
		
		if ((tabs != null) && (tabs.size() > 0)) {
			tabs.clear();
		}
		
		selectedTabIndex = -1;
		
	}
	
}
