/*
 * Keeps the link colour but draws no underline, because the override does not call URLSpan's
 * default drawing.
 */
package ru.talvovan.saharprom.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class CustomUrlSpan extends URLSpan
{
	public CustomUrlSpan(String url)
	{
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setColor(ds.linkColor);
	}

}
