/*
 * Shows an HTML charts page, passed in through the launching Intent, inside an OwnWebView, with an
 * error panel that can take its place. onCreate reads the HTML and an integer server date from the
 * Intent extras, styles the error text view, sets up the web view and then loads the HTML as a
 * data page. doSaveInstanceState writes the same two values into a Bundle under the same keys.
 * showError switches which of the two views is visible.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Extra keys are used both when reading the launching Intent and when saving state, so a
     * caller must put its values under these exact names.
     */
    public static final String CHARTS_LIST_HTML_TAG = "CHARTS_LIST_HTML_TAG";
    public static final String CHARTS_LIST_LAST_SERVER_DATE_TAG = "CHARTS_LIST_LAST_SERVER_DATE_TAG";

    /**
     * These defaults hold until onCreate reads the Intent, and an empty string loads a blank page.
     */
    private String  chartsListHtml = "";
    private int     chartsListLastServerDate = 0;

    private OwnWebView  chartsListWebView;
    private ScrollView  chartsListErrorScrollView;
    private TextView    chartsListErrorTextView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        View v = BaseActivity.getOwnLayoutInflater(this).inflate(R.layout.activity_charts_list, null);
        setContentView(v);

        Intent intentFrom = getIntent();

        // Reset before reading, so a null Intent leaves an empty page and a date of 0.
        chartsListHtml = "";
        chartsListLastServerDate = 0;
        if(intentFrom != null){
            chartsListHtml = BundleIntentUtils.getParamFromIntent(intentFrom, CHARTS_LIST_HTML_TAG, "");
            chartsListLastServerDate = BundleIntentUtils.getParamFromIntent(intentFrom, CHARTS_LIST_LAST_SERVER_DATE_TAG, 0);
        }

        chartsListWebView = (OwnWebView)findViewById(R.id.activityChartsListWebView);
        chartsListErrorScrollView = (ScrollView)findViewById(R.id.activityChartsListErrorScrollView);
        chartsListErrorTextView = (TextView) findViewById(R.id.activityChartsListErrorTextView);

        // The movement method makes the anchor that showError puts into this text view clickable.
        chartsListErrorTextView.setMovementMethod(CustomMovementMethod.getInstance(this));
        chartsListErrorTextView.setLinkTextColor(Color.parseColor("#002880"));
        // The error text takes the contacts user-name size setting, so it scales with that font
        // preference.
        float fontSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();
        FontController.setDefaultTypefaceToView(chartsListErrorTextView,this);
        FontController.setTextSizeToView(chartsListErrorTextView, fontSize);

        chartsListWebView.parentBaseActivity = this;
        chartsListWebView.initSettingsForBrowser();
        chartsListWebView.setScrollbarFadingEnabled(false);
        // Both callbacks answer false for every URL, so no URL is reported as "ours" or as already
        // processed.
        chartsListWebView.setOurUrlCheckerInterface(new OwnWebView.OurUrlCheckerInterface() {
            @Override
            public boolean getIsUrlOur(String urlToCheck) {
                return false;
            }
        });
        chartsListWebView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {
            @Override
            public boolean isUrlProcessed(String testUrl) {
                return false;
            }
        });
        chartsListWebView.setNeedToAutoAddToken(true);
        // A null base URL and a null history URL load the HTML as a data page with no origin.
        chartsListWebView.loadDataWithBaseURL(null, chartsListHtml, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void doSaveInstanceState(Bundle outState)
    {
        // A null bundle is ignored.
        if(outState == null)
            return;

        // Any failure while writing is swallowed, so the state may be partly saved, for example
        // with the HTML stored but not the date.
        try {
            BundleIntentUtils.putParamToBundle(outState, CHARTS_LIST_HTML_TAG, chartsListHtml);
            BundleIntentUtils.putParamToBundle(outState, CHARTS_LIST_LAST_SERVER_DATE_TAG, chartsListLastServerDate);
        }catch (Exception ex){
        }
    }

    /**
     * Puts the error text, or strDef's default text when errorText does not qualify, above a "send
     * error report" link to the send-log URL. It then shows either the error panel or the web
     * view.
     */
    private void showError(boolean isInErrorState, String errorText){

        // Returns without effect until onCreate has found all three views.
        if((chartsListErrorScrollView == null) || (chartsListWebView == null) || (chartsListErrorTextView == null))
            return;

        String newStr = String.format("%s<br><br><a href=\"%s\">Отправить отчет об ошибке</a>",
                StringEx.strDef(errorText,"Неизвестная ошибка"),StringEx.getDefaultSendLogInnerUrl());

        // Html.fromHtml turns the two <br> tags into line breaks and the anchor into a clickable
        // link span.
        chartsListErrorTextView.setText(Html.fromHtml(newStr));

        // The two views are always set to opposite visibility, so exactly one of them shows.
        chartsListErrorScrollView.setVisibility(isInErrorState ? View.VISIBLE : View.GONE);
        chartsListWebView.setVisibility(isInErrorState ? View.GONE : View.VISIBLE);
    }

    public String getActivityCurrentStateDescription()
    {
        return "ChartsListActivity";
    }
}
