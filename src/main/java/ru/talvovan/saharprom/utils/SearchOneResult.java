/*
 * Search calls this once for each matching row, with the cursor positioned on that row, to build
 * the object it buffers and posts.
 */
package ru.talvovan.saharprom.utils;

import android.database.Cursor;

public interface SearchOneResult {
	public Object createSearchResultObject(Cursor currentRecord);
}
