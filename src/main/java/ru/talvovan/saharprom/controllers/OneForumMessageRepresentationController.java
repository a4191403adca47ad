/*
 * Drives a form for writing a forum message in one of three modes: new, reply, or editing an
 * existing message. For reply and edit, the constructor reads the target message's stored fields.
 * initViews then binds the caller's widgets and fills them, and the save button validates the
 * input and passes subject, body, attachment markup and message ids to
 * ForumSubscr.addNewForumMessage. Attachments are image URLs in bracket markup; each becomes a row
 * in the attachment panel and is kept in attachmentsViews with its optional link, and previews
 * missing when the row is built are filled in once a download-complete message reaches
 * doHandleMessage. initViews must run before any click or message reaches the controller, because
 * most methods use the bound widgets without null checks.
 */
package ru.talvovan.saharprom.controllers;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.RVSHandler;

public class OneForumMessageRepresentationController {
        /**
         * Used as the Context for toasts, created views and resources; its handler is kept in
         * ownHandler.
         */
        private BaseActivity parentBaseActivity = null;

        /**
         * Mode codes stored in actionType; they decide what the constructor loads, how the subject
         * widgets behave and which ids go to the send call.
         */
        public static final int ONE_FORUM_MESSAGE_ACTION_NEW = 0;
        public static final int ONE_FORUM_MESSAGE_ACTION_MODIFY = 1;
        public static final int ONE_FORUM_MESSAGE_ACTION_REPLY = 2;
        /**
         * Length limits, counted in Java chars, that ifCanSend checks on the body and the subject
         * before anything is sent.
         */
        public static final int MAX_CHAR_COUNT_MSG = 16000;
        public static final int MAX_CHAR_COUNT_SUBJ = 255;

        /**
         * doHandleMessage treats a finished job as this controller's own only when the job's
         * callback handler is this same object.
         */
        private Handler ownHandler = null;

        private DoCloseInterface doCloseInterface = null;
        /**
         * Callback the owner supplies to leave the form; doClose does nothing when none was given.
         */
        public interface DoCloseInterface
        {
            public void doClose();
        }

        private CheckBox checkBoxImportant;
        private TextView subjectCaption;
        private EditText subjectValue;
        private EditText messageTextValue;
        private ScrollView attachmentsScrollView;
        private FlowLayout attachmentsPanel;
        private TextView saveBtn;

        /**
         * Forum the message belongs to, or null when forumId or forumCatId is negative; it feeds
         * the caption and the send call.
         */
        private Element currForumEl = null;

        /**
         * -1 matches none of the mode codes, so every switch on it takes no branch and fillSendJob
         * returns false.
         */
        private int actionType = -1;
        private int forumId = -2;
        private int forumCatId = -1;
        /**
         * SerID/NumID pairs: tempMod names the message being edited or answered, tempParent and
         * tempRoot give its place in the thread; for reply and edit the constructor recomputes the
         * last two.
         */
        private int tempModSerID = 0;
        private int tempModNumID = 0;
        private int tempParentSerID = 0;
        private int tempParentNumID = 0;
        private int tempRootSerID = 0;
        private int tempRootNumID = 0;

        /**
         * Filled from the stored message by getAllInfoAboutForumMessage; for a new message they
         * keep these defaults.
         */
        private String msgSubject = "";
        private String msgText = "";
        /**
         * Attachment block split off the stored text in edit mode, with its tags; new and reply
         * leave it empty.
         */
        private String msgAttachments = "";
        private boolean tempImportant = false;
        private int dateBegin;
        private int userId;
        
        /**
         * Body text as it stood when init finished; a reply whose trimmed body still equals it is
         * refused.
         */
        private String initialText = "";
        private String msgSubjectForJob;
        private String msgTextForJob;
        /**
         * Maps each attachment row to the link URL found before its image, or an empty string when
         * there was none; the row's own tag holds the image URL.
         */
        private HashMap<LinearLayout,String> attachmentsViews = new HashMap<LinearLayout,String>();

        public OneForumMessageRepresentationController(BaseActivity activity,
                                                       DoCloseInterface doCloseInterface,
                                                       int actionType,
                                                       int forumId, int forumCatId,
                                                       int tempModSerID, int tempModNumID,
                                                       int tempParentSerID, int tempParentNumID,
                                                       int tempRootSerID, int tempRootNumID)
        {
            parentBaseActivity = activity;
            ownHandler = activity.getHandler();
            this.doCloseInterface = doCloseInterface;

            this.actionType = actionType;
            this.forumId = forumId;
            this.forumCatId = forumCatId;
            this.tempModSerID = tempModSerID;
            this.tempModNumID = tempModNumID;
            this.tempParentSerID = tempParentSerID;
            this.tempParentNumID = tempParentNumID;
            this.tempRootSerID = tempRootSerID;
            this.tempRootNumID = tempRootNumID;
            // Both ids must be non-negative, so with the field defaults -2 and -1 no element is
            // looked up and currForumEl stays null.
            if((forumId >= 0)&&(forumCatId >= 0))
            {
               currForumEl = Container.ensureElementByID(forumId, forumCatId);
            }

     	   switch(actionType){
     	   case ONE_FORUM_MESSAGE_ACTION_NEW:	   
     		   break;
     	   // The query first overwrites root and parent with the answered message's own values,
     	   // then the parent is replaced by the answered message. If its root is 0/0 it starts a
     	   // thread and becomes the root too. Example: answering (5,7) whose stored root is (0,0)
     	   // gives parent (5,7) and root (5,7).
     	   case ONE_FORUM_MESSAGE_ACTION_REPLY:
     		  getAllInfoAboutForumMessage(this.tempModSerID, this.tempModNumID);
     		  this.tempParentSerID = this.tempModSerID;
     		  this.tempParentNumID = this.tempModNumID;
     		   if((this.tempRootSerID == 0)&&(this.tempRootNumID == 0)){
     			    this.tempRootSerID = this.tempModSerID;
     				this.tempRootNumID = this.tempModNumID;
     		   }
     		  break;	   
     	   // Editing keeps the parent and root read from the stored message; a message whose root
     	   // is 0/0 is taken as its own root.
     	   case ONE_FORUM_MESSAGE_ACTION_MODIFY:
     		   getAllInfoAboutForumMessage(this.tempModSerID, this.tempModNumID);
     		   if((this.tempRootSerID == 0)&&(this.tempRootNumID == 0)){
     			    this.tempRootSerID = this.tempModSerID;
     				this.tempRootNumID = this.tempModNumID;
     		   }
     		  break;
     	   }
        }

        public void doClose()
        {
            if(doCloseInterface != null)
            {
                doCloseInterface.doClose();
            }
        }

        /**
         * Returns true only when it consumed a finished job whose callback handler is ownHandler;
         * anything else returns false.
         */
        public boolean doHandleMessage(Message msg)
        {
            int msgWhat = msg.what;
            switch(msgWhat)
            {
                // On success it shows a toast and closes; on failure it shows the job's error text
                // and re-enables save so the user can retry.
                case RVSHandler.RM_NJOB_DONE:
                    if((msg.obj != null)&&(msg.obj instanceof NJob))
                    {
                        NJob job = (NJob)msg.obj;
                        if(job.getCallbackHandler() == ownHandler)
                        {
                            if(job.errorCode == 0)
                            {
                                Toast.makeText(parentBaseActivity, "объявление отправлено", Toast.LENGTH_SHORT).show();
                                doClose();
                            }
                            else
                            {
                                Toast.makeText(parentBaseActivity, "ошибка. " + job.getErrorText(), Toast.LENGTH_SHORT).show();
                                saveBtn.setEnabled(true);
                            }
                            return true;
                        }
                    }
                    // otherwise handled like a loaded image notification
                case RVSHandler.RM_DOWNLOAD_COMPLETE:
                    // Reached directly or by falling through from a job message. Only a String
                    // payload, used as the downloaded image URL, refreshes the matching rows, so a
                    // job object passing through does nothing.
                    if((msg.obj != null)&&(msg.obj instanceof String))
                    {
                        reloadAttachmentsByUrl((String)msg.obj);
                    }
            }
            return false;
        }

        /**
         * Reads columns by fixed position into the fields that reply and edit rely on. If several
         * rows come back the last one wins; with no row every field keeps its earlier value. The
         * cursor is closed in finally even when a read throws.
         */
        private void getAllInfoAboutForumMessage(int _tempParentSerID, int _tempParentNumID)
        {
            String sqlAllInfoAboutForumMessage = Tables.FORUM_MESSAGES.getForumMessageInfo(_tempParentSerID, _tempParentNumID);
            Cursor getAllInfoAboutForumMessageCursor = null;
            try
            {
                getAllInfoAboutForumMessageCursor = DB.makeRawQuery(sqlAllInfoAboutForumMessage);
                if ((getAllInfoAboutForumMessageCursor != null) && (getAllInfoAboutForumMessageCursor.moveToFirst()))
                {
                    do
                    {
                       tempRootSerID = getAllInfoAboutForumMessageCursor.getInt(4);
                       tempRootNumID = getAllInfoAboutForumMessageCursor.getInt(5);
                       
                       tempParentSerID = getAllInfoAboutForumMessageCursor.getInt(6);
                       tempParentNumID = getAllInfoAboutForumMessageCursor.getInt(7);
                       
                       userId = getAllInfoAboutForumMessageCursor.getInt(8);
                       dateBegin = getAllInfoAboutForumMessageCursor.getInt(9);

                       /// isImportant
                       tempImportant = getAllInfoAboutForumMessageCursor.getInt(12) > 0;

                       msgSubject = getAllInfoAboutForumMessageCursor.getString(14);
                       msgText = getAllInfoAboutForumMessageCursor.getString(15);

                        // Only the text returned by MessageFormatParser is kept as msgText, not
                        // the raw stored column.
                        JsonEx.MessageFormatParser mp = new JsonEx.MessageFormatParser();
                        mp.init(userId, 2, msgText);
                        msgText = mp.getMessageText();

                    }
                     while (getAllInfoAboutForumMessageCursor.moveToNext());
                    
                }
            }
            finally
            {
                if (getAllInfoAboutForumMessageCursor != null)
                    getAllInfoAboutForumMessageCursor.close();
            }
        }
        
        /**
         * Joins the mode word with the forum name in quotes when a forum is known; for a mode
         * outside the three codes only the forum part remains.
         */
        public String getActionBarCaptionForActivity()
        {
        	StringBuilder caption = new StringBuilder();
        	
        	switch(actionType)
        	{
        	
        	case ONE_FORUM_MESSAGE_ACTION_NEW:
        		caption.append("Новое");
        		break;
        	case ONE_FORUM_MESSAGE_ACTION_MODIFY:
        		caption.append("Изменить");
        		break;
        	case ONE_FORUM_MESSAGE_ACTION_REPLY:
        		caption.append("Ответ");
        		break;
        	}
        	if(currForumEl != null)
        	{
        		caption.append(String.format(" в \"%s\"", currForumEl.getName()));
        	}
        	
        	return caption.toString();
        }

        /**
         * Null checks let it run with partly bound views. In edit mode, a message with a parent
         * keeps its subject locked. In reply mode the subject field is hidden and its caption
         * names the answered message's author and time.
         */
        private void invalidateSubject() {
            String caption;
            switch (actionType) {
                case ONE_FORUM_MESSAGE_ACTION_MODIFY:
                    if (tempParentSerID != 0 || tempParentNumID != 0) {
                        if (subjectCaption != null) {
                            subjectCaption.setEnabled(false);
                        }
                        if (subjectValue != null) {
                            subjectValue.setEnabled(false);
                        }
                    }
                    break;
                case ONE_FORUM_MESSAGE_ACTION_NEW: {
                } break;
                case ONE_FORUM_MESSAGE_ACTION_REPLY:
                    String timePresentationStr = StringEx.getViewDateAndTimeAsStrForForumAnswer(dateBegin);

                    // The author id read from the stored message selects the User whose name goes
                    // into the caption.
                    User user_Of_Post = (User) Container.ensureElementByID(userId, 2);
                    String userFullNameOfPost = user_Of_Post.getName();

                    caption = String.format("Ответ на сообщение от %s %s", userFullNameOfPost, timePresentationStr);
                    if (subjectCaption != null) {
                        subjectCaption.setText(caption);
                    }
                    if (subjectValue != null) {
                        subjectValue.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        /**
         * Stores the widgets, fills them through init, and only then applies invalidateSubject, so
         * the subject rules act on views that are already prepared.
         */
        public void initViews( CheckBox checkBoxImportant, TextView subjectCaption, EditText subjectValue, EditText messageTextValue, ScrollView attachmentsScrollView, FlowLayout attachmentsPanel, TextView saveBtn){
        	
        	this.checkBoxImportant = checkBoxImportant;
        	this.subjectCaption = subjectCaption;
            this.subjectValue = subjectValue;
            this.messageTextValue = messageTextValue;
            this.attachmentsScrollView = attachmentsScrollView;
            this.attachmentsPanel = attachmentsPanel;
            this.saveBtn = saveBtn;
            
            init();
            invalidateSubject();
        }

        /**
         * Styles the widgets, wires the save button, loads edit-mode text and attachments, and
         * records initialText; it relies on the fields the constructor loaded.
         */
        private void init() {
            FontController.setTextSizeToViewMedium(subjectCaption);

            NinePatchDrawable np = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.msg_bg_in);
            OldCompat.setBackground(messageTextValue, np);
            messageTextValue.setMovementMethod(new ScrollingMovementMethod());

            Drawable saveBtnDrawable = ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (saveBtnDrawable != null)
            {
                // The drawable is copied from its constant state and mutated so the colour change
                // below affects only this button and not other users of the same resource.
                Drawable cd = saveBtnDrawable.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(saveBtn, cd);
                // The installed background is copied again and tinted green; the cast assumes the
                // resource is a GradientDrawable.
                Drawable newdrawEned = saveBtn.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) newdrawEned).setColor(Color.parseColor("#00B300"));
                OldCompat.setBackground(saveBtn, newdrawEned);
            }

            saveBtn.setText("Записать");
            saveBtn.setTextColor(Color.parseColor("#FFFFFF"));
            // Vertical padding is 5 dp and horizontal padding is 20 dp, both converted to pixels
            // for the current screen.
            int padNormal = FontController.getPixelsFromDP(5, parentBaseActivity);
            saveBtn.setPadding(4 * padNormal, padNormal, 4 * padNormal, padNormal);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Validation runs first. The button is disabled while the send job is built
                    // and re-enabled in finally, whether building succeeded, failed or threw.
                    if (!ifCanSend())
                        return;

                    saveBtn.setEnabled(false);
                    try {
                        boolean isDone = fillSendJob();
                        // fillSendJob returns false only for a mode outside the three codes.
                        if (!isDone) {
                            Toast.makeText(parentBaseActivity, "не удалось отправить объявление", Toast.LENGTH_LONG).show();
                        } else {
                            doClose();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(parentBaseActivity, "Кодировка UTF8 не поддерживается", Toast.LENGTH_LONG).show();
                    } finally {
                        saveBtn.setEnabled(true);
                    }

                }
            });

            // The checkbox is hidden but still set from the stored flag; invalidateImportantForJob
            // reads it only while it is visible.
            checkBoxImportant.setVisibility(View.GONE);
            checkBoxImportant.setChecked(false);
            checkBoxImportant.setChecked(tempImportant);

            String attachmentsForInsert = null;
            switch(actionType)
            {
            case ONE_FORUM_MESSAGE_ACTION_NEW:
            	break;
            // Example: stored text "Hi[attachment][img]a.png[/img][/attachment]bye" leaves "Hibye"
            // in the editor, "[img]a.png[/img]" for the panel and the whole block in
            // msgAttachments. If the parser reaches its end while looking for the opening tag, the
            // stored text goes to the editor unchanged.
            case ONE_FORUM_MESSAGE_ACTION_MODIFY:
            	subjectValue.setText(msgSubject);
            	
            	// split the attachment block off the editable text
            	String text_4UIParse = msgText;
            	StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(text_4UIParse);
            	String preAttachmentText = sp.cutBefore("[attachment]");

            	if (!sp.eof())
                {
                	attachmentsForInsert = sp.cutBefore("[/attachment]");
                	msgAttachments = "[attachment]" + attachmentsForInsert + "[/attachment]";
                	
                	text_4UIParse = preAttachmentText + sp.getCurrContent();
                }

                messageTextValue.setText(text_4UIParse);
            	break;
            case ONE_FORUM_MESSAGE_ACTION_REPLY:
            	break;
            }

            // The attachment area is shown only when at least one row was added; new and reply
            // pass null and so always hide it. getAttachmentsForSend later uses this visibility to
            // decide whether edit mode rebuilds or drops attachments.
            if (attachmentsScrollView != null) {
                if (attachmentsPanel != null) {
                    attachmentsPanel.removeAllViews();
                }
                int aCount = addAttachments(attachmentsForInsert);
                boolean visible = aCount > 0;
                attachmentsScrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            // Taken after the edit-mode text is set, so a reply is compared with whatever the body
            // held at the start.
            initialText = messageTextValue.getText().toString();
        }

        /**
         * Taking the row out of both the map and the panel drops it from the markup that
         * getAttachmentsForSend rebuilds from the panel's children; errors are only logged.
         */
        private void removeAttachment(LinearLayout currView) {
            if (currView == null)
                return;

            try {
                attachmentsViews.remove(currView);
                if (attachmentsPanel != null) {
                    attachmentsPanel.removeView(currView);
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }

        /**
         * Builds one row tagged with the image URL: an optional progress bar, then the preview,
         * then a delete button whose tag is the row. The method always returns true.
         */
        private boolean addViewForAttachmentUrl(String url, String linkUrl) {
            boolean isNeedStartDownload = true;

            // Previews are fitted into a square whose side is the larger default image dimension;
            // the row height adds 10 dp of padding above and below.
            int _viewHeight = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);

            int padStd = FontController.getPixelsFromDP(10, parentBaseActivity);
            LinearLayout currViewMainLinear = new LinearLayout(parentBaseActivity);
            String strAttachForECOM = url;
            currViewMainLinear.setTag(strAttachForECOM);
            currViewMainLinear.setOrientation(LinearLayout.HORIZONTAL);
            currViewMainLinear.setGravity(Gravity.CENTER_VERTICAL);
            currViewMainLinear.setPadding(padStd, padStd, padStd, padStd);
            currViewMainLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, _viewHeight + 2 * padStd));

            // A bitmap that is already available is shown at once, downscaled with its aspect
            // ratio kept and integer division. Example with side 100: 400x200 becomes 100x50,
            // 200x400 becomes 50x100, 300x300 becomes 100x100, and images no larger than 100 are
            // left as they are.
            Bitmap bm = ImageLoader.getBitmap(null, url);
            if (bm != null) {
                int _h = bm.getHeight();
                int _w = bm.getWidth();

                int _max = Math.max(_h, _w);
                if (_max > _viewHeight) {
                    int newW = 0;
                    int newH = 0;
                    if (_w > _h) {
                        newW = _viewHeight;
                        newH = (_viewHeight * _h) / _w;
                    } else {
                        newW = (_viewHeight * _w) / _h;
                        newH = _viewHeight;
                    }
                    bm = Bitmap.createScaledBitmap(bm, newW, newH, true);
                }
            }

            ImageView iv = new ImageView(parentBaseActivity);
            if (bm != null) {
                BitmapDrawable bdr = new BitmapDrawable(parentBaseActivity.getResources(), bm);
                iv.setImageDrawable(bdr);
                isNeedStartDownload = false;
            } else {
                iv.setVisibility(View.GONE);
            }

            ImageView imageViewDelete = new ImageView(parentBaseActivity);
            imageViewDelete.setImageDrawable(ResImages.getDrawable("@drawable;vmg_talvovan_delete_email"));
            imageViewDelete.setPadding(padStd, 0, 0, 0);
            // Tagging the delete button with its row lets the click handler remove the right row
            // and lets reloadAttachmentView tell it apart from the untagged preview.
            imageViewDelete.setTag(currViewMainLinear);
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v == null)
                        return;
                    LinearLayout currView = (LinearLayout)v.getTag();
                    removeAttachment(currView);
                }
            });
            imageViewDelete.setVisibility(isNeedStartDownload ? View.GONE : View.VISIBLE);

            if (isNeedStartDownload) {
                ProgressBar progressBar = new ProgressBar(parentBaseActivity);
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                currViewMainLinear.addView(progressBar);
            }

            currViewMainLinear.addView(iv);
            currViewMainLinear.addView(imageViewDelete);

            // The order in which rows are sent comes from the panel's children, not from this map.
            attachmentsViews.put(currViewMainLinear,linkUrl);

            attachmentsPanel.addView(currViewMainLinear);

            return true;
        }

        /**
         * Every row whose tag equals the loaded URL is refreshed, so an image attached twice
         * updates both rows.
         */
        private void reloadAttachmentsByUrl(String loadedUrl) {
            if (loadedUrl == null)
                return;

            if (attachmentsViews == null)
                return;

            if (attachmentsViews.size() == 0)
                return;

            for (Map.Entry<LinearLayout,String> iter : attachmentsViews.entrySet()) {
                if (iter != null && iter.getKey()!= null) {
                    LinearLayout currLinear = iter.getKey();
                    if (currLinear != null) {

                        String currAttach = (String) currLinear.getTag();
                        if (currAttach != null && currAttach.equals(loadedUrl)) {
                            reloadAttachmentView(currLinear, loadedUrl);
                        }

                    }
                }
            }
        }

        /**
         * Repeats the tag check, then redraws the row only if the bitmap is now available;
         * otherwise the progress bar stays. It uses the same downscaling as
         * addViewForAttachmentUrl.
         */
        private void reloadAttachmentView(LinearLayout currLinear, String loadedUrl) {
            if (currLinear == null)
                return;

            if (loadedUrl == null)
                return;

            Object currLinearDataObj = currLinear.getTag();
            if (currLinearDataObj == null)
                return;

            if(!(currLinearDataObj instanceof String))
                return;

            String currUrl = (String) currLinearDataObj;

            if (!currUrl.equals(loadedUrl)) {
                return;
            }

            Bitmap bitmap = ImageLoader.getBitmap(null, loadedUrl);
            if (bitmap == null)
                return;

            int _h = bitmap.getHeight();
            int _w = bitmap.getWidth();
            int _viewHeight = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
            int _max = Math.max(_h, _w);
            if (_max > _viewHeight) {
                int newW = 0;
                int newH = 0;
                if (_w > _h) {
                    newW = _viewHeight;
                    newH = (_viewHeight * _h) / _w;
                } else {
                    newW = (_viewHeight * _w) / _h;
                    newH = _viewHeight;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
            }
            // The single drawable goes to the untagged preview. Every ImageView, the delete button
            // included, becomes visible, and any other child, such as the progress bar, is hidden.
            BitmapDrawable bdr = new BitmapDrawable(parentBaseActivity.getResources(), bitmap);
            int childCount = currLinear.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View currView = currLinear.getChildAt(i);
                if (currView == null)
                    continue;

                if (currView instanceof ImageView) {
                    // the delete button carries a tag, the preview image does not
                    boolean isResource = currView.getTag() == null;
                    if (isResource)
                        ((ImageView) currView).setImageDrawable(bdr);
                    currView.setVisibility(View.VISIBLE);
                } else {
                    currView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Clears the map first, while the caller empties the panel. Returns the number of rows
         * added, which is 0 for null or empty input.
         */
        private int addAttachments(String srcContent) {
            attachmentsViews.clear();

            if(srcContent == null)
                return 0;

            ArrayList<String> listImgStr = new ArrayList<String>();

            ArrayList<String>listUrlHrefStr = new ArrayList<String>();

            if (srcContent.length() > 0) {
                StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(srcContent);
                final String C_BEGIN_IMG = "[img]";
                
                // The text before each image tag is searched for "[url=" up to "]" to find that
                // image's link. Example: "[url=L][img]P[/img][/url]" gives image P with link L.
                // Empty image bodies are skipped together with their link, so both lists stay
                // aligned by index.
                String preValString = sp.cutBefore(C_BEGIN_IMG);
                int preSize;
                

                while (!sp.eof()) {
                	preSize = preValString.length();
                	String strLinkUrl = "";
                	
                	// an optional [url=...] before the image is its link
                	if(preSize > 0)
                	{
                		strLinkUrl = StringEx.getValueBetweenBoundaries(preValString, "[url=", "]", "");
                	}
                    
                    String attach = sp.cutBefore("[/img]");
                    
                    if (attach.length() > 0) {
                        listImgStr.add(attach);
                        
                        listUrlHrefStr.add(strLinkUrl);
                    }
                    
                    preValString = sp.cutBefore(C_BEGIN_IMG);
                }
                
                
            }

            int aCount = 0;
            if (listImgStr.size() > 0) {
                
                for (int i = 0; i < listImgStr.size(); ++ i) {
                    String url = listImgStr.get(i);
                    boolean isOk = addViewForAttachmentUrl(url, listUrlHrefStr.get(i));
                    if (isOk) {
                        aCount++;
                    }
                }
            }

            return aCount;
        }

        /**
         * True only while the subject is visible and enabled, so it is false for replies and for
         * edits of messages that have a parent.
         */
        private boolean ifCanEditTheme() {
            return (subjectValue.getVisibility()  == View.VISIBLE) && subjectValue.isEnabled();
        }

        /**
         * Checks run in order, and the first failure sets the toast text while later checks are
         * skipped: unchanged reply body, empty body when the subject can't be edited, subject and
         * body both empty, subject over 255 chars, body over 16000. The subject length is checked
         * even when the subject is hidden. Example: a 256-char subject with a body fails only the
         * subject-length check.
         */
        private boolean ifCanSend() {
            String fullBodyMessageStr = messageTextValue.getText().toString();
            String fullSubjectStr = subjectValue.getText().toString();

            boolean canSend = true;
            String errText = "";

            if(actionType == ONE_FORUM_MESSAGE_ACTION_REPLY){
                if(fullBodyMessageStr.trim().equals(initialText.trim())){
                    canSend = false;
                    errText = "Укажите текст сообщения";
                }
            }

            if(canSend){
                if(!ifCanEditTheme() && fullBodyMessageStr.trim().length() == 0){
                    canSend = false;
                    errText = "Укажите текст сообщения";
                }
            }

            if(canSend){
                if(fullSubjectStr.trim().length() == 0 && fullBodyMessageStr.trim().length() == 0){
                    canSend = false;
                    errText = "Необходимо заполнить тему или тело сообщения";
                }
            }

            if(canSend){
                if(fullSubjectStr.length() > MAX_CHAR_COUNT_SUBJ){
                    canSend = false;
                    errText = String.format("Тема сообщения не может превышать\r\n%d символов.", MAX_CHAR_COUNT_SUBJ);
                }
            }

            if(canSend){
                if(fullBodyMessageStr.length() > MAX_CHAR_COUNT_MSG){
                    canSend = false;
                    errText = String.format("Текст сообщения не может превышать\r\n%d символов.", MAX_CHAR_COUNT_MSG);
                }
            }

            if(errText.length() > 0){
                Toast.makeText(parentBaseActivity, errText, Toast.LENGTH_LONG).show();
            }

            return canSend;
        }

        /**
         * Resets the flag first, so a hidden checkbox always yields false.
         */
        private void invalidateImportantForJob() {
            tempImportant = false;
            if (checkBoxImportant.getVisibility() == View.VISIBLE)
            {
                tempImportant = checkBoxImportant.isChecked();
            }
        }

        /**
         * Returns markup to append to the body. In edit mode a hidden or missing attachment area
         * yields an empty string, dropping the stored block, while a visible one is rebuilt from
         * the rows left in the panel. New and reply return msgAttachments, which stays empty for
         * them.
         */
        private String getAttachmentsForSend() {

            boolean isNeedCleanAttachTags = actionType == ONE_FORUM_MESSAGE_ACTION_MODIFY && (attachmentsScrollView == null || attachmentsScrollView.getVisibility() != View.VISIBLE);

            String ret = "";
            if (isNeedCleanAttachTags)
            {
                ret = "";
            }
            else if(actionType == ONE_FORUM_MESSAGE_ACTION_MODIFY && attachmentsScrollView != null && attachmentsScrollView.getVisibility() == View.VISIBLE) {
                // rebuild the attachment block from the views still present
                StringBuilder sb = new StringBuilder("");
                int validUrlCount = 0;
                // Example: a row tagged P with link L gives "[url=L][img]P[/img][/url]", and a row
                // with no link gives "[img]P[/img]". If every row was deleted the count stays 0
                // and an empty string is returned.
                for (int i = 0; i < attachmentsPanel.getChildCount(); ++i) {
                    View currView = attachmentsPanel.getChildAt(i);
                    if (currView == null || !(currView instanceof LinearLayout))
                        continue;

                    String s = (String) currView.getTag();
                    if (s == null)
                        continue;

                    String linkUrl = attachmentsViews.get((LinearLayout)currView);
                    
                    boolean isExistLinkUrl = false;
                    if(linkUrl != null && linkUrl.length() > 0){
                    	sb.append(String.format("[url=%s]", linkUrl));
                    	isExistLinkUrl = true;
                    }
                    
                    sb.append(String.format("[img]%s[/img]", s));
                    
                    if(isExistLinkUrl) 
                    	sb.append("[/url]");

                    validUrlCount++;
                }

                if (validUrlCount > 0) {
                    ret = String.format("[attachment]%s[/attachment]", sb.toString());
                }
            } else {
            	ret = msgAttachments;
            }
            return ret;
        }

        /**
         * The subject is used only when it is editable and is empty otherwise. Subject and body
         * both pass through StringEx.invalidateSubjectAndContent, and the attachment markup is
         * appended after the body.
         */
        private boolean fillSendJob() throws UnsupportedEncodingException {
            msgSubjectForJob = "";

            if (ifCanEditTheme()) {
               msgSubjectForJob = subjectValue.getText().toString();
            }
            msgTextForJob = messageTextValue.getText().toString();

            StringEx.TwoStrings ret = StringEx.invalidateSubjectAndContent(msgSubjectForJob, msgTextForJob);

            msgSubjectForJob = ret.firstString;
            msgTextForJob = ret.secondString;

            invalidateImportantForJob();

            String attachments = getAttachmentsForSend();
            if (attachments != null && attachments.length() > 0) {
                msgTextForJob = msgTextForJob + attachments;
            }

            // Only edit passes the tempMod pair to addNewForumMessage; new and reply pass 0, 0 in
            // those slots. Any other mode returns false, and the click handler reports a failure.
            switch (actionType) {
                case ONE_FORUM_MESSAGE_ACTION_MODIFY: {
                    ForumSubscr.addNewForumMessage(currForumEl, msgSubjectForJob, msgTextForJob, tempRootSerID, tempRootNumID, tempParentSerID, tempParentNumID, tempModSerID, tempModNumID, tempImportant, userId);
                } break;
                
                case ONE_FORUM_MESSAGE_ACTION_NEW:
                case ONE_FORUM_MESSAGE_ACTION_REPLY: {
                   ForumSubscr.addNewForumMessage(currForumEl, msgSubjectForJob, msgTextForJob, tempRootSerID, tempRootNumID, tempParentSerID, tempParentNumID, 0, 0, tempImportant, userId);
                } break;
                
                default:{
                    return false;
                }
            }

            return true;
        }

    }
