/*
 * Maps a flag color code to the image descriptor string that ResImages.getDrawable turns into a
 * drawable, and lists the five codes the code handles.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;
import java.util.List;

public class MarkFlagColor {


    public int flagColor;


    public MarkFlagColor(int flagColor) {

        this.flagColor=flagColor;
    }

    public String getResValue()
    {
        String result="";

        switch (flagColor)
        {
            case 1:
                result="vmg_atton_blue";
                break;
            case 2:
                result="vmg_atton_black";
                break;
            case 3:
                result="vmg_atton_yellow";
                break;
            case 4:
                result="vmg_atton_red";
                break;
            default:
                result="vmg_tabs_flag";
                break;
        }

        String resScale="*scale=2f";

        result="$user_image;@drawable;vmg_empty;"+result+resScale;
        return result;
    }

    public static List<MarkFlagColor> getAllFlags()
    {
        // Codes are added in order 0 to 4, so each list position equals the flag's code.
        List<MarkFlagColor> markFlags = new ArrayList<MarkFlagColor>();

        markFlags.add(new MarkFlagColor(0));
        markFlags.add(new MarkFlagColor(1));
        markFlags.add(new MarkFlagColor(2));
        markFlags.add(new MarkFlagColor(3));
        markFlags.add(new MarkFlagColor(4));

        return markFlags;
    }
}
