package com.dorratia.funnybling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * A context menu shown as a dialog under the given title.
 */
public class IconContextMenu {
	private final Context mContext;

	public IconContextMenu(Context context) {
		mContext = context;
	}

	public Dialog createMenu(String title) {
		return new AlertDialog.Builder(mContext).setTitle(title).create();
	}
}
