/*
 * Users catalog screen. onCreate inflates the layout, reads an optional default group element from
 * the launching Intent, and hands the found views and that group to a
 * UserCatalogRepresentationController. The controller drives the lists, search box and filter
 * strip. Lifecycle callbacks and messages that BaseActivity does not consume are forwarded to the
 * controller, and a warning is logged through RVS if it is missing. When saving state, the group
 * is written under the same key as the Intent parameter, in catId:id form.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.UserCatalogRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {
	
	//задание контактов по умочанию для каталога контактов
	public static final String USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT = "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT";

	//настоящий Element/Group который необходимо использовать для добавления контактов
	private Element defaultGroupForAddToContacts = null;

	//вызов контрола контактов
	private UserCatalogRepresentationController userCatalogRepresentationController;

	@Override
	public void invalidateActionBarForActivity() {
		super.invalidateActionBarForActivity();
		// Sets the fixed screen title, then lets the base class refresh its optional layout.
		setTitleForActivity("Справочник");
		invalidateOptionalLayoutIfPossible();
	}
	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The root view is kept so that the list and caption views below can be looked up directly
        // in the inflated tree.
        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(this);
        final View root = inflater.inflate(R.layout.activity_users_catalog, null);
        setContentView(root);
        Intent intent = getIntent();
        // Reset first, so the field stays null when there is no Intent or the parameter does not
        // parse into a valid element id.
        defaultGroupForAddToContacts = null;
        Element.ID elID;
        HashMap elementData = new HashMap();
        if (intent != null) {
        	// A missing parameter comes back as an empty string. It then has to pass
        	// isElementIDValid before any element is looked up.
        	String param = BundleIntentUtils.getParamFromIntent(intent, USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT, "");
        	elID = Element.getElementIDFromStr(param);
        	// ensureElementByID takes the element id first and the catalog id second, the reverse
        	// of the catId:id order used when saving state.
        	if (Element.isElementIDValid(elID)) defaultGroupForAddToContacts = Container.ensureElementByID(elID.elID, elID.catID);
        }	
        

        // These lookups go through the activity while later ones use root. Both search the same
        // tree, because root was just set as the content view.
        LinearLayout btnSearch = (LinearLayout) this.findViewById(R.id.usersCatalogBtnSearch);
        ImageView btnGlobalSearch = (ImageView) this.findViewById(R.id.usersCatalogGlobalSearchBtn);
        ImageView imgSearch = (ImageView) this.findViewById(R.id.usersCatalogImgSearch);
        EditText etSearchText = (EditText) this.findViewById(R.id.usersCatalogSearchText);
        FontController.setTextSizeToViewMedium(etSearchText);
        ExpandableListView avaliableUsersListView = (ExpandableListView) root.findViewById(R.id.usersCatalogAvailableUsersListView);
        ListView currentSearchListView = (ListView) root.findViewById(R.id.usersCatalogCurrentSearchListView);
        LinearLayout layoutNothingAv1 = (LinearLayout) root.findViewById(R.id.usersCatalogNothingAvailableLayout);
        LinearLayout layoutNothingAv2 = (LinearLayout) root.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
        TextView tvMothingAv = (TextView) root.findViewById(R.id.usersCatalogNothingAvailableCaption);
		FontController.setTextSizeToViewMedium(tvMothingAv);
		HorizontalScrollView svFiltersCB = (HorizontalScrollView) root.findViewById(R.id.usersCatalogFiltersCBScroll);
		LinearLayout layoutFiltersCB = (LinearLayout) root.findViewById(R.id.usersCatalogFiltersCBLayout);
		// The callback passed here opens OtherUserActivity for the chosen user. It carries the
		// user as an element string, from_default set to true, and a user_activity label taken
		// from string resources.
		userCatalogRepresentationController = new UserCatalogRepresentationController(this, new UserCatalogRepresentationController.ActionWriteMsgToUserInterface() {
			@Override
			public void doActionWriteMsgToUser(int userId) {
				Intent intent = new Intent(UsersCatalogActivity.this, OtherUserActivity.class);
				BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(2, userId));
				BundleIntentUtils.putParamToIntent(intent, "from_default", true);                                    
				BundleIntentUtils.putParamToIntent(intent, "user_activity", StringEx.safeGetStringFromRes(UsersCatalogActivity.this, R.string.action_messages_with_user));                                    
				// safeStartIntent also receives a text naming this transition and the user id, for
				// its own use.
				BaseActivity.safeStartIntent(UsersCatalogActivity.this, intent, "uca:goto user_msg from user_catalog u=" + userId);
			}
		}, defaultGroupForAddToContacts);
		// initViews takes eleven views by position, so their order must match its parameter list,
		// or the controller binds the wrong widgets.
		userCatalogRepresentationController.initViews(layoutNothingAv1, tvMothingAv, avaliableUsersListView, currentSearchListView, btnGlobalSearch, etSearchText, btnSearch, imgSearch, layoutNothingAv2, svFiltersCB, layoutFiltersCB);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// BaseActivity gets the message first. Only what it leaves unhandled reaches the
		// controller.
		if (super.handleMessage(msg)) return true;
		else if (userCatalogRepresentationController != null) return userCatalogRepresentationController.doHandleMessage(msg);
		else {
			// Without a controller the message is reported as unhandled after the warning is
			// logged.
			RVS.logNullControllerWarning("userCatalogRepresentationController", "handleMessage");
			return false;
		}
	}	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The base lifecycle call always runs first, then the controller's matching hook, or a
		// warning when the controller is null.
		if (userCatalogRepresentationController != null) userCatalogRepresentationController.doOnStart();
		else RVS.logNullControllerWarning("userCatalogRepresentationController", "onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (userCatalogRepresentationController != null) userCatalogRepresentationController.doOnResume();
		else RVS.logNullControllerWarning("userCatalogRepresentationController", "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (userCatalogRepresentationController != null) userCatalogRepresentationController.doOnPause();
		else RVS.logNullControllerWarning("userCatalogRepresentationController", "onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (userCatalogRepresentationController != null) userCatalogRepresentationController.doOnStop();
		else RVS.logNullControllerWarning("userCatalogRepresentationController", "onStop");
	}
	
	@Override
	public void doSaveInstanceState(Bundle outState) {
		// A null bundle means there is nothing to write into.
		if (outState == null) return;
		try {
			if (defaultGroupForAddToContacts != null) {
				// The ':' char is formatted through %s. For example, catId 3 and id 15 give
				// "3:15".
				String param = String.format("%d%s%d", defaultGroupForAddToContacts.getCatId(), ':', defaultGroupForAddToContacts.getId());
				// Nothing is stored when there is no default group, so the bundle then lacks this
				// key.
				BundleIntentUtils.putParamToBundle(outState, USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT, param);
			}
		} catch (Exception ex) {}	
	}
	
	@Override
	public String getActivityCurrentStateDescription() {
		return "UsersCatalogActivity";
	}

}
