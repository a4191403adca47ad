/*
 * Adapts a list of TreeElement entries for an ExpandableListView. Each top-level entry becomes a
 * group row, and the children of a section (non-user) group become child rows, re-sorted by name
 * on every lookup. Group and child rows inflate the same layout and cache their views in a
 * UserCatalogItemViewHolder. One bindView routine fills either kind of row, branching on whether
 * the row's element is a User. It also stores the user or the group TreeElement in view tags, so
 * the caller's listeners can read the clicked item back from the view they receive.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.catalog.UserViewCacheContainer;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.UserCatalogRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Group rows may be users or sections, but only section groups report children, so user groups
 * never expand.
 */
public class UsersCatalogOwnUsersExpandableAdapter extends BaseExpandableListAdapter {
	public static final String SECTION_TEXT_COLOR = "#000000";
    /**
     * Background for non-user rows in bindView; user rows get a fixed lighter color instead.
     */
    public static final String SECTION_BG_COLOR = "#d5dae4";
    
    /**
     * Top-level rows, kept as the reference passed to the constructor; a null list makes
     * getGroupCount report zero.
     */
    private ArrayList<TreeElement> items;
    private BaseActivity actContext;
    private LayoutInflater mInflater;
    private ExpandableListView parentListView;
    
    /**
     * Listeners supplied by the caller and attached to inner views on every bind; each one reads
     * the row's item from the tag of the view it receives.
     */
    private View.OnClickListener onMenuClick = null;
    private View.OnClickListener onElementClick = null;
    private View.OnLongClickListener onElementLongClick = null;
    private View.OnClickListener onContactsStatusClick = null;
    
    /**
     * Only stores its arguments; no views are built until the list view asks for rows.
     */
    public UsersCatalogOwnUsersExpandableAdapter(BaseActivity ctx, ArrayList<TreeElement> groups, ExpandableListView prntLst,
    			View.OnClickListener onMenuClickIn, View.OnClickListener onElementClickIn, View.OnClickListener onContactsStatusClickIn,
    			View.OnLongClickListener onElementLongClickIn) {
        actContext = ctx;
        this.items = groups;
        // Inflater used by newGroupChildView for both group and child rows.
        mInflater = BaseActivity.getOwnLayoutInflater(ctx);
        parentListView = prntLst;
        onMenuClick  = onMenuClickIn;
        onElementClick  = onElementClickIn;
        onContactsStatusClick = onContactsStatusClickIn;
        onElementLongClick = onElementLongClickIn;                
    }
    

	/**
	 * No bounds check: the position must lie in 0..getGroupCount()-1, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    public int getGroupCount() {
    	if (items == null)
    		return 0;
        return items.size();
    }

    /**
     * A User group counts as a leaf whatever its child count, so the list shows no expander
     * content for it; a missing group or element also gives zero.
     */
    public int getChildrenCount(int groupPosition) {
    	
    	TreeElement data = (TreeElement)getGroup(groupPosition);
    	if ((data == null) || (data.getOwnElement() == null))
    		return 0;
    	// Only this branch decides expandability, which keeps user groups from ever listing
    	// children.
    	if (data.getOwnElement() instanceof User)
    		return 0;
    	else
    		return data.getChildCount();
    }

    /**
     * Uses the element id, or -1 when the group or its element is missing; hasStableIds returning
     * true tells the list that these ids follow the same item across data changes.
     */
    public long getGroupId(int groupPosition) {
    	TreeElement data = (TreeElement)getGroup(groupPosition);
        return ((data != null) && (data.getOwnElement() != null)) ? ((TreeElement)getGroup(groupPosition)).getOwnElement().getId() : -1;
    }

    /**
     * Copies and sorts the children on every call, so getChildView and getChildId see the same
     * order as long as the children are unchanged between calls. An out-of-range position returns
     * null instead of throwing; for example, a group with 3 children and childPosition 3 gives
     * null.
     */
    public Object getChild(int groupPosition, int childPosition) {
    	TreeElement data = (TreeElement)getGroup(groupPosition);
    	
    	if ((data == null) || (data.getChildCount() == 0) || (data.getChildCount() <= childPosition))
    		return null;
    	else {
    		// Children are shown sorted by name
    		ArrayList<TreeElement> childs = new ArrayList<TreeElement>(data.getChildren());
    		Collections.sort(childs, new TreeElementNameComparator());
    		TreeElement chData = (TreeElement)childs.get(childPosition);
    		// A null here can only come from a null entry in the children, which the comparator
    		// sorts last.
    		if (chData == null)
    			RVSLog.logError("UCOUA", String.format("!no %d child in group %d", childPosition, groupPosition));
    		return chData;
    	}
    }
    
    /**
     * Orders entries that have an element by name ascending, and places entries with a null
     * element, or null entries, after them.
     */
    public static final class TreeElementNameComparator implements Comparator<TreeElement> {
    	public int compare(TreeElement leftTree, TreeElement rightTree) {
    		
    		if ((leftTree == null) && (rightTree == null))
    			return 0;
    		else if (rightTree == null && leftTree.getOwnElement() != null)
    			return -1;
    		else if (leftTree == null && rightTree.getOwnElement() != null)
    			return 1;
    		else if ((leftTree.getOwnElement() == null) && (rightTree.getOwnElement() == null))
    			return 0;
    		else if (rightTree.getOwnElement() == null)
    			return -1;
    		else if (leftTree.getOwnElement() == null)
    			return 1;
    		else {	
    			String leftName = Element.getElementName(leftTree.getOwnElement());
    			String rightName = Element.getElementName(rightTree.getOwnElement());
    			// String.compareTo is case-sensitive and compares UTF-16 code units, so "Bob"
    			// sorts before "alice" because 'B' (66) is less than 'a' (97).
    			return leftName.compareTo(rightName);
    		}        	
    	}        
    }

    /**
     * Returns 0 when the child or its element is missing. Otherwise the group id (or -1 if the
     * group has no element) and the child's element id are combined through RVS.getLongID.
     */
    public long getChildId(int groupPosition, int childPosition) {
    	TreeElement data = (TreeElement)getChild(groupPosition, childPosition);
    	if ((data == null) || (data.getOwnElement() == null))
    		return 0;
    	TreeElement groupData = (TreeElement)getGroup(groupPosition);
        return RVS.getLongID(((groupData != null) && (groupData.getOwnElement() != null)) ? groupData.getOwnElement().getId() : -1, data.getOwnElement().getId());
    }

	/**
	 * Reuses the holder stored in a recycled view's tag. Holders built here look up
	 * dropDownImageView and dummyLay but not clickLayout, so bindView skips clickLayout for group
	 * rows.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final TreeElement group = (TreeElement)getGroup(groupPosition);
        
        UserCatalogItemViewHolder holder = null;
        if (convertView == null) {
        	convertView = newGroupChildView(parent);
        	holder = new UserCatalogItemViewHolder();
        	holder.userName = (TextView)convertView.findViewById(R.id.ContactsUserName);
        	holder.userGroupName = (TextView)convertView.findViewById(R.id.ContactsUserCompany);
        	holder.imagePhoto = (ImageView)convertView.findViewById(R.id.ContactsUserPhoto);
        	holder.imageStatus = (ImageView)convertView.findViewById(R.id.ContactsUserStatus);
        	holder.imageAlarmAnimation = (ImageView)convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
        	holder.imageTypingAnimation = (ImageView)convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
        	holder.layoutContactsStatus = (RelativeLayout)convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
        	holder.imageContactsStatus = (ImageView)convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
        	holder.unreadMsgsCountText = (TextView)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
        	holder.unreadMsgsCountLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        	holder.layout = (LinearLayout)convertView.findViewById(R.id.contactListUserLayout);
        	holder.divider = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoDivider);
        	holder.contactsUserOrgLayout = (LinearLayout)convertView.findViewById(R.id.ContactsUserOrgLayout);
        	holder.menuBtnLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
        	holder.menuImgBtn = (ImageView)convertView.findViewById(R.id.ContactsUserMenuImgBtn);
        	holder.dropDownImageView = (ImageView)convertView.findViewById(R.id.contactListUserDropDownImageView);
        	holder.dummyLay = (LinearLayout)convertView.findViewById(R.id.contactListDummyLay);
	        convertView.setTag(holder);
        } else {
        	holder = (UserCatalogItemViewHolder)convertView.getTag();
        }
        if (convertView == null)
        	RVSLog.logError("UCOUEA", "!view null UsersCatalogOwnUsersExpandableAdapter.getGroupView");
    	// Decides whether a user group row draws its bottom divider. For example, with groups
    	// [User A, User B, Section S], A shows a divider, B does not because its neighbor is a
    	// section, and S does not because it is not a user. The last group never gets one.
    	boolean hasNextElement = false;
        
        if (group != null) {
            // Bind the data efficiently with the holder.
        	if ((group.getOwnElement() != null) && (group.getOwnElement() instanceof User) && (groupPosition != getGroupCount() - 1)) {
    			// Check if has next user
        		TreeElement nextElem = (TreeElement)getGroup(groupPosition + 1);
        		if ((nextElem != null) && (nextElem.getOwnElement() != null) && (nextElem.getOwnElement() instanceof User)) {
        			hasNextElement = true;
        		}
        	}
        	// Passes the group TreeElement so a section row can show its contacts-status toggle,
        	// and isExpanded picks the arrow direction.
        	bindView(holder, group.getOwnElement(), group, hasNextElement, isExpanded);
        	convertView.setVisibility(View.VISIBLE);
        } else {
        	// Hides a recycled row rather than leaving the previous row's data visible.
        	convertView.setVisibility(View.GONE);
        	RVSLog.logError("UCOUEA", String.format("!group=null UsersCatalogOwnUsersExpandableAdapter.getGroupView group=%d", groupPosition));
        }
        return convertView;
    }   
    
    /**
     * Loads the fired-user status drawable on first need into a static field, so every adapter
     * instance shares the one drawable.
     */
    private void invalidateUserDeletedFromStatusDrawable() {
        if (userDeletedFromStatusDrawable == null) {
            userDeletedFromStatusDrawable = (ResImages.getDrawable(User.getUserDeletedFromStatusResourceString()));
        }
    }
    private static Drawable userDeletedFromStatusDrawable;
    
    /**
     * Child rows are bound with no group info, so a section child shows no contacts-status toggle.
     * The divider shows for every child except the last, and the arrow is never drawn because
     * these holders have no dropDownImageView.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final TreeElement child = (TreeElement)getChild(groupPosition, childPosition);        
        UserCatalogItemViewHolder holder = null;
        
        if (convertView == null) {
        	convertView = newGroupChildView(parent);
    		
        	holder = new UserCatalogItemViewHolder();
        	holder.userName = (TextView)convertView.findViewById(R.id.ContactsUserName);
        	holder.userGroupName = (TextView)convertView.findViewById(R.id.ContactsUserCompany);
        	holder.imagePhoto = (ImageView)convertView.findViewById(R.id.ContactsUserPhoto);
        	holder.imageStatus = (ImageView)convertView.findViewById(R.id.ContactsUserStatus);
        	holder.imageAlarmAnimation = (ImageView)convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
        	holder.imageTypingAnimation = (ImageView)convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
        	holder.layoutContactsStatus = (RelativeLayout)convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
        	holder.imageContactsStatus = (ImageView)convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
        	holder.unreadMsgsCountText = (TextView)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
        	holder.unreadMsgsCountLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        	holder.layout = (LinearLayout)convertView.findViewById(R.id.contactListUserLayout);
        	// Looked up only for child rows; bindView hangs the element click and long click on
        	// it.
        	holder.clickLayout = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoLayout);
        	holder.divider = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoDivider);
        	holder.contactsUserOrgLayout = (LinearLayout)convertView.findViewById(R.id.ContactsUserOrgLayout);
        	holder.menuBtnLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
        	holder.menuImgBtn = (ImageView)convertView.findViewById(R.id.ContactsUserMenuImgBtn);
	        convertView.setTag(holder);
        } else {
        	holder = (UserCatalogItemViewHolder)convertView.getTag();
        }        
        if (convertView == null)
        	RVSLog.logError("UCOUEA", "!view null UsersCatalogOwnUsersExpandableAdapter.getChildView");
        
        if (child != null) {
                        
            // Bind the data efficiently with the holder.
        	bindView(holder, child.getOwnElement(), null, !isLastChild, false); 
        	convertView.setVisibility(View.VISIBLE);
        } else {
        	convertView.setVisibility(View.GONE);
        	RVSLog.logError("UCOUEA", String.format("!child=null UsersCatalogOwnUsersExpandableAdapter.getChildView group=%d child=%d", groupPosition, childPosition));
        }
        
        if (parent != null) {
            // Keeps the whole parent shown; a missing child hides only its own row.
            parent.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Returning false leaves interaction entirely to the listeners that bindView attaches to the
     * inner views.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
    public boolean hasStableIds() {
        return true;
    }
    
    /**
     * attachToRoot is false so the parent supplies layout params only; the list view adds the row
     * itself.
     */
    public View newGroupChildView(ViewGroup parent) {
		return mInflater.inflate(R.layout.contactlist_user_layout, parent, false);
    }
    
	/**
	 * Sets each view's state both ways (visible or gone, text or empty) on every call, because
	 * holders are recycled and must drop the previous row's state. A null holder or element
	 * returns at once and leaves the view as it was.
	 */
	private void bindView(UserCatalogItemViewHolder storage, Element dt, TreeElement grpInfo, boolean hasNextElement, boolean grpExpand) {
		if (storage == null || dt == null)
			return;
		
		User obj = null;
		if (dt instanceof User)
			obj = (User)dt;
		
		// Runs before any field of the element is read below, so the rest of the binding works on
		// what this call leaves.
		RVS.actualizeElement(dt);
				
		if (storage.dropDownImageView != null) {
			if (!(dt instanceof User)) {
				// The block runs exactly once. The arrow drawable name ends in "_down" when the
				// group is expanded and "_right" otherwise, and the view is sized to half the
				// ResImages default, e.g. a defWidth of 48 gives 24.
				do {
					StringBuilder drwName = new StringBuilder("@drawable;vmg_contact_group");
					if (grpExpand)
						drwName.append("_down");
					else
						drwName.append("_right");
					ImageView v = storage.dropDownImageView;
					FontController.setNewSizeToImageView(v, (int)(0.5f * (float)ResImages.getInstance().defWidth),  (int)(0.5f * (float)ResImages.getInstance().defHeight));
					v.setImageDrawable(ResImages.getDrawable(drwName.toString()));
				} while (false);				
			}
			storage.dropDownImageView.setVisibility(dt instanceof User ? View.GONE : View.VISIBLE);
		}
		if (storage.dummyLay != null) {
			storage.dummyLay.setVisibility(dt instanceof User ? View.VISIBLE : View.GONE);
		}
		
		// Only fired users show this icon; tapping it passes the user to onElementClick, and every
		// other row hides it.
		if (storage.imageStatus != null) {
            boolean visibilty = false;
            if ((obj != null) && (obj.isUserFired())) {
				invalidateUserDeletedFromStatusDrawable();
                storage.imageStatus.setImageDrawable(userDeletedFromStatusDrawable);
                storage.imageStatus.setTag(obj);
				storage.imageStatus.setOnClickListener(onElementClick);
                visibilty = true;
            }
            storage.imageStatus.setVisibility(visibilty ? View.VISIBLE : View.GONE);
		}
        
        // Alarm, typing and unread-count indicators are always hidden in this list.
        if (storage.imageAlarmAnimation != null) {
        	storage.imageAlarmAnimation.setVisibility(View.GONE);
        }
        if (storage.imageTypingAnimation != null) {
        	storage.imageTypingAnimation.setVisibility(View.GONE);
        }
		if (storage.unreadMsgsCountText != null) {
			storage.unreadMsgsCountText.setVisibility(View.GONE);
		}
		if (storage.unreadMsgsCountLayout != null) {
			storage.unreadMsgsCountLayout.setVisibility(View.GONE);
		}
        
		if (storage.layoutContactsStatus != null && storage.imageContactsStatus != null) {
			String imageSrc = null;
			boolean showContactsStatus = false;
			if (obj != null) {
				// Users get the toggle unless they are the current user or fired; the icon shows
				// whether they are already in the contact list.
				showContactsStatus = (obj.getId() != NClient.currentUserID()) && !obj.isUserFired();
				if (showContactsStatus)
					imageSrc = obj.isUserInContactList() ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts";
			}
			else if (grpInfo != null) {
				// For a group, removal takes precedence: when both adding and removing are
				// possible, the "in contacts" icon is shown. When neither is possible, the toggle
				// is hidden.
				UserCatalogRepresentationController.GroupInContactsState grpposs = UserCatalogRepresentationController.analyzeGroupState(grpInfo);
				if (grpposs != null) {
					boolean canAdd = grpposs.canGroupBeAddedToContacts();
					boolean canRemove = grpposs.canGroupBeRemovedFromContacts();
					
					if (canRemove)
						imageSrc = "vmg_check_in_contacts";
					else if (canAdd)
						imageSrc = "vmg_check_not_in_contacts";
					
					showContactsStatus = canAdd || canRemove;
				}
			}
			
			// When the toggle is hidden its drawable is left unchanged, which is harmless because
			// both the image and its layout are set to gone.
			if (showContactsStatus && imageSrc != null) {
				String referenceResource = String.format("@drawable;vmg_empty_scale=2f;%s", imageSrc);
				Drawable statusDrawable = ResImages.getDrawable(referenceResource);
				storage.imageContactsStatus.setImageDrawable(statusDrawable);
			}
			storage.imageContactsStatus.setVisibility(showContactsStatus ? View.VISIBLE : View.GONE);
			storage.layoutContactsStatus.setVisibility(showContactsStatus ? View.VISIBLE : View.GONE);
			// Tag is the User for user rows and grpInfo otherwise, which is null for section child
			// rows; the contacts-status listener reads this.
			storage.imageContactsStatus.setTag(dt instanceof User ? dt : grpInfo);
			storage.layoutContactsStatus.setTag(dt instanceof User ? dt : grpInfo);
			storage.layoutContactsStatus.setOnClickListener(onContactsStatusClick);
			storage.imageContactsStatus.setOnClickListener(onContactsStatusClick);
		}

        // The menu button is always visible and uses the same tag rule, so a section child row's
        // menu tag is null.
        if (storage.menuImgBtn != null) {
            storage.menuImgBtn.setTag(dt instanceof User ? dt : grpInfo);
            storage.menuImgBtn.setOnClickListener(onMenuClick);
            storage.menuImgBtn.setVisibility(View.VISIBLE);
		}
		if (storage.menuBtnLayout != null) {
            storage.menuBtnLayout.setTag(dt instanceof User ? dt : grpInfo);
            storage.menuBtnLayout.setOnClickListener(onMenuClick);
            storage.menuBtnLayout.setVisibility(View.VISIBLE);
		}
		// The photo appears only for users, using the drawable from UserViewCacheContainer, and
		// tapping it passes the user to onElementClick.
		if (storage.imagePhoto != null) {
			if (!(dt instanceof User)) {
				storage.imagePhoto.setVisibility(View.GONE);
			}
			else {
				Drawable svat = UserViewCacheContainer.getDrawableForUser(obj, true);
				storage.imagePhoto.setImageDrawable(svat);
				storage.imagePhoto.setVisibility(View.VISIBLE);
				storage.imagePhoto.setTag(obj);
				storage.imagePhoto.setOnClickListener(onElementClick);
			}
		}
		
		// Long press on the row is forwarded as a long press on the menu button
        View.OnLongClickListener toHold = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Because the menu button is passed, the handler sees its tag (User or group)
				// rather than the pressed view. Without a long-click listener it returns false, so
				// the press is not consumed.
				if (onElementLongClick != null) {
					return onElementLongClick.onLongClick(storage.menuImgBtn);
				} else
					return false;
			}
        };

		// Both branches attach onElementClick; they differ only in the tag, which is the User or
		// the row's element.
		if (storage.contactsUserOrgLayout != null) {
            if (dt instanceof User) {
            	storage.contactsUserOrgLayout.setTag(obj);
            	storage.contactsUserOrgLayout.setOnClickListener(onElementClick);
            }
            else {
            	// For non-user rows the tag is the row's own element, which is the group's
            	// element for group rows.
            	storage.contactsUserOrgLayout.setTag(dt);
            	storage.contactsUserOrgLayout.setOnClickListener(onElementClick);
            }
            storage.contactsUserOrgLayout.setOnLongClickListener(toHold);
		}

        if (storage.clickLayout != null) {
            if (dt instanceof User) {
                storage.clickLayout.setTag(obj);
                storage.clickLayout.setOnClickListener(onElementClick);
            }
            else {
                storage.clickLayout.setTag(dt);
                storage.clickLayout.setOnClickListener(onElementClick);
            }
            storage.clickLayout.setOnLongClickListener(toHold);
        }

		// obj is null for sections, so the color comes from the non-user case. Color.parseColor
		// throws IllegalArgumentException if the returned string is not a valid color.
		String fgColor = Element.getTextColorForElement(obj);
		
		if (storage.userName != null) {
			FontController.setDefaultTypefaceToView(storage.userName, actContext);
			FontController.setTextSizeToView(storage.userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            if (obj != null) {
                // Passing the current typeface keeps the family applied just above and changes
                // only the style: users are normal and sections bold. It is reset on every bind
                // because rows are recycled.
                storage.userName.setTypeface(storage.userName.getTypeface(), Typeface.NORMAL);
                String text = EntityNamesGenerator.getName1ForElementNameOnly(obj);
                storage.userName.setText(text);
            } else {
                storage.userName.setTypeface(storage.userName.getTypeface(), Typeface.BOLD);
                String text = dt.getName();
                storage.userName.setText(text);
            }
			storage.userName.setTextColor(Color.parseColor(fgColor));
            if (dt instanceof User) {
            	storage.userName.setTag(obj);
            	storage.userName.setOnClickListener(onElementClick);
            }
            else {
            	storage.userName.setTag(dt);
            	storage.userName.setOnClickListener(onElementClick);
            }
            storage.userName.setOnLongClickListener(toHold);

		}
		
		// The second line holds the user's secondary name; for sections it is cleared and hidden
		// so a recycled row shows no leftover text.
		if (storage.userGroupName != null) {
			FontController.setDefaultTypefaceToView(storage.userGroupName, actContext);
			FontController.setTextSizeToView(storage.userGroupName, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
			if (obj != null) {
				String txt = EntityNamesGenerator.getName2ForElement(obj).entityName;						
				storage.userGroupName.setText(txt);
				storage.userGroupName.setTextColor(Color.parseColor(fgColor));
				storage.userGroupName.setVisibility(View.VISIBLE);
			} else {
				storage.userGroupName.setText("");
				storage.userGroupName.setVisibility(View.GONE);
			}
		}
		
		// Drawn between users only, driven by hasNextElement; sections never show it.
		if (storage.divider != null) {
			if (dt instanceof User) {
				storage.divider.setVisibility(hasNextElement ? View.VISIBLE : View.GONE);
			}
			else {
				storage.divider.setVisibility(View.GONE);
			}
		}
		
		// User rows use a fixed light background and sections use SECTION_BG_COLOR; both are set
		// every time to overwrite the recycled color.
		if (storage.layout != null) {
			if ((dt instanceof User))
				storage.layout.setBackgroundColor(Color.parseColor("#F3F4F7"));
			else
				storage.layout.setBackgroundColor(Color.parseColor(SECTION_BG_COLOR));
		}

		// User rows get their paddings from ContactlistExpandableListAdapter, and section rows get
		// zero margins here.
		if (dt instanceof User)
			ContactlistExpandableListAdapter.invalidatePaddingsForUserAndOrg(storage.clickLayout, storage.userName, storage.userGroupName);
		else
			removeMargins(storage.userName, storage.userGroupName);
	}

	/**
	 * Does nothing unless both views are given. Both must sit in LinearLayouts, since their layout
	 * params are cast to LinearLayout.LayoutParams, which otherwise throws ClassCastException.
	 * Setting the params back makes the views lay out again with zero margins.
	 */
	public void removeMargins(TextView userName, TextView userOrgName){
		if (userName != null && userOrgName != null) {

			LinearLayout.LayoutParams userLayoutParams = (LinearLayout.LayoutParams)userName.getLayoutParams();
			LinearLayout.LayoutParams userOrgLayoutParams = (LinearLayout.LayoutParams)userOrgName.getLayoutParams();

			userLayoutParams.setMargins(0, 0, 0, 0);
			userName.setLayoutParams(userLayoutParams);
			userOrgLayoutParams.setMargins(0, 0, 0, 0);
			userOrgName.setLayoutParams(userOrgLayoutParams);
		}
	}

    /**
     * Caches findViewById results for one row. A field stays null when a row kind does not look it
     * up, and bindView skips null fields.
     */
    public static final class UserCatalogItemViewHolder {
        LinearLayout clickLayout;
        LinearLayout contactsUserOrgLayout;
        LinearLayout divider;
        ImageView dropDownImageView;
        LinearLayout dummyLay;
        ImageView imageAlarmAnimation;
        ImageView imageContactsStatus;
        ImageView imagePhoto;
        ImageView imageStatus;
        ImageView imageTypingAnimation;
        LinearLayout layout;
        RelativeLayout layoutContactsStatus;
        RelativeLayout menuBtnLayout;
        ImageView menuImgBtn;
        RelativeLayout unreadMsgsCountLayout;
        TextView unreadMsgsCountText;
        TextView userGroupName;
        TextView userName;
    }

}
