/*
 * Scans an XML-like string tag by tag with a single cursor, and also writes simple tag/value
 * markup. next() finds the next '<...>' after the cursor, splits its name from its raw attribute
 * text and records the text skipped since the previous tag. getValueClosedTag() or
 * skipValueClosedTag() then move the cursor past the matching closing tag, so inner tags are never
 * visited. Attributes are parsed lazily into a map that next() discards. Static helpers pull
 * single values out of a string, merge tag maps and write maps back as '<name>value</name>' text,
 * and DocumentEditorSkin uses the scanner to turn a skin template plus field values into preview
 * HTML.
 */
package ru.talvovan.saharprom.ustr;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.ImageLoader;

// Not a pure XML parser, but simplified code for parsing well-formed XML
public class SimpleXML {

    /**
     * Tag name as read by next(): the text after '<' up to the first space, so closing tags keep
     * their leading '/' (e.g. "/a") and a declaration keeps its '?'.
     */
    private String currTag;
    /**
     * Raw text after the first space of the tag, without the trailing '/' or '?' of a self-closed
     * tag; empty when the tag has no space.
     */
    private String currAttrs;
    private Map<String, String> currAttrMap; // No need to initialize, init only when used

    private String content;
    /**
     * parsePos is the index of the last consumed character (the '>' of the current tag, or of its
     * closing tag once the value is read), -1 before the first call; tagStart and tagEnd are the
     * '<' and '>' of the current tag, with tagEnd moved back one onto the '/' or '?' when
     * self-closed.
     */
    int parsePos = -1; int tagStart = -1; int tagAttrStart = -1; int tagEnd = -1;

    public boolean isSelfClosed = false; // no closing tag, no </closed duplication, no /> in body returned
    /**
     * Text between the previous tag (or its closing tag) and the current one; stays empty for the
     * first tag because parsePos is still -1.
     */
    public String textBeforeTag = "";

    public SimpleXML(String content) {
        this.content = content;
    }

    /**
     * Exact name match, so closing tags must be listed with their '/' and names are case
     * sensitive.
     */
    public boolean isCurrTagOneOf(String ... values) {
        if (values == null || currTag == null) return false;
        for (int i=0; i<values.length; i++)
            if (currTag.equals(values[i])) return true;
        return false;
    }
    /**
     * Matches only closing tags, by prefix after the '/', so "/editor" also matches "edit".
     */
    public boolean isCurrTagCloseOneOf(String ... values) {
        if (values == null || currTag == null || currTag.isEmpty() || currTag.charAt(0) != '/') return false;
        for (int i=0; i<values.length; i++)
            if (currTag.startsWith(values[i], 1)) return true;
        return false;
    }


    /**
     * Writes <tagName>value</tagName> and returns the same builder for chaining; neither name nor
     * value is escaped, e.g. ("id", "7") gives "<id>7</id>".
     */
    public static StringBuilder appendTagValue(StringBuilder stringBuilder, String tagName, String value) {
        stringBuilder.append('<');
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        stringBuilder.append(value);
        stringBuilder.append("</");
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        return stringBuilder;
    }

    /**
     * Same as above with attrLine copied verbatim after a single space, e.g. ("a", "x=\"1\"", "v")
     * gives <a x="1">v</a>.
     */
    public static StringBuilder appendTagValue(StringBuilder stringBuilder, String tagName, String attrLine, String value) {
        stringBuilder.append('<');
        stringBuilder.append(tagName);
        stringBuilder.append(' ');
        stringBuilder.append(attrLine);
        stringBuilder.append('>');
        stringBuilder.append(value);
        stringBuilder.append("</");
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        return stringBuilder;
    }

    public static StringBuilder appendTagValue(StringBuilder stringBuilder, String tagName, int value) {
        stringBuilder.append('<');
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        stringBuilder.append(value);
        stringBuilder.append("</");
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        return stringBuilder;
    }

    public static StringBuilder appendTagValue(StringBuilder stringBuilder, String tagName,  StringBuilder value) {
        stringBuilder.append('<');
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        stringBuilder.append(value);
        stringBuilder.append("</");
        stringBuilder.append(tagName);
        stringBuilder.append('>');
        return stringBuilder;
    }

    /**
     * Reads a flat list of tags into name to content, skipping the wrapper and declaration names;
     * each value read jumps the cursor past its closing tag, so nested tags stay inside the value,
     * and a repeated name keeps its last value.
     */
    public static HashMap<String, String> getSkinValues(String skinStr) {
        HashMap<String, String> values = new HashMap<>();
        SimpleXML sxml = new SimpleXML(skinStr);
        while (sxml.next()) {
            if (sxml.isCurrTagOneOf("edit", "/edit", "root", "/root", "xml")) continue;
            String value = sxml.getValueClosedTag();
            values.put(sxml.getCurrTag(), value);
        }
        return values;
    }

    public String getCurrTag() {
        return currTag;
    }

    public String getCurrAttrs() {
        return currAttrs;
    }

    /**
     * Built once per tag on first use; next() sets it back to null so a map from an earlier tag is
     * never returned.
     */
    public Map<String, String> getCurrAttrMap() {
        if (currAttrMap == null) currAttrMap = getAttrs();
        return currAttrMap;
    }

    /**
     * Advances to the next '<...>' after parsePos and returns false when there is no content or no
     * further complete tag. For "<a x=\"1\">v</a>" the first call gives tagStart 0, tagEnd 8,
     * currTag "a", currAttrs "x=\"1\"" and leaves parsePos at 8; if the value is not read, the
     * next call returns "/a" with textBeforeTag "v".
     */
    public boolean next() {
        if (content == null) return false;
        currAttrMap = null;

        tagStart = content.indexOf('<', parsePos + 1); // <tag value="1">
        if (tagStart < 0) return false;
        // Text is captured only after a previous tag, so anything before the first tag is not
        // kept.
        if (tagStart > parsePos + 1 && parsePos > -1 )
            textBeforeTag = content.substring(parsePos + 1, tagStart);
        else
            textBeforeTag = "";
        tagEnd = content.indexOf('>', tagStart + 1);
        if (tagEnd < 0) return false;
        // The cursor is set before tagEnd is adjusted, so it always rests on the real '>'.
        parsePos = tagEnd;

        char isSelfClosedSymbol = StringEx.getSafeCharAt(content, tagEnd - 1);
        isSelfClosed = ('/' == isSelfClosedSymbol || '?' == isSelfClosedSymbol) ; //  <tag value="ive/dont<=0"/> or <?xml?>
        // Moving tagEnd back keeps the '/' or '?' out of the name and attributes; getTagBody()
        // adds it back.
        if (isSelfClosed) tagEnd--;
        currTag = content.substring(tagStart + 1, tagEnd);
        tagAttrStart = currTag.indexOf(' ');
        if (tagAttrStart < 0) {
            currAttrs = "";
        } else {
            currAttrs = currTag.substring(tagAttrStart + 1);
            currTag = currTag.substring(0, tagAttrStart);
        }
        return true;
    }

    /**
     * Unlike getSkinValues nothing is skipped; values are read past their closing tags, so nested
     * tags end up inside their parent's value, and a duplicate name overwrites the earlier entry.
     */
    public void putAllTags(Map<String, String> map) {
        while(next()) {
            String value = getValueClosedTag();
            map.put(currTag, value);
        }
    }

    public String getAttr(String key) { return getAttr(key, ""); }

    public String getAttr(String key, String defaultValue) {
        return StringEx.strDef(getCurrAttrMap().get(key), defaultValue);
    }

    public int getIntAttr(String key, int defaultValue) {
        Map<String, String> map = getCurrAttrMap();
        return StringEx.strToInt(map.get(key), defaultValue);
    }

    public Map<String, String> getAllTags() {
        HashMap<String, String> map = new HashMap<>();
        putAllTags(map);
        return map;
    }

    /**
     * Returns the text between the current opening tag and the first following </name>, or the
     * value attribute for a self-closed tag. For "<a x=\"1\">v</a>" it searches from 9, finds
     * "</a>" at 10, returns "v" and sets parsePos to 10+2+1=13, the closing '>'. Without a closing
     * tag the rest of the content is returned and the cursor passes the end, so the next next()
     * returns false. A nested tag with the same name ends the value early.
     */
    public String getValueClosedTag() {
        if (isSelfClosed) return getAttrValue("value", ""); // <tag ... value="5"/>
        int end = content.indexOf("</" + currTag + ">", parsePos + 1); // <tag key="1" ...>thevalue</tag>
        if (end < 0) end = content.length();
        String value = (content.substring(parsePos + 1, end));
        parsePos = end + 2 + currTag.length();
        return value;
    }

    /**
     * Moves the cursor exactly as getValueClosedTag does, without building the value.
     */
    public void skipValueClosedTag() {
        if (isSelfClosed) return;
        int end = content.indexOf("</" + currTag + ">", parsePos + 1); // <tag key="1" ...>thevalue</tag>
        if (end < 0) end = content.length();
        parsePos = end + 2 + currTag.length();
    }

    /**
     * Full text of the current opening tag from '<' through '>', the +2 restoring the character
     * dropped from tagEnd for self-closed tags.
     */
    public String getTagBody() {
        return content.substring(tagStart, isSelfClosed ? tagEnd + 2 : tagEnd + 1);
    }
    /**
     * Builds the attribute map if needed and returns defaultValue only when the key is absent.
     */
    public String getAttrValue(String attrName, String defaultValue) {
        if (currAttrMap == null) getCurrAttrMap();
        String value = currAttrMap.get(attrName);
        return value != null? value : defaultValue;
    }

    /**
     * The scanning helpers return chars.length when the character is not found, which fillAttrs
     * treats as end of input.
     */
    public int indexOfEqOrSpace(int i, char[] chars) {
        while(i < chars.length && chars[i] != ' ' && chars[i] != '=') i++;
        return i;
    }
    public int indexOfSpace(int i, char[] chars) {
        while(i < chars.length && chars[i] != ' ') i++;
        return i;
    }

    public int indexOfNotSpace(int i, char[] chars) {
        while(i < chars.length && chars[i] == ' ') i++;
        return i;
    }

    public int indexOfChar(int i, char c, char[] chars) {
        while(i < chars.length && chars[i] != c) i++;
        return i;
    }

    private Map<String, String> getAttrs() {
        HashMap<String, String> out = new HashMap<>();
        fillAttrs(out);
        return out;
    }

    /**
     * Splits currAttrs into lower-cased keys and raw values: a value quoted with ' or " ends at
     * the same quote, an unquoted one at the next space, and a key without '=' gets "". For
     * `name="_IMAGE_6_" readonly type=image` it puts name to _IMAGE_6_, readonly to "", type to
     * image. Entries go into the given map, so a later duplicate key overwrites an earlier one.
     */
    public void fillAttrs(HashMap<String, String> attrMap) {
        char[] chars = this.currAttrs.toCharArray();
        int k = 0;
        while (k < chars.length) {
            // dms_arg1=1 second=""
            int keyStart = indexOfNotSpace(k, chars);
            if (keyStart >= chars.length) break; // only spaces were left, as before the "/>" of <a b="1" />
            int keyStop = indexOfEqOrSpace(keyStart + 1, chars);
            if (keyStop >= chars.length || chars[keyStop] == ' ' && chars[keyStop] != '=') {
                k = keyStop + 1;
                attrMap.put(currAttrs.substring(keyStart, keyStop).toLowerCase(), "");
                continue;
            }
            int valStart, valStop;
            // An '=' at the very end, or one followed by anything but a quote, starts an unquoted
            // value; an unterminated quote runs to the end.
            if (keyStop + 1 >= chars.length || chars[keyStop + 1] != '\'' && chars[keyStop + 1] != '"') {
                valStart = keyStop + 1;
                valStop = indexOfSpace(valStart, chars);
            } else {
                valStart = keyStop + 2;
                valStop = indexOfChar(valStart, chars[keyStop + 1], chars);
            }
            attrMap.put(currAttrs.substring(keyStart, keyStop).toLowerCase(), currAttrs.substring(valStart, valStop));
            // Steps over the closing quote or the separating space.
            k = valStop + 1;
        }
    }



    /**
     * Finds the first <tagName> or <tagName ...> anywhere in content and returns the text up to
     * the next </tagName>, without using the cursor. A longer name sharing the prefix, e.g. <idx>
     * when asking for id, is passed over by the continue. A missing closing tag, a self-closed
     * tag, or an exception such as an index past the end gives defaultValue.
     */
    public static String getTagValue(String content, String tagName, String defaultValue) {
        int p = 0;
        try {
            while (p < content.length()) {
                int i = content.indexOf("<" + tagName, p);
                if (i < 0) return defaultValue;
                p = i + 1 + tagName.length();
                char c = content.charAt(p);
                // After a space the attributes are skipped up to '>'.
                if (c == ' ') p = content.indexOf('>', p);
                else if (c != '>') continue;
                p++;
                int j = content.indexOf("</" + tagName + ">", p);
                if (j < p) return defaultValue;
                return content.substring(p, j);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * Returns the text between the first 'from' and the following 'to', or defValue when lastPos
     * is negative after either cut.
     */
    public static String getValueBetweenText(String text, String from, String to, String defValue) {
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(text);
        sp.cutBefore(from);
        if (sp.lastPos < 0) return defValue;
        String out = sp.cutBefore(to);
        if (sp.lastPos < 0) return defValue;
        return out;
    }

    /**
     * An empty or missing segment, or a non-number such as "12a", yields defValue because the
     * parse exception is swallowed.
     */
    public static int getIntValueBetweenText(String text, String from, String to, int defValue) {
        try {
            String value = getValueBetweenText(text, from, to, null);
            if (value != null && value.length() > 0) return Integer.parseInt(value);
        } catch (Exception e) { }
        return defValue;
    }

    /**
     * Same fallback rules as getIntValueBetweenText, applied to getTagValue.
     */
    public static int getIntTagValue(String content, String tagName, int defaultValue) {
        try {
            String s = getTagValue(content, tagName, null);
            if (s != null && s.length() > 0) return Integer.parseInt(s);
        } catch (Exception e) { }
        return defaultValue;
    };

    /**
     * Parses XMLContent from its start with getAllTags and copies the result into values,
     * overwriting keys already present; returns the same map, or the input unchanged when either
     * argument is null.
     */
    public static HashMap<String,String> addXMLContentToTags(HashMap<String, String> values, String XMLContent) {
        if (values == null || XMLContent == null) return values;
        SimpleXML xml = new SimpleXML(XMLContent);
        Map<String,String> valuesA = xml.getAllTags();
        for(Map.Entry<String, String> convToVal: valuesA.entrySet()) {
            values.put(convToVal.getKey(), convToVal.getValue());
        }
        return values;
    }

    /**
     * Writes a flat map back as tags with no escaping; the tag order follows HashMap iteration,
     * not insertion.
     */
    public static String getTagsAsStringContent(HashMap<String, String> tags) {
        StringBuilder sb = new StringBuilder();
        if (tags != null) {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                sb.append("<");
                sb.append(tag.getKey());
                sb.append(">");
                sb.append(tag.getValue());
                sb.append("</");
                sb.append(tag.getKey());
                sb.append(">");
            }
        }
        return sb.toString();
    }


    /**
     * Same output as getTagsAsStringContent, but appended into a new StringBuilder via
     * appendTagValue.
     */
    public static StringBuilder getXMLContent(Map<String,String> values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> nameValue: values.entrySet()) {
            appendTagValue(stringBuilder, nameValue.getKey(), nameValue.getValue());
        }
        return stringBuilder;
    }

    /**
     * Renders a skin template into preview HTML; values and out are held as fields so processInput
     * and putAll reach them during a parseToPreview run.
     */
    public static class DocumentEditorSkin {
        SimpleXML sxml;
        HashMap<String, String> values;
        StringBuilder out = new StringBuilder();
        String skinContent;

        public String getValue(String name, String defValue) {
            return StringEx.strDef(values.get(name), defValue);
        }

        public String parseToPreview(String skinStr, HashMap<String, String> values, Element element) {
            this.values = values;
            int elementId = element != null? element.getId() : 0;
            int catId = element != null? element.getCatId() : 0;
            skinStr = skinStr.replace("__ELEMENT_ID__", String.valueOf(elementId)).replace("__CAT_ID__", String.valueOf(catId));
            sxml = new SimpleXML(skinStr);

            while(sxml.next()) {
                out.append(sxml.textBeforeTag); // always exists (maybe empty)
                // Attribute keys are lower-cased by fillAttrs, so tagname and emptyvalue match any
                // case in the template. When getValue yields emptyvalue, getValueClosedTag moves
                // the cursor past </HIDEIFEMPTY> and the body is discarded; otherwise the body is
                // processed normally. E.g. with emptyvalue="-", a field holding "-" hides the
                // block.
                if (sxml.currTag.equals("HIDEIFEMPTY")) {
                    String tagName = sxml.getAttr("tagname");
                    String emptyValue = sxml.getAttr("emptyvalue");
                    String value = getValue(tagName, emptyValue);
                    if (value.equals(emptyValue)) sxml.getValueClosedTag();
                } else if (sxml.isCurrTagOneOf("edit")) {
                    break;
                } else if (sxml.isCurrTagOneOf("/HIDEIFEMPTY")) {
                    // closing tag is not written to the output
                } else if (sxml.currTag.equals("INPUT")) {
                    processInput(element);
                } else {
                    out.append(sxml.getTagBody());
                }
            }
            return out.toString();
        }

        // the value may hold several comma-separated items, each one is printed with the template, joined by ", "
        private void putAll(StringBuilder sb, String value, String tmpl) {
            StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(value);
            int cnt = 0;
            while (sp.available() > 0) {
                if (cnt > 0) sb.append(", ");
                cnt++;
                // Each item is trimmed and HTML-escaped before it fills both %s slots, so the link
                // text equals its target.
                String arg1 = escapeHtml(sp.cutBefore(",").trim());
                sb.append(String.format(tmpl, arg1, arg1));
            }
        }

        /**
         * Replaces the five characters that are special in HTML text and quoted attributes; null
         * gives "".
         */
        private static String escapeHtml(String s) {
            if (s == null) return "";
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Codes for the INPUT type attribute; any other type keeps -1 and falls through to plain
         * escaped output.
         */
        private static final int T_HIDDEN = 0;
        private static final int T_TEXT = 1;
        private static final int T_TEXTAREA = 2;
        private static final int T_IMAGE = 3;

        /**
         * Writes the preview of one INPUT tag into out; the tag itself is never copied. A field
         * missing from values and a hidden field produce nothing, text and textarea with edittype
         * href, email or phone become comma-separated links, image becomes an img tag, and
         * everything else is the escaped value.
         */
        private void processInput(Element element) {
            String inputName = sxml.getAttr("name");

            String value = values.get(inputName);

            if (value == null) return;

            String type = sxml.getAttr("type").toLowerCase();
            int typeCode = -1;
            switch (type) {
                case "hidden": typeCode = T_HIDDEN; break;
                case "text": typeCode = T_TEXT; break;
                case "textarea": typeCode = T_TEXTAREA; break;
                case "image": typeCode = T_IMAGE; break;
            }
            switch (typeCode) {
                case T_HIDDEN:
                    return;
                case T_TEXT:
                case T_TEXTAREA:
                    String editType = sxml.getAttr("edittype");
                    // Any other edittype, including none, breaks to the escaped plain value below.
                    switch (editType) {
                        case "href":
                            putAll(out, value, "<a href=\"%s\">%s</a>");
                            return;
                        case "email":
                            putAll(out, value, "<a href=\"mailto:%s\">%s</a>");
                            return;
                        case "phone":
                            putAll(out, value, "<a href=\"tel:%s\">%s</a>");
                            return;
                    }
                    break;
                case T_IMAGE:
                    // <INPUT TYPE="IMAGE" name="_IMAGE_6_">
                    String url = ImageLoader.getBitmapUrl(element, value);
                    // The URL is passed through putAll, which escapes it and splits it at commas.
                    if (url != null && url.length() > 0) {
                        putAll(out, url, "<img src=\"%s\"></img>");
                    } else
                        putAll(out, "", "");
                    return;
            }
            // Reached for unknown types and for text fields without a link edittype.
            out.append(escapeHtml(value));
        }
    }
}
