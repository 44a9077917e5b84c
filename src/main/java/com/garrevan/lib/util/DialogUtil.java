package com.garrevan.lib.util;

import android.content.Context;

import com.garrevan.lib.core.CloudDialog;

/**
 * Creates the CloudDialog variants by type: 1 message with confirm/cancel, 3 list, 6 text input
 * (a NormalDialog whose content goes into its edit field), 7 grid, 8 environment switch (two
 * address fields).
 */
public class DialogUtil {

	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_EDIT = 6;
	public static final int TYPE_GRID = 7;
	public static final int TYPE_CHANGE_ENV = 8;

	public static CloudDialog createDialog(Context context, int type) {
		switch (type) {
		case TYPE_NORMAL:
			return new CloudDialog.NormalDialog(context);
		case TYPE_LIST:
			return new CloudDialog.ListviewDialog(context);
		case TYPE_EDIT:
			return new CloudDialog.NormalDialog(context, true);
		case TYPE_GRID:
			return new CloudDialog.GridViewDialog(context);
		case TYPE_CHANGE_ENV:
			return new CloudDialog.ChangeEnvDialog(context);
		default:
			throw new IllegalArgumentException("Unknown dialog type " + type);
		}
	}

	/** The waiting dialog, closed by itself after its show time (30 s unless set). */
	public static CloudDialog getpProcessDialog(Context context) {
		return new CloudDialog.ProcessDialog(context);
	}
}
