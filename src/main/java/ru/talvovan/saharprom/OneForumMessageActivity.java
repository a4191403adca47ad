/*
 * Hosts the editor for writing a new forum message, modifying one or replying to one. onCreate
 * inflates the layout, sets the text sizes, reads the action type, the forum element string and,
 * for modify or reply, a message id pair from the launching Intent. It then builds
 * OneForumMessageRepresentationController from these values and hands it the views through
 * initViews. Afterwards the controller handles messages not consumed by the base class, supplies
 * the action bar title and closes the activity through its DoCloseInterface callback.
 * doSaveInstanceState writes the action type and ids under the same keys the Intent uses.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.OneForumMessageRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;

public class OneForumMessageActivity extends BaseActivity {
    //*****_______Константы_______*****
        public static final int ONE_FORUM_MESSAGE_ACTION_NEW = 0;
        public static final int ONE_FORUM_MESSAGE_ACTION_MODIFY = 1;
        public static final int ONE_FORUM_MESSAGE_ACTION_REPLY = 2;
        public static final int MAX_CHAR_COUNT_SUBJ = 255;
        public static final int MAX_CHAR_COUNT_MSG = 16000;
    //*****_______Поля_______*****
        private int actionType;
        /**
         * forumId comes from the parsed element's numID and forumCatId from its serID.
         */
        private int forumId;
        private int forumCatId;
        /**
         * Id pair of the message being modified or replied to; 0 when not supplied.
         */
        private int tempModSerID;
        private int tempModNumID;
        /**
         * The parent and root ids are always 0 here, because onCreate sets no other value before
         * passing them to the controller.
         */
        private int tempParentSerID;
        private int tempParentNumID;
        private int tempRootSerID;
        private int tempRootNumID;
    //*****_______Контроллы_______*****
        private OneForumMessageRepresentationController forumMessageRepresentationController;
    //*****_______Различные методы_______*****
        //*****_______Методы, которые, в первую очередь, относятся к жизненному циклу приложения_______*****
        @Override
        public boolean handleMessage(Message msg) {
            // The base class gets the first chance; otherwise the controller's answer is returned,
            // or false when there is no controller.
            if (super.handleMessage(msg)) return true;
            if (forumMessageRepresentationController != null) {
                return forumMessageRepresentationController.doHandleMessage(msg);
            } else {
                RVS.logNullControllerWarning("forumMessageRepresentationController", "handleMessage");
            }

            return false;
        }
        @Override
        public void invalidateActionBarForActivity() {
            //*****_______ba.invalidate()
                super.invalidateActionBarForActivity();

            //*****_______Установка тайтла
                String title = "";
                if (forumMessageRepresentationController != null) {
                    title = forumMessageRepresentationController.getActionBarCaptionForActivity();
                } else {
                    RVS.logNullControllerWarning("forumMessageRepresentationController", "invalidateActionBarForActivity");
                }
                setTitleForActivity(title);

            //*****_______Установка иконок меню
                invalidateOptionalLayoutIfPossible(); //important!!!
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(this);
            View totalView = inflater.inflate(R.layout.activity_one_forum_message, null);
            setContentView(totalView);

            CheckBox importantCB = (CheckBox) totalView.findViewById(R.id.oneForumMessageImportantCheckBox);
            TextView messageCaptionTV = (TextView) totalView.findViewById(R.id.oneForumMessageCaption);
            EditText messageSubj = (EditText) totalView.findViewById(R.id.oneForumMessageSubjectValue);
            EditText messageText = (EditText) totalView.findViewById(R.id.oneForumMessageText);
            TextView saveBtnTxt = (TextView) totalView.findViewById(R.id.oneForumMessageSaveBtnTxt);
            ScrollView attachmentsScrollView = (ScrollView) totalView.findViewById(R.id.oneForumMessageAttachmentsScrollView);
            FlowLayout attachmentsFlowLayout = (FlowLayout) totalView.findViewById(R.id.oneForumMessageAttachmentsPanel);

            // All five text views get the same medium text size before the controller receives
            // them.
            FontController.setTextSizeToViewMedium(importantCB);
            FontController.setTextSizeToViewMedium(messageCaptionTV);
            FontController.setTextSizeToViewMedium(messageSubj);
            FontController.setTextSizeToViewMedium(messageText);
            FontController.setTextSizeToViewMedium(saveBtnTxt);

            //*****_______(От)Инициализация данных при помощи BundleIntentUtils (сразу перед инициализацией вьюшек)_______*****
                    actionType = -1;
                    forumId = -2;
                    forumCatId = -1;
                    tempModSerID = 0;
                    tempModNumID = 0;
                    tempParentSerID = 0;
                    tempParentNumID = 0;
                    tempRootSerID = 0;
                    tempRootNumID = 0;
                Intent intent = getIntent();
                if (intent != null) {
                    actionType = BundleIntentUtils.getParamFromIntent(intent, "forum_action_type", -1);
                    RVS.ID pid = Element.getIdsFromElementString(
                            BundleIntentUtils.getParamFromIntent(intent, "bundle_param_element", "")
                    );
                    forumId = pid.numID;
                    forumCatId = pid.serID;
                    // Modify and reply read the same two extras into the tempMod pair; NEW or an
                    // unknown code leaves that pair at 0.
                    switch(actionType) {
                        case ONE_FORUM_MESSAGE_ACTION_MODIFY:
                            tempModSerID = BundleIntentUtils.getParamFromIntent(intent, "forum_msg_ser_id", 0);
                            tempModNumID = BundleIntentUtils.getParamFromIntent(intent, "forum_msg_num_id", 0);
                            break;
                        case ONE_FORUM_MESSAGE_ACTION_REPLY:
                            tempModSerID = BundleIntentUtils.getParamFromIntent(intent, "forum_msg_ser_id", 0);
                            tempModNumID = BundleIntentUtils.getParamFromIntent(intent, "forum_msg_num_id", 0);
                            break;
                    }
                }

            //*****_______Инициализация контролов_______*****
                forumMessageRepresentationController = new OneForumMessageRepresentationController(this,
                        new OneForumMessageRepresentationController.DoCloseInterface() {
                            @Override
                            public void doClose() {
                                // The controller's close request ends this activity.
                                OneForumMessageActivity.this.finish();
                            }
                        },
                        actionType, forumId, forumCatId,
                        tempModSerID, tempModNumID,
                        tempParentSerID, tempParentNumID, tempRootSerID, tempRootNumID
                );
            //*****_______Инициализация контроллером
                forumMessageRepresentationController.initViews(importantCB, messageCaptionTV, messageSubj, messageText, attachmentsScrollView, attachmentsFlowLayout, saveBtnTxt);
        }
        @Override
        public String getActivityCurrentStateDescription() {
            // For example a reply to message 4:9 in forum 5:12 gives
            // "OneForumMessageActivity>element=5:12;actionType=2;tempModSerID=4;tempModNumID=9".
            return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", forumCatId, forumId, actionType, tempModSerID, tempModNumID);
        }
        @Override
        public void doSaveInstanceState(Bundle savedInstanceState) {
            // Without a bundle nothing is written.
            if (savedInstanceState == null) return;

            //save state block
            try {
                BundleIntentUtils.putParamToBundle(savedInstanceState, "forum_action_type", actionType);
                // The element is saved only when both ids are positive; for example 5:12 is
                // written, while -1 or 0 in either id writes nothing.
                if (forumId > 0 && forumCatId > 0) {
                    BundleIntentUtils.putParamToBundle(savedInstanceState, "bundle_param_element", Element.getElementAsString(forumCatId, forumId));
                }
                // Each message id is written only when positive, so a NEW action with 0 ids leaves
                // out both keys.
                if (tempModSerID > 0) {
                    BundleIntentUtils.putParamToBundle(savedInstanceState, "forum_msg_ser_id", tempModSerID);
                }
                if (tempModNumID > 0) {
                    BundleIntentUtils.putParamToBundle(savedInstanceState, "forum_msg_num_id", tempModNumID);
                }
            } catch (Exception e) {
            }
        }
}
