/*
 * An edit text that adds three things to AppCompatEditText. A listener can intercept keys before
 * the input method sees them. Yellow rectangles are drawn under search matches given as start
 * offsets plus a search string. The field also switches between an edit mode and a preview mode in
 * which links are clickable. Highlighting only appears after both a search string and positions
 * are set and showSelection is turned on.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class EditTextWithKeyPrelistener extends AppCompatEditText
{
	public EditTextWithKeyPrelistener(Context context)
	{
		super(context);
	}

	public EditTextWithKeyPrelistener(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Optional; when null, keys go straight to the default pre-IME handling.
	 */
	private onKeyPreListener keyPreListener = null;

	public void setOnKeyPreListener(onKeyPreListener iFaceListener)
	{
		keyPreListener = iFaceListener;
	}

	public interface onKeyPreListener
	{
		boolean onKeyPreListen(EditText editText, int keyCode, KeyEvent event);
	}

	/**
	 * The listener runs first; if it returns true the default handling is skipped, so it can
	 * consume keys such as back.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		boolean res = false;
		if(keyPreListener != null)
			res = keyPreListener.onKeyPreListen(this, keyCode, event);

		if (!res)
			res = super.onKeyPreIme(keyCode, event);

		return res;
	}

	private boolean showSelection = false;
	private ArrayList<Integer> searchPositions = new ArrayList<>();
	private String searchStr = null;
	private Paint ownPaint;
	private Rect ownRect;

	/**
	 * Created once; the paint's text size is taken at first draw and later size changes do not
	 * update it.
	 */
	private void initPaintRect()
	{
		if (ownRect == null || ownPaint == null)
		{
			ownRect = new Rect();
			ownPaint = new Paint();
			ownPaint.setTextSize(getTextSize());
			ownPaint.setColor(Color.parseColor("#ffff00"));
		}
	}

	/**
	 * Every condition must hold: the flag is on, the search text is non-empty and at least one
	 * position is set.
	 */
	public boolean isShowSelection()
	{
		return showSelection && searchStr != null && searchStr.length() > 0 &&
				searchPositions != null && searchPositions.size() > 0;
	}

	public void setSearchStr(String searchStr)
	{
		this.searchStr = searchStr;
	}

	/**
	 * The list is kept by reference, so turning selection off clears the caller's list as well.
	 */
	public void setSearchPositions(ArrayList<Integer> searchPositions)
	{
		this.searchPositions = searchPositions;
	}

	/**
	 * Acts only on a real change; turning it off discards the search string and positions before
	 * redrawing.
	 */
	public void setShowSelection(boolean showSelection)
	{
		if (this.showSelection != showSelection)
		{
			this.showSelection = showSelection;
			if (!this.showSelection)
			{
				searchStr = null;
				if (this.searchPositions != null)
					this.searchPositions.clear();
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Highlights are painted before super.onDraw so the text is drawn over them.
		if (isShowSelection())
		{
			initPaintRect();
			Rect lineBounds = new Rect();
			int searchLen = searchStr.length();
			Layout layout = getLayout();
			if (layout != null)
			{
				for (int i = 0; i < searchPositions.size(); i++)
				{
					int highlightStart = searchPositions.get(i);
					// The end is exclusive: a match at 10 of "abc" covers offsets 10 to 13.
					int highlightEnd = highlightStart + searchLen;
					int lineTopIndex = layout.getLineForOffset(highlightStart);
					int lineBottomIndex = layout.getLineForOffset(highlightEnd);
					if (lineTopIndex == lineBottomIndex)
					{
						//here only if phrase is in one line
						float leftEdge = layout.getPrimaryHorizontal(highlightStart);
						float rightEdge = layout.getPrimaryHorizontal(highlightEnd);
						layout.getLineBounds(lineTopIndex, lineBounds);
						int startY = lineBounds.top + getTotalPaddingTop();
						int endY = lineBounds.bottom + getTotalPaddingTop();
						// Layout x is relative to the text area, so left padding is added; y is
						// shifted by the top padding likewise.
						canvas.drawRect(leftEdge + getPaddingLeft(), startY, rightEdge + getPaddingLeft(), endY, ownPaint);
					}
					else
					{
						//here phrase spans several lines; all but the last are filled to the line's right edge
						for (int j = lineTopIndex; j <= lineBottomIndex; j++)
						{
							int layoutStart = 0;
							int layoutEnd = 0;
							boolean isMiddle = true;
							// The first line runs from the match start, middle lines take their
							// whole line, and the last line ends at the match end.
							if (j == lineTopIndex)
							{
								layoutStart = highlightStart;
								layoutEnd = layout.getLineEnd(j);
							}
							else if (j == lineBottomIndex)
							{
								layoutStart = layout.getLineStart(j);
								layoutEnd = highlightEnd;
								isMiddle = false;
							}
							else
							{
								layoutStart = layout.getLineStart(j);
								layoutEnd = layout.getLineEnd(j);
							}
							float leftEdge = layout.getPrimaryHorizontal(layoutStart) + getPaddingLeft();
							layout.getLineBounds(j, lineBounds);
							int startY = lineBounds.top + getTotalPaddingTop();
							int endY = lineBounds.bottom + getTotalPaddingTop();
							// isMiddle is still true on the first line, so the first and middle
							// lines are filled to lineBounds.right.
							float rightEdge = isMiddle ? lineBounds.right : layout.getPrimaryHorizontal(layoutEnd) + getPaddingLeft();
							canvas.drawRect(leftEdge, startY, rightEdge, endY, ownPaint);
						}
					}
				}
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Returns the line top in layout coordinates without padding, or -1 before the layout exists.
	 */
	public int getOffsetTop(int charIndex)
	{
		Layout layout = getLayout();
		if (layout != null)
		{
			int line = layout.getLineForOffset(charIndex);
			Rect lineBounds = new Rect();
			layout.getLineBounds(line, lineBounds);
			return lineBounds.top;
		}
		return -1;
	}

	//-------------------------- preview-mode/edit-mode --------------------
	public static final int EDIT_MODE_PREVIEW = 0;
	public static final int EDIT_MODE_EDIT = 1;
	/**
	 * A new field starts in edit mode.
	 */
	private int editMode = EDIT_MODE_EDIT;

	public boolean isEditMode()
	{
		return editMode == EDIT_MODE_EDIT;
	}

	public boolean isPreview()
	{
		return editMode == EDIT_MODE_PREVIEW;
	}

	public void setPreviewMode()
	{
		setEditMode(EDIT_MODE_PREVIEW);
	}

	public void setEditMode()
	{
		setEditMode(EDIT_MODE_EDIT);
	}

	/**
	 * Does nothing if the mode is unchanged; edit mode shows the cursor and makes links
	 * non-clickable, while preview mode hides the cursor and makes links clickable.
	 */
	private void setEditMode(int mode)
	{
		if (editMode != mode)
		{
			editMode = mode;
			boolean edit = isEditMode();
			setCursorVisible(edit);
			setLinksClickable(!edit);
		}
	}
	//----------------------------------------------------------------------
}
