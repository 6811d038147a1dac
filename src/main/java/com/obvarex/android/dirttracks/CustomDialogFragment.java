/*
 * Wraps a Dialog that is handed in through setDialog before the fragment is shown, and returns
 * that same Dialog from onCreateDialog.
 */
package com.obvarex.android.dirttracks;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a dialog that was built elsewhere, such as the Google Play services error dialog.
 */
public class CustomDialogFragment extends DialogFragment {
	private Dialog dialog = null;

	public CustomDialogFragment() {
		super();
	}

	/**
	 * Must be called before the fragment is shown; the reference lives only in this instance.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated by the system has no dialog, so it shows nothing.
		if (dialog == null) {
			setShowsDialog(false);
		}
		return dialog;
	}
}
