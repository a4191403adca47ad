/*
 * Shows a technical-info screen whose views are bound by TechInfoRepresentationController. When
 * that controller asks to open the font test, a password dialog checks the entry against a code
 * built from MarketAppInfo.getArea(), and dialog close mode 0 starts FontTestActivity.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.TechInfoRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CheckPwdDialog;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate with the font-test callback and given the screen's five text views.
     */
    private TechInfoRepresentationController techInfoRepresentationController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_tech_info));
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return "TechInfoActivity";
    }

    /**
     * The accepted password: getArea() followed by the literal suffix "59".
     */
    private String getCodeForApp() {
        return MarketAppInfo.getArea() + "59";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tech_info);

        TextView serverText = (TextView)findViewById(R.id.activityTechInfoServerText);
        TextView sendLog = (TextView)findViewById(R.id.activityTechInfoSendLog);
        TextView sendScreenshot = (TextView)findViewById(R.id.activityTechInfoSendScreenshot);
        TextView clearIni = (TextView)findViewById(R.id.activityTechInfoClearIni);
        TextView fontTest = (TextView)findViewById(R.id.activityTechInfoFontTest);

        techInfoRepresentationController = new TechInfoRepresentationController(this, new TechInfoRepresentationController.OpenFontTestInterface() {
            @Override
            public void doOpenFontTestInterface() {
                // open check password dialog
                CheckPwdDialog.showCheckPwdDialog(TechInfoActivity.this, new CheckPwdDialog.CheckPwdInterface() {
                    // The blank check uses a trimmed copy, but the match uses pwd as typed, so
                    // leading or trailing spaces make a correct code score 1.
                    @Override
                    public int isPwdValid(String pwd) {
                        // 0 - empty, 1 - wrong, 2 - valid
                        if ((pwd == null) || (pwd.trim().length() == 0))
                            return 0;
                        else
                            return pwd.equals(getCodeForApp()) ? 2 : 1;
                    }
                }, new CheckPwdDialog.DoOnCloseInterface() {
                    // Only clickMode 0 starts FontTestActivity; any other close mode just closes
                    // the dialog.
                    @Override
                    public void doOnClose(int clickMode) {
                        // if pwd is valid - open font test
                        if (clickMode == 0) {
                            Intent fontTestActivityIntent = new Intent(TechInfoActivity.this, FontTestActivity.class);

                            BaseActivity.safeStartIntent(TechInfoActivity.this, fontTestActivityIntent, "tia:font_test");
                        }
                    }
                });
            }
        });
        // Hands the server, send-log, send-screenshot, clear-ini and font-test views to the
        // controller, which wires their behaviour.
        techInfoRepresentationController.initViews(serverText, sendLog, sendScreenshot, clearIni, fontTest);
    }

    @Override
    public void onClick(View v) {

    }
}
