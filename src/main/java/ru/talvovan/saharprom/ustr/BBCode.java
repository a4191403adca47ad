/*
 * Converts between BBCode-style markup and Android styled text, and answers style questions about
 * an editor selection. BBCodeToSpannable removes recognised tags into spanStyleRec records
 * positioned in the tag-free text, pairs each opener with its closer through
 * getCloseSpanIndexForSpan, and attaches the Own* span subclasses. Images are built last, because
 * their layout depends on the image count and on whether text surrounds them. BBCodeFromSpannable
 * goes the other way, turning those spans back into tags sorted by position, and the fragment
 * helpers split a range to tell whether a style, colour or size is uniform over it. The static URL
 * helpers rewrite size markers inside image URLs, and the public entry points call getInstance
 * first so the theme-based font metrics are loaded before any size is converted.
 */
package ru.talvovan.saharprom.ustr;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.CustomAlignedImageSpan;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SearchHighlightSpan;

public class BBCode {
	/**
	 * Created lazily by getInstance; its only role is to run initTextMetrics once, which fills the
	 * static font fields below.
	 */
	private static BBCode instance = null;

	/**
	 * Tag size that maps to the theme default: [size=10] renders at DefaultFontSizeAsPixels.
	 */
	private static final int DEFAULT_DELPHI_FONT_SIZE = 10;
	/**
	 * Start values that initTextMetrics replaces on the first getInstance. The conversions use
	 * both values: the dp value sets the rounding steps and the px/dp ratio sets the scale.
	 */
	private static int DEFAULT_FontSize = 20; //в DIP
	private static int DefaultFontSizeAsPixels = 40; // размер DEFAULT_FontSize в пикселях

	/**
	 * Kind codes stored in spanStyleRec.spanKind and passed as type to the editor helpers. Closing
	 * [size], [url] and [img] records reuse ABSSIZE, URL and IMG whatever their opener was, and
	 * getCloseSpanIndexForSpan relies on that.
	 */
	public static final int BBCODE_FONT_STYLE_B = 0; // (bold)
	public static final int BBCODE_FONT_STYLE_I = 1; // (italics)
	public static final int BBCODE_FONT_STYLE_U = 2; // (underline)
	public static final int BBCODE_FONT_STYLE_S = 3;// (strikeout)
	public static final int BBCODE_FONT_COLOR = 4; // (color)
	public static final int BBCODE_FONT_BGCOLOR = 5; // (background)
	public static final int BBCODE_FONT_ABSSIZE = 6; // (absolute size)
	public static final int BBCODE_FONT_RELSIZE = 7; // (relative size, in percents)
	public static final int BBCODE_FONT_SIZE = 8; // (font size)
	public static final int BBCODE_URL = 9; // (url)
	public static final int BBCODE_URL_WITHOUT_VALUE = 10; // (url без значения, "[url]...[/url]", когда просто ссылка напрямую)
	public static final int BBCODE_IMG = 11; // (img, [img src=...])
	public static final int BBCODE_IMG_WITHOUT_VALUE = 12; //(img без значения, когда просто ссылка напрямую - изображение)
	public static final int BBCODE_CODE = 13; //([code])
	public static final int BBCODE_ATTACHMENTS = 14; //([attachments])
	public static final int BBCODE_ATTACHMENT = 15; //([attachment])

	private BBCode()
	{
	}

	// реализация синглтона
	public static BBCode getInstance() {
		// The first call builds the object and runs init. Later calls return it without reading
		// the metrics again.
		if (instance == null) {
			instance = new BBCode();
			instance.init();
		}

		return instance;
	}

	/**
	 * Returns the start of the last occurrence of txtForSearch, which is lower-cased here, in
	 * urlStrLowerCase, which the caller must already have lower-cased. It returns -1 when either
	 * string is null or empty, or when nothing matches. For "a_x3_b_x3_c.jpg" and "_X3_" the
	 * matches are at 1 and 6, so 6 is returned.
	 */
	public static int getLastPosOfXSize(String urlStrLowerCase, String txtForSearch) {
		if (urlStrLowerCase != null && urlStrLowerCase.length() != 0 && txtForSearch != null && txtForSearch.length() != 0) {
			String txtLowerCase = txtForSearch.toLowerCase();
			int lastPos1 = -1;
			int nextPos1 = urlStrLowerCase.indexOf(txtLowerCase);
			while (nextPos1 >= 0) {
				lastPos1 = nextPos1;
				// Restarting one past the previous hit also finds overlapping matches.
				nextPos1 = urlStrLowerCase.indexOf(txtLowerCase, nextPos1 + 1);
			}
			return lastPos1;
		}
		return -1;
	}

	/**
	 * Rewrites an image URL's size suffix to the low variant. The last _x3_ marker is used,
	 * preferred even when an _x2_ comes later, otherwise the last _x2_; the marker and everything
	 * up to the next dot are replaced by an upper-case marker plus "low". For "pic_x3_high.jpg"
	 * the marker is at 3 and the dot at 11, giving "pic_X3_low.jpg". URLs with only _x1_, with no
	 * marker, with no dot after the marker, or that throw while being rewritten come back
	 * unchanged.
	 */
	public static String getImgUrlForMiniature(String urlStr)
	{
		try {
			if (urlStr == null || urlStr.length() == 0)
				return urlStr;
			String urlStrLowerCase = urlStr.toLowerCase();
			boolean lookedX3 = false;
			boolean lookedX2 = false;
			int underLinePos = -1;
			underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x3_");
			lookedX3 = (underLinePos >= 0);
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x2_");
				lookedX2 = (underLinePos >= 0);
			}
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x1_");
			}

			if (underLinePos < 0)
				return urlStr;

			int pos1 = urlStr.indexOf(".", underLinePos);

			if (pos1 < 0) //расширение не нашли, то ничего не делаем
				return urlStr;

			// An _x1_ URL gets this far only so the dot check can run; it still leaves here
			// unchanged.
			if (!lookedX3 && !lookedX2)/////// ничего не делаем
				return urlStr;

			return String.format("%s%s%s%s", urlStr.substring(0, underLinePos), (lookedX3 ? "_X3_" : "_X2_"), "low", urlStr.substring(pos1));
		} catch (Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("BBCODE", "miniatureImgUrl err url=\"" + urlStr + "\"");
		}
		return urlStr;
	}

	/**
	 * Uses the same marker search as getImgUrlForMiniature. The suffix becomes "low" when
	 * GraphicUtils.getScreenSizeMode() is 0 or less and "medium" otherwise, so "pic_x2_high.png"
	 * on a mode 1 screen gives "pic_X2_medium.png".
	 */
	public static String getPreviewImgUrlForScreenSize(String urlStr)
	{
		try {
			if (urlStr == null || urlStr.length() == 0)
				return urlStr;
			String urlStrLowerCase = urlStr.toLowerCase();
			boolean lookedX3 = false;
			boolean lookedX2 = false;
			int underLinePos = -1;
			underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x3_");

			lookedX3 = (underLinePos >= 0);
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x2_");
				lookedX2 = (underLinePos >= 0);
			}
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x1_");
			}

			if (underLinePos < 0)
				return urlStr;

			int pos1 = urlStr.indexOf(".", underLinePos);

			if (pos1 < 0) //расширение не нашли, то ничего не делаем
				return urlStr;

			if (!lookedX3 && !lookedX2)/////// ничего не делаем
				return urlStr;

			int screenSizeMode = GraphicUtils.getScreenSizeMode();
			return String.format("%s%s%s%s", urlStr.substring(0, underLinePos), (lookedX3 ? "_X3_" : "_X2_"), (screenSizeMode <= 0 ? "low" : "medium"), urlStr.substring(pos1));
		} catch (Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("BBCODE", "previewImgUrl err url=\"" + urlStr + "\"");
		}
		return urlStr;
	}

	/**
	 * On screens with size mode 1 or more, an _x3_ URL gets "high" and an _x2_ URL gets "medium";
	 * on smaller modes both get "medium". URLs without a usable marker or dot are returned as
	 * given.
	 */
	public static String getImgUrlForScreenSize(String urlStr)
	{
		try {
			if (urlStr == null || urlStr.length() == 0)
				return urlStr;
			String urlStrLowerCase = urlStr.toLowerCase();
			boolean lookedX3 = false;
			boolean lookedX2 = false;
			int underLinePos = -1;
			underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x3_");

			lookedX3 = (underLinePos >= 0);
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x2_");
				lookedX2 = (underLinePos >= 0);
			}
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x1_");
			}

			if (underLinePos < 0)
				return urlStr;

			int pos1 = urlStr.indexOf(".", underLinePos);

			if (pos1 < 0) //расширение не нашли, то так и возвращаем
				return urlStr;

			if (!lookedX3 && !lookedX2)/////// ничего не делаем
				return urlStr;

			int screenSizeMode = GraphicUtils.getScreenSizeMode();
			if (screenSizeMode >= 1)
			{
				String sizeMode = "";
				if (lookedX3)
				{
					sizeMode = "high";
					return urlStr.substring(0, underLinePos) + "_X3_" + sizeMode + urlStr.substring(pos1);
				} else
				{
					sizeMode = "medium";
					return urlStr.substring(0, underLinePos) + "_X2_" + sizeMode + urlStr.substring(pos1);
				}
			}
			return String.format("%s%s%s%s", urlStr.substring(0, underLinePos), (lookedX3 ? "_X3_" : "_X2_"), "medium", urlStr.substring(pos1));
		} catch (Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("BBCODE", "previewImgUrl err url=\"" + urlStr + "\"");
		}
		return urlStr;
	}

	/**
	 * Picks the largest variant the marker allows, whatever the screen: _X3_ gives "high" and _X2_
	 * gives "medium", so "a_x2_low.jpg" becomes "a_X2_medium.jpg".
	 */
	public static String getMaxAvailableImgUrl(String urlStr)
	{
		try {
			if (urlStr == null || urlStr.length() == 0)
				return urlStr;
			String urlStrLowerCase = urlStr.toLowerCase();
			int underLinePos = -1;
			boolean lookedX3 = false;
			boolean lookedX2 = false;
			underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x3_");

			lookedX3 = (underLinePos >= 0);
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x2_");
				lookedX2 = (underLinePos >= 0);
			}
			if (underLinePos < 0) {
				underLinePos = getLastPosOfXSize(urlStrLowerCase, "_x1_");
			}

			if (underLinePos < 0)
				return urlStr;
			int pos1 = urlStr.indexOf(".", underLinePos);

			if (pos1 < 0) //расширение не нашли, то так и возвращаем
				return urlStr;

			if (!lookedX3 && !lookedX2)/////// ничего не делаем
				return urlStr;

			String sizeMode = "";
			if (lookedX3)
			{
				sizeMode = "high";
				return urlStr.substring(0, underLinePos) + "_X3_" + sizeMode + urlStr.substring(pos1);
			} else
			{
				sizeMode = "medium";
				return urlStr.substring(0, underLinePos) + "_X2_" + sizeMode + urlStr.substring(pos1);
			}
		} catch (Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("BBCODE", "previewImgUrl err url=\"" + urlStr + "\"");
		}
		return urlStr;
	}

	/**
	 * Preview edge lengths in dp. IMAGE_PREVIEW_LOW_DP_SIZE is the fitting box
	 * getImgSpanFromString uses for matching URLs when no target size is given.
	 */
	public static final int IMAGE_PREVIEW_LOW_DP_SIZE = 140;
	public static final int IMAGE_PREVIEW_MEDIUM_DP_SIZE = 800;
	public static final int IMAGE_PREVIEW_HIGH_DP_SIZE = 1600;
	/**
	 * Unlike the other rewriters, this one looks only for the upper-case _X3_ marker, matching
	 * case-sensitively, and leaves _X2_ URLs alone. The last _X3_ and the text up to the following
	 * dot become _X3_high when the screen size mode is above 0, and _X3_medium otherwise.
	 */
	public static String getOutgoingImgUrlForScreenSize(String urlStr)
	{///для исходящих запросов использовать эту функцию
		try {
			if (urlStr == null || urlStr.length() == 0)
				return urlStr;
			int underLinePos = -1;
			underLinePos = urlStr.indexOf("_X3_");
			// When the first search failed, underLinePos is -1, so this search starts at 0, also
			// fails, and the loop is skipped.
			int nextUnderLinePos = urlStr.indexOf("_X3_", underLinePos + 1 );
			while( nextUnderLinePos >= 0 )
			{
				underLinePos = nextUnderLinePos;
				nextUnderLinePos = urlStr.indexOf("_X3_", underLinePos + 1 );
			}

			if (underLinePos < 0)
				return urlStr;
			int pos1 = urlStr.indexOf(".", underLinePos);

			if (pos1 < 0) //расширение не нашли, то так и возвращаем
				return urlStr;

			int screenSizeMode = GraphicUtils.getScreenSizeMode();
			String sizeMode = "";
			if (screenSizeMode > 0)
			{
				sizeMode = "high";
			} else
			{
				sizeMode = "medium";
			}
			return urlStr.substring(0, underLinePos) + "_X3_" + sizeMode + urlStr.substring(pos1);
		} catch (Exception e)
		{
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("BBCODE", "outgoingImgUrl err url=\"" + urlStr + "\"");
		}
		return urlStr;
	}
	/**
	 * Takes the text size of the theme's textAppearanceLarge style and rounds it to whole dp for
	 * DEFAULT_FontSize. It then converts that dp value back to pixels for DefaultFontSizeAsPixels,
	 * so the pair reflects the rounding. applyDimension multiplies dp by the display density, so
	 * 21 dp at density 1.5 gives 31.5, which is truncated to 31 px.
	 */
	private void initTextMetrics() {
		//считать DEFAULT_FontSize, DEFAULT_FontSizeAsPixels
		TypedValue typedValue = new TypedValue();

		Context context = ApplicationCustom.getAppContext();

		Resources res = context.getResources();

		if (context == null || res == null)
			return;

			// First, get theme-dependent specific size in pixels.
			context.getTheme().resolveAttribute(android.R.attr.textAppearanceLarge, typedValue, true);

			int attr[] = { android.R.attr.textSize };
			// The resolved attribute points at a style resource, and obtainStyledAttributes reads
			// that style's textSize. The finally block recycles the TypedArray even if reading
			// throws.
			TypedArray array = context.obtainStyledAttributes(typedValue.data, attr);
			try {
				// Finally, get theme-independent DIP value.
				int specificSizeInPx = array.getDimensionPixelSize(0, -1);

				DEFAULT_FontSize = Math.round(FontController.getDPFromPixels(specificSizeInPx, context));
				//Определяем число пикселей, которые соответствует размеру шрифта DEFAULT_FontSize в DIP
				DefaultFontSizeAsPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FontSize, res.getDisplayMetrics()));

			} finally {
				array.recycle();
			}
	}

	public void init()
	{
		initTextMetrics();
	}

	/**
	 * Walks the text from each '[' to the next ']' and swaps known tag bodies for HTML through
	 * bodyBBCodeToHTML; text between tags is copied unchanged. An unknown tag is copied back with
	 * its brackets, and a '[' with no later ']' makes the rest of the text the tag body. For
	 * "a[b]c[/b][x]" the result is "a<b>c</b>[x]". source must not be null.
	 */
	public static String BBCodeToHtml(final String source) {
		getInstance();

		int len = source.length();
		int pos = 0;

		StringBuilder htmlBuf = new StringBuilder();

		while (pos < len) {
			int pos2 = source.indexOf('[', pos);
			if (pos2 < 0) {
				htmlBuf.append(source.substring(pos));
				break;
			} else if (pos2 > pos)
				htmlBuf.append(source.substring(pos, pos2));

			pos = pos2 + 1;

			int pos3 = source.indexOf(']', pos);
			if (pos3 < 0)
				pos3 = source.length();

			String bodyStr = source.substring(pos, pos3);
			String htmlPart = bodyBBCodeToHTML(bodyStr);
			if (htmlPart == null) {
				// если не нашли открывающий BB-тэг, то не меняем подстроку
				htmlBuf.append(source.substring(pos2, Math.min(source.length(), pos3 + 1)));
			} else
				htmlBuf.append(htmlPart);

			pos = pos3 + 1;
		}

		String htmlResult = htmlBuf.toString();
		// Line ends are converted after the tag pass, so newlines inside copied unknown tags or
		// tag values become <br /> too.
		htmlResult = htmlResult.replaceAll("(\r\n|\n)", "<br />");

		return htmlResult;
	}

	/**
	 * Scales a tag size so that DEFAULT_DELPHI_FONT_SIZE maps to the theme default. It first
	 * converts to whole dp (DEFAULT_FontSize * size / 10, rounded), then to pixels using the px/dp
	 * ratio found by initTextMetrics. With the start values of 20 dp and 40 px, size 12 gives 24
	 * dp and then 48 px.
	 */
	public static int delphiFontSizeToPixels(int delphiFontSize) {
		getInstance();
		float koef2 = (float) Math.round(((float) DEFAULT_FontSize * (float) delphiFontSize / (float) DEFAULT_DELPHI_FONT_SIZE));
		int  result = Math.round(koef2 * (float) DefaultFontSizeAsPixels / (float) DEFAULT_FontSize);
		return result;
	}

	/**
	 * Inverse of delphiFontSizeToPixels, with the same two roundings. With 20 dp and 40 px, 48 px
	 * gives 24 dp and then 12. In-between sizes snap: 50 px gives 25 dp, and round(12.5) gives 13.
	 */
	public static int delphiFontSizeFromPixels(int pixelFontSize) {
		getInstance();
		float koef2 = (float) Math.round(((float) DEFAULT_FontSize * (float) pixelFontSize / (float) DefaultFontSizeAsPixels));
		int  result = Math.round(koef2 * (float) DEFAULT_DELPHI_FONT_SIZE / (float) DEFAULT_FontSize);
		return result;
	}

	/**
	 * Maps a tag body, the text between the brackets, to an HTML fragment by exact, case-sensitive
	 * comparison; size= and color= values are pasted into a font tag unchanged. Known [bgcolor]
	 * tags map to an empty string, so BBCodeToHtml drops them rather than copying them back. null
	 * means the body is empty or unknown.
	 */
	public static String bodyBBCodeToHTML(String bodyStr) {
		getInstance();
		if (bodyStr.length() == 0)
			return null;

		if (bodyStr.equals("b"))
			return "<b>";
		else if (bodyStr.equals("/b"))
			return "</b>";
		else
			if (bodyStr.equals("u"))
				return "<u>";
			else
				if (bodyStr.equals("/u"))
					return "</u>";
				else
					if (bodyStr.equals("i"))
						return "<i>";
					else
						if (bodyStr.equals("/i"))
							return "</i>";
						else
							if (bodyStr.equals("s"))
				return "<s>";
			else
				if (bodyStr.equals("/s"))
					return "</s>";
				else
					if (bodyStr.startsWith("size="))
						return "<font size=\"" + bodyStr.substring("size=".length()) + "\">";
					else
						if (bodyStr.equals("/size"))
							return "</font>";
						else
							if (bodyStr.startsWith("color="))
								return "<font color='" + bodyStr.substring("color=".length()) + "'>";
							else
								if (bodyStr.equals("/color"))
									return "</font>";
								else
									if (bodyStr.startsWith("bgcolor="))
					return "";
				else
					if (bodyStr.equals("/bgcolor"))
						return "";
					else
					{
						return null; // такой тэг нам не известен
					}
	}

	/**
	 * Parses one tag body into a spanStyleRec at pos, the tag's offset in the tag-free text. An
	 * opener and its closer share a kind, except that closers of [size], [url] and [img] are
	 * stored as ABSSIZE, URL and IMG. Returns null for empty or unknown bodies, which the caller
	 * keeps as literal text.
	 */
	public static spanStyleRec bodyBBCodeToSpanStyle(String bodyStr, int pos) {
		getInstance();
		if (bodyStr.length() == 0)
			return null;

		if (bodyStr.equals("b"))
			return new spanStyleRec(pos, false, BBCODE_FONT_STYLE_B, "b");
		else if (bodyStr.equals("/b"))
			return new spanStyleRec(pos, true, BBCODE_FONT_STYLE_B, "b");
		else
			if (bodyStr.equals("u"))
				return new spanStyleRec(pos, false, BBCODE_FONT_STYLE_U, "u");
			else
				if (bodyStr.equals("/u"))
					return new spanStyleRec(pos, true, BBCODE_FONT_STYLE_U, "u");
				else
					if (bodyStr.equals("i"))
						return new spanStyleRec(pos, false, BBCODE_FONT_STYLE_I, "i");
					else
						if (bodyStr.equals("/i"))
							return new spanStyleRec(pos, true, BBCODE_FONT_STYLE_I, "i");
						else
							if (bodyStr.equals("s"))
				return new spanStyleRec(pos, false, BBCODE_FONT_STYLE_S, "s");
			else
				if (bodyStr.equals("/s"))
					return new spanStyleRec(pos, true, BBCODE_FONT_STYLE_S, "s");
				else
					if (bodyStr.startsWith("size="))
					{
						// [size=150%] becomes RELSIZE with "150", and [size=12px] or [size=12]
						// becomes ABSSIZE with "12". Every '%' or "px" is removed before trimming.
						String size = bodyStr.substring("size=".length());
						int span_kind = BBCODE_FONT_ABSSIZE;
						if (size.endsWith("%")) {
							span_kind = BBCODE_FONT_RELSIZE;
							size = size.replaceAll("%", "");
						} else
						{
							size = size.replaceAll("px", "");
						}
						return new spanStyleRec(pos, false, span_kind, size.trim());
					}
					else
						if (bodyStr.equals("/size"))
							return new spanStyleRec(pos, true, BBCODE_FONT_ABSSIZE, "/size");
						else
							if (bodyStr.startsWith("color="))
								return new spanStyleRec(pos, false, BBCODE_FONT_COLOR, bodyStr.substring("color=".length()));
							else
								if (bodyStr.equals("/color"))
									return new spanStyleRec(pos, true, BBCODE_FONT_COLOR, "/color");
								else
									if (bodyStr.startsWith("bgcolor="))
					return new spanStyleRec(pos, false, BBCODE_FONT_BGCOLOR, bodyStr.substring("bgcolor=".length()));
				else
					if (bodyStr.equals("/bgcolor"))
						return new spanStyleRec(pos, true, BBCODE_FONT_BGCOLOR, "/bgcolor");
					else
						if (bodyStr.startsWith("url"))
						{
							// A bare [url] takes its link from the enclosed text, and [url=x]
							// carries x. Other bodies that start with url, such as urlx, return
							// null and stay as literal text.
							int spanKind = -1;
							String value = null;
							if (bodyStr.equals("url"))
							{
								spanKind = BBCODE_URL_WITHOUT_VALUE;
								value = "";
							} else
						{
							String urlString = "url=";
							if (bodyStr.startsWith(urlString)) {
								spanKind = BBCODE_URL;
								value = bodyStr.substring(urlString.length());
							}
						}
						if (spanKind < 0 || value == null)
						{
							return null;
						} else
						{
							return new spanStyleRec(pos, false, spanKind, value);
						}
					} else if (bodyStr.startsWith("img"))
					{
						int spanKind = -1;
						String value = null;
						// A bare [img] takes its source from the enclosed text. Otherwise src=
						// must appear somewhere in the body, and everything after it, minus a
						// leading "?res:" and every double quote, becomes the value, so [img w=5
						// src="a.png"] yields a.png. A body without src= counts as unknown.
						if (bodyStr.equals("img"))
						{
							spanKind = BBCODE_IMG_WITHOUT_VALUE;
							value = "";
						} else
						{
							String imgString = "img";
							if (bodyStr.startsWith(imgString))
							{
								//// далее начинаются значения
								int posX = bodyStr.indexOf("src=");
								if (posX >= 0)
								{
									String bodyStrNext = bodyStr.substring(posX + "src=".length());
									String valStr = "?res:";
									bodyStrNext = (bodyStrNext.startsWith(valStr) ? bodyStrNext.substring(valStr.length()) : bodyStrNext);
									bodyStrNext = bodyStrNext.replace("\"", "");
									spanKind = BBCODE_IMG;
									value = bodyStrNext;
								}
							}
						}
						if (spanKind < 0 || value == null)
						{
							return null;
						} else
						{
							return new spanStyleRec(pos, false, spanKind, value);
						}
					} else if (bodyStr.startsWith("/img"))
					{
						return new spanStyleRec(pos, true, BBCODE_IMG, "/img");
					} else
						if (bodyStr.equals("/url"))
							return new spanStyleRec(pos, true, BBCODE_URL, "/url");
						else if (bodyStr.startsWith("code"))
							return new spanStyleRec(pos, false, BBCODE_CODE, "");
						else if (bodyStr.startsWith("/code"))
							return new spanStyleRec(pos, true, BBCODE_CODE, "");
						else if (bodyStr.equals("attachments"))
							return new spanStyleRec(pos, false, BBCODE_ATTACHMENTS, "");
						else if (bodyStr.equals("/attachments"))
							return new spanStyleRec(pos, true, BBCODE_ATTACHMENTS, "");
						else if (bodyStr.equals("attachment"))
							return new spanStyleRec(pos, false, BBCODE_ATTACHMENT, "");
						else if (bodyStr.equals("/attachment"))
							return new spanStyleRec(pos, true, BBCODE_ATTACHMENT, "");
						else
						{
							return null; // такой тэг нам не известен
						}
	}

	/**
	 * Finds the index of the closer that matches the opener at spanStyleIndex by counting nesting.
	 * Each later opener of a compatible kind raises openedNum. Each compatible closer either
	 * matches, when closedNum equals openedNum, or is counted in closedNum. For [b]x[b]y[/b]z[/b]
	 * the records are open, open, close, close: the nested opener sets openedNum to 1, the first
	 * closer raises closedNum to 1, and the closer at index 3 matches. Returns -1 for closers, bad
	 * indexes or no match.
	 */
	private static int getCloseSpanIndexForSpan(int spanStyleIndex, List<spanStyleRec> spans) {
		if (spans == null || spans.size() <= 0 || spanStyleIndex < 0 || spanStyleIndex >= spans.size())
			return -1;

		spanStyleRec item = spans.get(spanStyleIndex);
		// если мы сами закрывающий тэг, то сразу выходим и сообщаем, что не нашли закрывающего тэга.
		if (item.closeTag) {
			return -1;
		}

		int closedNum = 0;
		int openedNum = 0;

		for (int j = spanStyleIndex + 1; j < spans.size(); j++) {
			spanStyleRec item2 = spans.get(j);
			boolean okNext = false;
			boolean okPrev = false;

			// Closers of size, url and img tags carry the ABSSIZE, URL and IMG kinds, so openers
			// of the related kinds are compared against those.
			if (item2.closeTag) {
				okNext = false;
				okPrev = false;
				// ищем закрывающий тэг для найденного открывающего
				if ((item.spanKind == BBCODE_FONT_ABSSIZE) || (item.spanKind == BBCODE_FONT_RELSIZE))
					okNext = (item2.spanKind == BBCODE_FONT_ABSSIZE);
				else if ((item.spanKind == BBCODE_URL) || (item.spanKind == BBCODE_URL_WITHOUT_VALUE))
					okNext = (item2.spanKind == BBCODE_URL);
				else if ((item.spanKind == BBCODE_IMG) || (item.spanKind == BBCODE_IMG_WITHOUT_VALUE))
					okNext = (item2.spanKind == BBCODE_IMG);
				else
					okNext = (item2.spanKind == item.spanKind);
			} else {
				// ищем вложенные тэги для определения, сколько повторений этого же тэга найдено (для правильного поиска закрывающего
				// тэга)
				okPrev = false;
				okNext = false;
				// Openers that count as nesting: both size kinds for a size opener, both url kinds
				// for a [url=] opener, and both img kinds for an [img src=] opener. A bare [url]
				// or [img] opener counts only its own kind.
				if ((item.spanKind == BBCODE_FONT_ABSSIZE) || (item.spanKind == BBCODE_FONT_RELSIZE))
					okPrev = (item2.spanKind == BBCODE_FONT_ABSSIZE) || (item2.spanKind == BBCODE_FONT_RELSIZE);
				else if (item.spanKind == BBCODE_URL)
					okPrev = (item2.spanKind == BBCODE_URL) || (item2.spanKind == BBCODE_URL_WITHOUT_VALUE);
				else if (item.spanKind == BBCODE_IMG)
					okPrev = (item2.spanKind == BBCODE_IMG) || (item2.spanKind == BBCODE_IMG_WITHOUT_VALUE);
				else
					okPrev = (item2.spanKind == item.spanKind);
			}

			if (okNext) {
				if (closedNum == openedNum) {
					// мы нашли подходящий закрывающий тэг item2
					return j;
				} else
					closedNum++;
			}

			if (okPrev)
				openedNum++;
		}

		return -1;
	}

	/**
	 * Parses with Color.parseColor, which accepts forms such as #RRGGBB and #AARRGGBB. A null or
	 * unparsable value yields opaque black.
	 */
	public static int getColorFromSpanValue(String value) {
		getInstance();
		int color = Color.parseColor("#000000");
		if (value != null) {
			try {
				color = Color.parseColor(value);
			} catch (Exception ex) {
			}
		}

		return color;
	}

	/**
	 * Strips one leading and one trailing quote, each either ' or ", then trims, so "'abc '"
	 * becomes "abc". A null or empty value returns null, while a value made only of quotes gives a
	 * span with an empty URL.
	 */
	public static OwnURLSpan getURLSpanFromString(String value) {
		getInstance();
		if (value != null && value.length() > 0)
		{
			if (value.startsWith("\"") | value.startsWith("'")) {
				value = value.substring(1);
			}
			if (value.endsWith("\"") | value.endsWith("'")) {
				value = value.substring(0, value.length() - 1);
			}
			value = value.trim();
		} else
		{
			value = null;
		}
		if (value != null)
			return new OwnURLSpan(value);
		else
			return null;
	}

	/**
	 * Marker that separates the header of a data: source from its base64 payload.
	 */
	public static final String BASE64_PREFIX = "base64,";

	public static boolean isUrlTalvovanXResOrLocalBuf(final String bbUrl) {
		if (bbUrl == null || bbUrl.length() == 0)
			return false;
		if (bbUrl.startsWith("localbuf://"))
			return true;
		String urlLower = bbUrl.toLowerCase();
		if (!urlLower.contains("talvovan."))
			return false;
		return (urlLower.contains("_x3_") || urlLower.contains("_x2_") || urlLower.contains("_x1_"));
	}

	/**
	 * Renders the vmg_dots_bottom drawable into a square ARGB bitmap. The side is imageHeight, or
	 * the drawable's intrinsic width when imageHeight is 0 or less. Drawing uses a mutated copy
	 * from the constant state, so setting its bounds does not affect other users of that drawable.
	 */
	private static Bitmap getDefImageMorePictures(int imageHeight) {
		Drawable drawableOrigin = ResImages.getDrawable("@drawable;vmg_dots_bottom");
		int size = imageHeight > 0 ? imageHeight : drawableOrigin.getIntrinsicWidth();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = drawableOrigin.getConstantState().newDrawable().mutate();
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Recognises inline data sources. After all double quotes are removed, the text must start
	 * with data: and contain base64,; the quote-free string is returned, otherwise null.
	 */
	public static String getDataImgFromSrc(String src)
	{
		if (StringEx.isStringEmpty(src))
			return null;
		String base64Info = src.replace("\"", "");
		if (!base64Info.startsWith("data:"))
			return null;
		int posBase64Data = base64Info.indexOf(BBCode.BASE64_PREFIX);
		// data: occupies positions 0 to 4, so a real prefix is found at 5 or later, and this test
		// only rejects a missing prefix.
		if (posBase64Data <= 0)
			return null;
		return base64Info;
	}

	/**
	 * Decodes everything after the first base64, marker, first with Base64.DEFAULT and then with
	 * BitmapFactory. Invalid base64 throws and is logged; undecodable image bytes make
	 * BitmapFactory return null. Both cases return null.
	 */
	public static Bitmap getBitmapFromBase64Data(String srcWithBase64Data)
	{
		if (StringEx.isStringEmpty(srcWithBase64Data))
			return null;
		int posBase64Data = srcWithBase64Data.indexOf(BBCode.BASE64_PREFIX);
		if (posBase64Data < 0)
			return null;
		try {
			String base64Data = srcWithBase64Data.substring(posBase64Data + BBCode.BASE64_PREFIX.length());
			byte[] decodedData = Base64.decode(base64Data, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
			return bitmap;
		} catch (Exception e)
		{
			RVSLog.logError("BBCODE", "except getBitmapFromBase64Data data:" + srcWithBase64Data);
		}
		return null;
	}

	/**
	 * Added after an image URL, followed by an enclosing link's URL and ';', when an image sits
	 * under a link. getImgSpanFromString cuts the path at this marker before loading.
	 */
	public static final String UNDER_URL_PREFIX = "|under_url=";

	/**
	 * Builds the span for one image. Inline base64 data goes straight to an OwnImageSpan at
	 * natural size, or to a broken-image drawable if decoding fails. Otherwise value is cleaned
	 * into a path, and a miniature URL is chosen unless the full image is already downloaded. The
	 * bitmap is then laid out in one of three ways: fitted when it is the only image,
	 * height-scaled when a picture limit msgTotal is set, or centred with margins otherwise.
	 * Bitmaps that are not yet available show a loading drawable and are reported through
	 * downloadingImgPaths.
	 */
	private static Object getImgSpanFromString(String value, String imgData, HashSet<String> downloadingImgPaths, int imageWidth, int imageHeight, int msgNumber, int msgTotal, ArrayList<String> bimViewerLinks, String linkForViewerResult, boolean onlyOneImage, boolean noTextAround, int imgYOffsetForCentering, boolean cropNotFit, int imageMargins) {
		getInstance();
		if (imgData != null)
		{
			try {
				Bitmap bitmap = getBitmapFromBase64Data(imgData);
				Drawable drawable = null;
				if (bitmap == null)
				{
					drawable = ResImages.getDefBrokenImageDrawable(imgData, 24);
				} else
				{
					drawable = new BitmapDrawable(ResImages.getResources(), bitmap);
				}
				if (drawable != null)
				{
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				return new OwnImageSpan(drawable, 0);
			} catch (Exception ex) {
				RVSLog.logError("BBCODE", "except getImgSpanFromString data:" + imgData);
			}
			return null;
		}
		String imgPath = null;
		if (value != null && value.length() > 0) {
			imgPath = value;
			if (imgPath.startsWith("\"") | imgPath.startsWith("'"))
				imgPath = imgPath.substring(1);
			if (imgPath.endsWith("\"") | imgPath.endsWith("'"))
				imgPath = imgPath.substring(0, imgPath.length() - 1);
			String prefixUrl = "?res:";
			if (imgPath.startsWith(prefixUrl)) {
				imgPath = imgPath.substring(prefixUrl.length());
			}
			imgPath = imgPath.replace("\"", "");
			// Viewer info appended by BBCodeToSpannable and a link suffix after UNDER_URL_PREFIX
			// are cut off, so only the image path is loaded.
			int pos = imgPath.indexOf("||BimViewerInfo:");
			if (pos >= 0) {
				imgPath = imgPath.substring(0, pos);
			}
			pos = imgPath.indexOf(UNDER_URL_PREFIX);
			if (pos >= 0) {
				imgPath = imgPath.substring(0, pos);
			}
			imgPath = imgPath.trim();
		}
		String retrImgPath = imgPath;
		// When ImageLoader.bmpUrlDownloaded reports false for the full path, the URL from
		// getImgUrlForMiniature is used instead.
		if (!ImageLoader.bmpUrlDownloaded(null, retrImgPath)) {
			retrImgPath = getImgUrlForMiniature(retrImgPath);
		}

		if (retrImgPath != null) {
			RVS.logForDevelopment("IMGMINI", StringEx.strDef(retrImgPath, "(null)"));

			// при заданном общем числе картинок показываем первые msgTotal, на месте следующей - картинку '...'
			boolean showMorePictures = (msgTotal > 0);
			// With msgTotal 3, images 0 to 2 are shown, image 3 becomes the "..." picture, and
			// images 4 onward get a 1x1 empty drawable. With msgTotal 0 or -1, every image is
			// shown.
			boolean showImage;
			boolean showMoreMark;
			if (showMorePictures) {
				showImage = (msgNumber < msgTotal);
				showMoreMark = (msgNumber == msgTotal);
			} else {
				showMoreMark = false;
				showImage = true;
			}

			Bitmap bitmap;
			Drawable drawable = null;
			try {
				if (!showImage && !showMoreMark) {
					drawable = ResImages.getEmptyDrawableOfGivenSize(1, 1);
				} else {
					if (showMoreMark) {
						bitmap = getDefImageMorePictures(imageHeight);/// дефолтные "..."
					} else {
						if (bimViewerLinks != null && linkForViewerResult != null)
						{
							// Only shown images, not the "..." mark or hidden ones, append
							// linkForViewerResult, and they do so whether or not their bitmap is
							// available yet.
							bimViewerLinks.add(linkForViewerResult);
						}
						bitmap = ImageLoader.getBitmap(null, retrImgPath);
					}

					if (bitmap != null)
					{
						Bitmap bitmapForResize = bitmap;
						if (imageWidth > 0 && imageHeight > 0) {
							if (onlyOneImage)
							{
								bitmap = ResImages.getBitmapFitInSize(bitmapForResize, imageWidth, imageHeight);
							} else if (showMorePictures)
							{
								// The last two arguments are 5% of the target height and twice
								// that, so an imageHeight of 200 passes 10 and 20.
								int minSize = (int)(imageHeight * 0.05F);
								bitmap = ResImages.getBitmapScaledToHeightCenteredIfNeeded
									(
										bitmapForResize,
										imageHeight,/// new height
										imageWidth, // new width
										minSize,
										minSize * 2
									);
							} else
							{
								// Half the margin goes above and below. The other half goes on one
								// side only: the right for even indexes and the left for odd ones,
								// so with a 10 px margin image 0 gets 5 px on the right and image
								// 1 gets 5 px on the left.
								int verticalOffset = imageMargins / 2;
								int leftOffset;
								int rightOffset;
								if (msgNumber % 2 == 0)
								{
									rightOffset = imageMargins / 2;
									leftOffset = 0;
								} else
								{
									leftOffset = imageMargins / 2;
									rightOffset = 0;
								}
								// When images stand alone and a centring offset is known, the
								// target height grows by twice the offset and each vertical
								// padding by the offset. imgYOffsetForCentering is half the font
								// descent.
								if (noTextAround && imgYOffsetForCentering >= 0)
								{
									imageHeight += imgYOffsetForCentering * 2;
									verticalOffset += imgYOffsetForCentering;
								}
								bitmap = ResImages.getBitmapCenteredInSize
									(
										bitmapForResize,
										imageWidth,
										imageHeight,
										leftOffset,
										rightOffset,
										verticalOffset,
										verticalOffset,
										-1,
										true
									);
							}
						} else {
							// Without target sizes, images are fitted into a square of 140 dp for
							// talvovan or local URLs and 50 dp for others.
							int halfHeight = FontController.getPixelsFromDP(isUrlTalvovanXResOrLocalBuf(retrImgPath) ?
									IMAGE_PREVIEW_LOW_DP_SIZE : 50, ApplicationCustom.getAppContext());
							bitmap = ResImages.fitBitmapIfNeeded(bitmap, halfHeight, halfHeight);
						}
						drawable = new BitmapDrawable(ResImages.getResources(), bitmap);
					} else {
						// Paths not yet available are collected for the caller. A loading icon
						// stands in for the image, centred in the target box when one is given.
						if (downloadingImgPaths != null) {
							downloadingImgPaths.add(retrImgPath);
						}
						drawable = ResImages.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading");
						if (imageWidth > 0 && imageHeight > 0) {
							Bitmap bitmapMiniaturePicture = ResImages.getBitmapCenteredInSize(
								ResImages.getBitmapFromDrawable(drawable, "vmg_ic_img_loading", true),//Bitmap bitmapSrc,
								imageWidth,//int widthDst,
								imageHeight//int heightDst
							);
							drawable = new BitmapDrawable(ResImages.getResources(), bitmapMiniaturePicture);
						}
					}

					// ImageSpan measures with the drawable's bounds, so they are set to its
					// intrinsic size here.
					if (drawable != null) {
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
				}

				CustomAlignedImageSpan ownImgSpan = new CustomAlignedImageSpan(drawable, value);
				return ownImgSpan;
			}
			catch (Exception e)
			{
				RVSLog.logExceptStackTrace(e);
			}
		}
		return null;
	}

	/**
	 * Plain conversion with no image sizes, no viewer links and msgCount -1, so every image is
	 * shown with default fitting.
	 */
	public static SpannableString BBCodeToSpannable(final CharSequence source, HashSet<String> downloadingImgPaths) {
		return BBCodeToSpannable(source, downloadingImgPaths, 0, 0, null, null, -1, null, false, false);
	}

	/**
	 * The same conversion in images-only mode, which deletes the text covered by image spans
	 * instead of linking it. getPlainTextFromBBCodeWithoutImages relies on this.
	 */
	public static SpannableString BBCodeToSpannableWithoutImages(final CharSequence source, HashSet<String> downloadingImgPaths) {
		return BBCodeToSpannable(source, downloadingImgPaths, 0, 0, null, null, -1, null, false, true);
	}

	/**
	 * imageWidth serves as both width and height, so images are laid out in a square box, and
	 * blockList receives the viewer links.
	 */
	public static SpannableString BBCodeToSpannable(final CharSequence source, HashSet<String> downloadingImgPaths, int imageWidth, ArrayList<String> blockList) {
		return BBCodeToSpannable(source, downloadingImgPaths, imageWidth, imageWidth, blockList, null, -1, null, false, false);
	}

	/**
	 * Runs in three passes. The first removes each recognised tag and records it with its offset
	 * in the tag-free text. The second inserts the value of [url=...] and [img src=...] tags that
	 * enclose no text, shifting later records. The third pairs openers with closers and attaches
	 * spans, queuing images until their count and the presence of surrounding text are known.
	 * Image spans then get link spans carrying their source, or have their text cut when
	 * isImagesOnly is set. Unclosed tags apply to the end of the text.
	 */
	public static SpannableString BBCodeToSpannable(final CharSequence startSource, HashSet<String> downloadingImgPaths, int imageWidth, int imageHeight, ArrayList<String> bimViewerLinks, String msgId, int msgCount, TextPaint textPaint, boolean cropNotFit, boolean isImagesOnly) {
		getInstance();
		String source = startSource.toString();

		int len = startSource.length();
		int pos = 0;

		StringBuilder htmlBuf = new StringBuilder();
		List<spanStyleRec> spans = new ArrayList<BBCode.spanStyleRec>();
		int imgCount = 0;
		int removedLen = 0; // суммарная длина удалённых из текста тэгов
		// -------------------------------------------------------------------------------------------
		// здесь преобразуем ББ-тэги в <span_style>
		// -------------------------------------------------------------------------------------------

		while (pos < len) {
			int pos2 = source.indexOf('[', pos);
			if (pos2 < 0) {
				htmlBuf.append(source.substring(pos, len));
				break;
			} else if (pos2 > pos)
				htmlBuf.append(source.substring(pos, pos2));

			pos = pos2 + 1;

			int pos3 = source.indexOf(']', pos);
			if (pos3 < 0)
				pos3 = len;

			String bodyStr = source.substring(pos, pos3);
			// pos2 - removedLen is where the tag sits once all earlier tags are gone. For
			// "ab[b]cd[/b]" the opener gets 2 and removedLen becomes 3, so the closer at 7 gets 4,
			// and bold covers "cd" in "abcd".
			spanStyleRec spanRec = bodyBBCodeToSpanStyle(bodyStr, pos2 - removedLen);
			if (spanRec == null) {
				// если не нашли открывающий BB-тэг, то не меняем подстроку
				htmlBuf.append(source.substring(pos2, Math.min(len, pos3 + 1)));
			} else {
				spans.add(spanRec);
				if (spanRec.spanKind == BBCODE_IMG_WITHOUT_VALUE || spanRec.spanKind == BBCODE_IMG)
				{
					imgCount++;
				}
				// The +2 accounts for the brackets. Unknown tags stay in the text and add nothing.
				removedLen += bodyStr.length() + 2;
			}

			pos = pos3 + 1;
		}

		// для [url=...] и [img src=...] без текста внутри вставляем в текст само значение тэга
		int i = 0;
		for (spanStyleRec rec : spans) {
			if ((rec.spanKind == BBCODE_URL || rec.spanKind == BBCODE_IMG) && !rec.closeTag) {
				int closeSpanRec = getCloseSpanIndexForSpan(i, spans);
				if (closeSpanRec < 0 || closeSpanRec >= spans.size()) {
					// закрывающий тэг не найден: если тэг стоит в самом конце текста, вставляем туда его значение
					if (rec.positionInText == htmlBuf.length()) {
						htmlBuf.insert(rec.positionInText, rec.value);
					}
				} else {
					spanStyleRec foundRec = spans.get(closeSpanRec);
					if (foundRec.positionInText == rec.positionInText) {
						// между открывающим и закрывающим тэгами нет текста: вставляем значение тэга
						htmlBuf.insert(rec.positionInText, rec.value);

						int posBB2 = rec.value.length();

						// сдвигаем на размер вставки позиции всех последующих тэгов
						for (int j = i + 1; j < spans.size(); j++) {
							// Records after the opener, its closer included, move by the inserted
							// length, so the closer ends right after the value: [url=abc][/url]
							// yields the text "abc" with the link over 0..3.
							spans.get(j).positionInText += posBB2;
						}
					}
				}
			}
			i++;
		}

		// -------------------------------------------------------------------------------------------
		// здесь разбираем <span_style>
		// -------------------------------------------------------------------------------------------
		source = htmlBuf.toString();
		len = source.length();

		SpannableStringBuilder spannableSB = new SpannableStringBuilder(source);
		List<ImgSpanInfo> imgSpanInfoList = new ArrayList<ImgSpanInfo>();

		// Numbers queued images in order; each image's viewer info is built from this index.
		int bimIndex = 0;
		for (int i2 = 0; i2 < spans.size(); i2++) {
			Object span = null;
			spanStyleRec rec = spans.get(i2);

			if (rec.closeTag)
				continue;

			// The matched closer is removed so that no other opener can pair with it. It always
			// lies after i2, so indexes up to i2 stay valid. Without a closer, the span runs to
			// the end of the text.
			int closeSpanIndex = getCloseSpanIndexForSpan(i2, spans);
			int openSpanPos = spans.get(i2).positionInText;
			int posStart = openSpanPos;
			int posEnd = len;
			if (closeSpanIndex > 0 && closeSpanIndex > i2) {
				posEnd = spans.get(closeSpanIndex).positionInText;
				spans.remove(closeSpanIndex);
			}

			switch (rec.spanKind)
			{
			case BBCODE_FONT_STYLE_I:
			case BBCODE_FONT_STYLE_B:
				// Bold and italic records share this branch and are told apart by the value
				// bodyBBCodeToSpanStyle stored.
				if (rec.value.equals("b"))
				{
					span = new OwnStyleSpan(Typeface.BOLD);
				} else
				{
					span = new OwnStyleSpan(Typeface.ITALIC);
				}
				break;
			case BBCODE_FONT_STYLE_U:
				span = new OwnUnderlineSpan();
				break;
			case BBCODE_FONT_STYLE_S:
				span = new OwnStrikethroughSpan();
				break;
			case BBCODE_FONT_COLOR:
				span = new OwnForegroundColorSpan(getColorFromSpanValue(rec.value));
				break;
			case BBCODE_FONT_BGCOLOR:
				span = new OwnBackgroundColorSpan(getColorFromSpanValue(rec.value));
				break;
			case BBCODE_FONT_ABSSIZE: {
				// The number goes through delphiFontSizeToPixels, so with default metrics
				// [size=12] gives 48 px. Values that StringEx.strToInt cannot turn into a positive
				// number add no span.
				int absFontSize = StringEx.strToInt(rec.value, -1);
				if (absFontSize > 0)
					span = new OwnAbsoluteSizeSpan(delphiFontSizeToPixels(absFontSize));
			}
			break;
			case BBCODE_FONT_RELSIZE: {
				int relFontSize = StringEx.strToInt(rec.value, -1);
				if (relFontSize > 0) {
					// [size=150%] gives a factor of 1.5.
					span = new OwnRelativeSizeSpan((float) relFontSize / 100.0F);
				}
			}
			break;
			case BBCODE_URL_WITHOUT_VALUE: {
				// The link target is the enclosed text itself; an empty range adds no link.
				if (posEnd > posStart)
				{
					String realUrl = spannableSB.toString().substring(posStart, posEnd);
					span = getURLSpanFromString(realUrl);
				}
				break;
			}
			case BBCODE_URL:
				span = getURLSpanFromString(rec.value);
				break;
			case BBCODE_IMG_WITHOUT_VALUE:
			{
				// For a bare [img], the enclosed text is the source. No span is set yet: the image
				// is queued with the raw text and with the source extended by viewer info for
				// msgId and bimIndex.
				if (posEnd > posStart)
				{
					String realUrl = spannableSB.toString().substring(posStart, posEnd);
					String imgData = BBCode.getDataImgFromSrc(realUrl);
					if (msgId != null) {
						realUrl += BimViewerInfo.getBimViewInfoForImg(msgId, bimIndex);
						RVS.logForDevelopment("CLICKEDLINK", "BBCODE_IMG_WITHOUT_VALUE " + spannableSB.toString()
							.substring(posStart, posEnd) + " -> " + realUrl);
					}
					span = null;
					ImgSpanInfo imgSpanInfo = new ImgSpanInfo();
					imgSpanInfo.selStart = posStart;
					imgSpanInfo.selEnd = posEnd;
					imgSpanInfo.urlForImg = realUrl;
					imgSpanInfo.url = spannableSB.toString().substring(posStart, posEnd);
					imgSpanInfo.imgData = imgData;
					imgSpanInfoList.add(imgSpanInfo);
					bimIndex++;
				}
				break;
			}
			case BBCODE_IMG:
			{
				// Queued the same way, with the tag value as the source. The covered text, often
				// the value inserted by the second pass, stays under the image.
				String realUrl = rec.value;
				String imgData = BBCode.getDataImgFromSrc(realUrl);
				if (msgId != null) {
					realUrl += BimViewerInfo.getBimViewInfoForImg(msgId, bimIndex);
					RVS.logForDevelopment("CLICKEDLINK", "BBCODE_IMG " + rec.value + " -> " + realUrl);
				}
				span = null;
				ImgSpanInfo imgSpanInfo = new ImgSpanInfo();
				imgSpanInfo.selStart = posStart;
				imgSpanInfo.selEnd = posEnd;
				imgSpanInfo.urlForImg = realUrl;
				imgSpanInfo.url = rec.value;
				imgSpanInfo.imgData = imgData;
				imgSpanInfoList.add(imgSpanInfo);
				bimIndex++;
				break;
			}
			default:
				break;
			} // switch

			// SPAN_INCLUSIVE_EXCLUSIVE lets text typed at the start of a range join the span, but
			// not text typed at its end.
			if (span != null)
				spannableSB.setSpan(span, posStart, posEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// Counted from the queued images; a single image is fitted into the box instead of being
		// centred with margins.
		boolean onlyOneImage = imgSpanInfoList.size() == 1;
		// Subtracts every image range from the whole text, leaving the text outside images. For
		// length 10, an image at 5..10 leaves 0..5, which starts at 0 and so does not count as
		// surrounding text; an image at 0..5 leaves 5..10, which does.
		ArrayList<Interval> excludeIntervals = new ArrayList<Interval>();
		excludeIntervals.add(new Interval(0, spannableSB.length()));
		for (i = 0; i < imgSpanInfoList.size(); i++) {
			ImgSpanInfo imgInfo = imgSpanInfoList.get(i);
			if (imgInfo != null) {
				excludeIntervals = excludeInterval(excludeIntervals, new Interval(imgInfo.selStart, imgInfo.selEnd));
			}
		}
		// есть ли текст вне картинок (не в самом начале)
		boolean containsTextAround = (imgSpanInfoList.size() > 0 && excludeIntervals.size() > 0);
		if (containsTextAround)
		{
			containsTextAround = false;
			for (i = 0; i < excludeIntervals.size(); i++) {
				Interval inter = excludeIntervals.get(i);
				if (inter.isValidInterval() && inter.start > 0) {
					containsTextAround = true;
					break;
				}
			}
		}
		boolean noTextAround = !containsTextAround;
		int imgYOffsetForCentering = 0;
		int imageMargins = -1;
		// When images stand alone, half the font descent is passed down to pad and centre them
		// vertically. It stays 0 without a TextPaint.
		if (noTextAround && textPaint != null)
		{
			imgYOffsetForCentering = (int) Math.abs(textPaint.getFontMetrics().descent / 2.0F);
		}
		for (i = 0; i < imgSpanInfoList.size(); i++) {
			ImgSpanInfo imgInfo = imgSpanInfoList.get(i);
			if (imgInfo != null) {
				excludeIntervals = excludeInterval(excludeIntervals, new Interval(imgInfo.selStart, imgInfo.selEnd));
				// The 5 dp margin is converted once, on the first image, and then reused.
				if (imageMargins == -1)
				{
					imageMargins = FontController.getPixelsFromDP(5.0f, ApplicationCustom.getAppContext());
				}
				// i is the image's order number, compared against msgCount for the "..." limit.
				Object imgSpan = getImgSpanFromString(imgInfo.urlForImg, imgInfo.imgData, downloadingImgPaths, imageWidth, imageHeight, i,
																msgCount, bimViewerLinks,
																imgInfo.url, onlyOneImage, noTextAround, imgYOffsetForCentering, cropNotFit, imageMargins);
				spannableSB.setSpan(imgSpan, imgInfo.selStart, imgInfo.selEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		// Each OwnImageSpan gets a link span over its range whose URL is the image source. A link
		// already over the image, from an enclosing [url], is trimmed off the image range by
		// replacePartOfImgSpan. Its URL is appended after UNDER_URL_PREFIX and ends with ';'. With
		// several enclosing links, the last one's URL is used.
		if (imgCount > 0) /// есть картинки: задаём для них ссылки
		{
			OwnImageSpan[] imgSpanList = spannableSB.getSpans(0, spannableSB.length(), OwnImageSpan.class);
			for (OwnImageSpan span : imgSpanList) {
				if (span != null) {
					String url = span.getSource();
					if (!StringEx.isStringEmpty(url))
					{
						RVS.logForDevelopment("CLICKEDLINK", "BBCODE parse -> " + url);
						int urlStart = spannableSB.getSpanStart((Object)span);
						int urlEnd = spannableSB.getSpanEnd((Object)span);
						OwnURLSpan[] spanLinkArr = spannableSB.getSpans(urlStart, urlEnd, OwnURLSpan.class);
						String fortestUrl = null;
						if (spanLinkArr != null && spanLinkArr.length > 0)
						{
							for (OwnURLSpan spanLink : spanLinkArr)
							{
								fortestUrl = spanLink.getURL();
								RVS.logForDevelopment("CLICKEDLINK", "BBCODE parse -> realUrl " + fortestUrl);
								replacePartOfImgSpan(spannableSB, spanLink, urlStart, urlEnd);
							}
						}
						if (fortestUrl != null) {
							url = url + BBCode.UNDER_URL_PREFIX + fortestUrl + ";";
						}
						if (!isImagesOnly) {
							RVS.logForDevelopment("CLICKEDLINK", "BBCODE parse -> imgUrl " + url);
							OwnURLSpan spanLink = getURLSpanFromString(url);
							// spanForImg marks links that sit over images.
							spanLink.spanForImg = true;
							spannableSB.setSpan((Object) spanLink, urlStart, urlEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			// Images-only mode removes each image span together with its covered text. The list is
			// queried again after every removal because deleting text shifts the remaining spans.
			if (isImagesOnly)
			{
				OwnImageSpan[] imgSpanList2 = spannableSB.getSpans(0, spannableSB.length(), OwnImageSpan.class);
				while (imgSpanList2 != null && imgSpanList2.length > 0)
				{
					OwnImageSpan spanForRemove = imgSpanList2[0];
					if (spanForRemove != null)
					{
						int urlStart3 = spannableSB.getSpanStart((Object)spanForRemove);
						int urlEnd3 = spannableSB.getSpanEnd((Object)spanForRemove);
						spannableSB.removeSpan((Object)spanForRemove);
						spannableSB.replace(urlStart3, urlEnd3, "");
					}
					imgSpanList2 =  spannableSB.getSpans(0, spannableSB.length(), OwnImageSpan.class);
				}
			}
			RVS.logForDevelopment("CLICKEDLINK", "totalContent -> " + startSource);
		}
		StringEx.createUrls(spannableSB);

		return SpannableString.valueOf(spannableSB);
	}

	/**
	 * Detaches a link span from the image range start..end and keeps the part of the link that
	 * lies outside it. A link over 0..8 and an image over 0..5 give start2 0 and end2 3, so the
	 * link moves to 5..8; a link over exactly the image range is removed. Nothing changes when the
	 * ranges do not overlap or the link is not attached. Returns the same builder it was given.
	 */
	public static SpannableStringBuilder replacePartOfImgSpan(SpannableStringBuilder spanString, Object spanLink, int start, int end)
	{
		if (start < 0 || end < 0) return spanString;
		SpannableStringBuilder spanStringFinal = spanString;
		int spanStart = spanStringFinal.getSpanStart(spanLink);
		int spanEnd = spanStringFinal.getSpanEnd(spanLink);
		if (spanStart < 0 || spanEnd < 0 || start >= spanEnd || end <= spanStart) return spanStringFinal;
		int start2 = start - spanStart;
		int end2 = spanEnd - end;
		spanStringFinal.removeSpan(spanLink);
		if (start2 > 0 || end2 > 0)
		{
			if (start2 > 0)
			{
				spanStringFinal.setSpan(spanLink, spanStart, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			if (end2 > 0)
			{
				// The trailing part is inclusive at its end, so text typed right after it joins
				// the link.
				spanStringFinal.setSpan(spanLink, end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		return spanStringFinal;
	}

	/**
	 * Adds two tag records for each recognised Own* span: an opener at its start and a closer at
	 * its end. It sorts them by position and inserts them into a copy of the text, keeping a
	 * running offset because each insertion shifts later positions. For "abcd" with bold over 1..3
	 * the result is "a[b]bc[/b]d". Spans of other types, images included, add no tags.
	 */
	public static String BBCodeFromSpannable(final Editable source) {
		getInstance();
		StringBuilder bbCodeBuf = new StringBuilder();

		if (source != null) {
			bbCodeBuf.append(source.toString());

			// очередь в порядке вставки в строку, здесь и далее
			// используем следующие сокращения:
			// "ts" - startPos - текстовая позиция открывающего тэга
			// "te" - endPos - текстовая позиция закрывающего тэга
			List<fontStyleRec> fontStyleRecList = new ArrayList<fontStyleRec>();

			int maxlen = source.length();
			int offset = 0;
			Object[] spanList = source.getSpans(0, maxlen, Object.class);

			if (spanList != null && spanList.length > 0) {
				for (Object span : spanList) {
					String openTag = "";
					// This default closer serves the two size branches, which set only the opener.
					String closeTag = "[/size]";
					boolean hasItalicStyle = false;
					if (span instanceof OwnStyleSpan) {
						switch (((OwnStyleSpan) span).getStyle()) {
						case Typeface.BOLD:
							openTag = "[b]";
							closeTag = "[/b]";
							break;
						case Typeface.ITALIC:
							openTag = "[i]";
							closeTag = "[/i]";
							break;
						case Typeface.BOLD_ITALIC:
							// жирный курсив записываем парами [b] и [i]
							openTag = "[b]";
							closeTag = "[/b]";
							hasItalicStyle = true;
							break;
						default:
							openTag = "";
							closeTag = "";
							break;
						}
					} else if (span instanceof OwnUnderlineSpan) {
						openTag = "[u]";
						closeTag = "[/u]";
					} else if (span instanceof OwnStrikethroughSpan) {
						openTag = "[s]";
						closeTag = "[/s]";
					} else if (span instanceof OwnForegroundColorSpan) {
						// Alpha is masked off so only RGB is written: 0xFFFF0000 becomes #FF0000.
						int color = ((OwnForegroundColorSpan) span).getForegroundColor() & 0x00ffffff;
						openTag = String.format("[color=%s]", String.format("#%06X", color));
						closeTag = "[/color]";
					} else if (span instanceof OwnBackgroundColorSpan) {
						if(span instanceof SearchHighlightSpan) continue;
						else
						{
							int color = ((OwnBackgroundColorSpan) span).getBackgroundColor() & 0x00ffffff;
							openTag = String.format("[bgcolor=%s]", String.format("#%06X", color));
							closeTag = "[/bgcolor]";
						}
					} else if (span instanceof OwnAbsoluteSizeSpan) {
						int absoluteSize = ((OwnAbsoluteSizeSpan) span).getSize();
						// Absolute sizes go back to tag units through delphiFontSizeFromPixels: 48
						// px becomes [size=12] with default metrics.
						openTag = String.format("[size=%d]", delphiFontSizeFromPixels(absoluteSize));
					} else if (span instanceof OwnRelativeSizeSpan) {
						float relativeSize = ((OwnRelativeSizeSpan) span).getSizeChange();
						// A factor of 1.5 becomes [size=150%]; the product with 100 is truncated.
						openTag = String.format("[size=%s]", (int) (relativeSize * 100.0F) + "%");
					} else if (span instanceof OwnURLSpan) {
						String url = ((OwnURLSpan) span).getURL();
						openTag = String.format("[url=%s]", url);
						closeTag = "[/url]";
					}
					else {
						openTag = "";
						closeTag = "";
					}

					if (openTag.length() > 0 && closeTag.length() > 0) {
						int ts = source.getSpanStart(span), te = source.getSpanEnd(span);
						fontStyleRecList.add(new BBCode.fontStyleRec(ts, openTag, false));
						fontStyleRecList.add(new fontStyleRec(te, closeTag, true));
						if (hasItalicStyle) {
							fontStyleRecList.add(new fontStyleRec(ts, "[i]", false));
							fontStyleRecList.add(new fontStyleRec(te, "[/i]", true));
						}
					}
				}
			}

			if (fontStyleRecList != null && fontStyleRecList.size() > 0) {
				// At equal positions, closers sort before openers, so spans that touch give
				// "[/b][b]" and not "[b][/b]". The sort is stable, so same-position records of the
				// same type keep the order of the spans.
				Collections.sort(fontStyleRecList, new fontRecComparator());

				for (fontStyleRec style : fontStyleRecList) {
					String str = style.value;
					bbCodeBuf.insert(style.start + offset, str);
					offset += str.length();
				}
			}
		}

		return bbCodeBuf.toString();
	}

	/**
	 * Tags are removed by the full spannable conversion, so URL values inserted for empty tags and
	 * the source text of images remain in the result.
	 */
	public static String getPlainTextFromBBCode(String bbCode) {
		getInstance();
		return (bbCode != null ? BBCodeToSpannable(bbCode, null).toString() : "");
	}

	/**
	 * The images-only conversion removes the text under image spans, so image sources do not
	 * appear in the result.
	 */
	public static String getPlainTextFromBBCodeWithoutImages(String bbCode) {
		getInstance();
		return (bbCode != null ? BBCodeToSpannableWithoutImages(bbCode, null).toString() : "");
	}

	public static String getHtmlTextFromBBCode(String bbCode) {
		getInstance();
		return (bbCode != null ? BBCodeToSpannable(bbCode, null).toString() : "");
	}

	// 1 - span покрывает диапазон целиком, 0 - частично, -1 - не пересекается
	public static int spanCoversRange(Editable spanString, Object span, int start, int end) {
		getInstance();
		if (spanString == null || span == null)
			return -1;

		// A span at 2..8 over range 3..6 gives 1. A span at 4..8 gives 0 because it starts inside
		// the range. A span at 6..8 gives -1 because it begins at the range end, and a detached
		// span, with start -1, also gives -1.
		int spanStart = spanString.getSpanStart(span);
		int spanEnd = spanString.getSpanEnd(span);
		int result = -1;
		if (spanStart >= 0 && spanEnd >= spanStart)
		{
			if (spanStart <= start)
			{
				result = (spanEnd >= end) ? 1 : (spanEnd > start ? 0 : -1);
			} else
				result = (spanStart < end ? 0 : -1);
		}
		return result;
	}

	/**
	 * Expects fragments ordered by x and merges them while each starts no later than the current
	 * end; a gap returns false at once. The merged run must reach from at or before start to at or
	 * after end. So (0,3),(2,6) covers 1..5, while (0,3),(4,6) fails at the gap. A null or empty
	 * list gives false.
	 */
	public static boolean fragmentsCoverRange(ArrayList<Point> foundFragments, int start, int end) {
		getInstance();
		boolean result = false;

		if (foundFragments != null && foundFragments.size() > 0) {
			Point lastFragment = null;
			int firstPos = -1;
			int lastPos = -1;

			for (Point fragment : foundFragments) {
				if (lastFragment == null) {
					firstPos = fragment.x;
					lastPos = fragment.y;
				} else {
					if (fragment.x > lastPos) {
						/* Разрыв */
						return false; // результат не может быть true
					} else {
						lastPos = Math.max(lastPos, fragment.y);
					}
				}
				lastFragment = fragment;
			}

			result = (firstPos <= start && lastPos >= end);
		}

		return result;
	}

	/**
	 * Maps a span to its kind constant. Bold-italic style spans, links, images, search highlights
	 * and framework spans give -1.
	 */
	public static int getStyleTypeFromSpan(Object span) {
		getInstance();
		int result = -1;

		if (span != null) {
			if (span instanceof OwnStyleSpan) {
				switch (((OwnStyleSpan) span).getStyle()) {
				case Typeface.BOLD:
					result = BBCODE_FONT_STYLE_B;
					break;
				case Typeface.ITALIC:
					result = BBCODE_FONT_STYLE_I;
					break;
				default:
					result = -1;
					break;
				}
			} else if (span instanceof OwnUnderlineSpan) {
				result = BBCODE_FONT_STYLE_U;
			} else if (span instanceof OwnStrikethroughSpan) {
				result = BBCODE_FONT_STYLE_S;
			} else if (span instanceof OwnForegroundColorSpan) {
				result = BBCODE_FONT_COLOR;
			} else if (span instanceof OwnBackgroundColorSpan) {
				if(span instanceof SearchHighlightSpan) result = -1;
				else
					result = BBCODE_FONT_BGCOLOR;
				
			} else if (span instanceof OwnAbsoluteSizeSpan) {
				result = BBCODE_FONT_ABSSIZE;
			} else if (span instanceof OwnRelativeSizeSpan) {
				result = BBCODE_FONT_RELSIZE;
			}
		}

		return result;
	}

	/**
	 * Returns the value getSpanOfGivenType needs to recreate a span: the colour for colour spans
	 * and the pixel size for absolute size spans, otherwise -1.
	 */
	public static int getIntParamFromSpan(Object span) {
		getInstance();
		int result = -1;
		if (span != null) {
			if (span instanceof OwnForegroundColorSpan) {
				return ((OwnForegroundColorSpan) span).getForegroundColor();
			} else if (span instanceof OwnBackgroundColorSpan) {
				return ((OwnBackgroundColorSpan) span).getBackgroundColor();
			} else if (span instanceof OwnAbsoluteSizeSpan) {
				return ((OwnAbsoluteSizeSpan) span).getSize();
			}
		}
		return result;
	}

	/**
	 * Returns the relative size factor, or -1 for other spans.
	 */
	public static float getFloatParamFromSpan(Object span) {
		getInstance();
		float result = -1;
		if (span != null) {
			if (span instanceof OwnRelativeSizeSpan) {
				return ((OwnRelativeSizeSpan) span).getSizeChange();
			}
		}
		return result;
	}

	/**
	 * Returns the link URL or the image source, otherwise the empty string.
	 */
	public static String getStringParamFromSpan(Object span) {
		getInstance();
		String result = "";
		if (span != null) {
			if (span instanceof OwnURLSpan) {
				return ((OwnURLSpan) span).getURL();
			}
			else if (span instanceof OwnImageSpan) {
				return ((OwnImageSpan) span).getSource();
			}
		}
		return result;
	}

	/**
	 * Recreates a span from a kind plus the parameters read by the get*ParamFromSpan helpers;
	 * removeStyleFromSelection uses it to clone the part of a span after a selection. ABSSIZE and
	 * SIZE both give an absolute size in pixels, and kinds without a case give null.
	 */
	public static Object getSpanOfGivenType(int type, int param, float fParam, String param2, Drawable drawable) {
		getInstance();
		Object span = null;
		switch (type) {
		case BBCODE_FONT_STYLE_B:
			span = new OwnStyleSpan(Typeface.BOLD);
			break;
		case BBCODE_FONT_STYLE_I:
			span = new OwnStyleSpan(Typeface.ITALIC);
			break;
		case BBCODE_FONT_STYLE_U:
			span = new OwnUnderlineSpan();
			break;
		case BBCODE_FONT_STYLE_S:
			span = new OwnStrikethroughSpan();
			break;
		case BBCODE_FONT_COLOR:
			span = new OwnForegroundColorSpan(param);
			break;
		case BBCODE_FONT_BGCOLOR:
			span = new OwnBackgroundColorSpan(param);
			break;
		case BBCODE_FONT_ABSSIZE:
		case BBCODE_FONT_SIZE:
			span = new OwnAbsoluteSizeSpan(param);
			break;
		case BBCODE_FONT_RELSIZE:
			span = new OwnRelativeSizeSpan(fParam);
			break;
		case BBCODE_URL:
			span = new OwnURLSpan(param2);
			break;
		case BBCODE_IMG_WITHOUT_VALUE:
			span = new OwnImageSpan(drawable);
			break;
		default:
			span = null;
			break;
		}

		return span;
	}

	/**
	 * Bold and italic need the matching style, so a bold-italic span matches neither. SIZE accepts
	 * both size span kinds, and the background check excludes SearchHighlightSpan. Kinds without a
	 * case return false.
	 */
	public static boolean isSpanOfGivenType(Object span, int type) {
		getInstance();
		boolean result = false;
		if (span != null) {
			switch (type) {
			case BBCODE_FONT_STYLE_B:
				result = (span instanceof OwnStyleSpan) && (((OwnStyleSpan) span).getStyle() == Typeface.BOLD);
				break;
			case BBCODE_FONT_STYLE_I:
				result = (span instanceof OwnStyleSpan) && (((OwnStyleSpan) span).getStyle() == Typeface.ITALIC);
				break;
			case BBCODE_FONT_STYLE_U:
				result = (span instanceof OwnUnderlineSpan);
				break;
			case BBCODE_FONT_STYLE_S:
				result = (span instanceof OwnStrikethroughSpan);
				break;
			case BBCODE_FONT_COLOR:
				result = (span instanceof OwnForegroundColorSpan);
				break;
			case BBCODE_FONT_BGCOLOR:
				result = (span instanceof OwnBackgroundColorSpan);
				if(span instanceof SearchHighlightSpan) result = false;
				break;
			case BBCODE_FONT_ABSSIZE:
				result = (span instanceof OwnAbsoluteSizeSpan);
				break;
			case BBCODE_FONT_RELSIZE:
				result = (span instanceof OwnRelativeSizeSpan);
				break;
			case BBCODE_FONT_SIZE:
				result = (span instanceof OwnRelativeSizeSpan) | (span instanceof OwnAbsoluteSizeSpan);
				break;
			case BBCODE_URL:
				result = (span instanceof OwnURLSpan);
				break;
			}
		}

		return result;
	}

	/**
	 * Clears one style kind from start..end while keeping it outside the selection. Spans that
	 * reach past one side are trimmed, spans that reach past both sides are split, and spans
	 * inside are removed. A bold span at 0..10 with selection 3..6 stays at 0..3, and a new bold
	 * span is added at 6..10. An invalid range or empty text does nothing.
	 */
	public static void removeStyleFromSelection(Editable spanString, int start, int end, int type) {
		getInstance();
		if (spanString == null || spanString.length() <= 0 || start < 0 || end <= start || end > spanString.length())
			return;

		Class spanType = null;
		// getSpans only narrows by class. Size kinds query all spans, and isSpanOfGivenType below
		// keeps only the requested kind.
		switch (type) {
		case BBCODE_FONT_STYLE_B:
			spanType = OwnStyleSpan.class;
			break;
		case BBCODE_FONT_STYLE_I:
			spanType = OwnStyleSpan.class;
			break;
		case BBCODE_FONT_STYLE_U:
			spanType = OwnUnderlineSpan.class;
			break;
		case BBCODE_FONT_STYLE_S:
			spanType = OwnStrikethroughSpan.class;
			break;
		case BBCODE_FONT_COLOR:
			spanType = OwnForegroundColorSpan.class;
			break;
		case BBCODE_FONT_BGCOLOR:
			spanType = OwnBackgroundColorSpan.class;
			break;
		case BBCODE_FONT_ABSSIZE:
		case BBCODE_FONT_RELSIZE:
		case BBCODE_FONT_SIZE:
			spanType = Object.class;
			break;
		case BBCODE_URL:
		case BBCODE_URL_WITHOUT_VALUE:
			spanType = OwnURLSpan.class;
			break;
		case BBCODE_IMG:
		case BBCODE_IMG_WITHOUT_VALUE:
			spanType = OwnImageSpan.class;
			break;
		default:
			spanType = Object.class;
			break;
		}

		Object[] spanList = spanString.getSpans(start, end, spanType);
		if (spanList != null && spanList.length > 0)
		{
			for (Object span : spanList)
			{
				if (isSpanOfGivenType(span, type)) // защита
				{
					int spanStart = spanString.getSpanStart(span);
					int spanEnd = spanString.getSpanEnd(span);
					boolean fragmentBeforeSelectionExists = (spanStart < start);
					boolean fragmentAfterSelectionExists = (spanEnd > end);

					if (fragmentBeforeSelectionExists & fragmentAfterSelectionExists)
					{ // selection заключен внутри span-a, поэтому сохраняем span перед и после selection:
						// старый span оставляем перед selection, после selection создаём новый с теми же параметрами.
						spanString.setSpan(span, spanStart, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						// Links are mapped to BBCODE_URL directly because getStyleTypeFromSpan has
						// no kind for them.
						int type2 = (span instanceof OwnURLSpan) ? BBCODE_URL : getStyleTypeFromSpan(span);
						Drawable drawable = null;
						int intParam = getIntParamFromSpan(span);
						float floatParam = getFloatParamFromSpan(span);
						String stringParam = getStringParamFromSpan(span);
						// An image clone needs a drawable: the loaded bitmap for its source if
						// there is one, otherwise the vmg_link drawable.
						if (spanType == OwnImageSpan.class)
						{
							Bitmap bitmap = ImageLoader.getBitmap(null, stringParam);
							if (bitmap != null)
							{
								drawable = new BitmapDrawable(ResImages.getResources(), bitmap);
							} else
							{
								drawable = ResImages.getDrawable("@drawable;vmg_link");
							}
						}
						Object spanAfterSelection = getSpanOfGivenType(type2, intParam, floatParam, stringParam, drawable);
						spanString.setSpan(spanAfterSelection, end, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					} else if (fragmentBeforeSelectionExists)
					{// оставляем часть до выделения
						spanString.setSpan(span, spanStart, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					} else if (fragmentAfterSelectionExists)
					{	// оставляем часть после выделения
						spanString.setSpan(span, end, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					else
					{
						spanString.removeSpan(span);
					}
				}
			}
		}
	}

	/**
	 * Replaces one style kind on start..end. Existing spans of that kind are cleared first so they
	 * do not stack; then, only if bEnabled, one new span is added over the exact range, so false
	 * just removes. BBCODE_FONT_SIZE takes iParam as pixels and colours take it as a colour int.
	 * Other kinds, including ABSSIZE and RELSIZE, add nothing.
	 */
	public static void addStyleToSelection(Editable spanString, int start, int end, int type, int iParam, boolean bEnabled) {
		getInstance();
		if (spanString == null || spanString.length() <= 0 || start < 0 || end <= start || end > spanString.length())
			return;

		removeStyleFromSelection(spanString, start, end, type);

		Object span = null;

		if (bEnabled) {
			switch (type) {
			case BBCODE_FONT_STYLE_B:
				span = new OwnStyleSpan(Typeface.BOLD);
				break;
			case BBCODE_FONT_STYLE_I:
				span = new OwnStyleSpan(Typeface.ITALIC);
				break;
			case BBCODE_FONT_STYLE_U:
				span = new OwnUnderlineSpan();
				break;
			case BBCODE_FONT_STYLE_S:
				span = new OwnStrikethroughSpan();
				break;
			case BBCODE_FONT_COLOR:
				span = new OwnForegroundColorSpan(iParam);
				break;
			case BBCODE_FONT_BGCOLOR:
				span = new OwnBackgroundColorSpan(iParam);
				break;
			case BBCODE_FONT_SIZE:
				span = new OwnAbsoluteSizeSpan(iParam);
				break;
			default:
				span = null;
				break;
			}

			if (span != null) {
				spanString.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * A non-negative iParam is an absolute size and replaces the fragment's size. Otherwise a
	 * non-negative fParam scales it, truncated to int, so 30 px with 1.25 becomes 37.
	 */
	public static void setSizeToFragment(SizeFragment fragment, int iParam, float fParam) {
		getInstance();
		if (fragment == null)
			return;

		if (iParam >= 0) {
			fragment.sizeInPixels = iParam;
		} else if (fParam >= 0) {
			fragment.sizeInPixels *= fParam;
		}
	}

	/**
	 * Splits start..end into SizeFragment pieces, starting from a single piece at defaultSize, and
	 * applies each size span to the pieces it overlaps. It returns the common size, or -1 when the
	 * pieces differ. An absolute span covering exactly the range resets the list to that size. For
	 * range 0..10 at 40 px and an absolute 60 px span at 3..6, the pieces become 0..3 at 40, 3..6
	 * at 60 and 6..10 at 40, so the result is -1.
	 */
	public static int getSelectionFontSizeInPixels(Editable spanString, int start, int end, int defaultSize) {
		getInstance();
		if (spanString == null || spanString.length() <= 0 || start < 0 || end < start || end > spanString.length())
			return defaultSize;

		// Предполагаем, что весь диапазон имеет размер defaultSize
		ArrayList<SizeFragment> fragmentList = new ArrayList<BBCode.SizeFragment>();
		SizeFragment rootFragment = new SizeFragment(start, end, defaultSize);
		fragmentList.add(rootFragment);

		// просматриваем все спаны, относящиеся к размеру шрифта, и разбиваем фрагменты
		Object[] spanList = spanString.getSpans(start, end, Object.class);
		if (spanList != null && spanList.length > 0) {
			for (Object span : spanList) {
				int iParam = -1;
				float fParam = -1;

				if (span instanceof OwnAbsoluteSizeSpan) {
					iParam = ((OwnAbsoluteSizeSpan) span).getSize();
				} else if (span instanceof OwnRelativeSizeSpan) {
					fParam = ((OwnRelativeSizeSpan) span).getSizeChange();
				}

				if (iParam < 0 && fParam < 0.0f)
					continue;

				int spanStart = spanString.getSpanStart(span);
				int spanEnd = spanString.getSpanEnd(span);
				if (spanStart < 0 || spanEnd <= spanStart)
					continue;

				if (iParam >= 0 && (spanStart == start) && (spanEnd == end)) {
					fragmentList.clear();
					SizeFragment newFragment = new SizeFragment(start, end, iParam);
					fragmentList.add(newFragment);
					continue;
				}

				int index = 0;
				// Fragments stay ordered and contiguous. The loop skips those ending before the
				// span and stops at the first one starting at or after its end.
				while (index < fragmentList.size()) {
					SizeFragment currentFragment = fragmentList.get(index);
					int fragmentStart = currentFragment.startPos;
					int fragmentEnd = currentFragment.endPos;

					if (fragmentStart >= spanEnd)
						break;
					if (fragmentEnd <= spanStart) {
						index++;
						continue;
					}

					boolean leftFullIntersect = (spanStart <= fragmentStart);
					boolean rightFullIntersect = (spanEnd >= fragmentEnd);

					// Four overlap cases. A fragment fully inside the span is resized. A span
					// covering only the fragment's left part splits off a resized left piece. A
					// span covering only its right part splits off an unchanged left piece and
					// resizes the rest. A span strictly inside gives an unchanged left, a resized
					// middle and an unchanged right, with the current object keeping the right
					// piece.
					if (leftFullIntersect) {
						if (rightFullIntersect) {
							setSizeToFragment(currentFragment, iParam, fParam);
						} else {
							SizeFragment newFragment = new SizeFragment(fragmentStart, spanEnd, currentFragment.sizeInPixels);
							setSizeToFragment(newFragment, iParam, fParam);
							currentFragment.startPos = spanEnd;
							fragmentList.add(index, newFragment);
							index++;
						}
					} else {
						if (rightFullIntersect) {
							SizeFragment newFragment = new SizeFragment(fragmentStart, spanStart,currentFragment.sizeInPixels);
							fragmentList.add(index, newFragment);
							currentFragment.startPos = spanStart;
							setSizeToFragment(currentFragment, iParam, fParam);
							index++;
						} else {
							SizeFragment newFragment = new SizeFragment(fragmentStart, spanStart,currentFragment.sizeInPixels);
							SizeFragment newFragment2 = new SizeFragment(spanStart, spanEnd,currentFragment.sizeInPixels);
							currentFragment.startPos = spanEnd;
							setSizeToFragment(newFragment2, iParam, fParam);
							fragmentList.add(index, newFragment2);
							fragmentList.add(index, newFragment);
							// index += 2, plus the increment below, steps over both inserted
							// pieces and the shortened current fragment.
							index += 2;
						}
					}

					index++;
				}
			}
		}

		int result = fragmentList.get(0).sizeInPixels;

		if (fragmentList.size() > 1) {
			int size = -1;
			for (SizeFragment fragment : fragmentList) {
				if (size < 0) {
					size = fragment.sizeInPixels;
				} else {
					if (size != fragment.sizeInPixels) {
						result = -1;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Uses the same fragment splitting as getSelectionFontSizeInPixels, but for text colour or,
	 * with isBGColor, background colour, starting from -1 for no colour. Returns the colour shared
	 * by all pieces, or -1 when they differ or none is coloured. Search highlights are ignored.
	 */
	public static int getSelectionFontColor(Editable spanString, int start, int end, boolean isBGColor) {
		getInstance();
		if (spanString == null || spanString.length() <= 0 || start < 0 || end < start || end > spanString.length())
			return -1;

		// Предполагаем, что весь диапазон имеет цвет -1
		ArrayList<ColorFragment> fragmentList = new ArrayList<BBCode.ColorFragment>();
		ColorFragment rootFragment = new ColorFragment(start, end, -1);
		fragmentList.add(rootFragment);

		// просматриваем все спаны, относящиеся к цвету, и разбиваем фрагменты
		Object[] spanList = spanString.getSpans(start, end, Object.class);
		if (spanList != null && spanList.length > 0) {
			for (Object span : spanList) {
				int colorAsInt = -1;
				boolean isColorSpan = false;

				if (isBGColor) {
					if (span instanceof OwnBackgroundColorSpan)
					{
						if(span instanceof SearchHighlightSpan) colorAsInt = -1;
						else
						{
							colorAsInt = ((OwnBackgroundColorSpan) span).getBackgroundColor();
							isColorSpan = true;
						}
					}
						
				} else {
					if (span instanceof OwnForegroundColorSpan) {
						colorAsInt = ((OwnForegroundColorSpan) span).getForegroundColor();
						isColorSpan = true;
					}
				}

				// Only colour spans count. Other spans are treated like no
				// colour.
				if (!isColorSpan)
					continue;

				int spanStart = spanString.getSpanStart(span);
				int spanEnd = spanString.getSpanEnd(span);
				if (spanStart < 0 || spanEnd <= spanStart)
					continue;

				if ((spanStart == start) && (spanEnd == end)) {
					fragmentList.clear();
					ColorFragment newFragment = new ColorFragment(start, end, colorAsInt);
					fragmentList.add(newFragment);
					continue;
				}

				int index = 0;
				while (index < fragmentList.size()) {
					ColorFragment currentFragment = fragmentList.get(index);
					int fragmentStart = currentFragment.startPos;
					int fragmentEnd = currentFragment.endPos;

					if (fragmentStart >= spanEnd)
						break;
					if (fragmentEnd <= spanStart) {
						index++;
						continue;
					}

					boolean leftFullIntersect = (spanStart <= fragmentStart);
					boolean rightFullIntersect = (spanEnd >= fragmentEnd);

					if (leftFullIntersect) {
						if (rightFullIntersect) {
							currentFragment.colorAsInt = colorAsInt;
						} else {
							ColorFragment newFragment = new ColorFragment(fragmentStart, spanEnd,colorAsInt);
							currentFragment.startPos = spanEnd;
							fragmentList.add(index, newFragment);
							index++;
						}
					} else {
						if (rightFullIntersect) {
							ColorFragment newFragment = new ColorFragment(fragmentStart, spanStart,	currentFragment.colorAsInt);
							fragmentList.add(index, newFragment);
							currentFragment.startPos = spanStart;
							currentFragment.colorAsInt = colorAsInt;
							index++;
						} else {
							ColorFragment newFragment = new ColorFragment(fragmentStart, spanStart,	currentFragment.colorAsInt);
							ColorFragment newFragment2 = new ColorFragment(spanStart, spanEnd,colorAsInt);
							currentFragment.startPos = spanEnd;
							fragmentList.add(index, newFragment2);
							fragmentList.add(index, newFragment);
							index += 2;
						}
					}

					index++;
				}
			}
		}

		int result = fragmentList.get(0).colorAsInt;

		if (fragmentList.size() > 1) {
			int color = -1;
			for (ColorFragment fragment : fragmentList) {
				// Each piece is compared with the first one, which is recognised by identity.
				if (fragment == fragmentList.get(0)) {
					color = fragment.colorAsInt;
				} else {
					if (color != fragment.colorAsInt) {
						result = -1;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Marks start..end as styled within an ordered, contiguous fragment list, splitting fragments
	 * at the range borders with the same four cases as the size splitting. A single unstyled
	 * fragment 2..8 with range 0..4 becomes 2..4 styled and 4..8 unstyled.
	 */
	public static void invalidateStyleFragments(ArrayList<StyleFragment> fragmentList, int start, int end) {
		getInstance();
		if (fragmentList == null || fragmentList.size() <= 0 || start < 0 || end <= start)
			return;

		// Разбиваем начальный фрагмент на части
		int index = 0;
		while (index < fragmentList.size()) {
			StyleFragment currentFragment = fragmentList.get(index);
			int fragmentStart = currentFragment.startPos;
			int fragmentEnd = currentFragment.endPos;

			if (fragmentStart >= end)
				return; // Уже никак не пересекаем
			if (fragmentEnd <= start) // Еще не дошли до интервала
			{
				index++;
				continue;
			}

			boolean leftFullIntersect = (start <= fragmentStart);
			boolean rightFullIntersect = (end >= fragmentEnd);

			if (leftFullIntersect) {
				if (rightFullIntersect) {
					currentFragment.stylePresent = true;
				} else {
					StyleFragment newFragment = new StyleFragment(fragmentStart, end, true);
					currentFragment.startPos = end;
					fragmentList.add(index, newFragment);
					index++;
				}
			} else {
				if (rightFullIntersect) {
					StyleFragment newFragment = new StyleFragment(fragmentStart, start, currentFragment.stylePresent);
					fragmentList.add(index, newFragment);
					currentFragment.startPos = start;
					currentFragment.stylePresent = true;
					index++;
				} else {
					StyleFragment newFragment = new StyleFragment(fragmentStart, start,	currentFragment.stylePresent);
					StyleFragment newFragment2 = new StyleFragment(start, end, true);
					currentFragment.startPos = end;
					fragmentList.add(index, newFragment2);
					fragmentList.add(index, newFragment);
					index += 2;
				}
			}

			index++;
		}
	}

	/**
	 * True when styled fragments form one unbroken run from exactly start to exactly end, scanning
	 * from the first fragment. An unstyled fragment ends the scan, so an unstyled first fragment
	 * gives false. Fragments 2..4 and 4..8, both styled, cover 2..8.
	 */
	public static boolean styleFragmentsCoverRange(ArrayList<StyleFragment> fragmentList, int start, int end) {
		getInstance();
		boolean result = false;
		if (fragmentList == null || fragmentList.size() <= 0 || start < 0 || end <= start)
			return result;

		int firstPos = -1;
		int lastPos = -1;

		for (StyleFragment fragment : fragmentList) {
			if (fragment.stylePresent) {
				if (firstPos < 0) {
					firstPos = fragment.startPos;
					lastPos = fragment.endPos;
				} else {
					if (lastPos != fragment.startPos) {
						break;
					}
					lastPos = fragment.endPos;
				}
			} else {
				break;
			}
		}

		result = (firstPos == start && lastPos == end);
		return result;
	}

	/**
	 * Reports whether bold, italic, underline and strike-through each cover all of start..end,
	 * plus text colour, background colour and size from the fragment helpers. One span covering
	 * the range sets a flag at once; partial spans mark pieces, and the flag is set if the marked
	 * pieces join across the range. With bold at 0..4 and 4..10, neither span covers 2..8 alone,
	 * but the marked pieces 2..4 and 4..8 join, so bold is reported.
	 */
	public static textStyleRec getSelectionTextStyleRec(Editable spanString, int start, int end, int defaultFontSizeInPixels) {
		getInstance();
		textStyleRec result = new textStyleRec(false, false, false, false, -1, -1, -1);

		boolean isBApplied = false;
		boolean isIApplied = false;
		boolean isSApplied = false;
		boolean isUApplied = false;

		if (spanString != null && start >= 0 && end >= start) {
			ArrayList<StyleFragment> boldFragments = new ArrayList<BBCode.StyleFragment>();
			ArrayList<StyleFragment> italicFragments = new ArrayList<BBCode.StyleFragment>();
			ArrayList<StyleFragment> underlineFragments = new ArrayList<BBCode.StyleFragment>();
			ArrayList<StyleFragment> strikethroughFragments = new ArrayList<BBCode.StyleFragment>();

			int totalLen = spanString.toString().length();
			// end is clamped to the text length, and the clamped value also feeds the colour and
			// size queries below.
			end = Math.min(totalLen, end);

			boldFragments.add(new StyleFragment(start, end, false));
			italicFragments.add(new StyleFragment(start, end, false));
			underlineFragments.add(new StyleFragment(start, end, false));
			strikethroughFragments.add(new StyleFragment(start, end, false));

			Object[] spanList = spanString.getSpans(start, end, Object.class);

			if (spanList != null && spanList.length > 0) {
				for (Object span : spanList) {
					int covers = -1;
					if (span instanceof OwnStyleSpan) {
						switch (((OwnStyleSpan) span).getStyle()) {
						case Typeface.BOLD:
							if (!isBApplied) {
								covers = spanCoversRange(spanString, span, start, end);

								if (covers == 1) {
									isBApplied = true;
								} else if (covers == 0) {
									int spanStart = spanString.getSpanStart(span);
									int spanEnd = spanString.getSpanEnd(span);
									invalidateStyleFragments(boldFragments, spanStart, spanEnd);
								}
							}
							break;
						case Typeface.ITALIC:
							if (!isIApplied) {
								covers = spanCoversRange(spanString, span, start, end);

								if (covers == 1) {
									isIApplied = true;
								} else if (covers == 0) {
									int spanStart = spanString.getSpanStart(span);
									int spanEnd = spanString.getSpanEnd(span);
									invalidateStyleFragments(italicFragments, spanStart, spanEnd);
								}
							}
							break;
						case Typeface.BOLD_ITALIC:
							// A bold-italic span counts for both flags and marks both fragment
							// lists.
							if (!(isBApplied && isIApplied)) {
								covers = spanCoversRange(spanString, span, start, end);

								if (covers == 1) {
									isBApplied = true;
									isIApplied = true;
								} else if (covers == 0) {
									int spanStart = spanString.getSpanStart(span);
									int spanEnd = spanString.getSpanEnd(span);
									invalidateStyleFragments(boldFragments, spanStart, spanEnd);
									invalidateStyleFragments(italicFragments, spanStart, spanEnd);
								}
							}
							break;
						default:
							break;
						}
					} else if (span instanceof OwnUnderlineSpan) {
						if (!isUApplied) {
							covers = spanCoversRange(spanString, span, start, end);
							if (covers == 1) {
								isUApplied = true;
							} else if (covers == 0) {
								int spanStart = spanString.getSpanStart(span);
								int spanEnd = spanString.getSpanEnd(span);
								invalidateStyleFragments(underlineFragments, spanStart, spanEnd);
							}
						}
					} else if (span instanceof OwnStrikethroughSpan) {
						if (!isSApplied) {
							covers = spanCoversRange(spanString, span, start, end);
							if (covers == 1) {
								isSApplied = true;
							} else if (covers == 0) {
								int spanStart = spanString.getSpanStart(span);
								int spanEnd = spanString.getSpanEnd(span);
								invalidateStyleFragments(strikethroughFragments, spanStart, spanEnd);
							}
						}
					}
				}
			}

			if (!isBApplied && boldFragments.size() > 0) {
				isBApplied = styleFragmentsCoverRange(boldFragments, start, end);
			}
			if (!isIApplied && italicFragments.size() > 0) {
				isIApplied = styleFragmentsCoverRange(italicFragments, start, end);
			}
			if (!isUApplied && underlineFragments.size() > 0) {
				isUApplied = styleFragmentsCoverRange(underlineFragments, start, end);
			}
			if (!isSApplied && strikethroughFragments.size() > 0) {
				isSApplied = styleFragmentsCoverRange(strikethroughFragments, start, end);
			}
		}

		result.isBApplied = isBApplied;
		result.isIApplied = isIApplied;
		result.isSApplied = isSApplied;
		result.isUApplied = isUApplied;

		int textColor = getSelectionFontColor(spanString, start, end, false);
		int bgColor = getSelectionFontColor(spanString, start, end, true);
		int sizeInPixels = getSelectionFontSizeInPixels(spanString, start, end, defaultFontSizeInPixels);

		result.textColor = textColor;
		result.bgColor = bgColor;
		result.textSizeAsPixels = sizeInPixels;
		return result;
	}

	/**
	 * Uses the images-only conversion, so the text has no image sources. A blank result becomes a
	 * fixed placeholder; other text is shortened by StringEx.getPlainTextOfMaxCountForNotification
	 * with a continuation marker.
	 */
	public static String getPlainTextOfMsgForNotification(String bbCodeMessage) {
		String plainText = getPlainTextFromBBCodeWithoutImages(bbCodeMessage);
		if (plainText.trim().length() == 0)
			plainText = "*Новое сообщение*";
		else
			plainText = StringEx.getPlainTextOfMaxCountForNotification(plainText, "<ещё>");

		return plainText;
	}

	/**
	 * One tag to insert in BBCodeFromSpannable: its text position, its tag text and whether it
	 * closes. The closing flag drives the comparator's tie-break.
	 */
	private static class fontStyleRec {
		int start;
		String value;
		boolean closeTag;

		public fontStyleRec(int start, String value, boolean closeTag) {
			this.start = start;
			this.value = value;
			this.closeTag = closeTag;
		}
	}

	/**
	 * An image queued by BBCodeToSpannable. It holds the image's range in the text, the source
	 * with viewer info appended (urlForImg), the raw source (url, passed on as the viewer link)
	 * and inline base64 data or null.
	 */
	public static class ImgSpanInfo
	{
		int selStart;
		int selEnd;
		String urlForImg;
		String url;
		String imgData;
	}

	/**
	 * A half-open range. The constructor orders its ends, so Interval(5, 2) is 2..5, and a
	 * zero-length interval counts as invalid.
	 */
	public static class Interval
	{
		int start;
		int end;

		public boolean isValidInterval()
		{
			return (end - start > 0);
		}

		public String asStr()
		{
			return String.format("%d->%d", start, end);
		}

		public Interval(int start, int end)
		{
			this.start = Math.min(start, end);
			this.end = Math.max(start, end);
		}
	}

	/**
	 * Returns a new list with interval removed from every item: [0,10] minus [3,5] leaves [0,3]
	 * and [5,10], and [0,10] minus [8,12] leaves [0,8]. Items that do not overlap are kept as they
	 * are, and null or empty items are dropped. A null list, null interval or empty interval
	 * returns the input list itself.
	 */
	public static ArrayList<Interval> excludeInterval(ArrayList<Interval> intervalsList, Interval interval)
	{
		ArrayList<Interval> resIntervalList = new ArrayList<BBCode.Interval>();
		if (intervalsList == null || interval == null || interval.isValidInterval() == false) return intervalsList;
		int intervalItems = intervalsList.size();
		for (int k = 0; k < intervalItems; k++)
		{
			try
			{
				Interval item = intervalsList.get(k);
				if (item == null) continue;
				if (item.isValidInterval() == false) continue;
				/*       0 1 2 3 4 5 6 7 8 9
				 item     *****
				 interval   +++++
				 */
				if ( (interval.end > item.start) && (interval.start < item.end) )
				{
					// These tell whether interval begins and ends inside item; only on those sides
					// can a piece of item remain.
					boolean intersectLeft = (interval.start >= item.start);
					boolean intersectRight = (interval.end <= item.end);
					int intersectLeftLen = 0;
					int intersectRightLen = 0;
					if (intersectLeft)
					{
						intersectLeftLen = interval.start - item.start;
					}
					if (intersectRight)
					{
						intersectRightLen = item.end - interval.end;
					}
					if (intersectLeftLen > 0)
					{
						resIntervalList.add(new Interval(item.start, item.start + intersectLeftLen));
					}

					if (intersectRightLen > 0)
					{
						resIntervalList.add(new Interval(item.end - intersectRightLen, item.end));
					}
				} else
				{
					resIntervalList.add(item);
				}
			}
			catch (Exception e){}
		}
		return resIntervalList;
	}

	/**
	 * A parsed tag. positionInText is its offset in the tag-free text and is shifted when values
	 * are inserted. value holds the tag argument, or a marker string for some closers.
	 */
	private static class spanStyleRec {
		public spanStyleRec(int posInText, boolean closeTag, int spanKind, String value) {
			this.positionInText = posInText;
			this.closeTag = closeTag;
			this.spanKind = spanKind;
			this.value = value;
		}

		int positionInText;
		boolean closeTag;
		int spanKind;
		String value;
	}

	/**
	 * A piece of a selection and whether a style is present on it, used by
	 * invalidateStyleFragments and styleFragmentsCoverRange.
	 */
	public static class StyleFragment {
		public StyleFragment(int start, int end, boolean style) {
			startPos = start;
			endPos = end;
			stylePresent = style;
		}

		public int startPos;
		public int endPos;
		public boolean stylePresent;
	}

	/**
	 * A piece of a selection and its font size in pixels, as computed by
	 * getSelectionFontSizeInPixels.
	 */
	public static class SizeFragment {
		public SizeFragment(int start, int end, int size) {
			startPos = start;
			endPos = end;
			sizeInPixels = size;
		}

		public int startPos;
		public int endPos;
		public int sizeInPixels;
	}

	/**
	 * A piece of a selection and its colour, where -1 means no colour span applies.
	 */
	public static class ColorFragment {
		public ColorFragment(int start, int end, int color) {
			startPos = start;
			endPos = end;
			colorAsInt = color;
		}

		public int startPos;
		public int endPos;
		public int colorAsInt;
	}

	/**
	 * Result of getSelectionTextStyleRec. The constructor takes the strike-through flag before the
	 * underline flag, unlike the field order. A colour or size of -1 means unset or mixed.
	 */
	public static class textStyleRec {
		public boolean isBApplied;
		public boolean isIApplied;
		public boolean isUApplied;
		public boolean isSApplied;
		public int textColor;
		public int bgColor;
		public int textSizeAsPixels;

		public textStyleRec(boolean isBApplied, boolean isIApplied, boolean isSApplied, boolean isUApplied, int textColor, int bgColor, int textSizeAsPixels) {
			this.isBApplied = isBApplied;
			this.isIApplied = isIApplied;
			this.isSApplied = isSApplied;
			this.isUApplied = isUApplied;
			this.textColor = textColor;
			this.bgColor = bgColor;
			this.textSizeAsPixels = textSizeAsPixels;
		}
	}

	/**
	 * Orders records by position, with nulls last. At equal positions a closer comes first, so a
	 * span that ends where another begins is closed before the next one opens.
	 */
	private final static class fontRecComparator implements Comparator<fontStyleRec> {
		@Override
		public int compare(fontStyleRec obj1, fontStyleRec obj2) {
			if (obj1 == null && obj2 == null)
				return 0;

			if (obj2 == null)
				return -1;
			if (obj1 == null)
				return 1;

			if (obj1.start == obj2.start)
				// при совпадении позиций закрывающие тэги идут раньше открывающих
				return obj1.closeTag != obj2.closeTag ? (obj2.closeTag ? 1 : -1) : 0;
			else
				return obj1.start - obj2.start;
		}
	}

	/**
	 * The Own* subclasses add no behaviour beyond OwnURLSpan's flag. They mark spans made by this
	 * class, so the instanceof checks and typed getSpans calls here pass over plain framework
	 * spans.
	 */
	public static class OwnStyleSpan extends StyleSpan {
		public OwnStyleSpan(int style) {
			super(style);
		}
	}

	public static class OwnUnderlineSpan extends UnderlineSpan {
	}

	public static class OwnStrikethroughSpan extends StrikethroughSpan {
	}

	public static class OwnRelativeSizeSpan extends RelativeSizeSpan {
		public OwnRelativeSizeSpan(float proportion) {
			super(proportion);
		}
	}

	/**
	 * BBCodeToSpannable reads the source back through getSource to build the links placed over
	 * images.
	 */
	public static class OwnImageSpan extends ImageSpan {
		public OwnImageSpan(Drawable drawable) {
			super(drawable);
		}

		public OwnImageSpan(Drawable drawable, int verticalAlignment) {
			super(drawable, verticalAlignment);
		}

		public OwnImageSpan(Drawable drawable, String source) {
			super(drawable, source);
		}
	}

	public static class OwnForegroundColorSpan extends ForegroundColorSpan {
		public OwnForegroundColorSpan(int color) {
			super(color);
		}
	}

	public static class OwnBackgroundColorSpan extends BackgroundColorSpan {
		public OwnBackgroundColorSpan(int color) {
			super(color);
		}
	}

	public static class OwnAbsoluteSizeSpan extends AbsoluteSizeSpan {
		public OwnAbsoluteSizeSpan(int size) {
			super(size);
		}
	}

	/**
	 * spanForImg is set on the links that BBCodeToSpannable places over images.
	 */
	public static class OwnURLSpan extends URLSpan {
		public boolean spanForImg = false;

		public OwnURLSpan(String url) {
			super(url);
		}
	}

	public static void main(String[] args) {
	}

}
