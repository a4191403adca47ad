/*
 * Shows a messages screen for one catalog element, identified by a category id and an element id,
 * together with a collapsible live-status panel. onCreateView inflates the layout once and calls
 * initAllViews, which reads both ids from the start-argument bundle, puts a fixed "messages
 * unavailable" caption in place and hides the panel. onResume and configuration changes re-size
 * the panel through a runnable posted to the panel layout, which hands LiveStatusViewValidator the
 * current message, size limits and liveStatusExpanded. The panel button flips liveStatusExpanded
 * and re-runs the same sizing. doSaveStateToBundle writes the ids under the same key initAllViews
 * reads, so the screen can be rebuilt after recreation.
 */
package ru.talvovan.saharprom;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.LiveStatusViewValidator;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener{
    //переменные, хранимые в Bundle для восстановления
    private int catId = -1;
    private int elId = -1;

    //поля доступные для сохранения, но редко изменяемые
    private boolean liveStatusExpanded = false;

    //поля, не требующие сохранения и используемые для хранения данных
    private boolean viewsReady = false;

    //контролы экрана
    private LinearLayout liveStatusLayout;
    private ScrollView liveStatusScrollView;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImg;
    public void initAllViews(View inflatedView, Bundle savedInstanceState) {
        // A second call after setup does nothing, so views and ids are not bound twice.
        if (viewsReady) return;
        //set up controls
        if (inflatedView == null) return; //view is not ready
        //*****_______(От)Инициализация данных при помощи BundleIntentUtils (сразу перед инициализацией вьюшек)_______*****
            catId = -1;
            elId = -1;
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            // Parses the string made by Element.getElementAsString in doSaveStateToBundle; an
            // absent key yields "" for the parser, serID becomes catId and numID becomes elId.
            RVS.ID pid = Element.getIdsFromElementString(
                    BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", "")
            );
            catId = pid.serID;
            elId = pid.numID;
        }
        //*****_______Непосредственно инициализация вьюшек (заполнение их полей)_______*****
        LinearLayout noMsgLayout = (LinearLayout) inflatedView.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMsgText = (TextView) inflatedView.findViewById(R.id.oneElementNoMessagesCaptionView);
        FontController.setDefaultTypefaceToView(noMsgText, getParentBaseActivity());
        FontController.setTextSizeToView(noMsgText, FontAdjustmentRepresentationController.getMessagesTextSPSize());
        noMsgText.setIncludeFontPadding(false);
        FontController.invalidateCenterTextInView(noMsgText, getParentBaseActivity());
        // Padding equals the caption's text size in pixels, read after the size is set; for
        // example a 24 px text gives 24 px on all four sides.
        int padding = (int) noMsgText.getTextSize();
        noMsgLayout.setPadding(padding, padding, padding, padding);
        noMsgLayout.setBackground(null); //remove border
        noMsgText.setText("Сообщения недоступны");
        //*****_______Приведение вьюшек в соответствие с полями_______*****
        liveStatusScrollView = (ScrollView) inflatedView.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) inflatedView.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = (TextView) inflatedView.findViewById(R.id.oneElementMessagesLiveStatusText);
        FontController.setTextSizeToViewMedium(liveStatusText);
        liveStatusBtnLayout = (RelativeLayout) inflatedView.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImg = (ImageView) inflatedView.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        // The panel starts hidden; its later state comes from invalidateLiveStatusLayout.
        if (liveStatusLayout != null) liveStatusLayout.setVisibility(View.GONE);
        viewsReady = true;
    }
    //*****=====Working=====*****
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner ">" entry is logged first, because it is the argument of the "<" call, and its
        // return value is passed on to that call.
        RVS.logLoadTest("OEMF.onActivityCreated<", RVS.logLoadTest("OEMF.onActivityCreated>", 0L));
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //***********_______Существует ли totalView_______**********
        if (getTotalView() == null) {
            //***********_______Если нет - инициализируем_______***********
            View view = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false); //don't attach to root
            // Cleared so that initAllViews does not return early for the freshly inflated view.
            viewsReady = false;
            setTotalView(view);
            initAllViews(view, savedInstanceState);
        } else {
            //***********_______Если да - передаем на анализ методу invalidateTotalView_______**********
            invalidateTotalView();
        }
        return getTotalView();
    }
    //*****_______Методы, связанные с жизненным циклом программы_______*****
    public static String getLastInfo(int catId, int elId) {
        // For example catId 3 and elId 7 give "3:7=messages".
        return String.format("%d:%d=messages", catId, elId);
    }
    @Override public String getActivityInfoForLast() {
        return getLastInfo(catId, elId);
    }
    @Override public void onStart() {
        super.onStart();
        // The tab is refreshed with this fragment's tag on both start and resume.
        invalidateTab(getTag());
    }
    @Override public void onResume() {
        super.onResume();
        invalidateTab(getTag());
        // The panel is re-sized on each resume, since the space it may use can differ from the
        // last layout.
        invalidateLiveStatusLayout();
    }
    @Override public void onStop() {
        super.onStop();
        liveStatusExpanded = false;
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateLiveStatusLayout(); //on change configuration
    }
    //*****_______Методы, связанные с контролами_______*****
    //no live status message is available for the element
    private String getCurrElementLiveMsg()
    {
        // Always null, so the validator always receives a null message.
        String elLiveMsg = null;
        return elLiveMsg;
    }
    //*****_______методы, закрытые или открытые, но которые не относятся к остальной логике_______*****
    public Runnable invalidateLiveStatusLayoutRunnable = null;
    private void invalidateLiveStatusLayout() {
        //*****_______determine new layout sizes_____*****
        if (invalidateLiveStatusLayoutRunnable == null) {
            invalidateLiveStatusLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    String elLiveMsg = getCurrElementLiveMsg();
                    // The 10 dp button size is converted to pixels for the current display.
                    int resizeBtnSizeInPx = FontController.getPixelsFromDP(10.0f, getActivity());
                    Point availableSize = OneElementMessagesFragment.this.getAvailableScreenSize();
                    int maxX = availableSize.x;
                    // The panel may use the full available width and half the height; for a
                    // 1080x1920 area this gives maxX 1080 and maxY 960.
                    int maxY = availableSize.y / 2;
                    //*****_______invalidating_____*****
                    SpannableStringBuilder elStatusMsg = (elLiveMsg != null ? new SpannableStringBuilder(elLiveMsg) : null);
                    LiveStatusViewValidator.LiveStatusValidateResult res = LiveStatusViewValidator.invalidateLiveStatusView(
                            liveStatusScrollView, liveStatusLayout, liveStatusText,
                            liveStatusBtnLayout, liveStatusBtnImg,
                            elStatusMsg, true,
                            maxX, maxY, resizeBtnSizeInPx,
                            liveStatusExpanded,
                            new View.OnClickListener() { //on onClick listener for button
                                @Override
                                public void onClick(View view) {
                                    // Toggles the flag, then runs the whole sizing again with the
                                    // new value.
                                    liveStatusExpanded = !liveStatusExpanded;
                                    OneElementMessagesFragment.this.invalidateLiveStatusLayout();
                                }
                            }
                    );
                    // The validator may change the requested state, so its result replaces the
                    // flag.
                    liveStatusExpanded = res.nowExpanded; //invalidated value
                    // A one-line message cannot expand, so the flag is forced to false.
                    if (res.oneLine) liveStatusExpanded = false; //ignore expanding
                }
            };
        }
        if (liveStatusLayout != null) {
            // Posting to the layout's queue runs the sizing after the current layout pass; nothing
            // is posted while the panel view is not yet bound.
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.safeRunOnUiThread(OneElementMessagesFragment.this, invalidateLiveStatusLayoutRunnable);
                }
            });
        }
    }
    //*****_______Методы, связанные с обработчиками собщений_______*****
    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; any message it does not consume is reported as
        // unhandled.
        if (super.handleMessage(msg)) return true;
        switch (msg.what) {
            default: //unhandled message
                break;
        }
        return false;
    }
    //*****_______Методы, связанные с кликами_______*****
    @Override
    public void onClick(View view) {
    }
    //*****_______Методы, переопределяющие родительские с целью сохранения состояния_______*****
    @Override public void doSaveStateToBundle(Bundle outState) {
        // Without a bundle nothing is written.
        if (outState == null) return;
        //save state block
        try {
            // Uses the same key and string format that initAllViews parses on recreation.
            BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(catId, elId));
        } catch (Exception e) {
        }
    }
    //*****_______Различные методы_______*****
    @Override public String getFragmentCurrentStateDescription() {
        // For example catId 3 and elId 7 give "OneElementMessagesFragment>element=3:7".
        return String.format("OneElementMessagesFragment>%s",
            String.format("element=%d:%d", catId, elId)
        );
    }
}
