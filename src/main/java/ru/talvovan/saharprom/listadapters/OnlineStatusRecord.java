/*
 * Maps a user's online status between three forms: int codes, string keys such as "online" or
 * "dnd", and the drawable value string and caption shown for each. Int codes go through
 * getStatusValueFromInt to a key. Keys go to getStatusResValue for the icon and to
 * getStatusCaptionValue for the caption. Instances hold one key and forward to those static
 * methods, and getAllStatuses builds one record per key for a chooser list.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.network.NClient;

public class OnlineStatusRecord {

	/**
	 * Codes run from 0 to 5 in the same order that getAllStatuses adds its keys, so list position
	 * i holds the record for code i.
	 */
	public static final int STATUS_ONLINE = 0;
	public static final int STATUS_OFFLINE = 1;
	public static final int STATUS_AWAY = 2;
	public static final int STATUS_NA = 3;
	public static final int STATUS_DND = 4;
	public static final int STATUS_OFFLINE_ALL = 5;

	/**
	 * Status key, one of the strings getAllStatuses uses; any other non-null value falls to the
	 * unknown icon and the offline caption.
	 */
	public String actionValue;

	public OnlineStatusRecord(String value) {
		actionValue = value;
	}

	/**
	 * Always asks for the unscaled icon form.
	 */
	public String getResValue() {
		return getStatusResValue(actionValue, false);
	}

	/**
	 * The caption's gender form is taken from the current user at the moment of the call.
	 */
	public String getCaptionValue() {
		return getStatusCaptionValue(actionValue);
	}
	
	public static List<OnlineStatusRecord> getAllStatuses() {
		List<OnlineStatusRecord> statuses = new ArrayList<OnlineStatusRecord>();
		statuses.add(new OnlineStatusRecord("online"));
		statuses.add(new OnlineStatusRecord("offline"));
		statuses.add(new OnlineStatusRecord("away"));
		statuses.add(new OnlineStatusRecord("na"));
		statuses.add(new OnlineStatusRecord("dnd"));
		statuses.add(new OnlineStatusRecord("offline_all"));
		return statuses;
	}
	
	public static String getStatusResValue(String statusValue, boolean makeScaledIp) {
		String scale = (makeScaledIp ? "_scale=2f" : "");
		StringBuilder imgVal = new StringBuilder("$user_image;@drawable;vmg_linestatus_online" + scale);
		if (statusValue.equals("offline")) {
	    	imgVal = new StringBuilder("$user_image;@drawable;vmg_linestatus_offline" + scale);
		} else if (statusValue.equals("away")) {
			imgVal.append(";");
			imgVal.append("vmg_linestatus_away*scale=1.5f*ALIGN=BR");
		} else if (statusValue.equals("na")) {
			imgVal.append(";");
			imgVal.append("vmg_linestatus_na*scale=1.5f*ALIGN=BR");
		} else if (statusValue.equals("dnd")) {
			imgVal.append(";");
			imgVal.append("vmg_linestatus_dnd*scale=1.5f*ALIGN=BR");
		} else if (statusValue.equals("offline_all")) {
			imgVal.append(";");
			imgVal.append("vmg_linestatus_unknown");
		} else {
			String strOnline = "online";
			// Any key not matched above, other than "online", replaces the base with the unknown
			// icon and drops the scale suffix.
			if (!statusValue.equals(strOnline))
				imgVal = new StringBuilder("$user_image;@drawable;vmg_linestatus_unknown");
		}
		return imgVal.toString();
	}
	
	public static String getStatusResValueFromInt(int status, boolean makeScaledIp) {
		return getStatusResValue(getStatusValueFromInt(status), makeScaledIp);
	}

	/**
	 * Uses the female caption forms when a current user exists and reports female; with no current
	 * user, the male forms are used.
	 */
	public static String getStatusCaptionValue(String statusValue) {
		return getStatusCaptionValue(statusValue, (NClient.currentUserElement() != null ?
				NClient.currentUserElement().isFemale() : false));
	}
	
	/**
	 * A null or unrecognised key keeps the default, which is the same caption as "offline". Only
	 * "away" and "na" depend on properFemale.
	 */
	public static String getStatusCaptionValue(String statusValue, boolean properFemale) {
        String actStatus = "Не в сети";
        if (statusValue != null) {
        	
        	switch (statusValue) {
                case "online":
                    actStatus = "В сети";
                    break;
                case "offline":
                    actStatus = "Не в сети";
                    break;
                case "away":
                    actStatus = properFemale ? "Неактивна" : "Неактивен";
                    break;
                case "na":
                    actStatus = properFemale ? "Отошла" : "Отошел";
                    break;
                case "dnd":
                    actStatus = "Не беспокоить";
                    break;
                case "offline_all":
                    actStatus = "Не в сети везде";
                    break;
            }
        } 
        
        return actStatus;
	}
	
	public static String getStatusCaptionValueFromInt(int status) {
		return getStatusCaptionValue(getStatusValueFromInt(status));
	}

	/**
	 * Any code outside 0 to 5 falls back to "online".
	 */
	public static String getStatusValueFromInt(int status) {		
    	switch (status) {
    		case STATUS_ONLINE:
    			return "online";
    		case STATUS_AWAY:
    			return "away";
    		case STATUS_DND:
    			return "dnd";
    		case STATUS_OFFLINE_ALL:
    			return "offline_all";
    		case STATUS_NA:
    			return "na";
    		case STATUS_OFFLINE:
    			return "offline";
    	}
    	return "online";
	}
}
