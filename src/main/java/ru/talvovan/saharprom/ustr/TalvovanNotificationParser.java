package ru.talvovan.saharprom.ustr;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.subscr.UcbSubscr;

public class TalvovanNotificationParser {

    /**
     * Substituted for __VERSION__ in the filled skin.
     */
    final static public int UCB_VERSION = 1;
    /**
     * Reads columns 5 and 11 of the current row, so the cursor must already point at a row;
     * returns the merged tags serialized by SimpleXML, or "" when nothing comes before the skin's
     * edit element.
     */
    public static String getNotificationValuesAsString(Cursor cursor) {
        /*
        SubscrEvent:     __ID__, __SUBSCRIBERID__, __EVENTSTATUS__, __DATEADD__, __TEXT__
   0 -- СЕРИЙНИК.НОМЕР ID события
   1 -- СЕРИЙНИК.НОМЕР ID получателя
   2 -- EVENTSTATUS     Код состояния события
   3 -- STATUS          Код: 0-открыто, 1-принято, 2-отклонено
   4 -- COMMENT         Комментарий
   5 -- STATUSDATE      Дата последнего изменения статуса
   6 -- STATUSREPDATE   Дата последнего оповещения об изменилось статуса события
   7 -- DATEADD         Дата создаения объекта
   8 -- DATEMODIF       Дата последнего изменения (любого) объекта
   9 -- DATESTART       Дата старта события
  10 -- DATEEND         Дата завершения события
  11 -- TXTSRC          Исходный текст
         */

        int notificationStatus = cursor.getInt(5);

        String serviceParams = cursor.getString(11);
        HashMap<String, String> mapTags = SimpleXML.getSkinValues(serviceParams);
        String skin = mapTags.get("skin");
        String initVals = mapTags.get("initvalues");
        // With no skin tag the template is empty, and the method returns through the empty-start
        // check below.
        String skinStr = skin != null ? UcbSubscr.getSkinByDocType(skin) : "";
        StringEx.SimpleParse2 pp = new StringEx.SimpleParse2(skinStr);
        String skinStrStart = pp.cutBefore("<edit ");
        pp.cutBefore(">");
        String skinStrEnd = pp.cutBefore("</edit>");
        if (skinStrStart.length() == 0) return "";
        mapTags = new HashMap<>();
        String tmpInitVals = SimpleXML.getTagValue(skinStrEnd, "initvalues", "");
        // Order matters here: the skin's defaults go in first, and the row's initvalues and all of
        // column 11 are added over them.
        SimpleXML.addXMLContentToTags(mapTags, tmpInitVals);
        SimpleXML.addXMLContentToTags(mapTags, initVals);
        SimpleXML.addXMLContentToTags(mapTags, serviceParams);
        String res = SimpleXML.getTagsAsStringContent(mapTags);
        return res;
    }

    /**
     * Uses the same parsing and merge as getNotificationValuesAsString, but writes the values into
     * the text before the edit element; columns 7 to 10 are read as ints and formatted as dates by
     * StringEx.
     */
    public static String getFilledSkin(Cursor cursor) {
        /*
        SubscrEvent:     __ID__, __SUBSCRIBERID__, __EVENTSTATUS__, __DATEADD__, __TEXT__
   0 -- СЕРИЙНИК.НОМЕР ID события
   1 -- СЕРИЙНИК.НОМЕР ID получателя
   2 -- EVENTSTATUS     Код состояния события
   3 -- STATUS          Код: 0-открыто, 1-принято, 2-отклонено
   4 -- COMMENT         Комментарий
   5 -- STATUSDATE      Дата последнего изменения статуса
   6 -- STATUSREPDATE   Дата последнего оповещения об изменилось статуса события
   7 -- DATEADD         Дата создаения объекта
   8 -- DATEMODIF       Дата последнего изменения (любого) объекта
   9 -- DATESTART       Дата старта события
  10 -- DATEEND         Дата завершения события
  11 -- TXTSRC          Исходный текст
        * */
        String resHtml = "";

        int notificationStatus = cursor.getInt(5);

        String serviceParams = cursor.getString(11);
        HashMap<String, String> mapTags = SimpleXML.getSkinValues(serviceParams);
        String skin = mapTags.get("skin");
        String initVals = mapTags.get("initvalues");
        String skinStr = skin != null ? UcbSubscr.getSkinByDocType(skin) : "";
        StringEx.SimpleParse2 pp = new StringEx.SimpleParse2(skinStr);
        String skinStrStart = pp.cutBefore("<edit ");
        pp.cutBefore(">");
        String skinStrEnd = pp.cutBefore("</edit>");
        if (skinStrStart.length() == 0) return resHtml;
        mapTags = new HashMap<>();
        String tmpInitVals = SimpleXML.getTagValue(skinStrEnd, "initvalues", "");
        SimpleXML.addXMLContentToTags(mapTags, tmpInitVals);
        SimpleXML.addXMLContentToTags(mapTags, initVals);
        SimpleXML.addXMLContentToTags(mapTags, serviceParams);


        // __STATUS__ and __VERSION__ are filled before the map, so no tag can change them; a tag
        // named DATEADD, however, would fill __DATEADD__ before the cursor date is applied.
        resHtml = skinStrStart.replace("__STATUS__", String.valueOf(notificationStatus)).replace("__VERSION__", String.valueOf(UCB_VERSION));
        for (Map.Entry entry :
                mapTags.entrySet()) {
            // Each key k replaces "__k__", so tag title=Hi turns "__title__" into "Hi"; a null
            // value makes replace throw NullPointerException.
            resHtml = resHtml.replace("__" + entry.getKey() + "__", (CharSequence) entry.getValue());
        }

        resHtml = resHtml.replace("__CLIENTVERSION__", String.valueOf(0));
        resHtml = resHtml.replace("__SESSION_ID__", String.valueOf(NClient.getInstance().getAuthSessionID()));
        resHtml = resHtml.replace("__DATEADD__", StringEx.getViewDateAndTimeAsStr(cursor.getInt(7)));
        resHtml = resHtml.replace("__DATEMOD__", StringEx.getViewDateAndTimeAsStr(cursor.getInt(8)));
        resHtml = resHtml.replace("__DATESTART__", StringEx.getViewDateAndTimeAsStr(cursor.getInt(9)));
        resHtml = resHtml.replace("__DATEEND__", StringEx.getViewDateAndTimeAsStr(cursor.getInt(10)));

        return resHtml;
    }

    /**
     * Chooses the tag that holds the text for each known skin type (EVENT_QUIZ uses qwest) and
     * strips tags from it; unknown or missing types strip the whole content, and null or empty
     * input gives "".
     */
    public static String getPlainTextFromContent(String content) {
        String resStr = "";
        if (content == null || content.length()<=0) return resStr;
        String docType = SimpleXML.getTagValue(content, "skin", "");
        String text = "";
        switch (docType){
            case "EVENT_WORD": {
                content = SimpleXML.getTagValue(content, "word", "");
                break;
            }
            case "EVENT_HTMLTEXT": {
                content = SimpleXML.getTagValue(content, "HTMLTEXT", "");
                break;
            }
            case "EVENT_QUIZ":
                content = SimpleXML.getTagValue(content, "qwest", "");
                break;
            case "EVENT_DIALOG_YESNO":
                content = SimpleXML.getTagValue(content, "DIALOGMSG", "");
                break;
            default:
                // unknown types are stripped as they are
                break;
        }
        text = StringEx.getTextWithoutTags(content);
        return text;
    }
}
