package ru.talvovan.saharprom.ustr;

import java.util.ArrayList;
import java.util.List;

public class RTFParser {
    private static final int RTF_UNDEFINED = 0;
    private static final int RTF_START_GROUP = 1;
    private static final int RTF_END_GROUP = 2;
    private static final int RTF_TAG = 3;
    private static final int RTF_SYMBOL = 4;
    /**
     * Inserted for each par control word; it is platform dependent (for example "\r\n" on Windows,
     * "\n" elsewhere), and the same value is what getRTFAsBBCode strips from the end of the
     * result.
     */
    final private static String lineSeparator = System.getProperty("line.separator");



    /**
     * Result of converting one control word; the three counters carry the open size, color and
     * bgcolor tag counts in and out, and the caller copies them back after each tag so the counts
     * persist across the whole document.
     */
    private static class TagLocalReplacement {
        boolean needToReplace;
        String newValue;
        int sizeOpened;
        int colorOpened;
        int bgcolorOpened;

        public TagLocalReplacement(boolean needToReplace, String newValue, int sizeOpened, int colorOpened, int bgcolorOpened) {
            super();
            this.needToReplace = needToReplace;
            this.newValue = newValue;
            this.sizeOpened = sizeOpened;
            this.colorOpened = colorOpened;
            this.bgcolorOpened = bgcolorOpened;
        }
    }

    private static class SymbolConvRec {
        boolean converted;
        int length;
        String value;

        public SymbolConvRec(boolean converted, int length, String value) {
            super();
            this.converted = converted;
            this.length = length;
            this.value = value;
        }
    }

    /**
     * One token from GetNextValue: pos is the index just after the token, kind is one of the RTF_
     * constants and value is the tag name without its backslash or the decoded text.
     */
    private static class PosValKindStr {
        int pos;
        int kind;
        String value;

        public PosValKindStr(int pos, int kind, String value) {
            super();
            this.pos = pos;
            this.kind = kind;
            this.value = value;
        }
    }

    private static RTFParser instance = new RTFParser();

    public static RTFParser getInstance() {
        return instance;
    }

    private RTFParser() {
    }


    /**
     * Compares the single character at pos with a one-character string; a position past the end
     * gives false rather than throwing.
     */
    private static boolean isCharEqualTo(int pos, String line, String value) {
        boolean result = false;
        if ((line.length() > 0) && (pos < line.length()))
            result = (Character.toString(line.charAt(pos)).equals(value));
        return result;
    }

    /**
     * A position past the end counts as empty, so the end of input ends a control word just as
     * whitespace does; trim treats every char up to U+0020 as empty.
     */
    private static boolean isCharEmpty(int pos, String line) {
        boolean result = true;
        if ((line.length() > 0) && (pos < line.length()))
            result = (Character.toString(line.charAt(pos)).trim().length() == 0);
        return result;
    }

    private static boolean isValueStartingGroupLocal(int pos, String line) {
        return isCharEqualTo(pos, line, "{");
    }

    private static boolean isValueEndingGroupLocal(int pos, String line) {
        return isCharEqualTo(pos, line, "}");
    }

    private static boolean isValueStartingTagLocal(int pos, String line) {
        boolean result = false;
        if (isCharEqualTo(pos, line, "\\") && (pos < line.length() - 1)) {
            result = !("\\'{}-_".contains(Character.toString(line.charAt(pos + 1))));
            if (result && isCharEqualTo(pos + 1, line, "u") && (pos < line.length() - 2)) {
                result = !("-0123456789".contains(Character.toString(line.charAt(pos + 2))));
            }
        }
        return result;
    }

    /**
     * A control word ends at a brace, another backslash or whitespace; digits and minus signs stay
     * part of it, so "\cf1" yields the tag value "cf1".
     */
    private static boolean IsValueEndingTagLocal(int pos, String line) {
        boolean result = false;
        if (pos < line.length())
            result =
                    isValueStartingGroupLocal(pos, line)
                            || isValueEndingGroupLocal(pos, line)
                            || isCharEqualTo(pos, line, "\\")
                            || isCharEmpty(pos, line);
        return result;
    }

    /**
     * True for a "\'" hex escape only when both hex digits exist, i.e. index pos+3 is inside the
     * line; "\'e" at the end of input fails this check.
     */
    private static boolean isValueStartingConvertSymbolLocal(int pos, String line) {
        boolean result = false;
        if (pos < line.length()) {
            result = isCharEqualTo(pos, line, "\\");
            if (result && (pos < line.length() - 1)) {
                result = isCharEqualTo(pos + 1, line, "'");
                if (result) {
                    if (pos < line.length() - 3)
                        result = true;
                    else
                        result = false;
                }
            }
        }
        return result;
    }

    private static boolean isValueStartingConvertSymbolUnicode(int pos, String line) {
        boolean result = false;
        if (pos < line.length()) {
            result = isCharEqualTo(pos, line, "\\");
            if (result && (pos < line.length() - 1)) {
                result = isCharEqualTo(pos + 1, line, "u");
                if (result) {
                    if (pos < line.length() - 2)
                        result = true;
                    else
                        result = false;
                    if (result) {
                        result = ("-0123456789".contains(Character.toString(line.charAt(pos + 2))));
                    }

                }
            }
        }
        return result;
    }

    /**
     * Matches a backslash followed by any character that is not a complete hex escape;
     * GetNextValue only reaches it after the tag and both escape checks failed, so it covers
     * escaped characters such as "\{" or "\\", and a "\'" cut short at the end of input.
     */
    private static boolean isValueStartingSlashSymbolLocal(int pos, String line) {
        boolean result = false;
        if (pos < line.length()) {
            result = isCharEqualTo(pos, line, "\\");
            if (result) {
                result = !isValueStartingConvertSymbolLocal(pos, line);
                if (result)
                    if (pos + 1 < line.length())
                        result = true;
                    else
                        result = false;
            }
        }
        return result;
    }

    /**
     * Decodes "\'xx" as one windows-1251 byte; the two hex digits are at pos+2 and pos+3, and a
     * failed parse leaves converted false with an empty value.
     */
    private static SymbolConvRec getConvertSymbolLocal(int pos, String line) {
        SymbolConvRec result = new SymbolConvRec(false, 0, "");
        if (isValueStartingConvertSymbolLocal(pos, line))
            try {
                byte[] bytes = {(byte)(Integer.parseInt(line.substring(pos + 2, pos+4), 16) & 0xff)};
                result.value =new String(bytes, "windows-1251");
                result.converted = true;
            } catch (Exception e) {
                // an invalid hex escape is left unconverted
            }
        return result;
    }

    private static SymbolConvRec getConvertSymbolUnicode(int pos, String line) {
        SymbolConvRec result = new SymbolConvRec(false, 0, "");
        if (isValueStartingConvertSymbolUnicode(pos, line)) {
            String s = "";
            String s8bit = "";
            int i = 0;
            while ("-0123456789".contains(Character.toString(line.charAt(pos + 2 + i)))) {
                s = s + Character.toString(line.charAt(pos + 2 + i));
                i += 1;
            }
            if (i > 0) {
                // the character following the number is the fallback replacement
                s8bit = Character.toString(line.charAt(pos + 2 + i));
                // Adds 3 for the backslash, the u and the single fallback character that follows
                // the number and is skipped over.
                i += 3;
            } else
                s8bit = "?";
            result.length = i;
            try {
                // The cast keeps the low 16 bits, so a negative value such as -3913 becomes 65536
                // - 3913 = 61623; if the text does not parse as an int, for example a lone "-",
                // the fallback character is used instead.
                result.value = Character.toString((char) Integer.valueOf(s).intValue());
                result.converted = true;
            } catch (Exception e) {
                if (i > 0) {
                    result.converted = true;
                    result.value = s8bit;
                }
            }
        }
        return result;
    }

    /**
     * Formats each component as two uppercase hex digits, e.g. (255, 128, 0) gives "#FF8000".
     */
    private static String getRGBToHexString(int r, int g, int b) {
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Finds param in s, takes the text after it up to the character just before the next double
     * quote, and parses that with StringEx.strToInt using 0 as the default; an empty s or a
     * missing param or quote also gives 0.
     */
    private static int getColorParamFromStr(String param, String s) {
        int result = 0;
        if (s.trim().length() != 0) {
            int position = s.indexOf(param);
            if (position >= 0) {
                s = s.substring(position + param.length());
                position = s.indexOf("\"");
                if (position >= 0) {
                    s = s.substring(0, position - 1);
                    result = StringEx.strToInt(s, 0);
                }
            }

        }
        return result;
    }

    /**
     * Builds the color list from the text between "{\colortbl" and the next closing brace, adding
     * one "#RRGGBB" string per ";"-separated entry, so a list index is looked up by the cf number.
     */
    private static List<String> getColorsFromRTFContent(String line) {
        List<String> result = new ArrayList<String>();
        if (line.trim().length() != 0) {
            int r;
            int g;
            int b;
            int start;
            int end;
            String picts = line;
            start = picts.indexOf("{\\colortbl");
            if (start >= 0) {
                picts = picts.substring(start + "{\\colortbl".length());
                end = picts.indexOf("}");
                // Requires at least one character between the keyword and the brace; an empty or
                // missing table yields an empty list.
                if (end > 0) {
                    picts = picts.substring(0, end);

                    // Each pass cuts the next entry before ";" and lowercases it, then any
                    // component not found defaults to 0, making that entry "#000000".
                    StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(picts);
                    while (!sp.eof()) {
                        picts = sp.cutBefore(";").toLowerCase().trim();
                        r = getColorParamFromStr("\"red", picts);
                        g = getColorParamFromStr("\"green", picts);
                        b = getColorParamFromStr("\"blue", picts);
                        result.add(getRGBToHexString(r, g, b));
                    }
                }
            }
        }
        return result;
    }


    /**
     * Reads one token starting at pos and reports where the next one begins; the check order
     * matters because a backslash may open a tag, a hex escape, a Unicode escape or an escaped
     * character.
     */
    private static PosValKindStr GetNextValue(String line, int pos) {
        PosValKindStr result = new PosValKindStr(pos, RTF_SYMBOL, "");
        int i;
        if (pos < line.length()) {
            if (isValueStartingGroupLocal(pos, line)) {
                result.pos = result.pos + 1;
                result.value = "{";
                result.kind = RTF_START_GROUP;
            } else if (isValueEndingGroupLocal(pos, line)) {
                result.pos = result.pos + 1;
                result.value = "}";
                result.kind = RTF_END_GROUP;
            } else if (isValueStartingTagLocal(pos, line)) {
                // Scans from the character after the backslash until a tag-ending character; the
                // collected value excludes the backslash.
                result.kind = RTF_TAG; // value starting tag
                StringBuilder s = new StringBuilder();
                i = pos + 1;
                while (i <= line.length() - 1) {
                    if (!IsValueEndingTagLocal(i, line))
                        s.append(line.charAt(i));
                    else {
                        // A single whitespace after a control word is its delimiter and is
                        // consumed, while a brace or backslash is left to be the next token.
                        if (isCharEmpty(i, line))
                            i = i + 1;
                        break;
                    }
                    i = i + 1;
                }
                result.pos = i;
                result.value = s.toString();

            } else {
                i = pos;
                // Hex and Unicode escapes are tried before the plain escaped-character case
                // because all of them begin with a backslash.
                if (isValueStartingConvertSymbolLocal(i, line)) {
                    SymbolConvRec scr = getConvertSymbolLocal(i, line);
                    result.value = scr.value;

                    if (scr.converted) {
                        // "\'" plus two hex digits is 4 characters.
                        i = i + 4;
                    }


                } else if (isValueStartingConvertSymbolUnicode(i, line)) {
                    SymbolConvRec scr = getConvertSymbolUnicode(i, line);
                    result.value = scr.value;
                    if (scr.converted) {
                        i = i + scr.length;
                    }

                } else if (isValueStartingSlashSymbolLocal(i, line)) {
                    result.value = Character.toString(line.charAt(i + 1));
                    i = i + 2;
                } else {
                    result.value = Character.toString(line.charAt(i));
                    i = i + 1;
                }

                // Every branch here returns kind RTF_SYMBOL, the default set when the result was
                // created.
                result.pos = i;
            }
        }
        return result;
    }

    /**
     * Returns the number after tag only when line starts with tag, e.g. ("fs", "fs24") gives 24;
     * otherwise, or for blank input, -1.
     */
    private static int getTagNumber(String tag, String line) {
        int result = -1;
        if ((tag.trim().length() > 0) && (line.trim().length() > 0)) {
            int pos = line.indexOf(tag);
            if (pos == 0)
                result = StringEx.strToInt(line.substring(pos + tag.length()), -1);
        }
        return result;
    }

    /**
     * Out-of-range ids or a missing table give an empty string, producing "[color=]".
     */
    private static String getColorFromRTFTable(int colorID, List<String> colorTable) {
        String result = "";
        if (colorTable != null && colorTable.size() > 0 && colorID >= 0 && colorID < colorTable.size()) {
            result = colorTable.get(colorID);
        }
        return result;
    }


    /**
     * Simple formatting words map to fixed tags; any word not recognised leaves needToReplace
     * false, so the caller drops it from the output.
     */
    private static TagLocalReplacement getLocalReplacementForTag(String line, List<String> colorTable, int sizeOpened, int colorOpened, int bgcolorOpened) {
        TagLocalReplacement result = new TagLocalReplacement(false, line, sizeOpened, colorOpened, bgcolorOpened);
        if (line.equals("b")) {
            result.needToReplace = true;
            result.newValue = "[b]";
        } else if (line.equals("b0")) {
            result.needToReplace = true;
            result.newValue = "[/b]";
        } else if (line.equals("i")) {
            result.needToReplace = true;
            result.newValue = "[i]";
        } else if (line.equals("i0")) {
            result.needToReplace = true;
            result.newValue = "[/i]";
        } else if (line.equals("ul")) {
            result.needToReplace = true;
            result.newValue = "[u]";
        } else if (line.equals("ul0") | line.equals("ulnone")) {
            result.needToReplace = true;
            result.newValue = "[/u]";
        } else if (line.equals("strike")) {
            result.needToReplace = true;
            result.newValue = "[s]";
        } else if (line.equals("strike0")) {
            result.needToReplace = true;
            result.newValue = "[/s]";
        } else if (line.equals("par")) {
            result.needToReplace = true;
            result.newValue = lineSeparator;
        }

        // Number-carrying words are only examined when no fixed mapping matched.
        if (!result.needToReplace) {
            int tagNumber = getTagNumber("fs", line);
            if (tagNumber >= 0) {
                result.needToReplace = true;
                // RTF font sizes are in half-points, so fs24 becomes "[size=12]".
                result.newValue = String.format("[size=%d]", tagNumber / 2);
                // An already open size tag is closed first and the counter dropped, then raised
                // again, so consecutive size changes keep the count at 1 instead of nesting.
                if (result.sizeOpened > 0) {
                    result.newValue = "[/size]" + result.newValue;
                    result.sizeOpened--;
                }
                result.sizeOpened++;
            } else {
                tagNumber = getTagNumber("cf", line);
                if (tagNumber >= 0) {
                    result.needToReplace = true;
                    // cf0 selects the default color and is emitted as a closing tag; any other
                    // number opens a color from the table, closing a previous one first just as
                    // for sizes.
                    if (tagNumber != 0) {
                        result.newValue = String.format("[color=%s]", getColorFromRTFTable(tagNumber, colorTable));
                        if (result.colorOpened > 0) {
                            result.newValue = "[/color]" + result.newValue;
                            result.colorOpened--;
                        }
                        result.colorOpened++;
                    } else {
                        result.newValue = "[/color]";
                        result.colorOpened--;
                    }
                }
                tagNumber = getTagNumber("'highlight'", line);
                if (tagNumber >= 0) {
                    result.needToReplace = true;
                    if (tagNumber == 0) {
                        result.newValue = "[/bgcolor]";
                        result.bgcolorOpened--;
                    } else {
                        result.newValue = String.format("[bgcolor=%s]", getColorFromRTFTable(tagNumber, colorTable));
                        if (bgcolorOpened > 0) {
                            result.newValue = "[/bgcolor]" + result.newValue;
                            result.bgcolorOpened--;
                        }
                        result.bgcolorOpened++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends endTag numberOfOpenedTags times after line; a count of zero or less appends nothing.
     */
    private static String closeTags(int numberOfOpenedTags, String endTag, String line) {
        StringBuilder sb = new StringBuilder(line);
        for (int i = 0; i < numberOfOpenedTags; i++)
            sb.append(endTag);
        return sb.toString();
    }

    /**
     * Public entry point; the color table is taken from the whole input before tokenizing so cf
     * numbers can be resolved wherever they appear.
     */
    public static String getRTFAsBBCode(String line) {
        TagLocalReplacement localReplacementForTag;
        StringBuilder str = new StringBuilder();
        List<String> colorTable = getColorsFromRTFContent(line);
        int rtfPos = 0;
        PosValKindStr value;

        int depthLevel = 0;
        int groupsClose = 0;

        int sizeOpened, colorOpened, bgcolorOpened;

        sizeOpened = 0;
        colorOpened = 0;
        bgcolorOpened = 0;
        // Each GetNextValue call returns the next read position, which becomes the new rtfPos.
        while (rtfPos < line.length()) {
            value = GetNextValue(line, rtfPos);
            rtfPos = value.pos;
            // depthLevel counts every opening brace and groupsClose every closing brace, so their
            // difference is the current nesting depth.
            switch (value.kind) {
                case RTF_START_GROUP:
                    depthLevel += 1;
                    break;
                case RTF_END_GROUP:
                    groupsClose += 1;
                    break;
                case RTF_TAG:
                    // Tags are converted at every depth, unlike literal text, and the returned
                    // counters replace the local ones.
                    localReplacementForTag = getLocalReplacementForTag(value.value, colorTable, sizeOpened, colorOpened, bgcolorOpened);
                    if (localReplacementForTag.needToReplace)
                        str.append(localReplacementForTag.newValue);
                    sizeOpened = localReplacementForTag.sizeOpened;
                    colorOpened = localReplacementForTag.colorOpened;
                    bgcolorOpened = localReplacementForTag.bgcolorOpened;
                    break;
                default:
                    // only text of the top-level group is taken, control characters are skipped
                    if (depthLevel - groupsClose == 1) {
                        if (value.value.charAt(0) >= 32)
                            str.append(value.value);
                    }
            }
        }
        String result = str.toString();
        // Drops one trailing line separator, usually from the final par.
        if (result.endsWith(lineSeparator)) {
            result = result.substring(0, result.length() - lineSeparator.length());
        }

        // Closing tags are appended size first, then color, then bgcolor; with one size and one
        // color open the result ends in "[/size][/color]".
        return closeTags(bgcolorOpened, "[/bgcolor]", closeTags(colorOpened, "[/color]", closeTags(sizeOpened, "[/size]", result)));
    }
}
