/*
 * Builds an indeterminate ProgressDialog for the hosting screen each time the fragment creates its
 * dialog, with the mp_please_wait resource string as its message; the fragment keeps no state of
 * its own.
 */
package m.client.android.library.core.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import app.util2.AppUtils;

/**
 * The loading indicator that AppUtils.showLoadingProgress adds under the tag "LoadingFragment".
 */
public class LoadingFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(AppUtils.getResourceString(getActivity(), "mp_please_wait"));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
