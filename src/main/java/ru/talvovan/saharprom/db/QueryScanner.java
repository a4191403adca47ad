/*
 * Reads every statement of a raw SQL script into a list up front and hands them out one at a time.
 * getRawInputStream opens the resource, the constructor reads all statements through SqlResReader,
 * and hasNextQuery and getNextQuery walk the list with a single position cursor.
 */
package ru.talvovan.saharprom.db;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.talvovan.saharprom.utils.SqlResReader;

/**
 * Перебор SQL-запросов скрипта из res/raw (разбор - utils/SqlResReader: комментарии "//",
 * запросы заканчиваются ";").
 */
class QueryScanner {
    private final List<String> queries;
    private int position = 0;

    /**
     * Открывает res/raw/&lt;rawName&gt;; если ресурса нет - FileNotFoundException.
     */
    static InputStream getRawInputStream(Context context, String rawName) throws IOException {
        // The SqlResReader instance is not kept; only the static getInputStream lookup that
        // follows is used. A null context skips the construction.
        if (context != null)
            new SqlResReader(context);
        InputStream is = SqlResReader.getInputStream(rawName);
        if (is == null)
            throw new FileNotFoundException("raw resource not found: " + rawName);
        return is;
    }

    QueryScanner(InputStream is) throws IOException {
        queries = SqlResReader.getAllQueries(is);
    }

    boolean hasNextQuery() {
        // Skips blank statements and moves position past them, so this check changes state even
        // though it only answers a question.
        while (position < queries.size() && queries.get(position).trim().length() == 0)
            position++;
        return position < queries.size();
    }

    String getNextQuery() {
        if (!hasNextQuery())
            return null;
        // Returns the trimmed statement and advances position by one; once the list is used up,
        // returns null.
        return queries.get(position++).trim();
    }
}
