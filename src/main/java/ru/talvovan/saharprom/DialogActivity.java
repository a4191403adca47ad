/*
 * Shows one app-styled modal dialog at a time, described by a DialogInfo and answered through its
 * IDialogResult callback. It is either hosted by this activity, where onCreate builds an
 * AlertDialog, or drawn over any given activity by showDialogForActivity. Both paths keep the
 * info, callback and shown Dialog in static fields, and showDialogForActivity first cancels any
 * dialog still held there. A press reports the button's map key to the callback, and a cancel
 * reports -1. The custom path also lays out colored, evenly spaced buttons, an optional
 * do-not-show-again option and, for errors, a link that sends a report while a spinner plays.
 */
package ru.talvovan.saharprom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.DialogUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SendReportFromUserDialog;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Acts as the cancel listener for the AlertDialog built in onCreate and as the click listener for
 * that dialog's buttons.
 */
public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Set in onCreate and cleared on destroy or finish. CloseWithCancelResult does nothing while
     * it is null, so the activity path reports a cancel only while the activity is alive.
     */
    private static DialogActivity instance = null;
    /**
     * Info of the dialog now shown. showDialogForActivity sets it, onCreate only reads it, and
     * closeDialogWithCancel or a button press in the custom dialog clears it.
     */
    private static DialogInfo dlgInfo;
    /**
     * Callback of the dialog now shown, paired with dlgInfo and cleared at the same points.
     */
    private static DialogInfo.IDialogResult dlgRes;
    /**
     * The Dialog on screen from either path. closeDialogWithCancel reports -1 only when this is
     * non-null, so nulling it first suppresses that cancel result.
     */
    private static Dialog dlg = null;
    /**
     * Animated views grouped by the type number used when storing them. It is created lazily in
     * showDialogForActivity and emptied when the dialog closes or is dismissed.
     */
    private static HashMap<Integer, HashSet<Object>> animationContainer;


    @Override
    protected void onDestroy() {
        // Clearing instance first turns a late CloseWithCancelResult into a no-op, and the dialog
        // is dismissed so it does not outlive this activity.
        instance = null;
        dismissDialog(dlg);
        dlg = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // This path reads the static dlgInfo, so it must be set before the activity starts.
        // Without it nothing is shown and the activity stays open with an empty title.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        setTitle("");

        if (dlgInfo!=null) {
            builder.setTitle(dlgInfo.title);
            LayoutInflater li= getOwnLayoutInflater(this);
            int layout=R.layout.activity_dialog_layout;
            View vX=li.inflate(layout, null);
            builder.setView(vX);

            LinearLayout topLayout=(LinearLayout)vX.findViewById(R.id.globalDialogTopLayout);
            LinearLayout topCaptionLayout=(LinearLayout)vX.findViewById(R.id.globalDialogTopCaptionLayout);
            LinearLayout middlePartLayout=(LinearLayout)vX.findViewById(R.id.globalDialogMiddlePartLayout);
            LinearLayout bottomLayout=(LinearLayout)vX.findViewById(R.id.globalDialogBottomLayout);
            // The four sections get nine-patch images that together draw the dialog frame. The
            // casts assume each mipmap resource is a nine-patch.
            OldCompat.setBackground(topLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this, R.mipmap.login_top));

            int separatorPadding = FontController.getPixelsFromDP(15,this);
            OldCompat.setBackground(topCaptionLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this, R.mipmap.login_top_content));
            // 15 dp below the caption separates it from the message section.
            topCaptionLayout.setPadding(0,0,0, separatorPadding);

            separatorPadding = FontController.getPixelsFromDP(15,this);
            OldCompat.setBackground(middlePartLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this, R.mipmap.login_bottom_content));
            // 15 dp on both sides keeps the message away from the frame edges.
            middlePartLayout.setPadding(separatorPadding,0,separatorPadding,0);
            OldCompat.setBackground(bottomLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this, R.mipmap.login_bottom));

            TextView msgText=(TextView)vX.findViewById(R.id.globalDialogMsgText);
            if (msgText!=null) {
                FontController.setTextSizeToViewMedium(msgText);
                msgText.setText(dlgInfo.msg);
            }

            LinearLayout buttonsLayout=(LinearLayout)vX.findViewById(R.id.globalDialogButtonsLayout);
            HashMap<Integer, String> btns = dlgInfo.getBtns();
            if (btns!=null && buttonsLayout!=null) {
                // Buttons follow the HashMap's iteration order, not the order the entries were put
                // in. Weight 1 with width 0 splits the row equally among them.
                for (Map.Entry<Integer, String> entry : btns.entrySet()) {
                    Integer btnId = entry.getKey();
                    String btnText = entry.getValue();
                    Button btnX = new Button(this);
                    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    btnLp.weight = 1;
                    btnLp.width = 0;
                    btnX.setLayoutParams(btnLp);

                    btnX.setText(btnText);
                    // The map key becomes the view id, which onClick reports as the result.
                    btnX.setId(btnId);
                    btnX.setOnClickListener(this);

                    buttonsLayout.addView(btnX);
                }
            }

            Dialog dlg= builder.create();
            // Kept in the static dlg so onDestroy and closeDialogWithCancel can dismiss it.
            DialogActivity.dlg = dlg;
            dlg.setOnCancelListener(this);
            dlg.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel of the AlertDialog, such as the back key, ends as a -1 result.
        CloseWithCancelResult();
    }

    /**
     * Reports -1 and finishes the hosting activity, but only while an instance exists. The static
     * info and callback are left as they are.
     */
    public static void CloseWithCancelResult() {
        if (instance==null) {
            return;
        }

        if (dlgRes!=null) {
            dlgRes.onDialogResult(dlgInfo, -1);
        }

        if (instance!=null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    public void onClick(View v) {
        // A Button press with a callback reports the button id and finishes the activity without a
        // -1 result. Any other view, or a missing callback, ends as a cancel.
        if (v instanceof Button) {
            if (dlgRes!=null) {
                dlgRes.onDialogResult(dlgInfo, ((Button) v).getId());
                if (instance!=null) {
                    instance.finish();
                    instance = null;
                }
                return;
            }
        }

        CloseWithCancelResult();
    }

    /**
     * Dismisses the shown dialog, reports -1 to its callback, then clears every static except
     * instance. When dlg is already null no callback is made, yet the info, callback and
     * animations are still cleared. The hosting DialogActivity is not finished here.
     */
    public static void closeDialogWithCancel() {
        if (dlg != null) {
            dismissDialog(dlg);
            if (dlgRes != null) {
                dlgRes.onDialogResult(dlgInfo, -1);
            }
        }

        removeAnimatedObjectsFromContainer(animationContainer, "closeDlg");
        animationContainer = null;

        dlg = null;
        dlgInfo = null;
        dlgRes = null;
    }

    /**
     * Returns half the amount by which the message is narrower than the fixed label measured at
     * the same text size, or 0 when the message is as wide or wider. Example: a 120 px label and
     * an 80 px message give (int)(0.5*40) = 20. A null or empty message counts as 0 px and gives
     * 60.
     */
    public static int getCorrectedAddWidth(String _s, float _textSize_Wide) {
        TextPaint p = new TextPaint();
        p.setTextSize(_textSize_Wide);
        float cancelBtnWidth = p.measureText("Отмена");

        float msgWidth = 0;
        if (_s!=null && _s.length()>0) {
            msgWidth = p.measureText(_s);
        }

        int addWidth = 0;
        if (msgWidth < cancelBtnWidth) {
            addWidth = (int)(0.5f*(cancelBtnWidth-msgWidth));
        }

        return addWidth;
    }

    /**
     * Swaps the report link and the progress layout. true hides the link and shows progress, false
     * does the reverse, and either view may be null.
     */
    public static void showSendingLogs(boolean flSending, TextView msgBtn, RelativeLayout sendingLay) {
        if (msgBtn != null) {
            msgBtn.setVisibility(flSending ? View.GONE : View.VISIBLE);
        }
        if (sendingLay != null) {
            sendingLay.setVisibility(flSending ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves a theme attribute, following references, to a pixel size with the display metrics.
     * It returns 0 when the theme does not define the attribute.
     */
    private static int getDimensionFromAttribute(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attr, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    /**
     * Builds and shows the custom dialog over the given activity. flError writes an error-log
     * entry and shows the report link. res is called once: with the pressed key, or with -1 on
     * cancel or when a later call replaces this dialog.
     */
    public static void showDialogForActivity(AppCompatActivity activity, DialogInfo dlgInfo, DialogInfo.IDialogResult res, boolean flError) {
        // close any dialog that is still shown
        closeDialogWithCancel();
        // The previous dialog is cancelled even when this call returns early, so in that case the
        // statics end up empty.
        if (!isActivityValid(activity)) {
            RVSLog.logWarning("DIALOG", "no activity/finishing!!!");
            return;
        }

        // These are stored before the views are built because the check box and button listeners
        // read the statics when clicked.
        DialogActivity.dlgInfo = dlgInfo;
        DialogActivity.dlgRes = res;
        LayoutInflater li= getOwnLayoutInflater(activity);
        int layout=R.layout.activity_dialog_layout;
        View dialogLayX= li.inflate(layout, null);

        LinearLayout topLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogTopLayout);
        LinearLayout topCaptionLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogTopCaptionLayout);
        LinearLayout middlePartLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogMiddlePartLayout);
        LinearLayout bottomLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogBottomLayout);
        OldCompat.setBackground(topLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top));

        int separatorPadding = FontController.getPixelsFromDP(15,activity);
        OldCompat.setBackground(topCaptionLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top_content));
        topCaptionLayout.setPadding(0,0,0, separatorPadding);

        separatorPadding = FontController.getPixelsFromDP(15,activity);
        OldCompat.setBackground(middlePartLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom_content));
        middlePartLayout.setPadding(separatorPadding,0,separatorPadding,0);
        OldCompat.setBackground(bottomLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom));

        TextView captionText=(TextView)dialogLayX.findViewById(R.id.globalDialogCaptionText);
        if (captionText!=null) {
            FontController.setTextSizeToViewMedium(captionText);
            captionText.setText(dlgInfo.title);
        }

        LinearLayout doNotShowAgainLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox checkBoxDoNotShowAgain = (CheckBox)dialogLayX.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if (doNotShowAgainLayout!=null) {
            // The option row and its listener appear only when the info asks for them. Otherwise
            // the row is removed from layout.
            boolean flNeedToShow = dlgInfo.needToShowDoNotShowAgain();
            if (flNeedToShow) {
                FontController.setTextSizeToViewMedium(checkBoxDoNotShowAgain);
                checkBoxDoNotShowAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialogActivity.dlgInfo!=null) {
                            // Checking the box stores false and unchecking it stores true, under
                            // the section and key the info names. These are read from the statics
                            // at click time.
                            GlobalOptionsController.storeOptionBooleanValue(DialogActivity.dlgInfo.getDoNotShowAgainIniSectionName(), DialogActivity.dlgInfo.getDoNotShowAgainParamName(), !checkBoxDoNotShowAgain.isChecked(), true);
                        }
                    }
                });
            }
            doNotShowAgainLayout.setVisibility(flNeedToShow ? View.VISIBLE: View.GONE);
        }

        // Example: a 1080x1920 px display at 3x density with a 72 px preferred padding gives 1080
        // - 75*2 - 72 = 858 px.
        Point size = GraphicUtils.getDisplaySize(activity);
        // usable width for the buttons row: the shorter display side minus side margins and dialog padding
        int maxDlgHeight = Math.min(size.x, size.y)
                - FontController.getPixelsFromDP(25, activity) * 2
                - getDimensionFromAttribute(activity, R.attr.dialogPreferredPadding);

        // The buttons reuse the caption's text size in pixels so their labels match it.
        float textSize = captionText.getTextSize();

        TextView msgText=(TextView)dialogLayX.findViewById(R.id.globalDialogMsgText);
        if (msgText!=null) {
            FontController.setTextSizeToViewMedium(msgText);
            msgText.setText(dlgInfo.msg);
            // A scrolling movement method lets a long message scroll inside its own view.
            msgText.setMovementMethod(new ScrollingMovementMethod());
        }

        String strInfoForLog = null;
        if (flError) {
            if (dlgInfo!=null) {
                // The log entry reads "title" -> "message". The same text is later attached to a
                // user report.
                strInfoForLog = String.format("\"%s\" -> \"%s\"", dlgInfo.title, dlgInfo.msg);
            } else {
                strInfoForLog = "(empty)";
            }

            RVSLog.logError("ERRORDLG", strInfoForLog);
        }

        final TextView logsMsg = (TextView) dialogLayX.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendingLayout = (RelativeLayout) dialogLayX.findViewById(R.id.globalDialogSendLogsImgLay);
        ImageView sendImage = (ImageView) dialogLayX.findViewById(R.id.globalDialogSendLogsImg);

        if (logsMsg != null) {
            FontController.setTextSizeToViewMedium(logsMsg);
            // The link is measured first so the spinner image can be a square as tall as its text.
            logsMsg.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            int bmpSide = logsMsg.getMeasuredHeight();

            // A mutated copy of the drawable is used so animating it leaves the shared drawable
            // state of other users unchanged.
            OldCompat.setBackground(sendImage, ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
            ResImages.setSizeToImg(sendImage, bmpSide, bmpSide);

            // The same type number, 444, is used to start the animator and to register the image,
            // so the closing code can find and remove it.
            ValueAnimatorController.setAnimatorToView(444, sendImage, true, "sendLogsProgress", null);

            if (animationContainer == null) {
                animationContainer = new HashMap<Integer, HashSet<Object>>();
            }
            storeAnimatedObjectWithTypeToContainer(444, sendImage, true, animationContainer);
        }

        if (sendingLayout != null) {
            // The progress layout starts hidden, and showSendingLogs later swaps it with the link.
            sendingLayout.setVisibility(View.GONE);
        }
        if (logsMsg != null) {
            // The report link shows only for error dialogs.
            logsMsg.setVisibility(flError ? View.VISIBLE : View.GONE);
            logsMsg.setText(Html.fromHtml("<u>Отправить отчет</u>"));
            final String infoForLog = strInfoForLog;
            logsMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts as no_info. If the activity is not a BaseActivity or the call throws,
                    // the exception is swallowed and that default stays.
                    String activityState = "no_info";
                    try {
                        if (activity != null) {
                            BaseActivity act = (BaseActivity)(activity);
                            activityState = act.getActivityCurrentStateDescription();
                        } else {
                            activityState = activity.toString();
                        }
                    } catch (Exception _ex) {
                    }
                    // The result looks like <state>>error_dlg:"title" -> "message", with (null) in
                    // place of the info when nothing was logged.
                    String _s = String.format("%s>error_dlg:%s", activityState, StringEx.strDef(infoForLog, "(null)"));

                    // The two runnables switch the dialog to its progress view and back, so the
                    // user can see while the report is being sent.
                    SendReportFromUserDialog.showDialogForSendReportFromUser(activity, _s, "отчета", false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    showSendingLogs(true, logsMsg, sendingLayout);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    showSendingLogs(false, logsMsg, sendingLayout);
                                }
                            });
                }
            });
        }

        LinearLayout buttonsLayout=(LinearLayout)dialogLayX.findViewById(R.id.globalDialogButtonsLayout);

        HashMap<Integer, String> btns = dlgInfo.getBtns();
        // Requiring at least one button keeps the width division below from dividing by zero.
        if (btns!=null && btns.size()>0 && buttonsLayout!=null) {

            int buttonsSize = btns.size();

            // Each button first gets an equal share of the row. For example, 858 px over 2 buttons
            // gives 429 px.
            int btnWidth = maxDlgHeight / buttonsSize;
            List<TextView> addedBtns = new ArrayList<>();
            int greatestLength = 0;
            for (Map.Entry<Integer, String> nextE : btns.entrySet()) {
                int nextKey = nextE.getKey();
                String nextValue = nextE.getValue();

                final TextView btn = new TextView(activity);
                // When the rounded drawable exists, it is copied and mutated so each button takes
                // its own color from its id without recoloring the others.
                Drawable preferredDrawable = ResImages.safeGetDrawableFromResById(activity, R.drawable.dialog_btn_rounded);
                if (preferredDrawable != null) {
                    OldCompat.setBackground(btn, preferredDrawable);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    Drawable newDrawable = btn.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable)newDrawable).setColor(DialogInfo.getColorByBtnId(nextKey));
                    OldCompat.setBackground(btn, newDrawable);
                }
                btn.setGravity(Gravity.CENTER);
                int panelPadding = FontController.getPixelsFromDP(15, activity);
                int intPadding = FontController.getPixelsFromDP(5, activity);
                btn.setText(nextValue);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
                btn.setIncludeFontPadding(false);
                // A single ellipsized line keeps long labels from growing the row.
                btn.setSingleLine();
                btn.setEllipsize(TextUtils.TruncateAt.END);

                // The map key becomes the view id that a press reports to the callback.
                btn.setId(nextKey);
                btn.setPadding(panelPadding, intPadding, panelPadding, intPadding);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.width = btnWidth;

                btn.setLayoutParams(lp);

                // The natural width, text plus padding, is measured to find the widest button for
                // the spacing pass after the loop.
                btn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int wideBtnW;
                if((wideBtnW = btn.getMeasuredWidth()) > greatestLength){
                    greatestLength = wideBtnW;
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed and the statics are cleared before the callback,
                        // which still receives the info of the pressed dialog and may show a new one.
                        if (v instanceof TextView && dlgRes!=null) {
                            // Dismissing does not fire the cancel listener, so the press is not
                            // also reported as -1.
                            dismissDialog(dlg);
                            dlg = null;
                            DialogInfo pressedInfo = DialogActivity.dlgInfo;
                            DialogInfo.IDialogResult pressedRes = dlgRes;
                            DialogActivity.dlgInfo = null;
                            dlgRes = null;
                            pressedRes.onDialogResult(pressedInfo, ((TextView) v).getId());
                            return;
                        }
                        // Otherwise, for instance once the callback has been cleared, the press
                        // ends as a cancel.
                        closeDALocal();
                    }

                    private void closeDALocal() {
                        closeDialogWithCancel();
                    }
                });

                buttonsLayout.addView(btn);
                addedBtns.add(btn);
            }

            // buttons narrower than their share: shrink them toward the widest one and spread the rest as margins
            if (greatestLength < btnWidth) {
                // The new width is the harmonic mean of the widest button and the share. With a
                // widest of 300 px and a share of 429 px, 300*2*429/729 = 353 px after integer
                // division.
                btnWidth = greatestLength * 2 * btnWidth / (greatestLength + btnWidth);
                // The leftover space is split into one more gap than there are buttons: (858 -
                // 2*353)/3 = 50 px.
                int spaceSingle = (maxDlgHeight - btnWidth * addedBtns.size()) / (addedBtns.size() + 1);
                for (int i = 0; i < addedBtns.size(); i++) {
                    // The first button takes a full gap on its left and the last a full gap on its
                    // right. Each inner gap is two halves, one from each neighbour, so two buttons
                    // get margins 50|353|25 and 25|353|50.
                    int spaceCommon = (i == 0) ? spaceSingle : (spaceSingle - spaceSingle / 2);
                    TextView nextBtn = addedBtns.get(i);
                    LinearLayout.LayoutParams nextLp = ((LinearLayout.LayoutParams) nextBtn.getLayoutParams());
                    nextLp.width = btnWidth;
                    nextLp.setMargins(spaceCommon, 0, (i < (addedBtns.size() - 1)) ? spaceSingle / 2 : spaceSingle, 0);
                    nextBtn.setLayoutParams(nextLp);
                }
            }
        }

        dialogLayX.postInvalidate();

        Dialog dlgX = DialogUtils.createDialog(activity, dialogLayX);
        Window window = dlgX.getWindow();
        // A transparent window background lets only the nine-patch frame show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not cancel. A cancel that does happen reports -1 through
        // closeDialogWithCancel.
        dlgX.setCanceledOnTouchOutside(false);
        dlgX.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgX.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeDialogWithCancel();
            }
        });
        // Every dismissal, whether by button, cancel or replacement, releases the registered
        // animations.
        dlgX.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeAnimatedObjectsFromContainer(animationContainer, "da.onDismiss dialog");
                animationContainer = null;
            }
        });
        dlgX.show();
        // The shown dialog is recorded so the next showDialogForActivity call or a cancel can
        // dismiss it.
        dlg = dlgX;
    }

}
