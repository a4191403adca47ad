/*
 * Shows and drives one user's marks for a single catalog element inside a tab, and hands nearly
 * all of the behaviour to an ElementMarksRepresentationController. The element ids, starting
 * folder, search text and reminder flag arrive in the argument bundle that newInstance builds.
 * They are read once when the view is first built, and doUseParamsFromBundle can replace them
 * later. onCreateView inflates the layout on its first call, then initAllViews creates the
 * controller, wires four callbacks back into this fragment and hands it the layout's views. From
 * then on, lifecycle events, messages, back presses, permission results and activity results go to
 * the controller, and most forwarding methods log a warning instead of failing while no controller
 * exists.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.ElementMarksRepresentationController;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;

/**
 * The ids can arrive before the controller exists, so methods that may run early, such as
 * doUseParamsFromBundle, always write the fragment's own fields and update the controller only
 * when it is present.
 */
public class OneElementMarksFragment extends BaseFragment
    implements View.OnClickListener
{
  //Контроллер отображения всех активностей пользователя, относящихся к единице каталога.
  private ElementMarksRepresentationController
      elementMarksRepresentationController = null;
  //Создание и пересоздание скрытых данных происходит только после создания view,
  // которое происходит не сразу после создания фрагмента (а по началу построения
  // пейжеров и tab'ов). Во избежание ошибок, все поля, которые обновляются или
  // создаются для каждого экземпляра OneElementFragment, должны быть чувствительны
  // к признаку фактической их готовности.
  private boolean viewsReady = false;
  //Идентификаторы элемента, для которого отображаются данные.
  private int elId = -1, catId = -1;
  //Начальная папка
  private int initialFolderId = -1;

  /**
   * Kept public and without parameters because the Android fragment framework recreates fragments
   * through this constructor; all start data travels in the arguments bundle set by newInstance.
   */
  public OneElementMarksFragment()
  {
  }

  /**
   * Builds the controller and binds it to the inflated layout at most once per view, because
   * viewsReady is checked first and set at the end. onCreateView clears the flag before each fresh
   * inflation. A null view leaves the controller unset, so the delegating methods below take their
   * null branch.
   */
  public void initAllViews(View totalView, Bundle savedInstanceState)
  {
    if(viewsReady == true)
      return;
    if(totalView == null)
      return;

    // Defaults used when no arguments are found: empty search text, no reminder opening, and -1
    // for the element, catalog and folder ids.
    String filterText = "";//По-умолчанию
    boolean needToShowActiveReminders = false;
    {//Определение опорных идентификаторов

      //Начальная инициализация идентификаторов
      elId = -1;
      catId = -1;
      initialFolderId = -1;

      {//Из аргументов
        // The returned bundle may be null, in which case every value read below keeps its default.
        Bundle arguments = getStartArguments(savedInstanceState);
        String strInfoAboutElement = "";
        if(arguments != null)
        {//Извлекание из аргументов идентификаторов
          //OneElementFragment использует элемент как свои идентификаторы
          strInfoAboutElement = BundleIntentUtils.getParamFromBundle(
              arguments, "bundle_param_element", "");
          // The element string that newInstance stores under this same key is parsed into one
          // RVS.ID; serID becomes the catalog id and numID the element id.
          RVS.ID catAndElementIds =
              Element.getIdsFromElementString(strInfoAboutElement);
          catId = catAndElementIds.serID;
          elId = catAndElementIds.numID;
          // Read as a boolean with default false, so an absent key means the reminder is not
          // opened.
          needToShowActiveReminders = BundleIntentUtils.getParamFromBundle(
              arguments, "marks_try_open_reminder", false);
          filterText = BundleIntentUtils.getParamFromBundle(
              arguments, "marks_search_string", "");
          initialFolderId = BundleIntentUtils.getParamFromBundle(
              arguments, "marks_folder_id", -1);
        }
      }
    }

    // The controller receives the ids and start options read above, the literal 15, and four
    // callbacks through which it reaches back into this fragment: adding a notification entry,
    // requesting storage permission, invalidating this tab and measuring the available screen
    // size.
    elementMarksRepresentationController = new ElementMarksRepresentationController(
        getParentBaseActivity(), this, elId, catId, initialFolderId,
        needToShowActiveReminders, filterText,
        15,
        new CommonInterfaces.AddMyNotificationInfoToListInterface()
        {
          @Override
          public void doAddMyNotificationInfoToList(Element element, int curTabSpecifyer)
          {
            // The tab value passed in by the controller is not used. A non-null element is added
            // with the fixed value 3, and a null element is ignored.
            if(element != null)
            {
              addMyNotificationInfoToList(element, 3);
            }
          }
        },
        new ElementMarksRepresentationController.RequestGalleryPermissionsInterface()
        {
          @Override
          public void doRequestGalleryPermissions()
          {
            // The request code is the same literal 15 that is given to the controller above. The
            // answer comes back through onRequestPermissionsResult, which forwards it to the
            // controller.
            requestPermissions(
                new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                15);
          }
        },
        new ElementMarksRepresentationController.InvalidateTabInterface()
        {
          @Override
          public void doInvalidateTab()
          {
            // getTag is evaluated each time the callback runs, so the tab that is invalidated is
            // the one this fragment is tagged with at that moment.
            invalidateTab(getTag());
          }
        },
        new ElementMarksRepresentationController.GetAvailableScreenSizeInterface()
        {
          @Override
          public Point doGetAvailableScreenSize()
          {
            return (getAvailableScreenSize());
          }
        });
    {
      {//Базовый фрагмент.
        // Each view is looked up by id in the inflated layout and passed to setViews in a fixed
        // order. Many arguments share a type, so the order must match setViews exactly; a swap
        // would still compile but would bind the wrong view.
        LinearLayout baseLayout = totalView.
            findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout filterLayout = totalView.
            findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout colorFilterLayout = totalView.
            findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = totalView.
            findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = totalView.
            findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = totalView.
            findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = totalView.
            findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = totalView.
            findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnFromFiltersLayout = totalView.
            findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = totalView.
            findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout searchLayout = totalView.
            findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = totalView.
            findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout searchTextLayout = totalView.
            findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = totalView.
            findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgress = totalView.
            findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = totalView.
            findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = totalView.
            findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = totalView.
            findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = totalView.
            findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = totalView.
            findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = totalView.
            findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = totalView.
            findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = totalView.
            findViewById(R.id.otherUserMarksSearchClose);

        ScrollView noMarksScrollView =
            totalView.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout =
            totalView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout =
            totalView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout =
            totalView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage =
            totalView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide =
            totalView.
                findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText =
            totalView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout =
            totalView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText =
            totalView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout noMarksDummyBottomLayout =
            totalView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible =
            totalView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout listViewLayout = totalView.
            findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = totalView.
            findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        ListView listView = totalView.
            findViewById(R.id.otherUserMarksListView);

        LinearLayout sendMarkPanel = totalView.
            findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner sendMarkPanelFoldersSpinner = totalView.
            findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton btnMark = totalView.
            findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton btnReminder = totalView.
            findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout markTextLayout = totalView.
            findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener markText = totalView.
            findViewById(R.id.otherUserMarksMarkText);
        ImageView menuImg = totalView.
            findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout buttonSendPanelLay = totalView.
            findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView buttonSendPanel = totalView.
            findViewById(R.id.otherUserMarksBtnSend);
        TextView sendMarkPanelReminderDateText = totalView.
            findViewById(R.id.otherUserMarksSendMarkPanelReminderText);

        ScrollView sendAttachmentsScrollView = totalView.
            findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendAttachmentsFlowLayout = totalView.
            findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView addMarkImg = totalView.
            findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout preloaderLayout = totalView.
            findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = totalView.
            findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // The argument between sendAttachmentsFlowLayout and addMarkImg is passed as null, so that
        // slot gets no view from this layout.
        elementMarksRepresentationController.setViews(baseLayout,
            filterLayout, colorFilterLayout,
            colorFilter, colorFilterImage,
            reminderFilterLayout, reminderFilter, reminderFilterImage,
            searchBtnFromFiltersLayout, searchBtnFromFilters,
            searchLayout, searchBtn,
            searchTextLayout, searchText, searchProgress,
            searchBtnDefaultLayout, searchBtnDefault,
            searchNavigationLayout, searchNavigationText,
            searchNavigationNextBtn, searchNavigationPrevBtn,
            searchCloseLayout, searchClose, noMarksScrollView,
            noMarksTotalLayout, noMarksCaptionTopLayout,
            noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
            noMarksCaptionText,
            noMarksAddMarkLayout, noMarksAddMarkAddText,
            noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
            listViewLayout, listViewUpFolderLayout, listView,
            sendMarkPanel, sendMarkPanelFoldersSpinner,
            btnMark, btnReminder, markTextLayout, markText, menuImg,
            buttonSendPanelLay, buttonSendPanel, sendMarkPanelReminderDateText,
            sendAttachmentsScrollView, sendAttachmentsFlowLayout,
            null, addMarkImg,
            preloaderLayout, preloaderImageView);
      }
    }

    // Set only after setViews returns, so if an exception escapes earlier the flag stays false and
    // a later call can rebuild.
    viewsReady = true;
  }//initAllViews

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The inner call with 0L is evaluated first, and its return value becomes the second argument
    // of the outer call, so the '>' call is made before the '<' call.
    RVS.logLoadTest("OEMF." +
        "onActivityCreated<", RVS.logLoadTest("OEMF." +
        "onActivityCreated>", 0L));
  }//onActivityCreated

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // The base class keeps the inflated view across calls, so inflation and initialization happen
    // only on the first call. Later calls return the same view after invalidateTotalView and keep
    // the existing controller.
    if(getTotalView() == null)
    {
      // attachToRoot is false because the framework attaches the returned view to the container
      // itself.
      View totalView = inflater.inflate(R.layout.other_user_marks_fragment_layout,
          container, false);
      // Cleared before initAllViews so that its early return does not skip building the controller
      // for this new view.
      viewsReady = false;
      setTotalView(totalView);
      initAllViews(totalView, savedInstanceState);
    }
    else
    {
      invalidateTotalView();
    }//if(getTotalView() == null)
    return(getTotalView());
  }//onCreateView
  @Override
  public void beforeKeyboardHide(int newState) {
    super.beforeKeyboardHide(newState);
  }//beforeKeyboardHide

  /***Далее идут методы, которые вызываются из класса активности. Для соответствия
   * и однообразия объекты контроллеров называются elementMarksRepresentationController.**/

  @Override
  public boolean handleMessage(Message msg)
  {
    // The controller's answer says whether the message was handled; without a controller the
    // message is reported as not handled.
    if(elementMarksRepresentationController != null)
    {
      return(elementMarksRepresentationController.doHandleMessage(msg));
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "handleMessage");
      return(false);
    }//if(elementMarksRepresentationController != null)
  }//handleMessage

  @Override
  public void onStart()
  {
    // In onStart, onStop, onResume and onPause, super runs before the controller, so the base
    // fragment's work comes first in each case.
    super.onStart();
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnStart();
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onStart");
    }//if(elementMarksRepresentationController != null)
  }//onStart

  @Override
  public void onStop()
  {
    super.onStop();
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnStop();
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onStop");
    }//if(elementMarksRepresentationController != null)
  }//onStop

  @Override
  public void onResume()
  {
    super.onResume();
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnResume();
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onResume");
    }//if(elementMarksRepresentationController != null)
  }//onResume

  @Override
  public void onPause()
  {
    super.onPause();
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnPause();
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onPause");
    }//if(elementMarksRepresentationController != null)
  }//onPause

  @Override
  public boolean handleBackPressed()
  {
    // The controller gets the first chance at the back press. The base class is asked only when
    // the controller returns false or does not exist.
    boolean result = false;
    if(elementMarksRepresentationController != null)
    {
      if(elementMarksRepresentationController.doHandleBackPressed() == true)
      {
        result = true;
      }//if(elementMarksRepresentationController.doHandleBackPressed() == true)
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "handleBackPressed");
    }//if(elementMarksRepresentationController != null)
    if(result == false)
    {
      result = super.handleBackPressed();
    }
    return(result);
  }//handleBackPressed

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // super is not called here. The result goes only to the controller, which answers the request
    // made through the permission callback in initAllViews.
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnRequestPermissionsResult(
          requestCode, permissions, grantResults);
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onRequestPermissionsResult");
    }//if(elementMarksRepresentationController != null)
  }//onRequestPermissionsResult

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent output)
  {
    // Unlike onRequestPermissionsResult, super runs first and then the same result is forwarded to
    // the controller.
    super.onActivityResult(requestCode, resultCode, output);
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnActivityResult(requestCode, resultCode, output);
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "onActivityResult");
    }//if(elementMarksRepresentationController != null)
  }//onActivityResult

  @Override
  public void onClick(View view)
  {

  }//onClick
  //________________________________________________________________________________________________________________________________________
  public static String getLastInfo(int catId, int elId)
  {
    // Builds the key catId:elId=marks; for catId 7 and elId 42 the result is 7:42=marks. Because
    // the method is static, other code can build the same key without an instance.
    String result = String.format("%d:%d=marks",catId, elId);
    return(result);
  }//getLastInfo
  @Override
  public String getActivityInfoForLast()
  {
    // Without a controller the result stays an empty string rather than a key.
    String result = "";
    if(elementMarksRepresentationController != null)
    {
      // The ids are read from the controller, not from the fragment's fields;
      // doUseParamsFromBundle writes both so that they agree.
      result = getLastInfo(elementMarksRepresentationController.catId,
          elementMarksRepresentationController.elId);
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "getActivityInfoForLast");
    }//if(elementMarksRepresentationController != null)
    return(result);
  }//getActivityInfoForLast
  //________________________________________________________________________________________________________________________________________
  public void changeFiltersForMarkToBeVisible(int markId)
  {
    if(elementMarksRepresentationController != null)
    {
      // The mark id is passed straight to the controller; the fragment itself holds no filter
      // state.
      elementMarksRepresentationController.changeFiltersForMarkToBeVisible(markId);
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
    }//if(elementMarksRepresentationController != null)
  }//changeFiltersForMarkToBeVisible
  //________________________________________________________________________________________________________________________________________
  public void showCreateFolderDialog()
  {
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.showCreateFolderDialog();
    }
    else
    {
      RVS.logNullControllerWarning("elementMarksRepresentationController", "showCreateFolderDialog");
    }//if(elementMarksRepresentationController != null)
  }//showCreateFolderDialog
  //______________________________________________________________________________________________________________________________________
  @Override
  public void doSaveStateToBundle(Bundle saveIn)
  {
    // A null bundle is ignored and nothing is written.
    if(saveIn == null)
    {
      return;
    }
    try
    {
      // The element is saved under the same key that initAllViews and doUseParamsFromBundle read,
      // and the folder under marks_folder_id, so a restored fragment reopens the same element and
      // folder. Any exception is caught and dropped, which leaves only what was written before it.
      BundleIntentUtils.putParamToBundle(saveIn, "bundle_param_element", Element.getElementAsString(catId, elId));
      elementMarksRepresentationController.getCurrentFolderId();
      BundleIntentUtils.putParamToBundle(saveIn, "marks_folder_id", getCurrentFolderId());
    }
    catch (Exception e)
    {
    }
  }
  //______________________________________________________________________________________________________________________________________
  @Override
  public String getFragmentCurrentStateDescription()
  {
    // Uses the fragment's own ids: for catId 7 and elId 42 it yields
    // OneElementMarksFragment>element=7:42, and before any arguments are read it shows -1:-1.
    String result = String.format("OneElementMarksFragment>%s",
        String.format("element=%d:%d",catId, elId));
    return(result);
  }//getFragmentCurrentStateDescription
  //______________________________________________________________________________________________________________________________________
  public int getCurrentFolderId()
  {
    // Returns -1 when no controller exists, the same default used for marks_folder_id when reading
    // arguments.
    int result = -1;
    if(elementMarksRepresentationController != null)
    {
      result = elementMarksRepresentationController.getCurrentFolderId();
    }
    return(result);
  }//getCurrentFolderId
  //______________________________________________________________________________________________________________________________________
  public static OneElementMarksFragment newInstance(
      OneElementFragmentsPagerAdapter.OneElementFragmentInfo oneElementFragmentInfo)
  {
    // The keys written here are read back in initAllViews and doUseParamsFromBundle and written
    // again by doSaveStateToBundle, so renaming a key means changing it in every one of these
    // places.
    Bundle arguments = new Bundle();
    arguments.putString("bundle_param_element", oneElementFragmentInfo.elementAsStr);
    arguments.putString("marks_try_open_reminder",
        oneElementFragmentInfo.needToOpenReminderForMarks);
    arguments.putString("marks_search_string",
        oneElementFragmentInfo.startSearchStringForMarks);
    // The folder id is the only value stored as an int; the other three are stored as strings.
    arguments.putInt("marks_folder_id", oneElementFragmentInfo.marksFolderId);
    OneElementMarksFragment fragment = new OneElementMarksFragment();
    fragment.setArguments(arguments);
    return(fragment);
  }//newInstance
  @Override
  public void showOwnLoader(boolean needToShow)
  {
    // Unlike most delegating methods, a missing controller is ignored here without a warning.
    if(elementMarksRepresentationController != null)
    {
      elementMarksRepresentationController.doOnShowOwnPreloader(needToShow);
    }
  }//showOwnLoader
  //______________________________________________________________________________________________________________________________________
  @Override
  protected void doUseParamsFromBundle(Bundle params)
  {
    // super runs first. After that, each key is applied only if the bundle actually contains it,
    // so a partial bundle changes only the values it carries.
    super.doUseParamsFromBundle(params);
    if(params == null)
      return;
    {
      // The default is the current ids as a string only when both are non-negative, otherwise an
      // empty string. The block below runs only when the key exists, so this default never changes
      // the ids on its own.
      String defaultStrValue = "";
      if((elId >= 0) && (catId >= 0))
      {
        defaultStrValue = Element.getElementIdsAsStr(catId, elId);
      }
      BundleIntentUtils.ExtendedBundleParamResult paramRes = BundleIntentUtils.getExtendedStrParamFromBundle(params,
          "bundle_param_element", defaultStrValue);
      if((paramRes != null) && (paramRes.paramExists == true))
      {
        RVS.ID elementIds = Element.getIdsFromElementString(paramRes.strValue);
        catId = elementIds.serID;
        elId = elementIds.numID;
        // The controller's copies are updated too, because getActivityInfoForLast reads the ids
        // from the controller.
        if(elementMarksRepresentationController != null) {
          elementMarksRepresentationController.catId = catId;
          elementMarksRepresentationController.elId = elId;
        }//if(elementMarksRepresentationController != null)
      }//if(paramRes.paramExists == true)
    }

    {
      BundleIntentUtils.ExtendedBundleParamResult paramRes = BundleIntentUtils.getExtendedBooleanParamFromBundle(params,
          "marks_try_open_reminder", false);
      if((paramRes != null) && (paramRes.paramExists == true))
      {
        // The flag is passed only to the controller and is not stored on the fragment, so it has
        // no effect here while the controller does not exist.
        boolean needToOpenReminder = paramRes.boolValue;
        if(elementMarksRepresentationController != null)
        {
          elementMarksRepresentationController.setNeedToShowActiveReminders(needToOpenReminder);
        }//if(elementMarksRepresentationController != null)
      }
    }

    {
      BundleIntentUtils.ExtendedBundleParamResult paramResult = BundleIntentUtils.getExtendedStrParamFromBundle(params,
          "marks_search_string", "");
      if((paramResult != null) && (paramResult.paramExists == true))
      {
        // Like the reminder flag, the search string goes only to the controller and is not kept on
        // the fragment.
        String searchString = paramResult.strValue;
        if(elementMarksRepresentationController != null)
        {
          elementMarksRepresentationController.setSearchString(searchString);
        }//if(elementMarksRepresentationController != null)
      }//if(paramResult.paramExists == true)
    }//...start search string for marks

    {
      // The current initialFolderId is the default, so a missing key leaves it unchanged. An
      // existing key is written to the fragment field and directly into the controller's field.
      BundleIntentUtils.ExtendedBundleParamResult paramResult = BundleIntentUtils.getExtendedIntParamFromBundle(params,
          "marks_folder_id", initialFolderId);
      if((paramResult != null) && (paramResult.paramExists == true))
      {
        initialFolderId = paramResult.intValue;
        if(elementMarksRepresentationController != null)
        {
          elementMarksRepresentationController.initialFolderId = initialFolderId;
        }//if(elementMarksRepresentationController != null)
      }//if(paramResult.paramExists == true)
    }
  }//doUseParamsFromBundle


}//OneElementMarksFragment
