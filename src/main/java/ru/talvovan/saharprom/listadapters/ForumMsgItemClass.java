/*
 * Holds one forum message: its ids, dates, status flags and text, plus optional repost or news
 * data that turns it into a "special" message. It binds that data into a recycled list-row holder,
 * and answers the list's questions about reading, sharing, deleting and branches. populateView is
 * the main entry. It picks the special layout or the standard layout. It parses the BBCode text
 * once and caches the result in parsedMsgText, but only when every image the text refers to was
 * already loaded; until then it queues the missing urls into the caller's set so a later bind can
 * parse again. For an answer it calls populateQuoteView, which reads the parent message's database
 * row and caches that parsed text the same way. Read tracking runs through checkReadOnShow, which
 * needs topVisible and centerVisible set by the caller and an active user before it marks the
 * message read. Rendering options and shared sizes live in static fields that are filled lazily
 * and reused by every item.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.subscr.ForumsReadInfo;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.BimViewerInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CenteredImageSpan;
import ru.talvovan.saharprom.utils.CustomUrlSpan;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TextViewWithPostfix;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class ForumMsgItemClass {

    public boolean canRepostTextBeTruncated;

    private boolean repostAlreadyExpanded;

    /**
     * Width passed to the last populateView call. When a call brings a different width, linesCount
     * and titleDrawable are reset so both are recomputed for that width. -1 means no width seen
     * yet, so the first bind always resets them.
     */
    private int lastMaxAvailableWidth = -1;
    /**
     * Cached line count of the parsed body at lastMaxAvailableWidth, with -1 meaning not measured.
     * It is only computed while lineCalculate() is on and the message is not yet expanded.
     */
    private int linesCount = -1;
    private int repostLinesCount = -1;

    /**
     * Sender and date of the quoted parent message, copied from its database row by
     * populateQuoteView. Both stay -1 until a row is read, and while either is negative the quote
     * header (name and time) is hidden.
     */
    private int quoteSenderId = -1;
    private int quoteDateValue = -1;
    /**
     * Branch id string for the quoted message, built by getIdsForBranchByParams on each quote
     * reparse. It is set as the tag of the quote content view on every bind, including binds that
     * reuse cached quote text.
     */
    private String quoteIds = null;

    /**
     * Size of the status icon shown after the text. It is computed lazily as 0.2 of the default
     * size by ResImages.fractionToDefValue the first time a sending, failed or repost icon is
     * needed, then reused by later binds of this item.
     */
    private int readStatusWidth = -1;
    private int readStatusHeight = -1;

    /**
     * Parsed, span-decorated body text ready to show. It is stored only when every image url found
     * in the text was already loaded at parse time; otherwise it stays null so the next bind
     * parses again. dropCachedInfo clears it.
     */
    public CharSequence parsedMsgText = null;

    /**
     * Parsed quote text, cached by populateQuoteView under the same rule as parsedMsgText: it
     * stays null while any image in the quote is still unknown.
     */
    public CharSequence parsedQuoteText = null;

    /**
     * Body text with a leading "<to: ...>" block removed. For special messages it comes from the
     * repost or news original text. It is computed once, kept across reparses, and is also the
     * source for getPlainTextForCopy.
     */
    public String realText = null;

    /**
     * realQuoteText is the quoted text with its "<to: ...>" block removed, computed once.
     * plainTextForCopy caches the BBCode-free copy of realText.
     */
    public String realQuoteText = null;
    public String plainTextForCopy = null;

    /**
     * True when the quoted parent row has a positive priority value. It picks the quote background
     * colour and adds the important icon in front of the quote text.
     */
    private boolean quoteImportant = false;

    /**
     * Image urls found in the body's [attachment] block, paired by index with the urls to open on
     * tap in msgAttachmentsInitialUrls. Both lists are cleared and refilled together on each
     * reparse, so index i always refers to the same attachment in both.
     */
    private ArrayList<String> msgAttachments = new ArrayList<String>();
    private ArrayList<String> msgAttachmentsInitialUrls = new ArrayList<String>();
    /**
     * Quote counterparts of the attachment lists, filled from the parent message's text by
     * populateQuoteView and kept aligned by index the same way.
     */
    private ArrayList<String> quoteAttachments = new ArrayList<String>();
    private ArrayList<String> quoteAttachmentsInitialUrls = new ArrayList<String>();

    public boolean isVirtual = false; //isVirtual - перенесенное сообщение, для него прочитанность не проверяется

    /**
     * Ids of a previous version of this message. Both start at -1, and prevInfoValid accepts them
     * only when both are non-negative.
     */
    public int prevVersionSerId = -1;
    public int prevVersionNumId = -1;

    public boolean mustBeDeleted = false;

    /**
     * Which of these two is non-null decides the kind of message: repostInfo makes a repost,
     * newsInfo makes news, and either one makes the message special. When both are set, most
     * getters check the repost first, but the author and creator getters and
     * getMaterialTypeForGetActionsUrl check news first.
     */
    public JsonEx.RepostInfo repostInfo = null;
    public JsonEx.NewsInfo newsInfo = null;
    /**
     * Repost data parsed from the quoted parent's raw text. It is reset to null at the start of
     * each quote reparse and by dropCachedInfo.
     */
    public JsonEx.RepostInfo quoteRepostInfo = null;

    //биза
    public String talvovanMaterialId = null; // данные по бизе
    /**
     * talvovanPostId identifies an ordinary message for delete, interaction and actions requests.
     * talvovanPostType, when set, overrides the type derived from the parent ids.
     */
    public String talvovanPostId = null;
    public String talvovanPostType = null;

    /**
     * Title image of a special message, scaled to fit the width. It is cached only when the real
     * bitmap was found in ImageLoader's cache, never the loading placeholder, so a placeholder is
     * built again on each bind until the image arrives.
     */
    public Drawable titleDrawable = null;

    /**
     * Ids of the first answer to this message. They go into the answers layout tag together with
     * the root pair and the message's own pair.
     */
    public int firstAnswerMsgSerId = -1;
    public int firstAnswerMsgNumId = -1;

    public long showUnreadStartMoment = 0;// момент, с которого показывается "непрочитанность"

    public boolean parentTopicExists = false; //parentTopicExists и answersExist (параметры для понимания положения в "ветке" комментариев)
    public boolean answersExist = false;

    public boolean topVisible = false; //переменные для проверки нахождения на экране (для прочитанности)
    public boolean centerVisible = false;

    public int imageCount = 0;

    public boolean hasImagesInContent;
    public int unknownImagesInContentCount = 0;
    public ArrayList<String> imageUrls = null;
    public boolean titleImageUnknown; //если true - картинка заголовка еще не загружена

    private boolean isRequestingPopupMenu = false;

    public int incrementId;     // id таблицы sqlite

    public int operationId;
    /**
     * Each message is identified by a pair: a server id and a number id. The same pair scheme is
     * used for the root (branch head) and for the parent (the quoted message). A parent pair with
     * both values above 0 marks the message as an answer.
     */
    public int msgSerId;
    public int msgNumId;
    public int forumId;
    public int rootSerId;
    public int rootNumId;
    public int parentSerId;
    public int parentNumId;
    public int senderId;

    /**
     * Dates are stored as ints. The message counts as edited when dateBegin is earlier than
     * dateModify.
     */
    public int dateBegin;
    public int dateModify;
    /**
     * A status of 0 means a normal message, -1 means sending and -5 means the send failed. The
     * unread and important checks both require 0, so a message being sent or a failed one never
     * counts as unread or important.
     */
    public int msgStatus;
    public int msgPriority;
    public int msgFlagNew;      // 0 - "не прочитано" (в непрочитанности также учавствует msgStatus)
    public String subjectOfMsg;
    public String textOfMsg;

    /**
     * canTextBeTruncated is set by populateView when the text is long enough to be cut and shown
     * with a more button. needToShowExpandedOnStart forces the full text to show anyway; the more
     * click clears it.
     */
    public boolean canTextBeTruncated;
    public boolean needToShowExpandedOnStart;

    public boolean isNewDay;            // является первым сообщением дня
    public int forumCatId;
    public boolean isMy;

    /**
     * Any value above 0 means a moderator pinned the message, and the pin icon is shown.
     */
    public int pinnedStatus;

    /**
     * Set by the more button's click handler. Once true, later binds skip truncation for this
     * item. Nothing in this class sets it back to false.
     */
    private boolean messageIsAlreadyExpanded;

    /**
     * Copies the given row values and puts every derived, cached and visibility field in its unset
     * state. Because the parse caches start null, the first populateView call parses the text and
     * the quote from scratch.
     */
    public ForumMsgItemClass(int incrementId, int operationId, int msgSerId, int msgNumId, int forumId, int rootSerId, int rootNumId, int parentSerId, int parentNumId, int senderId, int dateBegin, int dateModify, int msgStatus, int msgPriority, int msgFlagNew, String subjectOfMsg, String textOfMsg, boolean isNewDay, int forumCatId, boolean isMy, int pinnedStatus, JsonEx.RepostInfo repostInfo, JsonEx.NewsInfo newsInfo, String talvovanMaterialId, String talvovanPostId, String talvovanPostType) {
        this.incrementId = incrementId;

        this.operationId = operationId;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
        this.forumId = forumId;
        this.rootSerId = rootSerId;
        this.rootNumId = rootNumId;
        this.parentSerId = parentSerId;
        this.parentNumId = parentNumId;
        this.senderId = senderId;
        this.dateBegin = dateBegin;
        this.dateModify = dateModify;
        this.msgStatus = msgStatus;
        this.msgPriority = msgPriority;
        this.msgFlagNew = msgFlagNew;
        this.subjectOfMsg = subjectOfMsg;
        this.textOfMsg = textOfMsg;

        this.canTextBeTruncated = false;
        this.needToShowExpandedOnStart = false;

        this.isNewDay = isNewDay;
        this.forumCatId = forumCatId;
        this.isMy = isMy;

        this.pinnedStatus = pinnedStatus;

        this.messageIsAlreadyExpanded = false;
        this.lastMaxAvailableWidth = -1;
        this.linesCount = -1;
        this.isVirtual = false;
        this.prevVersionSerId = -1;
        this.prevVersionNumId = -1;

        this.mustBeDeleted = false;

        this.repostInfo = repostInfo;

        this.newsInfo = newsInfo;

        this.showUnreadStartMoment = 0;

        this.parentTopicExists = false;
        this.answersExist = false;

        this.topVisible = false;
        this.centerVisible = false;

        this.hasImagesInContent = false;
        this.unknownImagesInContentCount = 0;
        this.titleImageUnknown = false;
        this.imageUrls = null;

        this.talvovanMaterialId = talvovanMaterialId;
        this.talvovanPostId = talvovanPostId;
        this.talvovanPostType = talvovanPostType;
    }

    /**
     * Picks the numeric id used for deleting. A repost uses repostInfo.repostId, news uses
     * talvovanMaterialId, and an ordinary message uses talvovanPostId. A string that does not
     * parse gives -1, the default passed to strToInt.
     */
    public int getTalvovanPostIdForDelete() {
        if (isMsgSpecial()) {
            if (isMsgRepost() && repostInfo != null)
                return StringEx.strToInt(repostInfo.repostId, -1);
            return StringEx.strToInt(talvovanMaterialId, -1);
        }
        return StringEx.strToInt(talvovanPostId, -1);
    }

    /**
     * Special messages are never comments. With no explicit post type, a message whose parent pair
     * is positive counts as a comment. Otherwise the type is lowercased and compared with
     * "comment", so "Comment" also matches.
     */
    public boolean getIsComment() {
        if (isMsgSpecial())
            return false;
        if (talvovanPostType == null)
            return parentSerId > 0 && parentNumId > 0;
        return talvovanPostType.toLowerCase().equals("comment");
    }

    /**
     * A repost wins over news. For an ordinary message the explicit type is returned as given. A
     * null type becomes "comment" for an answer and "action" otherwise. Example: type null,
     * parentSerId 3, parentNumId 7 gives "comment".
     */
    public String getPostTypeForDelete() {
        if (isMsgRepost())
            return "repost";
        if (isMsgNews())
            return "news";
        String postType = talvovanPostType;

        if (postType == null) {
            if (getIsComment())
                return "comment";
            postType = "action";
        }

        return postType;
    }

    /**
     * Both of these checks return false until canTextBeTruncated is set. After that they split on
     * messageIsAlreadyExpanded: hidden before the more click, expanded after it.
     */
    public boolean isSomePartOfTextHidden() {
        if (!canTextBeTruncated)
            return false;
        return !messageIsAlreadyExpanded;
    }

    public boolean isMsgExpanded() {
        if (!canTextBeTruncated)
            return false;
        return messageIsAlreadyExpanded;
    }

    public boolean isMsgRepost() {
        return repostInfo != null;
    }

    public boolean isMsgNews() {
        return newsInfo != null;
    }

    public boolean isMsgSpecial() {
        return isMsgRepost() || isMsgNews();
    }

    /**
     * Reads originalTextShorten from the repost, or else from the news. populateView adds the
     * "Далее..." link only when this is true and a special url exists.
     */
    public boolean isMsgShortened() {
        if (this.isMsgSpecial()) {
            if (isMsgRepost())
                return repostInfo.originalTextShorten;
            else if (isMsgNews())
                return newsInfo.originalTextShorten;
        }
        return false;
    }

    /**
     * True when the repost or news has comments open. Ordinary messages always give false, so
     * their comment link is never shown.
     */
    public boolean canShowCommentsLayout() {
        if (this.isMsgSpecial()) {
            if (isMsgRepost())
                return !repostInfo.commentsClosed;
            else if (isMsgNews())
                return !newsInfo.commentsClosed;
        }
        return false;
    }

    /**
     * Unread needs both msgFlagNew == 0 and msgStatus == 0. checkReadOnShow sets msgFlagNew to -1,
     * which makes this false from then on.
     */
    public boolean isMsgUnreaded() {
        return msgFlagNew == 0 && msgStatus == 0;
    }

    public boolean isMsgImportant() {
        return msgPriority > 0 && msgStatus == 0;
    }

    public boolean isMsgSending() {
        return msgStatus == -1;
    }

    public boolean isMsgSendFailed() {
        return msgStatus == -5;
    }

    /**
     * A repost needs a non-empty repostId, and news needs a non-empty talvovanMaterialId. An
     * ordinary message qualifies with a non-empty post id or, failing that, a positive msgSerId. A
     * message with neither is excluded.
     */
    public boolean canBeInteractedWith() {
        if (isMsgSpecial()) {
            if (isMsgRepost())
                return repostInfo != null && !StringEx.isStringEmpty(repostInfo.repostId);
            else
                return !StringEx.isStringEmpty(talvovanMaterialId);
        } else {
            if (!StringEx.isStringEmpty(talvovanPostId))
                return true;
            else
                return msgSerId > 0;
        }
    }

    /**
     * Asks ForumSubscr on every call, using the category, forum and the message's own pair. The
     * answer is not cached here.
     */
    public boolean isMsgFavorite() {
        return ForumSubscr.isForumMsgFavorite(forumCatId, forumId, msgSerId, msgNumId);
    }

    public boolean wasPinnedByModerator() {
        return pinnedStatus > 0;
    }

    /**
     * A message is in a branch when it is an answer (positive parent pair) or when
     * parentTopicExists marks it as a branch head.
     */
    public boolean isMsgInBranch() {
        if (parentSerId > 0 && parentNumId > 0)
            return true;
        return parentTopicExists;
    }

    /**
     * Only a message whose parent pair is exactly 0/0 can start a topic, and then only when
     * parentTopicExists is set. A negative parent id gives false.
     */
    public boolean isMsgTopicStart() {
        if (parentSerId == 0 && parentNumId == 0)
            return parentTopicExists;
        return false;
    }

    /**
     * The branch is named by the root pair. These return -1 for a message outside any branch.
     */
    public int getBranchSerId() {
        if (!isMsgInBranch())
            return -1;
        return rootSerId;
    }

    public int getBranchNumId() {
        if (!isMsgInBranch())
            return -1;
        return rootNumId;
    }

    public boolean isMsgModified() {
        return dateBegin < dateModify;
    }

    /**
     * Looks up the forum's catalog element by forumId in category forumCatId. A negative forumId
     * gives null without any lookup.
     */
    public Element getForumElement() {
        if (forumId >= 0)
            return Container.ensureElementByID(forumId, forumCatId);
        return null;
    }

    public User getSender() {
        return getSender(senderId);
    }

    /**
     * An id of 0 or less gives null. Otherwise the element for that id is fetched with category
     * value 2 and cast to User.
     */
    public static User getSender(int sender) {
        User eUser = null;
        if (sender > 0) {
            eUser = (User) Container.ensureElementByID(sender, 2);
        }
        return eUser;
    }

    /**
     * Returns the display name of the user with that id after RVS.actualizeElement has been called
     * on it. The result is null when no user is found.
     */
    public static String getSenderName(int sender) {
        String senderName = null;
        User eUser = getSender(sender);
        RVS.actualizeElement(eUser);
        if (eUser != null) {
            senderName = eUser.getViewName();
        }

        return senderName;
    }

    /**
     * For special messages the news or repost author name is returned instead of the sender's
     * name.
     */
    public String getOwnSenderName() {
        if (isMsgSpecial())
            return getSpecialAuthorName();

        String senderName = null;
        User eUser = getSender();
        RVS.actualizeElement(eUser);
        if (eUser != null) {
            senderName = eUser.getViewName();
        }

        return senderName;
    }


    public String getShortInfo() {
        return String.format("forum_id=%d;forum_catid=%d,ser_id=%d;num_id=%d;root_ser_id=%d;root_num_id=%d;sender_id=%d;", forumId, forumCatId, msgSerId, msgNumId, rootSerId, rootNumId, senderId);
    }

    /**
     * Builds nine semicolon-terminated fields: forum, category, own pair, root pair, sender and
     * parent pair. With messageIsRoot the own pair takes the root's place. Example: forum 4,
     * category 1, own pair 10/2 and root pair 8/1 give "4;1;10;2;10;2;..." instead of
     * "4;1;10;2;8;1;...".
     */
    public String getIdsAsString(boolean messageIsRoot) {
        int rSerId = rootSerId;
        int rNumId = rootNumId;
        if (messageIsRoot) {
            rSerId = msgSerId;
            rNumId = msgNumId;
        }
        return String.format("%d;%d;%d;%d;%d;%d;%d;%d;%d;", forumId, forumCatId, msgSerId, msgNumId, rSerId, rNumId, senderId, parentSerId, parentNumId);
    }

    /**
     * Eight fields: forum, category, own pair, root pair, and then the own pair again.
     * populateView sets this as the branch icon's tag for quoteClickListener.
     */
    public String getIdsForBranch() {
        return String.format("%d;%d;%d;%d;%d;%d;%d;%d;", forumId, forumCatId, msgSerId, msgNumId, rootSerId, rootNumId, msgSerId, msgNumId);
    }

    /**
     * Same eight-field layout as getIdsForBranch, built from explicit values. populateQuoteView
     * passes the quoted message's ids followed by this message's own pair.
     */
    public String getIdsForBranchByParams(int forumId1, int forumCatId1, int msgSerId1, int msgNumId1, int rootSerId1, int rootNumId1, int serId2, int numId2) {
        return String.format("%d;%d;%d;%d;%d;%d;%d;%d;", forumId1, forumCatId1, msgSerId1, msgNumId1, rootSerId1, rootNumId1, serId2, numId2);
    }

    public String getIdsAsString() {
        return getIdsAsString(false);
    }

    /**
     * Cuts everything up to and including the first '>' found from start, then one leading CRLF.
     * When no '>' exists (indexOf gives -1), or it is at index 0, the text is returned unchanged.
     * Example: "<to: 12>\r\nHi" with start 5 gives "Hi".
     */
    public String getTextWithoutPrefix(String text, int start) {
        String result = text;

        int pos = text.indexOf(">", start);
        if (pos > 0) {
            result = text.substring(pos + 1);

            if (result != null) {
                if (result.startsWith("\r\n"))
                    result = result.substring(2);
            }
        }
        return result;
    }

    /**
     * Checks case-insensitively for a "<to: " or "re: <to: " prefix. The offsets 5 and 9 are the
     * lengths of those prefixes, so the search for '>' starts after the opening '<'. Any other
     * text, and null, is returned as is.
     */
    public String getMsgTextWithoutQuoteBlock(String str) {
        String result = str;
        if (str != null) {
            String checkStr = str.toLowerCase();
            if (checkStr.startsWith("<to: "))
                result = getTextWithoutPrefix(result, 5);
            else if (checkStr.startsWith("re: <to: "))
                result = getTextWithoutPrefix(result, 9);
        }
        return result;
    }

    /**
     * Returns what the parser yields before "[attachment]". Nothing read after that marker is
     * added back to the result. The block up to "[/attachment]" is scanned for [img]...[/img]
     * entries. Each image url goes into msgAttachments. Its url to open goes into
     * msgAttachmentsInitialUrls: the [url=...] value found in the text before that [img], or the
     * image url itself when there is none. Example: "[url=U][img]P[/img]" adds P and U. Pass null
     * lists to only strip the block.
     */
    public static String getStringWithoutAttachments(String msgText, ArrayList<String> msgAttachments, ArrayList<String> msgAttachmentsInitialUrls) {
        StringEx.SimpleParse2 parse1 = new StringEx.SimpleParse2(msgText);
        String result = parse1.cutBefore("[attachment]");
        if (!parse1.eof()) { //если найден блок attachment - собираем из него адреса картинок
            String attachmentBlock = parse1.cutBefore("[/attachment]");
            if (attachmentBlock.length() > 0) {
                StringEx.SimpleParse2 parse2 = new StringEx.SimpleParse2(attachmentBlock);
                String attachmentBlock_img_url = parse2.cutBefore("[img]");
                while (!parse2.eof()) {
                    String optionUrl = "";
                    if (attachmentBlock_img_url.length() > 0) {
                        // The [url=...] value is searched only in the text between the previous
                        // [/img] and this [img], so each link belongs to the image right after it.
                        optionUrl = StringEx.getValueBetweenBoundaries(attachmentBlock_img_url, "[url=", "]", "");
                    }

                    String imgUrl = parse2.cutBefore("[/img]");
                    if (imgUrl.length() > 0) {
                        if (msgAttachments != null)
                            msgAttachments.add(imgUrl);
                        if (msgAttachmentsInitialUrls != null)
                            msgAttachmentsInitialUrls.add(("".equals(optionUrl) ? imgUrl : optionUrl));
                    }

                    attachmentBlock_img_url = parse2.cutBefore("[img]");
                }
            }
        }
        return result;
    }

    /**
     * Returns the left edge of the view's text bounds as measured by its paint, in pixels, or 0
     * when the view or paint is missing. populateView uses it to line the quote bar up with the
     * sender name's ink.
     */
    public int getLeftOffsetOfText(TextView tv) {
        if (tv == null)
            return 0;
        TextPaint pt = tv.getPaint();
        if (pt == null)
            return 0;
        String str = tv.getText().toString();
        Rect bounds = new Rect();
        pt.getTextBounds(str, 0, str.length(), bounds);
        int offset = bounds.left;
        return offset;
    }

    public boolean specialUrlExists() {
        return StringEx.isStringValid(getSpecialTalvovanUrl());
    }

    /**
     * Repost first, then news. An ordinary message gives "", which specialUrlExists treats as no
     * url.
     */
    public String getSpecialTalvovanUrl() {
        if (isMsgRepost())
            return repostInfo.originalTalvovanUrl;
        else if (isMsgNews())
            return newsInfo.originalTalvovanUrl;
        return "";
    }

    public String getSpecialCaption() {
        if (isMsgRepost())
            return repostInfo.getRepostType();
        else if (isMsgNews())
            return newsInfo.getNewsType();
        return "";
    }

    /**
     * The author and creator getters check news before the repost, the reverse of most getters
     * here. They return "" for ordinary messages.
     */
    public String getSpecialAuthorName() {
        if (isMsgNews())
            return newsInfo.getAuthorName();
        else if (isMsgRepost())
            return repostInfo.getAuthorName();
        return "";
    }

    public String getSpecialOriginalCreatorName() {
        if (isMsgNews())
            return newsInfo.getOriginalCreatorName();
        else if (isMsgRepost())
            return repostInfo.getOriginalCreatorName();
        return "";
    }

    public String getSpecialOriginalCreatorAvatarUrl() {
        if (isMsgNews())
            return newsInfo.getOriginalCreatorAvatarUrl();
        else if (isMsgRepost())
            return repostInfo.getOriginalCreatorAvatarUrl();
        return "";
    }

    public String getSpecialOriginalCreatorIdsAsStr() {
        if (isMsgNews())
            return newsInfo.getOriginalCreatorIdsAsStr();
        else if (isMsgRepost())
            return repostInfo.getOriginalCreatorIdsAsStr();
        return "";
    }

    private String getSpecialTitleImageUrl() {
        if (isMsgRepost())
            return repostInfo.originalPictureUrl;
        else if (isMsgNews())
            return newsInfo.originalPictureUrl;
        return "";
    }

    private String getSpecialTitleText() {
        if (isMsgRepost())
            return repostInfo.originalTitle;
        else if (isMsgNews())
            return newsInfo.originalTitle;
        return "";
    }

    private String getSpecialMsgText() {
        if (isMsgRepost())
            return repostInfo.originalText;
        else if (isMsgNews())
            return newsInfo.originalText;
        return "";
    }

    private int getSpecialOriginalType() {
        if (isMsgRepost())
            return repostInfo.originalType;
        else if (isMsgNews())
            return newsInfo.originalType;
        return -1;
    }

    /**
     * Original type 0 gets the repost-link icon name; any other type, including -1 for an ordinary
     * message, gets the empty drawable name. Both names are non-empty, so in populateView a repost
     * always takes the icon branch.
     */
    private String getSpecialTypeImgRes() {
        int type;
        if (isMsgRepost())
            type = repostInfo.originalType;
        else if (isMsgNews())
            type = newsInfo.originalType;
        else
            type = -1;
        if (type != 0)
            return "@drawable;vmg_empty";
        return "@drawable;vmg_forum_news_repost_icon_black";
    }

    private String getSpecialTypeText() {
        if (isMsgRepost())
            return repostInfo.getRepostType();
        else if (isMsgNews())
            return newsInfo.getNewsType();
        return null;
    }

    private int getSpecialOfficialDate() {
        if (isMsgRepost())
            return repostInfo.originalOfficialDate;
        else if (isMsgNews())
            return newsInfo.originalOfficialDate;
        return 0;
    }
    // признак, что вообще новость, для отображения в режиме "разворота" (переданных в  activity)
    private boolean isNews() {
        if (isMsgRepost()) {
            return repostInfo.getOriginalType() == 0;
        }
        else if (isMsgNews()) {
            return newsInfo.getOriginalType() == 0;
        }
        return false;
    }

    /**
     * Chooses the date shown after a special message's text: the reposter's repost date for a
     * repost, and the original date for news.
     */
    private int getDateForSpecialMsgText() {
        if (isMsgRepost())
            return repostInfo.reposterRepostDate;
        else if (isMsgNews())
            return newsInfo.originalDate;
        return 0;
    }

    /**
     * Original publication date of the material, used by getTextForShare. It is 0 for ordinary
     * messages.
     */
    private int getSpecialMsgOriginalDate() {
        if (isMsgRepost())
            return repostInfo.originalDate;
        else if (isMsgNews())
            return newsInfo.originalDate;
        return 0;
    }

    public Element getSpecialAuthor() {
        if (isMsgRepost())
            return repostInfo.getOriginalPosterElement();
        else if (isMsgNews())
            return newsInfo.getOriginalPosterElement();
        return null;
    }

    public String getExternalTalvovanUrlForActivity() {
        return getExternalTalvovanUrlForActivity(false);
    }

    /**
     * Builds "APP_URL_PREFIX:url|caption|". For type-0 material it appends
     * "|creator|avatarUrl|ids|true", and the caption is replaced by the author name when that name
     * is non-empty. With forComment, scroll_to_comments=1 is added to the url through
     * StringEx.addParamToUrl. It returns null when the url or the caption is empty. Example: url
     * U, caption C, type not 0 and forComment false give "TalvovanAppUrlPrefix:U|C|".
     */
    public String getExternalTalvovanUrlForActivity(boolean forComment) {
        String talvovanUrl = getSpecialTalvovanUrl();
        String shortDescr = getSpecialCaption();

        String origin = "";

        if (isNews()) {
            String appendname = getSpecialAuthorName();
            if (appendname != null && appendname.length() > 0)
                shortDescr = appendname;
            origin = String.format("|%s|%s|%s|%s", StringEx.strDef(getSpecialOriginalCreatorName(), ""), StringEx.strDef(getSpecialOriginalCreatorAvatarUrl(), ""), StringEx.strDef(getSpecialOriginalCreatorIdsAsStr(), ""), "true");
        }

        if (talvovanUrl != null && talvovanUrl.length() > 0)
            if (shortDescr != null && shortDescr.length() > 0)
                return String.format("%s:%s|%s|%s%s", APP_URL_PREFIX, (forComment ? StringEx.addParamToUrl(talvovanUrl, "scroll_to_comments", "1") : talvovanUrl), shortDescr, "", origin);
        return null;


    }

    /**
     * Section and option names under which the BBCode, line-count and avatar switches are stored
     * by GlobalOptionsController.
     */
    public final static String INI_FORUM_MSG_SECTION = "ini_forum_msg_section";
    public final static String INI_BBCODE_PARSE_IN_MSG_NAME = "ini_bbcode_parse_in_msg_name";
    public final static String INI_LINE_CALCULATE_IN_MSG_NAME = "ini_line_calculate_in_msg_name";
    public final static String INI_SHOW_AVATARS_IN_MSG_NAME = "ini_show_avatars_in_msg_name";

    public final static int FORUM_TEXT_COLOR = Color.parseColor("#000000");
    public final static int FORUM_SPECIAL_DATE_TEXT_COLOR = Color.parseColor("#8b809f");

    public final static String QUOTE_COLOR_AS_STRING = "#4A73BE";
    public final static int QUOTE_TEXT_COLOR = Color.parseColor(QUOTE_COLOR_AS_STRING);
    public final static String ANSWER_COLOR_AS_STRING = "#4A73BE";
    public final static int ANSWER_TEXT_COLOR = Color.parseColor(ANSWER_COLOR_AS_STRING);

    /**
     * With lineCalculate off, text of at least this many characters is cut to this length and
     * shown with "...".
     */
    public final static int STRING_LENGTH_FOR_TRUNCATE = 256;
    public final static String IMPORTANT_MSG_BG_COLOR = "#FFE7E7";
    public final static String APP_URL_PREFIX = "TalvovanAppUrlPrefix";
    public final static String REPOST_URL_PREFIX = "TalvovanRepostPrefix";
    public final static String REPOST_URL_FORUM_INFO_PREFIX = "TalvovanRepostForumInfoPrefix";
    /**
     * The text starts with two spaces. decorateCommentsInBuilder puts the comment icon over the
     * first space and starts the link colour at the third character, so both spaces must stay.
     */
    public final static String COMMENT_URL_TEXT = "  Комментарии";

    /**
     * With line counting on, special text of 10 or more lines is cut to 5 visible lines, and
     * ordinary text of 15 or more lines is cut to 10.
     */
    public final static int MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT_SPECIAL = 5;
    public final static int MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE_SPECIAL = 10;
    public final static int MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT = 10;
    public final static int MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE = 15;

    public final static String MSG_EXPANDED = "msg_expanded";

    public final static int MAX_ANSWER_NAMES_COUNT = 5;
    public final static String MORE_URL_TEXT = "Далее...";

    /**
     * Sizes and colours shared by every item. They are filled once by initAllStaticSizesAndImages,
     * with pixel values taken from FontController at that moment.
     */
    public static int mainLayoutPaddingLeft = 0;
    public static int mainLayoutPaddingRight = 0;
    public static int viewPaddingLeft = 0;
    public static int defMaxHeightSize = 0;
    public static int loadingMaxHeightSize = 0;
    public static int defTopOffset = 0;
    public static int linkDefColor = 0;
    public static int transparentColor = 0;

    /**
     * Icons shared by all rows, loaded once with the scale given in each resource string.
     */
    public static Drawable pinnedDrawable = null;
    public static Drawable favoriteDrawable = null;
    public static Drawable talvovanLinkDrawable = null;
    public static Drawable branchTopicStartDrawable = null;
    public static Drawable branchAnswerDrawable = null;
    public static Drawable menuDrawable = null;
    public static Drawable preloaderDrawable = null;
    public static int quotePadding = FontController.getPixelsFromDP(5, null);
    public static int quoteTopPadding = FontController.getPixelsFromDP(2, null);
    public static int quoteLeftPadding = FontController.getPixelsFromDP(7, null);
    /**
     * Cached string values of the three rendering switches. null means not read yet, and each
     * getter loads its value on first use.
     */
    public static String BBCodeParseValue = null;
    public static String lineCalculateValue = null;
    public static String showAvatarsValue = null;
    /**
     * Size of the more button image. It is measured once from the first bound view and reused by
     * all items, with -1 meaning not measured.
     */
    public static int msgMoreWidth = -1;
    public static int msgMoreHeight = -1;
    public static int specialImgSize = -1;

    public static boolean allInited = false;

    /**
     * Runs its body once per process; later calls return at once because allInited stays true.
     * populateView calls it at the start of every bind so the statics are ready before use. The
     * preloader is copied through its constant state and mutated, so state changes on this copy
     * stay separate from other drawables loaded from the same resource.
     */
    public static void initAllStaticSizesAndImages() {
        if (allInited)
            return;

        mainLayoutPaddingLeft = FontController.getPixelsFromDP(5, null);
        mainLayoutPaddingRight = FontController.getPixelsFromDP(2.5f, null);
        viewPaddingLeft = FontController.getPixelsFromDP(5, null);

        transparentColor = Color.parseColor("#00000000");
        defMaxHeightSize = FontController.getPixelsFromDP(200, null);
        loadingMaxHeightSize = FontController.getPixelsFromDP(50, null);
        defTopOffset = FontController.getPixelsFromDP(2, null);
        linkDefColor = Color.parseColor("#002880");

        pinnedDrawable = ResImages.getDrawable(String.format("@drawable;vmg_pin_scale=2.75f"));
        favoriteDrawable = ResImages.getDrawable(String.format("@drawable;vmg_favorites_star_scale=2.75f"));
        talvovanLinkDrawable = ResImages.getDrawable(String.format("@drawable;vmg_forum_news_repost_link_scale=2.75f"));
        branchTopicStartDrawable = ResImages.getDrawable(String.format("@drawable;vmg_comments_tree_inverted_scale=1.75f"));
        branchAnswerDrawable = ResImages.getDrawable(String.format("@drawable;vmg_comments_tree_normal_scale=1.75f"));
        menuDrawable = ResImages.getDrawable(String.format("@drawable;vmg_message_menu"));
        preloaderDrawable = ResImages.getDrawable(String.format("@drawable;vmg_preloader")).getConstantState().newDrawable().mutate();

        allInited = true;

    }

    /**
     * Expects builder to end with COMMENT_URL_TEXT. Over those last characters it sets a size span
     * at 85% of the message text size, the link colour from the third character on, an optional
     * CustomUrlSpan, and the comment icon over the first space. Example: "Body\r\n  Комментарии"
     * has length 19, so the spans start at 6 and the colour starts at 8. Any exception is
     * swallowed, which can leave the builder only partly decorated.
     */
    public void decorateCommentsInBuilder(SpannableStringBuilder builder, String commentsUrl) {
        if (builder == null)
            return;

        try {
            Drawable dr;

            dr = ResImages.getDrawable(String.format("@drawable;vmg_comment"));

            //размер шрифта
            int fontSize = (int) FontController.getPixelsFromSP(
                    FontAdjustmentRepresentationController.getMessagesTextSPSize() * 0.85f, null);
            //итоговый размер картинки
            Drawable avatar = dr.getConstantState().newDrawable().mutate();
            avatar.setBounds(0, 0, fontSize, fontSize);


            int startFrom = builder.length() - COMMENT_URL_TEXT.length();

            int colorSpanStartPos = startFrom + 2;
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#002880")), colorSpanStartPos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setSpan(new AbsoluteSizeSpan(fontSize), startFrom, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (commentsUrl != null)
                builder.setSpan(new CustomUrlSpan(commentsUrl), startFrom, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new CenteredImageSpan(avatar, false), startFrom, startFrom + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
        }

    }
    /**
     * Binds this message into holder for the given available width. The holder's views are assumed
     * to be recycled, so each view's visibility, tags and listeners are set on every call,
     * whatever the previous binding left. Parsed text is reused from parsedMsgText when cached.
     * Otherwise the text is rebuilt and any image urls not yet loaded are added to urlListToLoad,
     * for the caller to fetch and then bind again.
     */
    public void populateView(final OneForumMessagesAdapter.ForumMsgViewHolder holder, final int maxAvailableWidth,
                             final View.OnClickListener menuClickListener, // метод обработки события нажатия на кнопку меню
                             final View.OnClickListener commentClickListener, // метод обработки события нажатия на комментарии
                             final View.OnClickListener quoteClickListener, // метод обработки события нажатия на цитату
                             final View.OnClickListener answerClickListener,
                             final HashSet<String> urlListToLoad, // список адресов на загруку
                             final View.OnClickListener talvovanLinkClickListener, // метод обработки события нажатия на ссылку
                             final View.OnLongClickListener longClickListener, // метод обработки событий долгого нажатия на сообщение
                             final MovementMethod movementMethod,
                             final OneForumMessagesAdapter.ImgUrlClickListener imgUrlClickListener,
                             final OneForumMessagesAdapter.ImgUrlsInfoSetter imgUrlsInfoSetter
                             , final BaseFragment baseFragment) { // строится все представление

        // Nothing to bind into; all state stays unchanged.
        if (holder == null)
            return;

        initAllStaticSizesAndImages();

        LinearLayout forumMsgTotalView;

        // Left and right padding come from the shared statics, while top and bottom keep whatever
        // the layout defined.
        if (holder.totalLayout != null)
            holder.totalLayout.setPadding(mainLayoutPaddingLeft, holder.totalLayout.getPaddingTop(), mainLayoutPaddingRight, holder.totalLayout.getPaddingBottom());
        forumMsgTotalView = holder.msgContentTotalView;
        if (forumMsgTotalView != null) {
            forumMsgTotalView.setPadding(viewPaddingLeft, forumMsgTotalView.getPaddingTop(), forumMsgTotalView.getPaddingRight(), forumMsgTotalView.getPaddingBottom());
        }
        final boolean msgIsSpecial = isMsgSpecial();
        boolean msgIsQuote = false;
        // Collects attachment urls shown with a spinner during this bind. At the end it is written
        // as a tag on the total view, or the tag is cleared when the set is empty.
        final HashSet<String> prevSet = new HashSet<String>();

        // A quote is shown only for an ordinary answer, that is a message with a positive parent
        // pair. Special messages never show a quote.
        if (!msgIsSpecial) {
            if (parentSerId > 0 && parentNumId > 0) {
                msgIsQuote = true;
                populateQuoteView(holder, dateBegin, urlListToLoad, prevSet, imgUrlClickListener, imgUrlsInfoSetter);
                if (holder.msgContentQuoteContent != null)
                    holder.msgContentQuoteContent.setOnClickListener(quoteClickListener);
            }
        }

        LinearLayout forumMsgContentQuoteView = holder.msgContentQuoteView;
        if (forumMsgContentQuoteView != null) {
            forumMsgContentQuoteView.setVisibility(msgIsQuote ? View.VISIBLE : View.GONE);
        }

        Element senderElement;
        if (isMsgRepost())
            senderElement = repostInfo.getOriginalPosterElement();
        else if (isMsgNews())
            senderElement = newsInfo.getOriginalPosterElement();
        else
        senderElement = getSender();
        // A width change invalidates everything measured against the old width: the line count and
        // the scaled title image.
        if (this.lastMaxAvailableWidth != maxAvailableWidth) {
            lastMaxAvailableWidth = maxAvailableWidth;
            this.linesCount = -1;
            titleDrawable = null;
        }

        TextView tv = holder.msgContentSenderName;
        int offset = 0;

        // For special messages the name shown is that of the original poster element, not the
        // sender.
        if (senderElement != null && tv != null) {
            FontController.setDefaultTypefaceToView(tv, null);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            FontController.setTextSizeToView(tv, FontAdjustmentRepresentationController.getMessagesTextSPSize());
            tv.setTextColor(FORUM_TEXT_COLOR);
            tv.setText(senderElement.getViewName());
            // The quote bar's left margin below is set to this ink offset, so it lines up with the
            // first visible pixel of the name.
            offset = getLeftOffsetOfText(tv);
        }
        if (msgIsQuote && holder.msgContentQuoteLineImg != null) {
            LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) holder.msgContentQuoteLineImg.getLayoutParams();
            if (lp3 != null) {
                lp3.setMargins(offset, 0, 0, 0);
                holder.msgContentQuoteLineImg.setLayoutParams(lp3);
            }
        }

        final ImageView dummyLongTapBtn = holder.msgContentDummyMenu;
        final ImageView specialDummyLongTapBtn = holder.msgSpecialContentDummyImg;
        final ImageView contentDummyLongTapBtn = holder.msgContentDummyImg;
        final ImageView msgLinkImgView = holder.msgContentImgTalvovanLink;
        final ImageView msgPinnedImgView = holder.msgContentImgPinned;
        final ImageView msgFavoriteImage = holder.msgContentImgFavorite;
        if (msgPinnedImgView != null)
            msgPinnedImgView.setImageDrawable(pinnedDrawable);
        if (msgFavoriteImage != null)
            msgFavoriteImage.setImageDrawable(favoriteDrawable);

        final boolean msgInBranch = isMsgInBranch();
        // A topic head (parent pair 0/0 with parentTopicExists) gets the inverted tree icon, and
        // an answer gets the normal tree icon. A message outside any branch gets no icon, and the
        // menu image is hidden.
        final boolean msgIsTopicHead = msgInBranch && isMsgTopicStart();
        final boolean specialChildForBranch = msgInBranch && !isMsgTopicStart();
        final Drawable menuBtnImg;

        Drawable drawableForMsgMenu = null;
        if (msgInBranch) {
            if (msgIsTopicHead)
                drawableForMsgMenu = branchTopicStartDrawable;
            else if (specialChildForBranch)
                drawableForMsgMenu = branchAnswerDrawable;
        }
        menuBtnImg = drawableForMsgMenu;

        final ImageView menuImg = holder.msgContentMenuImg;
        if (menuImg != null) {
            if (msgInBranch && menuBtnImg != null) {
                menuImg.setImageDrawable(menuBtnImg);
                menuImg.setOnClickListener(quoteClickListener);
                // The branch ids become the tag, so quoteClickListener opens the branch from this
                // icon the same way it does from the quote.
                menuImg.setTag(getIdsForBranch());
                menuImg.setVisibility(View.VISIBLE);
            } else {
                menuImg.setVisibility(View.GONE);
            }
        }

        //-- menu button
        ImageButton menuBtn = holder.msgContentMenuBtn;
        // The real menu button is always hidden. Menu clicks go through the dummy view, whose tag
        // is this item.
        if (menuBtn != null) {
            menuBtn.setVisibility(View.GONE);
        }

        final ImageView dummyBtn = holder.msgContentDummyMenu;
        if (dummyBtn != null) {
            dummyBtn.setTag(this);
            dummyBtn.setOnClickListener(menuClickListener);
        }

        // Puts back the preloader or menu icon state for this item, because the recycled view may
        // still show another item's state.
        invalidateMenuBtnForRequesting(dummyBtn, baseFragment);

        //-- image for pinned
        final boolean wasPinnedByModer = wasPinnedByModerator();
        if (msgPinnedImgView != null) {

            msgPinnedImgView.setVisibility(wasPinnedByModer ? View.VISIBLE : View.GONE);

        }

        final boolean msgFavorite = isMsgFavorite();
        if (msgFavoriteImage != null) {
            msgFavoriteImage.setVisibility(msgFavorite ? View.VISIBLE : View.GONE);
        }

        // A long press on the top line is forwarded as a plain click on the dummy menu view, which
        // opens the same menu.
        if (holder.msgContentTopLine != null) {
            holder.msgContentTopLine.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (dummyLongTapBtn != null) {
                        dummyLongTapBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (holder.standardContentLayout != null)
            holder.standardContentLayout.setVisibility(msgIsSpecial ? View.GONE : View.VISIBLE);

        if (holder.msgSpecialContentLayout != null)
            holder.msgSpecialContentLayout.setVisibility(msgIsSpecial ? View.VISIBLE : View.GONE);

        // Special branch: the repost or news layout with title, title image, truncated text, date
        // postfix and an optional comments link.
        if (msgIsSpecial) {
            String url = getSpecialTalvovanUrl();
            final boolean isExistTalvovanUrl = (url != null && url.length() > 0); //есть ссылка-открывается в "разворотном" активити

            if (msgLinkImgView != null)
                msgLinkImgView.setVisibility(View.GONE);


            final TextView typeName = holder.msgSpecialContentTypeText;
            final TextView typeDateStr = holder.msgSpecialContentDateText;
            final TextView titleName = holder.msgSpecialContentTitle;
            final LinearLayout linearLayoutTypeDate = holder.msgSpecialContentTypeDateLayout;
            final ImageView typeImg = holder.msgSpecialContentTypeImage;

            // The official date is shown only when it is positive. Otherwise the date view is
            // hidden.
            int dateOfficial = getSpecialOfficialDate();
            String officialDateTime = null;
            if (dateOfficial > 0)
                officialDateTime = StringEx.getDateAndTimeAsStrWithAddSpaceBeforeTime(dateOfficial);
            if (typeName != null)
                typeName.setVisibility(View.GONE);
            if (typeDateStr != null) {
                boolean textIsPresent = officialDateTime != null && officialDateTime.length() > 0;
                typeDateStr.setVisibility(textIsPresent ? View.VISIBLE : View.GONE);
                if (textIsPresent) {
                    FontController.setDefaultTypefaceToView(typeDateStr, null);
                    typeDateStr.setTextColor(FORUM_SPECIAL_DATE_TEXT_COLOR);
                    typeDateStr.setText(officialDateTime);
                    FontController.setTextSizeToView(typeDateStr, (float) (FontAdjustmentRepresentationController.getMessagesTextSPSize()) * 0.85f);
                }

            }

            if (typeImg != null)
                typeImg.setVisibility(View.GONE);
            if (titleName != null) {
                FontController.setDefaultTypefaceToView(titleName, null);
                titleName.setTypeface(titleName.getTypeface(), Typeface.BOLD);
                FontController.setTextSizeToView(titleName, FontAdjustmentRepresentationController.getMessagesTextSPSize());
                titleName.setTextColor(FORUM_TEXT_COLOR);
                titleName.setText(getSpecialTitleText());
            }
            final TextViewWithPostfix textValue = holder.msgSpecialContentText;
            if (textValue != null) {
                FontController.setDefaultTypefaceToView(textValue, null);
                textValue.setTextColor(FORUM_TEXT_COLOR);
                FontController.setTextSizeToView(textValue, FontAdjustmentRepresentationController.getMessagesTextSPSize());
                FontController.allowSelectingAndCopyingTextView(textValue);
            }
            // Width for the title image and the text: the given width minus the view's left
            // padding.
            int maxWidthForButton = maxAvailableWidth - viewPaddingLeft;

            final ImageView imageView = holder.msgSpecialContentTitleImage;

            if (imageView != null) {

                Drawable titImg;
                titImg = titleDrawable;

                //загружаем картинку заголовка
                if (titImg == null) {
                    String imgUrlFromImageLoader = getSpecialTitleImageUrl();

                    boolean imageIsInCache = false;
                    if (imgUrlFromImageLoader != null && imgUrlFromImageLoader.length() > 0) {
                        Bitmap btmpImg = ImageLoader.getBitmap(null, imgUrlFromImageLoader);
                        int maxImgHeight = defMaxHeightSize;
                        if (btmpImg != null) {
                            imageIsInCache = true;
                            titleImageUnknown = false;
                            //вычисляем размеры
                            Bitmap finalImg = ResImages.getBitmapFitInSize(btmpImg, maxWidthForButton, maxImgHeight);
                            titImg = new BitmapDrawable(ResImages.getResources(), finalImg);
                        } else {
                            imageIsInCache = false;
                            urlListToLoad.add(imgUrlFromImageLoader);
                            titleImageUnknown = true;
                            maxImgHeight = loadingMaxHeightSize;
                            titImg = ResImages.getDrawable(String.format("@drawable;vmg_empty;vmg_ic_img_loading"));
                            if (maxWidthForButton > 0 && maxImgHeight > 0) {
                                Bitmap btmpImg1 = ResImages.getBitmapFromDrawable(titImg, "vmg_ic_img_loading", true);
                                Bitmap finalImg = ResImages.getBitmapFitInSize(btmpImg1, maxWidthForButton, maxImgHeight);
                                titImg = new BitmapDrawable(ResImages.getResources(), finalImg);
                            }
                        }

                        if (titImg != null)
                            titImg.setBounds(0, 0, titImg.getIntrinsicWidth(), titImg.getIntrinsicHeight());

                        // Only the real image is cached. The placeholder is rebuilt on each bind
                        // until the bitmap is found.
                        if (imageIsInCache)
                            titleDrawable = titImg;

                    }
                }

                if (titImg != null) {
                    imageView.setImageDrawable(titImg);
                }
                imageView.setVisibility(titImg != null ? View.VISIBLE : View.GONE);
            }

            //показывать ли ссылку на комментарии
            final boolean commentsPresent = isExistTalvovanUrl && canShowCommentsLayout();

            CharSequence prevParsedText = parsedMsgText;
            // Reparse path: the attachment lists and image counters are reset first so they
            // reflect only this parse.
            if (prevParsedText == null) {
                msgAttachments.clear();
                msgAttachmentsInitialUrls.clear();
                this.hasImagesInContent = false;
                this.unknownImagesInContentCount = 0;
                this.imageUrls = null;
                if (realText == null)
                    realText = getMsgTextWithoutQuoteBlock(getSpecialMsgText());

                String strFromContent = realText;
                String resultText = StringEx.trimStr(getStringWithoutAttachments(strFromContent, msgAttachments, msgAttachmentsInitialUrls));
                HashSet<String> unknownUrls = new HashSet<String>();
                ArrayList<String> foundImageUrls = new ArrayList<String>();

                boolean moreLinkAdded = false;
                // Shortened material with a url gets an italic "Далее..." link on a new line,
                // pointing to the activity url.
                if (isMsgShortened() && isExistTalvovanUrl) {
                    String moreUrl = getExternalTalvovanUrlForActivity();
                    if (moreUrl != null) {
                        resultText = resultText + String.format("\r\n[i][url=%s]%s[/url][/i]", moreUrl, MORE_URL_TEXT);
                        moreLinkAdded = true;
                    }
                }

                String commentsUrl = null;

                // Characters that follow the "Далее..." text in the parsed result: 0, or 15 when
                // the comment postfix (13 characters plus CRLF) is added. Example: with both
                // added, the centring span covers length-8-15 up to length-15.
                int idxOfPostfixSpan = 0;

                if (commentsPresent) {
                    commentsUrl = getExternalTalvovanUrlForActivity(true);
                    if (commentsUrl != null) {
                        resultText = resultText + String.format("\r\n%s", COMMENT_URL_TEXT);
                        idxOfPostfixSpan = COMMENT_URL_TEXT.length() + 2; // вместе с переводом строки
                    }
                }

                CharSequence resultTextAsChSeq = resultText;
                // Parsing happens only with the BBCode switch on and a text view present. Half the
                // available width is passed to the parser. With the switch off, the raw string
                // with its bracket tags is shown, and the "Далее..." and comment decorations are
                // not applied.
                if (BBCodeParse()) {
                    if (textValue != null) {
                        CharSequence inResultText = StringEx.getTextWithParsedFormatting(resultText, textValue.getTextSize(), unknownUrls, lastMaxAvailableWidth / 2, foundImageUrls);
                        SpannableStringBuilder syntBuilder = new SpannableStringBuilder(inResultText);

                        if (moreLinkAdded)
                            syntBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), syntBuilder.length() - MORE_URL_TEXT.length() - idxOfPostfixSpan, syntBuilder.length() - idxOfPostfixSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (commentsUrl != null)
                            decorateCommentsInBuilder(syntBuilder, commentsUrl);
                        resultTextAsChSeq = syntBuilder;
                    } else
                        resultTextAsChSeq = prevParsedText;
                }
                this.hasImagesInContent = foundImageUrls.size() > 0;
                this.unknownImagesInContentCount = unknownUrls.size();
                if (this.hasImagesInContent) {
                    imageUrls = new ArrayList<String>();
                    imageUrls.addAll(foundImageUrls);
                }
                // The parsed text is cached only when no image was unknown. Otherwise it stays
                // null, and the next bind, after the queued urls load, parses again.
                if (unknownUrls.size() == 0) {
                    parsedMsgText = resultTextAsChSeq;
                } else {
                    parsedMsgText = null;
                }
                urlListToLoad.addAll(unknownUrls);
                prevParsedText = resultTextAsChSeq;
            }

            // In line mode the full text is set now and limited with max lines below. In character
            // mode the text is set inside the truncation block instead.
            if (lineCalculate() && textValue != null)
                textValue.setText(prevParsedText);


            // The dummy view carries this item as tag and gets the real long-click listener. The
            // text forwards its own long presses to it so selection and menu share one handler.
            if (specialDummyLongTapBtn != null) {
                specialDummyLongTapBtn.setTag(this);
                specialDummyLongTapBtn.setOnLongClickListener(longClickListener);
            }

            if (textValue != null) {
                textValue.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (specialDummyLongTapBtn != null) {
                            return specialDummyLongTapBtn.performLongClick();
                        }
                        return false;
                    }
                });
            }

            // A date of 0 or less means no date postfix.
            int dateForSpecialMsgText = getDateForSpecialMsgText();
            String dateStr = null;
            if (dateForSpecialMsgText > 0)
                dateStr = StringEx.getViewDateAndTimeAsStr(dateForSpecialMsgText, false, true);

            int availableWidthForText = maxWidthForButton;
            final int dateTextSize = (int) FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesDateSPSize(), null);

            final RelativeLayout forumMsgMoreLay = holder.msgSpecialContentMoreLay;
            int topOffset = defTopOffset;
            final ImageView moreImg = holder.msgSpecialContentMsgMoreImg;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Measured only once for all items; both sizes must be known before the margins below
            // are computed.
            if ((msgMoreWidth < 0 || msgMoreHeight < 0) && moreImg != null) {
                moreImg.measure(-2, -2);
                msgMoreWidth = moreImg.getMeasuredWidth();
                msgMoreHeight = moreImg.getMeasuredHeight();
            }
            // The negative top margin pulls the more layout up over the end of the text by the
            // button's height. Its height is the button plus the top offset.
            params.setMargins(0, -(msgMoreHeight), 0, 0);

            params.height = topOffset + msgMoreHeight;

            if (forumMsgMoreLay != null) {
                forumMsgMoreLay.setLayoutParams(params);
                forumMsgMoreLay.setPadding(forumMsgMoreLay.getPaddingLeft(), forumMsgMoreLay.getPaddingTop(), forumMsgMoreLay.getPaddingRight(), forumMsgMoreLay.getPaddingBottom());
            }

            final LinearLayout commentLayout = holder.msgSpecialContentCommentLay;
            if (commentLayout != null) {
                commentLayout.setVisibility(View.GONE);
            }

            final CharSequence actMsgParsedText = prevParsedText;
            boolean hasDots = false;
            int moreBtnSize = 0;
            // Character mode: hasDots when the text is not expanded and has at least 256
            // characters. Example: a 300-character text shows its first 256 characters plus "...".
            // Because that concatenation produces a String, the truncated view carries no spans.
            if (!lineCalculate()) {

                hasDots = !messageIsAlreadyExpanded && actMsgParsedText != null && actMsgParsedText.length() >= STRING_LENGTH_FOR_TRUNCATE;

                if (textValue != null) {
                    if (hasDots) {
                        moreBtnSize = topOffset + msgMoreHeight;
                        textValue.setText((actMsgParsedText.subSequence(0, STRING_LENGTH_FOR_TRUNCATE) + "..."));
                    } else {
                        textValue.setText(actMsgParsedText);
                    }
                }
                canTextBeTruncated = hasDots;
            } else {

                // Line mode: the line count is measured once per width. 10 or more lines cuts the
                // view to 5 lines and reserves room for the more button.
                if (!messageIsAlreadyExpanded) {
                    if (linesCount < 0 && textValue != null)
                        linesCount = FontController.getLinesCountForPaintedText(actMsgParsedText, textValue.getPaint(), availableWidthForText);

                    if (linesCount >= MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE_SPECIAL) {
                        hasDots = true;
                        moreBtnSize = topOffset + msgMoreHeight;
                    }
                    canTextBeTruncated = hasDots;
                }
                // This only changes what is shown. canTextBeTruncated keeps its value, so the
                // message still counts as expanded.
                if (needToShowExpandedOnStart)
                    hasDots = false;

                if (textValue != null) {

                    if (hasDots) {
                        textValue.setMinLines(1);
                        textValue.setMaxLines(MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT_SPECIAL);
                    } else {
                        textValue.setMinLines(0);
                        textValue.setMaxLines(Integer.MAX_VALUE);
                    }
                }
            }

            Drawable readUnknown = null;
            Drawable readDrawable = null;
            boolean readStatus = false;
            //статусы отправки
            if (isMsgSending() || isMsgSendFailed()) {
                readStatus = isMsgSending();
                if (readStatusWidth < 0)
                    readStatusWidth = (int) ResImages.fractionToDefValue(0.2f, true);
                if (readStatusHeight < 0)
                    readStatusHeight = (int) ResImages.fractionToDefValue(0.2f, false);
                String readImgName = (readStatus ? "@drawable;vmg_status_message_sending" : "@drawable;vmg_no");

                readDrawable = ResImages.getDrawable(readImgName);
                if (readDrawable != null)
                    readDrawable.setBounds(0, 0, readStatusWidth, readStatusHeight);

                if (readStatus) {
                    readUnknown = ResImages.getDrawable(readImgName);
                    if (readUnknown != null)
                        readUnknown.setBounds(0, 0, readStatusWidth, readStatusHeight);
                }
            }

            int iconWidth = readStatusWidth, iconHeight = readStatusHeight;

            boolean hasIcon = false;
            String talvovanImgName = getSpecialTypeImgRes();
            boolean specialMsgIsRepost = isMsgRepost() && talvovanImgName != null && talvovanImgName.length() > 0;
            // For a repost the type icon replaces any status icon, with a box 1.5 times the status
            // width, and the sending state is dropped.
            if (specialMsgIsRepost) {
                if (readStatusWidth < 0)
                    readStatusWidth = (int) ResImages.fractionToDefValue(0.2f, true);
                if (readStatusHeight < 0)
                    readStatusHeight = (int) ResImages.fractionToDefValue(0.2f, false);
                readDrawable = ResImages.getDrawable(talvovanImgName);
                if (readDrawable != null)
                    readDrawable.setBounds(0, 0, readStatusWidth, readStatusHeight);
                iconWidth = (int) (readStatusWidth * 1.5f);
                iconHeight = readStatusHeight;
                readStatus = false;
                readUnknown = null;
                hasIcon = true;
            }

            if (textValue != null) {

                // The postfix settings are grouped between beginUpdate and endUpdate so the view
                // applies them together: width limit, date text and size, room for the more
                // button, and the icon.
                textValue.beginUpdate();

                textValue.setMaxAvailableWidth(availableWidthForText);
                textValue.setPostfixTextSize(dateTextSize);
                textValue.setPostfixText(dateStr);
                textValue.setTextColor(FORUM_TEXT_COLOR);

                textValue.setMoreBtnSize(moreBtnSize);

                textValue.setPostfixDrawable(readDrawable, iconWidth, iconHeight, readUnknown, readStatus, false, hasIcon);

                textValue.endUpdate();
            }

            // The more layout is shown only while text is cut. Its click shows the full text,
            // removes the button room, marks the item expanded and posts a scroll invalidation for
            // this forum.
            if (forumMsgMoreLay != null) {
                forumMsgMoreLay.setVisibility(hasDots ? View.VISIBLE : View.GONE);

                //устанавливаем обработчик на кнопку
                moreImg.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v == null)
                                    return;
                                if (textValue != null) {
                                    if (!lineCalculate())
                                        textValue.setText(actMsgParsedText);
                                    else {
                                        textValue.setMinLines(0);
                                        textValue.setMaxLines(Integer.MAX_VALUE);
                                    }

                                    textValue.beginUpdate();
                                    textValue.setMoreBtnSize(0);

                                    textValue.endUpdate();

                                    textValue.requestLayout();
                                }

                                forumMsgMoreLay.setVisibility(View.GONE);
                                messageIsAlreadyExpanded = true;
                                needToShowExpandedOnStart = false;

                                RVSHandler.post(RVSHandler.RM_NEED_TO_INVALIDATE_SCROLL, forumCatId, forumId, null);
                            }
                        }
                );
            }

            TextView commentText = holder.msgSpecialContentCommentText;

            // Without comments the more button is centred. With comments the comment text gets the
            // decorated label with no url, the more image is pushed inward by the postfix width on
            // both sides, and the text itself routes clicks to commentClickListener.
            if (!commentsPresent) {
                if (commentText != null)
                    commentText.setVisibility(View.GONE);
                forumMsgMoreLay.setGravity(Gravity.CENTER);
            } else {
                int textLen = textValue.getPostfixSize().x;
                if (commentText != null) {
                    FontController.setDefaultTypefaceToView(commentText, null);
                    FontController.setTextSizeToViewMedium(commentText);
                    SpannableStringBuilder builder = new SpannableStringBuilder(COMMENT_URL_TEXT);
                    decorateCommentsInBuilder(builder, null);
                    commentText.setSingleLine(true);
                    commentText.setText(builder);
                    setTagAndClickForTalvovanLink(commentText, true, commentClickListener);

                }

                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) moreImg.getLayoutParams();
                lp2.setMargins(textLen, 0, textLen, 0);
                moreImg.setLayoutParams(lp2);
            }
            textValue.setLinksClickable(true);
            textValue.setMovementMethod(movementMethod);
            textValue.setLinkTextColor(linkDefColor);
            // Each link target gets this item as tag and the listener when a url exists. When it
            // does not, tag and listener are cleared so a recycled view keeps no stale handler.
            setTagAndClickForTalvovanLink(titleName, isExistTalvovanUrl, talvovanLinkClickListener);
            setTagAndClickForTalvovanLink(imageView, isExistTalvovanUrl, talvovanLinkClickListener);
            setTagAndClickForTalvovanLink(linearLayoutTypeDate, isExistTalvovanUrl, talvovanLinkClickListener);
            setTagAndClickForTalvovanLink(typeName, isExistTalvovanUrl, talvovanLinkClickListener);
            setTagAndClickForTalvovanLink(typeDateStr, isExistTalvovanUrl, talvovanLinkClickListener);
            setTagAndClickForTalvovanLink(typeImg, isExistTalvovanUrl, talvovanLinkClickListener);


        } else {

            //-------------  стандарт

            final ImageView msgImgView = holder.msgContentImgTalvovanLink;
            if (msgImgView != null)
                msgImgView.setVisibility(View.GONE);

            // Standard branch: body text with optional subject, edit note, important icon, answers
            // link and attachment previews.
            final TextViewWithPostfix textValue = holder.msgContentText;

            if (textValue != null) {
                FontController.setDefaultTypefaceToView(textValue, null);
                textValue.setTextColor(FORUM_TEXT_COLOR);
            }
            // The answers link shows for messages known to have answers and for topic heads.
            boolean hasAnswers = answersExist || isMsgTopicStart();

            if (hasAnswers) {
                float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 0.9f;

                //находим "стрелку"
                Drawable dr = ResImages.getDrawable("@drawable;vmg_comments_tree_normal").getConstantState().newDrawable().mutate();
                if (dr != null) {
                    int iconSize = (int) FontController.getPixelsFromSP(fontSize, null);
                    dr.setBounds(0, 0, iconSize, iconSize);
                    //создаем строку
                    SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml("&nbsp;&nbsp;Есть ответы"));
                    //вдвигаем в строку иконку
                    builder.setSpan(new CenteredImageSpan(dr, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView contentAnswerText = holder.msgContentAnswerText;
                    if (contentAnswerText != null) {
                        FontController.setDefaultTypefaceToView(contentAnswerText, null);
                        FontController.setTextSizeToView(contentAnswerText, fontSize);
                        contentAnswerText.setTextColor(ANSWER_TEXT_COLOR);
                        contentAnswerText.setText(builder);
                    }
                }
            }

            LinearLayout contentAnswerLayout = holder.msgContentAnswerLayout;

            if (contentAnswerLayout != null) {
                contentAnswerLayout.setVisibility(hasAnswers ? View.VISIBLE : View.GONE);
                if (hasAnswers) {
                    // Six fields for answerClickListener: first answer pair, root pair and the
                    // message's own pair.
                    contentAnswerLayout.setTag(
                            String.format("%d;%d;%d;%d;%d;%d;"
                                    , firstAnswerMsgSerId, firstAnswerMsgNumId
                                    , rootSerId, rootNumId
                                    , msgSerId, msgNumId
                            ));
                    contentAnswerLayout.setOnClickListener(answerClickListener);
                }
            }


            final float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
            final int dateTextSize = (int) FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesDateSPSize(), null);

            if (textValue != null) {

                FontController.setTextSizeToView(textValue, fontSize);

                FontController.allowSelectingAndCopyingTextView(textValue);
            }

            // Width for line counting and the postfix: the given width minus the view's left
            // padding.
            int availableWidthForText = maxAvailableWidth - viewPaddingLeft;

            CharSequence prevParsedText = parsedMsgText;
            if (prevParsedText == null) {
                msgAttachments.clear();
                msgAttachmentsInitialUrls.clear();
                this.hasImagesInContent = false;
                this.unknownImagesInContentCount = 0;
                this.imageUrls = null;
                if (realText == null)
                    realText = getMsgTextWithoutQuoteBlock(textOfMsg);

                String strFromContent = realText;
                String resultText = StringEx.trimStr(getStringWithoutAttachments(strFromContent, msgAttachments, msgAttachmentsInitialUrls));
                // Before parsing, the subject goes in front in bold underline, and for an edited
                // message a small grey italic note with the relative edit time goes at the end.
                if (subjectOfMsg.length() > 0)
                    resultText = String.format("[u][b]%s[/b][/u]\r\n", subjectOfMsg) + resultText;
                if (isMsgModified()) {
                    resultText = resultText + String.format("\r\n[size=50%%][color=#808080][i]Последний раз редактировалось [u]%s[/u][/i][/color][/size]", StringEx.getRelativeDateTimeAsStr(dateBegin, dateModify));
                }
                // Two leading spaces are added here; the important icon span later replaces the
                // first one. Example: "Hi" becomes "  Hi", and the icon covers index 0.
                if (isMsgImportant()) {
                    resultText = String.format("%s%s", "  ", resultText);
                }
                HashSet<String> unknownUrls = new HashSet<String>();
                ArrayList<String> foundImageUrls = new ArrayList<String>();
                boolean parseBBCode = BBCodeParse();
                CharSequence resultTextAsChSeq = resultText;
                // With the switch on but no text view, the cached value is used, and on this path
                // it is still null.
                if (parseBBCode) {
                    if (textValue != null)
                        resultTextAsChSeq = StringEx.getTextWithParsedFormatting(resultText, textValue.getTextSize(), unknownUrls, lastMaxAvailableWidth / 2, foundImageUrls);
                    else
                        resultTextAsChSeq = prevParsedText;
                }


                // The icon is 1.1 times the message text size and is centred on the first
                // character of the already parsed text.
                boolean showImportant = (isMsgImportant());
                if (showImportant) {
                    //иконка
                    Drawable dr = ResImages.getDrawable("@drawable;vmg_forum_important_message").getConstantState().newDrawable().mutate();
                    if (dr != null) {
                        int size = (int) (FontController.getPixelsFromSP(fontSize, null) * 1.1f);
                        dr.setBounds(0, 0, size, size);

                        SpannableStringBuilder builder = new SpannableStringBuilder(resultTextAsChSeq);
                        builder.setSpan(new CenteredImageSpan(dr, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        resultTextAsChSeq = builder;
                    }
                }
                this.hasImagesInContent = foundImageUrls.size() > 0;
                this.unknownImagesInContentCount = unknownUrls.size();
                if (this.hasImagesInContent) {
                    imageUrls = new ArrayList<String>();
                    imageUrls.addAll(foundImageUrls);
                }
                // Cached only when no image was unknown, so a message with loading images reparses
                // on the next bind.
                if (unknownUrls.size() == 0)
                    parsedMsgText = resultTextAsChSeq;
                else
                    parsedMsgText = null;
                urlListToLoad.addAll(unknownUrls);
                prevParsedText = resultTextAsChSeq;
            }

            if (lineCalculate() && textValue != null)
                textValue.setText(prevParsedText);
            //---------- лонг тап
            if (contentDummyLongTapBtn != null) {
                contentDummyLongTapBtn.setTag(this);
                contentDummyLongTapBtn.setOnLongClickListener(longClickListener);
            }

            if (textValue != null) {
                textValue.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (contentDummyLongTapBtn != null) {
                            return contentDummyLongTapBtn.performLongClick();
                        }
                        return false;
                    }
                });
            }

            //-------- more
            String dateStr = StringEx.getViewDateAndTimeAsStr(dateBegin, false, true);


            final LinearLayout forumMsgMoreLay = holder.msgContentMoreLay;
            int topOffset = defTopOffset;
            final ImageView moreImg = holder.msgContentMsgMoreImg;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the height is measured here. The width is needed only by the special layout.
            if (msgMoreHeight < 0 && moreImg != null) {
                moreImg.measure(-2, -2);
                msgMoreHeight = moreImg.getMeasuredHeight();
            }
            params.setMargins(0, -msgMoreHeight, 0, 0);

            if (forumMsgMoreLay != null) {
                forumMsgMoreLay.setLayoutParams(params);
                // Here the top offset goes into the layout's top padding, while the special layout
                // adds it to the height.
                forumMsgMoreLay.setPadding(forumMsgMoreLay.getPaddingLeft(), topOffset, forumMsgMoreLay.getPaddingRight(), forumMsgMoreLay.getPaddingBottom());
            }
            final CharSequence actMsgParsedText = prevParsedText;
            boolean hasDots = false;
            int moreBtnSize = 0;
            // Same two truncation modes as the special layout, but with the ordinary thresholds:
            // 256 characters, or 15 lines cut to 10.
            if (!lineCalculate()) {

                hasDots = !messageIsAlreadyExpanded && actMsgParsedText != null && actMsgParsedText.length() >= STRING_LENGTH_FOR_TRUNCATE;

                if (textValue != null) {
                    if (hasDots) {
                        moreBtnSize = topOffset + msgMoreHeight;
                        textValue.setText((actMsgParsedText.subSequence(0, STRING_LENGTH_FOR_TRUNCATE) + "..."));
                    } else {
                        textValue.setText(actMsgParsedText);
                    }
                }
                canTextBeTruncated = hasDots;
            } else {

                if (!messageIsAlreadyExpanded) {
                    if (linesCount < 0 && textValue != null)
                        linesCount = FontController.getLinesCountForPaintedText(actMsgParsedText, textValue.getPaint(), availableWidthForText);

                    if (linesCount >= MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE) {
                        hasDots = true;
                        moreBtnSize = msgMoreHeight + topOffset;
                    }
                    canTextBeTruncated = hasDots;
                }

                if (needToShowExpandedOnStart)
                    hasDots = false;

                if (textValue != null) {

                    if (hasDots) {
                        textValue.setMinLines(1);
                        textValue.setMaxLines(MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT);
                    } else {
                        textValue.setMinLines(0);
                        textValue.setMaxLines(Integer.MAX_VALUE);
                    }
                }
            }

            Drawable readUnknown = null;
            Drawable readDrawable = null;
            boolean readStatus = false;
            //-----статусы----
            if (isMsgSending() || isMsgSendFailed()) {
                readStatus = isMsgSending();

                if (readStatusWidth < 0)
                    readStatusWidth = (int) ResImages.fractionToDefValue(0.2f, true);
                if (readStatusHeight < 0)
                    readStatusHeight = (int) ResImages.fractionToDefValue(0.2f, false);

                //изображение статуса
                String readImgName = (readStatus ? "@drawable;vmg_status_message_sending" : "@drawable;vmg_no");

                readDrawable = ResImages.getDrawable(readImgName);
                if (readDrawable != null)
                    readDrawable.setBounds(0, 0, readStatusWidth, readStatusHeight);

                if (readStatus) {
                    readUnknown = ResImages.getDrawable(readImgName);
                    if (readUnknown != null)
                        readUnknown.setBounds(0, 0, readStatusWidth, readStatusHeight);
                }
            }


            if (textValue != null) {

                textValue.beginUpdate();

                textValue.setMaxAvailableWidth(availableWidthForText);
                textValue.setPostfixTextSize(dateTextSize);
                textValue.setPostfixText(dateStr);
                textValue.setTextColor(FORUM_TEXT_COLOR);

                textValue.setMoreBtnSize(moreBtnSize);

                textValue.setPostfixDrawable(readDrawable, readStatusWidth, readStatusHeight, readUnknown, readStatus);

                textValue.endUpdate();
            }

            if (forumMsgMoreLay != null) {
                forumMsgMoreLay.setVisibility(hasDots ? View.VISIBLE : View.GONE);
                //устанавливаем обработчик на кнопку
                moreImg.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v == null)
                                    return;
                                if (textValue != null) {
                                    if (!lineCalculate())
                                        textValue.setText(actMsgParsedText);
                                    else {
                                        textValue.setMinLines(0);
                                        textValue.setMaxLines(Integer.MAX_VALUE);
                                    }

                                    textValue.beginUpdate();
                                    textValue.setMoreBtnSize(0);
                                    textValue.endUpdate();
                                    textValue.requestLayout();
                                }

                                if (forumMsgMoreLay != null)
                                    forumMsgMoreLay.setVisibility(View.GONE);
                                messageIsAlreadyExpanded = true;
                                needToShowExpandedOnStart = false;

                                RVSHandler.post(RVSHandler.RM_NEED_TO_INVALIDATE_SCROLL, forumCatId, forumId, null);
                            }
                        }
                );
            }

            //параметры для перехода по ссылке
            if (textValue != null) {
                textValue.setLinksClickable(true);
                textValue.setMovementMethod(movementMethod);
                textValue.setLinkTextColor(linkDefColor);
            }
            //превью изображения
            FlowLayout attachLayout = holder.msgContentAttachmentsLayout;

            // Previews are rebuilt on every bind from the attachment lists of the last parse, so a
            // bind that reuses cached text still shows them. Images not yet cached show a spinner
            // and add their url to prevSet.
            if (attachLayout != null) {
                attachLayout.removeAllViews();
                boolean visible = msgAttachments.size() > 0;
                if (visible) {
                    String infoForMessage = BimViewerInfo.getBimViewInfoForImg(null, msgSerId, msgNumId);
                    for (int i = 0; i < msgAttachments.size(); i++) {
                        View attachesTotalLay = getViewForAttachment(attachLayout.getContext(), msgAttachments.get(i), msgAttachmentsInitialUrls.get(i), infoForMessage, i, prevSet, imgUrlClickListener);
                        attachLayout.addView(attachesTotalLay);
                    }
                    // Reports the urls to open for this message's attachments, keyed by its own
                    // pair.
                    if (imgUrlsInfoSetter != null)
                        imgUrlsInfoSetter.doOnImgUrlsInfoSet(msgSerId, msgNumId, msgAttachmentsInitialUrls);
                }
                attachLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }


        // The tag lists the urls still loading for this row, joined by
        // OneForumMessagesAdapter.urlSetToString. It is cleared when everything was cached.
        if (forumMsgTotalView != null) {
            if (prevSet.size() > 0)
                forumMsgTotalView.setTag(OneForumMessagesAdapter.urlSetToString(prevSet));
            else
                forumMsgTotalView.setTag(null);
        }
    }

    /**
     * Fills the quote block from the parent message. On a cache miss it reads the parent's row,
     * parses its text and caches the result when all its images are known. Header, colours and
     * attachment previews are set on every bind. dateForCompare is the answer's own date, used for
     * the relative quote time.
     */
    public void populateQuoteView(OneForumMessagesAdapter.ForumMsgViewHolder holder, final int dateForCompare, HashSet<String> urlListToLoad, HashSet<String> urlListToLoad2, OneForumMessagesAdapter.ImgUrlClickListener imgUrlClickListener, OneForumMessagesAdapter.ImgUrlsInfoSetter imgUrlsInfoSetter) {

        if (holder == null)
            return;

        int quoteFontColor = QUOTE_TEXT_COLOR;
        final HashSet<String> prevSet = new HashSet<String>();

        TextView textValue;
        final float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 0.9f;
        final float minorFontSize = FontAdjustmentRepresentationController.getMessagesDateSPSize() * 0.9f;

        LinearLayout msgContentQuoteContent = holder.msgContentQuoteContent;
        int quoteSenderId;
        int quoteDateValue;

        CharSequence quoteText = parsedQuoteText;
        // Reparse path. When no row is found, every id stays -1, the subject and text stay empty,
        // and no quote text is produced.
        if (quoteText == null) {
            quoteRepostInfo = null;

            int quoteForumId = -1;
            //пишем выборку
            int quoteForumCatId = -1;
            int quoteSerId = -1;
            int quoteNumId = -1;
            int quoteRootSerId = -1;
            int quoteRootNumId = -1;
            Cursor resCursor = null;
            String quoteSubject = "";
            String quoteMessageText = "";
            try {
                // Columns are read by position, so these indexes must match the column order of
                // the query built by getForumMessageInfo.
                resCursor = DB.makeRawQuery(Tables.FORUM_MESSAGES.getForumMessageInfo(parentSerId, parentNumId));

                if (resCursor != null) {
                    if (resCursor.moveToFirst()) {
                        quoteForumId = resCursor.getInt(3);
                        quoteForumCatId = resCursor.getInt(16);
                        quoteSerId = resCursor.getInt(0);
                        quoteNumId = resCursor.getInt(1);
                        quoteRootSerId = resCursor.getInt(4);
                        quoteRootNumId = resCursor.getInt(5);
                        this.quoteSenderId = resCursor.getInt(8);
                        this.quoteDateValue = resCursor.getInt(9);
                        quoteSubject = resCursor.getString(14);
                        String textOfQuoteMsg = resCursor.getString(15);

                        // The parser splits the parent's raw text into its message text and
                        // optional repost data. Only the text is shown; the repost data is kept in
                        // quoteRepostInfo.
                        JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
                        mfp.init(this.quoteSenderId, 2, textOfQuoteMsg);
                        HashMap<String, String> repostInfoMap = mfp.repostInfo;
                        if (repostInfoMap != null)
                            quoteRepostInfo = new JsonEx.RepostInfo(repostInfoMap);
                        quoteMessageText = mfp.getMessageText();
                        quoteImportant = resCursor.getInt(12) > 0;
                    }
                }
            } finally {
                if (resCursor != null)
                    resCursor.close();
            }

            // Built even when no row was found, in which case it holds the -1 ids.
            this.quoteIds = getIdsForBranchByParams(quoteForumId, quoteForumCatId, quoteSerId, quoteNumId, quoteRootSerId, quoteRootNumId, msgSerId, msgNumId);

            if (msgContentQuoteContent != null) {
                msgContentQuoteContent.setTag(quoteIds);
            }

            // Without a subject or text the quote text stays null, and below the quote content is
            // hidden.
            boolean hasQuote = quoteSubject.length() > 0 || quoteMessageText.length() > 0;

            if (hasQuote) {
                if (realQuoteText == null)
                    realQuoteText = getMsgTextWithoutQuoteBlock(quoteMessageText);
                quoteAttachments.clear();
                quoteAttachmentsInitialUrls.clear();
                // The quote attachment lists are cleared before stripping, so they hold only this
                // parse's images.
                String resultString = StringEx.trimStr(getStringWithoutAttachments(realQuoteText, quoteAttachments, quoteAttachmentsInitialUrls));


                if (quoteSubject.length() > 0)
                    resultString = String.format("[u][b]%s[/b][/u]\r\n", quoteSubject) + resultString;

                if (quoteImportant) {
                    resultString = String.format("%s%s", "  ", resultString);
                }

                HashSet<String> unknownUrls = new HashSet<String>();
                ArrayList<String> foundImageUrls = new ArrayList<String>();
                // The quote is always BBCode-parsed, whatever the BBCode switch says, at 90% of
                // the message font size.
                quoteText = StringEx.getTextWithParsedFormatting(resultString, fontSize, unknownUrls, lastMaxAvailableWidth / 2, foundImageUrls);


                if (quoteImportant) {
                    Drawable dr = ResImages.getDrawable("@drawable;vmg_forum_important_message").getConstantState().newDrawable().mutate();
                    if (dr != null) {
                        int size = (int) FontController.getPixelsFromSP(fontSize, null);
                        dr.setBounds(0, 0, size, size);
                        SpannableStringBuilder builder = new SpannableStringBuilder(quoteText);
                        builder.setSpan(new CenteredImageSpan(dr, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        quoteText = builder;
                    }
                }

                // Cached only when every image in the quote was already loaded.
                if (unknownUrls.size() == 0) {
                    parsedQuoteText = quoteText;
                } else
                    parsedQuoteText = null;
                urlListToLoad.addAll(unknownUrls);

            }
        }

        // Set again on every bind because a recycled view may still carry another message's ids.
        if (msgContentQuoteContent != null) {
            msgContentQuoteContent.setTag(this.quoteIds);
        }

        textValue = holder.msgContentQuoteTextValue;
        if (textValue != null) {
            FontController.setDefaultTypefaceToView(textValue, null);
            FontController.setTextSizeToView(textValue, fontSize);

            textValue.setTextColor(quoteFontColor);
            textValue.setText(quoteText);
        }

        // A null quote text (no row, or empty row) hides the quote content.
        boolean hasQuoteText = quoteText != null;

        if (msgContentQuoteContent != null) {
            msgContentQuoteContent.setVisibility(hasQuoteText ? View.VISIBLE : View.GONE);
            msgContentQuoteContent.setPadding(quoteLeftPadding, quoteTopPadding, 0, quotePadding);
            OldCompat.setBackground(msgContentQuoteContent, new ColorDrawable(Color.parseColor(String.format("%s", quoteImportant ? "#FFFFF2" : "#F3F4F7"))));
        }

        final TextView quoteSenderNameTextView = holder.msgContentQuoteSenderName, quoteTimeTextView = holder.msgContentQuoteTimeValue;


        quoteSenderId = this.quoteSenderId;
        quoteDateValue = this.quoteDateValue;
        // The header shows only when both the sender and the date were read from a row.
        if (quoteSenderId >= 0 && quoteDateValue >= 0) {

            String quoteSenderName = getSenderName(quoteSenderId);

            if (quoteSenderNameTextView != null) {
                //формируем имя, шрифт, вешаем на текстВью
                if (quoteSenderName != null) {
                    FontController.setDefaultTypefaceToView(quoteSenderNameTextView, null);
                    quoteSenderNameTextView.setTypeface(quoteSenderNameTextView.getTypeface(), Typeface.BOLD);
                    FontController.setTextSizeToView(quoteSenderNameTextView, fontSize);
                    quoteSenderNameTextView.setText(quoteSenderName);

                    quoteSenderNameTextView.setTextColor(quoteFontColor);
                }
                //текстВью становится видимым
                quoteSenderNameTextView.setVisibility(View.VISIBLE);
            }
            if (quoteTimeTextView != null) {
                FontController.setDefaultTypefaceToView(quoteTimeTextView, null);
                FontController.setTextSizeToView(quoteTimeTextView, minorFontSize);
                quoteTimeTextView.setTextColor(quoteFontColor);
                // Relative time between the answer's date and the quote's date.
                quoteTimeTextView.setText(StringEx.getRelativeDateTimeAsStr(dateForCompare, this.quoteDateValue));
                quoteTimeTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (quoteSenderNameTextView != null)
                quoteSenderNameTextView.setVisibility(View.GONE);
            if (quoteTimeTextView != null)
                quoteTimeTextView.setVisibility(View.GONE);
        }

        FlowLayout attachLayout = holder.msgContentQuoteAttachments;

        if (attachLayout != null) {
            attachLayout.removeAllViews();
            boolean visible = quoteAttachments.size() > 0;
            if (visible) {
                // Attachment taps get viewer info built from the parent pair. The urls still
                // loading are joined into one string and added to the caller's set, so they end up
                // in the row's total tag.
                String infoForMessage = BimViewerInfo.getBimViewInfoForImg(null, parentSerId, parentNumId);

                for (int i = 0; i < quoteAttachments.size(); i++) {
                    View attachesTotalLay = getViewForAttachment(attachLayout.getContext(), quoteAttachments.get(i), quoteAttachmentsInitialUrls.get(i), infoForMessage, i, prevSet, imgUrlClickListener);
                    attachLayout.addView(attachesTotalLay);
                }
                if (urlListToLoad2 != null)
                    urlListToLoad2.add(OneForumMessagesAdapter.urlSetToString(prevSet));
                if (imgUrlsInfoSetter != null)
                    imgUrlsInfoSetter.doOnImgUrlsInfoSet(parentSerId, parentNumId, quoteAttachmentsInitialUrls);
            }
            attachLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns a padded wrapper holding either the cached image, with a tap handler opening
     * urlInString plus viewer info for this index, or a spinner. In the spinner case urlInTag is
     * added to prevSet. The wrapper is handed to the upload container together with the url.
     */
    public View getViewForAttachment(Context context, String urlInTag, String urlInString, String bimInfoBase, int idx, HashSet<String> prevSet, final OneForumMessagesAdapter.ImgUrlClickListener imgUrlClickListener) {
        int padding = FontController.getPixelsFromDP(5, context);
        RelativeLayout totalLay = new RelativeLayout(context);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        totalLay.setLayoutParams(param2);
        totalLay.setPadding(padding, padding, padding, padding);

        ImageView img = new ImageView(context);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        img.setLayoutParams(param);
        totalLay.addView(img);

        Bitmap attachementCachedImage = ImageLoader.UploadingContainer.getInstance().requestImageUrl(totalLay, urlInTag);

        if (attachementCachedImage != null) {
            img.setTag(urlInTag);
            img.setImageDrawable(new BitmapDrawable(ResImages.getResources(), attachementCachedImage));
            img.setOnClickListener(null);
            if (imgUrlClickListener != null) {
                // The url opened on tap is the original url with the viewer info for attachment
                // idx appended.
                final String imgUrl = String.format("%s%s", urlInString, BimViewerInfo.getBimViewInfoForImg(bimInfoBase, idx));
                img.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               imgUrlClickListener.doOnImgUrlClick(imgUrl);
                                           }
                                       }
                );
            }
        } else {
            // Not cached: the image view stays in the layout but hidden, and a progress bar is
            // shown in its place.
            RVSLog.logInfo("gswa", "url to get = " + urlInTag);
            prevSet.add(urlInTag);
            //-----подложка
            img.setVisibility(View.GONE);
            ProgressBar pb = new ProgressBar(context);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pb.setLayoutParams(params2);
            totalLay.addView(pb);
        }
        return totalLay;
    }


    public boolean prevInfoValid() {
        return this.prevVersionSerId >= 0 && this.prevVersionNumId >= 0;
    }

    /**
     * Forces a full reparse of text, quote and title image on the next bind. realText,
     * realQuoteText, the attachment lists and linesCount are kept.
     */
    public void dropCachedInfo() {
        this.parsedMsgText = null;

        this.hasImagesInContent = false;
        this.unknownImagesInContentCount = 0;
        this.imageUrls = null;
        this.titleImageUnknown = false;

        this.parsedQuoteText = null;
        this.quoteRepostInfo = null;

        this.titleDrawable = null;
    }

    /**
     * True for 1500 ms after checkReadOnShow marked the message read. Once the window has passed,
     * the moment is reset to 0, so later calls return false at once. Example: marked at T, a call
     * at T+1000 gives true, and a call at T+2000 gives false and resets.
     */
    public boolean needToShowUnread() {
        if (showUnreadStartMoment == 0)
            return false;
        boolean res = System.currentTimeMillis() - this.showUnreadStartMoment < 1500;
        if (!res)
            showUnreadStartMoment = 0;
        return res;
    }

    /**
     * Moved (virtual) messages and messages already read are not checked; each case is logged.
     */
    public boolean needCheckRead() {
        if (isVirtual) {
            RVSLog.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOCHECKREAD > virtual - forum%d:%d - %d:%d", forumCatId, forumId, this.msgSerId, this.msgNumId));
            return false;
        }

        boolean okForCheck = isMsgUnreaded();
        if (!okForCheck) {
            RVSLog.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOCHECKREAD > already read - forum%d:%d - %d:%d", forumCatId, forumId, this.msgSerId, this.msgNumId));
            return false;
        }
        return true;
    }

    /**
     * True while either the top or the centre of the row has not yet been seen on screen.
     */
    public boolean needCheckTopOrCenter() {
        return !topVisible || !centerVisible;
    }

    /**
     * Marks the message read only after three checks pass in order: it still needs a read check,
     * both the top and the centre were seen, and the user is active. It then updates local state,
     * writes the read flag by incrementId, and posts a repaint for this message. With
     * rootedReaded, every message in the forum before this date, for this root pair, is also
     * marked read, and the forum's max read date is advanced.
     */
    public boolean checkReadOnShow(boolean rootedReaded) {
        boolean okForCheck = needCheckRead();
        if (!okForCheck) {
            RVSLog.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > no need - forum%d:%d - %d:%d", forumCatId, forumId, this.msgSerId, this.msgNumId));

            return false;
        }

        okForCheck = needCheckTopOrCenter();
        if (okForCheck) {
            RVSLog.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > needCheckTopOrCenter - forum%d:%d - %d:%d", forumCatId, forumId, this.msgSerId, this.msgNumId));
            return false;
        }

        okForCheck = OneForumFragment.isUserActive();
        if (!okForCheck) {
            RVSLog.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > userNotActive - forum%d:%d - %d:%d", forumCatId, forumId, this.msgSerId, this.msgNumId));
            return false;
        }

        // Local state changes first, so isMsgUnreaded is false right away and needToShowUnread
        // starts its window.
        msgFlagNew = -1;
        showUnreadStartMoment = System.currentTimeMillis();

        ForumSubscr.setForumMsgAsRead(incrementId); // запрос в базу

        RVSLog.logInfo("ForumMsgItem", String.format("forum%d:%d - %d:%d read->true", forumCatId, forumId, this.msgSerId, this.msgNumId));
        RVS.logForDevelopment("ITEM-READ", String.format("item send readed %d:%d", this.msgSerId, this.msgNumId));

        RVSHandler.post(RVSHandler.RM_MESSAGE_REPAINT, forumCatId, forumId, new RVS.ID(msgSerId, msgNumId));
        if (rootedReaded) {
            ForumSubscr.setForumAllMsgAsReadBeforeDate(forumCatId, forumId, this.dateBegin, rootSerId, rootNumId);
            ForumsReadInfo.setOneForumMaxReadDate(forumCatId, forumId, this.dateBegin);
        }

        return true;
    }

    /**
     * Built once from realText with attachments stripped and BBCode removed. realText is filled by
     * populateView's parse.
     */
    public String getPlainTextForCopy() {
        if (plainTextForCopy == null) {
            String resultText = getStringWithoutAttachments(this.realText, null, null);
            plainTextForCopy = BBCode.getPlainTextFromBBCode(resultText);
        }
        return plainTextForCopy;
    }

    /**
     * The switch is read from stored options on first use, with "true" as the default, and then
     * cached. The store methods update the cache and the stored value together. Items with cached
     * parsed text keep it until dropCachedInfo.
     */
    public static boolean BBCodeParse() {
        if (BBCodeParseValue==null) {
            BBCodeParseValue = GlobalOptionsController.getOptionStringValue(INI_FORUM_MSG_SECTION, INI_BBCODE_PARSE_IN_MSG_NAME, "true", true);
        }
        return BBCodeParseValue.equals("true");
    }
    public static void storeBBCodeParseInForumMsg (boolean startPosition) {
        String valueToStore = startPosition ? "true" : "false";
        BBCodeParseValue = valueToStore;
        GlobalOptionsController.storeOptionStringValue(INI_FORUM_MSG_SECTION, INI_BBCODE_PARSE_IN_MSG_NAME, valueToStore, true);
    }
    public static boolean lineCalculate() {
        if (lineCalculateValue==null) {
            lineCalculateValue = GlobalOptionsController.getOptionStringValue(INI_FORUM_MSG_SECTION, INI_LINE_CALCULATE_IN_MSG_NAME, "true", true);
        }
        return lineCalculateValue.equals("true");
    }
    public static void storeLineCalculateInForumMsg (boolean startPosition) {
        String valueToStore = startPosition ? "true" : "false";
        lineCalculateValue = valueToStore;
        GlobalOptionsController.storeOptionStringValue(INI_FORUM_MSG_SECTION, INI_LINE_CALCULATE_IN_MSG_NAME, valueToStore, true);
    }

    public static boolean showAvatars() {
        if (showAvatarsValue==null) {
            showAvatarsValue = GlobalOptionsController.getOptionStringValue(INI_FORUM_MSG_SECTION, INI_SHOW_AVATARS_IN_MSG_NAME, "true", true);
        }
        return showAvatarsValue.equals("true");
    }
    public static void storeShowAvatarsInForumMsg (boolean startPosition) {
        String valueToStore = startPosition ? "true" : "false";
        showAvatarsValue = valueToStore;
        GlobalOptionsController.storeOptionStringValue(INI_FORUM_MSG_SECTION, INI_SHOW_AVATARS_IN_MSG_NAME, valueToStore, true);
    }

    /**
     * With make, the view gets this item as tag and the listener. Without it, both are cleared so
     * a recycled view does not keep the old handler.
     */
    public void setTagAndClickForTalvovanLink(View v, boolean make, View.OnClickListener ourListener) {
        if (v == null)
            return;
        if (make) {
            v.setTag(this);
            v.setOnClickListener(ourListener);
        } else {
            v.setTag(null);
            v.setOnClickListener(null);
        }
    }

    /**
     * Sharing waits for images: a special message's title image must be known, and no image in the
     * content may still be unknown.
     */
    public boolean canShareMessage() {
        //проверка, что все загрузилось
        if (isMsgSpecial()) {
            String imgUrl = getSpecialTitleImageUrl();
            if (imgUrl != null && imgUrl.length() > 0)
                if (titleImageUnknown)
                    return false;
        }

        if (hasImagesInContent)
            return unknownImagesInContentCount <= 0;
        return true;
    }

    /**
     * Special messages start with a space and the lowercased caption. Ordinary ones start with the
     * date and " сообщение". The channel name is added when the forum element exists.
     */
    public String getShareSubject() {
        StringBuilder builder = new StringBuilder();
        if (isMsgSpecial())
            builder.append(" " + getSpecialCaption().toLowerCase());
        else {
            builder.append(StringEx.getDateAndTimeAsStr(dateBegin));
            builder.append(" сообщение");
        }

        Element forumElement = getForumElement();
        if (forumElement != null)
            builder.append(" в канале " + forumElement.getViewName());

        return builder.toString();
    }

    public String getShareMessageMenuItemCaption() {
        if (isMsgSpecial())
            return String.format("Поделиться %s", JsonEx.getMaterialOfTypeForShare(getSpecialOriginalType()));
        return "Поделиться сообщением";
    }

    public String getReportInfo() {
        return String.format("%d:%d f%d:%d s%d", msgSerId, msgNumId, forumCatId, forumId, senderId);
    }

    /**
     * Builds share text as lines joined by CRLF, skipping empty parts. For special messages: a
     * header with type, date, channel and author, then the title, the plain text (with "..." when
     * shortened) and the url. For ordinary messages: a header, then the subject and the plain
     * text. Attachments are not included; getImageUrlsForShare lists them.
     */
    public String getTextForShare() {
        final String CRLF = "\r\n";
        final String TO_VALUE = "  ";
        final String AUTHOR_VALUE = ", ";

        StringBuilder allTextBuilder = new StringBuilder("");

        ArrayList<String> shareTextArray = new ArrayList<String>();
        Element forumElement;
        String forumTxt;
        forumElement = getForumElement();

        String forumViewName = null;
        if (forumElement != null)
            forumViewName = forumElement.getViewName();

        if (isMsgSpecial()) {
            StringBuilder specialShareBuilder = new StringBuilder("");
            String typeName, authorName, msgText, dateStr;

            authorName = getSpecialAuthorName();

            // Reposts name their type from the original type; news uses its caption. An empty
            // result falls back to "Материал".
            if (isMsgRepost())
                typeName = JsonEx.getRepostOfType(getSpecialOriginalType());
            else if (isMsgNews())
                typeName = getSpecialCaption();
            else
                typeName = "";

            if (typeName.length() == 0)
                typeName = "Материал";

            specialShareBuilder.append(typeName);


            int specialDate = getSpecialMsgOriginalDate();
            if (specialDate > 0) {
                dateStr = StringEx.getDateAndTimeAsStr(specialDate);
                specialShareBuilder.append(" от " + dateStr);
            }

            if (forumViewName != null)
                forumTxt = TO_VALUE + "в канал " + forumViewName;
            else
                forumTxt = "";

            if (StringEx.isStringValid(forumTxt))
                specialShareBuilder.append(forumTxt);

            if (StringEx.isStringValid(authorName))
                specialShareBuilder.append(AUTHOR_VALUE + "автор " + authorName);

            if (specialShareBuilder.length() > 0) {
                shareTextArray.add(specialShareBuilder.toString());
            }


            String specialMsgTitle = getSpecialTitleText();
            if (StringEx.isStringValid(specialMsgTitle))
                shareTextArray.add(specialMsgTitle);


            String specialMsgText = getSpecialMsgText();
            specialMsgText = getMsgTextWithoutQuoteBlock(specialMsgText);
            specialMsgText = getStringWithoutAttachments(specialMsgText, null, null);

            msgText = BBCode.getPlainTextFromBBCodeWithoutImages(specialMsgText);
            if (StringEx.isStringValid(msgText)) {
                if (isMsgShortened())
                    msgText = msgText + CRLF + "...";
            }
            if (StringEx.isStringValid(msgText))
                shareTextArray.add(msgText);


            String shareUrl = getSpecialTalvovanUrl();
            if (StringEx.isStringValid(shareUrl))
                shareTextArray.add(shareUrl);


        } else {
            //стандартное сообщение
            String timeTxt, authorName;

            // The header always starts with "Сообщение" and adds the date, channel and author only
            // when they are known.
            forumTxt = (forumViewName == null) ? "" : TO_VALUE + "в канал " + forumViewName;

            if (dateBegin > 0) {
                timeTxt = String.format(" от %s", StringEx.getDateAndTimeAsStr(dateBegin));
            } else
                timeTxt = "";


            authorName = null;
            Element eUser = getSender();
            if (eUser != null)
                authorName = eUser.getViewName();


            String msgTitle = (String.format("Сообщение%s%s%s", timeTxt, forumTxt, (authorName != null ? AUTHOR_VALUE + "автор " + authorName : "")));
            if (StringEx.isStringValid(msgTitle))
                shareTextArray.add(msgTitle);

            String msgSubject = subjectOfMsg;
            if (StringEx.isStringValid(msgSubject))
                shareTextArray.add(msgSubject);

            String msgText = textOfMsg;
            msgText = getMsgTextWithoutQuoteBlock(msgText);
            msgText = getStringWithoutAttachments(msgText, null, null);

            msgText = BBCode.getPlainTextFromBBCodeWithoutImages(msgText);
            if (StringEx.isStringValid(msgText))
                shareTextArray.add(msgText);

            // Вложения забираем в отдельном методе
        }
        final int resultCount = shareTextArray.size();
        if (resultCount > 0) {
            for (int i = 0; i < resultCount; i++) {
                if (i > 0)
                    allTextBuilder.append(CRLF);
                allTextBuilder.append(shareTextArray.get(i));
            }
        }

        return allTextBuilder.toString();

    }

    /**
     * The special title image comes first, followed by the content image urls found by the last
     * parse. The list is empty when there are neither.
     */
    public ArrayList<String> getImageUrlsForShare() {
        ArrayList<String> imageUrlsNew = new ArrayList<String>();
        if (this.isMsgSpecial()) {
            String specialImageUrl = getSpecialTitleImageUrl();
            if (specialImageUrl != null && specialImageUrl.length() > 0) {
                imageUrlsNew.add(specialImageUrl);
            }
        }
        if (imageUrls != null && imageUrls.size() > 0) {
            imageUrlsNew.addAll(imageUrls);
        }

        return imageUrlsNew;
    }

    /**
     * Reposts use repostId and news uses talvovanMaterialId. An ordinary message without a post id
     * gets an id of 0 followed by query parameters. Example: pair 12/3 for an answer gives
     * "0&serverid=12&msgno=3&is_comment=1".
     */
    public String getMaterialIdForGetActionsUrl() {
        if (repostInfo != null)
            return repostInfo.repostId;
        else if (newsInfo != null)
            return talvovanMaterialId;
        else {
            if (!StringEx.isStringEmpty(talvovanPostId))
                return talvovanPostId;
            else {
                boolean isComment = isMsgInBranch() && !isMsgTopicStart();
                String serverId = String.format("&is_comment=%s", isComment ? "1" : "0");
                return String.format("%d&serverid=%d&msgno=%d%s", 0, msgSerId, msgNumId, serverId);
            }
        }
    }

    /**
     * News is checked before the repost here. An ordinary message uses its explicit type, or
     * "post" when there is none.
     */
    public String getMaterialTypeForGetActionsUrl() {
        if (newsInfo != null)
            return "news";
        else if (repostInfo != null)
            return "repost";
        else {
            if (talvovanPostType != null)
                return talvovanPostType;
            return "post";
        }
    }

    /**
     * Special messages give the original poster element; ordinary ones give the sender.
     */
    public Element getMessageAuthorIfPossible() {
        if (isMsgSpecial())
            return getSpecialAuthor();
        else
            return getSender();
    }

    /**
     * While this flag is true, invalidateMenuBtnForRequesting shows the animated preloader instead
     * of the menu icon.
     */
    public void setIsRequestingPopupMenu(boolean isRequestingPopupMenu) {
        this.isRequestingPopupMenu = isRequestingPopupMenu;
    }

    public boolean getIsRequestingPopupMenu() {
        return this.isRequestingPopupMenu;
    }

    /**
     * Shows the preloader with the animator started while a popup menu is being requested.
     * Otherwise it stops the animator, clears the rotation and shows the menu icon. The same id
     * and key are passed for starting and stopping. Any exception is swallowed.
     */
    public void invalidateMenuBtnForRequesting(View v, BaseFragment baseFragment) {
        try {
            if (v == null && !(v instanceof ImageView))
                return;
            ImageView imgView = (ImageView) v;
            if (this.isRequestingPopupMenu) {
                imgView.setBackgroundColor(transparentColor);
                imgView.setImageDrawable(preloaderDrawable);
                ValueAnimatorController.setAnimatorToView(444, imgView, true, "forumMsgMenu", baseFragment);
            } else {
                ValueAnimatorController.setAnimatorToView(444, imgView, false, "forumMsgMenu", baseFragment);
                imgView.setRotation(0);
                imgView.setBackgroundColor(transparentColor);
                imgView.setImageDrawable(menuDrawable);
            }
        } catch (Exception ex) {
        }
    }
}
