/*
 * The Builder narrows AlertDialog.Builder's return types so chained calls stay on it. Its setItems
 * builds a single-choice list with one item checked in advance.
 */
package com.pritezo.software.magnifier.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A dialog with a title and a single-choice list; a button shows only where its text is not null. */
public class CustomDialog {
	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setTitle(CharSequence title) {
			super.setTitle(title);
			return this;
		}

		/**
		 * A checkedItem of -1 leaves no item checked.
		 */
		public Builder setItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			setSingleChoiceItems(items, checkedItem, listener);
			return this;
		}
	}
}
