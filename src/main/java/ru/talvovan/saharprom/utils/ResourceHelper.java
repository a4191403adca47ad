/*
 * Looks up resource IDs by name and type in the app's own package. It uses the application context
 * when none is passed. It returns -1 instead of throwing for an empty name or type, a missing
 * context or a failed lookup.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.ustr.StringEx;

public class ResourceHelper {

	public static int getResourceIdentifier(Context context, String name, String type) {
		
		if (StringEx.strDef(name, "").length() == 0) return -1;
		if (StringEx.strDef(type, "").length() == 0) return -1;
		
		if (context == null) context = ApplicationCustom.getAppContext();
		if (context == null) return -1;
		
		try {
			// Android's getIdentifier returns 0 for a name that does not exist, so callers may see
			// either 0 or -1 for a missing resource.
			return context.getResources().getIdentifier(name, type, context.getPackageName());			
		} catch (Exception e) {
			return -1;
		}
	}
	
	
	
	public static int getResourceIdentifierFromDrawable(Context context, String name) {
		return getResourceIdentifier(context, name, "drawable");
	}
	
	public static int getResourceIdentifierFromRaw(Context context, String name) {
		return getResourceIdentifier(context, name, "raw");
	}
	
}
