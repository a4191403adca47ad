package ru.talvovan.saharprom.controllers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.MarkEditActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Binds an element's marks UI (filters, search, list, empty state, send panel, preloader) to one
 * catalog element identified by catId and elId. Views are not created here; they arrive through
 * setViews, and every field may stay null until then.
 */
public class ElementMarksRepresentationController  implements View.OnClickListener
{
    // Opens the mark editor for the given element; with a null mark only the element is passed.
    static public void showMarkEditActivity(BaseActivity parentActivity, OneMarkItemClass omic, int fullElId, int fullCatId, String requestPlace, String curSearchText)
    {
        // A null activity makes the call a silent no-op, since neither the Intent nor the start
        // call can be built without it.
        if (parentActivity != null)
        {
            Intent intent = new Intent(parentActivity, MarkEditActivity.class);
            // The element is passed as a single string built from catId and elId in that order, so
            // the editor must decode it with the matching Element helper.
            BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(fullCatId, fullElId));
            String incrementIdForInfo = "(none)";

            // A null omic means a new mark: only the element key is sent and the editor gets no
            // mark_* keys at all.
            if (omic != null)
            {
                incrementIdForInfo = String.valueOf(omic.incrementId);
                BundleIntentUtils.putParamToIntent(intent, "mark_ser_id", omic.serId);
                BundleIntentUtils.putParamToIntent(intent, "mark_num_id", omic.numId);
                BundleIntentUtils.putParamToIntent(intent, "mark_increment_id", omic.incrementId);
                BundleIntentUtils.putParamToIntent(intent, "mark_flag", omic.markColor);
                BundleIntentUtils.putParamToIntent(intent, "mark_reminder", omic.markReminderDate);
                BundleIntentUtils.putParamToIntent(intent, "mark_date_modify", omic.dateModified);
                BundleIntentUtils.putParamToIntent(intent, "mark_text", omic.markText);
                BundleIntentUtils.putParamToIntent(intent, "mark_folder_id", omic.parentFolderId);

                // The search text goes along only for an existing mark and only when it is
                // non-empty, so the editor gets this key only when there is something to
                // highlight.
                if (!StringEx.isStringEmpty(curSearchText))
                {
                    BundleIntentUtils.putParamToIntent(intent, "mark_search_text", curSearchText);
                }
            }

            // Request code 3113 is what the caller's result handler must match to pick up the
            // editor's answer. The last argument is a diagnostic tag; incrementIdForInfo stays
            // "(none)" for a new mark, and a null requestPlace is shown as "(null)" so the tag is
            // always complete.
            BaseActivity.safeStartIntentForResult(parentActivity, intent, 3113,  String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", fullCatId, fullElId, incrementIdForInfo, StringEx.strDef(requestPlace, "(null)")));
        }
    }

    /**
     * The list last shown for the element; when it is non-empty, its first entry may be the
     * navigation ("up") folder.
     */
    private ArrayList<OneMarkItemClass> markFolders = null;

    /**
     * -1 means no element is bound. The helpers below act only when both ids are positive, so 0 is
     * treated as unbound too.
     */
    public int elId = -1;
    public int catId = -1;

    public interface  RequestGalleryPermissionsInterface
    {
        void doRequestGalleryPermissions();
    }

    private BaseActivity parentBaseActivity;
    // View-и ниже должны назначаться извне, при разветвлении функционала контроллера.
    private LinearLayout baseLayout = null;
    private LinearLayout totalFilterLayout = null;
    private LinearLayout marksColorFilterLayout = null;
    private Spinner colorFilterSpinner = null;
    private ImageView colorFilterImage = null;

    private LinearLayout marksReminderFilterLayout = null;
    private Spinner reminderFilterSpinner = null;
    private ImageView reminderFilterImage = null;


    private LinearLayout searchBtnLay = null;
    private ImageView searchBtnFromFilters = null;

    private LinearLayout totalSearchLayout = null;
    private ImageView globalSearchBtn = null;

    private LinearLayout marksSearchEditLayout = null;
    private EditText searchTextValue = null;
    private ImageView searchProgressImg = null;
    private LinearLayout searchBtnDefaultLayout = null;
    private ImageView searchBtnDefault = null;
    private LinearLayout searchNavigationLayout = null;
    private TextView searchNavigationText = null;
    private ImageView searchNavigationNextBtn = null;
    private ImageView searchNavigationPrevBtn = null;
    private LinearLayout searchCloseLay = null;
    private ImageView searchCloseBtn = null;

    private ScrollView noMarksScrollView = null;
    private LinearLayout noMarksTotalLayout = null;
    private LinearLayout noMarksCaptionTopLayout = null;
    private LinearLayout noMarksReminderLayout = null;
    private TextView noMarksReminderMessage = null;
    private TextView noMarksReminderButtonHide = null;
    private TextView noMarksCaptionText = null;
    private LinearLayout noMarksAddMarkLayout = null;
    private TextView noMarksAddMarkAddText = null;
    private LinearLayout noMarksDummyBottomLayout = null;
    private TextView noMarksCaptionTextInvisible = null;

    private LinearLayout marksListViewLayout = null;
    private LinearLayout marksListViewUpFolderLayout = null;
    private ListView marksListView = null;

    private LinearLayout marksSendMarkPanel = null;
    private Spinner marksDummySpinner = null;

    private ImageButton marksBtnFlag = null;
    private ImageButton marksBtnReminder = null;
    private LinearLayout marksMarkTextLayout = null;
    private EditTextWithKeyPrelistener marksEditText = null;
    private ImageView marksMenuImg = null;
    private LinearLayout marksBtnSendLayout = null;
    private ImageView marksBtnSend = null;

    private TextView markPanelReminderText = null;
    private ScrollView attachmentsScrollView = null;
    private FlowLayout attachmentsPanel = null;

    private RelativeLayout marksAddMarkLayout = null;
    private ImageView addMarkImg = null;

    private LinearLayout preloaderLayout = null;
    private ImageView preloaderImgView = null;

    private RequestGalleryPermissionsInterface requestGalleryPermissionsInterface;

    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface;

    /**
     * True only when the list exists, is non-empty, and its first item is a non-null navigation
     * folder. A navigation folder anywhere other than index 0 is not detected.
     */
    private boolean hasNavigationFolder()
    {
        boolean result = false;

        if (markFolders != null && markFolders.size() != 0)
        {
            OneMarkItemClass oneMarkItemClass = markFolders.get(0);
            if (oneMarkItemClass != null)
            {
                if (oneMarkItemClass.isNavigationFolder)
                {
                    result = true;
                }
            }
        }

        return result;
    }


    private void doAddMyNotificationInfoToListInterface()
    {
        // The notification callback fires only when a listener is set and a real element is bound.
        // It ensures the element exists in Container first, then passes -1 as the second argument.
        if (addMyNotificationInfoToListInterface != null && catId > 0 && elId > 0)
        {
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(Container.ensureElementByID(elId, catId), -1);
        }
    }

    private void doRequestGalleryPermissions()
    {
        // The permission request is skipped while no element is bound, so it cannot run before
        // catId and elId are set.
        if (requestGalleryPermissionsInterface != null && catId > 0 && elId > 0)
        {
            requestGalleryPermissionsInterface.doRequestGalleryPermissions();
        }
    }

    private void setBgDrawableToView(View view, int bgId)
    {
        if (view != null)
        {
            Drawable d = ResImages.safeGetDrawableFromResById(parentBaseActivity, bgId);
            // The drawable is copied through its ConstantState and mutated, so changing this
            // view's background does not alter other views that share the same resource. A missing
            // resource leaves the background as it was.
            if (d != null) OldCompat.setBackground(view, d.getConstantState().newDrawable().mutate());
        }
    }

    /**
     * Stores every view reference and only then calls init(). Reordering would let init() see the
     * previous (or null) views. Arguments are stored as given, and null views are accepted.
     */
    public void setViews(LinearLayout baseLayout, LinearLayout totalFilterLayout, LinearLayout marksColorFilterLayout, Spinner colorFilterSpinner, ImageView colorFilterImage,
                         LinearLayout marksReminderFilterLayout, Spinner reminderFilterSpinner, ImageView reminderFilterImage,
                         LinearLayout searchBtnLay, ImageView searchBtnFromFilters, LinearLayout totalSearchLayout, ImageView globalSearchBtn, LinearLayout marksSearchEditLayout, EditText searchTextValue, ImageView searchProgressImg,
                         LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                         LinearLayout searchCloseLay, ImageView searchCloseBtn, ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                         LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText, LinearLayout noMarksAddMarkLayout,
                         TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible, LinearLayout marksListViewLayout, LinearLayout marksListViewUpFolderLayout,
                         ListView marksListView, LinearLayout marksSendMarkPanel, Spinner marksDummySpinner, ImageButton marksBtnFlag, ImageButton marksBtnReminder, LinearLayout marksMarkTextLayout,
                         EditTextWithKeyPrelistener marksEditText, ImageView marksMenuImg, LinearLayout marksBtnSendLayout, ImageView marksBtnSend, TextView markPanelReminderText, ScrollView attachmentsScrollView,
                         FlowLayout attachmentsPanel, RelativeLayout marksAddMarkLayout, ImageView addMarkImg, LinearLayout preloaderLayout, ImageView preloaderImgView)
    {
        this.baseLayout = baseLayout;
        this.totalFilterLayout = totalFilterLayout;
        this.marksColorFilterLayout = marksColorFilterLayout;
        this.colorFilterSpinner = colorFilterSpinner;
        this.colorFilterImage = colorFilterImage;
        this.marksReminderFilterLayout = marksReminderFilterLayout;
        this.reminderFilterSpinner = reminderFilterSpinner;
        this.reminderFilterImage = reminderFilterImage;
        this.searchBtnLay = searchBtnLay;
        this.searchBtnFromFilters = searchBtnFromFilters;
        this.totalSearchLayout = totalSearchLayout;
        this.globalSearchBtn = globalSearchBtn;
        this.marksSearchEditLayout = marksSearchEditLayout;
        this.searchTextValue = searchTextValue;
        this.searchProgressImg = searchProgressImg;
        this.searchBtnDefaultLayout = searchBtnDefaultLayout;
        this.searchBtnDefault = searchBtnDefault;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.searchNavigationNextBtn = searchNavigationNextBtn;
        this.searchNavigationPrevBtn = searchNavigationPrevBtn;
        this.searchCloseLay = searchCloseLay;
        this.searchCloseBtn = searchCloseBtn;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksTotalLayout = noMarksTotalLayout;
        this.noMarksCaptionTopLayout = noMarksCaptionTopLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksReminderButtonHide = noMarksReminderButtonHide;
        this.noMarksCaptionText = noMarksCaptionText;
        this.noMarksAddMarkLayout = noMarksAddMarkLayout;
        this.noMarksAddMarkAddText = noMarksAddMarkAddText;
        this.noMarksDummyBottomLayout = noMarksDummyBottomLayout;
        this.noMarksCaptionTextInvisible = noMarksCaptionTextInvisible;
        this.marksListViewLayout = marksListViewLayout;
        this.marksListViewUpFolderLayout = marksListViewUpFolderLayout;
        this.marksListView = marksListView;
        this.marksSendMarkPanel = marksSendMarkPanel;
        this.marksDummySpinner = marksDummySpinner;
        this.marksBtnFlag = marksBtnFlag;
        this.marksBtnReminder = marksBtnReminder;
        this.marksMarkTextLayout = marksMarkTextLayout;
        this.marksEditText = marksEditText;
        this.marksMenuImg = marksMenuImg;
        this.marksBtnSendLayout = marksBtnSendLayout;
        this.marksBtnSend = marksBtnSend;
        this.markPanelReminderText = markPanelReminderText;
        this.attachmentsScrollView = attachmentsScrollView;
        this.attachmentsPanel = attachmentsPanel;
        this.marksAddMarkLayout = marksAddMarkLayout;
        this.addMarkImg = addMarkImg;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImgView = preloaderImgView;
        init();
    }

}
