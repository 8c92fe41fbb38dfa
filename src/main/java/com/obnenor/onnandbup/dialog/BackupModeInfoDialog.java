/*
 * Shows a read-only dialog that explains the four backup modes. show builds an alert whose message
 * is HTML assembled by buildMessage from string resources and rendered through Html.fromHtml, with
 * a close button that only dismisses it.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import com.obnenor.onnandbup.R;

public class BackupModeInfoDialog {
	public static void show (Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder (context);
		b.setMessage (Html.fromHtml(buildMessage(context)));
		b.setNegativeButton(R.string.button_close, null);
		b.setTitle(R.string.title_bk_mode_info);
		b.show();
	}
	
	/**
	 * Each mode adds a bold bullet title and its description, each ended by a line break, in the
	 * fixed order normal, split, incremental, selective; resource text is concatenated without
	 * escaping, so any markup in it is interpreted.
	 */
	private static String buildMessage (Context context) {
		String normalTitle = "<b>• " + context.getString(R.string.str_bk_mode_normal) + "</b><br>";
		String normalDes = context.getString(R.string.str_des_bk_mode_normal) + "<br>";
		
		String splitTitle = "<b>• " + context.getString(R.string.str_bk_mode_split) + "</b><br>";
		String splitDes = context.getString(R.string.str_des_bk_mode_split) + "<br>";
		
		String incrementalTitle = "<b>• " + context.getString(R.string.str_bk_mode_incremental) + "</b><br>";
		String incrementalDes = context.getString(R.string.str_des_bk_mode_incremental) + "<br>";
		
		String selectiveTitle = "<b>• " + context.getString(R.string.str_bk_mode_selective) + "</b><br>";
		String selectiveDes = context.getString(R.string.str_des_bk_mode_selective) + "<br>";
		
		return normalTitle + normalDes + splitTitle + splitDes + incrementalTitle + incrementalDes + selectiveTitle + selectiveDes;
	}
}
