/*
 * Builds and drives a single-line element picker: a horizontal box holding an autocomplete text
 * field over the element list, plus an arrow button that opens a popup list of the same elements.
 * getTotalChooseView creates these views lazily, and until it has run, setElementToEdit,
 * focusTextField, setEnabled and setTextFieldVisible do nothing. Picking a popup row goes through
 * setElementToEdit, which posts the text update and the click callback to the field's UI queue.
 * getChosenElement maps the field's current text back to an element by exact name match.
 */
package ru.talvovan.saharprom.pdo;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.ResImages;

public class pdoElementChooseController {

	/**
	 * Row cap for the popup: with more rows than this, the popup height is the measured height of
	 * the first seven rows and the rest scroll.
	 */
	public static final int MAX_DROPDOWN_LIST_ITEM_COUNT = 7;

	private BaseActivity mContext;
	private ArrayList<Element> availableValues = new ArrayList<Element>();
	private AutoCompleteTextView textField;
	private pdoAutoCompleteAdapter autoCompleteAdapter;
	private ImageView dropDownBtn;
	private View totalChooseView;
	private String hint = null;
	private View.OnClickListener onElementClicked = null;

	private PopupWindow pw = null;

	public pdoElementChooseController(BaseActivity context, ArrayList<Element> values, String defHint,
			View.OnClickListener onElementClickedCallback) {
		mContext = context;
		availableValues = values;
		hint = defHint;
		totalChooseView = null;
		onElementClicked = onElementClickedCallback;
	}

	public void setElementToEdit(Element el) {
		setElementToEdit(el, false);
	}
	
	/**
	 * The field shows el's name and gets el as its tag only when el is in availableValues;
	 * otherwise the text is cleared and any earlier tag stays. The update runs in post, after
	 * pending UI work, and the dropdown is dismissed because setting text can reopen autocomplete
	 * suggestions. ignoreClick suppresses onElementClicked, which receives the text field as its
	 * view.
	 */
	public void setElementToEdit(Element el, final boolean ignoreClick) {
		if (textField == null)
			return;

		String resText = "";
		if (el != null && availableValues.contains(el)) {
			resText = el.getName();
			textField.setTag(el);
		}
		final String resText2 = resText.trim();

		pdoElementChooseController.this.textField.post(new Runnable() {
			public void run() {
				if (textField != null) {
					textField.setText(resText2);
					textField.dismissDropDown();

					if (!ignoreClick && onElementClicked != null)
						onElementClicked.onClick(textField);
				}
			}
		});

	}

	public void focusTextField() {
		if (textField != null && mContext != null) {
			BaseActivity.showSoftKeyboard(mContext, textField);
		}
	}

	public View getTotalChooseView(boolean needSearch) {
		return getTotalChooseView(needSearch, true);
	}

	/**
	 * Views are built only on the first call; later calls return the same view and ignore both
	 * arguments. needSearch picks wrap-content instead of fill-parent width for the box.
	 */
	public View getTotalChooseView(boolean needSearch, boolean needDropBtn) {
		if (totalChooseView == null) {
			totalChooseView = new LinearLayout(mContext);
			((LinearLayout) totalChooseView).setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(needSearch ? LinearLayout.LayoutParams.WRAP_CONTENT
					: LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			prm.weight = 1f;
			((LinearLayout) totalChooseView).setGravity(Gravity.CENTER_VERTICAL);
			((LinearLayout) totalChooseView).setLayoutParams(prm);
			totalChooseView.setBackgroundResource(android.R.drawable.editbox_background);

			textField = new AutoCompleteTextView(mContext);
			textField.setSingleLine(true);
			// The field starts hidden; setTextFieldVisible shows it and reapplies the element
			// stored in its tag.
			textField.setVisibility(View.INVISIBLE);

			prm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			prm.weight = 1f;
			if (hint != null && hint.length() > 0)
				textField.setHint(hint);
			textField.setLayoutParams(prm);
			autoCompleteAdapter = new pdoAutoCompleteAdapter(mContext, availableValues, null, hint);
			textField.setAdapter(autoCompleteAdapter);
			// Threshold 1 makes suggestions appear after a single typed character.
			textField.setThreshold(1);

			dropDownBtn = new ImageView(mContext);
			dropDownBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

			((LinearLayout) totalChooseView).addView(textField);
			((LinearLayout) totalChooseView).addView(dropDownBtn);

			dropDownBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View ctrl) {
					LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(mContext);
					LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pdo_popup_window_layout,
							(ViewGroup) mContext.findViewById(R.id.pdoPopupWindowMainLayout));

					pdoDropDownListAdapter dropdownAdapter = new pdoDropDownListAdapter(mContext, availableValues,
							new View.OnClickListener() {
								public void onClick(View currentView) {

									if (currentView != null) {
										// Each row's tag holds its element; setElementToEdit here
										// also fires onElementClicked before the popup closes and
										// pw is cleared.
										Element res = (Element) currentView.getTag();
										setElementToEdit(res);
									}
									BaseActivity.dismissPopup(pw);
									pw = null;
								}
							}, hint);

					mContext.hideSoftKeyboard();
					ListView lv = (ListView) layout.findViewById(R.id.pdoPopupWindowListView);
					lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					lv.setDivider(null);
					lv.setAdapter(dropdownAdapter);
					lv.setScrollbarFadingEnabled(false);
					ListViewDecorator.removeListViewSelect(lv, mContext, true);

					// limit the popup height to the first MAX_DROPDOWN_LIST_ITEM_COUNT items
					int pwHeight = 0;
					// Only lists longer than the cap get a fixed height: with 10 rows of 48px, the
					// first 7 sum to 336px. With 7 or fewer rows, pwHeight stays 0 and the popup
					// wraps its content.
					if (dropdownAdapter.getCount() > MAX_DROPDOWN_LIST_ITEM_COUNT) {
						int totalHeight = 0;
						for (int i = 0; i < MAX_DROPDOWN_LIST_ITEM_COUNT; i++) {
							View listItem = dropdownAdapter.getView(i, null, lv);
							listItem.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							totalHeight += listItem.getMeasuredHeight();
						}

						pwHeight = totalHeight;
					}

					if (pwHeight > 0)
						pw = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, pwHeight, true);
					else
						pw = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

					// A background is set so that outside-touch handling works on older platform
					// versions.
					pw.setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
					pw.setTouchable(true);
					pw.setOutsideTouchable(true);
					// close the popup on a touch outside of it
					pw.setTouchInterceptor(new View.OnTouchListener() {

						public boolean onTouch(View view, MotionEvent event) {
							// ACTION_OUTSIDE arrives because the popup is outside-touchable;
							// returning true consumes it after dismissing.
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								BaseActivity.dismissPopup(pw);
								pw = null;
								return true;
							}

							return false;
						}
					});

					pw.setContentView(layout);

					pw.showAsDropDown(dropDownBtn);
				}
			});

		}
		return totalChooseView;
	}

	/**
	 * Linear scan by exact trimmed name, so the first element wins when names repeat. Returns null
	 * for empty text, for no match, or before the views exist.
	 */
	public Element getChosenElement() {
		Element chosenEl = null;
		if (textField != null) {
			String chosenValue = textField.getText().toString().trim();
			if (chosenValue != null && chosenValue.length() > 0) {
				for (int k = 0; k < availableValues.size(); k++) {
					Element el = availableValues.get(k);
					if (el != null && el.getName().equals(chosenValue)) {
						chosenEl = el;
						break;
					}
				}
			}
		}
		return chosenEl;
	}

	public void doRefresh() {
		if (autoCompleteAdapter != null) {
			autoCompleteAdapter.notifyDataSetChanged();
		}
	}

	public void setEnabled(boolean value) {
		if (textField != null) {
			textField.setEnabled(value);
		}
		if (dropDownBtn != null) {
			dropDownBtn.setEnabled(value);
		}
	}

	/**
	 * Reapplying the tagged element goes through setElementToEdit, so onElementClicked fires as
	 * well.
	 */
	public void setTextFieldVisible() {
		if (textField != null) {
			textField.setVisibility(View.VISIBLE);
			Element el = (Element) textField.getTag();
			if (el != null) {
				setElementToEdit(el);
			}
		}
	}

}
