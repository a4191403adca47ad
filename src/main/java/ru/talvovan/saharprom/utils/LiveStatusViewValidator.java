/*
 * Lays out a status panel whose text can be collapsed behind an expand icon, and reports the
 * resulting state to the caller. The method decides between three cases: empty content, text that
 * fits on one line, and longer text. For each case it sets the text view's line limits, ellipsis,
 * padding and scroll bars, shows or hides the expand control, and sizes the scroll view. Line
 * counts and heights come from FontController, measured with the text view's paint. Because only
 * the flags in the returned result record the decision, the caller has to pass needToExpand back
 * in to toggle the panel.
 */
package ru.talvovan.saharprom.utils;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.saharprom.network.RVS;

public class LiveStatusViewValidator {

	public static class LiveStatusValidateResult
	{
		//слкжить в true, если текст статуса не пустой. иначе - false
		public boolean visible = false;

		//слкжить в true, если список раскрыт. иначе - false
		public boolean nowExpanded = false;
		
		//слкжить в true, если однострочный. иначе - false
		public boolean oneLine = false;

	}
	
	public static LiveStatusValidateResult invalidateLiveStatusView(
			ScrollView svContent,
			LinearLayout llContent,
			TextView tvContent,
			RelativeLayout rlExpand,
			ImageView ivExpand,
			SpannableStringBuilder content,
			boolean needToCollapseIfPossible,
			int fullWidth,
			int fullHeight,
			int height_IfRan,
			boolean needToExpand,
			View.OnClickListener expandClickListener
			) {
		// When any of the five views is null, the method returns at once with every flag false and
		// no view changed.
		LiveStatusValidateResult result = new LiveStatusValidateResult();
		if ((svContent == null) || (llContent == null) || (tvContent == null) ||
			(rlExpand == null) || (ivExpand == null)) return result;
		
		// Null and zero-length content both count as empty. Empty content skips all text setup
		// below and only hides the container at the end, so the text view keeps whatever text it
		// held before.
		boolean isEmpty = (content==null) || (content.length()<=0);
		
		result.visible = !isEmpty;
		
		RVS.logForDevelopment("LIVESTATUSTEST", String.format("w=%d h=%d expand=%s", fullWidth, fullHeight, String.valueOf(needToExpand)));


		int viewHeight_CollapseIsNow = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		if (!isEmpty)
		{
			if (needToCollapseIfPossible)
			{
				// The width for the text is the full width less the container's left padding and
				// height_IfRan, the same amount the one-line and non-collapsing branches reserve
				// as right padding.
				int availableWidth = fullWidth
						-llContent.getPaddingLeft()-height_IfRan;
				
				int lineCountAll = FontController.getLinesCountForPaintedText(content, tvContent.getPaint(), availableWidth);
				
				if (lineCountAll == 1) //если 1 строка - показываем клиенту
				{
					RVS.logForDevelopment("LIVESTATUSTEST", "only one line");
					tvContent.setMinLines(0);
					tvContent.setMaxLines(1);
					tvContent.setEllipsize(null);
					
					// A single line needs no expand control, so it is hidden and its space is kept
					// as the container's right padding instead.
					rlExpand.setVisibility(View.GONE);
					tvContent.setVerticalScrollBarEnabled(false);
					
					llContent.setPadding(llContent.getPaddingLeft(),
							llContent.getPaddingTop(),
							height_IfRan,
							llContent.getPaddingBottom());

					
					tvContent.setPadding(tvContent.getPaddingLeft(),
							tvContent.getPaddingTop(),
							0,
							tvContent.getPaddingBottom());

					viewHeight_CollapseIsNow = ViewGroup.LayoutParams.WRAP_CONTENT;
					
					result.nowExpanded = false;
					result.oneLine = true;
				}
				else
				{
					// Any line count other than one lands here: the expand control is shown and
					// the flag mirrors needToExpand.
					result.nowExpanded = needToExpand;
					
					ivExpand.setImageDrawable((needToExpand)?
							ResImages.getDrawable("@drawable;vmg_info_up") :
							ResImages.getDrawable("@drawable;vmg_info_down"));
					
					ivExpand.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					
					// In the collapsed state these defaults stay unchanged, so the text is capped
					// at one line with an end ellipsis and the scroll view wraps its content.
					int lineCount = 1;
					boolean needToShowScrollBars = false;
					int heightForScrollView = ViewGroup.LayoutParams.WRAP_CONTENT;
					
					if (needToExpand)
					{
						int availableHeight = fullHeight-tvContent.getPaddingTop()-tvContent.getPaddingBottom();						
						// When expanded, the width shrinks further by the container's left padding
						// and the measured icon width, so lines are counted for text sitting
						// beside the icon.
						availableWidth = availableWidth
								-llContent.getPaddingLeft()-ivExpand.getMeasuredWidth();
						
						FontController.LineCountForPaintedTextResult lineCountRes = 
								FontController.getLinesCountForPaintedTextForMaxHeight(content, tvContent.getPaint(), availableWidth, availableHeight);
						
						lineCount = lineCountRes.lineCount;
						int totalLinesHeight = lineCountRes.linesHeight;
						RVS.logForDevelopment("LIVESTATUSTEST", String.format("lineCountRes lineCount=%d totalHeight=%d totalLinesHeightIsMore=%s",
								lineCountRes.lineCount, lineCountRes.linesHeight, String.valueOf(lineCountRes.totalLinesHeightIsMore)));
						
						if (totalLinesHeight<=0)
						{
							heightForScrollView = ViewGroup.LayoutParams.WRAP_CONTENT;
							needToShowScrollBars = false;
						}
						else
						{
							needToShowScrollBars = (totalLinesHeight>availableHeight) || (lineCountRes.totalLinesHeightIsMore);
							// The scroll view height is the lines height plus the text view's
							// vertical padding: 300 px of lines with 8 px at top and bottom give
							// 316. A non-positive lines height falls back to wrap content.
							heightForScrollView = totalLinesHeight
									+tvContent.getPaddingTop()+tvContent.getPaddingBottom();
						}
						
						RVS.logForDevelopment("LIVESTATUSTEST", String.format("heightForScrollView=%d needToShowScrollBars=%s",
								heightForScrollView, String.valueOf(needToShowScrollBars)));
					}
					
					viewHeight_CollapseIsNow = heightForScrollView;
					
					// With the expand control beside the text, the container's right padding is
					// cleared instead of reserving height_IfRan.
					llContent.setPadding(llContent.getPaddingLeft(), llContent.getPaddingTop(),
							0,
							llContent.getPaddingBottom());
					
					tvContent.setPadding(tvContent.getPaddingLeft(),
							tvContent.getPaddingTop(),
							0,
							tvContent.getPaddingBottom());
										
					tvContent.setMinLines(0);
					// Expanded text has no line limit and can scroll; collapsed text is limited to
					// lineCount, which is 1 on that path.
					tvContent.setMaxLines((needToExpand)?(Integer.MAX_VALUE):lineCount);
					
					tvContent.setEllipsize((needToExpand)?(null):TextUtils.TruncateAt.END);
					
					tvContent.setVerticalScrollBarEnabled(needToExpand);
					
					
					ivExpand.setOnClickListener(expandClickListener);
					
					rlExpand.setVisibility(View.VISIBLE);
				}
				
			}
			else
			{
				// Without collapsing, the whole text is shown with no line limit and no expand
				// control.
				tvContent.setMinLines(0);
				tvContent.setMaxLines(Integer.MAX_VALUE);
				tvContent.setEllipsize(null);
				
				rlExpand.setVisibility(View.GONE);
				tvContent.setVerticalScrollBarEnabled(false);				
				tvContent.setVerticalScrollBarEnabled(false);
				
				llContent.setPadding(llContent.getPaddingLeft(),
						llContent.getPaddingTop(),
						height_IfRan,
						llContent.getPaddingBottom());
				
				tvContent.setPadding(tvContent.getPaddingLeft(),
						tvContent.getPaddingTop(),
						0,
						tvContent.getPaddingBottom());

				viewHeight_CollapseIsNow = ViewGroup.LayoutParams.WRAP_CONTENT;

				result.nowExpanded = false;
			}
			
			tvContent.setText(content);
			
			// The height is wrap content except in the expanded multi-line case. setLayoutParams
			// is called so the scroll view picks up the changed height.
			ViewGroup.LayoutParams params = svContent.getLayoutParams();
			params.height = viewHeight_CollapseIsNow
					;
			svContent.setLayoutParams(params);
		}

		// The container is hidden exactly when the content is empty, and result.visible carries
		// the same decision back to the caller.
		llContent.setVisibility((isEmpty)?View.GONE:View.VISIBLE);		
		
		return result;
	}
	
}
