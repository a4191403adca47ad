/*
 * A BackgroundColorSpan subtype that takes the colour as an int; its own class lets these spans be
 * found apart from other background spans.
 */
package ru.talvovan.saharprom.utils;

import android.text.style.BackgroundColorSpan;

public class SearchHighlightSpan extends BackgroundColorSpan {
	
	public SearchHighlightSpan(int value) {
		super(value);
	}
}
