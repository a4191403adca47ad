/*
 * Hold public-field data for option menu items. ContextOptionInfo describes one item: its divider,
 * neighbours, icon, enabled flag and drop-down state. OptionAddLayoutInfo carries the heights and
 * visibility of an extra layout shown with an item.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;

public class OptionItemsInfo {

	public static class ContextOptionInfo{
		
		public int optId;
		
		public boolean needToAddTopDivider;
		
		public boolean prevItemExists;
		public boolean nextItemExists;
		
		public String resForIcon;
		
		/**
		 * Holds nested items of the same type. The constructor stores the given list reference
		 * itself, so later changes to that list show up here.
		 */
		public ArrayList<ContextOptionInfo> dropDownOptions;
		public boolean dropDownVisible;
		
		public boolean enabled;
		
		public ContextOptionInfo(int optId, boolean needAddTopDiv, boolean prevExist, boolean nextExist, 
				String icon, ArrayList<ContextOptionInfo> dropDownOpt, boolean dropDownVisible, boolean enabled){
			this.optId = optId;
			this.needToAddTopDivider = needAddTopDiv;
			this.prevItemExists = prevExist;
			this.nextItemExists = nextExist;
			this.resForIcon = icon;
			this.dropDownOptions = dropDownOpt;
			this.dropDownVisible = dropDownVisible;
			this.enabled = enabled;
		}
		
	}
	
	public static class OptionAddLayoutInfo{
		
		public int addLayoutMainItemHeight;
		public int addLayoutDefHeight;
		public boolean addLayoutDefVisible;
		public boolean addLayoutNowVisible;
		
		public boolean addLayoutHideMainItem;
		
		/**
		 * Arguments map by position: defItemHeight goes to addLayoutMainItemHeight, itemHeight to
		 * addLayoutDefHeight, visibleMain to addLayoutDefVisible and visibleAddition to
		 * addLayoutNowVisible.
		 */
		public OptionAddLayoutInfo(int defItemHeight, int itemHeight, boolean visibleMain, boolean visibleAddition, boolean hideMainItem){
			this.addLayoutMainItemHeight = defItemHeight;
			this.addLayoutDefHeight = itemHeight;
			this.addLayoutDefVisible = visibleMain;
			this.addLayoutNowVisible = visibleAddition;
			this.addLayoutHideMainItem = hideMainItem;
		}
		
	}
}
