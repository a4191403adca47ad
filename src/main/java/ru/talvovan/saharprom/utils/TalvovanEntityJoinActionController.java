/*
 * Shows one modal dialog to join or leave an entity, with an optional channel-subscription
 * checkbox. On OK, the chosen subscription state is passed to a callback. A static field holds the
 * current dialog: each show first closes the previous one, and both buttons close through
 * closeDialog. Exceptions while building or showing are logged rather than thrown.
 */
package ru.talvovan.saharprom.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;

public class TalvovanEntityJoinActionController {

	public static final String TAG = "BEJOINACTION";
	
	/**
	 * At most one dialog at a time; null after closeDialog.
	 */
	private static Dialog talvovanEntityJoinActionDialog;
	
	/**
	 * Recomputed on each show; shared by the type caption and the checkbox.
	 */
	private static float textSizeInSp;
	
	/**
	 * Any previous dialog is closed first. A null activity or empty typeText is logged and nothing
	 * is shown.
	 */
	@SuppressLint("InflateParams")
	public static void showTalvovanEntityJoinActionDialog(final AppCompatActivity activity, final String typeText, final boolean isJoin,
													   final boolean nowSubscribed, final DoOnTalvovanEntityActionDialogInterface doOnTalvovanEntityActionDialogInterface) {
		try {
			closeDialog();

			if (activity == null || StringEx.isStringEmpty(typeText)){
				RVSLog.logError(TAG, "showTalvovanEntityJoinActionDialog no context or bad user");
				return;
			}
			
			LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(activity);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);

			talvovanEntityJoinActionDialog = DialogUtils.createDialog(activity, layout);

			talvovanEntityJoinActionDialog.requestWindowFeature(1);
			
			textSizeInSp = FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController
					.getContactsOrgNameSPSize());
			
			LinearLayout topPart = (LinearLayout) layout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
			// The mipmap backgrounds are cast to NinePatchDrawable; any other drawable type
			// throws, and the outer catch handles it.
			OldCompat.setBackground(topPart, (NinePatchDrawable) ResImages
					.safeGetDrawableFromResById(activity, R.mipmap.login_top));

			{
				float paddingInDP = 15.0F;
				int paddingInPixels = FontController.getPixelsFromDP(paddingInDP, activity);
				LinearLayout captionLayout = (LinearLayout) layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
				OldCompat.setBackground(captionLayout, (NinePatchDrawable) ResImages
						.safeGetDrawableFromResById(activity, R.mipmap.login_top_content));

				// 15 dp bottom padding under the caption; the middle part below gets 10 dp on each
				// side.
				captionLayout.setPadding(0, 0, 0, paddingInPixels);
			}

			{
				float paddingInDP = 10.0F;
				int paddingInPixels = FontController.getPixelsFromDP(paddingInDP, activity);

				LinearLayout middlePart = (LinearLayout) layout
						.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
				OldCompat.setBackground(middlePart, (NinePatchDrawable) ResImages
						.safeGetDrawableFromResById(activity, R.mipmap.login_bottom_content));

				middlePart.setPadding(paddingInPixels, 0, paddingInPixels, 0);
			}

			LinearLayout bottomPart = (LinearLayout) layout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
			OldCompat.setBackground(bottomPart, (NinePatchDrawable) ResImages
					.safeGetDrawableFromResById(activity, R.mipmap.login_bottom));
			
			TextView talvovanEntityActionCaptionText = (TextView) layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
			FontController.setFontToChild(talvovanEntityActionCaptionText, activity);
			talvovanEntityActionCaptionText.setSingleLine(true);
			talvovanEntityActionCaptionText.setEllipsize(TextUtils.TruncateAt.END);
			talvovanEntityActionCaptionText.setText(isJoin ? "Вступить" : "Покинуть");
			
			TextView talvovanEntityActionTypeCaptionText = (TextView) layout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
			FontController.setFontToChild(talvovanEntityActionTypeCaptionText, activity, textSizeInSp);
			
			talvovanEntityActionTypeCaptionText.setText(typeText);

			// Shown when joining while not subscribed, or leaving while subscribed. Example:
			// isJoin true with nowSubscribed true gives false, so the row is hidden.
			boolean showSubscriptionAction = (isJoin && !nowSubscribed) | (!isJoin && nowSubscribed);
			LinearLayout talvovanEntityActionSubscriptionLayout = (LinearLayout) layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
			talvovanEntityActionSubscriptionLayout.setVisibility(showSubscriptionAction ? View.VISIBLE : View.GONE);

			final CheckBox addSubscriptionCheckBox = (CheckBox) layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
			FontController.setDefaultTypefaceToView(addSubscriptionCheckBox, activity);
			FontController.setTextSizeToView(addSubscriptionCheckBox, textSizeInSp);
			addSubscriptionCheckBox.setText(isJoin ? "Подписаться на канал" : "Оставить подписку на канал");
			// Preset to the current state, so when the row is hidden, OK reports nowSubscribed
			// unchanged.
			addSubscriptionCheckBox.setChecked(nowSubscribed);

			ImageButton btnOk = (ImageButton) layout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback runs before the dialog is closed and receives the checkbox
					// state as the subscription after the action.
					if (doOnTalvovanEntityActionDialogInterface != null) {
						// если чек подписки есть, берём его состояние, иначе прежнее значение
						boolean nowSubscribedTest = addSubscriptionCheckBox != null ? addSubscriptionCheckBox.isChecked() : nowSubscribed;
						doOnTalvovanEntityActionDialogInterface.doOnTalvovanEntityActionDialog(nowSubscribedTest);
					}
					closeDialog();
				}
			});

			ImageButton btnCancel = (ImageButton) layout
					.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});

			// A transparent window background lets the nine-patch shapes show; the layout spans
			// the full width and wraps its height.
			Window window = talvovanEntityJoinActionDialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			talvovanEntityJoinActionDialog.show();
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError(TAG, "showTalvovanEntityJoinActionDialog exception");
		}
	}
	
	/**
	 * Clearing the reference lets the next show start without a stale dialog.
	 */
	public static void closeDialog() {
		BaseActivity.dismissDialog(talvovanEntityJoinActionDialog);
		talvovanEntityJoinActionDialog = null;
	}

	public interface DoOnTalvovanEntityActionDialogInterface {
		void doOnTalvovanEntityActionDialog(boolean subscribedAfter);
	}
	
}
