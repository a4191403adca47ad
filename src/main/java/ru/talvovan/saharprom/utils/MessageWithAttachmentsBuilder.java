/*
 * Collects a message body and image attachments in two separate buffers and joins them on demand.
 * addMessage and addAttachment append to the buffers. getTotalMessage returns either part alone,
 * or both in the order and with the separator chosen at construction, with the attachments
 * optionally wrapped in an [attachment] or [attachments] tag. Empty inputs are ignored, so the
 * calls may come in any order and be repeated.
 */
package ru.talvovan.saharprom.utils;

import ru.talvovan.saharprom.ustr.StringEx;

public class MessageWithAttachmentsBuilder {

    /**
     * Choose the wrapper tag; any other value behaves like ATTACHMENTS_NO_TAG.
     */
    private static final int ATTACHMENTS_NO_TAG = 0;
    private static final int ATTACHMENTS_ATTACHMENT_TAG = 1;
    private static final int ATTACHMENTS_ATTACHMENTS_TAG = 2;

    private StringBuilder attachmentsStringBuilder;
    private StringBuilder messageStringBuilder;
    private boolean       attachmentsFirst = true;


    /**
     * When true, \r\n is placed between the message and the attachments; when false the two parts
     * are joined directly.
     */
    private boolean       addLineBetweenMsgAndAttachments = true;
    /**
     * Set from the attachTagType passed to the constructors.
     */
    private int           attachmentsTagType  = ATTACHMENTS_NO_TAG;

    public MessageWithAttachmentsBuilder(boolean showAttachmentsFirst , int attachTagType)
    {
        this(showAttachmentsFirst,true,attachTagType);
    }

    public MessageWithAttachmentsBuilder(boolean showAttachmentsFirst , boolean addDelim , int attachTagType)
    {
        attachmentsFirst = showAttachmentsFirst;
        addLineBetweenMsgAndAttachments = addDelim;
        attachmentsTagType = attachTagType;
        attachmentsStringBuilder = new StringBuilder("");
        messageStringBuilder    = new StringBuilder("");

    }



    /**
     * After StringEx.strDef with an empty default, an empty result is ignored; anything else is
     * appended with no separator, so successive messages run together.
     */
    public void addMessage(String message)
    {
        String msg = StringEx.strDef(message,"");
        if (msg.length() == 0) return;


        messageStringBuilder.append(msg);
    }

    public void addAttachment(String htmlLink , String imageUrl)
    {
        String imgUrl = StringEx.strDef(imageUrl,"");
        if (imgUrl.length() == 0) return ;

        String htmlLinkUrl = StringEx.strDef(htmlLink,"");
        String attachment = htmlLinkUrl.length() == 0 ? String.format("[img]%s[/img]", imgUrl) :
                String.format("[url=%s][img]%s[/img][/url]", htmlLinkUrl, imgUrl);

        addAttachment(attachment);
    }


    /**
     * Appends the markup as given, with no separator between attachments.
     */
    public void addAttachment(String attachService)
    {
        String att = StringEx.strDef(attachService,"");
        if (att.length() == 0) return;

        attachmentsStringBuilder.append(att);
    }

    /**
     * Example with attachment X and message hi: the marks builder returns
     * [attachments]X[/attachments]hi and the messages builder returns X\r\nhi. An empty builder
     * returns an empty string, never null.
     */
    public String getTotalMessage()
    {

        String msgAttachments = null;
        String logMsg = null;

        if (hasAttachments())
        {
            String attachmentsTagName = ATTACHMENTS_ATTACHMENT_TAG == attachmentsTagType ? "attachment" :
                    ATTACHMENTS_ATTACHMENTS_TAG == attachmentsTagType ? "attachments" : "";

            String msgAttachmentsBegin = "";
            String msgAttachmentsEnd = "";

            if (attachmentsTagName.length() > 0)
            {
                msgAttachmentsBegin = String.format("[%s]",attachmentsTagName);
                msgAttachmentsEnd =   String.format("[/%s]",attachmentsTagName);
            }

            msgAttachments = String.format("%s%s%s",msgAttachmentsBegin,attachmentsStringBuilder.toString(),msgAttachmentsEnd);
        }


        if (hasMsg())
        {
            logMsg = messageStringBuilder.toString();
        }

        if ((msgAttachments == null) &&
            (logMsg         == null))
        {
            return "";
        }

        if ((msgAttachments != null) &&
            (logMsg         == null))
        {
            return msgAttachments;
        }

        if ((msgAttachments == null) &&
            (logMsg         != null))
        {
            return logMsg;
        }

        String addPart = addLineBetweenMsgAndAttachments ? "\r\n" : "";

        if (attachmentsFirst)
        {
            return String.format("%s%s%s",msgAttachments, addPart ,logMsg);
        }
        else
        {
            return String.format("%s%s%s",logMsg,addPart,msgAttachments);
        }

    }


    public boolean hasAttachments()
    {
        return (attachmentsStringBuilder.toString().length() > 0);
    }

    public boolean hasMsg()
    {
        return (messageStringBuilder.toString().length() > 0);
    }


    /**
     * Attachments first, no wrapper tag, \r\n between the parts.
     */
    public static MessageWithAttachmentsBuilder getMessageWithAttachmentsBuilderForMessages()
    {
        return new MessageWithAttachmentsBuilder(true,ATTACHMENTS_NO_TAG);
    }

    /**
     * Attachments first inside an [attachments] tag, with no separator between the parts.
     */
    public static MessageWithAttachmentsBuilder getMessageWithAttachmentsBuilderForMarks()
    {
        return new MessageWithAttachmentsBuilder(true,false,ATTACHMENTS_ATTACHMENTS_TAG);
    }

}
