/*
 * Developer screen that lists the tables of the application database in a spinner, shows a chosen
 * table's rows in a scrollable grid and runs any SQL typed into the edit field. Table names and
 * query results both come from DB.getData, which returns a list holding a result cursor at index 0
 * and a status cursor at index 1. Choosing a table writes a SELECT for it into the edit field and
 * runs it through runQuery, the same path the button uses. runQuery rebuilds the whole grid on
 * every call, draws at most MAX_ROWS_SHOWN rows and closes every cursor it reads.
 */
package ru.talvovan.saharprom;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Developer screen (opened from FontTestActivity): lists the tables of the application database,
 * shows the rows of the chosen one and runs any query typed in, through DB.getData.
 */
public class AndroidDatabaseManager extends BaseActivity {

    private static final String TAG = "ADBM";
    /**
     * Upper bound on rows drawn per query; the status line still reports the cursor's full count,
     * so a larger result is only cut on screen.
     */
    private static final int MAX_ROWS_SHOWN = 500;

    private Spinner tablesSpinner = null;
    private EditText queryEdit = null;
    private TextView statusText = null;
    private TableLayout resultTable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so that BaseActivity.onStart and onResume never record
        // this screen as the last activity.
        needToStoreLast = false;
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(10, 10, 10, 10);

        tablesSpinner = new Spinner(this);
        root.addView(tablesSpinner);

        queryEdit = new EditText(this);
        queryEdit.setHint("SQL");
        root.addView(queryEdit);

        Button runBtn = new Button(this);
        runBtn.setText("Выполнить");
        root.addView(runBtn);

        statusText = new TextView(this);
        root.addView(statusText);

        resultTable = new TableLayout(this);
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        hScroll.addView(resultTable);
        ScrollView vScroll = new ScrollView(this);
        vScroll.addView(hScroll);
        // Zero height with weight 1 gives the grid all the height left under the controls; the
        // vertical scroll wraps the horizontal one so wide and long results both scroll.
        root.addView(vScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        // The action bar is built later, in BaseActivity.onPostCreate, and takes its caption from
        // getTitle, which this call has already set.
        setTitleForActivity("База данных");

        // Table names are read once, when the screen is created; tables made later by a typed
        // query only appear after the screen is reopened.
        final ArrayList<String> tables = loadTableNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tables);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tablesSpinner.setAdapter(adapter);
        tablesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < tables.size()) {
                    String query = "SELECT * FROM " + tables.get(position);
                    queryEdit.setText(query);
                    // The Spinner also reports its initial selection, so opening the screen shows
                    // the rows of the first table in name order.
                    runQuery(query);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        runBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the grid being rebuilt.
                hideSoftKeyboard(AndroidDatabaseManager.this, queryEdit);
                runQuery(queryEdit.getText().toString());
            }
        });
    }

    private ArrayList<String> loadTableNames() {
        ArrayList<String> names = new ArrayList<>();
        // getData's list is read by position: index 0 is the result cursor, which may be null, and
        // index 1 is a status cursor that closeStatus releases.
        ArrayList<Cursor> res = DB.getInstance().getData("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
        Cursor c = res.get(0);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        names.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        closeStatus(res);
        return names;
    }

    /**
     * Closes only the status cursor at index 1, and only when the list is long enough to hold one;
     * each caller closes the result cursor itself.
     */
    private static void closeStatus(ArrayList<Cursor> res) {
        if (res.size() > 1 && res.get(1) != null) {
            res.get(1).close();
        }
    }

    private void runQuery(String query) {
        // The old grid is cleared first, so an empty query or a query with no result cursor leaves
        // an empty grid under the new status text.
        resultTable.removeAllViews();
        if (query == null || query.trim().length() == 0) {
            statusText.setText("Пустой запрос");
            return;
        }
        RVSLog.logInfo(TAG, "query: " + query);
        ArrayList<Cursor> res = DB.getInstance().getData(query);
        String status = "";
        Cursor statusCursor = res.get(1);
        // The status message is the first column of the status cursor's last row; it is read here,
        // before closeStatus closes that cursor.
        if (statusCursor != null && statusCursor.moveToLast()) {
            status = statusCursor.getString(0);
        }
        closeStatus(res);
        Cursor c = res.get(0);
        // A null result cursor (for example from a statement that returns no rows) shows only the
        // status and "no rows".
        if (c == null) {
            statusText.setText(String.format("%s: нет строк", status));
            return;
        }
        try {
            TableRow header = new TableRow(this);
            // The header row is built from the column names, so it appears even when the result
            // has no rows.
            for (String column : c.getColumnNames()) {
                header.addView(createCell(column, true));
            }
            resultTable.addView(header);
            int shown = 0;
            if (c.moveToFirst()) {
                do {
                    TableRow row = new TableRow(this);
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String value;
                        try {
                            // BLOB columns are never read as text; a column getString can't
                            // convert shows "(?)" and a SQL NULL shows "NULL".
                            value = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i);
                        } catch (Exception e) {
                            value = "(?)";
                        }
                        row.addView(createCell(value == null ? "NULL" : value, false));
                    }
                    resultTable.addView(row);
                    shown++;
                } while (shown < MAX_ROWS_SHOWN && c.moveToNext());
            }
            statusText.setText(String.format("%s: %d строк (показано %d)", status, c.getCount(), shown));
        } finally {
            c.close();
        }
    }

    /**
     * Grid cell limited to three lines; header cells get white text on a fixed fill colour.
     */
    private TextView createCell(String text, boolean header) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setPadding(8, 4, 8, 4);
        cell.setGravity(Gravity.START);
        cell.setMaxLines(3);
        if (header) {
            cell.setTextColor(Color.WHITE);
            cell.setBackgroundColor(Color.parseColor("#2E5A8C"));
        }
        return cell;
    }

    @Override
    public boolean contextMenuVisible() {
        // Keeps the options button hidden; showOptionsPopup also returns at once when this is
        // false.
        return false;
    }
}
