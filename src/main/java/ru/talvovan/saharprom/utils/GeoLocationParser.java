/*
 * Reads a geographic location from a JSON string and fills an HTML template with it.
 * getGeoLocationInfoFromJSON parses the text and hands the object to
 * GeoLocationInfo.initFromJSONObject, which copies the known keys as strings. isValid then gates
 * getPreparedHtml, which replaces the double-underscore placeholders in the template with escaped
 * values and a height.
 */
package ru.talvovan.saharprom.utils;

import java.util.Iterator;

import org.json.JSONObject;

import ru.talvovan.saharprom.ustr.StringEx;

public class GeoLocationParser {
   public static final String TAG = "GLP_LOG";

    //keys
    public static final String VALID_KEY = "valid";
    public static final String LATITUDE_KEY = "latitude";
    public static final String LONGITUDE_KEY = "longitude";
    public static final String CAPTION_KEY = "caption";
    public static final String ENG_ADDRESS_KEY = "eng_address";

    //html values
    public static final String LATITUDE_HTML_VALUE = "__LATITUDE__";
    public static final String LONGITUDE_HTML_VALUE = "__LONGITUDE__";
    public static final String CAPTION_HTML_VALUE = "__CAPTION__";
    public static final String ENG_ADDRESS_HTML_VALUE = "__ENG_ADDRESS__";
    public static final String HEIGHT_HTML_VALUE = "__HEIGHT__";


    /**
     * Holds every field as text, exactly as it came from the JSON. It starts invalid, with all
     * strings null, until it is filled.
     */
    public static class GeoLocationInfo {
        public boolean valid;
        public String latitude;
        public String longitude;
        public String caption;
        public String engAddress;

        public GeoLocationInfo() {
            this.valid = false;
            this.latitude = null;
            this.longitude = null;
            this.caption = null;
            this.engAddress = null;
        }

        /**
         * Walks every key and reads each value as a string with an empty default; unknown keys are
         * ignored. A failure on one key is logged and the loop goes on, while a failure of the
         * iteration itself is logged once for the whole object. A null object leaves the fields as
         * they were.
         */
        public void initFromJSONObject(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            try {
                Iterator keys = jsonObject.keys();
                while(keys.hasNext() ) {
                    String currentKey = (String) keys.next();
                    if (currentKey != null) {
                        try {
                            String keyVal = JsonEx.getString(jsonObject, currentKey, "");
                            if (currentKey.equals(VALID_KEY) ) {
                                // The flag is true only for the text true in any letter case, so a
                                // value such as 1 leaves it false.
                                this.valid = keyVal.toLowerCase().equals("true");
                            }
                            else if (currentKey.equals(LATITUDE_KEY) ) {
                                this.latitude = keyVal;
                            }
                            else if (currentKey.equals(LONGITUDE_KEY) ) {
                                this.longitude = keyVal;
                            }
                            else if (currentKey.equals(CAPTION_KEY) ) {
                                this.caption = keyVal;
                            }
                            else if (currentKey.equals(ENG_ADDRESS_KEY) ) {
                                this.engAddress = keyVal;
                            }
                        }
                        catch (Exception e) {
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError(TAG, "except bad json for GeoLocationInfo key=" + currentKey, e);
                        }
                    }
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "except bad jsonObject for GeoLocationInfo json=" + jsonObject.toString(), e);
            }
        }

        /**
         * Requires the valid flag plus a latitude and a longitude that are non-blank after
         * trimming, so a latitude of only spaces fails. Caption and address are optional.
         */
        public boolean isValid() {
            if (!this.valid) {
                return false;
            }
            if ( (this.latitude != null) && (this.latitude.trim().length() > 0) ) {
                if ( (this.longitude != null) && (this.longitude.trim().length() > 0) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null when the info is not valid or the template is empty. A blank caption or
         * address falls back to the given default, or empty if that is null. A height of 0 or less
         * becomes 400. Values are HTML-escaped before they go in.
         */
        public String getPreparedHtml(final int geoPointHeight, final String sourceHtml, final String defaultCaption, final String defaultAddress) {
            if (!isValid()) {
                return null;
            }
            if ( (sourceHtml == null) || (sourceHtml.length() == 0) ) {
                return null;
            }

            //latitude
            String latitudeValue = this.latitude;
            //longitude
            String longitudeValue = this.longitude;

            //caption
            String captionValue;
            if ( (this.caption != null) && (this.caption.trim().length() > 0) ) {
               captionValue = this.caption;
            }
            else {
                captionValue = StringEx.strDef(defaultCaption, "");
            }

            //english address
            String addressValue;
            if ( (this.engAddress != null) && (this.engAddress.trim().length() > 0) ) {
                addressValue = this.engAddress;
            }
            else {
                addressValue = StringEx.strDef(defaultAddress, "");
            }

            int geoPointHeightValue;
            if (geoPointHeight > 0) {
                geoPointHeightValue = geoPointHeight;
            }
            else {
                geoPointHeightValue = 400;
            }

            String finalHTML = sourceHtml;

            // String.replace swaps every occurrence of each placeholder. The height goes in as a
            // plain number, without escaping.
            finalHTML = finalHTML.replace(LATITUDE_HTML_VALUE, StringEx.getXMLEscapeString(latitudeValue));
            finalHTML = finalHTML.replace(LONGITUDE_HTML_VALUE, StringEx.getXMLEscapeString(longitudeValue));
            finalHTML = finalHTML.replace(CAPTION_HTML_VALUE, StringEx.getXMLEscapeString(captionValue));
            finalHTML = finalHTML.replace(ENG_ADDRESS_HTML_VALUE, StringEx.getXMLEscapeString(addressValue));
            finalHTML = finalHTML.replace(HEIGHT_HTML_VALUE, String.valueOf(geoPointHeightValue));

            return finalHTML;
        }

    }

    /**
     * Returns null for null or empty text and for text that does not parse as a JSON object.
     * Otherwise it returns an object that may still be invalid, so callers check isValid.
     */
    public static GeoLocationInfo getGeoLocationInfoFromJSON(final String jsonString) {
        if ( (jsonString == null) || (jsonString.length() == 0) ) {
            return null;
        }

        GeoLocationInfo res = null;
        try {
            final JSONObject geoLocationJSONObject = new JSONObject(jsonString);
            res = new GeoLocationInfo();
            res.initFromJSONObject(geoLocationJSONObject);
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "except getGeoLocationInfoFromJSON json=" + jsonString, e);
            res = null;
        }
        return res;
    }


}
