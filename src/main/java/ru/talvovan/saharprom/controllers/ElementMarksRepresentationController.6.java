package ru.talvovan.saharprom.controllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.MessageWithAttachmentsBuilder;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * контроллер внутренности колонки с помётками
 */
public class ElementMarksRepresentationController implements
        View.OnClickListener{

    /**
     * определяет тип запроса изображений по коду запроса и коду ответа
     * @param requestCode код запроса выбора изображения
     * @param resultCode код ответа
     * @return тип запроса (1 или 2) или -1 если результат отрицательный
     */
    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode){
        // A cancelled or failed pick is always -1, whatever the request code. Request code 12 is
        // also passed to the collector in doOnActivityResult, so these codes must match the ones
        // used to start the pick.
        if (resultCode != Activity.RESULT_OK)
            return -1;
        else if (requestCode == 113)
            return 1;
        else if (requestCode == 12)
            return 2;
        else
            return -1;
    }

    /**
     * завершает выбор изображений из галереи
     * @param requestCode код запроса
     * @param resultCode код ответа
     * @param intent данные
     */
    public void doOnActivityResult(int requestCode, int resultCode, Intent intent){
        int typePhotoPick = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);

        if (typePhotoPick <= 0) {
            return;
        }

        LinkedHashMap<Object, String> map = new LinkedHashMap<>();

        // Type 2 is passed as a flag to the collector; any error it reports aborts the whole
        // result and no image from this pick is added.
        int incomeCode = ImagesFromIntentCollector.collectImagesFromIntent(parentBaseActivity, map, intent,
                typePhotoPick == 2, 12);

        String err = ImagesFromIntentCollector.getErrorFromCode(incomeCode);
        if (err.length() > 0) {
            DialogActivity.showDialogForActivity(parentBaseActivity, new DialogInfo("Пометки", err, 0), null, false);
            return;
        }

        // returned data from gallery

        for (Map.Entry<Object, String> me : map.entrySet()){
            addAttachment(me.getKey(), me.getValue());
        }

        // The editor is shown even when the pick returned no images.
        setEditorVisible(true);
    }

    /**
     * добавляет аттачмент к списку и создаёт вспомогательные контролы
     * @param obj объект для добавления
     * @param content контент
     */
    public void addAttachment(Object obj, String content){
        if (obj == null)
            return;

        if (content == null)
            return;

        // Duplicate keys are ignored, so picking the same image twice adds one preview.
        if (attachments.containsKey(obj))
            return;

        // adding preview

        if (obj instanceof Uri){

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(parentBaseActivity.getContentResolver().openInputStream((Uri)obj));

                int sidesize = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);

                int newWidth = bitmap.getWidth();
                int newHeight = bitmap.getHeight();

                // Images already within sidesize on both sides are kept at their own size and
                // never enlarged.
                if (Math.max(newWidth, newHeight) > sidesize){
                    if (newWidth > newHeight){
                        // Scale so the longer side equals sidesize and keep the aspect ratio; e.g.
                        // 3000x2000 with sidesize 300 gives 300x200. Multiplying before dividing
                        // keeps integer precision.
                        newHeight = sidesize * newHeight / newWidth;
                        newWidth = sidesize;
                    }
                    else{
                        newWidth = sidesize * newWidth / newHeight;
                        newHeight = sidesize;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                // The preview and the map entry are only added when a bitmap was decoded; a failed
                // decode throws below and the attachment is not recorded.
                if (bitmap != null){
                    BitmapDrawable bdr = new BitmapDrawable(parentBaseActivity.getResources(), bitmap);

                    int offsX = FontController.getPixelsFromDP(10.0f, parentBaseActivity);

                    LinearLayout ll = new LinearLayout(parentBaseActivity);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, sidesize + offsX * 2));
                    ll.setTag(obj);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setGravity(Gravity.CENTER_VERTICAL);
                    ll.setPadding(offsX, offsX, offsX, offsX);

                    ImageView iv = new ImageView(parentBaseActivity);
                    iv.setImageDrawable(bdr);
                    ImageView ivclose = new ImageView(parentBaseActivity);
                    ivclose.setImageDrawable(ResImages.getDrawable("@drawable;vmg_talvovan_delete_email"));
                    ivclose.setPadding(offsX,0,0,0);
                    ivclose.setTag(obj);
                    ivclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v != null)
                                removeAttachment(v.getTag());
                        }
                    });

                    ll.addView(iv);
                    ll.addView(ivclose);

                    if (attachmentsPanel != null) {
                        attachmentsPanel.addView(ll);
                        attachmentsPanel.setVisibility(View.VISIBLE);
                    }

                    // The attachment is recorded only after its preview row exists, so attachments
                    // and the panel rows stay in step; the row and close button carry the same key
                    // in their tags for removal.
                    attachments.put(obj, content);
                }
            }
            catch (Exception e){
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("EMRC", String.format("error when adding preview for uri=%s type=%s", ((Uri) obj).toString(), content));
            }
        }

    }

    /**
     * вовзращает строку с пометкой вместе с загруженными аттачами и адресами путей до них
     * @return строка с пометкой
     */
    private String getMarkText(){
        final String markText = marksEditText.getText().toString();

        int countOfAtts = getAttachmentsCount();

        MessageWithAttachmentsBuilder mwaBuilder = MessageWithAttachmentsBuilder.getMessageWithAttachmentsBuilderForMarks();

        if (countOfAtts > 0){

            int index = 0;
            // One increment ID is taken for the whole mark, and index numbers its attachments 0,
            // 1, 2 in insertion order; together with the category and element IDs they name each
            // stored local attachment.
            int incrementIDMark = MarksSubscriber.getIncrementID();

            ContentResolver cr = null;
            for (Map.Entry<Object, String> me : attachments.entrySet()){
                Object currentKeyObj = me.getKey();

                if (currentKeyObj == null)
                    continue;

                if (cr == null)
                    cr = parentBaseActivity.getContentResolver();

                if (currentKeyObj instanceof Uri){
                    Uri currUri = (Uri) currentKeyObj;

                    try{
                        InputStream is = cr.openInputStream(currUri);
                        String contentExt = me.getValue();
                        String extension = "";

                        if (contentExt != null)
                            extension = contentExt.replace("image/","");

                        if (extension.length() == 0)
                            extension = "jpg";

                        Bitmap.CompressFormat bmpFmt = Bitmap.CompressFormat.JPEG;
                        // Anything not containing "png" is re-encoded as JPEG, so the saved format
                        // can differ from the source type.
                        if (extension.toLowerCase().contains("png"))
                            bmpFmt = Bitmap.CompressFormat.PNG;

                        String content = me.getValue();
                        // The image is resized against a 1600 limit before storing.
                        InputStream outStream = GraphicUtils.getResizedBmpStream(is, 1600, bmpFmt);
                        RVSBuf buff = new RVSBuf();

                        try
                        {
                            buff.writeFullFrom(outStream);
                            buff.setPosition(0);

                            String localUrl = ImageLoader.putLocalAttachment("MARKS", catId, elId, incrementIDMark, index, content, buff.getBytes());
                            // index only advances after a successful store, so a failed attachment
                            // leaves no gap in the numbering.
                            index++;

                            mwaBuilder.addAttachment(null, localUrl);
                        }
                        catch (Exception e){
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError("EMRC", String.format(
                                    "getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                    currUri==null ? "(null)" : currUri.getPath(), extension, StringEx.strDef(content, "(null)")
                            ));
                        }
                    }
                    catch (Exception e){
                        RVSLog.logExceptStackTrace(e);
                        RVSLog.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                currentKeyObj == null ? "(null)" : currentKeyObj.toString(), StringEx.strDef(me.getValue(), "(null)")));
                    }
                }
            }
        }

        // The typed text is added after all attachments, so attachment references come first in
        // the builder.
        mwaBuilder.addMessage(markText);

        return mwaBuilder.getTotalMessage();
    }

    /**
     * подгоняет высоту скролла аттачментов под панель аттачментов
     */
    public void invalidateAttachmentsScrollView(){
        if (attachmentsPanel == null || attachmentsScrollView == null)
            return;

        int maxHeight = attachmentsPanel.getMaxAvailableHeight();

        // A hidden panel gets wrap_content height instead of its measured maximum.
        if (attachmentsPanel.getVisibility() == View.GONE)
            maxHeight = 0;

        // A non-positive height means wrap_content rather than a zero-height scroll view.
        attachmentsScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                maxHeight <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : maxHeight));
    }

    /**
     * прокручивает до пометки с заданным ID
     * @param markId ID пометки
     */
    private void scrollToMark(int markId) {
        if (markId <= 0) {
            return;
        }

        if (marks.size() == 0) {
            return;
        }

        int position = -1;

        // проверим, не в списке ли

        for (int i = 0; i < marks.size(); i++) {
            OneMarkItemClass oteic = marks.get(i);

            if (oteic == null) {
                continue;
            }

            if (oteic.incrementId == markId) {
                position = i;
                break;
            }
        }

        if (position < 0) {
            return;
        }

        if (marksListView != null) {
            marksListView.setSelection(position);
        }
    }

    /**
     * сбрасывает фильтры, если в текущем их состоянии пометки нельзя увидеть
     * @param markId ИД пометки
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        // With no filter active every mark is already visible, so no database query is needed.
        if (reminderFilterValue == 0 && flagFilterValue == 0) {
            return;
        }

        if (markId <= 0) {
            return;
        }

        int remindAt = -1;
        int flag = -1;

        boolean markExists = false;

        Cursor csr = null;
        try {
            csr = DB.makeRawQuery(Tables.MARKS.getActualMarkInfo(markId, elId, catId));

            if (csr != null && csr.moveToFirst()) {
                // Columns 11 and 12 of the mark info query hold the flag and the reminder time in
                // seconds.
                flag = csr.getInt(11);
                remindAt = csr.getInt(12);
                markExists = true;
            }
        } finally {
            if (csr != null)
                csr.close();
        }

        if (!markExists) {
            return;
        }

        int reminderVal = -1;

        // Reminder filter values: 0 means no reminder, 1 means a reminder still pending, 2 means a
        // reminder that has passed; the time is compared in Unix seconds.
        if (remindAt > 0) {
            boolean passed = false;
            if (remindAt <= System.currentTimeMillis() / 1000L) {
                passed = true;
            }

            if (passed) {
                reminderVal = 2;
            } else {
                reminderVal = 1;
            }

        } else {
            reminderVal = 0;
        }

        // The mark is left visible only when both its flag and its reminder state equal the active
        // filter values exactly; otherwise both filters are reset to 0 ("all").
        if (flag == flagFilterValue && reminderVal == reminderFilterValue) {
            return;
        }

        flagFilterValue = 0;
        reminderFilterValue = 0;


        // The lock flags are raised while the spinners change position programmatically, and
        // cleared in finally even if setSelection throws.
        lockFlagFilter = true;
        try {
            colorFilterSpinner.setSelection(0);
        } finally {
            lockFlagFilter = false;
        }

        lockReminderFilter = true;
        try {
            reminderFilterSpinner.setSelection(reminderFilterValue);
        } finally {
            lockReminderFilter = false;
        }

        // The list is reloaded with the new filters, and markId is passed along with it.
        reloadMarks(true, markId);
    }

    /**
     * можно ли перемещать помётку; запрещено при поиске и при включённых фильтрах
     * @return можно или нет
     */
    public boolean canDragMarks() {
        if (totalSearchLayout != null && totalSearchLayout.getVisibility() == View.VISIBLE) {
            return false;
        }
        // Dragging is disabled whenever search is visible or any filter is active.
        if (flagFilterValue != 0 || reminderFilterValue != 0) {
            return false;
        }


        return true;
    }

    /**
     * Returns -1 when at the element's root rather than inside a folder.
     */
    public int getCurrentFolderId() {
        if (currentFolder != null) {
            return currentFolder.getId();
        }
        return -1;
    }

    /**
     * показать или скрыть собственный прелоадер
     * @param b прелоадер виден или нет
     */
    public void doOnShowOwnPreloader(boolean b){
        if (preloaderLayout == null)
            return;

        if (preloaderImgView == null)
            return;

        if (b){
            ValueAnimatorController.setAnimatorToView(
                    444, preloaderImgView, true, "emrc.load->show", this);
        }
        else{
            ValueAnimatorController.setAnimatorToView(
                    444, preloaderImgView, false, "emrc.load->hide", this);
        }

        preloaderLayout.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Order: null items last, navigation folders first, then other folders by ascending priority,
     * then marks by newest last-modified date first.
     */
    public static final class MarksItemsComparator implements Comparator<OneMarkItemClass> {
        @Override
        public int compare(OneMarkItemClass lhs, OneMarkItemClass rhs) {
            if (lhs == null && rhs == null)
                return 0;
            else if (rhs == null)
                return -1;
            else if (lhs == null)
                return 1;

            if (lhs.isNavigationFolder && !rhs.isNavigationFolder)
                return -1;
            else if (rhs.isNavigationFolder && !lhs.isNavigationFolder)
                return 1;

            int res = 0;
            if (lhs.isFolder != rhs.isFolder)
                return lhs.isFolder ? -1 : 1;
            else if (lhs.isFolder && rhs.isFolder)
                res = lhs.priority - rhs.priority;
            else
                res = rhs.getLastDateModified() - lhs.getLastDateModified();
            return  res;
        }
    }

    public Runnable onFolderReorder = null;
    public Runnable getFolderReorderRunnable() {

        // The runnable is created once and reused on later calls.
        if (onFolderReorder == null)
            onFolderReorder = new Runnable() {
                @Override
                public void run() {
                    // New folder priorities are written before sorting, so the sort uses the
                    // updated order.
                    MarksSubscriber.setPriorityToFolders(getCurrentParentElement(), markFolders);

                    Collections.sort(marks, new MarksItemsComparator());
                    Collections.sort(markFolders, new MarksItemsComparator());

                    if (markAdapter != null) {
                        markAdapter.notifyDataSetChanged();
                    }
                }
            };
        return onFolderReorder;
    }

    /**
     * Inside a folder the folder is the parent; otherwise it is the element looked up by elId and
     * catId.
     */
    public Element getCurrentParentElement(){
        if (currentFolder != null)
            return currentFolder;

        return Container.ensureElementByID(elId, catId);
    }

    public static class showSearchMarksAsyncTask extends AsyncTaskWithValidate<Void, Integer, Void>{
        public showSearchMarksAsyncTask(ElementMarksRepresentationController controller, Object searchResults) {
            this.controller = controller;
            this.searchResults = searchResults;

            // The task works on a copy of the current marks so the background thread does not
            // touch the adapter's list; the results are appended to this copy.
            this.ownMarks.addAll(controller.marks);
        }

        private int countAdded = 0;
        private boolean firstAdd = false;
        private ElementMarksRepresentationController controller;
        private Object searchResults;
        private List<OneMarkItemClass> ownMarks = new ArrayList<>();

        @Override
        public boolean isVisualActivityValid(){
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isVisualActivityValid())
                return null;

            if (searchResults != null){
                if (searchResults instanceof ArrayList){
                    countAdded = 0;
                    // firstAdd records whether the list was empty before the results, in which
                    // case the search position is reset to 0 after posting.
                    firstAdd = ownMarks.size() == 0;

                    ArrayList arrayList = (ArrayList) searchResults;

                    for (int i = 0; i < arrayList.size(); i++){
                        Object item = arrayList.get(i);

                        if (item instanceof OneMarkItemClass) {
                            ownMarks.add((OneMarkItemClass) item);
                            countAdded++;
                        }
                    }

                    // Sorting is skipped when nothing was added, and only ArrayList results are
                    // read; other items in the list are ignored.
                    if (countAdded > 0)
                        Collections.sort(ownMarks, new MarksItemsComparator());
                }
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void param){
            if (!isVisualActivityValid())
                return;

            // The visible list is replaced on the UI thread only when at least one result was
            // added.
            if (countAdded > 0)
            {
                if (firstAdd)
                    controller.currentSearchPos = 0;

                controller.marks.clear();
                controller.marks.addAll(ownMarks);

                if (controller.markAdapter != null)
                    controller.markAdapter.notifyDataSetChanged();

                controller.invalidateSearchNumbers();
            }
        }
    }

    private ArrayList<OneMarkItemClass> marks;

    private ArrayList<OneMarkItemClass> markFolders;

    private Spinner colorFilterSpinner = null;
    private Spinner reminderFilterSpinner = null;

    private MarksListAdapter markAdapter;

    // контролы поиска

    private LinearLayout totalSearchLayout = null;

    private ListView marksListView = null;

    private EditTextWithKeyPrelistener marksEditText = null;

    // скролл для аттачментов
    private ScrollView attachmentsScrollView = null;

    private FlowLayout attachmentsPanel = null;

    // интерфейс прелоадера
    private LinearLayout preloaderLayout = null;
    private ImageView preloaderImgView = null;

    // родительская папка

    private Element.Folder currentFolder = null;

    // значения фильтров
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;

    private boolean lockFlagFilter = false;
    private boolean lockReminderFilter = false;

    private int currentSearchPos = -1;

    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();

    public int elId = -1;
    public int catId = -1;

    private boolean needToShowActiveReminders = false;

    private String searchString = null;

    public static String getFlagAsText(int priority){
        switch (priority){
            case 1:
                return "Синий";
            case 2:
                return "Черный";
            case 3:
                return "Желтый";
            case 4:
                return "Не забыть!";
            default:
                return "Не установлен";
        }
    }

    public static String getFlagFilterText(int priority){
        switch (priority){
            case 1:
                return "Синие";
            case 2:
                return "Черные";
            case 3:
                return "Желтые";
            case 4:
                return "Не забыть!";
            default:
                return "Все";
        }
    }

    public static String getFlagVmg(int priority, boolean isSmall){
        String code;

        switch (priority) {
            case 1:
                code = "vmg_atton_blue";
                break;
            case 2:
                code = "vmg_atton_black";
                break;
            case 3:
                code = "vmg_atton_yellow";
                break;
            case 4:
                code = "vmg_atton_red";
                break;
            default:
                // Flags outside 1..4 fall back to an outline icon, gray for small views and white
                // otherwise.
                code = isSmall ? "vmg_flag_outline_gray" : "vmg_flag_outline_white";
                break;
        }

        return code;
    }

    public static String getCountOfForFeminine(String tagAttachmentforFeminine, int count){
        if (count <= 0 )
            return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "") + "ок";

        // Russian plural endings: 1 takes "ка", 2 to 4 take "ки", everything else "ок"; 11 to 14
        // always take "ок". For example, 21 gives "ка", 12 gives "ок" and 23 gives "ки". Zero and
        // negative counts take "ок".
        int nstart = count % 10;

        int nstart2 = (count % 100) / 10;

        if (nstart2 == 1){
            return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "") + "ок";
        }

        switch (nstart){
            case 1:
                return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "")+ "ка";
            case 2:
            case 3:
            case 4:
                return "" + String.valueOf(count) + " " +  StringEx.strDef(tagAttachmentforFeminine, "") + "ки";
            default:
                return "" + String.valueOf(count) + " " +  StringEx.strDef(tagAttachmentforFeminine, "") + "ок";
        }
    }


    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setNeedToShowActiveReminders(boolean val) {
        this.needToShowActiveReminders = val;
    }

    private BaseActivity parentBaseActivity;
}
