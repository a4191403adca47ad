/*
 * Static helpers and two small classes shared by list fragments, each fragment passing in its own
 * views and small callbacks. A fragment builds its view once through createTotalViewOnce, and its
 * ViewsInit callback wires the list, search panel and date caption. Text typed in the search panel
 * reaches the fragment's OnSearchText, where findText and scrollListTo can find and show a
 * matching row. A DateScrollListener reacts to scrolling: it marks a UserActivity as active and
 * asks the fragment to refresh its date popup, which showDateOfFirstVisible can fill.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.DateCaptionController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Pieces shared by the list fragments OneForumFragment, OtherUserMessagesFragment and
 * TalvovanNotificationsFragment: the total view built once, the pager page taken out of its old
 * parent, the message font, the search panel, the date popup, scrolling the list to a row and the
 * "user is active on this screen" mark.
 */
final class ListFragmentHelper {

    /**
     * Only static members are used, so no instance is made.
     */
    private ListFragmentHelper() {
    }

    /**
     * Run once, right after the first inflate, to find and set up the views.
     */
    interface ViewsInit {
        void initViews(View view);
    }

    /** a value of a list item (java.util.function needs API 24, the app starts at 21) */
    interface ValueOf<T, V> {
        V of(T item);
    }

    interface OnSearchText {
        void onSearchText(String text);
    }

    /** The total view is inflated and set up once; later calls only invalidate it. */
    static View createTotalViewOnce(BaseFragment fragment, LayoutInflater inflater, ViewGroup container, int layoutId, ViewsInit init) {
        // The view is kept on the fragment, so later onCreateView calls reuse the same view and
        // its state instead of inflating again.
        if (fragment.getTotalView() == null) {
            View view = inflater.inflate(layoutId, container, false);
            fragment.setTotalView(view);
            init.initViews(view);
        } else {
            fragment.invalidateTotalView();
        }
        return fragment.getTotalView();
    }

    /** A page built once: when the pager adds it again it is taken out of its old parent first. */
    static View takeOutOfParent(View view) {
        // An Android view can have only one parent, and adding an attached view to another
        // container throws IllegalStateException.
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /** Typeface and text size of the messages. */
    static void setMessagesFont(BaseActivity activity, View... views) {
        // The size is read once and applied to every view with the default typeface.
        float textSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        for (View v : views) {
            FontController.setDefaultTypefaceToView(v, activity);
            FontController.setTextSizeToView(v, textSize);
        }
    }

    static DateCaptionController newDateCaption(Activity activity, View view, int dateLayoutId, int dateTextId) {
        DateCaptionController controller = new DateCaptionController();
        controller.activity = activity;
        controller.dateLayout = (RelativeLayout) view.findViewById(dateLayoutId);
        controller.dateTextView = (TextView) view.findViewById(dateTextId);
        return controller;
    }

    /** Shows the date of the first visible row; none when the list shows no row. */
    static <T> void showDateOfFirstVisible(ListView list, DateCaptionController caption, List<T> items, ValueOf<T, Integer> dateOf) {
        // items must not be null, since its size is read.
        if (list == null || caption == null)
            return;
        int first = list.getFirstVisiblePosition();
        // Example: an empty list gives first 0 >= size 0, so the caption is blanked.
        if (first < 0 || first >= items.size()) {
            DateCaptionController.setCaption("", caption);
            return;
        }
        DateCaptionController.setCaption(StringEx.getViewDateAndTimeAsStr(dateOf.of(items.get(first))), caption);
    }

    /** The list goes to the row once it is laid out (the row must still exist then). */
    static void scrollListTo(final ListView list, final List<?> items, final int position) {
        if (list == null)
            return;
        // post runs the selection after the pending layout. The bounds are checked again then
        // because the items may have changed in between.
        list.post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < items.size())
                    list.setSelection(position);
            }
        });
    }

    static void showNoMsgsCaption(TextView noMsgsText, ListView list, boolean empty) {
        // The fixed text is set every call. Only one of the text and the list is visible.
        noMsgsText.setText("Сообщений нет");
        noMsgsText.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** The search panel starts hidden; each change of its text is passed on. */
    static void initSearchPanel(View searchLayout, EditText searchEdit, final OnSearchText onSearchText) {
        searchLayout.setVisibility(View.GONE);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged passes the text on. It also fires for setText, which
            // startSearch relies on.
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { onSearchText.onSearchText(s.toString()); }
        });
    }

    static void showSearchPanel(Activity activity, View searchLayout, EditText searchEdit) {
        if (searchLayout == null)
            return;
        searchLayout.setVisibility(View.VISIBLE);
        BaseActivity.showSoftKeyboard(activity, searchEdit);
    }

    /** Opens the search panel with the given text (the text watcher runs the search). */
    static void startSearch(View searchLayout, EditText searchEdit, String text) {
        searchLayout.setVisibility(View.VISIBLE);
        searchEdit.setText(text);
    }

    /**
     * Puts the ids of the items whose text contains the search text (any case) into found, after
     * clearing it; returns the index of the last such item, or -1.
     */
    static <T> int findText(List<T> items, String text, RVS.ID.List found, ValueOf<T, String> textOf, ValueOf<T, RVS.ID> idOf) {
        // found is cleared even for empty text, which then gives -1.
        found.clear();
        // Example: " HEL " becomes "hel". With items "Hello" and "help me", both ids are added and
        // 1 is returned.
        String needle = StringEx.strDef(text, "").trim().toLowerCase();
        int lastFound = -1;
        if (needle.length() > 0) {
            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                // Null items are skipped, and a null item text counts as empty.
                if (item != null && StringEx.strDef(textOf.of(item), "").toLowerCase().contains(needle)) {
                    found.add(idOf.of(item));
                    lastFound = i;
                }
            }
        }
        return lastFound;
    }

    /**
     * "The user touched this kind of screen lately": the fragment of the kind on screen and the time
     * of the last touch.
     */
    static final class UserActivity {
        private final String tag;
        private final long timeoutMs;
        /**
         * 0 until the first markVisible, so nothing counts as active before that.
         */
        private long lastInteractionTime = 0L;
        private BaseFragment visibleFragment = null;

        UserActivity(String tag, long timeoutMs) {
            this.tag = tag;
            this.timeoutMs = timeoutMs;
        }

        /** True while a fragment of the kind is on screen and was touched within the timeout. */
        boolean isActive() {
            // The field is read once into a local, so both checks see the same fragment.
            BaseFragment f = visibleFragment;
            if (f == null || !f.fragmentShownToUser)
                return false;
            // elapsedRealtime does not follow wall-clock changes. Example: a timeout of 60000 ms
            // and a last touch 30000 ms ago give active.
            return (SystemClock.elapsedRealtime() - lastInteractionTime) < timeoutMs;
        }

        void markVisible(BaseFragment fragment, String reason) {
            lastInteractionTime = SystemClock.elapsedRealtime();
            visibleFragment = fragment;
            RVSLog.logVerbose(tag, "markScreenAsVisible " + StringEx.strDef(reason, ""));
        }

        void markHidden(BaseFragment fragment) {
            // Only the fragment marked last can clear the mark, so a late hide of an older
            // fragment leaves a newer one in place.
            if (visibleFragment == fragment)
                visibleFragment = null;
        }
    }

    /**
     * Scroll listener of a list with the date popup: a scroll that starts shows the date (and marks
     * the user active when a UserActivity is given).
     */
    abstract static class DateScrollListener implements AbsListView.OnScrollListener {
        private final BaseFragment fragment;
        private final UserActivity userActivity;

        DateScrollListener(BaseFragment fragment, UserActivity userActivity) {
            this.fragment = fragment;
            this.userActivity = userActivity;
        }

        @Override
        public void onScrollStateChanged(AbsListView v, int scrollState) {
            // Any non-idle state, touch scroll or fling, counts. The return to idle does nothing
            // here.
            if (scrollState != SCROLL_STATE_IDLE) {
                if (userActivity != null)
                    userActivity.markVisible(fragment, "scroll");
                fragment.invalidateDatePopupCaption();
            }
        }
    }
}
