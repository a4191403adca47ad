package ru.talvovan.saharprom.controllers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.CreateFolderPopup;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Search;
import ru.talvovan.saharprom.utils.SearchOneResult;

public class ElementMarksRepresentationController implements  View.OnClickListener{

    //родительская активити и фрагмент, в кот. отображается представление
    private BaseActivity parentBaseActivity;
    private BaseFragment parentBaseFragment;


    //собственный код запроса контроллера
    private int ownRequestCode;


    private LinearLayout totalFilterLayout = null;
    private LinearLayout totalSearchLayout = null;
    private EditText searchTextValue = null;
    private ImageView searchProgressImg = null;
    private LinearLayout searchNavigationLayout = null;
    private TextView searchNavigationText = null;
    private ImageView searchNavigationNextBtn = null;
    private ImageView searchNavigationPrevBtn = null;
    private LinearLayout searchCloseLay = null;
    private ListView marksListView = null;
    private LinearLayout marksSendMarkPanel = null;
    private ImageButton marksBtnFlag = null;
    private FlowLayout attachmentsPanel = null;
    private ArrayList<OneMarkItemClass> marks;


    private MarksListAdapter markAdapter;

    private MarkFiltersListAdapter markFilterFlagsAdapter;
    private MarkFiltersListAdapter markFilterReminderAdapter;
    private Element.Folder currentFolder = null;
    private ArrayList<MarkFilterRecord> flagsFilters;
    private ArrayList<MarkFilterRecord> reminderFilters;
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;
    private PopupWindow markFlagColorPopup = null;

    private boolean searchPanelIsVisible = false;
    private int searchSessionNumber = -1;
    private int currentSearchPos = -1;
    private Search marksSearchObject = null;
    private LinkedHashMap <Object, String> attachments = new LinkedHashMap<Object, String>();
    public int elId = -1;
    public int catId = -1;
    private boolean searchAndFiltersPanelsHeightValidated = false;





    private void showMarkFlagColorPopup(boolean visible){

        // Any popup already shown is dismissed first, so at most one colour popup exists at a time
        // and a call with visible == false only closes it.
        if(markFlagColorPopup != null) {
            BaseActivity.dismissPopup(markFlagColorPopup);
            markFlagColorPopup = null;
        }
        if(!visible)
            return;

        if(marksBtnFlag != null){
            BaseActivity keepParentActivity = parentBaseActivity;
            LinearLayout markColorLay = new LinearLayout(keepParentActivity);
            markColorLay.setOrientation(LinearLayout.VERTICAL);
            markColorLay.setLayoutParams( new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            addMarkColorToLay(keepParentActivity, markColorLay, 0);
            addMarkColorToLay(keepParentActivity, markColorLay, 1);
            addMarkColorToLay(keepParentActivity, markColorLay, 2);
            addMarkColorToLay(keepParentActivity, markColorLay, 3);
            addMarkColorToLay(keepParentActivity, markColorLay, 4);

            // calculate popup position
            // -- Get absolute coordinates of anchor view.
            int[] bottomLeft = new int[2];
            marksBtnFlag.getLocationOnScreen(bottomLeft);


            // The measure is taken with UNSPECIFIED specs so getMeasuredWidth/Height give the
            // button's natural size for the offset and height arithmetic below.
            marksBtnFlag.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Point popupOffset = doGetAvailableScreenSize();
            int screenW = popupOffset.x; // available screen width
            int screenH = popupOffset.y; // available screen height
            // This is how far the button's right edge runs past the available screen width, and 0
            // when it fits. For example, left = 1000, width = 120 and screenW = 1080 give 40.
            // offsetY below does the same for the bottom edge and the screen height.
            int offsetX = Math.max(0, bottomLeft[0] + marksBtnFlag.getMeasuredWidth() > screenW ? bottomLeft[0] + marksBtnFlag.getMeasuredWidth() - screenW : 0);
            int offsetY = Math.max(0, bottomLeft[1] + marksBtnFlag.getMeasuredHeight() > screenH ? bottomLeft[1] + marksBtnFlag.getMeasuredHeight() - screenH : 0);


            markFlagColorPopup = new PopupWindow(keepParentActivity);
            markFlagColorPopup.setContentView(markColorLay);
            markFlagColorPopup.setBackgroundDrawable(ResImages.safeGetDrawableFromResById(parentBaseActivity, android.R.color.white));
            markFlagColorPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            markFlagColorPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            markFlagColorPopup.setOutsideTouchable(true);
            markColorLay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popupHeight = markColorLay.getMeasuredHeight();
            int btnHeight = marksBtnFlag.getMeasuredHeight();
            popupHeight += btnHeight;
            // The offset is the popup height plus the button height, negated, so the drop-down,
            // which is anchored below the button, is moved up to sit above it. For example, a 300
            // px popup and a 60 px button give startY = -360.
            int startY = -popupHeight;
            // show the popup above the flag button
            markFlagColorPopup.showAsDropDown(marksBtnFlag, 0, startY);
        }
    }






    /**
     * Returns true only when the stored value actually changed. This lets applyFilter skip
     * reloading for a repeated choice.
     */
    private boolean changeFilterValue(int newValue, boolean isFlag){
        if(isFlag){
            if(flagFilterValue == newValue)
                return false;
            flagFilterValue = newValue;
            return true;
        }
        else{
            if(reminderFilterValue == newValue)
                return false;
            reminderFilterValue = newValue;
            return true;
        }
    }

    private void applyFilter(int newValue, boolean isFlag){
        if(!changeFilterValue(newValue, isFlag))
            return;
        reloadMarks(true);
    }


    private void invalidateFilterImages(String newFlagFilterImage, String newReminderFilterImage){
        // Index 0 is treated as the header record. Its image is replaced and its animation turned
        // off, and a null image leaves it untouched.
        if(flagsFilters != null && flagsFilters.size() > 0 && newFlagFilterImage != null){
            MarkFilterRecord rec = flagsFilters.get(0);
            rec.needAnimationForHeader = false;
            rec.imgResourceForHeader = newFlagFilterImage;
            if(markFilterFlagsAdapter != null)
                markFilterFlagsAdapter.notifyDataSetChanged();
        }
        if(reminderFilters != null && reminderFilters.size() > 0 && newReminderFilterImage != null){
            MarkFilterRecord rec = reminderFilters.get(0);
            rec.needAnimationForHeader = false;
            rec.imgResourceForHeader = newReminderFilterImage;
            if(markFilterReminderAdapter != null)
                markFilterReminderAdapter.notifyDataSetChanged();
        }
    }









    public void openEmptyMarkActivity(String markText){
        setEditorVisible(true);
    }


    public Element getParentElementForFolder(){
        // Outside a folder, the element resolved from elId and catId is used as the parent for a
        // new folder.
        return currentFolder == null ? Container.ensureElementByID(elId, catId) : currentFolder;
    }


    public void showCreateFolderDialog(){
        BaseActivity parentActivity = parentBaseActivity;
        CreateFolderPopup.showCreateFolderDialogForActivity(parentActivity, getParentElementForFolder(), new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void showSearchPanel(){
        setVisibilityToSearchPanel(true, null);
    }

    public boolean dropSearch(boolean resetMarks){
        // This captures whether a search was running before the fields are reset. Callers use it
        // to decide whether the list must be reloaded.
        boolean searchWaspresent = searchSessionNumber >= 0 || marksSearchObject != null;
        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);
        if(marksSearchObject != null)
            marksSearchObject.stop();
        // The list is cleared on the UI thread because the adapter is bound to marks. The adapter
        // is checked again inside, because it may be gone by the time the runnable runs.
        if(resetMarks && markAdapter != null)
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    marks.clear();
                    if(markAdapter != null)
                        markAdapter.notifyDataSetChanged();
                }
            });
        return searchWaspresent;
    }

    public void startSearch(){
        String textToSearch = null;
        if(searchTextValue != null){
            Editable textValue = searchTextValue.getEditableText();
            if(textValue != null)
                textToSearch = textValue.toString();
        }
        // Null or empty text ends the search instead of starting one. The full list is reloaded
        // only if a search had actually been active.
        if(textToSearch == null || textToSearch.length() == 0){
            if(dropSearch(false))
                reloadMarks(true);
            invalidateSearchNumbers();
            return;
        }
        // Any previous search is stopped and the list is emptied, so the new session's results are
        // not mixed with old rows.
        dropSearch(true);

        // The Search object is built once and reused afterwards. Later calls only replace its
        // text, so the query and element stay those of the first call.
        if(marksSearchObject == null){
            final Element element = Container.ensureElementByID(elId, catId);
            String query = Tables.MARKS.getAllMarksForElement(element, -1, -1, -1, -1, true);
            marksSearchObject = new Search(textToSearch, query, "MRK_TEXT",
                    this.parentBaseActivity.getHandler(), 10, new SearchOneResult() {
                @Override
                public Object createSearchResultObject(Cursor c) {
                    // The column indices must match the column order of the query built from
                    // Tables.MARKS.getAllMarksForElement. Reordering that query's columns breaks
                    // this mapping.
                    if(c != null){
                        int id = c.getInt(0);
                        int elemId = c.getInt(1);
                        int catId = c.getInt(2);
                        String markText = c.getString(6);
                        int markType =  c.getInt(3);
                        int markColor =  c.getInt(4);
                        int reminderState =  c.getInt(5);
                        int folderId = c.getInt(7);
                        int falgDate = c.getInt(8);
                        int ver = c.getInt(9);

                        boolean descentsOfFolderIsInvalid = false;
                        boolean folderExistsAndDeleted = false;
                        return new OneMarkItemClass(element, id, markText,
                                markColor, reminderState, markType, elemId, catId,
                                -1, folderId, folderExistsAndDeleted, descentsOfFolderIsInvalid, falgDate, ver);
                    }
                    return null;
                }
            });
        }
        else
            marksSearchObject.setSearchText(textToSearch);
        // The session number returned by start() marks the search as active for dropSearch. It is
        // reset to -1 whenever the search is dropped or the panel is toggled.
        searchSessionNumber = marksSearchObject.start();
        showSearchIndicator(true);
    }

    public void invalidateSearchNumbers(){
        if(totalSearchLayout == null)
            return;
        boolean goodResult = currentSearchPos >= 0;
        // The navigation bar is shown only when there are marks and a valid position. Otherwise it
        // is hidden and the close button is re-centred.
        if(marks.size() > 0 && goodResult){
            String currentNum = String.valueOf(currentSearchPos + 1);
            String totalNums = String.valueOf(marks.size());
            // The position is shown 1-based, so index 0 of 7 results displays as "1 из 7".
            String resultPos = String.format("%s из %s", currentNum, totalNums);
            searchNavigationText.setText(resultPos);
            FontController.setTextSizeToViewSmall(searchNavigationText);
            searchNavigationLayout.setVisibility(View.VISIBLE);
            if(searchCloseLay != null){
                int vertPadding = FontController.getPixelsFromDP(5, ApplicationCustom.getAppContext());
                searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(), vertPadding, 0, 0);
                searchCloseLay.setGravity(Gravity.TOP);
            }

            // The "next" button is enabled when currentSearchPos > 0, and the "prev" button when
            // at least one item follows the current position. For example, with 5 marks and
            // position 0, next is dark and prev is enabled, and with position 4, next is enabled
            // and prev is dark.
            boolean nextBtnEnabled = currentSearchPos > 0;
            boolean prevBtnEnabled = currentSearchPos >= 0 && (marks.size() - currentSearchPos) > 1;
            if(searchNavigationNextBtn != null){
                int drawableId = nextBtnEnabled ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable d1 = ResImages.safeGetDrawableFromResById(parentBaseActivity, drawableId);
                if(d1 != null){
                    // Each button gets its own mutated copy of the drawable, so changing one
                    // instance does not alter the shared constant state of other views that use
                    // the same resource.
                    d1 = d1.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchNavigationNextBtn, d1);
                }
            }
            if(searchNavigationPrevBtn != null){
                int drawableId = prevBtnEnabled ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable d1 = ResImages.safeGetDrawableFromResById(parentBaseActivity, drawableId);
                if(d1 != null){
                    d1 = d1.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchNavigationPrevBtn, d1);
                }
            }
        }
        else{
            searchNavigationLayout.setVisibility(View.GONE);
            if(searchCloseLay != null){
                searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(), 0, 0, 0);
                searchCloseLay.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

    public boolean scrollToSearchRes(boolean goPrevious){
        int maxMarks = marks.size();
        int newPosition = currentSearchPos;
        // Returns false without scrolling when no result is selected, the list is empty, the step
        // would leave the range 0..size-1, or there is no list view.
        if(newPosition < 0 || maxMarks == 0)
            return false;
        newPosition = goPrevious ? newPosition - 1 : newPosition + 1;
        if(newPosition < 0 || newPosition >= maxMarks)
            return false;
        if(marksListView == null)
            return false;
        final int posToScrollTo = newPosition;
        // The selection is posted to run after pending layout. currentSearchPos changes only when
        // the runnable runs, so a true return means the scroll was scheduled, not that it has
        // happened.
        marksListView.post(new Runnable() {
            @Override
            public void run() {
                if(marksListView != null) {
                    marksListView.setSelection(posToScrollTo);
                    currentSearchPos = posToScrollTo;
                    invalidateSearchNumbers();
                }
            }
        });
        return true;
    }


    public void showSearchIndicator(boolean visible){
        if(searchProgressImg == null)
            return;
        if(visible){
            Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(Animation.INFINITE);
            searchProgressImg.setAnimation(rotate);
            searchProgressImg.setVisibility(View.VISIBLE);
        }
        else{
            searchProgressImg.clearAnimation();
            searchProgressImg.setVisibility(View.GONE);
        }
    }



    public void hideSearchPanel(){
        setVisibilityToSearchPanel(false, null);
    }


    public void invalidateSearchAndFiltersPanelsHeight(){
        // The height is synced only once per controller, and the flag is set only after both
        // layouts exist.
        if(searchAndFiltersPanelsHeightValidated)
            return;
        if(totalSearchLayout == null || totalFilterLayout == null)
            return;
        //надо добиться того, чтобы панельки были одинаковы по высоте
        totalSearchLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int searchPanelHeight = totalSearchLayout.getMeasuredHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, searchPanelHeight);
        totalFilterLayout.setLayoutParams(lp);
        searchAndFiltersPanelsHeightValidated = true;
    }

    public void setVisibilityToSearchPanel(boolean visible, final String initText){
        if(totalSearchLayout == null)
            return;

        invalidateSearchAndFiltersPanelsHeight();

        searchPanelIsVisible = visible;
        // Toggling the panel always discards the current search session and position, whether it
        // is shown or hidden.
        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);
        if(visible && searchTextValue != null){
            if(initText != null && initText.length() > 0)
                searchTextValue.setText(initText);
            else
                searchTextValue.setText("");
        }
        totalSearchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible){

            // The keyboard opens after a 100 ms delay, once the panel is visible. It opens only
            // when no initial text was supplied.
            totalSearchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(searchTextValue != null && (initText == null || initText.length() <= 0))
                        BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
                }
            }, 100);

            invalidateSearchNumbers();
        }
        else {
            if(dropSearch(false))
                reloadMarks(true);
            parentBaseActivity.hideSoftKeyboard();
        }
        // The filter panel stays hidden while the element has no marks or folders. Otherwise it is
        // shown exactly when the search panel is hidden.
        if(totalFilterLayout != null)
            if(!elementHasMarksOrFolders(getCurrentRootElement(), currentFolder))
                totalFilterLayout.setVisibility(View.GONE);
            else
                totalFilterLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if(marksSendMarkPanel != null){
            // Showing the search panel closes the mark editor, so the two are never open together.
            if(visible){
                if(isEditorVisible())
                    setEditorVisible(false);
            }
        }
    }



    public View getMarkMenuItem(View listItemView){
        if(listItemView == null)
            return null;
        if(listItemView.getId() == R.id.oneMarkMenuBtn)
            return listItemView;
        View menuBtn = listItemView.findViewById(R.id.oneMarkMenuBtn);
        if(menuBtn != null)
            return menuBtn;
        // If the view is neither the menu button nor its container, ancestors are searched upward
        // until one contains R.id.oneMarkMenuBtn. The first match wins.
        ViewParent p = listItemView.getParent();
        while (p != null){
            if(p instanceof View){
                menuBtn = ((View) p).findViewById(R.id.oneMarkMenuBtn);
                if(menuBtn != null)
                    return menuBtn;
            }
            p = p.getParent();
        }
        return null;
    }



    public void doOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        RVSLog.logInfo("EMRC", "onRequestPermissionsResult");
        // Results for other request codes are ignored.
        if(requestCode == ownRequestCode){
            RVSLog.logInfo("EMRC", "onRequestPermissionsResult code is ok");
            // The storage permission is rechecked here instead of trusting grantResults. The
            // gallery opens only if it is not denied, and a dialog is shown when it is denied.
            if(RVS.isVersionValid(16)){
                if(ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    RVSLog.logWarning("EMRC", "onRequestPermissionsResult ! permission denied !");
                    DialogInfo dialogDescr = new DialogInfo("Пометки", "Нет прав для чтения с карты", 0);
                    DialogActivity.showDialogForActivity(parentBaseActivity, dialogDescr, null, false);
                }
                else
                    openGallery();
            }
        }
    }



    private void openGallery() {
        CameraUtils.openGallery(parentBaseFragment, (short) 113, "EMRC");
    }

    private void openCamera() {
        CameraUtils.openCamera(parentBaseFragment,  "EMRC","Пометки");
    }


    public int getAttachmentsCount(){
        return attachments.size();
    }


    public void removeAttachments(){
        attachments.clear();
        if(attachmentsPanel != null){
            attachmentsPanel.removeAllViews();
            attachmentsPanel.setVisibility(View.GONE);
            invalidateAttachmentsScrollView();
        }
    }


    public void removeAttachment(Object tagOfAttachment){
        if(tagOfAttachment == null)
            return;
        // The map entry is removed only when a child view with an equal tag is found, so the map
        // and the panel stay in step.
        if(attachments.containsKey(tagOfAttachment)){
            if(attachmentsPanel != null) {
                int childCnt = attachmentsPanel.getChildCount();
                View foundView = null;
                for(int i = 0; i < childCnt; i++){
                    View v = attachmentsPanel.getChildAt(i);
                    if(v != null){
                        Object t = v.getTag();
                        if(tagOfAttachment.equals(t)) {
                            foundView = v;
                            break;
                        }
                    }
                }
                if(foundView != null){
                    attachmentsPanel.removeView(foundView);
                    attachments.remove(tagOfAttachment);
                }
            }
        }
        // The panel is hidden once no attachments remain, including when the tag was not present.
        if(attachments.size() == 0)
            if(attachmentsPanel != null) {
                attachmentsPanel.setVisibility(View.GONE);
                invalidateAttachmentsScrollView();
            }
    }



}
