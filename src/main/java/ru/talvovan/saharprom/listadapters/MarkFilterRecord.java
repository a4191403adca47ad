/*
 * A plain record for one mark filter option: a caption, an image resource string and an animation
 * flag, plus a second resource string and flag for a header. The three constants are strings
 * ending in a semicolon, and nothing in this class reads them.
 */
package ru.talvovan.saharprom.listadapters;

public class MarkFilterRecord {

    public static final String RINGING_ALARM_RES = "ringing_alarm;";
    public static final String STATIC_ALARM_RES = "static_alarm;";
    public static  final String FILTER_ALARM_RES = "filter_alarm;";

    public boolean needAnimation;
    public String textCaption;
    public String imgResource;
    public String imgResourceForHeader;
    public boolean needAnimationForHeader;

    /**
     * Stores all five values as given, with no null checks.
     */
    public MarkFilterRecord(String textCaption, String imgResource, boolean needAnimation, String imgResourceForHeader, boolean needAnimationForHeader) {
        this.textCaption = textCaption;
        this.imgResource = imgResource;
        this.needAnimation = needAnimation;
        this.imgResourceForHeader = imgResourceForHeader;
        this.needAnimationForHeader = needAnimationForHeader;
    }
}
