/*
 * Holds one service entry (icon resource name, caption, description, ids, URLs and priority), with
 * a toString that gives a one-line dump.
 */
package ru.talvovan.saharprom.listadapters;

import ru.talvovan.saharprom.ustr.StringEx;

public class ServiceInfoItemClass {

	public String iconResName;
	public String serviceCaption;
	public String serviceDescription;
	public int serviceId;
	public String serviceStartUrl;
	public String serviceOwnUrls;
	public int elementId;
	public int elementCatId;
	public int priority;
	
	/**
	 * The short form sets both URLs to null, and elementId, elementCatId and priority to -1.
	 */
	public ServiceInfoItemClass(String imgRes, String caption, String description, int id) {
		this(imgRes, caption, description, id, null, null, -1, -1, -1);
	}
	
	public ServiceInfoItemClass(String resName, String caption, String description, int servId,
			String startUrl, String ownUrl, int elmId, int elmCatId, int prior) {
		iconResName = resName;
		serviceCaption = caption;
		serviceDescription = description;
		serviceId = servId;
		serviceStartUrl = startUrl;
		serviceOwnUrls = ownUrl;
		elementId = elmId;
		elementCatId = elmCatId;
		priority = prior;
	}
	
	@Override
	public String toString() {

		// Each URL passes through StringEx.strDef with "(none)" as the second argument, and el=
		// prints elementCatId before elementId, joined by a colon. Example: id 5 from the short
		// constructor ends with "el=-1:-1".
		return String.format("id=%d,title=%s,desc=%s,start=%s,own_url=%s,el=%d:%d", 
				serviceId, serviceCaption, serviceDescription,
				StringEx.strDef(serviceStartUrl, "(none)"),
				StringEx.strDef(serviceOwnUrls, "(none)"),
				elementCatId, elementId);

	}
	
}
