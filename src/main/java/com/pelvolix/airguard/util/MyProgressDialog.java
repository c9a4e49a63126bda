/*
 * Builds two styled dialogs. Each inflates its layout, fills in the text and sets the view as the
 * content of a new Dialog. Neither is shown here, so callers call show() and dismiss() themselves.
 */
package com.pelvolix.airguard.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvolix.airguard.R;

public class MyProgressDialog {
	/**
	 * A loading dialog: the spinning image above the given text. The caller shows and dismisses it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// Inflated with no parent view; the Dialog becomes its host through setContentView below.
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		// The spin starts on the image before the dialog is shown, so it is already turning when
		// the caller shows it.
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		// The style resource sets the dialog's look. Each call builds a new, independent dialog.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}

	/**
	 * A dialog showing the given text in a scroll view, such as the user agreement.
	 */
	public static Dialog createXieyiDialog(Context context, String text) {
		View v = LayoutInflater.from(context).inflate(R.layout.xieyi_dialog, null);
		TextView tv_xieyi = (TextView) v.findViewById(R.id.tv_xieyi);
		tv_xieyi.setText(text);
		Dialog xieyiDialog = new Dialog(context, R.style.xieyi_dialog);
		xieyiDialog.setContentView(v);
		return xieyiDialog;
	}
}
