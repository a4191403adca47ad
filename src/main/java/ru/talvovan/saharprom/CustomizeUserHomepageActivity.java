/*
 * Builds a settings screen for a user homepage: a logo, info and title edit fields, a background
 * button, a links area with an add-link button, and a WebView. onCreate looks up the views,
 * computes one font size into textSizeInSp, styles the captions and edit fields, and paints the
 * two button layouts through invalidateBtnLayout. invalidateActionBarForActivity replaces the base
 * action bar caption with an inflated "Settings / Home page" block, only while the base class's
 * inited flag is unset, and asks for a new layout on every call. The WebView loads an inline HTML
 * page and logs a hit-test result on each touch.
 */
package ru.talvovan.saharprom;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class CustomizeUserHomepageActivity extends
		BaseActivity implements View.OnClickListener {
	
	private ImageView activityCustomizeUserHomepageLogoImg;
	private TextView  activityCustomizeUserHomepageInfoCaption;
	private EditText  activityCustomizeUserHomepageInfoEdit;
	private TextView activityCustomizeUserHomepageTitleCaption;
	private EditText activityCustomizeUserHomepageTitleEdit;
	private TextView activityCustomizeUserHomepageBackgroundCaption;
	private LinearLayout activityCustomizeUserHomepageBackgroundBtnLayout;
	private TextView activityCustomizeUserHomepageBackgroundBtnText;
	private LinearLayout activityCustomizeUserHomepageLinksLayout;
	private LinearLayout activityCustomizeUserHomepageAddLinkBtnLayout;
	private TextView activityCustomizeUserHomepageAddLinkBtnText;

	/**
	 * Set in onCreate before any caption is styled, and invalidateTextView reads it, so styling
	 * before that point would use 0.
	 */
	public float  textSizeInSp = 0.0f; //базовый размер шрифта внутри этой активити

	/**
	 * Calls the base version first so the base action bar views are in place before they are
	 * checked and replaced here.
	 */
	public void invalidateActionBarForActivity() // перегружаем эту фичу (когда разные экраны по разному выглядят)
	{
		super.invalidateActionBarForActivity();

		// The flag is set even when the caption views are missing, so the custom block is tried
		// only once and is not retried later.
		if (!isActionBarOwnViewInited()) //не повторяемся
		{
			if(actionBarActivityCaption != null && actionBarActivityCaptionOptionalLayout != null && actionBarActivityCaptionHorizontalLayout != null) {

				actionBarActivityCaption.setVisibility(View.GONE);
				actionBarActivityCaptionOptionalLayout.removeAllViews();

				LayoutInflater lInflater = BaseActivity.getOwnLayoutInflater(this);

				ViewParent c = null;
				View v = lInflater.inflate(R.layout.msg_form_action_bar_layout, null);

				ImageButton backBtn   = (ImageButton) v.findViewById(R.id.AppBarBackBtn);

				backBtn.setVisibility(View.GONE);
				backBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon"));

				ImageView userPhoto = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
				if(userPhoto != null)
				{
					// The photo's parent container is hidden, not just the image, so no empty
					// space is left for it.
					c = userPhoto.getParent();
					if(c!= null && c instanceof View)
					{
					  ((View) c).setVisibility(View.GONE);
					}
				}

				TextView userName = (TextView) v.findViewById(R.id.AppBarUserName);
				FontController.setDefaultTypefaceToView(userName, this);
				float fontSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();
				FontController.setTextSizeToView(userName, fontSize);
				userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
				userName.setText("Настройки");
				
				TextView userExStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
				FontController.setDefaultTypefaceToView(userExStatus, this);
				fontSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();
				FontController.setTextSizeToView(userExStatus, fontSize);
				// Both paddings are 5dp: the caption row gets 5dp on each side, and the optional
				// layout below gets twice that on its left.
				int leftPaddingPx = FontController.getPixelsFromDP(5.0f, this);
				int rightPaddingPx = FontController.getPixelsFromDP(5.0f, this); 
				userExStatus.setText("Домашняя страница");
				actionBarActivityCaptionHorizontalLayout.setPadding(leftPaddingPx,0,rightPaddingPx,0);

				actionBarActivityCaptionOptionalLayout.addView(v);
				actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
				actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
				
				actionBarActivityCaptionOptionalLayout.setPadding (leftPaddingPx * 2,0,0,0);
			}

			setActionBarOwnViewInited(true);
		}

		// Runs on every call, including calls after setup, so later changes made by the base
		// version get laid out and redrawn.
		if(actionBarActivityCaptionOptionalLayout != null){
			actionBarActivityCaptionOptionalLayout.requestLayout();
			actionBarActivityCaptionOptionalLayout.invalidate();
		}
	}

	
	/**
	 * Gives a button layout the rounded button background, recolored green for the normal state or
	 * grey for the pressed state, and sets padding to match. Without a drawable, only the padding
	 * changes.
	 */
	private void invalidateBtnLayout(LinearLayout btnLayout, boolean isPressedState)
	{
		if(btnLayout == null)
		 return;
		
		Drawable drawableNormal = ResImages.safeGetDrawableFromResById(this,R.drawable.create_talvovan_community_btn_more_rounded);		
		Drawable drawableNew = null;
		
		if(drawableNormal != null)
		{
			OldCompat.setBackground(btnLayout, drawableNormal);
			// A mutated copy of the new background is recolored, so the color change stays out of
			// state shared with other uses of the same resource. The cast below requires that
			// resource to be a GradientDrawable.
			drawableNew = btnLayout.getBackground().getConstantState().newDrawable().mutate();			

			String colorStr = "#00B955";
			
			if(isPressedState)
			{
			  colorStr = "#9F9F9F";
			}
			((GradientDrawable) drawableNew).setColor(Color.parseColor(colorStr));
			OldCompat.setBackground(btnLayout, drawableNew);		
		}
		
		int leftPaddingPx = FontController.getPixelsFromDP(10.0f, this);
		 {
		  // With density 2, 10dp is 20px, so the normal state pads 80px on the sides and 20px top
		  // and bottom, while the pressed state keeps 20px vertically and 0 horizontally.
		  int horizontalPadding = isPressedState ? 0 : leftPaddingPx * 4;
		  btnLayout.setPadding(horizontalPadding,leftPaddingPx, horizontalPadding, leftPaddingPx);
		 }				
	}

	/**
	 * Applies the screen's font at textSizeInSp and makes the text black.
	 */
	private void invalidateTextView(TextView txtView)
	{
		if(txtView == null)
		  return;

		FontController.setFontToChild(txtView,this,textSizeInSp);
		txtView.setTextColor(Color.parseColor("#000000"));
	}

	private void invalidateEditText(EditText txtView)
	{
		if(txtView == null)
			return;

		// Removing the background drops the platform's default edit-field frame and underline.
		txtView.setBackground(null);

		FontController.setDefaultTypefaceToView(txtView, this);
		FontController.setTextSizeToViewMedium(txtView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customize_user_homepage_layout);
		// The contacts organization-name size is cast to int before use, so 14.5 becomes 14.
		textSizeInSp = FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

		activityCustomizeUserHomepageLogoImg = (ImageView)findViewById(R.id.activityCustomizeUserHomepageLogoImg);
		activityCustomizeUserHomepageInfoCaption = (TextView)findViewById(R.id.activityCustomizeUserHomepageInfoCaption);
		activityCustomizeUserHomepageInfoEdit = (EditText)findViewById(R.id.activityCustomizeUserHomepageInfoEdit);

		activityCustomizeUserHomepageTitleCaption = (TextView)findViewById(R.id.activityCustomizeUserHomepageTitleCaption);
		activityCustomizeUserHomepageTitleEdit = (EditText)findViewById(R.id.activityCustomizeUserHomepageTitleEdit);

		activityCustomizeUserHomepageBackgroundCaption = (TextView)findViewById(R.id.activityCustomizeUserHomepageBackgroundCaption);
		activityCustomizeUserHomepageBackgroundBtnLayout = (LinearLayout)findViewById(R.id.activityCustomizeUserHomepageBackgroundBtnLayout);
		activityCustomizeUserHomepageBackgroundBtnText = (TextView)findViewById(R.id.activityCustomizeUserHomepageBackgroundBtnText);

		activityCustomizeUserHomepageLinksLayout = (LinearLayout)findViewById(R.id.activityCustomizeUserHomepageLinksLayout);
		activityCustomizeUserHomepageAddLinkBtnLayout = (LinearLayout)findViewById(R.id.activityCustomizeUserHomepageAddLinkBtnLayout);
		activityCustomizeUserHomepageAddLinkBtnText = (TextView)findViewById(R.id.activityCustomizeUserHomepageAddLinkBtnText);

		invalidateTextView(activityCustomizeUserHomepageInfoCaption);
		invalidateTextView(activityCustomizeUserHomepageTitleCaption);
		invalidateTextView(activityCustomizeUserHomepageBackgroundCaption);
		invalidateTextView(activityCustomizeUserHomepageBackgroundBtnText);
		invalidateTextView(activityCustomizeUserHomepageAddLinkBtnText);

		// These must come after invalidateTextView, which sets every caption to black; here the
		// two button labels are switched to white.
		activityCustomizeUserHomepageBackgroundBtnText.setTextColor(Color.parseColor("#ffffff"));
		activityCustomizeUserHomepageAddLinkBtnText.setTextColor(Color.parseColor("#ffffff"));

		invalidateEditText(activityCustomizeUserHomepageInfoEdit);
		invalidateEditText(activityCustomizeUserHomepageTitleEdit);

		// The background button is drawn in the grey pressed style and the add-link button in the
		// green normal style.
		invalidateBtnLayout(activityCustomizeUserHomepageBackgroundBtnLayout,true);
		invalidateBtnLayout(activityCustomizeUserHomepageAddLinkBtnLayout,false);

		WebView x = (WebView)findViewById(R.id.activityCustomizeUserHomepageTestWebView);
		// Inline page with a null base URL, holding one anchor on the page background color.
		x.loadDataWithBaseURL(null,"<html lang=\"en\">\n" +
								"<head>\n" +
								"</head>\n" +
								"<body style=\"background-color:#F0F1F5\">\n" +
								"<a href=\"http://www.ya.ru\" data=\"123123\" metaphysics=\"435345\">тестовый текст</a>\n" +
								"</body>\n" +
								"</html>","text/html","utf-8",null);

		// The listener returns false, so the WebView still handles every touch itself. It only
		// logs the hit-test type and extra, which for an anchor is its URL.
		x.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WebView.HitTestResult stringHREF =  ((WebView)v).getHitTestResult();

				RVSLog.logInfo("TESTINGWEBVIEW","getExtra = "+stringHREF.getExtra()+"\t\t Type=" + stringHREF.getType());
				return false;
			}
		});
	}
	
	public void onClick(View v)
	{

	}

	public String getActivityCurrentStateDescription()
	{
		return "CustomizeUserHomepageActivity";
	}
}
