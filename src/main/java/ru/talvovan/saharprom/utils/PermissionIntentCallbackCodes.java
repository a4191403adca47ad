/*
 * Fixed request codes that let a result or permission callback tell which request it is answering.
 * Every value is distinct, and the short type keeps each within 16 bits.
 */
package ru.talvovan.saharprom.utils;

public class PermissionIntentCallbackCodes {
	
	public static final short MAIN_MENU_LAUNCH_CODE = 10;
	
	public static final short ICON_PICKER_INTENT_CALLBACK = 50;
	public static final short CHANGE_COMMUNITY_NAME_INTENT_CALLBACK = 51;
	
	public static final short REGISTER_COMPANY_ICON_PICKER_INTENT_CALLBACK = 160;
	public static final short REGISTER_COMPANY_PERMISSION_FOR_GET_ICON_REQUEST_CODE = 159;
	
	public static final short PHOTO_PICKER_INTENT_CALLBACK = 12;
	
	/**
	 * One gallery permission code per entry point, 15 to 19.
	 */
	public static final short PERMISSION_FOR_OPEN_GALLERY_USER_MESSAGES_REQUEST_CODE = 16;
	public static final short PERMISSION_FOR_OPEN_GALLERY_ELEMENT_MARKS_REQUEST_CODE = 15;	
	public static final short PERMISSION_FOR_OPEN_GALLERY_FORUM_MESSAGES_REQUEST_CODE = 17;
	public static final short PERMISSION_FOR_OPEN_GALLERY_USER_MARKS_REQUEST_CODE = 18;
	public static final short PERMISSION_FOR_OPEN_GALLERY_MARK_EDIT_REQUEST_CODE = 19;
	
	public static final short PERMISSION_FOR_GEOLOCATION_FOR_BROWSER = 25;
	public static final short PERMISSION_FOR_GEOLOCATION_FOR_USER_MESSAGES = 26;
	
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_MESSAGES = 111;
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_FORUM = 112;
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_MARKS = 113;
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_MARK_EDIT = 114;
	
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_HOMEPAGE = 115;
	/**
	 * Homepage background pairs permission code 21 with picker code 115. The material photo
	 * (22/116), attachment (23/117) and WebDAV file (24/118) pairs follow the same pattern of a
	 * two-digit permission code and a 11x picker code.
	 */
	public static final short PERMISSION_FOR_CHANGE_HOMEPAGE_BACKGROUND_REQUEST_CODE = 21;
	
	public static final short IMAGE_PICKER_INTENT_CALLBACK_FOR_ADD_TALVOVAN_MATERIAL_MAIN_PHOTO = 116;
	public static final short PERMISSION_FOR_ADD_TALVOVAN_MATERIAL_MAIN_PHOTO_REQUEST_CODE = 22;
	
	public static final short FILE_PICKER_INTENT_CALLBACK_FOR_ADD_TALVOVAN_MATERIAL_ATTACHMENTS = 117;
	public static final short PERMISSION_FOR_ADD_TALVOVAN_MATERIAL_ATTACHMENT_REQUEST_CODE = 23;
	
	public static final short FILE_PICKER_INTENT_CALLBACK_FOR_SELECT_FILE_FOR_WEBDAV = 118;
	public static final short PERMISSION_FOR_SELECT_FILE_FOR_WEBDAV = 24;
	
	public static final short PERMISSION_FOR_GET_ICON_REQUEST_CODE = 20;
	
	/**
	 * Codes from 1214 upward sit apart from the small codes above and stay below the short maximum
	 * of 32767.
	 */
	public static final short INSTALL_PACKAGES_REQUEST_CODE = 8181;

	public static final short OWN_WEB_VIEW_FILECHOOSER_RESULTCODE = 1415;
	public static final short OWN_WEB_VIEW_INPUT_FILE_REQUEST_CODE = 1214;

	public static final short REQUEST_PDO_PHOTO_CAPTURE = 5546;

	public static final short CREATE_COMMUNITY_ICON_CAPTURE = 5556;
	
	public static final short REGISTER_USER_INTENT_CALLBACK = 1717;
	public static final short REGISTER_COMPANY_ICON_CAPTURE = 5566;
	public static final short SHARE_INTENT_REQUEST_CODE = 1919;

	public static final short MARK_EDIT_INTENT_CODE = 3113;
	
}
