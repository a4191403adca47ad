/*
 * Builds and parses a marker of the form "||BimViewerInfo:RVSID=serID:numID;imgindex=N;" that
 * follows ordinary text and links it to an RVS ID and an image index. The getBimViewInfoForImg
 * overloads fill placeholders in a template, the two split methods separate the marker from the
 * text before it, and the getXFromBimViewerInfo methods read the numbers back. The parsers need
 * the marker at the very start, so callers pass them the tail returned by
 * getBimViewerInfoFromString.
 */
package ru.talvovan.saharprom.ustr;

import ru.talvovan.saharprom.network.RVS;

public class BimViewerInfo {

    /**
     * Both parse methods reject any string that does not begin with this prefix.
     */
    public static final String BIM_VIEWER_INFO_PREFIX = "||BimViewerInfo:";
    public static final String BIM_VIEWER_RVSID_INFO = "RVSID=__SERID__:__NUMID__";
    public static final String BIM_VIEWER_IMGINDEX_INFO = "imgindex=__BIMIMGINDEX__";
    public static final String BIM_VIEWER_DELIMITER = ";";

    public static final String BIM_VIEWER_IMG_COUNT_TAG = "img_count";
    public static final String BIM_VIEWER_IMG_URL_PREFIX = "img_url_";
    public static final String BIM_VIEWER_IMG_URL_TYPE = "img_url_type_";


    /**
     * A null aStrTmp starts a fresh template, and a negative argument leaves its placeholder in
     * place, so a partly filled string can be passed back later. For example, (null, 3, 7, 2)
     * gives "||BimViewerInfo:RVSID=3:7;imgindex=2;".
     */
    static public String getBimViewInfoForImg(String aStrTmp, int serID, int numID, int index) {
        String resStr = aStrTmp;
        if (resStr == null) resStr = BIM_VIEWER_INFO_PREFIX+BIM_VIEWER_RVSID_INFO+BIM_VIEWER_DELIMITER+BIM_VIEWER_IMGINDEX_INFO+BIM_VIEWER_DELIMITER;
        if (serID>=0) resStr = resStr.replace("__SERID__", String.valueOf(serID));
        if (numID>=0) resStr = resStr.replace("__NUMID__", String.valueOf(numID));
        if (index>=0) resStr = resStr.replace("__BIMIMGINDEX__", String.valueOf(index));
        return resStr;
    }

    /**
     * Fills only the image index: (null, 5) gives
     * "||BimViewerInfo:RVSID=__SERID__:__NUMID__;imgindex=5;", with the RVSID placeholders left
     * for another call.
     */
    static public String getBimViewInfoForImg(String aStrTmp, int index) {
        String resStr = aStrTmp;
        if (resStr == null) resStr = BIM_VIEWER_INFO_PREFIX+BIM_VIEWER_RVSID_INFO+BIM_VIEWER_DELIMITER+BIM_VIEWER_IMGINDEX_INFO+BIM_VIEWER_DELIMITER;
        if (index>=0) resStr = resStr.replace("__BIMIMGINDEX__", String.valueOf(index));
        return resStr;
    }

    static public String getBimViewInfoForImg(String aStrTmp, int serID, int numID) {
        String resStr = aStrTmp;
        if (resStr == null) resStr = BIM_VIEWER_INFO_PREFIX+BIM_VIEWER_RVSID_INFO+BIM_VIEWER_DELIMITER+BIM_VIEWER_IMGINDEX_INFO+BIM_VIEWER_DELIMITER;
        if (serID>=0) resStr = resStr.replace("__SERID__", String.valueOf(serID));
        if (numID>=0) resStr = resStr.replace("__NUMID__", String.valueOf(numID));
        return resStr;
    }



    /**
     * Returns (-1, -1) for null, empty or unprefixed input; otherwise the text after "RVSID=" is
     * split at ':' and each part goes through strToInt with -1 as its fallback.
     */
    static public RVS.ID getRVSIDFromBimViewerInfo(String aStr) {
        RVS.ID resRVSID = new RVS.ID(-1, -1);
        if (aStr == null || aStr.length()==0) return resRVSID;
        if (!aStr.startsWith(BIM_VIEWER_INFO_PREFIX)) return resRVSID;
        StringEx.SimpleParse2 pp = new StringEx.SimpleParse2(aStr);
        pp.cutBefore("RVSID=");
        String tmpStr2 = pp.cutBefore(BIM_VIEWER_DELIMITER);
        StringEx.SimpleParse2 pp2 = new StringEx.SimpleParse2(tmpStr2);
        String tmpStrSerID = pp2.cutBefore(":");
        String tmpStrNumID = pp2.cutBefore(BIM_VIEWER_DELIMITER);
        resRVSID.serID = StringEx.strToInt(tmpStrSerID, -1);
        resRVSID.numID = StringEx.strToInt(tmpStrNumID, -1);
        return resRVSID;
    }

    static public int getImgIndexFromBimViewerInfo(String aStr) {
        int resImgIndex = -1;
        if (aStr == null || aStr.length()==0) return resImgIndex;
        if (!aStr.startsWith(BIM_VIEWER_INFO_PREFIX)) return resImgIndex;
        StringEx.SimpleParse2 pp = new StringEx.SimpleParse2(aStr);
        pp.cutBefore("imgindex=");
        String tmpStr2 = pp.cutBefore(BIM_VIEWER_DELIMITER);
        resImgIndex = StringEx.strToInt(tmpStr2, -1);
        return resImgIndex;
    }

    /**
     * Returns the tail from the first prefix onward, or null when there is none; together with
     * getStringWithoutBimViewerInfo it splits "Photo||BimViewerInfo:RVSID=3:7;imgindex=2;" into
     * "Photo" and the marker.
     */
    static public String getBimViewerInfoFromString(String inputStr) {
        String outStr = null;
        if (inputStr == null || inputStr.length()==0) return outStr;
        int indexOfBimViewerInfo = inputStr.indexOf(BIM_VIEWER_INFO_PREFIX);
        if (indexOfBimViewerInfo < 0) return outStr;
        outStr = inputStr.substring(indexOfBimViewerInfo);
        return outStr;
    }

    /**
     * Unlike getBimViewerInfoFromString, this returns the input unchanged, not null, when the
     * prefix is absent.
     */
    static public String getStringWithoutBimViewerInfo(String inputStr) {
        String outStr = inputStr;
        if (inputStr == null || inputStr.length()==0) return outStr;
        int indexOfBimViewerInfo = inputStr.indexOf(BIM_VIEWER_INFO_PREFIX);
        if (indexOfBimViewerInfo < 0) return outStr;
        outStr = inputStr.substring(0, indexOfBimViewerInfo);
        return outStr;
    }
}
