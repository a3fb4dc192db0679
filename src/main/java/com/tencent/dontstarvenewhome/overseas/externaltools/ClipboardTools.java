/*
 * Copies plain text to the system clipboard and reads it back, keeping the clipboard service in a
 * static field that the copy call fills.
 */
package com.tencent.dontstarvenewhome.overseas.externaltools;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTools
{
	public static ClipboardManager clipboard;

	public static void copyTextToClipboard(Context context, String s) throws Exception
	{
		clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("data", s);

		clipboard.setPrimaryClip(clip);
	}

	public static String getTextFromClipboard()
	{
		// Works only after copyTextToClipboard has stored the service. Until then, or when the
		// clip is missing or not plain text, it returns the four-letter string "null" rather than
		// a null reference.
		if (clipboard != null && clipboard.hasPrimaryClip()
				&& clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
		{
			//获取剪贴板中的内容即文本数据
			return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		}
		return "null";
	}
}
