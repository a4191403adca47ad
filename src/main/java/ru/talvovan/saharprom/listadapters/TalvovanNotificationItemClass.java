/*
 * Holds one notification for a list and binds it into a row's view holder. The content string is
 * parsed once per status into cached text, button, result and radio-option strings, chosen by
 * skinType: word, HTML text, yes/no dialog, quiz, or raw content as the fallback. fillViewForList
 * turns those caches into one of three views: styled text with status buttons, a result line with
 * a change link, or a radio group with an OK button. Clicking a button, the change link or the
 * whole card sends a status through UcbSubscr.setUcbMsgStatus and calls setStatus, which clears
 * the caches so the next fillViewForList call parses again for the new status.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.subscr.UcbSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CenteredImageSpan;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

public class TalvovanNotificationItemClass 
{
	public static final String TAG = "BNIC";
	
	/**
	 * Fallback value for the ignore result when the content's initvalues block gives no
	 * RESULT_IGNORE_VALUE; it is compared with status to choose the "ignored" result text.
	 */
	public static final int EVENT_TYPE_DIALOG_YES_NO_IGNORE_STATUS = -42;
	
	/**
	 * skinType values matched by the switch in fillViewForList; any other skinType shows content
	 * as raw HTML.
	 */
	public static final String EVENT_TYPE_WORD = "EVENT_WORD";
	public static final String EVENT_TYPE_HTMLTEXT = "EVENT_HTMLTEXT";
	public static final String EVENT_TYPE_DIALOG_YES_NO = "EVENT_DIALOG_YESNO";
	public static final String EVENT_TYPE_QUIZ = "EVENT_QUIZ";

	/**
	 * Never read or written by the methods here.
	 */
	private View viewForList = null;
	
	/**
	 * Makes isNotificationNew return true even when status is no longer 0.
	 */
	public boolean showAsNew = false;
	
	
	public int senderId;
	public String content;
	public String skinType;
	/**
	 * Message identifier written into every click tag and passed to UcbSubscr.setUcbMsgStatus, so
	 * it must stay fixed while views built from this item are on screen.
	 */
	public int lastIncrId;
	/**
	 * Status drives both the background choice (0 = new) and, for dialogs, which result or button
	 * set is parsed; change it through setStatus so the parse caches are dropped.
	 */
	public int status;
	/**
	 * Priority 6 and above counts as important, 3 to 5 as needing an answer.
	 */
	public int priority;
	public int dateStart;
	public boolean newDay;
	/**
	 * Status sent when the whole card is clicked; 0 or below disables that click.
	 */
	public int onLeaveStatus;
	/**
	 * Button click handlers ignore the click unless sid is non-empty.
	 */
	public String sid = null;
	
	// параметры, разобранные из content для показа
	public String parsedText = null;
	/**
	 * Each parsed string uses "" for "absent for this skin" and null for "not parsed yet";
	 * anythingParsedUnknown relies on that difference.
	 */
	public String parsedBtnContent = null;
	public String parsedResultContent = null;
	public String parsedRbContent = null;
	public String parsedChangeIgnoreState = ""; // для Игнорировать
	public Spanned parsedTextAsHtml = null;
	public Spanned parsedResultContentAsHtml = null;
	public Spanned parsedChangeIgnoreStateAsHtml = null;
	/**
	 * -1 marks the quiz option count as unparsed; fillViewForList sets it to 0 for every non-quiz
	 * skin.
	 */
	public int parsedRbCount = -1;
	/**
	 * Measured size in pixels of the time view, cached after the first measure; -1 means measure
	 * again.
	 */
	public int timePartWidth = -1;
	public int timePartHeight = -1;

	public TalvovanNotificationItemClass(int inSenderId, String inContent, String inSkinType, int inLastIncrId, int inStatus, int inPriority, int inDateStart, boolean inNewDay, String inSid)
	{
		this.senderId = inSenderId;
		this.content = inContent;
		this.skinType = inSkinType;
		this.lastIncrId = inLastIncrId;
		this.status = inStatus;
		this.priority = inPriority;
		this.dateStart = inDateStart;
		this.newDay = inNewDay;
		// Reads the leave status from the content at construction, with 0 as the default, so
		// content without that tag never makes the card clickable.
		this.onLeaveStatus = SimpleXML.getIntTagValue(inContent, "onmouseleavestatus", 0);
		
		this.sid = inSid;
	}

	public int getOnLeaveStatus() {
		return onLeaveStatus;
	}

	/**
	 * Styles and sizes a status button, reusing btnForCreate when one is given. Width comes from
	 * the button's own caption plus 10dp. Height comes from overalButtonText plus 10dp, so buttons
	 * measured against the same combined caption share one height. The click handler reads status,
	 * lastIncrId and sid back from the view's tag rather than from the parameters. Radio buttons
	 * can therefore rewrite the tag later to change what the OK button submits.
	 */
	private Button getButtonWithStatus(Button btnForCreate, final int status, String buttonText, String overalButtonText, final int buttonStyleCode,  final Context context)
	{
		if (btnForCreate == null)
			btnForCreate = new Button(context);

		Button ret = btnForCreate;
		
		// sid falls back to "" so the tag never holds the text "null"; the click check then
		// rejects the empty sid.
		ret.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", status, this.lastIncrId, StringEx.strDef(sid, "")));
		ret.setAllCaps(false); // чтоб не был большими буквами
		android.graphics.Rect textBoundsWith;
		android.graphics.Rect textBoundsWithout;
		int additionalHorizontalPadding = FontController.getPixelsFromDP(10, context);
		int additionalVerticalPadding = FontController.getPixelsFromDP(10, context);

		FontController.setDefaultTypefaceToView(ret, context);
		ret.setText(buttonText);

		String backgroundColor = "#007BBB";
		String fontColor = "#FFFFFF";
		
		ret.setTextColor(Color.parseColor(fontColor));
		
		// Clearing the old background first makes getBackground below return the fresh resource
		// drawable, not a colour set on a reused button.
		ret.setBackgroundDrawable(null);
		ret.setBackgroundResource(R.drawable.rounded_button_background);

		GradientDrawable shap = (GradientDrawable) ret.getBackground();
		// Drawables loaded from one resource share constant state, so the colour is set on a
		// mutated copy; otherwise recolouring one button would recolour every button using that
		// background.
		GradientDrawable shapCopy = (GradientDrawable) shap.getConstantState().newDrawable().mutate();

		// Style code 0, used for the quiz OK button, matches no case and keeps the blue background
		// with white text.
		switch (buttonStyleCode)
		{
			case TALVOVAN_BTN_YES:
				backgroundColor = "#00B955";
				break;
			case TALVOVAN_BTN_NO:
				backgroundColor = "#FC0000";
				break;
			case TALVOVAN_BTN_IGNORE:
				backgroundColor = "#FFFFFF";
				fontColor = "#000000";
				ret.setTextColor(Color.parseColor(fontColor));
				break;
		}
		shapCopy.setColor(Color.parseColor(backgroundColor));
		OldCompat.setBackground(ret, shapCopy);
		ret.setIncludeFontPadding(false);
		// в общей линейке самая большая
		textBoundsWith = new Rect();
		ret.getPaint().getTextBounds(overalButtonText, 0, overalButtonText.length(), textBoundsWith);
		// в данной
		textBoundsWithout = new android.graphics.Rect();
		ret.getPaint().getTextBounds(ret.getText().toString(), 0, ret.getText().length(), textBoundsWithout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textBoundsWithout.width()+additionalHorizontalPadding, textBoundsWith.height()+additionalVerticalPadding);
		// The 5dp right margin set here is the same 5dp that getButtonWidth adds back when
		// measuring row widths.
		lp.setMargins(0, 0, FontController.getPixelsFromDP(5, context), 0);
		ret.setLayoutParams(lp);

		ret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

                if (v != null) {
                    Object tag = v.getTag();
                    String tagStr = tag.toString();

                    int statusValue = SimpleXML.getIntTagValue(tagStr, "status", -1001);
                    int lastIncrId = SimpleXML.getIntTagValue(tagStr, "lastIncrId", -1001);
                    String sid = SimpleXML.getTagValue(tagStr, "sid", null);

					if (lastIncrId != -1001 && statusValue != -1001 && sid != null && sid.length() > 0) {
						UcbSubscr.setUcbMsgStatus(lastIncrId, statusValue, "");

						// Updating the local status drops the parse caches, so the next
						// fillViewForList shows the result for this answer instead of the buttons.
						setStatus(statusValue);
					}
				}
			}
		});

		return ret;
	}

	/**
	 * Width of a button as laid out in a row, counting its 5dp right margin; returns 0 for a null
	 * button or one without layout params.
	 */
	private int getButtonWidth(Button btn, Context context)
	{
		int ret = 0;
		
		if (btn != null)
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btn.getLayoutParams();
			if (lp != null)
				ret = lp.width + FontController.getPixelsFromDP(5, context);
		}
		
		return ret;
	}
	
	private int getButtonHeight(Button btn)
	{
		int ret = 0;
		
		if (btn != null)
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btn.getLayoutParams();
			if (lp != null)
				ret = lp.height;
		}
		
		return ret;
	}

	/**
	 * The margin is given in dp and converted here; zero or negative values leave the button's
	 * params untouched.
	 */
	private void addTopMarginToButton(Button btn, int topMargin, Context context)
	{
		if (btn != null)
		{
			if (topMargin > 0)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btn.getLayoutParams();
				if (lp != null)
				{
					int realSizeMargin = FontController.getPixelsFromDP(topMargin, context);
					lp.setMargins(lp.leftMargin, realSizeMargin, lp.rightMargin, lp.bottomMargin);
				
					btn.setLayoutParams(lp);
				}
			}
		}
	}

	/**
	 * Builds one quiz option. Choosing it rewrites the tag of btnToSetTag with this option's
	 * status. A later OK click then submits the chosen option's value instead of the button's
	 * default btn_value.
	 */
	private RadioButton getRadioButtonWithStatus(int status, String rbText, final Context context, final Button btnToSetTag)
	{
		RadioButton ret = new RadioButton(context);
		
		ret.setTag(String.format("<status>%d</status>", status));
		ret.setAllCaps(false); // чтоб не был большими буквами

		FontController.setDefaultTypefaceToView(ret, context);
		FontController.setTextSizeToView(ret, 15);
		ret.setText(rbText);
		
		ret.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object tag = v.getTag();
					String tagStr = tag.toString();

					int leaveStatusValue = SimpleXML.getIntTagValue(tagStr, "status", -1001);

					if (leaveStatusValue != -1001 && btnToSetTag != null)
					{
						// lastIncrId and sid here are the item's fields, read when the click
						// happens, not when the radio button is built.
						btnToSetTag.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", leaveStatusValue, lastIncrId, StringEx.strDef(sid, "")));
					}
				}
			}
		});

		return ret;
	}
	
	/*
	 * раскладывает кнопки по строкам; если последняя строка короткая,
	 * время добавляется в нее
	 */
	private ArrayList<LinearLayout> getBtnAndTimeLayouts(Context context, ArrayList<Button> btnsArrayList, LinearLayout timeLayout, int maxHorisontalSpace, int minHorisontalSpaceForLastRow)
	{
		// Greedy packing: a button joins the current row while the running width stays below
		// maxHorisontalSpace. Widths 100, 120 and 90 with a limit of 250 give rows [100, 120] and
		// [90]. The third button pushes the sum to 310, which closes the first row and retries the
		// same button on a new row.
		ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
		
		LinearLayout layoutForAdd = null;
		LinearLayout realTimeLayout = null;
		
		// For any null or empty input, or a non-positive width limit, the result is an empty list
		// and timeLayout is not placed.
		if (btnsArrayList != null && btnsArrayList.size() > 0 && timeLayout != null && maxHorisontalSpace > 0 && minHorisontalSpaceForLastRow > 0)
		{
			int topMargin = FontController.getPixelsFromDP(5, context);
			int widthAccumulator = 0;
			Button curBtn;
			int curBtnWidth;
			
			for (int curBtnInd = 0; curBtnInd < btnsArrayList.size(); curBtnInd++)
			{
				curBtn = btnsArrayList.get(curBtnInd);
				curBtnWidth = getButtonWidth(curBtn, context);
				
				widthAccumulator += curBtnWidth;
				
				if (widthAccumulator < maxHorisontalSpace)
				{
					if (layoutForAdd == null)
					{
						layoutForAdd = new LinearLayout(context);
						layoutForAdd.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
						layoutForAdd.setPadding(0, topMargin, 0, 0);
					}

					layoutForAdd.addView(curBtn);
				}
				else
				{
					if (layoutForAdd == null) // значит одна кнопка сама размером с целую строку
					{
						layoutForAdd = new LinearLayout(context);
						layoutForAdd.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
						layoutForAdd.setPadding(0, topMargin, 0, 0);
						layoutForAdd.addView(curBtn);
					}
					else // текущую кнопку перенесем в следующую строку
					{
						// The index is stepped back so the loop's increment revisits this button,
						// which is then counted against a reset accumulator.
						curBtnInd--; // вернемся назад, когда добавим накопленное
					}
					
					layouts.add(layoutForAdd);
					
					layoutForAdd = null;
					widthAccumulator = 0;
				}
			}
  
			if (layoutForAdd != null)
			{
				// The time joins the last row only when that row's width is below
				// minHorisontalSpaceForLastRow; otherwise it becomes its own final row.
				if (widthAccumulator < minHorisontalSpaceForLastRow)
				{
					realTimeLayout = layoutForAdd;
					layoutForAdd.addView(timeLayout);
				}
				else
				{
					layouts.add(layoutForAdd);
					realTimeLayout = timeLayout;
				}
			}
			else
				realTimeLayout = timeLayout;
			
			realTimeLayout.setPadding(0, topMargin, 0, 0);
			layouts.add(realTimeLayout);
		}
		
		return layouts;
	}

	/**
	 * Checks run in order, so a new item (status 0) gets the new background whatever its priority.
	 * Priority 6 and above gets the important background next. Priority 3 to 5 gets need-answer
	 * only while status is 0 or 1; status 1 is what reaches it, since 0 was taken above. For
	 * example, priority 4 with status 2 falls through to the default background.
	 */
	private int getBackgroundDrawableId()
	{
		int nRet = R.drawable.talvovan_notification_default;
		
		if 		 ( status == 0 )
		{
			nRet = R.drawable.talvovan_notification_new;
		}
		else if  ( isTalvovanNotificationImportant() )
		{
			nRet = R.drawable.talvovan_notification_important_yellow;
		}
		else if ( isTalvovanNotificationNeedAnswer() && 
					(status <= 1 )
				)
		{
			nRet = R.drawable.talvovan_notification_need_answer;
		}		
		
		return nRet;
	}
	
	/*
	 * сбрасывает разобранные значения, чтобы при следующем показе разбор выполнился заново
	 */
	public void dropAllParsedValues()
	{
		parsedText = null;
		parsedBtnContent = null;
		parsedResultContent = null;
		parsedRbContent = null;
		// Setting this to null rather than "" is what lets anythingParsedUnknown report the item
		// as unparsed.
		parsedChangeIgnoreState = null;

		parsedRbCount = -1;

		parsedTextAsHtml = null;
		parsedResultContentAsHtml = null;
		parsedChangeIgnoreStateAsHtml = null;

		timePartWidth = -1;
		timePartHeight = -1;
	}

	/*
	 * true, если хоть что-то еще не разобрано и разбор нужно выполнить
	 */
	public boolean anythingParsedUnknown()
	{
		return 	parsedText == null ||
				parsedBtnContent == null ||
				parsedResultContent == null ||
				parsedRbContent == null ||
				parsedChangeIgnoreState == null ||
				parsedRbCount < 0;
	}

	/**
	 * The index advances only when no child is removed, because removing a child shifts the next
	 * one down to the same index; other child views stay in the group.
	 */
	public void removeAllRadioButtonsFromGroup(RadioGroup rg)
	{
		if (rg != null)
		{
			for (int childInd = 0; rg.getChildCount() > childInd; )
			{
				View childView = rg.getChildAt(childInd);
				
				if (childView instanceof RadioButton)
					rg.removeViewAt(childInd);
				else
					childInd++;
			}
		}
	}

	public void fillTimeView(TextView timeTV, Context context)
	{
		if (timeTV != null)
		{
			// dateStart is formatted for display; the font size follows the app's adjustable
			// message-date size.
			timeTV.setText(StringEx.getViewDateAndTimeAsStr(dateStart, false, true));
			FontController.setDefaultTypefaceToView(timeTV, context);
			FontController.setTextSizeToView(timeTV, FontAdjustmentRepresentationController.getMessagesDateSPSize());
		}
	}
	
	/**
	 * Only the left and top margins are replaced. The cast throws when the view's params are not
	 * LinearLayout params, and the exception is swallowed, so such a view keeps its margins.
	 */
	public void setMarginsToView(View view, int leftMarigin, int topMargin)
	{
		if (view != null)
		{
			try 
			{
				LinearLayout.LayoutParams tlLp = (LinearLayout.LayoutParams)view.getLayoutParams();
				if (tlLp != null)
				{
					tlLp.setMargins(leftMarigin, topMargin, tlLp.rightMargin, tlLp.bottomMargin);
					view.setLayoutParams(tlLp);
				}
			}
			catch (Exception ex)
			{
				
			}
		}
	}

	/**
	 * Running maximum of button heights; a null button leaves the value unchanged.
	 */
	public int invalidateMaxBtnHeight(int maxBntHeight, Button dependentBtn)
	{
		int ret = maxBntHeight;
		
		if (dependentBtn != null)
		{
			int curHeight = getButtonHeight(dependentBtn);
			if (curHeight > ret)
				ret = curHeight;
		}
		
		return ret;
	}

    /**
     * Binds this item into the holder. Parsing runs first, only when the caches are unknown. Then
     * the time view is measured, then one of three bodies is filled: quiz radio group, dialog
     * buttons, or result line. Finally visibility and the card click are set. totalWidth is the
     * row width in pixels, and the background padding is subtracted from it before any button
     * layout.
     */
    public void fillViewForList(final Context context, final TalvovanNotificationsListAdapter.ViewHolder viewHolder, int totalWidth)
    {
    	if (   viewHolder != null
    		&& viewHolder.totalContentLayout != null )
    	{
	    	viewHolder.totalContentLayout.setOrientation(LinearLayout.VERTICAL);
	
	    	OldCompat.setBackground(viewHolder.totalContentLayout,  (NinePatchDrawable)ResImages.safeGetDrawableFromResById(context, getBackgroundDrawableId()));
	    	
	    	int commonPadding = FontController.getPixelsFromDP(5, context);
	    	
	    	// With 5dp as the unit this pads 10dp left, 5dp top, 20dp right and 10dp bottom.
	    	viewHolder.totalContentLayout.setPadding(commonPadding*2, commonPadding, commonPadding*4, commonPadding*2);
	    	
	    	int realAvalibaleWidth = totalWidth - viewHolder.totalContentLayout.getPaddingLeft() - viewHolder.totalContentLayout.getPaddingRight(); 
	    	
	    	// After this block every parsed string is at least "" and parsedRbCount is at least 0,
	    	// so the block runs again only after setStatus or dropAllParsedValues.
	    	if (this.anythingParsedUnknown())
	    	{
	    		// обнулим, чтоб не парсить все время
	    		parsedText = ""; 
	    		parsedBtnContent = "";
	    		parsedResultContent = "";
	    		parsedRbContent = "";
	    		parsedChangeIgnoreState = "";
	    		parsedRbCount = 0;
	    		
	    		parsedTextAsHtml = null;
	    		parsedResultContentAsHtml = null;
	    		
	    		switch (this.skinType)
	    		{
	    			case EVENT_TYPE_WORD:
	    			{
	    				parsedText = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + SimpleXML.getTagValue(content, "word", "")	+ "</BODY></HTML>";
	    				break;
	    			}
	    			case EVENT_TYPE_HTMLTEXT:
	    			{
	    				parsedText = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + SimpleXML.getTagValue(content, "HTMLTEXT", "")	+ "</BODY></HTML>";
	    				break;
	    			}
	    			case EVENT_TYPE_DIALOG_YES_NO:
	    			{
	    				parsedText = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + SimpleXML.getTagValue(content, "DIALOGMSG", "")	+ "</BODY></HTML>";

	    				String initvalues = SimpleXML.getTagValue(content, "initvalues", "");
	    				// Result values default to 2 for yes and 3 for no when initvalues omits
	    				// them. A status equal to one of these selects that result text. Any other
	    				// status that does not match ignore selects the three buttons instead.
	    				int resultYesValue = SimpleXML.getIntTagValue(initvalues, "RESULT_YES_VALUE", 2);
	    				int resultNoValue = SimpleXML.getIntTagValue(initvalues, "RESULT_NO_VALUE", 3);
	    				int resultIgnoreValue = SimpleXML.getIntTagValue(initvalues, "RESULT_IGNORE_VALUE", EVENT_TYPE_DIALOG_YES_NO_IGNORE_STATUS);

	    				if ( this.status == resultYesValue )
	    				{
	    					parsedResultContent = SimpleXML.getTagValue(content, "RESULTYES", "");
	    				}
	    				else if ( this.status == resultNoValue)
	    				{
	    					parsedResultContent = SimpleXML.getTagValue(content, "RESULTNO", "");
	    				}
	    				else if ( this.status == resultIgnoreValue)
	    				{
	    					// The ignore result also sets the change-link text, which
	    					// fillViewForList shows next to the result.
	    					parsedResultContent = "Вы проигнорировали  ";
	    					parsedChangeIgnoreState = "Изменить";
	    				}
	    				else
	    				{
	    					// The captions and values are repacked as tags so the button branch
	    					// below can read them back without the original content.
	    					parsedBtnContent = 
	    						String.format("<BTNYES_CAPTION>%s</BTNYES_CAPTION><BTNYES_VALUE>%d</BTNYES_VALUE><BTNNO_CAPTION>%s</BTNNO_CAPTION><BTNNO_VALUE>%d</BTNNO_VALUE><BTNIGNORE_CAPTION>%s</BTNIGNORE_CAPTION><BTNIGNORE_VALUE>%d</BTNIGNORE_VALUE>", 
	    										SimpleXML.getTagValue(content, "BTNYES", ""), 
	    										resultYesValue, 
	    										SimpleXML.getTagValue(content, "BTNNO", ""),
	    										resultNoValue,
	    										"Игнорировать",
	    										resultIgnoreValue);
	    				}
	    				
	    				break;
	    			}
	    			case EVENT_TYPE_QUIZ:
	    			{
	    				parsedText = "<HTML><HEAD><title>Опрос: </title></HEAD>" + SimpleXML.getTagValue(content, "qwest", "") + "</BODY></HTML>";
	    				
	    				// Option count defaults to 2. Options are numbered from 1, and each
	    				// option's value equals its number, e.g. count 3 gives values 1, 2 and 3.
	    				parsedRbCount = SimpleXML.getIntTagValue(content, "count", 2);
	    				
	    				StringBuilder parseRbConStrBld = new StringBuilder();
	    				
	    				for (int tempRbInd = 1; tempRbInd <= parsedRbCount; tempRbInd++)
	    				{
	    					parseRbConStrBld.append(String.format("<rb_%d_caption>%s</rb_%d_caption><rb_%d_value>%d</rb_%d_value>", 
		    																tempRbInd,
		    																SimpleXML.getTagValue(content, "rb" + String.valueOf(tempRbInd), ""),
		    																tempRbInd,
		    																tempRbInd,
		    																tempRbInd,
		    																tempRbInd));
	    				}
	    				parsedRbContent = parseRbConStrBld.toString();
	    				// The quiz OK button always carries status 2 until a radio option rewrites
	    				// its tag.
	    				parsedBtnContent = String.format("<btn_caption>%s</btn_caption><btn_value>%d</btn_value>", 
	    													SimpleXML.getTagValue(content, "button", ""), 
	    													2);
	    				
	    				break;
	    			}
	    			default:
	    				parsedText = content;
	    				break;
	    		}
	    		
    			parsedTextAsHtml = Html.fromHtml(parsedText);

    			if (parsedResultContent.length() > 0)
    			{
    				parsedResultContentAsHtml = Html.fromHtml("<i>" + parsedResultContent + "</i>");
    			
    				// The change link is only prepared when there is a result to show it beside.
    				if (parsedChangeIgnoreState.length() > 0)
    					parsedChangeIgnoreStateAsHtml = Html.fromHtml("<u><font color=\"#0000ff\">" + parsedChangeIgnoreState +"</font></u>");
    			}
    			
    			if (this.isTalvovanNotificationImportant())
    			{
    				// иконка важности
    				Drawable d = ResImages.getDrawable("@drawable;vmg_forum_important_message").getConstantState().newDrawable().mutate();
    					 
    				if (d != null)
    				{
    				    // The icon is a square 1.1 times the message text size in pixels, e.g. 20
    				    // px text gives a 22 by 22 px icon.
    				    int impValueWidth = (int)(FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesTextSPSize(), null) * 1.1f);
    				        
    					d.setBounds(0, 0, impValueWidth, impValueWidth);
					 
    					String dummyHtml = "  ";
   						
					    SpannableStringBuilder builder = new SpannableStringBuilder(dummyHtml).append(parsedTextAsHtml);
						    
					    // The span covers only the first of two leading spaces, so the icon
					    // replaces that space and the second keeps a gap before the text.
					    builder.setSpan(new CenteredImageSpan(d, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					    parsedTextAsHtml = builder;
    				}
    			}
	    	}
	    	
    		int timePartWidthPixels = 0;
    		int timePartHeightPixels = 0;
	    	
	    	if (viewHolder.defNotificationTime != null)
	    	{
	    		fillTimeView(viewHolder.defNotificationTime, context);
	    		
	    		// Measured once and cached, so later binds reuse the same size until the caches
	    		// are dropped.
	    		if (this.timePartWidth < 0 || this.timePartHeight < 0)
	    		{
	    			viewHolder.defNotificationTime.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    			this.timePartWidth = viewHolder.defNotificationTime.getMeasuredWidth();
	    			this.timePartHeight = viewHolder.defNotificationTime.getMeasuredHeight();
				}
	    		
	    		timePartWidthPixels = this.timePartWidth;
	    		timePartHeightPixels = this.timePartHeight;
	    	}

	    	if (viewHolder.notificationText != null)
	    	{
	    		TextView tv = viewHolder.notificationText;
	
	    		// LinkMovementMethod is needed for links inside the HTML text to respond to taps.
	    		tv.setMovementMethod(LinkMovementMethod.getInstance());
	    		tv.setText( parsedTextAsHtml );
	    		tv.setLinkTextColor(Color.parseColor("#002880"));
	    		tv.setLinksClickable(true);
	    		tv.setTextColor(Color.parseColor("#000000"));
	    		
	    		FontController.setDefaultTypefaceToView(tv, context);
	    		FontController.setTextSizeToView(tv, FontAdjustmentRepresentationController.getMessagesTextSPSize());
	    		FontController.setLineSpacingToView(tv, FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesLineSpacingSPSize(), context), true);
	    	}
	    	
	    	LinearLayout notificationResult = viewHolder.notificationResult;
	    	LinearLayout buttonsLayout = viewHolder.buttonsLayout;
	    	LinearLayout buttonsTimeLayout = viewHolder.buttonsTimeLayout; 
	    	TextView notificationResultText = viewHolder.notificationResultText;
	    	TextView notificationResultChangeLink = viewHolder.notificationResultChangeLink;
	    	RadioGroup rb = viewHolder.radioButtons;
	    	
	    	boolean isNotificationButtons = false;
	    	boolean isNotificationResult = false;
	    	boolean isNotificationRb = false;
	    	
	    	// The quiz branch needs a positive option count and both packed strings. Non-quiz
	    	// skins leave parsedRbCount at 0, so they fall through to the dialog buttons or the
	    	// result.
	    	if (this.parsedRbCount > 0 && this.parsedRbContent.length() > 0 && this.parsedBtnContent.length() > 0)
	    	{
	    		String 	curRbCap = "";
	    		int curRbVal;
	    		
	    		// строим кнопку и заполняем группу опциями
	    		String btnCap = SimpleXML.getTagValue(parsedBtnContent, "btn_caption", "OK");
	    		Button dummyRbBtn = viewHolder.radioButtonsOkButton;

	    		int btnStatus = SimpleXML.getIntTagValue(parsedBtnContent, "btn_value", 2);
	    		// The holder's OK button is restyled and given the default status before the
	    		// options are added, so each option can retarget its tag.
	    		dummyRbBtn = getButtonWithStatus(dummyRbBtn, btnStatus, btnCap, btnCap, 0, context);
	    		
	    		removeAllRadioButtonsFromGroup(rb);
	    		
	    		for (int tempRbInd = 1; tempRbInd <= this.parsedRbCount; tempRbInd++)
	    		{
	                curRbCap = SimpleXML.getTagValue(this.parsedRbContent, "rb_" + String.valueOf(tempRbInd) + "_caption", "");
                
	                curRbVal = SimpleXML.getIntTagValue(this.parsedRbContent, "rb_" + String.valueOf(tempRbInd) + "_value", tempRbInd);
	                
		            // Options are inserted by position, ahead of any non-radio children the group
		            // keeps.
		            rb.addView(getRadioButtonWithStatus(curRbVal, curRbCap, context, dummyRbBtn), tempRbInd - 1);
	    		}
	    		
	    		isNotificationRb = true;
	    	}
	    	else if (parsedBtnContent.length() > 0 && buttonsLayout != null && buttonsTimeLayout != null)
	    	{	
	    		int notificationBottomWorkingWidth = realAvalibaleWidth;
	    		
	    		fillTimeView(viewHolder.buttonsTimeText, context);
	    		
	    		String yesCaption = SimpleXML.getTagValue(parsedBtnContent, "BTNYES_CAPTION", "");
	    		String noCaption = SimpleXML.getTagValue(parsedBtnContent, "BTNNO_CAPTION", "");
	    		String ignoreCaption = SimpleXML.getTagValue(parsedBtnContent, "BTNIGNORE_CAPTION", "");

		        // Joining all three captions gives one string whose text height sets a common
		        // height for all three buttons.
		        String commonCaptionContent = yesCaption + noCaption + ignoreCaption;
		        
		        // ширина под кнопки в одной строке со временем
		        int buttonsRowWidth = notificationBottomWorkingWidth - timePartWidthPixels;

		        Button yesControl = getButtonWithStatus(viewHolder.btnYes, SimpleXML.getIntTagValue(parsedBtnContent, "BTNYES_VALUE", 2)
		        		, yesCaption
		        		, commonCaptionContent
		        		, TALVOVAN_BTN_YES
		        		, context);
		        Button noControl = getButtonWithStatus(viewHolder.btnNo, SimpleXML.getIntTagValue(parsedBtnContent, "BTNNO_VALUE", 3)
		        		, noCaption
		        		, commonCaptionContent
		        		, TALVOVAN_BTN_NO
		        		, context);
		        Button ignoreControl = getButtonWithStatus(viewHolder.btnIgnore, SimpleXML.getIntTagValue(parsedBtnContent, "BTNIGNORE_VALUE", EVENT_TYPE_DIALOG_YES_NO_IGNORE_STATUS)
		        		, ignoreCaption
		        		, commonCaptionContent
		        		, TALVOVAN_BTN_IGNORE
		        		, context);
		    		
		        int realYesWidth = getButtonWidth(yesControl, context), realNoWidth = getButtonWidth(noControl, context), realBtnWidth = getButtonWidth(ignoreControl, context);
		    		
		        int maxHeightInRow = 0;
		        maxHeightInRow = invalidateMaxBtnHeight(maxHeightInRow, yesControl);
		        maxHeightInRow = invalidateMaxBtnHeight(maxHeightInRow, noControl);
		        maxHeightInRow = invalidateMaxBtnHeight(maxHeightInRow, ignoreControl);
		    							    	
		        // Buttons stay in their layout but are moved by margins. A negative left margin
		        // pulls a button back under the previous row and rowTop moves it down. With 300 px
		        // available and widths 120, 130 and 110, the first two share row one. The third,
		        // pushing the sum to 360, is retried with left margin -250 and a top one row
		        // lower.
		        if (realYesWidth + realNoWidth + realBtnWidth > buttonsRowWidth)
		        {
		        	// не влезают в одну строку со временем - раскладываем по строкам отступами
		        	ArrayList<Button> buttonLayoutViews = new ArrayList<Button>();
		        	buttonLayoutViews.add(yesControl);
		        	buttonLayoutViews.add(noControl);
		        	buttonLayoutViews.add(ignoreControl);
		        	
		        	int rowGap = FontController.getPixelsFromDP(5, context);
		        	int rowTop = 0;
		        	int rowMaxHeight = 0;
		        	int rowWidth = 0;
		        	int leftMargin = 0;
		        	int lastBtnWidth = 0;
		        	
		        	for (int btnInd = 0; btnInd < buttonLayoutViews.size(); btnInd++)
		        	{
		        		Button curBtn = buttonLayoutViews.get(btnInd);
		        		lastBtnWidth = getButtonWidth(curBtn, context);
		        		
		        		int curBtnHeight = getButtonHeight(curBtn);
		        		if (curBtnHeight > rowMaxHeight)
		        			rowMaxHeight = curBtnHeight;
		        		
		        		int newRowWidth = rowWidth + lastBtnWidth;
		        		if (newRowWidth < notificationBottomWorkingWidth)
		        		{
		        			setMarginsToView(curBtn, leftMargin, rowTop + rowGap);
		        			rowWidth = newRowWidth;
		        		}
		        		else
		        		{
		        			// A button as wide as the whole row is placed on its own, and the next
		        			// button is shifted left by its width.
		        			if (rowWidth == 0) // одна кнопка сама размером с целую строку
		        			{
		        				setMarginsToView(curBtn, leftMargin, rowTop + rowGap);
		        				leftMargin = -lastBtnWidth;
		        			}
		        			else // текущую кнопку перенесем в следующую строку
		        			{
		        				leftMargin = -rowWidth;
		        				rowTop = rowTop + rowMaxHeight + rowGap;
		        				// Stepping the index back retries the same button on the new row
		        				// with reset width and height.
		        				btnInd--;
		        			}
		        			
		        			rowMaxHeight = 0;
		        			rowWidth = 0;
		        		}
		        	}
		        	
		        	// Centres the time vertically against the last row's tallest button.
		        	int timeTopMargin = rowTop + rowGap + (rowMaxHeight - timePartHeightPixels) / 2;
		        	int timeLeftMargin;
		        	// The time stays beside the last row only when that row is non-empty and
		        	// narrower than the space left beside the time. Otherwise it drops one more
		        	// row down and shifts left by the last button's width.
		        	if (!(rowWidth != 0 && rowWidth < buttonsRowWidth))
		        	{
		        		// время не помещается в последнюю строку - уводим ниже
		        		timeTopMargin = timeTopMargin + rowGap + rowMaxHeight;
		        		timeLeftMargin = -lastBtnWidth;
		        	}
		        	else
		        	{
		        		timeLeftMargin = 0;
		        	}
		        	
		        	setMarginsToView(buttonsTimeLayout, timeLeftMargin, timeTopMargin);
		        }
		        else
		        {
		        	buttonsLayout.setPadding(0, FontController.getPixelsFromDP(5, context), 0, 0);
		        	setMarginsToView(yesControl, 0, 0);
		        	setMarginsToView(noControl, 0, 0);
		        	setMarginsToView(ignoreControl, 0, 0);
		        	// With every button on one line, the time is centred on the tallest one, e.g.
		        	// buttons 40 px high and time 20 px high give a 10 px top margin.
		        	setMarginsToView(buttonsTimeLayout, 0, (maxHeightInRow-timePartHeightPixels)/2);
		        }
		        
		        isNotificationButtons = true;
	    	}
	    	else if (parsedResultContent.length() > 0)
	    	{
	    		if (notificationResult != null)
	    		{
	    			notificationResult.setOrientation(LinearLayout.HORIZONTAL);
	    			LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    			resultLp.weight = 1.0f;
	    			notificationResult.setLayoutParams(resultLp);
	    			notificationResult.setGravity(Gravity.CENTER);
	    			
	    			if (notificationResultText != null)
	    				notificationResultText.setText(this.parsedResultContentAsHtml);
	    			
	    			if (notificationResultChangeLink != null)
	    			{
	    				if (this.parsedChangeIgnoreState.length() <= 0)
	    				{
	    					notificationResultChangeLink.setVisibility(View.GONE);
	    				}
	    				else
	    				{
	    					notificationResultChangeLink.setVisibility(View.VISIBLE);
	    					notificationResultChangeLink.setText(this.parsedChangeIgnoreStateAsHtml);
	    					// Status 1 matches neither the yes, no nor ignore default, so after a
	    					// click the re-parse shows the three buttons again, letting the user
	    					// answer anew.
	    					notificationResultChangeLink.setTag(String.format("<status>1</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", lastIncrId, sid));

	    					notificationResultChangeLink.setOnClickListener(new View.OnClickListener() {
		        			
	    						@Override
	    						public void onClick(View linkTextView)
	    						{
	    							if (linkTextView != null)
	    							{
	    								Object tag = linkTextView.getTag();
	    								String tagStr = tag.toString();

	    								int statusValue = SimpleXML.getIntTagValue(tagStr, "status", -1001);
	    								int lastIncrId = SimpleXML.getIntTagValue(tagStr, "lastIncrId", -1001);
	    								String sid = SimpleXML.getTagValue(tagStr, "sid", null);

	    								if (lastIncrId != -1001 && statusValue != -1001 && sid != null)
	    								{
	    									UcbSubscr.setUcbMsgStatus(lastIncrId, statusValue, "");

	    									setStatus(statusValue);
	    								}
	    							}
	    						}
	    					});
	    				}
	    			}
	    		}
	    		
	    		isNotificationResult = true;
	    	}
	        
	        if (notificationResult != null)
	        	notificationResult.setVisibility(isNotificationResult ? View.VISIBLE : View.GONE);
	        
	        if (buttonsLayout != null)
	        	buttonsLayout.setVisibility(isNotificationButtons ? View.VISIBLE : View.GONE);
	    	
	    	LinearLayout lowerPart = viewHolder.defBottomContentLayout;
	    	
	    	// Without buttons or options the time sits beside the text; otherwise the lower part
	    	// stacks vertically.
	    	if (lowerPart != null)
	    		lowerPart.setOrientation(!isNotificationButtons && !isNotificationRb ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	    	
	    	// With buttons shown, the time appears in buttonsTimeText beside them instead, so the
	    	// default time view is hidden.
	    	if (viewHolder.defNotificationTime != null)
	    		viewHolder.defNotificationTime.setVisibility(isNotificationButtons ? View.GONE : View.VISIBLE);
	    	
	    	if (rb != null)
	    		rb.setVisibility(isNotificationRb ? View.VISIBLE : View.GONE);
		    
	        // set block focus
			viewHolder.totalContentLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	        
	        // Only a positive leave status makes the whole card clickable. The click handler
	        // defaults to -1 and requires non-negative values and a non-empty sid.
	        int leaveStatus = getOnLeaveStatus();
	        if (leaveStatus > 0)
	        {
				viewHolder.totalContentLayout.setTag(String.format("<leavestatus>%d</leavestatus><lastIncrId>%d</lastIncrId><sid>%s</sid>", leaveStatus, lastIncrId, sid));

	        	viewHolder.totalContentLayout.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v)
	    			{
						if (v != null)
						{
			                Object tag = v.getTag();
			                String tagStr = tag.toString();

			                int leaveStatusValue = SimpleXML.getIntTagValue(tagStr, "leavestatus", -1);
			                int lastIncrId = SimpleXML.getIntTagValue(tagStr, "lastIncrId", -1);
			                String sid = SimpleXML.getTagValue(tagStr, "sid", null);
			                
							if (lastIncrId >= 0 && leaveStatusValue >= 0 && sid != null && sid.length() > 0)
							{
								UcbSubscr.setUcbMsgStatus(lastIncrId, leaveStatusValue, "");

								setStatus(leaveStatusValue);
							}
						}
	    			}
	    		});
	        }
	        else
	        {
				// Clearing the tag and listener keeps a card reusing this holder from sending a
				// status set up for an earlier item.
				viewHolder.totalContentLayout.setTag("");
				viewHolder.totalContentLayout.setOnClickListener(null);
	        }
    	}
    }

	/**
	 * Looks up the sender only for a positive id; returns null otherwise.
	 */
	public User getSender()
	{
		User ret = null;
		if (senderId > 0)
			ret = (User) Container.userCatalog.ensureElementByID(senderId);

		return ret;
	}
	
	/**
	 * Setting the same status keeps the caches; a different one drops them but does not redraw by
	 * itself.
	 */
	public void setStatus(int newStatus)
	{
		if (status != newStatus)
		{
			status = newStatus;
			
			// при следующем показе разберем заново
			dropAllParsedValues();
		}
	}

	/**
	 * Sends the status to UcbSubscr without changing the local status or the parse caches.
	 */
	public void setUcbStatus(int status) 
	{
		UcbSubscr.setUcbMsgStatus(lastIncrId, status, "");
	}

	public boolean isNotificationNew()
	{
		return this.status == 0 | this.showAsNew;
	}
	
	/**
	 * Style codes for getButtonWithStatus, giving green, red and white-with-black-text buttons;
	 * any other code gets the default blue.
	 */
	public static final int TALVOVAN_BTN_YES = 0x0001;
	public static final int TALVOVAN_BTN_NO = 0x0002;
	public static final int TALVOVAN_BTN_IGNORE = 0x0003;
	
	public boolean isTalvovanNotificationImportant()
	{
		return priority >= 6;
	}

	public boolean isTalvovanNotificationNeedAnswer()
	{
		return priority >= 3 && priority < 6;
	}
}
