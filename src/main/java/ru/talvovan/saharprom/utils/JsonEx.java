/*
 * Helpers that read typed values out of org.json objects and fall back to a caller-supplied
 * default instead of throwing, plus converters between JSON and string maps and a flattener for
 * nested JSON. MessageFormatParser works in both directions for chat messages. Its static
 * getContentForSend wraps outgoing text as a JSON object with "name" and "message" keys. Its init
 * unwraps incoming text carrying those keys, plus optional repost and news blocks that end up as
 * string maps. NewsInfo and RepostInfo then turn those maps into typed fields using the shared
 * DEF_TYPE_* codes, getTypeFromStr and getBooleanFromStr. They resolve author Elements lazily
 * through Container.
 */
package ru.talvovan.saharprom.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class JsonEx {
    /**
     * Log tag passed to RVSLog by the methods that log instead of swallowing errors silently.
     */
    private final static String TAG = "JsonEx";

    /**
     * Any exception returns def, whether the key is missing, the value can't be read as an int, or
     * source is null (the NullPointerException is caught too). getString and getBoolean below
     * follow the same pattern.
     */
    public static int getInt(JSONObject source, String nameOfStr, int def)
    {
        try
        {
            return (source.getInt(nameOfStr));
        } catch (Exception e)
        {
            return (def);
        }
    }

    public static String getString(JSONObject source, String nameOfStr, String def)
    {
        try
        {
            return (source.getString(nameOfStr));
        } catch (Exception e)
        {
            return (def);
        }
    }

    public static boolean getBoolean(JSONObject source, String nameOfStr, boolean def)
    {
        try
        {
            return (source.getBoolean(nameOfStr));
        } catch (Exception e)
        {
            return (def);
        }
    }

    /**
     * Returns null rather than throwing when the text is not a JSON object, so callers must
     * null-check. getJsonArrayFromStr below behaves the same way for arrays.
     */
    public static JSONObject getJsonObjectFromStr(String source)
    {
        try
        {
            return (new JSONObject(source));
        } catch (Exception e)
        {
            return (null);
        }
    }

    public static JSONArray getJsonArrayFromStr(String source)
    {
        try
        {
            return (new JSONArray(source));
        } catch (Exception e)
        {
            return (null);
        }
    }

    /**
     * Joins the elements of a JSONArray into one string using def as the separator. For example,
     * ["a",1] with def ", " gives "a, 1". Any other object type, or null, yields an empty string.
     * If reading an element throws a JSONException, it is logged and whatever was joined so far is
     * returned.
     */
    public static String getJSONObjectAsString(Object object, String def)
    {
        StringBuilder retVal = new StringBuilder();

        if (object != null)
        {
            try
            {
                if (object instanceof JSONArray)
                {
                    JSONArray array = (JSONArray) object;
                    for (int i = 0; i < array.length(); i++)
                    {
                        Object obj = array.get(i);
                        // The separator goes before every element except the first. That is why n
                        // elements produce exactly n-1 separators.
                        if (retVal.length() > 0)
                        {
                            retVal.append(def);
                        }
                        retVal.append(obj.toString());
                    }
                }

            } catch (JSONException e)
            {
                RVSLog.logError(TAG, "getJSONObjectAsString()", e);
            }
        }
        return retVal.toString();
    }

    /**
     * Builds JSON-like text by hand from a map, one "key": "value" pair per entry, in the map's
     * iteration order. For example, {a=1} becomes {\r\n"a": "1"\r\n}. A null or empty map gives an
     * empty string, not "{}". Entries whose key is null are skipped.
     */
    public static String getJsonFromMap(Map<String, String> params)
    {
        // firstTake stays false until the first entry is written. That way the opening brace is
        // emitted lazily, and both the closing brace and the separators depend on it.
        boolean firstTake = false;

        StringBuilder retVal = new StringBuilder();
        if (params != null)
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                String key = entry.getKey();
                if (key == null) continue;
                String itemStr = "";
                // A null value is passed through StringEx.strDef with "" as the default, so the
                // value slot is never written from a null reference.
                String value = StringEx.strDef(entry.getValue(), "");

                try {

                    // Each pair is built in full before anything is appended. If building it
                    // throws, the brace or separator for that entry is never written and the
                    // output keeps its shape.
                    itemStr = "\"" + new String(StringEx.getUTF8Bytes(key)) + "\": \"" + new String(StringEx.getUTF8Bytes(value)) + "\"";
                    if (firstTake)
                    {
                        retVal.append(",\r\n");
                    }
                    else
                    {
                        firstTake = true;
                        retVal.append("{\r\n");
                    }
                    retVal.append(itemStr);
                }
                catch (Exception e){
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG,
                            String.format(
                                    "getJsonFromMap() error key=%s value=%s",
                                    key,
                                    value)
                            ,e);
                }
            }
        }
        // The closing brace is added only if the opening one was, so the braces always match.
        if (firstTake)
        {
            retVal.append("\r\n}");
        }
        return (retVal.toString());
    }

    /**
     * Copies every key of a JSON object into a new HashMap. Both key and value pass through
     * StringEx.getStringFromUtf8. A value that JsonEx.getString cannot read becomes "". A null
     * object gives an empty map. If two keys convert to the same string, the later one overwrites
     * the earlier.
     */
    public static HashMap<String, String> getMapFromJson(JSONObject jsonObj){

        HashMap<String, String> retMap = new HashMap<>();
        if (jsonObj != null)
        {
            Iterator<String> iter = jsonObj.keys();
            while(iter.hasNext())
            {
                String key = iter.next();
                if (key == null) continue;

                String keyValue = StringEx.getStringFromUtf8(key);
                retMap.put(keyValue, StringEx.getStringFromUtf8(JsonEx.getString(jsonObj, key, "")));
            }
        }
        return(retMap);
    }
    /**
     * Parses one incoming message text into its display text, its sender Element and optional
     * repost/news maps and ids. An instance can be reused: each init call resets the per-message
     * fields before parsing. userElement is the only field carried over, and only while the sender
     * ids stay the same.
     */
    public static class MessageFormatParser
    {

        /**
         * Only text whose first character is this brace is parsed as JSON. Any other text is taken
         * as plain message text without attempting a parse.
         */
        public final static char DEF_JSON_START_CHAR = '{';
        public final static String DEF_MESSATE_TAG_NAME ="message";
        public final static String DEF_AUTHOR_NAME_TAG_NAME ="name";
        public final static String DEF_NEWS_INFO_TAG_NAME = "news_info";
        public final static String DEF_REPOST_INFO_TAG_NAME ="repost_info";
        public final static String DEF_REPOST_INFO_URL_TAG_NAME ="repost_talvovan_url";
        public final static String DEF_TALVOVAN_MATERIAL_ID_TAG_NAME ="talvovan_material_id";
        public final static String DEF_TALVOVAN_POST_ID_TAG_NAME ="talvovan_post_id";
        public final static String DEF_TALVOVAN_POST_TYPE_TAG_NAME ="talvovan_post_type";
        public final static String DEF_TALVOVAN_ORIGINAL_SOURCE_MATERIAL_ID_TAG_NAME ="talvovan_original_source_material_id";


        private String messageText; // текст сообщения
        private Element userElement = null; // отправитель сообщения

        /**
         * These stay null unless the message JSON has the matching object. A non-null map may be
         * empty.
         */
        public HashMap<String, String> repostInfo; // информация по материалу, которым поделились после репоста
        public HashMap<String, String> newsInfo; // информация по материалу, которым поделились

        /**
         * Reset to false on every init call; nothing in this class sets them to true.
         */
        private boolean silent = false;
        private boolean important = false;
        public String talvovanMaterialId; // идентификатор материала мессенджера
        public String talvovanPostId; // идентификатор поста
        public String talvovanPostType; // тип поста
        public String talvovanOriginalSourceMaterialId; // идентификатор поста-источника

        /**
         * Parsing order is: reset the fields, resolve the sender, then parse JSON only if the text
         * starts with '{'. If the JSON has no "message" string, the whole raw text becomes
         * messageText and every optional field stays null. If the parse throws, the error is
         * logged and the raw text is used as well.
         */
        public void init(int fromNumID, int fromServerID, String msgText)
        {
            repostInfo = null;
            newsInfo = null;

            silent = false;
            important = false;
            talvovanMaterialId = null;
            talvovanPostId = null;
            talvovanPostType = null;
            talvovanOriginalSourceMaterialId = null;


            // The cached sender is kept only if both ids match this call's fromNumID and
            // fromServerID. Otherwise it is dropped, so a reused parser never shows the previous
            // sender.
            if (userElement == null || userElement.getId() != fromNumID || userElement.getCatId() != fromServerID)
            {
                userElement = null;
            }

            // A zero in either id means there is no sender to resolve, and userElement stays null
            // for this message.
            if (userElement == null && fromNumID != 0 && fromServerID != 0)
            {
                userElement = Container.ensureElementByID(fromNumID, fromServerID);
            }

            try
            {
                if (StringEx.getFirstChar(msgText) == DEF_JSON_START_CHAR)
                {
                    JSONObject messageJson = new JSONObject(msgText);
                    messageText = JsonEx.getString(messageJson, DEF_MESSATE_TAG_NAME, null);
                    // The early return leaves messageText as the raw JSON text. It also skips the
                    // author name and all the optional fields, which keep their reset null values.
                    if (messageText == null)
                    {
                        messageText = msgText;
                        return;
                    }
                    // The "name" value is given to the element through setUnknownName, with "" if
                    // it is absent.
                    if (userElement != null)
                    {
                        userElement.setUnknownName(JsonEx.getString(messageJson, DEF_AUTHOR_NAME_TAG_NAME, ""));
                    }
                    if (messageJson.has(DEF_REPOST_INFO_TAG_NAME))
                    {
                        try
                        {
                            // If "repost_info" is present but is not an object, getJSONObjectDef
                            // returns null and repostInfo stays null rather than becoming an empty
                            // map.
                            JSONObject repostInfoJson = JsonEx.getJSONObjectDef(messageJson, DEF_REPOST_INFO_TAG_NAME, null);
                            if (repostInfoJson != null)
                            {
                                Iterator<?> keys = repostInfoJson.keys();
                                repostInfo = new HashMap<>();
                                while (keys.hasNext())
                                {
                                    String key = keys.next().toString();
                                    String value = JsonEx.getString(repostInfoJson, key, null);
                                    // Keys whose value JsonEx.getString reads as null are left
                                    // out, so each map value is non-null.
                                    if (value != null)
                                    {
                                        repostInfo.put(key, value);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            RVSLog.logExceptStackTrace(e);
                            // A failure partway through discards the partly filled map, so
                            // repostInfo is either complete or null. The news_info block below
                            // does the same.
                            repostInfo = null;
                        }
                    }
                    if (messageJson.has(DEF_NEWS_INFO_TAG_NAME))
                    {
                        try
                        {
                            JSONObject newsInfoJson = JsonEx.getJSONObjectDef(messageJson, DEF_NEWS_INFO_TAG_NAME, null);
                            if (newsInfoJson != null)
                            {
                                Iterator<?> keys = newsInfoJson.keys();
                                newsInfo = new HashMap<>();
                                while (keys.hasNext())
                                {
                                    String key = keys.next().toString();
                                    String value = JsonEx.getString(newsInfoJson, key, null);
                                    if (value != null)
                                    {
                                        newsInfo.put(key, value);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            RVSLog.logExceptStackTrace(e);
                            newsInfo = null;
                        }
                    }

                    // Each id is null when its key is absent, so callers must null-check them.
                    talvovanMaterialId = JsonEx.getString(messageJson, DEF_TALVOVAN_MATERIAL_ID_TAG_NAME, null);
                    talvovanPostId = JsonEx.getString(messageJson, DEF_TALVOVAN_POST_ID_TAG_NAME, null);
                    talvovanPostType = JsonEx.getString(messageJson, DEF_TALVOVAN_POST_TYPE_TAG_NAME, null);
                    talvovanOriginalSourceMaterialId = JsonEx.getString(messageJson, DEF_TALVOVAN_ORIGINAL_SOURCE_MATERIAL_ID_TAG_NAME, null);
                    // Returning here skips the fallback assignment at the end, which is reached
                    // only for non-JSON text or after a caught parse error.
                    return;
                }
            }catch (Exception e)
            {
                RVSLog.logError(TAG, "MessageFormatParser(init):", e);
            }

            // Reached both for text not starting with '{' and after an exception. In the exception
            // case, any optional fields set before the failure keep their values.
            messageText = msgText;
        }

        public static String getContentForSend(String request){
            return (getContentForSend(request, false, false));
        }

        /**
         * Wraps request as {"name": <current user's name>, "message": request}, which is the shape
         * init reads back. The name key is left out when there is no current user. The silent and
         * important arguments are not written into the output.
         */
        public static String getContentForSend(String request, boolean silent, boolean important){

            JSONObject msgObj = new JSONObject();
            try
            {
                Element currUsr = NClient.currentUserElement();
                if (currUsr != null)
                {
                    msgObj.put(DEF_AUTHOR_NAME_TAG_NAME, currUsr.getName());
                }
                msgObj.put(DEF_MESSATE_TAG_NAME, request);
                return (msgObj.toString());
            } catch (Exception e)
            {
                // If building the JSON throws, the raw request is sent instead. init on the
                // receiving side then treats it as plain text, unless it happens to start with
                // '{'.
                return (request);
            }
        }

        public String getMessageText() {
            return messageText;
        }

        public Element getUserElement() {
            return userElement;
        }

        public boolean getSilent() {
            return silent;
        }

        public boolean getImportant() {
            return important;
        }

        public String getTalvovanMaterialId() {
            return talvovanMaterialId;
        }

        public String getTalvovanOriginalSourceMaterialId() {
            return talvovanOriginalSourceMaterialId;
        }

    }

    /// константы для обозначения типов репоста материала
    /// новость
    public static final int DEF_TYPE_NEWS = 0;
    /// событие
    public static final int DEF_TYPE_EVENT = 1;
    /// пресс-релиз
    public static final int DEF_TYPE_PRESS = 2;
    /// статья
    public static final int DEF_TYPE_ARTICLE = 3;
    /// другой тип
    public static final int DEF_TYPE_OTHER = -1;

    /**
     * Reads a map entry and converts it with StringEx.strToInt, using def when the conversion
     * gives no number. value must be non-null, because value.get on a null map throws
     * NullPointerException. The two-argument form uses 0 as the default.
     */
    public static int intValue(Map<String, String> value, String name, int def)
    {
        return (StringEx.strToInt(value.get(name), def));
    }
    public static int intValue(Map<String, String> value, String name)
    {
        return (intValue(value, name, 0));
    }

    /**
     * Like intValue, but passes the raw entry through StringEx.strDef. The two-argument form uses
     * "" as the default, which is why the string fields of NewsInfo and RepostInfo default to "".
     */
    public static String strValue(Map<String, String> value, String name, String def)
    {
        return (StringEx.strDef(value.get(name), def));
    }
    public static String strValue(Map<String, String> value, String name)
    {
        return (strValue(value, name, ""));
    }


    /**
     * Typed view of the newsInfo map that MessageFormatParser.init produces. Fields keep their
     * initial defaults when the constructor gets a null map, and an unknown type stays
     * DEF_TYPE_OTHER.
     */
    public static class NewsInfo
    {
        public int originalType = DEF_TYPE_OTHER;
        public int originalDate = 0;
        public int originalOfficialDate = 0;
        public String originalPictureUrl = "";
        public String originalTitle = "";
        public String originalText = "";


        public String originalCreatorId = "";
        public String originalCreatorName = "";
        public String originalCreatorAvatarUrl = "";
         public String originalTalvovanUrl = "";
        public boolean originalTextShorten = false;
        public boolean commentsClosed = false;

        /**
         * Cache filled on the first call to getOriginalPosterElement. It is left out of equals.
         */
        public Element originalPosterElement = null;

        /**
         * The map keys here are the snake_case names found inside the message's news_info object.
         * A null map returns straight away with all defaults in place.
         */
        public NewsInfo(Map<String, String> newsInfo)
        {

            if (newsInfo == null)
            {
                return;
            }
            // The type string is matched case-insensitively. For example, "Event" gives
            // DEF_TYPE_EVENT, 1, and "" or an unknown word gives DEF_TYPE_OTHER, -1.
            originalType = getTypeFromStr(JsonEx.strValue(newsInfo, "original_type", ""));
            originalDate = JsonEx.intValue(newsInfo, "original_date",0);
            originalOfficialDate = JsonEx.intValue(newsInfo, "original_official_date", 0);
            originalPictureUrl = JsonEx.strValue(newsInfo, "original_picture_url");
            originalTitle = JsonEx.strValue(newsInfo, "original_title");
            originalText = JsonEx.strValue(newsInfo, "original_text");


            originalCreatorId = JsonEx.strValue(newsInfo, "original_creator_id");
            originalCreatorName = JsonEx.strValue(newsInfo, "original_creator_name");
            originalCreatorAvatarUrl = JsonEx.strValue(newsInfo, "original_creator_avatar_url");
            originalTalvovanUrl = JsonEx.strValue(newsInfo, "original_talvovan_url");
            // Only the text "true", in any case, counts as true here. "1" gives false, unlike
            // comments_closed on the next line, which goes through getBooleanFromStr and accepts
            // "1" as well.
            originalTextShorten = JsonEx.strValue(newsInfo, "original_text_shorten", "false").toLowerCase().equals("true");
            commentsClosed = getBooleanFromStr(JsonEx.strValue(newsInfo, "comments_closed", ""), false);
        }

        /**
         * Two instances are equal when all twelve parsed fields match. The lazily resolved
         * originalPosterElement is not compared. The string fields are compared with equals
         * directly, which relies on them being non-null.
         */
        @Override
        public boolean equals(Object obj)
        {

            if (this == obj)
            {
                return (true);
            }

            if ((obj == null) || (getClass() != obj.getClass()))
            {
                return (false);
            }

            // otherType is reused as a temporary for the two date fields below, not only for the
            // type.
            int otherType = ((NewsInfo) obj).originalType;
            if (originalType != otherType)
            {
                return (false);
            }

            otherType = ((NewsInfo) obj).originalDate;
            if (originalDate != otherType)
            {
                return (false);
            }

            otherType = ((NewsInfo) obj).originalOfficialDate;
            if (originalOfficialDate != otherType)
            {
                return (false);
            }

            if (!originalPictureUrl.equals(((NewsInfo) obj).originalPictureUrl))
            {
                return (false);
            }

            if (!originalTitle.equals(((NewsInfo) obj).originalTitle))
            {
                return (false);
            }

            if (!originalText.equals(((NewsInfo) obj).originalText))
            {
                return (false);
            }

            if (!originalCreatorId.equals(((NewsInfo) obj).originalCreatorId))
            {
                return (false);
            }

            if (!originalCreatorName.equals(((NewsInfo) obj).originalCreatorName))
            {
                return (false);
            }

            if (!originalCreatorAvatarUrl.equals(((NewsInfo) obj).originalCreatorAvatarUrl))
            {
                return (false);
            }

            if (!originalTalvovanUrl.equals(((NewsInfo) obj).originalTalvovanUrl))
            {
                return (false);
            }

            if (originalTextShorten != ((NewsInfo) obj).originalTextShorten)
            {
                return (false);
            }

            return (commentsClosed == ((NewsInfo) obj).commentsClosed);
        }

        public int getOriginalType()
        {
            return originalType;
        }

        /**
         * Resolves the author lazily. originalCreatorId is split by Element.getIdsFromTalvovanId,
         * and an element is ensured in Container only when both parts are non-negative. Name and
         * avatar are applied once, when the element is first found. If resolution fails, it is
         * retried on the next call, because the cache stays null.
         */
        public Element getOriginalPosterElement()
        {
            if (originalPosterElement == null)
            {
                int numID;
                int serID;
                RVS.ID id = Element.getIdsFromTalvovanId(originalCreatorId);
                numID  = id.numID;
                serID  = id.serID;

                if (numID >= 0 && serID >= 0)
                {
                    originalPosterElement = Container.ensureElementByID(numID, serID);
                }
                if (originalPosterElement != null)
                {
                    originalPosterElement.setUnknownName(originalCreatorName);
                    originalPosterElement.setDefaultAvatarFromServer(originalCreatorAvatarUrl);
                }
            }
            return (originalPosterElement);
        }


        /**
         * Uses the resolved element's view name when there is one; otherwise it returns the raw
         * name from the map, which may be "".
         */
        public String getAuthorName()
        {
            Element displayedOriginalPosterElement = getOriginalPosterElement();
            if (displayedOriginalPosterElement != null)
            {
                return  displayedOriginalPosterElement.getViewName();
            }
            return(originalCreatorName);
        }

        public String getOriginalCreatorName()
        {
            return (originalCreatorName);
        }

        public String getOriginalCreatorAvatarUrl()
        {
            return (originalCreatorAvatarUrl);
        }

        /**
         * Formats the resolved author as "catId:id". For example, an element with catId 3 and id
         * 42 gives "3:42". Returns null when no element could be resolved.
         */
        public String getOriginalCreatorIdsAsStr()
        {
            Element displayedOriginalPosterElement = getOriginalPosterElement();
            if (displayedOriginalPosterElement != null)
            {
                return (String.format("%d:%d", displayedOriginalPosterElement.getCatId(), displayedOriginalPosterElement.getId()));
            }
            return (null);
        }

        /**
         * Nominative label for the material type; any code outside 0..3 gives the generic label.
         */
        public String getNewsType()
        {
            switch (originalType)
            {
                case DEF_TYPE_EVENT:
                    return("Событие");
                case DEF_TYPE_PRESS:
                    return("Пресс-релиз");
                case DEF_TYPE_ARTICLE:
                    return("Статья");
                case DEF_TYPE_NEWS:
                    return("Новость");
                default:
                    return("Материал");

            }
        }


    }

    /**
     * Typed view of the repostInfo map from MessageFormatParser.init. It holds the same material
     * fields as NewsInfo plus the reposter's details and repostId. Both Element fields are lazy
     * caches.
     */
    public static class RepostInfo{
        public String reposterId = "";
        public String reposterName = "";
        /**
         * Stays 0 only when the map is null. Otherwise the constructor sets 2 for "female" and 1
         * for anything else, and getRepostHintStr picks the verb form from it.
         */
        public byte reposterGender = 0;
        public String reposterAvatarUrl = "";
        public int reposterRepostDate = 0;

        public int originalType = DEF_TYPE_OTHER;
        public int originalDate = 0;
        public int originalOfficialDate = 0;
        public String originalPictureUrl = "";
        public String originalTitle = "";
        public String originalText = "";

        public String originalCreatorId = "";
        public String originalCreatorName = "";
        public String originalCreatorAvatarUrl = "";
        public String originalTalvovanUrl = "";
        public boolean originalTextShorten = false;
        public boolean commentsClosed = false;

        public String repostId = "";

        public Element reposterElement = null;
        public Element originalPosterElement = null;

        /**
         * Same parsing rules as NewsInfo for the shared keys. Reposter fields come from the
         * "reposter_*" keys. A missing or non-"female" gender, compared case-insensitively,
         * becomes 1.
         */
        public RepostInfo(Map<String, String> repostInfo)
        {

            if (repostInfo == null)
            {
                return;
            }
            reposterId = JsonEx.strValue(repostInfo, "reposter_id");
            reposterName = JsonEx.strValue(repostInfo, "reposter_name");
            if (JsonEx.strValue(repostInfo, "reposter_gender", "").toLowerCase().equals("female"))
            {
                reposterGender = 2;
            }
            else
            {
                reposterGender = 1;
            }
            reposterAvatarUrl = JsonEx.strValue(repostInfo, "reposter_avatar_url");
            reposterRepostDate = JsonEx.intValue(repostInfo, "reposter_repost_date", 0);


            originalType = getTypeFromStr(JsonEx.strValue(repostInfo, "original_type", ""));
            originalDate = JsonEx.intValue(repostInfo, "original_date",0);
            originalOfficialDate = JsonEx.intValue(repostInfo, "original_official_date", 0);
            originalPictureUrl = JsonEx.strValue(repostInfo, "original_picture_url");
            originalTitle = JsonEx.strValue(repostInfo, "original_title");
            originalText = JsonEx.strValue(repostInfo, "original_text");


            originalCreatorId = JsonEx.strValue(repostInfo, "original_creator_id");
            originalCreatorName = JsonEx.strValue(repostInfo, "original_creator_name");
            originalCreatorAvatarUrl = JsonEx.strValue(repostInfo, "original_creator_avatar_url");
            originalTalvovanUrl = JsonEx.strValue(repostInfo, "original_talvovan_url");
            originalTextShorten = JsonEx.strValue(repostInfo, "original_text_shorten", "false").toLowerCase().equals("true");
            commentsClosed = getBooleanFromStr(JsonEx.strValue(repostInfo, "comments_closed", ""), false);
            repostId = JsonEx.strValue(repostInfo, "repost_id");
        }

        /**
         * Same lazy resolution as getOriginalPosterElement, applied to reposterId with the
         * reposter's name and avatar.
         */
        public Element getReposterElement()
        {
            if (reposterElement == null)
            {

                int numID;
                int serID;
                RVS.ID id = Element.getIdsFromTalvovanId(reposterId);
                numID  = id.numID;
                serID  = id.serID;

                if (numID >= 0 && serID >= 0)
                {
                    reposterElement = Container.ensureElementByID(numID, serID);
                }

                if (reposterElement != null)
                {
                    reposterElement.setUnknownName(reposterName);
                    reposterElement.setDefaultAvatarFromServer(reposterAvatarUrl);
                }
            }
            return (reposterElement);
        }

        public Element getOriginalPosterElement()
        {
            if (originalPosterElement == null)
            {
                int numID;
                int serID;
                RVS.ID id = Element.getIdsFromTalvovanId(originalCreatorId);
                numID  = id.numID;
                serID  = id.serID;

                if (numID >= 0 && serID >= 0)
                {
                    originalPosterElement = Container.ensureElementByID(numID, serID);
                }
                if (originalPosterElement != null)
                {
                    originalPosterElement.setUnknownName(originalCreatorName);
                    originalPosterElement.setDefaultAvatarFromServer(originalCreatorAvatarUrl);
                }
            }
            return (originalPosterElement);
        }

        /**
         * Builds an HTML hint of the form "[date ]<b>reposter</b> verb type <b>author</b>".
         * Example: a male reposter who shared type 0 gives "<b>A</b> репостил новость <b>B</b>".
         * An author that can't be resolved is shown as "???".
         */
        public String getRepostHintStr()
        {
            StringBuilder repostHintStrBld = new StringBuilder();
            // A date of 0 or less, which is also the default when the key is missing, drops the
            // date prefix entirely.
            if (reposterRepostDate > 0)
            {
                repostHintStrBld.append(StringEx.getFullViewDateTimeAsStr(reposterRepostDate) + " ");
            }
            // The getter call fills reposterElement as a side effect. That is why the field itself
            // can be read right after the null test succeeds.
            repostHintStrBld.append(String.format("<b>%s</b>", (getReposterElement()!= null) ? reposterElement.getViewName() : "???")).append((reposterGender==2) ?  " репостила " : " репостил ");
            switch (originalType)
            {
                case DEF_TYPE_NEWS:
                    repostHintStrBld.append("новость ");
                    break;
                case DEF_TYPE_EVENT:
                    repostHintStrBld.append("событие ");
                    break;
                case DEF_TYPE_PRESS:
                    repostHintStrBld.append("пресс-релиз ");
                    break;
                case DEF_TYPE_ARTICLE:
                    repostHintStrBld.append("статью ");
                    break;
                default:
                    repostHintStrBld.append("материал ");
            }
            // Same getter-then-field pattern for the original author. The noun before it is in
            // accusative form to follow the verb.
            repostHintStrBld.append(String.format("<b>%s</b>", ((getOriginalPosterElement()!= null) ? originalPosterElement.getViewName() : "???")));
            return (repostHintStrBld.toString());
        }

        /**
         * Same labels as NewsInfo.getNewsType; both must change together to stay consistent.
         */
        public String getRepostType()
        {
            switch (originalType)
            {
                case DEF_TYPE_NEWS:
                    return("Новость");
                case DEF_TYPE_EVENT:
                    return("Событие");
                case DEF_TYPE_PRESS:
                    return("Пресс-релиз");
                case DEF_TYPE_ARTICLE:
                    return("Статья");
                default:
                    return("Материал");

            }

        }

        public int getOriginalType()
        {
            return originalType;
        }

        public String getOriginalCreatorName()
        {
            return (originalCreatorName);
        }

        public String getOriginalCreatorAvatarUrl()
        {
            return (originalCreatorAvatarUrl);
        }

        public String getOriginalCreatorIdsAsStr()
        {
            Element displayedOriginalPosterElement = getOriginalPosterElement();
            if (displayedOriginalPosterElement != null)
            {
                return (String.format("%d:%d", displayedOriginalPosterElement.getCatId(), displayedOriginalPosterElement.getId()));
            }
            return (null);
        }

        public String getAuthorName()
        {
            Element displayedOriginalPosterElement = getOriginalPosterElement();
            if (displayedOriginalPosterElement != null)
            {
                return  displayedOriginalPosterElement.getViewName();
            }
            return(originalCreatorName);
        }

        /**
         * Compares every parsed field including repostId, but neither cached Element. All string
         * fields must be non-null for the equals calls, which the constructor ensures through
         * strValue defaults.
         */
        @Override
        public boolean equals(Object obj)
        {

            if (this == obj)
            {
                return (true);
            }

            if ((obj == null) || (getClass() != obj.getClass()))
            {
                return (false);
            }

            if (!reposterId.equals(((RepostInfo) obj).reposterId))
            {
                return (false);
            }
            if (!reposterName.equals(((RepostInfo) obj).reposterName))
            {
                return (false);
            }
            if (reposterGender != ((RepostInfo) obj).reposterGender)
            {
                return (false);
            }
            if (!reposterAvatarUrl.equals(((RepostInfo) obj).reposterAvatarUrl))
            {
                return (false);
            }
            if (reposterRepostDate  != ((RepostInfo) obj).reposterRepostDate)
            {
                return (false);
            }

            int otherType = ((RepostInfo) obj).originalType;
            if (originalType != otherType)
            {
                return (false);
            }

            otherType = ((RepostInfo) obj).originalDate;
            if (originalDate != otherType)
            {
                return (false);
            }

            otherType = ((RepostInfo) obj).originalOfficialDate;
            if (originalOfficialDate != otherType)
            {
                return (false);
            }

            if (!originalPictureUrl.equals(((RepostInfo) obj).originalPictureUrl))
            {
                return (false);
            }

            if (!originalTitle.equals(((RepostInfo) obj).originalTitle))
            {
                return (false);
            }

            if (!originalText.equals(((RepostInfo) obj).originalText))
            {
                return (false);
            }

            if (!originalCreatorId.equals(((RepostInfo) obj).originalCreatorId))
            {
                return (false);
            }

            if (!originalCreatorName.equals( ((RepostInfo) obj).originalCreatorName))
            {
                return (false);
            }

            if (!originalCreatorAvatarUrl.equals(((RepostInfo) obj).originalCreatorAvatarUrl))
            {
                return (false);
            }

            if (!originalTalvovanUrl.equals( ((RepostInfo) obj).originalTalvovanUrl))
            {
                return (false);
            }

            if (originalTextShorten != ((RepostInfo) obj).originalTextShorten)
            {
                return (false);
            }

            if (commentsClosed != ((RepostInfo) obj).commentsClosed)
            {
                return (false);
            }

            return  (repostId.equals(((RepostInfo) obj).repostId));
        }

    }

    /**
     * A null message or key returns null, not def. def is returned only when the lookup itself
     * throws, for example a missing key or a non-array value. getJSONObjectDef and getObjectDef
     * below follow the same rule.
     */
    public static JSONArray getJSONArrayDef(JSONObject message, String key, JSONArray def){
        if (message == null)
        {
            return (null);
        }
        if (key == null)
        {
            return (null);
        }
        try
        {
            return (message.getJSONArray(key));
        }
        catch (Exception e){
            return (def);
        }
    }

    public static JSONObject getJSONObjectDef(JSONObject message, String key, JSONObject def){
        if (message == null)
        {
            return (null);
        }
        if (key == null)
        {
            return (null);
        }
        try
        {
            return (message.getJSONObject(key));
        }
        catch (Exception e){
            return (def);
        }
    }

    public static Object getObjectDef(JSONObject message, String key, Object def){
        if (message == null)
        {
            return (null);
        }
        if (key == null)
        {
            return (null);
        }
        try
        {
            return (message.get(key));
        }
        catch (Exception e){
            return (def);
        }
    }

    /**
     * Case-insensitive mapping: "news" gives 0, "event" gives 1, "press" gives 2 and "article"
     * gives 3. Anything else, including "" after strDef, gives DEF_TYPE_OTHER, -1.
     */
    public static int getTypeFromStr(String source)
    {
        String oType = StringEx.strDef(source, "");
        return ((StringEx.strDef(oType, "")).toLowerCase().equals("news") ?
                DEF_TYPE_NEWS : (StringEx.strDef(oType, "")).toLowerCase().equals("event") ?
                DEF_TYPE_EVENT : (StringEx.strDef(oType, "")).toLowerCase().equals("press") ?
                DEF_TYPE_PRESS : (StringEx.strDef(oType, "")).toLowerCase().equals("article") ?
                DEF_TYPE_ARTICLE : DEF_TYPE_OTHER );
    }

    public static String getRepostOfType(int type){
        return (getRepostOfType(type, false));
    }
    /**
     * An empty string returns defValue. Otherwise only "true" or "1", in any case, give true. For
     * example, "yes" gives false even when defValue is true.
     */
    public static boolean getBooleanFromStr(String source, boolean defValue)
    {
        String oBool = StringEx.strDef(source, "");
        if (oBool.length()==0)
        {
            return (defValue);
        }
        return ((oBool.toLowerCase().equals("true") || oBool.toLowerCase().equals("1")) );
    }

    /**
     * Builds a capitalised "Репост" or a lowercase instrumental "репостом", followed by the
     * genitive noun for the type. For example, type 1 with false gives "Репост события", and an
     * unknown type gives "... материала".
     */
    public static String getRepostOfType(int type, boolean inInStrumentalCase){
        StringBuilder str = new StringBuilder((inInStrumentalCase ? "репостом" : "Репост"));
        switch (type)
        {
            case DEF_TYPE_NEWS:
                str.append(" новости");
                break;
            case DEF_TYPE_EVENT:
                str.append(" события");
                break;
            case DEF_TYPE_PRESS:
                str.append(" пресс-релиза");
                break;
            case DEF_TYPE_ARTICLE:
                str.append(" статьи");
                break;
            default:
                str.append(" материала");
                break;
        }
        return str.toString();
    }

    /**
     * Instrumental-case noun for the type, used after a verb of sharing; an unknown code falls
     * back to the generic noun.
     */
    public static String getMaterialOfTypeForShare(int type){
        switch (type)
        {
            case DEF_TYPE_NEWS:
                return ("новостью");
            case DEF_TYPE_EVENT:
                return ("событием");
            case DEF_TYPE_PRESS:
                return ("пресс-релизом");
            case DEF_TYPE_ARTICLE:
                return ("статьей");
            default:
                return ("материалом");
        }
    }


    // Flattens nested JSON into entries keyed by dotted object paths and [index] array paths
    public static void fillExpandedJson(StringBuilder parentKey, Object json, Map<String, String> entries) throws JSONException {
        // Recursion ends at leaves: any value that is neither JSONObject nor JSONArray is stored
        // under its accumulated key. An empty object or array therefore adds no entry at all.
        if(json instanceof JSONObject){
            JSONObject jsonObject = (JSONObject)json;
            for(Iterator<?> keys = jsonObject.keys(); keys.hasNext();){
                // A fresh builder per key keeps sibling paths separate. Appending to parentKey
                // itself would chain "a.b" into the next sibling.
                StringBuilder currKey = new StringBuilder();
                if (parentKey != null)
                {
                    currKey.append(parentKey);
                }
                // The dot is added only after a non-empty prefix, so top-level keys have no
                // leading dot. For example, {"x":{"y":1}} gives the key "x.y".
                if (currKey.length()>0)
                {
                    currKey.append('.');
                }
                String key = (String)keys.next();
                Object value = jsonObject.get(key);
                fillExpandedJson(currKey.append(key), value, entries);
            }
        }else if(json instanceof JSONArray){
            JSONArray jsonArray = (JSONArray)json;
            for(int i=0;i<jsonArray.length();i++){
                StringBuilder currKey = new StringBuilder();
                if (parentKey != null)
                {
                    currKey.append(parentKey);
                }
                Object value = jsonArray.get(i);
                // Array indices are appended without a dot. For example, {"files":[{"full":"u"}]}
                // gives the key "files[0].full".
                fillExpandedJson(currKey.append('[').append(i).append(']'), value, entries);
            }
        }else{
            // A Java null value is stored as "". Other leaves use String.valueOf, so the number 0
            // becomes "0". Keys that repeat overwrite earlier entries in the map.
            String value = json==null?"":(String.valueOf(json));
            entries.put(parentKey!=null?parentKey.toString():"", value);
        }
    }


    /**
     * Flattens a fixed sample object and prints each entry as "JSON: key@value". Printing follows
     * HashMap iteration order, not the order of the source text.
     */
    public static void main(String[] args) throws JSONException {
        JSONObject json = new JSONObject(
                "{" +
                        "\"status\":0," +
                        "\"errors\":[]," +
                        "\"files\":[{" +
                        "\"full\":\"http:\\/\\/cdn.sample.example\\/5017\\/2018\\/09\\/13\\/1__X3_high.jpeg?noredirect\"," +
                        "\"small\":\"http:\\/\\/cdn.sample.example\\/5017\\/2018\\/09\\/13\\/1__X3_low.jpeg?noredirect\"" +
                        "}]," +
                        "\"guid\":\"5017\"" +
                        "}");

        Map<String, String> entries = new HashMap<>();
        // With this sample the entries are status, files[0].full, files[0].small and guid. errors
        // is an empty array, so it contributes nothing.
        JsonEx.fillExpandedJson(null, json, entries);
        for(Iterator<Map.Entry<String, String>> it = entries.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, String> entry = it.next();
            System.out.println(String.format("JSON: %s@%s", StringEx.strDef(entry.getKey(),""), StringEx.strDef(entry.getValue(),"")));
        }
    }

}
