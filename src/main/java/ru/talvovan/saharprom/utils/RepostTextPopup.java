/*
 * Shows one popup with HTML-formatted text, anchored at a given vertical pixel position and
 * stretched across the screen to the right of a left margin. The window does not dim what lies
 * behind it. As in the other popups, a static field keeps the current dialog, and each new call
 * dismisses the previous one first.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

public class RepostTextPopup {
	private static Dialog dlg = null;
	
	public static void closeDialogIfExists() {
		BaseActivity.dismissDialog(dlg);
		dlg = null;		
	}

	public static void showRepostForActivity(BaseActivity activity, String text, int y) {
		closeDialogIfExists();
		// Null or empty text still closes any earlier popup, because the close happens before this
		// check.
		if (activity == null || text == null || text.length() == 0) return ;
				
		LayoutInflater ownInflater = BaseActivity.getOwnLayoutInflater(activity);
		View view = ownInflater.inflate(R.layout.repost_popup_dialog_layout, null);
		Dialog dialog = DialogUtils.createDialog(activity, R.style.MenuDialogTheme, view);
		dlg = dialog;
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	 
		LinearLayout lLay = (LinearLayout) view.findViewById(R.id.repostPopupDialogLayout);
		TextView textView = (TextView) view.findViewById(R.id.repostPopupDialogTextView);

		FontController.setDefaultTypefaceToView(textView, activity);
		FontController.setTextSizeToView(textView, FontAdjustmentRepresentationController.getMessagesTextSPSize());
		textView.setText(Html.fromHtml(text));
		
	    Window window = dialog.getWindow();
	    WindowManager.LayoutParams params = window.getAttributes();
	    
	    params.gravity = Gravity.TOP | Gravity.LEFT;
	    // Left edge is ResImages' defWidth plus 10 dp. The width fills the rest of the screen
	    // minus another 10 dp. For example, a 1080 px screen with defWidth 100 and 10 dp = 30 px
	    // gives x = 130 and width = 1080 − 130 − 30 = 920.
	    params.x = ResImages.getInstance().defWidth + FontController.getPixelsFromDP(10, activity);
	    // With TOP|LEFT gravity, y is a pixel offset from the top of the screen area.
	    params.y = y;
	    int wW = activity.getAvailableScreenSize().x - params.x - FontController.getPixelsFromDP(10, activity);
	    params.width = wW;

	    window.setAttributes(params);
	    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
	}

}
