/*
 * Static helpers shared by the job tests. They walk an activity's view tree, through
 * AppHarness.collect, and filter it by class, visibility, text, click listener or tag. Every
 * lookup calls views() again, so it sees the tree as it is at that moment. startNext takes the
 * next intent an activity queued and builds that activity, which is how the tests move from screen
 * to screen.
 */
package ru.talvovan.saharprom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Shared steps of the Pages / Notifications / Search job tests (not a test itself). */
final class PagesSupport {
    private PagesSupport() {
    }

    /**
     * Extra stand-in records: two service apps of the channel 5804 (ivanov uses 5901, 5902 can be added) and
     * notifications of each skin (yes/no needing an answer, a poll, an important word notification).
     */
    static final String[] EXTRA_SEED = {
            "element|4:5901|Склад онлайн|is_app=True;app_url=https://site.example/sklad/;app_name=Склад онлайн;app_description=Учёт остатков;talvovan_parent_group=4:5804",
            "element|4:5902|Биржа сахара|is_app=True;app_url=https://site.example/birzha/;app_name=Биржа сахара;app_description=Торги сахаром;talvovan_parent_group=4:5804",
            "channel|5804|Новости Сахарпрома|description=Канал новостей предприятия;talvovan_apps=4:5902",
            "follow|1001|4:5901|member",
            "notification|1001|500|Отдел продаж|Согласовать поставку?|EVENT_DIALOG_YESNO|4|BTNYES=Согласовать;BTNNO=Отклонить",
            "notification|1001|400|Отдел кадров|Удобное время собрания?|EVENT_QUIZ|4|rb1=Утро;rb2=Вечер;count=2;button=Ответить",
            "notification|1001|300|Дирекция|Срочно: проверка склада|EVENT_WORD|7|",
    };

    /**
     * Collects every view under the window's decor view in tree order, hidden ones included; the
     * callers filter them.
     */
    static List<View> views(Activity a) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        return views;
    }

    /** The texts of the shown text views, each in brackets, in view order. */
    static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a)) {
            // isShown is false if the view or any ancestor is not visible, so text on inactive
            // pages is skipped.
            if (v instanceof TextView && v.isShown()) sb.append('[').append(((TextView) v).getText()).append(']');
        }
        return sb.toString();
    }

    /**
     * The texts of the shown text views plus every row of the shown lists, as their adapters draw them (a list inside
     * a scroll view is measured one row high here, so its later rows are not laid out).
     */
    static String textsWithListRows(Activity a) {
        // Starts from texts(a), so a list row that is already laid out appears twice: once from
        // the window and once from its adapter.
        StringBuilder sb = new StringBuilder(texts(a));
        for (View v : views(a)) {
            if (!(v instanceof android.widget.ListView) || !v.isShown()) continue;
            android.widget.ListView list = (android.widget.ListView) v;
            // A shown list with no adapter yet has no rows to add.
            if (list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<View> row = new ArrayList<>();
                // getView with a null convertView builds a fresh row for each position,
                // independent of what the list has laid out.
                AppHarness.collect(list.getAdapter().getView(i, null, list), row);
                for (View r : row) {
                    // The fresh row is not attached to the window, so isShown would be false; only
                    // the view's own visibility is checked.
                    if (r instanceof TextView && r.getVisibility() == View.VISIBLE) sb.append('[').append(((TextView) r).getText()).append(']');
                }
            }
        }
        return sb.toString();
    }

    /** The shown view whose text is exactly the given one, or null. */
    static TextView shownText(Activity a, String text) {
        for (View v : views(a)) {
            // contentEquals compares characters, so a styled CharSequence still matches the plain
            // string.
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    /**
     * Returns the first shown view of the class in tree order, or null when none is shown.
     */
    static <T extends View> T first(Activity a, Class<T> cls) {
        for (View v : views(a)) {
            if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
        }
        return null;
    }

    /** The shown, clickable views whose tag matches, in view order. */
    static List<View> clickableTagged(Activity a, java.util.function.Predicate<Object> tag) {
        List<View> r = new ArrayList<>();
        for (View v : views(a)) {
            // Views with no click listener are skipped, so a tagged item that is not itself
            // clickable is not returned.
            if (v.isShown() && v.hasOnClickListeners() && v.getTag() != null && tag.test(v.getTag())) r.add(v);
        }
        return r;
    }

    /**
     * Null when no WebView is shown; otherwise the last URL that Robolectric recorded as loaded
     * into it.
     */
    static String loadedUrl(Activity a) {
        WebView w = first(a, WebView.class);
        return w == null ? null : shadowOf(w).getLastLoadedUrl();
    }

    /** Starts (as the system would) the activity the given one asked for last; null when none was asked for. */
    static Activity startNext(Activity from) throws Exception {
        // Robolectric removes the intent it returns from the queue, so each call yields the next
        // requested screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        // The class comes from the intent's component and the intent itself is passed in, so the
        // activity sees its extras. setup() runs it up to resumed.
        Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Gives the new screen time to load its data before the caller inspects it.
        AppHarness.idle(1500);
        return a;
    }
}
