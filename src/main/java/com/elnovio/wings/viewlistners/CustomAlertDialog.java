/*
 * Builds AlertDialogs from a custom layout. The title, message and icon setters write into that
 * layout's own views instead of the stock ones. Both text views are centred. Just before showing,
 * show() hides the top panel when the title is empty.
 */
package com.elnovio.wings.viewlistners;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;

public final class CustomAlertDialog extends AlertDialog.Builder {
	private View dialogView;
	public TextView titleView;
	private TextView messageView;
	private ImageView iconView;
	/**
	 * Public so callers can style or hide the divider directly.
	 */
	public View titleDivider;

	public CustomAlertDialog(Context context) {
		super(context);
		dialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
		setView(dialogView);
		titleView = dialogView.findViewById(R.id.alertTitle);
		titleView.setGravity(Gravity.CENTER);
		messageView = dialogView.findViewById(R.id.message);
		messageView.setGravity(Gravity.CENTER);
		iconView = dialogView.findViewById(R.id.icon);
		titleDivider = dialogView.findViewById(R.id.titleDivider);
	}

	public CustomAlertDialog setTitleText(CharSequence charSequence) {
		titleView.setText(charSequence);
		return this;
	}

	public CustomAlertDialog setMessageText(CharSequence charSequence) {
		messageView.setText(charSequence);
		return this;
	}

	@Override
	public AlertDialog.Builder setIcon(int resId) {
		iconView.setImageResource(resId);
		return this;
	}

	@Override
	public AlertDialog.Builder setIcon(Drawable drawable) {
		iconView.setImageDrawable(drawable);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(int messageId) {
		// Resolves the string resource into the custom message view.
		messageView.setText(messageId);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		// Routes to setMessageText so both paths fill the same view.
		return setMessageText(message);
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		return setTitleText(title);
	}

	@Override
	public AlertDialog show() {
		// A dialog whose title was never set shows no header area.
		if(titleView.getText().equals(""))
				dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
		return super.show();
	}
}
