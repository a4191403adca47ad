/*
 * Static helpers that apply a bundled typeface, text sizes and line spacing to Android views,
 * convert between pixels, dp and sp using display density from ResImages or DisplayMetrics, and
 * measure wrapped text with StaticLayout. setFontToChild walks a view tree from the last child to
 * the first and, for each text view, sets the cached typeface, a size and a negative line spacing;
 * setLineSpacingToView offsets that spacing with bottom padding or a top margin. The typeface is
 * loaded from assets once and kept in a static field shared by all callers. Sizes read from theme
 * text appearances fall back to a caller's value when resolving them throws.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

public class FontController {
	
	/**
	 * Default sizes in sp; the line-spacing defaults are negative so lines sit tighter.
	 * setFontToChild falls back to defTextSizeInSp when given -1.
	 */
	static public float defTextSizeInSp = 18; 
	static public float defMsgTextSize = 17; 
	static public float defMsgDateSize = 13; 
	static public float defUserNameSize = 19; 
	static public float defOrgNameSize = 16; 
	static public float defGroupNameSize = 17; 
	static public float defMarksTextSize = 18; 
	static public float defLineSpacingInSp = -6; 
	static public float defMsgLineSpacing = -2;   
	static public float defMarksLineSpacing = 0;  
	static public float defTextSizeForNoteExtensionInSp = 9;  
	
	
 
	public static void setLineSpacingToView(View v, float lineSpacing) {
		setLineSpacingToView (v, lineSpacing, false);
	}
	
	/**
	 * Spacing is additive with a multiplier of 1, so a negative value pulls lines together. For
	 * negative spacing on API 20 and below, bottom padding becomes the absolute spacing: -6 gives
	 * 6 px and replaces any earlier bottom padding. With invalidateMarginTop, negative spacing
	 * also sets the top margin to half its magnitude, truncated (-6 gives 3), but only for
	 * RelativeLayout or LinearLayout params.
	 */
	public static void setLineSpacingToView(View v, float lineSpacing, boolean invalidateMarginTop) {
		if(v == null)
			return;
		
		boolean processed = false;

		if(v instanceof TextView) {
			((TextView)v).setLineSpacing(lineSpacing, 1);
			processed = true;
		} 
		else if(v instanceof EditText) {
			((EditText)v).setLineSpacing(lineSpacing, 1);
			processed = true;
		} 
				
		if(processed) {
			if(lineSpacing < 0 & Build.VERSION.SDK_INT <= 20) {
				int bottomAdd = (int)Math.abs(lineSpacing);
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomAdd);
			}
			
			if(invalidateMarginTop && lineSpacing < 0) {
				android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();		
				boolean invalidated = false;
				if(lp != null) {
					if(lp instanceof RelativeLayout.LayoutParams) {
						((RelativeLayout.LayoutParams)lp).topMargin = (int)Math.abs(lineSpacing * 0.5f);
						invalidated = true;
					}
					else if(lp instanceof LinearLayout.LayoutParams) {
						((LinearLayout.LayoutParams)lp).topMargin = (int)Math.abs(lineSpacing * 0.5f);
						invalidated = true;
					}
					
					// Reassigning the params makes the view request a new layout with the changed
					// margin.
					if(invalidated)
						v.setLayoutParams(lp);
				}
			}
		}
	}
	
	
	/**
	 * Subtracts 0.5 and then divides by density; if ResImages throws, the pixel value comes back
	 * unchanged. The context is not used.
	 */
	public static float getDPFromPixels(float pixelsVal, Context context) {
		float dpFromPx = pixelsVal;
		try {			 
			dpFromPx = (pixelsVal - 0.5f) / ResImages.getDisplayDensity(); 
		} catch (Exception e) {
		}
		return dpFromPx;
	}

	
	/**
	 * Scaled density includes the user's font scale; on an exception the input is returned
	 * unchanged.
	 */
	public static float getSPFromPixels(float pixelsVal, Context context) {
		float spFromPx = pixelsVal;
		try {			 
			spFromPx = pixelsVal / ResImages.getDisplayScaledDensity(); 
		} catch (Exception e) {
		}
		return spFromPx;
	}
	

	/**
	 * Adding 0.5 before truncation rounds to nearest: 10 dp at density 1.5 is 15.0 + 0.5, giving
	 * 15.
	 */
	public static int getPixelsFromDP(float dp, Context context) {
		float px = dp * ResImages.getDisplayDensity();		
		return (int) (px + 0.5f);
	}

 	
	
	/**
	 * Uses the given context's display metrics, or the application context's when it is null.
	 */
	public static float getPixelsFromDPAlt(float dp, Context context) {
		context = getContext(context);
		Resources r = context.getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	
	/**
	 * Converts with the dip unit, so the user font scale is not applied and the value is treated
	 * as dp.
	 */
	public static float getPixelsFromSP(float dp, Context context) {
		return getPixelsFromDPAlt(dp, context);
	}
	
	
	/**
	 * Gives 1.5 times the message date size in pixels, e.g. 13 becomes 19.5 before conversion; a
	 * null context gives 0.
	 */
	public static int getBottomMarginForSendBtnPx(Context context) {
		if(context == null)
			return 0;
		
		float sp = FontAdjustmentRepresentationController.getMessagesDateSPSize();
		return (int)getPixelsFromSP(sp * 1.5f, context);		
	}

	
	/**
	 * Recurses into every child of a ViewGroup, and the text-view leaves get the cached default
	 * typeface; views of other types are left untouched.
	 */
	public static void setDefaultTypefaceToView(View v, Context context) {		
		if(v == null)
			return;
		
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				setDefaultTypefaceToView(vg.getChildAt(i), context);
			}
		}
		else if(v instanceof TextView) {
			((TextView) v).setTypeface(getDefFont(context)); 
		}
		
		else if(v instanceof EditText) {
			((TextView) v).setTypeface(getDefFont(context)); 
		}
		
		else if(v instanceof Button) {
			((TextView) v).setTypeface(getDefFont(context)); 
		}
		
		else if(v instanceof CheckBox) {
			((TextView) v).setTypeface(getDefFont(context));
		}
		
	}
	

	
	public final static String defLinkColorAsString = "#002880";
	public final static String defBackgroundColorAsString = "#F3F4F7";
	
	/**
	 * Applies spSize with the dip unit, so the text does not follow the system font scale.
	 */
	public static void setTextSizeToView(View v, float spSize) {
		if(v == null)
			return;
		
		if(v instanceof TextView) {
			((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, spSize);
		}		
		else if(v instanceof EditText) {
			((EditText) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, spSize);
		}
		else if(v instanceof Button) {
			((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, spSize);
		}
		else if(v instanceof RadioButton) {
			((RadioButton) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, spSize);
		}
		else if(v instanceof CheckBox) {
			((CheckBox) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, spSize);
		}
		
	}
	
	
	/**
	 * If the theme lookup fails, the size passed on is 0.
	 */
	public static void setTextSizeToViewSmall(View v) {
		setTextSizeToView(v, getDefTextSizeInSPSmall());
	}
	
	
	public static void setTextSizeToViewMedium(View v) {
		setTextSizeToView(v, getDefTextSizeInSPMedium());
	}
	
	
	public static void setTextSizeToViewLarge(View v) {
		setTextSizeToView(v, getDefTextSizeInSPLarge());
	}
	

	/**
	 * A size of -1 selects defTextSizeInSp (18). The spacing in pixels is derived from
	 * defLineSpacingInSp (-6) and is recomputed on each recursive call. Buttons get only the
	 * typeface.
	 */
	public static void setFontToChild(View v, Context context, float textSizeSp) {
		if(textSizeSp == -1)
			textSizeSp = defTextSizeInSp;

		if(v == null)
			return;

		float lineSpacingPixels = getPixelsFromSP(defLineSpacingInSp, context);

		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				setFontToChild(vg.getChildAt(i), context, textSizeSp);
			}
		}		
		else if(v instanceof TextView) {
			((TextView) v).setTypeface(getDefFont(context));
			setTextSizeToView(v, textSizeSp); 
			setLineSpacingToView(v, lineSpacingPixels);
		}		
		else if(v instanceof EditText) {
			((TextView) v).setTypeface(getDefFont(context));
			setTextSizeToView(v, textSizeSp);
			setLineSpacingToView(v, lineSpacingPixels);
		}
		
		else if(v instanceof Button) {
			((TextView) v).setTypeface(getDefFont(context));
		}
	}

	/**
	 * A null context is replaced by the application context.
	 */
	public static Context getContext(Context context) {
		if(context == null)
			context = ApplicationCustom.getAppContext();
		return context;
	}

	public static void setFontToChild(View v, Context context) {
		setFontToChild(v, context, -1);
	}
		
	
	public static Typeface defFont = null; 
	
	
	/**
	 * Loads the asset font on the first call; later calls return the cached Typeface and ignore
	 * the context.
	 */
	public static Typeface getDefFont(Context context) {
		if(defFont == null) {
			context = getContext(context);
			defFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		}	
		return defFont;
	}
	
	
	/**
	 * The padding is 3/34 of the text size in pixels: 34 px text gives 3 px.
	 */
	public static int getPaddingForRoundBgFromTextSpSize(float spSize, Context context) {
		return (int)(getPixelsFromSP(spSize, context) * 3f / 34f); 
	}
	
	
	public static void invalidateCenterTextInView(TextView v, Context context) {
		invalidateCenterTextInView(v, context, false);
	}

	
	/**
	 * Sets bottom padding to 1.5 dp rounded; at density 2, 3*2/2 + 0.5 = 3.5 truncates to 3. With
	 * useBottom, the existing bottom padding is added to this instead of being replaced.
	 */
	public static void invalidateCenterTextInView(TextView v, Context context, boolean useBottom) {
		if(v == null) 
			return;

		float scale = ResImages.getDisplayDensity(); 
		int pixels = (int) (3 * scale / 2 + 0.5f);

		if(useBottom)
			pixels += v.getPaddingBottom();

		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), pixels);
	}
	
	
	public static void allowSelectingAndCopyingTextView(TextView tv) {
		
	}
	
	
	/**
	 * Lays the text out at the given width with spacing multiplier 1, extra 0 and font padding
	 * included; null or empty text gives 0 without any layout.
	 */
	public static int getLinesCountForPaintedText(CharSequence source, TextPaint textPaint, int textWidth) {
		int result = 0;

		if(source != null && source.length() > 0) {			
			result = new StaticLayout(source, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true).getLineCount();
		}

		return result;
	}
	
	
	/**
	 * lineCount is how many lines fit, linesHeight is the bottom of the last fitting line in
	 * pixels, and totalLinesHeightIsMore is true when later lines were cut off.
	 */
	public static class LineCountForPaintedTextResult {
		public int lineCount = 0;
		public int linesHeight = 0;
		public boolean totalLinesHeightIsMore = false;
	}
	
	
	public static LineCountForPaintedTextResult getLinesCountForPaintedTextForMaxHeight(CharSequence source,
																						TextPaint textPaint, int textWidth, int maxHeight) {
		LineCountForPaintedTextResult result = new LineCountForPaintedTextResult();
		
		if(maxHeight <= 0)
			return result;

		if(source != null && source.length() > 0) {			
			StaticLayout staticLayout = new StaticLayout(source, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
			int linesCount = staticLayout.getLineCount();			
			int lineY = staticLayout.getLineBottom(0);
			if(linesCount == 1) {
				result.lineCount = 1;
				result.linesHeight = staticLayout.getLineBottom(0);
				result.totalLinesHeightIsMore = false;
				return result;
			}
			int minK = 1;
			// Loop starts at the second line, so the first line is always counted. On overflow
			// at line i the count reported is i, for lines 0..i-1, and the height is the bottom
			// of line i-1.
			for(int i = minK; i < linesCount; i++) {
				int nextLineY = staticLayout.getLineBottom(i);
				if(nextLineY > maxHeight) {
					result.lineCount = i;
					result.linesHeight = lineY;
					result.totalLinesHeightIsMore = true;
					return result;
				}	
				lineY = nextLineY;
			}
			result.lineCount = linesCount;
			result.linesHeight = lineY;
			result.totalLinesHeightIsMore = false;
		}	

		return result;
	}

	
	/**
	 * Uses the same 1.5 times date size as the send button margin; an exception is logged and 0 is
	 * returned.
	 */
	public static int getPermissibleOffsetForListViews(Context context) {
		try {
			float msgDateSP = FontAdjustmentRepresentationController.getMessagesDateSPSize();			
			float pixels = FontController.getPixelsFromSP(msgDateSP * 1.5f, context);
			return (int)pixels;
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
		}
		
		return 0;
	}
	
	
	/**
	 * Sets square bounds from the origin and returns the same drawable for chaining; null passes
	 * through.
	 */
	public static Drawable invalidateReadStatusImgSize(Drawable d, int size) {
		if(d != null)
			d.setBounds(0, 0, size, size);
		
		return d;
	}
	
	
	/**
	 * Resizes only when the view already has layout params.
	 */
	public static void setNewSizeToImageView(ImageView iv, int width, int height) {
		if(iv != null) {
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			if(lp != null) {
				lp.height = height;
				lp.width = width;
				iv.setLayoutParams(lp);
			}
		}
	}
	

	/**
	 * Resolves the theme attribute to a style, reads its android:textSize in pixels, converts that
	 * to sp with scaled density and rounds; 27 px at scaled density 1.5 gives 18. Any exception
	 * returns _defValue.
	 */
	public static int getDefTextSizeInSP(int attrId, int _defValue) {
		try {
			TypedValue value = new TypedValue();
			
			Context context = ApplicationCustom.getAppContext();
			Resources r = context.getResources();										
			
			if(context != null && r != null) {
				Resources.Theme theme = context.getTheme();
				theme.resolveAttribute(attrId, value, true);
				int[] attribute = new int[] { (android.R.attr.textSize) };
				TypedArray array = context.obtainStyledAttributes(value.data, attribute);			
				try {
					// When the style has no textSize, the -1 default is converted as well; at
					// scaled density 1.5 that gives Math.round(-0.67) = -1, not _defValue.
					int sizeInPx = array.getDimensionPixelSize ( 0, -1 ); 						
					float sizeInDp = FontController.getSPFromPixels(sizeInPx, context);
					
					return Math.round(sizeInDp);
				}  					
				finally	{
					array.recycle();
				}
			}
		} catch (Exception e) {
		}
		
		return _defValue;
	}
	
	
	/**
	 * Returns 0 when the lookup fails; the Medium and Large variants below behave the same way.
	 */
	public static int getDefTextSizeInSPSmall() {
		return getDefTextSizeInSP(android.R.attr.textAppearanceSmall, 0);  
	}
	
	
	public static int getDefTextSizeInSPSmall(int _defValue) {
		return getDefTextSizeInSP(android.R.attr.textAppearanceSmall, _defValue);  
	}
	
	
	public static int getDefTextSizeInSPMedium() {
		return getDefTextSizeInSP(android.R.attr.textAppearanceMedium, 0);  
	}
	
	
	public static int getDefTextSizeInSPMedium(int _defValue) {
		return getDefTextSizeInSP(android.R.attr.textAppearanceMedium, _defValue);  
	}
	
	
	public static int getDefTextSizeInSPLarge() {
		return getDefTextSizeInSP(android.R.attr.textAppearanceLarge, 0);  
	}
	
	
	public static int getDefTextSizeInSPLarge(int _defValue) {
		return getDefTextSizeInSP(android.R.attr.textAppearanceLarge, _defValue);  
	}
	
	
	/**
	 * Gives each title an absolute pixel size taken from the theme's medium appearance and
	 * converted with the dip unit. Replacing the title with a spanned copy lets this size override
	 * the menu's own styling. A null or empty menu is skipped.
	 */
	public static void setTextSizeToMenuItems(Menu menu, Context context) {
		if(menu == null || menu.size() == 0)
			return;
		
		int textSize = (int)getPixelsFromSP(getDefTextSizeInSPMedium(), context);  
		for(int i = 0; i < menu.size(); i++) {
		    MenuItem menuItem = menu.getItem(i);
		    String menuTitle = menu.getItem(i).getTitle().toString();
		    SpannableString newTitle = new SpannableString(menuTitle);

		    int strLen = newTitle.length();
		    newTitle.setSpan(new AbsoluteSizeSpan(textSize), 0, strLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		    menuItem.setTitle(newTitle);
		}
	}
	
}
