/*
 * Describes a dialog to be shown: a title, a message and an ordered set of buttons, each with an
 * id and a caption. Captions default to Russian labels chosen by id and can be overridden one at a
 * time. getBtns hands out the buttons in their given order, and getColorByBtnId gives each one a
 * colour. An optional "do not show again" choice is offered only when its flag and both storage
 * names are set.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.talvovan.saharprom.ustr.StringEx;

public class DialogInfo
{
	public interface IDialogResult
	{
		void onDialogResult(DialogInfo dlgInfo, int resBtnId);
	}

	private boolean doNotShowAgain;
	private String doNotShowAgainParamName;
	private String doNotShowAgainIniSectionName;

	public void setDoNotShowAgain(boolean doNotShowAgain) {
		this.doNotShowAgain = doNotShowAgain;
	}

	public void setDoNotShowAgainParamName(String doNotShowAgainParamName) {
		this.doNotShowAgainParamName = doNotShowAgainParamName;
	}

	public void setDoNotShowAgainIniSectionName(String doNotShowAgainIniSectionName) {
		this.doNotShowAgainIniSectionName = doNotShowAgainIniSectionName;
	}

	public String getDoNotShowAgainParamName() {
		return doNotShowAgainParamName;
	}

	public String getDoNotShowAgainIniSectionName() {
		return doNotShowAgainIniSectionName;
	}

	/**
	 * captions stays parallel to btnIds by index; btnIds keeps the varargs array itself, so an
	 * array passed in explicitly is shared with the caller.
	 */
	public DialogInfo(String title, String msg, int ...btnIds)
	{
		this.title = title;
		this.msg = msg;
		this.btnIds = btnIds;
		captions = new String[btnIds.length];
		for (int i = 0; i < btnIds.length; i++)
			captions[i] = getDefBtnCaption(btnIds[i]);
		doNotShowAgain = false;
		doNotShowAgainParamName = null;
		doNotShowAgainIniSectionName = null;
	}

	public boolean needToShowDoNotShowAgain()
	{
		// All three must be set: the flag, the parameter name and the ini section name.
		return doNotShowAgain && !StringEx.isStringEmpty(doNotShowAgainParamName) && !StringEx.isStringEmpty(doNotShowAgainIniSectionName);
	}

	/**
	 * Only the first button with a matching id is renamed; an id not present is ignored.
	 */
	public void setBtnCaption(int btnId, String caption)
	{
		for (int i = 0; i < btnIds.length; i++)
		{
			if (btnIds[i] == btnId)
			{
				captions[i] = caption;
				return;
			}
		}
	}

	public String getDefBtnCaption(int btnId)
	{
		switch (btnId)
		{
			case BTN_OK:
				return "Ок";
			case BTN_YES:
				return "Да";
			case BTN_NO:
				return "Нет";
			case BTN_CANCEL:
				return "Отмена";
			case BTN_RETRY:
				return "Повторить";
			case BTN_YES_TO_ALL:
				return "Да для всех";
			case BTN_NO_TO_ALL:
				return "Нет для всех";
			case BTN_ABORT:
				return "Прервать";
			case BTN_IGNORE:
				return "Игнорировать";
			default:
				// An id with no label yields, for example, "unknown7" for id 7.
				return "unknown" + btnId;
		}
	}

	//сюда надо будет добавлять при расширении списка
	public static int getColorByBtnId(int btnId)
	{
		// Black stays as the colour for ABORT, IGNORE and any unlisted id.
		int resColor = Color.parseColor("#000000");
		switch (btnId)
		{
			case BTN_OK:
			case BTN_YES:
			case BTN_RETRY:
			case BTN_YES_TO_ALL:
				resColor = Color.parseColor("#00B955");
				break;
			case BTN_CANCEL:
				resColor = Color.parseColor("#A9A9A9");
				break;
			case BTN_NO_TO_ALL:
			case BTN_NO:
				resColor = Color.parseColor("#FC0000");
				break;
			default:
				break;
		}
		return resColor;
	}

	/**
	 * LinkedHashMap keeps the buttons in constructor order; a repeated id leaves one entry at its
	 * first position, holding the caption of the last occurrence.
	 */
	public HashMap<Integer, String> getBtns()
	{
		HashMap<Integer, String> btns = new LinkedHashMap<>();
		for (int i = 0; i < btnIds.length; i++)
			btns.put(btnIds[i], captions[i]);
		return btns;
	}

	public String title;
	public String msg;

	private int[] btnIds;
	private String[] captions;

	public static final int BTN_OK = 0;
	public static final int BTN_YES = 2;
	public static final int BTN_NO = -3;
	public static final int BTN_CANCEL = -1;
	public static final int BTN_RETRY = 1;
	public static final int BTN_YES_TO_ALL = 3;
	public static final int BTN_NO_TO_ALL = -5;
	public static final int BTN_ABORT = -2;
	public static final int BTN_IGNORE = -4;
}
